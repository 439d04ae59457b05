package com.dratafen.datasource.session.perf.cct;

import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

/**
 * Class to get data about a node in a call graph in a Perf session
 */
public interface CCTGraphNode extends CallGraphNode, PerfDataObject
{
}
