package com.dratafen.datasource.session.perf.detail;

/**
 * Representation of an edge between a Node and one of its parents, to be returned as part of a
 * DetailViewData (see DetailViewData.getParentEdgeData())
 * 
 */
public interface DetailParentEdgeData extends DetailEdgeData
{
	/**
	 * Returns the number of calls along the current edge (how many times the parent called the
	 * child).
	 * 
	 * @return long
	 */
	public long getNumCalls();

	/**
	 * Returns the cumulative time spent in the parent method on the current edge (i.e. time
	 * contributed by the parent to the child). May be the average or normalized time.
	 * 
	 * @return long
	 */
	public long getCumulativeTime();

	/**
	 * Returns the method time spent in the parent method on the current edge (i.e. time contributed
	 * by the parent to the child). May be the average or normalized time.
	 * 
	 * @return long
	 */
	public long getMethodTime();

}
