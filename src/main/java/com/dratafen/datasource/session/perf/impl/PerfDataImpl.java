/*
 * Mutable performance counters for one method or edge: times, calls, caught exceptions, exception
 * exits, recursive time and calls, and a recursive flag. The package-private set, add and subtract
 * methods let the building code accumulate values, and the public getters read them. Averages are
 * worked out at read time from the current totals, and getValue picks one figure by criterion for
 * sorting or display.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfData;

public class PerfDataImpl implements PerfData {

	// cumulative time spent in this method (including children)
	private long mCumulativeTime;

	// time spent in this method (not including children)
	private long mMethodTime;
	
	// number of calls to method
	private long mNumCalls;

	// number of exceptions caught in the method
	private long mNumCatches;

	// number of uncaught exceptions that leave the method
	private long mNumExceptionExits;

	// recursive time spent in a method
	private long mRecursiveTime;

	// recursive number of calls
	private long mNumRecursiveCalls;

	// true if the method is recursive
	private boolean mIsRecursive;

	/**
	 * Every counter zero and not recursive; this is the same state that clear produces.
	 */
	PerfDataImpl() {
		this(0,0,0,0,0);
	}

	PerfDataImpl(long cumulativeTime, long methodTime, long numCalls, long numCatches,
			long numExceptionExits) {
		mCumulativeTime = cumulativeTime;
		mMethodTime = methodTime;
		mNumCalls = numCalls;
		mNumCatches = numCatches;
		mNumExceptionExits = numExceptionExits;
		// The recursive fields always start at zero and false whatever the other arguments are.
		mRecursiveTime = 0;
		mNumRecursiveCalls = 0;
		mIsRecursive = false;
	}


	public long getAvgCumulativeTime() {
		// Zero or negative call counts give 0 instead of dividing. Otherwise the result is rounded
		// to the nearest long: 10 over 4 calls is 2.5, which gives 3.
		return mNumCalls < 1 ? 0 : Math.round((double)mCumulativeTime / mNumCalls);
	}

	public long getAvgMethodTime() {
		return mNumCalls < 1 ? 0 : Math.round((double)mMethodTime / mNumCalls);
	}

	public long getCumulativeTime() {
		return mCumulativeTime;
	}

	public long getMethodTime() {
		return mMethodTime;
	}

	public long getNumCalls() {
		return mNumCalls;
	}

	public long getNumCatches() {
		return mNumCatches;
	}

	public long getNumExceptionExits() {
		return mNumExceptionExits;
	}

	public long getRecursiveTime() {
		return mRecursiveTime;
	}

	public long getNumRecursiveCalls() {
		return mNumRecursiveCalls;
	}

	public boolean isRecursive() {
		return mIsRecursive;
	}

	void setCumulativeTime(long cumulativeTime) {
		mCumulativeTime = cumulativeTime;
	}

	void setMethodTime(long methodTime) {
		mMethodTime = methodTime;
	}

	void setNumCalls(long numCalls) {
		mNumCalls = numCalls;
	}

	void setNumCatches(long numCatches) {
		mNumCatches = numCatches;
	}

	void setNumExceptionExits(long numExceptionExits) {
		mNumExceptionExits = numExceptionExits;
	}

	void setRecursiveTime(long recursiveTime) {
		mRecursiveTime = recursiveTime;
	}

	void setNumRecursiveCalls(long numRecursiveCalls) {
		mNumRecursiveCalls = numRecursiveCalls;
	}

	/**
	 * Resets every field, including the recursive flag, to the state the no-argument constructor
	 * produces.
	 */
	void clear() {
		mCumulativeTime = 0;
		mMethodTime = 0;
		mNumCalls = 0;
		mNumCatches = 0;
		mNumExceptionExits = 0;
		mIsRecursive = false;
		mRecursiveTime = 0;
		mNumRecursiveCalls = 0;
	}

	void addToCumulativeTime(long time) {
		mCumulativeTime += time;
	}

	void addToMethodTime(long time) {
		mMethodTime += time;
	}

	void addToNumCalls(long calls) {
		mNumCalls += calls;
	}

	void addToNumCatches(long catches) {
		mNumCatches += catches;
	}

	void addToNumExceptionExits(long exceptionExits) {
		mNumExceptionExits += exceptionExits;
	}

	void addToRecursiveTime(long recursiveTime) {
		mRecursiveTime += recursiveTime;
	}

	void addToNumRecursiveCalls(long numRecursiveCalls) {
		mNumRecursiveCalls += numRecursiveCalls;
	}

	/**
	 * There is no lower bound, so subtracting more than the current value leaves a negative count
	 * or time.
	 */
	void subtractFromCumulativeTime(long time) {
		mCumulativeTime -= time;
	}

	void subtractFromMethodTime(long time) {
		mMethodTime -= time;
	}

	void subtractFromNumCalls(long calls) {
		mNumCalls -= calls;
	}

	void subtractFromNumCatches(long catches) {
		mNumCatches -= catches;
	}

	void subtractFromNumExceptionExits(long exceptionExits) {
		mNumExceptionExits -= exceptionExits;
	}

	void subtractFromRecursiveTime(long recursiveTime) {
		mRecursiveTime -= recursiveTime;
	}

	void subtractFromNumRecursiveCalls(long numRecursiveCalls) {
		mNumRecursiveCalls -= numRecursiveCalls;
	}

	void setIsRecursive(boolean isRecursive) {
		mIsRecursive = isRecursive;
	}

	/**
	 * Only the seven listed criteria give a value; the recursive figures cannot be chosen here,
	 * and any other criterion gives 0.
	 */
	long getValue(PerfData.Criteria criteria) {
		switch (criteria) {
		case AVG_CUMULATIVE_TIME: return getAvgCumulativeTime();
		case AVG_METHOD_TIME:     return getAvgMethodTime();
		case CUMULATIVE_TIME:     return getCumulativeTime();
		case METHOD_TIME:         return getMethodTime();
		case NUM_CALLS:           return getNumCalls();
		case NUM_CATCHES:         return getNumCatches();
		case NUM_EXCEPTION_EXITS: return getNumExceptionExits();
		default:                   return 0;
		}

	}


}
