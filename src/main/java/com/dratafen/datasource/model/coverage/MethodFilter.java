/*
 * Holds three settings for a method filter: a coverage type, a flag for filtering hit metrics and
 * an integer threshold; the constructor sets all three, and each has a plain getter and setter
 * with no checks or derived values.
 */
package com.dratafen.datasource.model.coverage;

public class MethodFilter {

    /**
     * Symbolic constant selecting line coverage as the coverage type.
     */
    public static final short LINE_COVERAGE = 0;

    /**
     * Symbolic constant selecting condition coverage as the coverage type.
     */
    public static final short CONDITION_COVERAGE = 1;


    /**
     * Meant to hold LINE_COVERAGE or CONDITION_COVERAGE, though the constructor and setter store
     * any short value as given.
     */
    private short mCoverageType;
    
    private boolean mFilteringHitMetrics;

    /**
     * Stored as given; this class enforces no range on it.
     */
    private int mThreshold;
    
    
    
    public MethodFilter(short type, boolean filteringHitMetrics, int threshold) {
        mCoverageType = type;
        mFilteringHitMetrics = filteringHitMetrics;
        mThreshold = threshold;
    }
    
    
    public short getCoverageType() {
        return mCoverageType;
    }


    public void setCoverageType(short type) {
        mCoverageType = type;
    }


    public boolean isFilteringHitMetrics() {
        return mFilteringHitMetrics;
    }


    public void setFilteringHitMetrics(boolean filteringHitMetrics) {
        mFilteringHitMetrics = filteringHitMetrics;
    }


    public int getThreshold() {
        return mThreshold;
    }


    public void setThreshold(int threshold) {
        mThreshold = threshold;
    }
    
    
}
