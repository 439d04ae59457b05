package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.SnapshotSession;
import com.dratafen.datasource.session.perf.enums.EncapsulationDetail;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.util.Categories;

/**
 * The main controlling interface for perf snapshot sessions
 * <p>
 * A {@link PerfViewConfig} is obtained for a {@link Categories} token and the call structure is
 * {@link #initialCallStruct(CallStructConfig) initialized} with a config.
 * Data is accessed through {@link DataObject} objects and can be manipulated
 * through the reduction methods here.
 */
public interface PerfSnapshotSession extends SnapshotSession
{
    // Information //

    PerfSnapshotInfo getSnapshotInfo();

    // View Construction //

    PerfViewConfig getCallStructConfig(Categories cfgType);

    /**
     * Builds the first call structure from a config. Each method below takes the current builder
     * and returns a builder, and the returned one should be used for the next call.
     */
    CallStructBuilder initialCallStruct(CallStructConfig viewConfig);

    CallStructBuilder resetCallStruct();

    CallStructBuilder explode(CallStructBuilder viewData, DataObject object);

    CallStructBuilder prune(CallStructBuilder viewData, DataObject object);

    CallStructBuilder isolate(CallStructBuilder viewData, DataObject object);

    CallStructBuilder showThreads(CallStructBuilder viewData, boolean showThreads);

    CallStructBuilder showChildren(CallStructBuilder viewData, DataObject object);

    CallStructBuilder showParents(CallStructBuilder viewData, DataObject object);

    CallStructBuilder hide(CallStructBuilder viewData, DataObject object);

    CallStructBuilder hideChildren(CallStructBuilder viewData, DataObject object);

    CallStructBuilder hideParents(CallStructBuilder viewData, DataObject object);

    /**
     * maxMethods caps how many graph nodes are shown, and criteria decides which figure ranks
     * them.
     */
    CallStructBuilder showTopGraphMethods(CallStructBuilder viewData, int maxMethods, PerfData.Criteria criteria);

    // Method access and information //

    EncapsulationDetail getEncapsulationDetailRequested();

    /**
     * The requested and minimum encapsulation detail are reported separately, so the detail in
     * effect can differ from the request.
     */
    EncapsulationDetail getEncapsulationDetailMinimum();

    ViewBuilder getMethodDetailView(CallStructConfig viewConfig, PerfDataObject object);

    PerfClassInfo[] getSourceClasses(PerfClassInfo classInfo);

    PerfData[] getLineData(PerfMethodInfo methodInfo);

    /**
     * Adds deadlock and CPU-time flags to the common snapshot info.
     */
    interface PerfSnapshotInfo extends SnapshotInfo
    {
        boolean hasDeadlockData();

        boolean hasCPUTime();
    }
}
