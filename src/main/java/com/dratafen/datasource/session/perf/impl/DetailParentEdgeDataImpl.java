/*
 * Fixed record of one caller edge in the detail view, holding cumulative and method time, the call
 * count, the caller method, two recursion flags and the performance data object behind it. All
 * values are set once by the package-private constructor and are only read through the getters.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.detail.DetailParentEdgeData;

class DetailParentEdgeDataImpl implements DetailParentEdgeData {
    
    /**
     * Backs getCumulativeTime and is stored as given, with no check that it is at least
     * methodTime.
     */
    private long cumulTime;
    private long methodTime;
    private long numCalls;
    private PerfMethodInfo methodInfo;
    private boolean isRecursive;
    private boolean isRecursiveContributer;
    private PerfDataObject backingDataObject;
    
    /**
     * Only classes in this package can create instances; the argument order is cumulative time,
     * then method time, then calls, so swapping the first two arguments silently swaps the two
     * times.
     */
    DetailParentEdgeDataImpl(long cumulTime, long methodTime, long numCalls, PerfMethodInfo methodInfo, boolean recursive,
            boolean recursiveContributer, PerfDataObject backingDataObject) {
        this.cumulTime = cumulTime;
        this.methodTime = methodTime;
        this.numCalls = numCalls;
        this.methodInfo = methodInfo;
        this.isRecursive = recursive;
        this.isRecursiveContributer = recursiveContributer;
        this.backingDataObject = backingDataObject;
    }

    /**
     * Returns the cumulTime field as stored.
     */
    public long getCumulativeTime() {
        return cumulTime;
    }

    public PerfMethodInfo getMethodInfo() {
        return methodInfo;
    }

    public long getMethodTime() {
        return methodTime;
    }

    public long getNumCalls() {
        return numCalls;
    }

    public boolean isRecursive() {
        return isRecursive;
    }

    public boolean isRecursiveContributer() {
        return isRecursiveContributer;
    }

    public PerfDataObject getDataObject() {
        return backingDataObject;
    }
}
