/*
 * Timing and call statistics for one node of a Perf call tree; the nested Criteria enum names the
 * measures a call graph can rank top nodes by.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.view.callstruct.impl.CallGraphFactory;

/**
 * Data for call trees from Perf sessions
 */
public interface PerfData
{

    long getMethodTime();

    long getCumulativeTime();

    long getNumCalls();

    long getNumCatches();

    long getNumExceptionExits();

    long getAvgMethodTime();

    long getAvgCumulativeTime();

    boolean isRecursive();

    long getRecursiveTime();

    long getNumRecursiveCalls();

    enum Criteria implements CallGraphFactory.CallGraphTopNodesCriteria
    {
        /**
         * No constant covers recursive time or recursive call counts, so those measures cannot be
         * chosen for ranking.
         */
        METHOD_TIME, CUMULATIVE_TIME, NUM_CALLS, NUM_CATCHES, NUM_EXCEPTION_EXITS, AVG_METHOD_TIME, AVG_CUMULATIVE_TIME
    }

}
