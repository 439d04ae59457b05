package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.trace.TraceElement;
import com.dratafen.datasource.session.md.trace.TraceTreeNode;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDataTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDisplayTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.CallStructUtil;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeNodeFactory;
import com.dratafen.datasource.session.view.callstruct.impl.DataAdjustment;
import com.dratafen.datasource.util.ScalingTaskUpdater;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongArrayList;

import java.util.Iterator;
import java.util.List;

/**
 * Factory and associated inner classes for creating trace call trees from
 * trace ids for use in the call structure.
 * <br>
 * The factory can be initialized with a set of instance ids; instances
 * without a trace are skipped.
 * <br>
 * The factory can perform forwards and reverse trace conversion.
 * <br>
 * No merging is performed, as trace call trees are merged in views.
 * <br>
 * The merging and processing of trace call trees into view form is
 * performed in views.
 *
 */
class TraceTreeNodeFactory implements CallTreeNodeFactory {

    private final InstanceAccess instanceAccess;
    private final CallStructConfig.Direction direction;
    private final TreeDataSrc mSrc;

    /*
     * Constructor for creating trace call trees from instance ids.
     */
    public TraceTreeNodeFactory(InstanceAccess instanceAccess, long[] instances, CallStructConfig.Direction direction) {
        this.instanceAccess = instanceAccess;
        this.direction = direction;
        this.mSrc = new InstanceTreeDataSrc(instances);
    }

    public TraceTreeNodeFactory(InstanceAccess instanceAccess, RecordInspector.GMData[] gmData, CallStructConfig.Direction direction) {
        this.instanceAccess = instanceAccess;
        this.direction = direction;
        this.mSrc = new GMTreeDataSrc(gmData);
    }

    private static abstract class TreeDataSrc {
        protected abstract Iterator<AbstractDataTreeNode> iterator(AbstractTraceFactory atf, TaskUpdate updater);
    }

    private static class InstanceTreeDataSrc extends TreeDataSrc {
        private long[] mInstances;

        InstanceTreeDataSrc(long[] instances) {
            super();
            mInstances = instances;
        }

        protected Iterator<AbstractDataTreeNode> iterator(AbstractTraceFactory atf, TaskUpdate updater) {
            return new InstanceTreeIterator(mInstances, atf, updater);
        }
    }

    private static class GMTreeDataSrc extends TreeDataSrc {
        private RecordInspector.GMData[] mData;

        GMTreeDataSrc(RecordInspector.GMData[] gmData) {
            super();
            mData = gmData;
        }

        protected Iterator<AbstractDataTreeNode> iterator(AbstractTraceFactory atf, TaskUpdate updater) {
            return new GMTreeIterator(mData, atf, updater);
        }
    }

    @Override
    public AbstractDisplayTreeNode createRootNode() {
        // Placeholder root using "display" and "root" as class and method names with an empty
        // signature. Its category stays null.
        return new TraceDisplayTreeNode("display", "root", "");
    }

    /*
     * Create a display tree node for a given data node.
     */
    @Override
    public AbstractDisplayTreeNode createNode(String category, AbstractDataTreeNode node) {
        return new TraceDisplayTreeNode(category, node);
    }

    /*
     * Returns an iterable which produces call trees from the passed in
     * trace ids in the order provided.
     */
    @Override
    public Iterable<AbstractDataTreeNode> getDataTrees(final TaskUpdate updater) {
        // Any direction other than FORWARD builds the reverse factory. The factory is made once
        // here and shared by every iterator this Iterable hands out.
        final AbstractTraceFactory atf = this.direction == CallStructConfig.Direction.FORWARD ?
                new FwdTraceFactory(instanceAccess)
                : new RevTraceFactory(instanceAccess);
        final TaskUpdate fUpdater = updater;
        return new Iterable<AbstractDataTreeNode>() {
            @Override
            public Iterator<AbstractDataTreeNode> iterator() {
                // Each call starts a fresh traversal from the first element, with its own
                // ScalingTaskUpdater over the same updater.
                return mSrc.iterator(atf, fUpdater);
            }
        };
    }

    /*
     * Return a new instance of a trace data spy.
     */
    @Override
    public CallTreeNodeFactory.CallTreeDataSpy createDataSpy() {
        return new TraceTreeDataSpy();
    }

    @Override
    public AbstractDataTreeNode[] getHiddenChildrenNodes() {
        // Trace trees hide no children, and a new empty array is returned on each call.
        return new AbstractDataTreeNode[0];
    }

    /*
     * Determine equality based on name chain.
     */
    @Override
    public boolean equals(AbstractDisplayTreeNode displayNode, AbstractDataTreeNode dataNode) {
        // Two nulls count as equal, a single null does not, and nodes of other types never match.
        if (displayNode == null && dataNode == null)
            return true;
        if (displayNode == null || dataNode == null)
            return false;
        if (!(displayNode instanceof TraceDisplayTreeNode) || !(dataNode instanceof TraceDataTreeNode))
            return false;
        return CallStructUtil.canonicalName(displayNode).equals(CallStructUtil.canonicalName(dataNode));
    }

    /*
     * Returns the direction
     */
    public CallStructConfig.Direction getDirection() {
        return this.direction;
    }

    /*
     * Traverses trace ids in the order provided and converts them
     * to computational data trees.
     */
    private static class GMTreeIterator implements Iterator<AbstractDataTreeNode> {

        private final RecordInspector.GMData[] mData;
        private final AbstractTraceFactory mTraces;
        private int mCurrent;
        private ScalingTaskUpdater mUpdater;

        GMTreeIterator(RecordInspector.GMData[] gmData, AbstractTraceFactory traces, TaskUpdate updater) {
            mData = gmData;
            mTraces = traces;
            mCurrent = 0;
            mUpdater = new ScalingTaskUpdater(updater, gmData.length);
        }

        @Override
        public boolean hasNext() {
            return mCurrent < mData.length;
        }

        @Override
        public AbstractDataTreeNode next() {
            mUpdater.update();
            try {
                // mCurrent is advanced before getTrace runs, so an element whose conversion fails
                // is not retried by a later next call.
                return mTraces.getTrace(mData[mCurrent++]);
            } catch (Throwable t) {
                // Any Throwable, Errors included, is printed and rethrown unchecked, since
                // Iterator.next cannot declare checked exceptions.
                t.printStackTrace();
                throw new RuntimeException(t);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /*
     * Traverses instance ids in the order provided and converts their
     * traces to computational data trees.
     */
    private static class InstanceTreeIterator implements Iterator<AbstractDataTreeNode> {

        private final long[] instances;
        private final AbstractTraceFactory traces;
        /**
         * Starts at -1 so that the first ++currentIdx in next reads index 0.
         */
        private int currentIdx = -1;
        private ScalingTaskUpdater mUpdater;

        InstanceTreeIterator(long[] instances, AbstractTraceFactory traces, TaskUpdate updater) {
            this.instances = instances;
            this.traces = traces;
            mUpdater = new ScalingTaskUpdater(updater, instances.length);
        }

        /*
         * Returns true if any of the remaining instance ids has a trace.
         */
        @Override
        public boolean hasNext() {
            // Scans from the element after the last one returned without moving currentIdx.
            // Repeated calls therefore repeat the scan, and next walks the same range again.
            int recIdx = currentIdx + 1;
            if (recIdx >= instances.length)
                return false;
            for (; recIdx < instances.length; recIdx++) {
                long recordId = instances[recIdx];
                if (traces.hasTrace(recordId))
                    break;
            }
            return recIdx < instances.length; // false if end of records is reached without finding a trace
        }

        /*
         * Returns the next computational data tree in the iteration, skipping
         * instances without a trace.  It is assumed that hasNext was called
         * prior to returning a trace.
         */
        @Override
        public AbstractDataTreeNode next() {
            // One update is made per array element consumed, skipped ones included, in step with
            // the element count given to the ScalingTaskUpdater.
            mUpdater.update();
            // Callers must call hasNext first. If no later instance has a trace, currentIdx runs
            // past the end and the array access throws ArrayIndexOutOfBoundsException.
            long recordId = instances[++currentIdx];
            while (!traces.hasTrace(recordId)) {
                mUpdater.update();
                recordId = instances[++currentIdx];
            }
            return traces.getTrace(recordId);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /*
     * Creates traces for a given trace id.  Two products are provided.
     * A forwards product will traverse the trace starting from the
     * stack head.  A reverse product will traverse the trace starting
     * from the stack tail.  Both products will not merge nodes but produce
     * a computational data product.
     */
    private static abstract class AbstractTraceFactory {

        protected InstanceAccess instanceAccess;

        public AbstractTraceFactory(InstanceAccess instanceAccess) {
            this.instanceAccess = instanceAccess;
        }

        public abstract AbstractDataTreeNode getTrace(long instanceID);

        public abstract AbstractDataTreeNode getTrace(RecordInspector.GMData gmData);

        /*
         * Returns true if there is a non-empty trace associated with the instance id.
         */
        public boolean hasTrace(long instanceID) {
            // A null trace and a zero-length trace both count as no trace.
            TraceElement[] trace = instanceAccess.records().getRecordTrace(instanceID);
            return trace != null && trace.length > 0;
        }

    }

    /*
     * Traverses trace from the stack head.  The top most frame is
     * the leaf node of the tree.  For instance traces the top most
     * frame is annotated as an allocation point.
     */
    private static class FwdTraceFactory extends AbstractTraceFactory {
        public FwdTraceFactory(InstanceAccess instanceAccess) {
            super(instanceAccess);
        }

        @Override
        public AbstractDataTreeNode getTrace(RecordInspector.GMData gmData) {
            TraceElement[] traceElems = instanceAccess.records().getTraceInspector().getTrace(gmData.getTraceID());
            // The trace is indexed without a length check, so it must hold at least one element.
            // Unlike the instance path, the leaf built here is not flagged as an allocation point.
            TraceDataTreeNode prev = new TraceDataTreeNode(traceElems[0]);
            // The record's counts replace the zeros the constructor derived from a size of 0.
            prev.objCount = gmData.getDeadCount();
            prev.objSize = gmData.getDeadMem();
            for (int i = 1; i < traceElems.length; i++) {
                TraceDataTreeNode node = new TraceDataTreeNode(traceElems[i]);
                node.add(prev);
                prev = node;
            }
            return prev;
        }

        public AbstractDataTreeNode getTrace(long instanceID) {
            TraceElement[] traceElems = instanceAccess.records().getRecordTrace(instanceID);
            long size = instanceAccess.records().getRecordSize(instanceID);
            // The first element becomes the leaf, and each later frame wraps the previous node, so
            // the last frame ends up as the root. Example: [a, b, c] gives c -> b -> a, where only
            // a holds the instance id, count 1, the size and the allocation flag. An empty trace
            // throws here, so the instance iterator checks hasTrace before calling this.
            TraceDataTreeNode prev = new TraceDataTreeNode(traceElems[0], instanceID, size);
            for (int i = 1; i < traceElems.length; i++) {
                TraceElement elem = traceElems[i];
                TraceDataTreeNode node = new TraceDataTreeNode(elem);
                node.add(prev);
                prev = node;
            }
            return prev;
        }
    }

    /*
     * Traverses trace from the stack tail.  The bottom most frame is
     * the leaf node and the top most frame is the root node.
     * The top most frame is annotated as an allocation point.
     */
    private static class RevTraceFactory extends AbstractTraceFactory {
        public RevTraceFactory(InstanceAccess instanceAccess) {
            super(instanceAccess);
        }

        @Override
        public AbstractDataTreeNode getTrace(RecordInspector.GMData gmData) {
            TraceElement[] traceElems = instanceAccess.records().getTraceInspector().getTrace(gmData.getTraceID());
            // The last frame becomes the leaf holding the record's counts. It is an allocation
            // point only when it is also the sole frame. Otherwise traceElems[0] becomes the root,
            // flagged as the allocation point and holding no counts.
            TraceDataTreeNode prev = new TraceDataTreeNode(traceElems[traceElems.length - 1], traceElems.length == 1);
            prev.objCount = gmData.getDeadCount();
            prev.objSize = gmData.getDeadMem();
            if (traceElems.length == 1)
                return prev;
            // Walks the middle frames from second-to-last down to index 1. Index 0 is built after
            // the loop so that it can carry the allocation flag and, on the instance path, the id.
            for (int i = traceElems.length - 2; i > 0; i--) {
                TraceDataTreeNode node = new TraceDataTreeNode(traceElems[i], false);
                node.add(prev);
                prev = node;
            }
            TraceElement elem = traceElems[0];
            TraceDataTreeNode node = new TraceDataTreeNode(elem, true);
            node.add(prev);
            return node;
        }

        public AbstractDataTreeNode getTrace(long instanceID) {
            long size = instanceAccess.records().getRecordSize(instanceID);
            TraceElement[] traceElems = instanceAccess.records().getRecordTrace(instanceID);
            // In reverse order the frames run from traceElems[0] at the root down to the last
            // frame at the leaf. The size, and so the object count, sits on the leaf, while the
            // instance id sits on the root with size 0. Example: frames [a, b, c] of a 24-byte
            // instance give root a (id, count 0, allocation point), then b (empty), then leaf c
            // (count 1, size 24). A one-frame trace yields a single node carrying the id, the size
            // and the allocation flag.
            TraceDataTreeNode prev = new TraceDataTreeNode(traceElems[traceElems.length - 1], traceElems.length == 1 ? instanceID : 0, size, traceElems.length == 1);
            if (traceElems.length == 1)
                return prev;
            for (int i = traceElems.length - 2; i > 0; i--) {
                TraceElement elem = traceElems[i];
                TraceDataTreeNode node = new TraceDataTreeNode(elem, 0, 0, false);
                node.add(prev);
                prev = node;
            }
            TraceElement elem = traceElems[0];
            TraceDataTreeNode node = new TraceDataTreeNode(elem, instanceID, 0, true);
            node.add(prev);
            return node;
        }
    }

    /*
     * A trace node derived from one frame in trace stack.  The node
     * data is mutable and only influencable by the node factory.
     * These nodes are treated as immutable once added to a computational
     * data tree.
     */
    private static class TraceDataTreeNode extends AbstractDataTreeNode {

        private long methodId;
        private int hashCode;
        private String fileName;
        private int lineNumber;
        private long objCount;
        private long objSize;
        private boolean allocPoint;
        private TLongArrayList instanceIds;
        private boolean cleared;
        private final static TLongArrayList EMPTY_LIST = new TLongArrayList(0);

        public TraceDataTreeNode(TraceElement elem) {
            this(elem, false);
        }

        public TraceDataTreeNode(TraceElement elem, long recordId, long size) {
            this(elem, recordId, size, true);
        }

        public TraceDataTreeNode(TraceElement elem, boolean allocPoint) {
            this(elem, 0, 0, allocPoint);
        }

        public TraceDataTreeNode(TraceElement elem, long recordId, long size, boolean allocPoint) {
            this.methodId = elem.getMethodId();
            this.hashCode = elem.hashCode();
            // A null file name is stored as "", so the equals calls made while merging never see
            // null.
            this.fileName = elem.getFileName() == null ? "" : elem.getFileName();
            this.lineNumber = elem.getLineNumber();
            // A positive size counts as one object, while 0 or less means no object here. Only
            // positive record ids are kept; nodes without one share EMPTY_LIST.
            this.objCount = size <= 0 ? 0 : 1;
            this.objSize = size;
            this.allocPoint = allocPoint;
            this.instanceIds = recordId <= 0 ? EMPTY_LIST : new TLongArrayList(new long[] { recordId });
            this.cleared = false;
            setClassName(elem.getClassName());
            setMethodName(elem.getMethodName());
            setSignature(elem.getSignature());
        }

        @Override
        public void adjustData(AbstractDataTreeNode other, DataAdjustment adjustment) {
            // The other node must be a TraceDataTreeNode, or this cast throws ClassCastException.
            TraceDataTreeNode otherNode = (TraceDataTreeNode) other;
            switch (adjustment) {
                case MERGE:
                    if (otherNode.allocPoint)
                        this.allocPoint = true;
                    // Example: merging a node with count 1 and size 16 into one with count 1 and
                    // size 24 gives count 2 and size 40.
                    this.objCount += otherNode.objCount;
                    this.objSize += otherNode.objSize;
                    // Differing line numbers collapse to -10, the display node's value for no
                    // single line number. Differing file names collapse to "".
                    if (otherNode.lineNumber != this.lineNumber)
                        this.lineNumber = -10;
                    if (!otherNode.fileName.equals(this.fileName))
                        this.fileName = "";
                    // EMPTY_LIST is one static instance shared by every node, so it is replaced
                    // before adding. Appending to it directly would put ids into every node still
                    // holding it.
                    if (this.instanceIds == EMPTY_LIST) {
                        instanceIds = new TLongArrayList(otherNode.instanceIds.size());
                    }
                    instanceIds.add(otherNode.instanceIds.toNativeArray());
                break;
                case PRUNE:
                case ISOLATE:
                    // nothing to adjust
                break;
                default:
                    assert false;
                break;
            }
        }

        @Override
        public void clearMethodData(boolean isClear) {
            // Clearing only hides the counts and the allocation flag from the getters. The stored
            // values are kept, and clearMethodData(false) brings them back.
            cleared = isClear;
        }

        @Override
        public boolean hasMethodData() {
            // False while cleared, because the count getter then returns 0.
            return getMethodObjectCount() > 0;
        }

        public String getFileName() {
            return fileName;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public long getMethodObjectCount() {
            if (cleared) return 0;
            return objCount;
        }

        public long getMethodObjectSize() {
            if (cleared) return 0;
            return objSize;
        }

        public boolean isAllocationPoint() {
            if (cleared) return false;
            return allocPoint;
        }

        public long[] getInstanceIds() {
            return instanceIds.toNativeArray();
        }

        /**
         * Equality looks only at methodId. File, line, counts and names play no part.
         */
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof TraceDataTreeNode))
                return false;
            TraceDataTreeNode n = (TraceDataTreeNode) obj;
            return n.methodId == this.methodId;
        }

        public int hashCode() {
            return hashCode;
        }
    }

    /*
     * A node used for rendering in a tree.  This type is a merged product.
     * It provides enough information used to determine the qualified
     * name of the node.  The data contained within the node is derived
     * from the computational data trees which this node is derived from.
     * Some data maybe used to store derived data used for mapping back
     * to the original computational data.
     */
    static class TraceDisplayTreeNode extends AbstractDisplayTreeNode implements TraceTreeNode {
        private String fileName;
        private long methodCount;
        private long cumulCount;
        private long methodSize;
        private long cumulSize;
        /**
         * -10 marks no single line number until a reset sets one.
         */
        private int lineNumber = -10;
        private boolean allocPoint;
        private TLongArrayList instanceIds;
        private final static TLongArrayList EMPTY_LIST = new TLongArrayList(0);

        /*
         * Constructs a new TraceDisplayTreeNode with the passed attributes.
         */
        public TraceDisplayTreeNode(String className, String methodName, String sig) {
            category = null;
            this.className = className;
            this.methodName = methodName;
            signature = sig;
            instanceIds = EMPTY_LIST;
        }

        /*
         * Constructs a new TraceDisplayTreeNode from the data source node.
         * The fully qualified name is copied.
         */
        public TraceDisplayTreeNode(String category, AbstractDataTreeNode node) {
            this(node.getClassName(), node.getMethodName(), node.getSignature());
            this.category = category;
        }

        /*
         * Updates the counts and sizes of this node.  This is only done
         * after the merging process is finished.  <br><br>
         *
         * It is imperative that the cumulator is not resetted incorrectly, if
         * descendants are resetted before parents are resetted then the child
         * method count and child cumul count should be taken from the
         * descendants cumul count.  If parents are already resetted then the
         * parents  cumul count will have a non-zero count.  The parents method
         * count should never include the child's method count.
         */
        @Override
        protected void doResetData(List<AbstractDataTreeNode> dataIndex) {
            methodCount = 0;
            methodSize = 0;
            allocPoint = false;
            instanceIds = EMPTY_LIST;
            DataTreeNodeIdIterator iter = getRootDataTreeNodeIterator();
            while (iter.hasNext()) {
                int id = iter.next();
                AbstractDataTreeNode dataNode = dataIndex.get(id);
                if (dataNode.hasMethodData()) {
                    // Data nodes are cast to TraceDataTreeNode, so every node reached through
                    // dataIndex must be one.
                    methodCount += ((TraceDataTreeNode) dataNode).getMethodObjectCount();
                    methodSize += ((TraceDataTreeNode) dataNode).getMethodObjectSize();
                }
                if (((TraceDataTreeNode) dataNode).isAllocationPoint())
                    allocPoint = true;
                // Calculate source filename and line number from first data tree node
                // since the root nodes arrive in order
                boolean first = fileName == null;
                if (fileName == null)
                    fileName = ((TraceDataTreeNode) dataNode).fileName;
                else if (!((TraceDataTreeNode) dataNode).fileName.equals(fileName))
                    fileName = "";
                if (first)
                    this.lineNumber = ((TraceDataTreeNode) dataNode).lineNumber;
                else if (((TraceDataTreeNode) dataNode).lineNumber != this.lineNumber)
                    this.lineNumber = -10;
                long[] iIds = ((TraceDataTreeNode) dataNode).getInstanceIds();
                if (iIds.length > 0) {
                    // Replaces the shared EMPTY_LIST before adding, so the static list stays
                    // empty.
                    if (instanceIds == EMPTY_LIST)
                        instanceIds = new TLongArrayList(iIds.length);
                    instanceIds.add(iIds);
                }
            }
            // calculate method counts from descendants
            // since they already have method values fill out
            iter = getDataTreeNodeIterator();
            while (iter.hasNext()) {
                int id = iter.next();
                AbstractDataTreeNode dataNode = dataIndex.get(id);
                if (dataNode.hasMethodData()) {
                    methodCount += ((TraceDataTreeNode) dataNode).getMethodObjectCount();
                    methodSize += ((TraceDataTreeNode) dataNode).getMethodObjectSize();
                }
                // Unset line number and source filename since we are using descendants
                if (((TraceDataTreeNode) dataNode).isAllocationPoint())
                    allocPoint = true;
                // Any descendant data node clears the file and line, whatever the root nodes gave.
                this.fileName = "";
                this.lineNumber = -10;
                long[] iIds = ((TraceDataTreeNode) dataNode).getInstanceIds();
                if (iIds.length > 0) {
                    if (instanceIds == EMPTY_LIST)
                        instanceIds = new TLongArrayList(iIds.length);
                    instanceIds.add(iIds);
                }
            }
            instanceIds.trimToSize();
            // cumulative counts are initialized with method counts
            cumulCount = methodCount;
            cumulSize = methodSize;
            // add cumulative counts from children
            // the children should already have cumulative and method counts
            // since its guaranteed that child has been resetted before parent
            // all parents need to do is add cumulative counts
            if (!isLeaf()) {
                // Example: a method count of 2 with children whose cumulative counts are 3 and 5
                // gives a cumulative count of 10. Children must be TraceDisplayTreeNode instances,
                // or the cast throws.
                for (AbstractDisplayTreeNode child : getChildren()) {
                    this.cumulCount += ((TraceDisplayTreeNode)child).cumulCount;
                    this.cumulSize += ((TraceDisplayTreeNode)child).cumulSize;
                }
            }
        }

        /*
         * Updates the specified data spy.  Data spies are used for
         * finding the maximum values in a display tree.
         */
        @Override
        protected void doAcceptDataSpy(CallTreeDataSpy spy) {
            TraceTreeDataSpy dataSpy = (TraceTreeDataSpy) spy;
            dataSpy.update(this);
        }

        /*
         * Number of method invocations in which this method was
         * in the trace stack.  Count include those where it was at the
         * top of the stack.
         */
        public long getCumulObjectCount() {
            return cumulCount;
        }

        /*
         * Number of times the method was at top of the stack.
         */
        public long getMethodObjectCount() {
            return methodCount;
        }

        /*
         * Total size of objects allocated by method invocations in which this method
         * was in the trace stack.  Count include those where it was at the
         * top of the stack.
         */
        public long getCumulObjectSize() {
            return cumulSize;
        }

        /**
         * Total size of objects allocated by method invocations in which this method
         * was at the top of the stack.
         * @return the method's total object size
         */
        public long getMethodObjectSize() {
            return methodSize;
        }

        /**
         * True if this method has been an allocation point
         * in a trace.
         */
        @Override
        public boolean isAllocationPoint() {
            return allocPoint;
        }

        /**
         * @return the filename where this method is defined
         */
        @Override
        public String getFileName() {
            return fileName;
        }

        /*
         * The line number where this method is defined.  This value
         * is -10 if there is no single line number.
         */
        @Override
        public int getLineNumber() {
            return this.lineNumber;
        }

        public boolean hasInstances() {
            return instanceIds.size() > 0;
        }

        long[] getInstances() {
            return instanceIds.toNativeArray();
        }

    }

    /**
     * Non-static inner class, so each spy belongs to a factory instance; createDataSpy is what
     * creates it here.
     */
    class TraceTreeDataSpy implements CallTreeNodeFactory.CallTreeDataSpy {
        long cumulCount;
        long methodCount;
        long cumulMem;
        long methodMem;

        /**
         * Each of the four maxima is tracked on its own, so they may come from different nodes.
         * They start at 0, so a spy that saw no node, or only values of 0 or less, reports 0.
         */
        public void update(TraceDisplayTreeNode node) {
            if (node.getCumulObjectCount() > cumulCount)
                cumulCount = node.getCumulObjectCount();
            if (node.getMethodObjectCount() > methodCount)
                methodCount = node.getMethodObjectCount();
            if (node.getCumulObjectSize() > cumulMem)
                cumulMem = node.getCumulObjectSize();
            if (node.getMethodObjectSize() > methodMem)
                methodMem = node.getMethodObjectSize();
        }

    }

}
