package com.dratafen.datasource.session.perf.cct;

import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

/**
 * Class to get data about a node in a call tree in a Perf session
 */
public interface CCTTreeNode extends CallTreeNode, PerfDataObject
{

}
