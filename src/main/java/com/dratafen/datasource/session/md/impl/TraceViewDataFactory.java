package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.trace.LocationViewData;
import com.dratafen.datasource.session.view.callstruct.impl.CallStructViewDataFactory;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraph;
import com.dratafen.datasource.session.view.callstruct.impl.DefaultCallStructViewData;

/**
 * A view data factory which produces location specific view data.
 *
 */
public class TraceViewDataFactory implements CallStructViewDataFactory {

    /**
     * Constructs a view data object for the given changes.
     *
     * @return a new trace view data
     */
    public DefaultCallStructViewData createViewData(CallTreeGraph.Changes changes) {
        return new TraceViewData(changes, this);
    }

    /**
     * Constructs a view data object for the given changes
     * based on the passed in view data.
     *
     * @return a new trace view data
     */
    public DefaultCallStructViewData createViewData(DefaultCallStructViewData other, CallTreeGraph.Changes changes) {
        return new TraceViewData(other, changes);
    }

    /**
     * Specialized view data class holding trace graph and
     * tree models.
     */
    private static class TraceViewData extends DefaultCallStructViewData implements LocationViewData {

        /*
         * Constructs a view data object for the given changes.
         */
        public TraceViewData(CallTreeGraph.Changes changes, CallStructViewDataFactory factory) {
            super(changes);
            // Both models take their maxima from the data spies in changes, so changes must have
            // been built with the trace-specific spies.
            this.graphModel = new TraceGraphViewData(changes);
            this.treeModel = new TraceTreeModelImpl(changes);
        }

        /*
         * Constructs a view data object for the given changes
         * based on the passed in view data.
         */
        public TraceViewData(DefaultCallStructViewData other, CallTreeGraph.Changes changes) {
            super(other, changes);
            // The graph and tree models are built from changes alone; other is passed only to the
            // superclass constructor.
            this.graphModel = new TraceGraphViewData(other, changes);
            this.treeModel = new TraceTreeModelImpl(other, changes);
        }

    }

    private static class TraceGraphViewData extends DefaultCallStructViewData.DefaultGraphModel implements LocationViewData.TraceGraphModel {

        TraceGraphFactory.TraceGraphDataSpy maxValues;

        /*
         * Constructs a new graph model for the given changes.
         */
        public TraceGraphViewData(CallTreeGraph.Changes changes) {
            super(changes);
            initMax(changes);
        }

        /*
         * Constructs a new graph model for the given changes; the other
         * view data is not used.
         */
        public TraceGraphViewData(DefaultCallStructViewData other, CallTreeGraph.Changes changes) {
            super(changes);
            initMax(changes);
        }

        /*
         * Returns the maximal cumulative count,
         * based on the current graph model for this call tree view.
         */
        @Override
        @Deprecated
        public long getMaxCount() {
            // Returns the same value as getMaxCumulativeCount.
            return maxValues.cumulCount;
        }

        /*
         * Returns the maximal cumulative allocated memory, based on the
         * current graph model for this call tree view.
         */
        @Override
        @Deprecated
        public long getMaxMemory() {
            // Returns the same value as getMaxCumulativeMemory.
            return maxValues.cumulMem;
        }

        @Override
        public long getMaxCumulativeCount() {
            return maxValues.cumulCount;
        }

        @Override
        public long getMaxCumulativeMemory() {
            return maxValues.cumulMem;
        }

        @Override
        public long getMaxMethodCount() {
            return maxValues.methodCount;
        }

        @Override
        public long getMaxMethodMemory() {
            return maxValues.methodMem;
        }

        /*
         * Initialize the maximum values from the data spy of
         * the display graph changes.
         */
        private void initMax(CallTreeGraph.Changes changes) {
            // The display graph changes must carry a TraceGraphFactory.TraceGraphDataSpy, or this
            // cast throws ClassCastException. The reference is stored, and no copy is made here.
            maxValues = (TraceGraphFactory.TraceGraphDataSpy) changes.getDisplayGraphChanges().getDataSpy();
        }

    }

    private static class TraceTreeModelImpl extends DefaultCallStructViewData.DefaultCallTreeModel implements LocationViewData.TraceTreeModel {

        TraceTreeNodeFactory.TraceTreeDataSpy maxValues;
        /**
         * Constructs a new tree model for the given changes.
         */
        public TraceTreeModelImpl(CallTreeGraph.Changes changes) {
            super(changes);
            initMax(changes);
        }
        /**
         * Constructs a new tree model for the given changes; the other
         * view data is not used.
         */
        public TraceTreeModelImpl(DefaultCallStructViewData other, CallTreeGraph.Changes changes) {
            super(changes);
            initMax(changes);
        }
        /*
         * Returns the maximal cumulative count,
         * based on the current tree model for this call tree view.
         */
        @Override
        @Deprecated
        public long getMaxCount() {
            // Returns the same value as getMaxCumulativeCount.
            return maxValues.cumulCount;
        }
        /*
         * Returns the maximal cumulative allocated memory, based on the
         * current tree model for this call tree view.
         */
        @Override
        @Deprecated
        public long getMaxMemory() {
            // Returns the same value as getMaxCumulativeMemory.
            return maxValues.cumulMem;
        }

        @Override
        public long getMaxCumulativeCount() {
            return maxValues.cumulCount;
        }

        @Override
        public long getMaxCumulativeMemory() {
            return maxValues.cumulMem;
        }

        @Override
        public long getMaxMethodCount() {
            return maxValues.methodCount;
        }

        @Override
        public long getMaxMethodMemory() {
            return maxValues.methodMem;
        }


        /*
         * Initialize the maximum values from the data spy of
         * the display tree changes.
         */
        private void initMax(CallTreeGraph.Changes changes) {
            // The display tree changes must carry the TraceTreeDataSpy made by
            // TraceTreeNodeFactory.createDataSpy, or this cast throws ClassCastException. The spy
            // is kept by reference, so reads see its fields as its update calls left them.
            maxValues = (TraceTreeNodeFactory.TraceTreeDataSpy) changes.getDisplayTreeChanges().getDataSpy();
        }
    }

}
