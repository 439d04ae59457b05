package com.dratafen.datasource.session.md.trace;

import com.dratafen.datasource.session.view.callstruct.CallStructViewData;

/**
 * Class to build view data for call struct tree and graph panels
 *
 * @implSpec This interface does not use generics for the model methods.
 */
public interface LocationViewData extends CallStructViewData
{
    /**
     * The tree and graph models declare the same maximum getters; keep both sets in step when one
     * changes.
     */
    interface TraceTreeModel extends CallTreeModel
    {
        /**
         * Deprecated; the cumulative and method getters below are the ones to use.
         */
        @Deprecated
        long getMaxMemory();
        @Deprecated
        long getMaxCount();
        long getMaxCumulativeMemory();
        long getMaxMethodMemory();
        long getMaxCumulativeCount();
        long getMaxMethodCount();
    }

    interface TraceGraphModel extends CallGraphViewData
    {
        @Deprecated
        long getMaxMemory();
        @Deprecated
        long getMaxCount();
        long getMaxCumulativeMemory();
        long getMaxMethodMemory();
        long getMaxCumulativeCount();
        long getMaxMethodCount();
    }
}
