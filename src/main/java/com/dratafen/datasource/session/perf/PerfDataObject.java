package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.view.DataObject;

/**
 * Class to get data about a node in a call struct (tree or graph) in a Perf session
 */
public interface PerfDataObject extends DataObject
{
    /**
     * The node's figures as PerfData, through the same accessors that line data uses.
     */
    PerfData getMethodData();

    /**
     * Line-level figures are fetched per method through PerfSnapshotSession.getLineData.
     */
    boolean hasLineData();

    InstrumentationDetail getInstrumentationDetail();

    CCTNodeType getNodeType();

    PerfMethodInfo getMethodInfo();

    PerfClassInfo getClassInfo();
}
