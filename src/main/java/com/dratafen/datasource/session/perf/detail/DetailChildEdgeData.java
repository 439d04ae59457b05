package com.dratafen.datasource.session.perf.detail;

/**
 * Representation of an edge between a Node and one of its children, to be returned as part of a
 * DetailViewData (see DetailViewData.getChildEdgeData())
 * 
 */
public interface DetailChildEdgeData extends DetailEdgeData {
	/**
	 * Returns the number of calls along the current edge (how many times the child method was
	 * executed).
	 * 
	 * @return long
	 */
	public long getNumCalls();

	/**
	 * Returns the amount of time spent in the child method on the current edge. May be the average
	 * or normalized time.
	 * 
	 * @return long
	 */
	public long getChildTime();

}
