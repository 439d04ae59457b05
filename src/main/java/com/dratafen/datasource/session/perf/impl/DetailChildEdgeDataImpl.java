/*
 * Fixed record of one callee edge in the detail view, holding the time spent in the child, the
 * call count, the callee method, two recursion flags and the performance data object behind it.
 * All values are set once by the package-private constructor and are only read afterwards.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.detail.DetailChildEdgeData;

class DetailChildEdgeDataImpl implements DetailChildEdgeData {
    
    private long childTime;
    private long numCalls;
    private PerfMethodInfo methodInfo;
    private boolean isRecursive;
    private boolean isRecursiveContributer;
    private PerfDataObject backingDataObject;
    
    /**
     * Only classes in this package can create instances; the recursive and recursiveContributer
     * arguments are stored as isRecursive and isRecursiveContributer.
     */
    DetailChildEdgeDataImpl(long childTime, long numCalls, PerfMethodInfo methodInfo, boolean recursive,
            boolean recursiveContributer, PerfDataObject backingDataObject) {
        this.childTime = childTime;
        this.numCalls = numCalls;
        this.methodInfo = methodInfo;
        this.isRecursive = recursive;
        this.isRecursiveContributer = recursiveContributer;
        this.backingDataObject = backingDataObject;
    }

    /**
     * Returned as given to the constructor, with no check against the call count.
     */
    public long getChildTime() {
        return childTime;
    }

    public PerfMethodInfo getMethodInfo() {
        return methodInfo;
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
