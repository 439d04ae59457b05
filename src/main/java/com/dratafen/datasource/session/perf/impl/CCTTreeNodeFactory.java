package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.cct.CCTTreeNode;
import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.EncapsulationDetail;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.perf.enums.TimerType;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDataTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDisplayTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeNodeFactory;
import com.dratafen.datasource.session.view.callstruct.impl.DataAdjustment;
import com.dratafen.datasource.session.view.callstruct.impl.DataTreeMerger;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.ScalingTaskUpdater;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Creates instances of {@link AbstractDisplayTreeNode} and {@link AbstractDataTreeNode}, which are used to model trees used in Call Structure Views.
 * </p>
 * <p>
 * Uses the data from the {@link PerfSnapshotSessionImpl}.
 * </p>
 */
public class CCTTreeNodeFactory implements CallTreeNodeFactory {
    //
    // INSTANCE VARIABLES.
    //
    /**
     * Session from which we pull our data.
     */
    private PerfSnapshotSessionImpl mSnapshotSession;

    /**
     * Root hidden node of the full data tree.
     */
    private CCTDataTreeNode[] mHiddenChildrenNodes;

    /**
     * Should we prefer to use cpu time?
     */
    private boolean mUseCPUTimes;

    /**
     * Create an instance.
     * 
     * @param snapshotSession Session from which we pull our data.
     */
    CCTTreeNodeFactory(PerfSnapshotSessionImpl snapshotSession) {
        mSnapshotSession = snapshotSession;
        // The choice of CPU over elapsed time is fixed when the factory is created.
        mUseCPUTimes = snapshotSession.getSnapshotInfo().hasCPUTime();
    }

    /**
     * {@inheritDoc}
     */
    public AbstractDisplayTreeNode createNode(String category, AbstractDataTreeNode n) {
        // Throws ClassCastException unless the node came from this factory's data trees. The
        // category argument is not used.
        CCTDataTreeNode dataNode = (CCTDataTreeNode) n;
        return new CCTDisplayTreeNode(dataNode.getMethodInfo());
    }
    
    /**
     * {@inheritDoc}
     */
    public AbstractDisplayTreeNode createRootNode() {
        // The display root gets a synthetic method info with id 0, not one read from the snapshot.
        return new CCTDisplayTreeNode(ProfilerDataInspector.createRootInfo(0L, "DISPLAY", "ROOT"));
    }

    /**
     * {@inheritDoc}
     */
    public Iterable<AbstractDataTreeNode> getDataTrees(final TaskUpdate updater) {
        // Each call to iterator() builds a new DataTreeIterator, which sets the timer type again
        // and re-reads the whole CCT.
        return new Iterable<AbstractDataTreeNode>() {
            public Iterator<AbstractDataTreeNode> iterator() {
                return new DataTreeIterator(updater);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public CallTreeDataSpy createDataSpy() {
        return new CCTTreeDataSpy();
    }

    /**
     * Hidden node which is the parent of all other nodes.<br>
     * Note this method is not thread-safe.
     */
    public AbstractDataTreeNode[] getHiddenChildrenNodes() {
        // Null until a data tree has been built through getDataTrees.
        return mHiddenChildrenNodes;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(AbstractDisplayTreeNode displayNode, AbstractDataTreeNode dataNode) {
        // Two nulls are equal, and exactly one null is not. Nodes of other classes are never
        // equal, and otherwise only the method infos are compared.
        if ((displayNode == null) && (dataNode == null)) {
            return true; // Both null.
        }
        
        if ((displayNode == null) || (dataNode == null)) {
            return false; // If one is null, and the other is not, then they can't be equal..
        }

        if ((!(displayNode instanceof CCTDisplayTreeNode)) || (!(dataNode instanceof CCTDataTreeNode))) {
            return false; 
        }

        return ((CCTDisplayTreeNode) displayNode).getMethodInfo().equals(((CCTDataTreeNode) dataNode).getMethodInfo());
    }

    //
    // INNER CLASSES.
    //

    /**
     * Type of method encapsulation.
     */
    private enum MethodType {
        // Regular method.
        METHOD, 
        // Should be encapsulated if possible.
        ENCAPSULATED,
        // Should be grouped.
        GROUPED;
    }

    /**
     * Transform a cct into a form suitable for CallTree.
     */
    private class DataTreeIterator implements Iterator<AbstractDataTreeNode> {
        private ScalingTaskUpdater mUpdater;

        private Iterator<CCTInspector.CCTData> mCCTIter;

        /**
         * Strategy currently used to build the data tree.
         */
        private DataTreeBuilderStrategy mBuilder;

        /**
         * Create an instance.
         * 
         * @param newUpdater Updater used to report progress.
         */
        public DataTreeIterator(TaskUpdate newUpdater) {
            // The session must be prepared before a tree can be built from its CCT.
            assert mSnapshotSession.isPrepared() : "PerfSnapshotSession was not prepared.";

            PerfSnapshotSessionImpl.CCTAccess cctAccess = mSnapshotSession.getCCTAccess();

            final EncapsulationDetail req;
            final EncapsulationDetail min;
            final long nodeCount;

            // The details, timer type, iterator and node count are all read under one hold of the
            // session lock, so another lock holder cannot change the timer type between setting it
            // and taking the iterator.
            synchronized (cctAccess.getSessionLock()) {
                req = cctAccess.getCCTInspector().getEncapsulationDetailRequested();
                min = cctAccess.getCCTInspector().getEncapsulationDetailMinimum();

                // Prefer cpu time if the snapshot has it.
                final TimerType timer;
                if (mUseCPUTimes) {
                    timer = TimerType.CPU;
                } else {
                    timer = TimerType.ELAPSED;
                }
                // The timer type is passed as its section value, taken from the enum.
                cctAccess.getCCTInspector().setTimerType(timer.getSectionValue());

                mCCTIter = cctAccess.getCCTInspector().iterator();
                nodeCount = cctAccess.getCCTInspector().getNodeCount();
            }

            mBuilder = new NormalBuilder();

            /*
             * Detect a discrepancy between the session's requested and the file's minimum encapsulation detail.
             */
            if (req != min) {
                if (min == EncapsulationDetail.GROUPED) {
                    assert (req == EncapsulationDetail.FULL);

                    mBuilder = new GroupEncapsulatedBuilder();
                } else {
                    assert (req == EncapsulationDetail.FULL) || (req == EncapsulationDetail.GROUPED);

                    mBuilder = new HideEncapsulatedBuilder();
                }
            }

            int num;

            // ScalingTaskUpdater takes an int. A plain cast of a count above Integer.MAX_VALUE
            // would wrap, for example 3,000,000,000 would become negative, so the count is clamped
            // instead.
            if (nodeCount > Integer.MAX_VALUE) {
                num = Integer.MAX_VALUE;
            } else {
                num = (int) nodeCount;
            }

            mUpdater = new ScalingTaskUpdater(newUpdater, num);
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasNext() {
            return mCCTIter.hasNext();
        }

        /**
         * {@inheritDoc}
         */
        public CCTDataTreeNode next() {
            // Call only while hasNext() is true. On an exhausted iterator build() returns null and
            // the next line throws.
            CCTDataTreeNode root;
            root = mBuilder.build();
            root.allowHiddenChildren(true);
            // Each call replaces the hidden children with the newly built tree, so
            // getHiddenChildrenNodes reflects the last tree built.
            mHiddenChildrenNodes = new CCTDataTreeNode[] { root };
            return root;
        }

        /**
         * {@inheritDoc}
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Builder strategy for transforming the data in the data format to the data format needed for CallTree usage.
         */
        private class NormalBuilder implements DataTreeBuilderStrategy {
            /**
             * Children of currently opened methods. Nodes are added to this map as soon as the first child of the node is created. They are automatically removed
             * when then the parent is completed.
             */
            private TLongObjectHashMap<List<CCTDataTreeNode>> mChildMap;

            /**
             * Create an instance.
             */
            public NormalBuilder() {
                // Keys are CCT offsets of parents whose node has not been read yet.
                mChildMap = new TLongObjectHashMap<List<CCTDataTreeNode>>(Hashing.longHashingStrategy());
            }

            /**
             * {@inheritDoc}
             */
            public CCTDataTreeNode build() {
                // The loop drains the whole iterator in one call. It relies on the CCT yielding
                // every node after all of its children: each node's children are collected under
                // its offset as they arrive and attached when the node itself appears. The node
                // returned is the last one read, which is the tree root only if the CCT ends with
                // it.
                CCTDataTreeNode root = null;
                PerfSnapshotSessionImpl.CCTAccess cctAccess = mSnapshotSession.getCCTAccess();

                synchronized (cctAccess.getSessionLock()) {
                    while (mCCTIter.hasNext()) {
                        PerfMethodInfo methodInfo = null;

                        CCTInspector.CCTData cctData = mCCTIter.next();

                        CCTNodeType nodeType = CCTNodeType.getNodeType(cctData.mNodeType);

                        // Create method info.
                        switch (nodeType) {
                            case METHOD:
                                // Fall through.
                            case GROUPED:
                                methodInfo = cctAccess.getProfilerDataInspector().getMethodInfo(cctData.mDrataFenId);
                                break;

                            case THREAD:
                                methodInfo = cctAccess.getProfilerDataInspector().getThreadInfo(cctData.mDrataFenId);
                                break;

                            case ROOT:
                                methodInfo = ProfilerDataInspector.createRootInfo(cctData.mDrataFenId, "<ROOT>", "<ROOT>");
                                break;

                            default:
                                assert false;
                        }

                        PerfDataImpl perfData = cctData.mPerfData;
                        root = new CCTDataTreeNode(methodInfo, perfData);

                        if (mChildMap.containsKey(cctData.mOffset)) {
                            long childCumulSum = 0;
                            for (CCTDataTreeNode child : mChildMap.get(cctData.mOffset)) {
                                childCumulSum += child.getMethodData().getCumulativeTime();

                                root.add(child);
                            }

                            // The root's cumulative time is the sum of its children.
                            if (root.getNodeType() == CCTNodeType.ROOT) {
                                perfData.setCumulativeTime(childCumulSum);
                            }
                            // Self time is the node's cumulative time minus its children's
                            // cumulative times. For example, a cumulative of 100 with children of
                            // 30 and 50 leaves a method time of 20. The assert below fails if the
                            // children sum to more than the parent.
                            perfData.setMethodTime(perfData.getCumulativeTime() - childCumulSum);

                            // Entries are removed once their parent is built, so the map only
                            // holds children of nodes not yet read.
                            mChildMap.remove(cctData.mOffset);
                        } else {
                            // No map entry means no child was read before this node, so all of its
                            // cumulative time is its own.
                            perfData.setMethodTime(perfData.getCumulativeTime());
                        }
                        assert perfData.getMethodTime() >= 0;

                        // The list is keyed by the parent's offset so the parent can find it when
                        // it arrives later in the stream.
                        if (mChildMap.containsKey(cctData.mParentOffset)) {
                            mChildMap.get(cctData.mParentOffset).add(root);
                        } else {
                            List<CCTDataTreeNode> list = new ArrayList<CCTDataTreeNode>();
                            list.add(root);
                            mChildMap.put(cctData.mParentOffset, list);
                        }

                        mUpdater.update();
                    }
                }

                return root;
            }
        }

        /**
         * Builder strategy for building a perf data tree. This strategy merges the grouped and encapsulated children of a node into a single child.
         */
        private class GroupEncapsulatedBuilder implements DataTreeBuilderStrategy {

            /**
             * Children of currently opened methods. Nodes are added to this map as soon as the first child of the node is created. They are automatically removed
             * when then the parent is completed.
             */
            private TLongObjectHashMap<Children> mChildMap;

            /**
             * Create an instance.
             */
            public GroupEncapsulatedBuilder() {
                mChildMap = new TLongObjectHashMap<Children>(Hashing.longHashingStrategy());
            }

            /**
             * {@inheritDoc}
             */
            public CCTDataTreeNode build() {
                CCTDataTreeNode root = null;
                PerfSnapshotSessionImpl.CCTAccess cctAccess = mSnapshotSession.getCCTAccess();

                synchronized (cctAccess.getSessionLock()) {
                    while (mCCTIter.hasNext()) {
                        PerfMethodInfo methodInfo = null;
                        CCTInspector.CCTData cctData = mCCTIter.next();

                        MethodType methodType = MethodType.METHOD;

                        CCTNodeType nodeType = CCTNodeType.getNodeType(cctData.mNodeType);

                        // Create method info.
                        switch (nodeType) {
                            case METHOD:
                                methodInfo = cctAccess.getProfilerDataInspector().getMethodInfo(cctData.mDrataFenId);

                                // Only METHOD nodes with one of these details are deferred. THREAD
                                // and ROOT nodes always stay METHOD.
                                if ((methodInfo.getInstrumentationDetail() == InstrumentationDetail.ENCAPSULATED) || (methodInfo.getInstrumentationDetail() == InstrumentationDetail.NATIVE)
                                                || (methodInfo.getInstrumentationDetail() == InstrumentationDetail.SIMPLE)) {
                                    // This method is encapsulated when its parent finishes. Do not add it to the children until
                                    // then.
                                    methodType = MethodType.ENCAPSULATED;
                                }
                                break;

                            case GROUPED:
                                methodInfo = cctAccess.getProfilerDataInspector().getMethodInfo(cctData.mDrataFenId);

                                // Grouped methods are merged into one node when the parent finishes.
                                methodType = MethodType.GROUPED;
                                break;

                            case THREAD:
                                methodInfo = cctAccess.getProfilerDataInspector().getThreadInfo(cctData.mDrataFenId);
                                break;

                            case ROOT:
                                methodInfo = ProfilerDataInspector.createRootInfo(cctData.mDrataFenId, "<ROOT>", "<ROOT>");
                                break;

                            default:
                                assert false;
                        }
                        PerfDataImpl perfData = cctData.mPerfData;
                        root = new CCTDataTreeNode(methodInfo, perfData);

                        if (mChildMap.containsKey(cctData.mOffset)) {
                            CCTDataTreeNode groupedNode = null;
                            Children children = mChildMap.get(cctData.mOffset);

                            // The first grouped child becomes the merge target, and every later
                            // grouped child is force-merged into it. With no grouped children the
                            // target stays null for now.
                            if (children.get(MethodType.GROUPED).size() >= 1) {
                                groupedNode = children.get(MethodType.GROUPED).get(0);
                            }

                            for (int i = 1; i < children.get(MethodType.GROUPED).size(); i++) {
                                DataTreeMerger.forceMerge(groupedNode, children.get(MethodType.GROUPED).get(i));
                            }

                            // With no grouped child to merge into, encapsulated children get a
                            // fresh node with empty data, built from the parent's unknown-child
                            // id. The cast needs the parent's info to be a PerfMethodInfoImpl.
                            if ((groupedNode == null) && (children.get(MethodType.ENCAPSULATED).size() >= 1)) {
                                PerfMethodInfo groupedInfo = cctAccess.getProfilerDataInspector().getMethodInfo(((PerfMethodInfoImpl) methodInfo).getUnknownChildId());
                                groupedNode = new CCTDataTreeNode(groupedInfo, new PerfDataImpl());
                            }

                            // If both lists are empty, groupedNode stays null and this loop does
                            // not run.
                            for (CCTDataTreeNode encChild : children.get(MethodType.ENCAPSULATED)) {
                                DataTreeMerger.forceMerge(groupedNode, encChild);
                            }

                            long childCumulSum = 0;

                            for (CCTDataTreeNode child : children.get(MethodType.METHOD)) {
                                childCumulSum += child.getMethodData().getCumulativeTime();

                                root.add(child);
                            }

                            // The merged node is summed after all merging is done, so its
                            // cumulative time covers every grouped and encapsulated child.
                            // Encapsulated children are never added to the parent on their own,
                            // only through this node.
                            if (groupedNode != null) {
                                childCumulSum += groupedNode.getMethodData().getCumulativeTime();
                                root.add(groupedNode);
                            }

                            // The root's cumulative time is the sum of its children.
                            if (root.getNodeType() == CCTNodeType.ROOT) {
                                perfData.setCumulativeTime(childCumulSum);
                            }
                            perfData.setMethodTime(perfData.getCumulativeTime() - childCumulSum);

                            mChildMap.remove(cctData.mOffset);
                        } else {
                            perfData.setMethodTime(perfData.getCumulativeTime());
                        }

                        assert perfData.getMethodTime() >= 0;

                        if (mChildMap.containsKey(cctData.mParentOffset)) {
                            mChildMap.get(cctData.mParentOffset).get(methodType).add(root);
                        } else {
                            Children children = new Children();
                            children.get(methodType).add(root);
                            mChildMap.put(cctData.mParentOffset, children);
                        }

                        mUpdater.update();
                    }
                }

                return root;
            }
        }

        /**
         * Container for all possible children types.
         */
        private class Children {
            /**
             * Normal method.
             */
            List<CCTDataTreeNode> method;

            /**
             * Encapsulated method.
             */
            List<CCTDataTreeNode> encapsulated;

            /**
             * Grouped method.
             */
            List<CCTDataTreeNode> grouped;

            /**
             * Create an instance.
             */
            public Children() {
                super();
                // Grouped lists start empty and grow on the first add.
                method = new ArrayList<CCTDataTreeNode>(5);
                encapsulated = new ArrayList<CCTDataTreeNode>(5);
                grouped = new ArrayList<CCTDataTreeNode>(0);
            }

            /**
             * Return the children array based on <code>methodType</code>.
             * 
             * @param methodType Type of children needed.
             * @return children needed for <code>methodType</code>.
             */
            List<CCTDataTreeNode> get(MethodType methodType) {
                // The default branch cannot be reached with the current MethodType values. The
                // null return only satisfies the compiler.
                switch (methodType) {
                    case METHOD:
                        return method;

                    case ENCAPSULATED:
                        return encapsulated;

                    case GROUPED:
                        return grouped;

                    default:
                        assert (false);
                }
                return null;
            }
        }

        /**
         * Builder strategy for transforming a dataTree into a perf data format, while merging all encapsulated nodes into their parent.
         */
        private class HideEncapsulatedBuilder implements DataTreeBuilderStrategy {

            /**
             * Children of currently opened methods. Nodes are added to this map as soon as the first child of the node is created. They are automatically removed
             * when then the parent is completed.
             */
            private TLongObjectHashMap<Children> mChildMap;

            /**
             * Create an instance.
             */
            public HideEncapsulatedBuilder() {
                mChildMap = new TLongObjectHashMap<Children>(Hashing.longHashingStrategy());
            }

            /**
             * {@inheritDoc}
             */
            public CCTDataTreeNode build() {
                CCTDataTreeNode root = null;
                PerfSnapshotSessionImpl.CCTAccess cctAccess = mSnapshotSession.getCCTAccess();

                synchronized (cctAccess.getSessionLock()) {
                    while (mCCTIter.hasNext()) {
                        PerfMethodInfo methodInfo = null;
                        CCTInspector.CCTData cctData = mCCTIter.next();
                        MethodType methodType = MethodType.METHOD;

                        CCTNodeType nodeType = CCTNodeType.getNodeType(cctData.mNodeType);

                        // Create method info.
                        switch (nodeType) {
                            case METHOD:
                                // Fall through.
                            case GROUPED:

                                methodInfo = cctAccess.getProfilerDataInspector().getMethodInfo(cctData.mDrataFenId);

                                // Here GROUPED nodes and nodes with GROUPED detail are hidden as
                                // well, not grouped.
                                if ((methodInfo.getInstrumentationDetail() == InstrumentationDetail.ENCAPSULATED) || (methodInfo.getInstrumentationDetail() == InstrumentationDetail.NATIVE)
                                                || (methodInfo.getInstrumentationDetail() == InstrumentationDetail.SIMPLE) || (methodInfo.getInstrumentationDetail() == InstrumentationDetail.GROUPED)) {
                                    methodType = MethodType.ENCAPSULATED;
                                }
                                break;

                            case THREAD:
                                methodInfo = cctAccess.getProfilerDataInspector().getThreadInfo(cctData.mDrataFenId);
                                break;

                            case ROOT:
                                methodInfo = ProfilerDataInspector.createRootInfo(cctData.mDrataFenId, "<ROOT>", "<ROOT>");
                                break;

                            default:
                                assert false;
                        }
                        
                        PerfDataImpl perfData = cctData.mPerfData;
                        root = new CCTDataTreeNode(methodInfo, perfData);
                        if (mChildMap.containsKey(cctData.mOffset)) {
                            Children children = mChildMap.get(cctData.mOffset);
                            long childCumulSum = 0;

                            // Only METHOD children are subtracted. The cumulative time of
                            // encapsulated children therefore stays in the parent's method time.
                            // For example, a cumulative of 100 with a METHOD child of 30 and an
                            // encapsulated child of 50 gives a method time of 70.
                            for (CCTDataTreeNode child : children.get(MethodType.METHOD)) {
                                childCumulSum += child.getMethodData().getCumulativeTime();

                                root.add(child);
                            }

                            // The root's cumulative time is the sum of its children.
                            if (root.getNodeType() == CCTNodeType.ROOT) {
                                perfData.setCumulativeTime(childCumulSum);
                            }
                            
                            assert (perfData.getCumulativeTime() - childCumulSum >= 0);
                            perfData.setMethodTime(perfData.getCumulativeTime() - childCumulSum);
                            // Merging happens after the method time is fixed, so it does not
                            // change the subtraction above.
                            for (CCTDataTreeNode encChild : children.get(MethodType.ENCAPSULATED)) {
                                DataTreeMerger.forceMergeChild(root, encChild);
                            }

                            mChildMap.remove(cctData.mOffset);
                        } else {
                            perfData.setMethodTime(perfData.getCumulativeTime());
                        }

                        assert perfData.getMethodTime() >= 0;

                        if (mChildMap.containsKey(cctData.mParentOffset)) {
                            // The node is filed under its parent by its own MethodType, which
                            // decides how the parent treats it when it completes.
                            mChildMap.get(cctData.mParentOffset).get(methodType).add(root);
                        } else {
                            Children children = new Children();
                            children.get(methodType).add(root);
                            mChildMap.put(cctData.mParentOffset, children);
                        }
                        mUpdater.update();
                    }
                }
                return root;
            }
        }
    }

    /**
     * Node in the data tree built from the CCT.
     */
    private static class CCTDataTreeNode extends AbstractDataTreeNode implements CCTTreeNode {
        /**
         * Method info represented by this node.
         */
        private PerfMethodInfo mMethodInfo;

        /**
         * Null data used when data should be cleared.
         */
        private static final PerfDataImpl NULL_PERF_DATA = new PerfDataImpl();

        /**
         * Data stored in this node.
         */
        private PerfDataImpl mPerfData;
        
        /**
         * Is method data valid or should it be cleared?
         */
        private boolean mCleared;

        /**
         * Constructor for {@link CCTDataTreeNode}.
         * 
         * @param methodInfo Method info represented by this node.
         * @param perfData Data stored in this node.
         */
        public CCTDataTreeNode(PerfMethodInfo methodInfo, PerfDataImpl perfData) {
            super(methodInfo.getClassName(), methodInfo.getName(), false);
            mPerfData = perfData;
            mMethodInfo = methodInfo;
        }

        /**
         * {@inheritDoc}
         */
        public void adjustData(AbstractDataTreeNode other, DataAdjustment adjustment) {
            CCTDataTreeNode otherNode = (CCTDataTreeNode) other;

            // MERGE writes into this node's own data even when it is cleared, and it adds the
            // other node's reported data, which is all zeros if that node is cleared.
            switch (adjustment) {
                case MERGE:
                    // Add cumulative/method time can just be added in.
                    mPerfData.addToCumulativeTime(otherNode.getMethodData().getCumulativeTime());
                    mPerfData.addToMethodTime(otherNode.getMethodData().getMethodTime());

                    // Additional data can just be added in.
                    mPerfData.addToNumCalls(otherNode.getMethodData().getNumCalls());
                    mPerfData.addToNumCatches(otherNode.getMethodData().getNumCatches());
                    mPerfData.addToNumExceptionExits(otherNode.getMethodData().getNumExceptionExits());
                    break;

                case PRUNE:
                    // Do nothing. This node isn't affected by pruning.
                    break;

                case ISOLATE:
                    // Do nothing. This node isn't affected by isolation.
                    break;

                default:
                    assert false;
            }
        }

        /**
         * {@inheritDoc}
         */
        public void clearMethodData(boolean isClear) {
            mCleared = isClear;
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasMethodData() {
            return !mCleared;
        }
        
        /**
         * {@inheritDoc}
         */
        public PerfClassInfo getClassInfo() {
            return mMethodInfo.getClassInfo();
        }

        /**
         * {@inheritDoc}
         */
        public InstrumentationDetail getInstrumentationDetail() {
            return ((PerfMethodInfoImpl) mMethodInfo).getInstrumentationDetail();
        }

        /**
         * {@inheritDoc}
         */
        public PerfData getMethodData() {
            // A cleared node reports the shared empty instance, while its own data is kept and can
            // be restored by clearing the flag. The shared instance is static across all nodes, so
            // it must not be written to.
            return mCleared ? NULL_PERF_DATA : mPerfData;
        }

        /**
         * {@inheritDoc}
         */
        public PerfMethodInfo getMethodInfo() {
            return mMethodInfo;
        }

        /**
         * {@inheritDoc}
         */
        public CCTNodeType getNodeType() {
            return mMethodInfo.getCCTNodeType();
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasLineData() {
            return getInstrumentationDetail() == InstrumentationDetail.LINE;
        }
        
        /**
         * {@inheritDoc}
         */
        public String getSignature() {
            return mMethodInfo.getSignature();
        }
        
        /**
         * Determines whether the object represents the same data as this class.
         * 
         * @param obj Object to check.
         * @return if <code>obj</code> represents the same data as this class.
         */
        public boolean equals(Object obj) {
            // Equality and hash use only the method info, so nodes for the same method on
            // different call paths are equal.
            if ((obj != null) && (obj instanceof CCTDataTreeNode)) {
                CCTDataTreeNode n = (CCTDataTreeNode) obj;
                return mMethodInfo.equals(n.getMethodInfo());
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            return mMethodInfo.hashCode();
        }
    }

    /**
     * <p>
     * Node in the tree which is used for display in a CallTree.
     * </p>
     */
    static class CCTDisplayTreeNode extends AbstractDisplayTreeNode implements CCTTreeNode {
        //
        // INSTANCE VARIABLES.
        //
        /**
         * Data stored in this node.
         */
        private PerfDataImpl mPerfData;

        /**
         * Method info represented by this node.
         */
        private PerfMethodInfo mMethodInfo;

        public CCTDisplayTreeNode(PerfMethodInfo methodInfo) {
            super();

            className = methodInfo.getClassInfo().getName();
            methodName = methodInfo.getName();
            // A category node is its own category.
            // Otherwise leave as null which represents uncategorized.
            category = (methodInfo.getCCTNodeType() == CCTNodeType.CATEGORIZED ? methodInfo.getName() : null);
            mMethodInfo = methodInfo;
            mPerfData = new PerfDataImpl();
        }

        /**
         * {@inheritDoc}
         */
        protected void doResetData(List<AbstractDataTreeNode> dataIndex) {
            // Sum the data of all data nodes mapped to this node; the cumulative time
            // additionally includes the cumulative times of the children.

            mPerfData.clear();

            AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = getRootDataTreeNodeIterator();

            while (iter.hasNext()) {
                int id = iter.next();
                CCTDataTreeNode dataNode = (CCTDataTreeNode) dataIndex.get(id);

                mPerfData.addToMethodTime(dataNode.getMethodData().getMethodTime());

                // Count calls for all data nodes.
                mPerfData.addToNumCalls(dataNode.getMethodData().getNumCalls());
                mPerfData.addToNumCatches(dataNode.getMethodData().getNumCatches());
                mPerfData.addToNumExceptionExits(dataNode.getMethodData().getNumExceptionExits());

            }

            iter = getDataTreeNodeIterator();

            while (iter.hasNext()) {
                int id = iter.next();
                CCTDataTreeNode dataNode = (CCTDataTreeNode) dataIndex.get(id);

                mPerfData.addToMethodTime(dataNode.getMethodData().getMethodTime());

                // Count calls for all data nodes.
                mPerfData.addToNumCalls(dataNode.getMethodData().getNumCalls());
                mPerfData.addToNumCatches(dataNode.getMethodData().getNumCatches());
                mPerfData.addToNumExceptionExits(dataNode.getMethodData().getNumExceptionExits());
            }

            // Cumulative time starts from this node's own method time, before the children's times
            // are added.
            mPerfData.setCumulativeTime(mPerfData.getMethodTime());

            if (!isLeaf()) {
                for (AbstractDisplayTreeNode c : getChildren()) {
                    CCTDisplayTreeNode child = (CCTDisplayTreeNode) c;

                    mPerfData.addToCumulativeTime(child.getMethodData().getCumulativeTime());
                }
            }

        }

        /**
         * {@inheritDoc}
         */
        protected void doAcceptDataSpy(CallTreeDataSpy ds) {
            CCTTreeDataSpy dataSpy = (CCTTreeDataSpy) ds;
            dataSpy.update(mPerfData);
        }

        /**
         * {@inheritDoc}
         */
        public boolean isExplodable() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public PerfClassInfo getClassInfo() {
            return mMethodInfo.getClassInfo();
        }

        /**
         * {@inheritDoc}
         */
        public InstrumentationDetail getInstrumentationDetail() {
            // A category takes precedence over the method info's own detail.
            if (category != null) {
                return InstrumentationDetail.CATEGORIZED;
            }

            assert (mMethodInfo != null);
            return ((PerfMethodInfoImpl) mMethodInfo).getInstrumentationDetail();
        }

        /**
         * {@inheritDoc}
         */
        public PerfData getMethodData() {
            return mPerfData;
        }

        /**
         * {@inheritDoc}
         */
        public PerfMethodInfo getMethodInfo() {
            return mMethodInfo;
        }

        /**
         * {@inheritDoc}
         */
        public CCTNodeType getNodeType() {
            return mMethodInfo.getCCTNodeType();
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasLineData() {
            return getInstrumentationDetail() == InstrumentationDetail.LINE;
        }

        /**
         * {@inheritDoc}
         */
        public String getSignature() {
            return mMethodInfo.getSignature();
        }
        
        /**
         * Determines whether the object represents the same data as this class.
         * 
         * @param obj Object to check.
         * @return if <code>obj</code> represents the same data as this class.
         */
        public boolean equals(Object obj) {
            // This accepts any PerfDataObject, including a data tree node, and compares method
            // info only.
            if ((obj != null) && (obj instanceof PerfDataObject)) {
                PerfDataObject dataObj = (PerfDataObject) obj;
                return this.getMethodInfo().equals(dataObj.getMethodInfo());
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            return mMethodInfo.hashCode();
        }
    }

    /**
     * <p>
     * Spy tracking the maximum values of the PerfDataObjects shown in the call trees.
     * </p>
     */
    public class CCTTreeDataSpy implements CallTreeDataSpy {
        //
        // INSTANCE VARIABLES.
        //
        private PerfDataMax max;

        /**
         * <p>
         * Contains the maximum performance values seen so far.
         * </p>
         */
        private class PerfDataMax implements PerfData {

            long cumulTime;

            long methodTime;

            long numCalls;

            long numCatches;

            long numExceptionExits;

            long avgCumulTime;

            long avgMethodTime;

            /**
             * {@inheritDoc}
             */
            public long getAvgCumulativeTime() {
                return avgCumulTime;
            }

            /**
             * {@inheritDoc}
             */
            public long getAvgMethodTime() {
                return avgMethodTime;
            }

            /**
             * {@inheritDoc}
             */
            public long getCumulativeTime() {
                return cumulTime;
            }

            /**
             * {@inheritDoc}
             */
            public long getMethodTime() {
                return methodTime;
            }

            /**
             * {@inheritDoc}
             */
            public long getNumCalls() {
                return numCalls;
            }

            /**
             * {@inheritDoc}
             */
            public long getNumCatches() {
                return numCatches;
            }

            /**
             * {@inheritDoc}
             */
            public long getNumExceptionExits() {
                return numExceptionExits;
            }

            /**
             * {@inheritDoc}
             */
            public long getNumRecursiveCalls() {
                // Recursion is not tracked by the spy. These values are always 0 and false.
                return 0;
            }

            /**
             * {@inheritDoc}
             */
            public long getRecursiveTime() {
                return 0;
            }

            /**
             * {@inheritDoc}
             */
            public boolean isRecursive() {
                return false;
            }
        }

        /**
         * Create an instance.
         */
        public CCTTreeDataSpy() {
            max = new PerfDataMax();
        }

        /**
         * {@inheritDoc}
         */
        public void update(PerfData data) {
            // Every maximum starts at 0, so negative values never replace it and a spy that has
            // seen no data reports all zeros.
            if (data.getAvgCumulativeTime() > max.avgCumulTime) {
                max.avgCumulTime = data.getAvgCumulativeTime();
            }

            if (data.getAvgMethodTime() > max.avgMethodTime) {
                max.avgMethodTime = data.getAvgMethodTime();
            }

            // This reads the same field as the other comparisons, through its getter.
            if (data.getCumulativeTime() > max.getCumulativeTime()) {
                max.cumulTime = data.getCumulativeTime();
            }

            if (data.getMethodTime() > max.methodTime) {
                max.methodTime = data.getMethodTime();
            }

            if (data.getNumCalls() > max.numCalls) {
                max.numCalls = data.getNumCalls();
            }

            if (data.getNumCatches() > max.numCatches) {
                max.numCatches = data.getNumCatches();
            }

            if (data.getNumExceptionExits() > max.numExceptionExits) {
                max.numExceptionExits = data.getNumExceptionExits();
            }
        }

        /**
         * {@inheritDoc}
         */
        public PerfData getMax() {
            return max;
        }
    }

    /**
     * Strategy for building a dataTree from the CCT.
     */
    private interface DataTreeBuilderStrategy {
        /**
         * Constructs as much of the dataTree as possible.
         * 
         * @return current built node. If dataTree is complete, then the root node is returned.
         */
        public CCTDataTreeNode build();
    }
}
