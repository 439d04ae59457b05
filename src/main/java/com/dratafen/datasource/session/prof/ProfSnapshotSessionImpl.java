/*
 * Implements a profiler snapshot session over an opened container. The constructor runs the base
 * session setup, builds the section factory and the three helpers that read profile data, then
 * reads the header and the timer section into a ProfInfo kept for the session's life. ProfilerData
 * answers class and method queries, CallTreeWrapper answers node, time and timer queries, and
 * CallTreeState carries prune, start-node, visibility and undo operations. Each public query is
 * synchronized on the session and delegates to one helper. Section read failures call
 * errorOnProcessing before being rethrown as ProfSnapshotSessionException.
 */
package com.dratafen.datasource.session.prof;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.sections.prof.TimerData_1;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionImpl;
import com.dratafen.datasource.session.prof.impl.CallTreeState;
import com.dratafen.datasource.session.prof.impl.CallTreeWrapper;
import com.dratafen.datasource.session.prof.impl.ProfilerData;

public class ProfSnapshotSessionImpl
        extends SnapshotSessionImpl
        implements ProfSnapshotSession {
    /**
     * Built once in the constructor and never replaced, so getSnapshotInfo returns the same object
     * after the session is closed.
     */
    private final ProfSnapshotSession.ProfSnapshotInfo mSnapshotInfo;
    private SectionFactory mSF;
    /**
     * Guards sectionAccess against building the helpers twice. closeSession clears it when it
     * drops them.
     */
    private boolean mReadyForSectionAccess;

    // the three main objects accessing prof information
    private CallTreeWrapper mCallTreeWrapper;
    /**
     * All three helpers are built from the same SectionFactory, mSF, and closeSession sets them
     * back to null.
     */
    private CallTreeState mCallTreeState;
    private ProfilerData mProfilerData;



    /**
     * Package-private, so sessions are created through ProfSnapshotSessionFactory.
     */
    ProfSnapshotSessionImpl(Container container, String tempDirName,
                            boolean delOnExit)
            throws SnapshotSessionException {
        super(container, tempDirName, delOnExit);
        /* ensure file format version is good before retrieving the Prof info */
        sectionAccess();

        // the header info comes directly from the container; the Timer section
        // is read to see whether a CPU timer was recorded. Both go, along with
        // deadlock/objects, into the returned ProfSnapshotInfo object.
        TimerData_1 timers;
        try {
            // Reuses the factory that sectionAccess has just created, so no second SectionFactory
            // is opened.
            timers = ((TimerData_1) getSectionFactory().getSection(TimerData_1.class));
        } catch (SectionException e) {
            // there should be a timer section in any valid snapshot, so this is
            // a big error.
            errorOnProcessing(); // force close
            throw new ProfSnapshotSessionException(ProfSnapshotSessionException.SECTION_ACCESS,
                    "Unable to access TimerData section.", new Object[0], e);
        }
        // The execution log is fetched through getExecutionLog, which can itself throw and force
        // the session closed.
        mSnapshotInfo = new ProfInfo(getContainer().getHeader(),
                timers,
                getExecutionLog());
        mReadyForSectionAccess = false;

    }

    /**
     * Lazily creates one SectionFactory per session and caches it in mSF. Later calls return the
     * same instance without touching the container again.
     */
    protected AbstractSectionFactory getSectionFactory()
            throws SnapshotSessionException {
        if (mSF == null) {
            try {
                mSF = new SectionFactory(getContainer());
            } catch (SectionException e) {
                // at this point, there should be all the sections in the prof container
                // in an exception at this point means somehow the state was changed with
                // one of the sections closed.  Force the state to closed.
                errorOnProcessing();
                throw new ProfSnapshotSessionException(ProfSnapshotSessionException.SECTION_ACCESS,
                        "Unable to read profiler data from {0}.",
                        new Object[]{getContainer().getContainerName()}, e);
            }
        }

        return mSF;
    }

    public ProfSnapshotInfo getSnapshotInfo() {
        return mSnapshotInfo;
    }

    /**
     * Sections in the prof snapshot specific to prof.
     * If to be directly accessed, must ensure the version is correct and the
     * state is ok.
     */
    private void sectionAccess()
            throws SnapshotSessionException {
        // Returns at once when the helpers already exist, so repeated calls cost nothing.
        if (mReadyForSectionAccess) {
            return;
        }

        // Fills mSF, which the helper constructors below read directly instead of calling the
        // getter.
        getSectionFactory(); // triggers file format check

        // Helpers are built in a fixed order. If the second or third fails, the earlier ones stay
        // assigned, but the ready flag remains false.
        try {
            mProfilerData = new ProfilerData(mSF);
            mCallTreeWrapper = new CallTreeWrapper(mSF);
            mCallTreeState = new CallTreeState(mSF);
        } catch (SectionException s) {
            // at this point, there should be all the sections in the prof container
            // in an exception at this point means somehow the state was changed with
            // one of the sections closed.  Force the state to closed.
            errorOnProcessing();
            throw new ProfSnapshotSessionException(ProfSnapshotSessionException.SECTION_ACCESS,
                    "Unable to read profiler data from {0}.",
                    new Object[]{getContainer().getContainerName()}, s);
        }
        mReadyForSectionAccess = true;

    }

    /**
     * Synchronized, so it does not race the lazy creation of mSF with other session calls.
     */
    public synchronized ExecutionLog getExecutionLog()
            throws ProfSnapshotSessionException {
        try {
            getSectionFactory();
            return mSF.getExecutionLog();
        } catch (SectionException e) {
            // Both failure paths force the session closed and report EXECUTION_LOG, whatever the
            // underlying cause.
            errorOnProcessing();
            throw new ProfSnapshotSessionException(ProfSnapshotSessionException.EXECUTION_LOG,
                    "Unable to access execution log from {0}.",
                    new Object[]{getContainer().getContainerName()}, e);
        } catch (SnapshotSessionException e) {
            errorOnProcessing();
            throw new ProfSnapshotSessionException(ProfSnapshotSessionException.EXECUTION_LOG,
                    "Unable to access execution log from {0}.",
                    new Object[]{getContainer().getContainerName()}, e);
        }
    }

    /**
     * Resets the call tree state before dropping it, so any prune or start-node changes are
     * cleared rather than only dereferenced.
     */
    protected void closeSession()
            throws SnapshotSessionException {
        if (mCallTreeState != null) {
            mCallTreeState.reset();
        }
        mProfilerData = null;
        mCallTreeWrapper = null;
        mCallTreeState = null;

        mReadyForSectionAccess = false;
    }

    public synchronized int getEncapsulationDetailRequested() {
        return mCallTreeWrapper.getEncapsulationDetailRequested();
    }

    public synchronized int getEncapsulationDetailMinimum() {
        return mCallTreeWrapper.getEncapsulationDetailMinimum();
    }

    public synchronized String getClassName(long classID) {
        return mProfilerData.getClassName(classID);
    }

    public synchronized String getSourceFileName(long classID) {
        return mProfilerData.getSourceName(classID);
    }

    public synchronized int getMethodCount(long classID) {

        return mProfilerData.getMethodCount(classID);
    }

    public synchronized long[] getMethodIDs(long classID) {
        return mProfilerData.getMethodIDs(classID);
    }

    public synchronized long getMethodClass(long methodID) {
        return mProfilerData.getMethodClass(methodID);
    }

    public synchronized String getMethodName(long methodID) {
        return mProfilerData.getMethodName(methodID);
    }

    public synchronized String getMethodSig(long methodID) {
        return mProfilerData.getMethodSig(methodID);
    }

    public synchronized boolean hasLineData(long methodID) {
        return mProfilerData.hasLineData(methodID);
    }

    public synchronized int getRecordingLevel(long methodID) {
        return mProfilerData.getRecordingLevel(methodID);
    }

    public synchronized int getNumLines(long methodID) {
        return mProfilerData.getNumLines(methodID);
    }

    public synchronized int getStartLine(long methodID) {
        return mProfilerData.getStartLine(methodID);
    }

    public synchronized long[] getLineSelfTimes(long methodID) {
        return mProfilerData.getLineSelfTimes(methodID);
    }

    public synchronized long[] getLineCumulTimes(long methodID) {
        return mProfilerData.getLineCumulTimes(methodID);
    }

    public synchronized long[] getLineSelfObjs(long methodID) {
        return mProfilerData.getLineSelfObjs(methodID);
    }

    public synchronized long[] getLineCumulObjs(long methodID) {
        return mProfilerData.getLineCumulObjs(methodID);
    }

    public synchronized long[] getLineCallCounts(long methodID) {
        return mProfilerData.getLineCallCounts(methodID);
    }

    // --- call tree --------

    public synchronized long getRoot() {
        return mCallTreeWrapper.getRootNodeID();
    }

    public synchronized long getParent(long nodeID) {
        return mCallTreeWrapper.getParent(nodeID);
    }

    public synchronized long getFirstChild(long nodeID) {
        return mCallTreeWrapper.getFirstChild(nodeID);
    }

    public synchronized long getRecursiveParent(long nodeID) {
        return mCallTreeWrapper.getRecursiveParent(nodeID);
    }

    public synchronized long getSibling(long nodeID) {
        return mCallTreeWrapper.getSibling(nodeID);
    }

    public synchronized boolean hasNextSibling(long nodeID) {
        // A sibling ID of 0 means there is no next sibling.
        return mCallTreeWrapper.getSibling(nodeID) != 0;
    }

    // ---------- mCallTreeState
    public synchronized void reset() {
        mCallTreeState.reset();
    }

    public synchronized int undo() {
        // Reports the operation type of the step being undone, taken from the state object that
        // undo returns.
        return mCallTreeState.undo().getOperationType();
    }

    public synchronized void setThreadVisibility(boolean value) {
        mCallTreeState.setThreadVisibility(value);
    }

    public synchronized boolean canPruneOrSetStartNodes(long[] nodeIDs) {
        return mCallTreeState.canPruneOrSetStartNodes(nodeIDs);
    }

    public synchronized void prune(long[] nodeIDs) {
        mCallTreeState.prune(nodeIDs);
    }

    public synchronized void setStartNodes(long[] nodeIDs) {
        mCallTreeState.setStartNodes(nodeIDs);
    }

    public synchronized long getNodeCount() {
        return mCallTreeWrapper.getNodeCount();
    }

    public synchronized boolean isStartNode(long nodeID) {
        return mCallTreeWrapper.isStartNode(nodeID);
    }

    public synchronized long getNumCalls(long nodeID) {
        return mCallTreeWrapper.getNumCalls(nodeID);
    }

    public synchronized long getNumCatches(long nodeID) {
        return mCallTreeWrapper.getNumCatches(nodeID);
    }

    public synchronized long getNumExceptionExits(long nodeID) {
        return mCallTreeWrapper.getNumExceptionExits(nodeID);
    }

    // ----------- times --------------//

    public synchronized long getCumulTime(long nodeID) {
        return mCallTreeWrapper.getCumulTime(nodeID);
    }

    public synchronized long getSelfTime(long nodeID) {
        return mCallTreeWrapper.getSelfTime(nodeID);
    }

    public synchronized long getCumulObjs(long nodeID) {
        return mCallTreeWrapper.getCumulObjs(nodeID);
    }

    public synchronized long getSelfObjs(long nodeID) {
        return mCallTreeWrapper.getSelfObjs(nodeID);
    }

    public synchronized void setTimerType(int timerType) {
        mCallTreeWrapper.setTimerType(timerType);
    }

    public synchronized int[] getTimerTypes() {
        return mCallTreeWrapper.getTimerTypes();
    }

    public synchronized int getTimerType() {
        return mCallTreeWrapper.getTimerType();
    }

    public synchronized String getTimerName() {
        return mCallTreeWrapper.getTimerName();
    }

    // ----------- names --------------//

    public synchronized int getNodeType(long nodeID) {
        return mCallTreeWrapper.getNodeType(nodeID);
    }

    public synchronized String getNodeName(long nodeID) {
        // Dispatches on the node type. For example, a node of type 2 (THREAD_NODE_TYPE) has its ID
        // resolved through getThreadName.
        int type = getNodeType(nodeID);

        switch (type) {
            case ProfSnapshotSession.METHOD_NODE_TYPE:
            case RECURSIVE_NODE_TYPE:
            case GROUPED_NODE_TYPE:
                // Recursive and grouped nodes carry a method ID, just like plain method nodes.
                return getMethodName(getNodeDrataFenID(nodeID));
            case ProfSnapshotSession.THREAD_NODE_TYPE:
                return getThreadName(getNodeDrataFenID(nodeID));
            case ProfSnapshotSession.ROOT_NODE_TYPE:
                // The root has no backing ID, so a fixed label is returned.
                return "<ROOT>";
            default:
                return "<UNKNOWN>";
        }
    }

    public synchronized long getNodeDrataFenID(long nodeID) {
        return mCallTreeWrapper.getDrataFenID(nodeID);
    }

    public synchronized String getThreadName(long threadID) {
        return mCallTreeWrapper.getThreadName(threadID);
    }

    /**
     * Snapshot info for prof containers. Deadlock and object flags come from header bits, and
     * CPU-time availability comes from the timer records.
     */
    private static class ProfInfo
            extends SnapshotSessionImpl.Info
            implements ProfSnapshotInfo {
        private final boolean mDeadLock;
        private final boolean mObjects;
        private final boolean mHasCPUTime;

        ProfInfo(Header h, TimerData_1 timers, ExecutionLog log) {
            super(h, log);
            mDeadLock = SectionFactory.hasDeadlockDetection(h);
            mObjects = SectionFactory.hasObjectTracking(h);

            // Rewinds the timer section so that the scan sees every record, whatever position
            // earlier reads left it at.
            timers.toFirstRecord();

            while (timers.hasNextRecord()) {
                timers.nextRecord();
                // Stops at the first CPU timer record. For example, records typed 1 then 2 end the
                // loop on the second one with mHasCPUTime true.
                if (timers.getTimerType() == ProfSnapshotSession.CPU_TIMER) {
                    mHasCPUTime = true;
                    return;
                }
            }
            // Reached only when no record, or no record at all, has the CPU timer type.
            mHasCPUTime = false;
        }

        public boolean hasDeadlockData() {
            return mDeadLock;
        }

        public boolean hasObjectData() {
            return mObjects;
        }

        public boolean hasCPUTime() {
            return mHasCPUTime;
        }

        /**
         * Always false here, even for sessions the factory opened from an imported legacy file.
         */
        public boolean wasImported() {
            return false;
        }
    }
}
