/*
 * Holds one method's row in a snapshot diff. For a method present in both snapshots, the builder
 * fills it with other minus baseline; for a method only in the baseline, with negated baseline
 * values; for a method new in the other snapshot, with the other's raw values. It implements both
 * CCTGraphNode and PerfData, so it acts as a node and as that node's own metric data. Identity
 * queries go to the wrapped PerfMethodInfo. Graph-structure queries return fixed null, false or
 * zero results, because a diff row has no edges or depth.
 */
package com.dratafen.datasource.model.performance;

import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

public class PerformanceSnapDiffDataObject implements CCTGraphNode, PerfData {

    /**
     * Answers every name, class, signature, detail and node-type query, so it must be non-null or
     * those getters throw NullPointerException.
     */
    private PerfMethodInfo methodInfo;
    /**
     * Each metric is a signed difference; for example, 10 baseline calls against 7 in the other
     * snapshot is stored as -3.
     */
    private long numCalls;
    private long cumulativeTime;
    private long methodTime;
    private long avgCumulativeTime;
    private long avgMethodTime;
    private long numCatches;
    private long numExceptionExits;

    /**
     * Stores the values as given, with no sign or consistency checks. The averages arrive already
     * subtracted and are not recomputed from the diffed totals.
     */
    public PerformanceSnapDiffDataObject(PerfMethodInfo info, long numCalls,
            long cumulativeTime, long methodTime, long avgCumulativeTime,
            long avgMethodTime, long numCatches, long numExceptionExits) {
        methodInfo = info;
        this.numCalls = numCalls;
        this.cumulativeTime = cumulativeTime;
        this.methodTime = methodTime;
        this.avgCumulativeTime = avgCumulativeTime;
        this.avgMethodTime = avgMethodTime;
        this.numCatches = numCatches;
        this.numExceptionExits = numExceptionExits;
    }

    public long getMethodTime() {
        return methodTime;
    }

    public long getCumulativeTime() {
        return cumulativeTime;
    }

    public long getNumCalls() {
        return this.numCalls;
    }

    public long getNumCatches() {
        return numCatches;
    }

    public long getNumExceptionExits() {
        return numExceptionExits;
    }

    public long getAvgMethodTime() {
        return avgMethodTime;
    }

    public long getAvgCumulativeTime() {
        return avgCumulativeTime;
    }

    //from methodInfo
    public String getClassName() {
        return methodInfo.getClassName();
    }

    /**
     * A diff row carries no call-graph edges, so both edge getters return null rather than empty
     * arrays.
     */
    public CallGraphEdge[] getInEdges() {
        return null;
    }

    public String getMethodName() {
        return methodInfo.getName();
    }

    public CallGraphEdge[] getOutEdges() {
        return null;
    }

    public boolean isExplodable() {
        return false;
    }

    public boolean isIsolatable() {
        return false;
    }

    public boolean isNativeMethod() {
        return false;
    }

    public boolean isPrunable() {
        return false;
    }

    public int getDepth() {
        return 0;
    }

    /**
     * Treats every pair as equal, so a stable natural-order sort leaves the rows in their input
     * order.
     */
    public int compareTo(Object o) {
        return 0;
    }

    /**
     * Passes false to getNameWithClass, whereas the builder matches rows on
     * getNameWithClass(true).
     */
    public String getName() {
        return methodInfo.getNameWithClass(false);
    }

    public PerfClassInfo getClassInfo() {
        return methodInfo.getClassInfo();
    }

    public InstrumentationDetail getInstrumentationDetail() {
        return methodInfo.getInstrumentationDetail();
    }

    /**
     * Returns this object itself, so code that asks the node for its PerfData reads the diffed
     * metrics from the same instance.
     */
    public PerfData getMethodData() {
        return this;
    }

    public PerfMethodInfo getMethodInfo() {
        return methodInfo;
    }

    public CCTNodeType getNodeType() {
        return methodInfo.getCCTNodeType();
    }

    //boolean checks
    public boolean hasLineData() {
        return methodInfo.hasLineData();
    }

    public boolean isRecursive() {
        return false;
    }

    /**
     * Every diff row reports as visible and non-recursive, whatever the underlying method is.
     */
    public boolean isVisible() {
        return true;
    }

    //not implemented for Diff
    public long getNumRecursiveCalls() {
        return 0;
    }

    public long getRecursiveTime() {
        return 0;
    }

    public String getSignature() {
        return methodInfo.getSignature();
    }

    /**
     * With assertions enabled this throws AssertionError; otherwise it returns null.
     */
    public CallGraphNode getFullGraphNode() {
        assert (false);
        return null;
    }

    public CallGraphNode getNumTopNode() {
        assert (false);
        return null;
    }
}
