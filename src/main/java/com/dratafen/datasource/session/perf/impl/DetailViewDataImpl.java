/*
 * Builds the method detail view for one call-graph node: one row per caller edge, one row per
 * callee edge, and a totals row for each side. The constructor runs four steps in a fixed order.
 * It builds the parent rows, sums them, builds the child rows, and sums those, reporting a quarter
 * of the expected progress after each step. The totals must come after their rows because they
 * only add up what the rows hold. Edge times are read from the edge's PerfData, and part of the
 * time is taken off when the edge is marked as recursive.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.detail.DetailChildEdgeData;
import com.dratafen.datasource.session.perf.detail.DetailParentEdgeData;
import com.dratafen.datasource.session.perf.detail.DetailViewData;
import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.TaskUpdate;

import java.util.ArrayList;
import java.util.List;

public class DetailViewDataImpl implements DetailViewData {

	// the method for which this detail view is being produced
	private CCTGraphNode mGraphNode;

	// the edges between the parents of the method for which this details view is being produced
	// and the method for which this detail view is being produced
	private DetailParentEdgeData[] mParentData;


	/**
	 * Sum of the cumulative time, method time and call count over mParentData, labelled with
	 * TOTALS_INFO.
	 */
	private DetailParentEdgeData mParentDataTotals;
	
	// the edges between the children of the method for which this detail view is being produced
	// and the method for which this detail view is being produced
	private DetailChildEdgeData[] mChildData;

	/**
	 * Sum of the child time and call count over mChildData, so self-calling edges that
	 * initChildData dropped are not counted.
	 */
	private DetailChildEdgeData mChildDataTotals;
	
	/**
	 * Single shared placeholder method used as the label of both totals rows. Only its name is
	 * meaningful; the other accessors return empty strings, zero, false or null.
	 */
	private static final PerfMethodInfo TOTALS_INFO = new PerfMethodInfo() {

		private String name;

		{
			// Runs once, when the static TOTALS_INFO instance is created, so the totals name is
			// looked up only once.
			Resources r = Resources.instance();
			name = r.getString("totals_name_str");

		}
		
		public boolean containsLine(int line) {
			return false;
		}

		public CCTNodeType getCCTNodeType() {
			return null;
		}

		public PerfClassInfo getClassInfo() {
			return null;
		}

		public String getClassName() {
			return "";
		}

		public long getId() {
			return Long.MIN_VALUE;
		}

		public InstrumentationDetail getInstrumentationDetail() {
			return null;
		}

		public String getName() {
			return name;
		}

		public String getNameWithClass(boolean wantSignature) {
			return name;
		}

		public int getNumLines() {
			return 0;
		}

		public String getSignature() {
			return "";
		}

		public String getSource() {
			return "";
		}

		public int getStartLine() {
			return 0;
		}

		public boolean hasLineData() {
			return false;
		}
		
	};
	
	DetailViewDataImpl(CCTGraphNode graphNode, TaskUpdate updater) {
		int expected = updater.getExpectedUpdates();
		// Integer division, so with 10 expected updates each step reports 2 and 8 are reported in
		// all; with fewer than 4 expected, each step reports 0.
		int quarterFinished = expected / 4;
		
		mGraphNode = graphNode;
		mParentData = initParentData(graphNode);
		updater.update(quarterFinished);
		// Must follow initParentData because it reads the finished parent rows.
		mParentDataTotals = initParentDataTotals(mParentData);
		updater.update(quarterFinished);
		mChildData = initChildData(graphNode);
		updater.update(quarterFinished);
		mChildDataTotals = initChildDataTotals(mChildData);
		updater.update(quarterFinished);
		
	}
	
	/**
	 * A new tree model is built on the same node at each call, so callers do not share one model.
	 */
	public DetailViewData.CallContextTreeModel getCallContextTreeModel() {
		return new CCTreeModelImpl(mGraphNode);
	}

	public DetailChildEdgeData[] getChildEdgeData() {
		return mChildData;
	}
	
	public DetailChildEdgeData getChildEdgeTotals() {
		return mChildDataTotals;
	}

	public DetailParentEdgeData[] getParentEdgeData() {
		return mParentData;
	}
	
	public DetailParentEdgeData getParentEdgeTotals() {
		return mParentDataTotals;
	}

	public String getLongDescription() {
		return "Method Detail for: " + mGraphNode.getMethodInfo().getNameWithClass(true);
	}

	/**
	 * The view has exactly one row: the node being detailed.
	 */
	public DataObject[] getRows() {
		return new DataObject[] {mGraphNode};
	}

	public String getShortDescription() {
		return mGraphNode.getMethodInfo().getNameWithClass(true);
	}
	
	
	/**
	 * Makes exactly one row per in-edge with nothing skipped, so the array length equals the
	 * in-edge count. Each edge must be a CCTGraphFactory.CCTGraphEdgeImpl, or the cast throws
	 * ClassCastException.
	 */
	private DetailParentEdgeData[] initParentData(CCTGraphNode node) {
		CallGraphEdge[] inEdges = node.getInEdges();
		DetailParentEdgeData[] edgeData = new DetailParentEdgeDataImpl[inEdges.length];
		int edgeIdx = 0;
		for (CallGraphEdge e : inEdges) {
			CCTGraphFactory.CCTGraphEdgeImpl edge = (CCTGraphFactory.CCTGraphEdgeImpl)e;
			PerfData currData = edge.getMethodData();
			long cumulTime = currData.getCumulativeTime();
			// When the called method is recursive and this is a recursive child edge, the
			// recursive child time is taken off. For example, a cumulative time of 100 with a
			// recursive child time of 30 gives a row time of 70.
			if (((PerfDataObject)edge.to()).getMethodData().isRecursive() && edge.isRecursiveChildEdge()) {
				cumulTime -= edge.getRecursiveChildTime();
			}
			// Parent rows are never flagged recursive. They are flagged as a recursive contributor
			// under the same condition that caused the subtraction above.
			boolean recursive = false;
			boolean recursiveContributer = false;
			if (((PerfDataObject)edge.to()).getMethodData().isRecursive() && edge.isRecursiveChildEdge()) {
				recursiveContributer = true;
			}
			
			 edgeData[edgeIdx++] = new DetailParentEdgeDataImpl(cumulTime, currData.getMethodTime(), 
					 currData.getNumCalls(), ((PerfDataObject)edge.from()).getMethodInfo(), recursive, recursiveContributer, (PerfDataObject) edge.from());

		}
		return edgeData;
	}
	
	/**
	 * Self-calling edges are skipped, so the result can be shorter than the out-edge count; a list
	 * collects the rows before they are copied to an array.
	 */
	private DetailChildEdgeData[] initChildData(CCTGraphNode node) {
		CallGraphEdge[] outEdges = node.getOutEdges();
		List<DetailChildEdgeData> edgeDataList = new ArrayList<DetailChildEdgeData>(outEdges.length);
		for (CallGraphEdge e : outEdges) {
			CCTGraphFactory.CCTGraphEdgeImpl edge = (CCTGraphFactory.CCTGraphEdgeImpl)e;
			PerfData currData = edge.getMethodData();
			long cumulTime = currData.getCumulativeTime();
			// Mirrors the parent side, but tests the caller and the recursive parent edge, and
			// takes off the recursive parent time.
			if (((PerfDataObject)edge.from()).getMethodData().isRecursive() && edge.isRecursiveParentEdge()) {
				cumulTime -= edge.getRecursiveParentTime();
			}
			
			boolean recursive = false;
			boolean recursiveContributer = false;
			// recursive follows the callee's recursion, while recursiveContributer follows the
			// caller's recursion under the same condition as the subtraction.
			if (((PerfDataObject)edge.to()).getMethodData().isRecursive() && edge.isRecursiveChildEdge()) {
				recursive = true;
			}
			if (((PerfDataObject)edge.from()).getMethodData().isRecursive() && edge.isRecursiveParentEdge()) {
				recursiveContributer = true;
			}
			// skip edges that lead back to the node itself
			if (!edge.from().equals(edge.to())) {
				// Child rows take no method time; only the adjusted cumulative time and the call
				// count are passed in.
				edgeDataList.add(new DetailChildEdgeDataImpl(cumulTime, 
					 currData.getNumCalls(), ((PerfDataObject)edge.to()).getMethodInfo(), recursive, recursiveContributer, (PerfDataObject) edge.to()));
			}
		}
		// The array is sized exactly to the kept rows, so toArray fills it instead of allocating
		// another.
		return edgeDataList.toArray(new DetailChildEdgeData[edgeDataList.size()]);
	}

	/**
	 * With no parents the loop does not run, and the totals row holds zeros. The row has no data
	 * object, so null is passed in.
	 */
	private DetailParentEdgeData initParentDataTotals(DetailParentEdgeData[] parentData) {
		long cumulTime = 0;
		long methodTime = 0;
		long numCalls = 0;
		for (DetailParentEdgeData edgeData : parentData) {
			cumulTime += edgeData.getCumulativeTime();
			methodTime += edgeData.getMethodTime();
			numCalls += edgeData.getNumCalls();
		}
		DetailParentEdgeData totals = new DetailParentEdgeDataImpl(cumulTime, methodTime, numCalls, TOTALS_INFO, false, false, null);
		return totals;
	}
	
	private DetailChildEdgeData initChildDataTotals(DetailChildEdgeData[] childData) {
		long childTime = 0;
		long numCalls = 0;
		for (DetailChildEdgeData edgeData : childData) {
			// Adds whatever each child row reports as its child time, which the rows derive from
			// the cumulative time passed to them in initChildData.
			childTime += edgeData.getChildTime();
			numCalls += edgeData.getNumCalls();
		}
		DetailChildEdgeData totals = new DetailChildEdgeDataImpl(childTime, numCalls, TOTALS_INFO, false, false, null);
		return totals;
	}
	
	
}
