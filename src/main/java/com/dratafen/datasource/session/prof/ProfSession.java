/*
 * Defines the profiler snapshot query API and the integer codes its callers exchange. Static
 * queries map class IDs to method IDs and names, and method IDs to per-line arrays. Dynamic
 * queries walk the call tree by node ID from getRoot through parent, first-child and sibling
 * links, and read counts, times and object figures per node. The state-changing calls (prune,
 * setStartNodes, setThreadVisibility, undo, reset, setTimerType) change what the later tree and
 * time queries report.
 */
package com.dratafen.datasource.session.prof;

public interface ProfSession {

    // ---- encapsulated detail values---------------------//

    public static final int LINE_DETAIL = 1;
    public static final int METHOD_DETAIL = 2;
    public static final int ENCAPSULATED_DETAIL = 3;
    public static final int NATIVE_DETAIL = 4;
    public static final int SIMPLE_DETAIL = 5;
    public static final int GROUPED_DETAIL = 6;

    // ---- result stack operations ------------------------//

    public static final int NOP_OPERATION = 0;
    public static final int HIDE_NODES_OPERATION = 1;
    public static final int PRUNE_NODES_OPERATION = 2;
    public static final int START_NODES_OPERATION = 3;
    public static final int HIDE_TYPE_OPERATION = 4;
    public static final int SHOW_TYPE_OPERATION = 5;

    // ---- timer types -------------------------------------//

    public static final int ELAPSED_TIMER = 1;
    /**
     * ProfInfo in the implementation scans the timer section for this value to decide hasCPUTime.
     */
    public static final int CPU_TIMER = 2;

    // ---- node types --------------------------------------//

    public static final int METHOD_NODE_TYPE = 0;
    /**
     * Node type codes are not declared in numeric order. getNodeName in the implementation returns
     * "<UNKNOWN>" for any code outside 0 to 4.
     */
    public static final int ROOT_NODE_TYPE = 3;
    public static final int THREAD_NODE_TYPE = 2;
    public static final int RECURSIVE_NODE_TYPE = 1;
    public static final int GROUPED_NODE_TYPE = 4;

    // ---- detail levels -----------------------------------//

    public static final int ENC_DETAIL_FULL = 0x08;
    /**
     * Each level is a distinct single bit: 0x08, 0x04 and 0x02.
     */
    public static final int ENC_DETAIL_GROUPED = 0x04;
    public static final int ENC_DETAIL_NONE = 0x02;

    // ---- static info -------------------------------------//

    public String getClassName(long classID);

    public String getSourceFileName(long classID);

    public int getMethodCount(long classID);

    public long[] getMethodIDs(long classID);


    public long getMethodClass(long methodID);

    public String getMethodName(long methodID);

    public String getMethodSig(long methodID);

    public boolean hasLineData(long methodID);

    public int getRecordingLevel(long methodID);

    public int getNumLines(long methodID);

    public int getStartLine(long methodID);

    public long[] getLineSelfTimes(long methodID);

    public long[] getLineCumulTimes(long methodID);

    public long[] getLineSelfObjs(long methodID);

    public long[] getLineCumulObjs(long methodID);

    public long[] getLineCallCounts(long methodID);

    // ---- dynamic info ------------------------------------//

    public void reset();

    public int undo();

    public void setThreadVisibility(boolean value);

    public boolean canPruneOrSetStartNodes(long[] nodeIDs);

    public void prune(long[] nodeIDs);

    public void setStartNodes(long[] nodeIDs);

    public long getNodeCount();

    public long getRoot();

    public long getParent(long nodeID);

    public long getFirstChild(long nodeID);

    public long getRecursiveParent(long nodeID);

    public long getSibling(long nodeID);

    /**
     * The implementation answers true when getSibling returns a nonzero ID, so 0 is the "no
     * sibling" value.
     */
    public boolean hasNextSibling(long nodeID);

    public boolean isStartNode(long nodeID);

    public long getNumCalls(long nodeID);

    public long getNumCatches(long nodeID);

    public long getNumExceptionExits(long nodeID);

    public long getCumulObjs(long nodeID);

    public long getSelfObjs(long nodeID);

    public void setTimerType(int timerType);

    public int getTimerType();

    public int[] getTimerTypes();

    public String getTimerName();

    public long getCumulTime(long nodeID);

    public long getSelfTime(long nodeID);

    public int getNodeType(long nodeID);

    public int getEncapsulationDetailRequested();

    public int getEncapsulationDetailMinimum();

    /**
     * The implementation picks the lookup by node type: method, recursive and grouped nodes give a
     * method name, and thread nodes give a thread name.
     */
    public String getNodeName(long nodeID);

    /**
     * For method-like nodes this is a method ID usable with getMethodName. For thread nodes it is
     * a thread ID for getThreadName.
     */
    public long getNodeDrataFenID(long nodeID);

    public String getThreadName(long threadID);

}
