/*
 * Holds six long figures about an aggregate: starting, cumulative and keep-alive counts and sizes.
 * Each is set once in the constructor and returned as is by its getter, and no method shown here
 * changes them.
 */
package com.dratafen.datasource.sections.md;

/**
 * Utility class for expressing the size information for an aggregate.
 */
public class AggregateSizeInfo {
    private long mStartingCount;
    private long mStartingSize;
    private long mCumulSize;
    private long mKeepAliveSize;
    private long mCumulCount;
    private long mKeepAliveCount;


    /**
     * Parameters pair each count before its size, for example (1, 64, 10, 640, 2, 128), while the
     * fields are declared in a different order, so callers must follow the parameter order and not
     * the field order.
     */
    public AggregateSizeInfo(long startingCount, long startingSize,
                             long cumulCount, long cumulSize,
                             long keepAliveCount, long keepAliveSize) {
        mStartingCount = startingCount;
        mStartingSize = startingSize;
        mCumulCount = cumulCount;
        mCumulSize = cumulSize;
        mKeepAliveCount = keepAliveCount;
        mKeepAliveSize = keepAliveSize;
    }

    public long getStartingCount() {
        return mStartingCount;
    }

    public long getStartingSize() {
        return mStartingSize;
    }

    public long getCumulativeSize() {
        return mCumulSize;
    }

    public long getKeepAliveSize() {
        return mKeepAliveSize;
    }

    public long getCumulativeCount() {
        return mCumulCount;
    }

    public long getKeepAliveCount() {
        return mKeepAliveCount;
    }
}
