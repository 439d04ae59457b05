package com.dratafen.datasource.session.perf.cct;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.view.callstruct.CallStructViewData;

/**
 * Class to build view data for call struct tree and graph panels
 *
 * @implSpec This interface does not use generics for the model methods.
 */
public interface CCTViewData extends CallStructViewData
{
    interface CCTTreeModel extends CallTreeModel
    {
        /**
         * criteria chooses which PerfData figure the maximum is taken over.
         */
        long getMax(PerfData.Criteria criteria);
    }

    interface CCTGraphModel extends CallGraphViewData
    {
        long getMax(PerfData.Criteria criteria);

        /**
         * The top-node count and ranking criterion, the same pair that showTopGraphMethods takes.
         */
        int getNumTopGraphNodes();

        PerfData.Criteria getNumTopGraphNodesCriteria();
    }

    boolean showThreads();
}
