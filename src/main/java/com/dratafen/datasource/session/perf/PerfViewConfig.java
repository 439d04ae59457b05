/*
 * Extends the call-structure view config with defaults for how many top methods a CCT graph shows
 * and which PerfData criterion ranks them.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.view.callstruct.CallStructConfig;

/**
 * View configuration for perf snapshot view data
 */
public interface PerfViewConfig extends CallStructConfig
{
    int getDefaultCCTGraphNumTopMethods();

    PerfData.Criteria getDefaultCCTGraphNumTopMethodsCriteria();

    /**
     * Each parent or child limit pairs a count with a ranking criterion, like the CCT graph
     * default.
     */
    @Deprecated
    int getDetailGraphNumTopParentMethods();

    @Deprecated
    PerfData.Criteria getDetailGraphNumTopParentMethodsCriteria();

    @Deprecated
    int getDetailGraphNumTopChildMethods();

    @Deprecated
    PerfData.Criteria getDetailGraphNumTopChildMethodsCriteria();
}
