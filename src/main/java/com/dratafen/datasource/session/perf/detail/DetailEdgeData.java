package com.dratafen.datasource.session.perf.detail;

import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;

/**
 * Basic representation of an edge between nodes (object PerfMethodInfo), to be returned as part of
 * a DetailViewData (see DetailViewData.getParentEdgeData(), DetailViewData.getChildEdgeData(),
 * DetailViewData.getParentEdgeTotals(), DetailViewData.getChildEdgeTotals())
 * 
 */
public interface DetailEdgeData {
	/**
	 * Returns the class/method info from the first object in the edge.
	 * 
	 * @return PerfMethodInfo
	 */
	public PerfMethodInfo getMethodInfo();

	/**
	 * Returns True if the edge is part of a recursive call sequence.
	 * 
	 * @return boolean
	 */
	public boolean isRecursive();

	/**
	 * Only relevant when isRecursive() returns true. It tells if the current method is part of the
	 * grouping of methods in a recursive sequence (e.g. void recOne(int val) would be considered a
	 * contributor, as would void recThree(int val). recTwo(int val) however would not: [void
	 * recOne(int val) -> void recTwo(int val) -> void recThree(int val) -> void recTwo(int val) ->
	 * void recThree(int val)]).
	 * 
	 * @return boolean
	 */
	public boolean isRecursiveContributer();

	/**
	 * Returns a totals / or aggregated time for the current edge.
	 * 
	 * @see PerfDataObject
	 * @return PerfDataObject
	 */
	public PerfDataObject getDataObject();
}
