package com.dratafen.datasource.model.performance;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Diffs two snapshots by matching non-grouped rows on getNameWithClass(true). Rows only in the
 * baseline come out negated, and rows only in the other snapshot come out as they are.
 */
public class PerformanceSnapDiffViewBuilder
        extends AbstractTask
        implements IPerformanceSnapDiffViewBuilder {

    private ViewBuilder baselineBuilder;
    private ViewBuilder otherBuilder;
    private PerformanceSnapDiffDataObject[] diffDataObjects;
    private PerformanceSnapDiffViewData data;

    public PerformanceSnapDiffViewBuilder(ViewBuilder baselineBuilder, ViewBuilder otherBuilder) {
        super(true);
        this.baselineBuilder = baselineBuilder;
        this.otherBuilder = otherBuilder;
    }

    /**
     * This method is synchronized with dispose() and getData(), so a reader never sees a
     * half-built result. reset() runs first so a rerun starts fresh.
     */
    public synchronized void process() throws Exception {
        reset();

        // Both builders' rows must be CCTGraphNode instances, or the casts below throw
        // ClassCastException.
        DataObject[] baselineData = (DataObject[]) baselineBuilder.getData().getRows();
        DataObject[] otherData = (DataObject[]) otherBuilder.getData().getRows();

        // This is an upper bound on update() calls: one per other row, one per baseline row, plus
        // one per unmatched other row. With 10 baseline and 4 other rows it is 18, but if 3 rows
        // match only 15 updates happen.
        setExpectedUpdates(baselineData.length + (otherData.length * 2));

        try {
            // Track all of the items that are in the other data, but not the baseline
            HashMap otherHash = findMissingNodes(otherData);
            List diffData = buildDiffData(baselineData, otherHash);
            this.diffDataObjects = (PerformanceSnapDiffDataObject[]) diffData.toArray(new PerformanceSnapDiffDataObject[0]);
            this.data = new PerformanceSnapDiffViewData(diffDataObjects);
        } catch (TaskCancelled e) {
            diffDataObjects = null;
            data = null;
            return;
        }

        finishExpectedUpdates();
        setComplete();
    }

    // Put all of the methods from the other performance data that are not
    // grouped into a hash map on the method name.
    private HashMap<String, CCTGraphNode> findMissingNodes(DataObject[] otherData) {
        HashMap<String, CCTGraphNode> otherHash = new HashMap<String, CCTGraphNode>();
        for (int i = 0; i < otherData.length; i++) {
            update();
            CCTGraphNode o = (CCTGraphNode) otherData[i];
            if (o.getInstrumentationDetail() != InstrumentationDetail.GROUPED) {
                otherHash.put(o.getMethodInfo().getNameWithClass(true), o);
            }
        }
        return otherHash;
    }

    // Build a set of PerformanceSnapsDiffDataObjects that represent the diff
    // between the baseline data and the other data.  Each PerformanceSnapsDiffDataObject
    // represents a difference between two methods that are otherwise identical
    // in name.
    // When all differences have been identified, call buildRemainingData() to
    // take care of any methods that are new since the baseline.
    private List<PerformanceSnapDiffDataObject> buildDiffData(DataObject[] baselineData, HashMap<String, CCTGraphNode> otherHash) {
        List<PerformanceSnapDiffDataObject> diffData = new ArrayList<PerformanceSnapDiffDataObject>(baselineData.length);
        for (int i = 0; i < baselineData.length; i++) {
            update();
            CCTGraphNode b = (CCTGraphNode) baselineData[i];
            if (b.getInstrumentationDetail() != InstrumentationDetail.GROUPED) {
                String name = b.getMethodInfo().getNameWithClass(true);
                // Matched entries are removed so that, once the loop ends, the map holds only
                // methods absent from the baseline. A second baseline row with the same key finds
                // nothing and is negated.
                CCTGraphNode o = otherHash.remove(name);
                if (o == null) {
                    //not present in other (probably because this method was removed.)
                    //Note:  this is represented by making negative value in all fields
                    PerfData data = ((CCTGraphNode) baselineData[i]).getMethodData();
                    // An example: a baseline method with 5 calls and no match gets -5 calls.
                    diffData.add(new PerformanceSnapDiffDataObject(b.getMethodInfo(),
                            -data.getNumCalls(), -data.getCumulativeTime(), -data.getMethodTime(), -data.getAvgCumulativeTime(), -data.getAvgMethodTime(), -data.getNumCatches(), -data.getNumExceptionExits()));
                } else {
                    PerfData bData = ((CCTGraphNode) baselineData[i]).getMethodData();
                    PerfData oData = o.getMethodData();
                    // The result is other minus baseline, so 12 calls against 5 gives +7. Averages
                    // are subtracted directly, not recomputed from the differences.
                    diffData.add(new PerformanceSnapDiffDataObject(((CCTGraphNode) baselineData[i]).getMethodInfo(),
                            oData.getNumCalls() - bData.getNumCalls(),
                            oData.getCumulativeTime() - bData.getCumulativeTime(),
                            oData.getMethodTime() - bData.getMethodTime(),
                            oData.getAvgCumulativeTime() - bData.getAvgCumulativeTime(),
                            oData.getAvgMethodTime() - bData.getAvgMethodTime(),
                            oData.getNumCatches() - bData.getNumCatches(),
                            oData.getNumExceptionExits() - bData.getNumExceptionExits()
                            ));
                }
            }
        }
        // This must run after every baseline row has removed its match, or matched methods would
        // also be added as new.
        buildRemainingData(otherHash, diffData);
        return diffData;
    }

    // Fill out the difference list with any methods that did not exist in the
    // baseline's performance data.
    private void buildRemainingData(HashMap<String, CCTGraphNode> otherHash, List diffData) {
        // HashMap iteration order is unspecified, so rows for new methods follow the baseline rows
        // in no fixed order.
        Iterator<CCTGraphNode> remainingNodes = otherHash.values().iterator();
        while (remainingNodes.hasNext()) {
            update();
            CCTGraphNode o = remainingNodes.next();
            PerfData oData = o.getMethodData();
            diffData.add(new PerformanceSnapDiffDataObject(o.getMethodInfo(),
                    oData.getNumCalls(),
                    oData.getCumulativeTime(),
                    oData.getMethodTime(),
                    oData.getAvgCumulativeTime(),
                    oData.getAvgMethodTime(),
                    oData.getNumCatches(),
                    oData.getNumExceptionExits()
                    ));
        }
    }

    /**
     * After dispose(), getData() throws until process() runs again.
     */
    public synchronized void dispose() {
        reset();
        data = null;
        diffDataObjects = null;
    }

    public synchronized ViewData getData() {
        if (data == null) {
            throw new IllegalStateException("Task must be processed.");
        }
        return data;
    }

    public String getDescription() {
        return Resources.instance().getString("task_sd_description");
    }
}
