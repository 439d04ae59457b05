/*
 * Builds the call-context-tree view data that a call-structure view displays, pairing a graph
 * model and a tree model made from the same change set. Each factory method wraps the changes in a
 * private view-data object whose constructor fills the graphModel and treeModel fields with
 * CCT-specific models. Both models read per-criterion maximum values from a data spy carried by
 * the changes and cast that spy to the CCT spy type, so the changes must come from the CCT graph
 * and tree factories. The graph model also copies the number of top nodes and the criteria used to
 * rank them.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.cct.CCTViewData;
import com.dratafen.datasource.session.view.callstruct.impl.CallGraphFactory;
import com.dratafen.datasource.session.view.callstruct.impl.CallStructViewDataFactory;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraph;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeNodeFactory;
import com.dratafen.datasource.session.view.callstruct.impl.DefaultCallStructViewData;

public class CCTViewDataFactory implements CallStructViewDataFactory {
    
    /**
     * Builds fresh graph and tree models from the changes alone.
     */
    @Override
    public DefaultCallStructViewData createViewData(CallTreeGraph.Changes changes) {
        return new CCTViewDataImpl(changes, this);
    }
    
    /**
     * The superclass receives the earlier view data together with the new changes, while the CCT
     * graph and tree models are built from the changes only.
     */
    @Override
    public DefaultCallStructViewData createViewData(DefaultCallStructViewData viewData, CallTreeGraph.Changes changes) {
        return new CCTViewDataImpl(viewData, changes);
    }

    /**
     * Default call-structure view data with an added show-threads flag.
     */
    private static class CCTViewDataImpl extends DefaultCallStructViewData implements CCTViewData {
        private boolean showThreads;
        
        public CCTViewDataImpl(CallTreeGraph.Changes changes, CallStructViewDataFactory factory) {
            super(changes);
            // Threads are shown exactly when the data changes ask for hidden nodes to be shown.
            showThreads = changes.getDataChanges().showHiddenNodes();
            // graphModel and treeModel are inherited fields; they are assigned after super(...)
            // returns so the CCT models are the ones exposed.
            graphModel = new CCTGraphViewData(changes);
            treeModel = new CCTTreeModelImpl(changes);
        }
        
        public CCTViewDataImpl(DefaultCallStructViewData viewData, CallTreeGraph.Changes changes) {
            super(viewData, changes);
            showThreads = changes.getDataChanges().showHiddenNodes();
            graphModel = new CCTGraphViewData(viewData, changes);
            treeModel = new CCTTreeModelImpl(viewData, changes);
        }
        
        public boolean showThreads() {
            return showThreads;
        }

    }

    /**
     * Graph model that gives, for each performance criterion, the largest value the display
     * graph's data spy recorded, plus the top-node settings.
     */
    private static class CCTGraphViewData extends DefaultCallStructViewData.DefaultGraphModel implements CCTViewData.CCTGraphModel {
        private PerfData mPerfData;
        private int mNumTopNodes;
        private PerfData.Criteria mNumTopNodesCriteria;

        public CCTGraphViewData(CallTreeGraph.Changes changes) {
            super(changes);
            // Must run before getMax is used, because mPerfData stays null until this call and
            // getMax dereferences it for every listed criterion.
            getMaxValues(changes.getDisplayGraphChanges().getDataSpy());
            mNumTopNodes = changes.getDisplayGraphChanges().getNumTopNodes();
            // The criteria arrives with a wider type and is cast here; any other kind of value
            // throws ClassCastException.
            mNumTopNodesCriteria = (PerfData.Criteria)changes.getDisplayGraphChanges().getNumTopNodesCriteria();
        }
        
        public CCTGraphViewData(DefaultCallStructViewData viewData, CallTreeGraph.Changes changes) {
            super(changes);
            getMaxValues(changes.getDisplayGraphChanges().getDataSpy());
            mNumTopNodes = changes.getDisplayGraphChanges().getNumTopNodes();
            mNumTopNodesCriteria = (PerfData.Criteria)changes.getDisplayGraphChanges().getNumTopNodesCriteria();
        }

        /**
         * Maps each criterion to the matching field of the stored maximum, so NUM_CALLS gives the
         * largest call count; a criterion not listed returns 0.
         */
        @Override
        public long getMax(PerfData.Criteria criteria) {
            switch(criteria) {
                case CUMULATIVE_TIME:
                    return mPerfData.getCumulativeTime();
                case METHOD_TIME:
                    return mPerfData.getMethodTime();
                case NUM_CALLS:
                    return mPerfData.getNumCalls();
                case NUM_CATCHES:
                    return mPerfData.getNumCatches();
                case NUM_EXCEPTION_EXITS:
                    return mPerfData.getNumExceptionExits();
                case AVG_CUMULATIVE_TIME:
                    return mPerfData.getAvgCumulativeTime();
                case AVG_METHOD_TIME:
                    return mPerfData.getAvgMethodTime();
                default:
                    return 0;
            }
        }

        public int getNumTopGraphNodes() {
            return mNumTopNodes;
        }

        public PerfData.Criteria getNumTopGraphNodesCriteria() {
            return mNumTopNodesCriteria;
        }
        
        /**
         * Stores rather than returns: it casts the generic spy to the CCT graph spy and keeps that
         * spy's maximum PerfData, and a spy of another type throws ClassCastException.
         */
        private void getMaxValues(CallGraphFactory.CallGraphDataSpy dataSpy) {
            mPerfData = ((CCTGraphFactory.CCTGraphDataSpy)dataSpy).getMax();
        }
    }
    
    /**
     * Tree counterpart of CCTGraphViewData, reading its maxima from the display-tree data spy
     * instead of the display-graph spy.
     */
    private static class CCTTreeModelImpl extends DefaultCallStructViewData.DefaultCallTreeModel implements CCTViewData.CCTTreeModel {
        private PerfData mPerfData;
        
        public CCTTreeModelImpl(CallTreeGraph.Changes changes) {
            super(changes);
            getMaxValues(changes.getDisplayTreeChanges().getDataSpy());
        }
        
        public CCTTreeModelImpl(DefaultCallStructViewData viewData, CallTreeGraph.Changes changes) {
            super(changes);
            getMaxValues(changes.getDisplayTreeChanges().getDataSpy());
        }

        /**
         * Same criterion mapping as the graph model, applied to the tree's maxima; unlisted
         * criteria give 0.
         */
        @Override
        public long getMax(PerfData.Criteria criteria) {
            switch(criteria) {
                case CUMULATIVE_TIME:
                    return mPerfData.getCumulativeTime();
                case METHOD_TIME:
                    return mPerfData.getMethodTime();
                case NUM_CALLS:
                    return mPerfData.getNumCalls();
                case NUM_CATCHES:
                    return mPerfData.getNumCatches();
                case NUM_EXCEPTION_EXITS:
                    return mPerfData.getNumExceptionExits();
                case AVG_CUMULATIVE_TIME:
                    return mPerfData.getAvgCumulativeTime();
                case AVG_METHOD_TIME:
                    return mPerfData.getAvgMethodTime();
                default:
                    return 0;
            }
        }
        
        /**
         * Casts the tree spy to the CCT tree spy and keeps its maximum PerfData for getMax.
         */
        private void getMaxValues(CallTreeNodeFactory.CallTreeDataSpy dataSpy) {
            mPerfData = ((CCTTreeNodeFactory.CCTTreeDataSpy)dataSpy).getMax();
        }
    }
}
