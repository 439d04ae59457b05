package com.dratafen.datasource.session.perf.cct;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;

/**
 * Class to get data about an edge in a call graph in a Perf session
 */
public interface CCTGraphEdge extends CallGraphEdge
{
    /**
     * Edge figures use the same PerfData accessors as node figures.
     */
    PerfData getMethodData();
}
