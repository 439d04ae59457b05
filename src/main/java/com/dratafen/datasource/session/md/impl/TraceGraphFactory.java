package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.trace.TraceGraphEdge;
import com.dratafen.datasource.session.md.trace.TraceGraphNode;
import com.dratafen.datasource.session.md.trace.TraceTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractCallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractCallGraphNode;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDisplayTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.CallGraphFactory;
import com.dratafen.datasource.session.view.callstruct.impl.DataAdjustment;

import gnu.trove.TLongArrayList;

/**
 * Factory class for performing data transformations within CallGraph framework
 * that are specific to the Trace JMP instance graph view.
 */
public class TraceGraphFactory implements CallGraphFactory {

    public TraceGraphFactory() {
    }

    public AbstractCallGraphEdge createEdge(AbstractCallGraphNode from, AbstractCallGraphNode to) {
        return new TraceGraphEdgeImpl(from, to);
    }

    public AbstractCallGraphEdge createEdge(AbstractCallGraphEdge edge, AbstractCallGraphNode from, AbstractCallGraphNode to) {
        TraceGraphEdgeImpl newEdge = new TraceGraphEdgeImpl(from, to);
        newEdge.copyData(edge);
        return newEdge;
    }

    public AbstractCallGraphNode createNode(AbstractDisplayTreeNode node) {
        return new TraceGraphNodeImpl(node);
    }

    public AbstractCallGraphNode createNode(AbstractCallGraphNode node) {
        return new TraceGraphNodeImpl(node);
    }

    public CallGraphDataSpy createDataSpy() {
        return new TraceGraphDataSpy();
    }

    public CallGraphNodeComparator createTopNodeComparator(CallGraphTopNodesCriteria criteria) {
        // implement if needed by trace view
        return null;
    }

    static class TraceGraphNodeImpl extends AbstractCallGraphNode implements TraceGraphNode {

        String fileName;
        long methodCount;
        long cumulCount;
        long methodSize;
        long cumulSize;
        /**
         * The same -12 is written when merged nodes disagree on file name and on reset. Change all
         * three places together.
         */
        int lineNumber = -12;
        // true if this (frame) node is a "real" method that actually allocated instances.
        boolean allocPoint;
        TLongArrayList instanceIds;

        /**
         * This is a shared, never-modified placeholder. Code swaps in a new list before the first
         * add, and checks for it by identity.
         */
        private static final TLongArrayList EMPTY_LIST = new TLongArrayList(0);

        public TraceGraphNodeImpl(AbstractDisplayTreeNode treeNode) {
            super(treeNode);
            instanceIds = EMPTY_LIST;
        }

        public TraceGraphNodeImpl(AbstractCallGraphNode graphNode) {
            super(graphNode);
            this.doCopyData(graphNode);
        }

        /**
         * The node must be a TraceDisplayTreeNode, or the cast throws.
         */
        protected void doAdjustData(AbstractDisplayTreeNode node, DataAdjustment adjustment) {
            TraceTreeNodeFactory.TraceDisplayTreeNode traceTreeNode = (TraceTreeNodeFactory.TraceDisplayTreeNode) node;
            long[] iIds;
            switch (adjustment) {
                case MERGE:
                    // The first merged node sets the file. Any later mismatch sets "", and "" then
                    // stays for all further merges.
                    if (fileName == null) {
                        fileName = traceTreeNode.getFileName();
                    } else if (!fileName.equals(traceTreeNode.getFileName())) {
                        // In the Trace view it can be useful to know if a frame is using a single file or multiple files.
                        // We record that information here but don't record the file names.
                        fileName = "";
                    }
                    // add method counts and sizes to this node (fileName only applicable to methods)
                    methodCount += traceTreeNode.getMethodObjectCount();
                    cumulCount += traceTreeNode.getCumulObjectCount();
                    methodSize += traceTreeNode.getMethodObjectSize();
                    cumulSize += traceTreeNode.getCumulObjectSize();
                    lineNumber = fileName.equals("") ? -12 : traceTreeNode.getLineNumber();
                    // if any of the tree nodes that are represented within this graph node are themselves representative
                    // of an "allocation point" then this graph node should also be considered an "allocation point".
                    if (traceTreeNode.isAllocationPoint()) {
                        allocPoint = true;
                    }
                    // if the tree node has instance Ids then add them to our list
                    iIds = traceTreeNode.getInstances();
                    if (iIds.length > 0) {
                        // The identity check keeps the shared EMPTY_LIST from ever being appended
                        // to. The new list is sized to the first batch.
                        if (instanceIds == EMPTY_LIST) {
                            instanceIds = new TLongArrayList(iIds.length);
                        }
                        instanceIds.add(iIds);
                    }
                    break;
                case RECURSIVE_PATH:
                    // subtract the path's (presumably) cumulative counts/size from this node's cumulative counts/size
                    cumulCount -= traceTreeNode.getCumulObjectCount() - traceTreeNode.getMethodObjectCount();
                    cumulSize -= traceTreeNode.getCumulObjectSize() - traceTreeNode.getMethodObjectSize();
                    break;
                case RECURSIVE_PARENT:
                    // add ONLY method counts/size since this node is already doing its part to cumulative counts/size
                    // (fileName only applicable to methods)
                    methodCount += traceTreeNode.getMethodObjectCount();
                    methodSize += traceTreeNode.getMethodObjectSize();
                    if (fileName == null) {
                        fileName = traceTreeNode.getFileName();
                    } else if (!fileName.equals(traceTreeNode.getFileName())) {
                        // In the Trace view it can be useful to know if a frame is using a single file or multiple files.
                        // We record that information here but don't record the file names.
                        fileName = "";
                    }
                    lineNumber = fileName.equals("") ? -12 : traceTreeNode.getLineNumber();
                    // if any of the tree nodes that are represented within this graph node are themselves representative
                    // of an "allocation point" then this graph node should also be considered an "allocation point".
                    if (traceTreeNode.isAllocationPoint()) {
                        allocPoint = true;
                    }
                    // if the tree node has instance Ids then add them to our list
                    iIds = traceTreeNode.getInstances();
                    if (iIds.length > 0) {
                        if (instanceIds == EMPTY_LIST) {
                            instanceIds = new TLongArrayList(iIds.length);
                        }
                        instanceIds.add(iIds);
                    }
                    break;
                // Nodes accept only MERGE, RECURSIVE_PATH and RECURSIVE_PARENT. Any other
                // adjustment trips the assert, or is silently ignored when assertions are off.
                default:
                    assert (false);
            }
        }

        protected void doCopyData(AbstractCallGraphNode node) {
            TraceGraphNodeImpl other = (TraceGraphNodeImpl) node;
            this.fileName = other.fileName;
            this.methodCount = other.methodCount;
            this.cumulCount = other.cumulCount;
            this.methodSize = other.methodSize;
            this.cumulSize = other.cumulSize;
            this.lineNumber = other.lineNumber;
            this.allocPoint = other.allocPoint;
            // The clone gives the copy its own list, so adding ids to one node never affects the
            // other or the shared EMPTY_LIST.
            this.instanceIds = (TLongArrayList) other.instanceIds.clone();
        }

        protected void doResetData() {
            this.fileName = null;
            this.methodCount = 0L;
            this.cumulCount = 0L;
            this.methodSize = 0L;
            this.cumulSize = 0L;
            this.lineNumber = -12;
            this.allocPoint = false;
            this.instanceIds = EMPTY_LIST;
        }

        protected void doAcceptDataSpy(CallGraphDataSpy ds) {
            // The spy must come from createDataSpy, or the cast throws.
            TraceGraphDataSpy dataSpy = (TraceGraphDataSpy) ds;
            dataSpy.update(this);
        }


        // public interface implementation ============================================================================
        public long getCumulObjectCount() {
            return cumulCount;
        }

        public long getMethodObjectCount() {
            return methodCount;
        }

        public long getCumulObjectSize() {
            return cumulSize;
        }

        public long getMethodObjectSize() {
            return methodSize;
        }

        public String getFileName() {
            // "" means that several differing file names were merged into this node.
            return fileName;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public boolean isAllocationPoint() {
            return allocPoint;
        }


        public boolean hasInstances() {
            return instanceIds.size() > 0;
        }

        long[] getInstances() {
            return instanceIds.toNativeArray();
        }
    }

    /**
     * Edge figures are taken only from the target tree node; the source tree node is ignored.
     */
    private static class TraceGraphEdgeImpl extends AbstractCallGraphEdge implements TraceGraphEdge {
        long methodCount;
        long cumulCount;
        long methodSize;
        long cumulSize;

        public TraceGraphEdgeImpl(AbstractCallGraphNode from, AbstractCallGraphNode to) {
            super(from, to);
        }

        protected void doAdjustData(AbstractDisplayTreeNode fromTreeNode, AbstractDisplayTreeNode toTreeNode, DataAdjustment adjustment) {
            TraceTreeNode toTraceTreeNode = (TraceTreeNode) toTreeNode;
            switch (adjustment) {
                case MERGE:
                    methodCount += toTraceTreeNode.getMethodObjectCount();
                    cumulCount += toTraceTreeNode.getCumulObjectCount();
                    methodSize += toTraceTreeNode.getMethodObjectSize();
                    cumulSize += toTraceTreeNode.getCumulObjectSize();
                    break;
                case RECURSIVE_PATH:
                case RECURSIVE_PARENT:
                    // add the method counts and subtract the non-method part of the cumulative counts
                    methodCount += toTraceTreeNode.getMethodObjectCount();
                    // For example, a target with cumul 30 and method 5 adds 5 to methodCount and
                    // takes 25 off cumulCount.
                    cumulCount -= toTraceTreeNode.getCumulObjectCount() - toTraceTreeNode.getMethodObjectCount();
                    methodSize += toTraceTreeNode.getMethodObjectSize();
                    cumulSize -= toTraceTreeNode.getCumulObjectSize() - toTraceTreeNode.getMethodObjectSize();
                    break;
                case RECURSIVE_CHILD:
                    // children are not counted in graph edges, so just increment the method counts
                    // zero out cumulative counts as they are not relevant within the context of this edge
                    methodCount += toTraceTreeNode.getMethodObjectCount();
                    // This discards every cumulative total merged so far, not just this node's
                    // contribution.
                    cumulCount = 0L;
                    methodSize += toTraceTreeNode.getMethodObjectSize();
                    cumulSize = 0L;
                    break;
                case RECURSIVE_PARENT_IS_RECURSIVE_CHILD:
                    // children are not counted in graph edges, so just increment the method counts
                    // zero out cumulative counts as they are not relevant within the context of this edge
                    methodCount += toTraceTreeNode.getMethodObjectCount();
                    cumulCount = 0L;
                    methodSize += toTraceTreeNode.getMethodObjectSize();
                    cumulSize = 0L;
                    break;
                default:
                    assert (false);
            }
        }

        protected void doCopyData(AbstractCallGraphEdge edge) {
            // The source edge must also have been created by this factory, or the cast throws.
            TraceGraphEdgeImpl other = (TraceGraphEdgeImpl) edge;
            this.methodCount = other.methodCount;
            this.cumulCount = other.cumulCount;
            this.methodSize = other.methodSize;
            this.cumulSize = other.cumulSize;
        }

        protected void doResetData() {
            this.methodCount = 0L;
            this.cumulCount = 0L;
            this.methodSize = 0L;
            this.cumulSize = 0L;
        }

        // public interface implementation ============================================================================

        public long getCumulObjectCount() {
            return cumulCount;
        }

        public long getMethodObjectCount() {
            return methodCount;
        }

        public long getCumulObjectSize() {
            return cumulSize;
        }

        public long getMethodObjectSize() {
            return methodSize;
        }
    }

    /**
     * Keeps the largest value of each figure seen across the visited nodes. Because it starts at
     * 0, negative values are never recorded.
     */
    class TraceGraphDataSpy implements CallGraphDataSpy {
        long cumulCount;
        long methodCount;
        long cumulMem;
        long methodMem;

        public void update(TraceGraphNodeImpl node) {
            if (node.getCumulObjectCount() > this.cumulCount) this.cumulCount = node.getCumulObjectCount();
            if (node.getMethodObjectCount() > this.methodCount) this.methodCount = node.getMethodObjectCount();
            if (node.getCumulObjectSize() > this.cumulMem) this.cumulMem = node.getCumulObjectSize();
            if (node.getMethodObjectSize() > this.methodMem) this.methodMem = node.getMethodObjectSize();
        }


    }

}
