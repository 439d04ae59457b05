/*
 * Builds the calling-context-tree versions of call-graph nodes and edges, plus a spy that tracks
 * per-field maxima and a comparator that ranks nodes by a chosen criterion. Nodes and edges each
 * own a PerfDataImpl that starts at zero and is filled by doAdjustData from the method data of
 * display tree nodes. Each DataAdjustment kind adds or subtracts a different set of fields. Copies
 * made through copyPerfData give a node or edge its own PerfDataImpl, so later adjustments to one
 * do not change the other.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.cct.CCTGraphEdge;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractCallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractCallGraphNode;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDisplayTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.CallGraphFactory;
import com.dratafen.datasource.session.view.callstruct.impl.DataAdjustment;

public class CCTGraphFactory implements CallGraphFactory
{

	public AbstractCallGraphEdge createEdge(AbstractCallGraphNode from, AbstractCallGraphNode to)
	{
		return new CCTGraphEdgeImpl(from, to);
	}

	/**
	 * Unlike the two-node overload, the new edge starts from the given edge's totals and recursion
	 * flags rather than from zero; the given edge must be a CCTGraphEdgeImpl.
	 */
	@Override
	public AbstractCallGraphEdge createEdge(AbstractCallGraphEdge edge, AbstractCallGraphNode from,
			AbstractCallGraphNode to)
	{
		CCTGraphEdgeImpl newEdge = new CCTGraphEdgeImpl(from, to);
		newEdge.copyData(edge);
		return newEdge;
	}

	/**
	 * A node built from a display tree node starts with zeroed data, whereas one built from a
	 * graph node copies that node's data.
	 */
	public AbstractCallGraphNode createNode(AbstractDisplayTreeNode node)
	{
		return new CCTGraphNodeImpl(node);
	}

	public AbstractCallGraphNode createNode(AbstractCallGraphNode node)
	{
		return new CCTGraphNodeImpl(node);
	}

	public CallGraphDataSpy createDataSpy()
	{
		return new CCTGraphDataSpy();
	}

	/**
	 * Only PerfData.Criteria is supported; any other criteria type fails the assertion, or the
	 * cast when assertions are off.
	 */
	public CallGraphNodeComparator createTopNodeComparator(CallGraphTopNodesCriteria criteria)
	{
		assert criteria instanceof PerfData.Criteria;
		return new CCTGraphNodeDataValueComparator((PerfData.Criteria) criteria);
	}

	/**
	 * Builds a fresh zeroed PerfDataImpl and adds each source total into it, so the copy holds the
	 * same cumulative, method, call, catch, exception-exit and recursion values in a separate
	 * object.
	 */
	private static PerfDataImpl copyPerfData(PerfDataImpl src)
	{
		PerfDataImpl copy = new PerfDataImpl(0, 0, 0, 0, 0);
		copy.addToCumulativeTime(src.getCumulativeTime());
		copy.addToMethodTime(src.getMethodTime());
		copy.addToNumCalls(src.getNumCalls());
		copy.addToNumCatches(src.getNumCatches());
		copy.addToNumExceptionExits(src.getNumExceptionExits());
		copy.addToRecursiveTime(src.getRecursiveTime());
		copy.addToNumRecursiveCalls(src.getNumRecursiveCalls());
		copy.setIsRecursive(src.isRecursive());
		return copy;
	}

	/**
	 * Graph node for one method whose totals accumulate from the display tree nodes merged into
	 * it; equality and hashing use its method info alone.
	 */
	static class CCTGraphNodeImpl extends AbstractCallGraphNode implements CCTGraphNode
	{

		private CCTNodeType mNodeType;
		private PerfDataImpl mPerfData;
		private PerfClassInfo mClassInfo;
		private PerfMethodInfo mMethodInfo;

		/**
		 * The tree node must also be a PerfDataObject; node type, class and method info are taken
		 * from it, but not its timings, which arrive later through doAdjustData.
		 */
		public CCTGraphNodeImpl(AbstractDisplayTreeNode treeNode)
		{
			super(treeNode);
			PerfDataObject perfDataObject = (PerfDataObject) treeNode;
			mNodeType = perfDataObject.getNodeType();
			mClassInfo = perfDataObject.getClassInfo();
			mMethodInfo = perfDataObject.getMethodInfo();
			mPerfData = new PerfDataImpl(0, 0, 0, 0, 0);
		}

		public CCTGraphNodeImpl(AbstractCallGraphNode graphNode)
		{
			super(graphNode);
			PerfDataObject perfDataObject = (PerfDataObject) graphNode;
			mNodeType = perfDataObject.getNodeType();
			mClassInfo = perfDataObject.getClassInfo();
			mMethodInfo = perfDataObject.getMethodInfo();
			doCopyData(graphNode);
		}

		@Override
		protected void doAdjustData(AbstractDisplayTreeNode node, DataAdjustment adjustment)
		{
			CCTTreeNodeFactory.CCTDisplayTreeNode treeNode = (CCTTreeNodeFactory.CCTDisplayTreeNode) node;
			PerfDataImpl treeMethodData = (PerfDataImpl) treeNode.getMethodData();
			switch (adjustment)
			{
				// Adds every total except the recursion fields.
				case MERGE:
					mPerfData.addToCumulativeTime(treeMethodData.getCumulativeTime());
					mPerfData.addToMethodTime(treeMethodData.getMethodTime());
					mPerfData.addToNumCalls(treeMethodData.getNumCalls());
					mPerfData.addToNumCatches(treeMethodData.getNumCatches());
					mPerfData.addToNumExceptionExits(treeMethodData.getNumExceptionExits());
					break;
				// Example: a tree node with cumulative 50 and method 20 lowers this node's
				// cumulative time by 30; no other field changes.
				case RECURSIVE_PATH:
					// subtract the ((recursive) cumultime - recursive methodtime) from the current cumultime
					mPerfData.subtractFromCumulativeTime(treeMethodData.getCumulativeTime() - treeMethodData.getMethodTime());
					break;
				// Cumulative time is left untouched; method time and counts are added, and the
				// same method time and call count also go into the recursive totals, marking the
				// node recursive.
				case RECURSIVE_PARENT:
					mPerfData.addToMethodTime(treeMethodData.getMethodTime());
					mPerfData.addToNumCalls(treeMethodData.getNumCalls());
					mPerfData.addToNumCatches(treeMethodData.getNumCatches());
					mPerfData.addToNumExceptionExits(treeMethodData.getNumExceptionExits());
					mPerfData.addToRecursiveTime(treeMethodData.getMethodTime());
					mPerfData.addToNumRecursiveCalls(treeMethodData.getNumCalls());
					mPerfData.setIsRecursive(true);
					break;
				default:
					assert false;
			}
		}

		/**
		 * The argument must be a CCTGraphNodeImpl; its data goes into a new PerfDataImpl rather
		 * than being shared.
		 */
		@Override
		protected void doCopyData(AbstractCallGraphNode node)
		{
			mPerfData = copyPerfData(((CCTGraphNodeImpl) node).mPerfData);
		}

		@Override
		protected void doResetData()
		{
			mPerfData.clear();
		}

		@Override
		protected void doAcceptDataSpy(CallGraphDataSpy ds)
		{
			CCTGraphDataSpy dataSpy = (CCTGraphDataSpy) ds;
			dataSpy.update(mPerfData);
		}

		public PerfClassInfo getClassInfo()
		{
			return mClassInfo;
		}

		/**
		 * A node with a category reports CATEGORIZED without consulting its method info; otherwise
		 * the method info must be a PerfMethodInfoImpl.
		 */
		public InstrumentationDetail getInstrumentationDetail()
		{
			if (getCategory() != null)
			{
				return InstrumentationDetail.CATEGORIZED;
			}
			assert mMethodInfo != null;
			return ((PerfMethodInfoImpl) mMethodInfo).getInstrumentationDetail();
		}

		public PerfData getMethodData()
		{
			return mPerfData;
		}

		public PerfMethodInfo getMethodInfo()
		{
			return mMethodInfo;
		}

		public CCTNodeType getNodeType()
		{
			return mNodeType;
		}

		public boolean hasLineData()
		{
			return getInstrumentationDetail() == InstrumentationDetail.LINE;
		}

		/**
		 * Two nodes with different totals but the same method are equal, and a node can equal any
		 * PerfDataObject for that method; hashCode uses the same method info, keeping the two
		 * consistent.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj != null && obj instanceof PerfDataObject)
			{
				PerfDataObject dataObj = (PerfDataObject) obj;
				return this.getMethodInfo().equals(dataObj.getMethodInfo());
			}
			else
			{
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			return mMethodInfo.hashCode();
		}

		public String getSignature()
		{
			return mMethodInfo.getSignature();
		}

		/**
		 * Only accessible within the package.
		 */
		AbstractDisplayTreeNode[] getBackingNodes()
		{
			return super.getBackingTreeNodes(true, true);
		}

	}

	/**
	 * Graph edge whose totals come from the display tree node at its 'to' end; besides its
	 * PerfDataImpl it records whether recursive parent or child adjustments reached it and the
	 * method time each contributed.
	 */
	static class CCTGraphEdgeImpl extends AbstractCallGraphEdge implements CCTGraphEdge
	{

		private PerfDataImpl mPerfData;
		private boolean recursiveParentEdge;
		private boolean recursiveChildEdge;

		private long recursiveParentTime;
		private long recursiveChildTime;

		public CCTGraphEdgeImpl(AbstractCallGraphNode from, AbstractCallGraphNode to)
		{
			super(from, to);
			mPerfData = new PerfDataImpl(0, 0, 0, 0, 0);
		}

		/**
		 * Only the 'to' node's method data is read; the 'from' node is ignored.
		 */
		@Override
		protected void doAdjustData(AbstractDisplayTreeNode from, AbstractDisplayTreeNode to, DataAdjustment adjustment)
		{
			CCTTreeNodeFactory.CCTDisplayTreeNode toTreeNode = (CCTTreeNodeFactory.CCTDisplayTreeNode) to;
			PerfDataImpl treeMethodData = (PerfDataImpl) toTreeNode.getMethodData();
			switch (adjustment)
			{
				case MERGE:
					mPerfData.addToCumulativeTime(treeMethodData.getCumulativeTime());
					mPerfData.addToMethodTime(treeMethodData.getMethodTime());
					mPerfData.addToNumCalls(treeMethodData.getNumCalls());
					mPerfData.addToNumCatches(treeMethodData.getNumCatches());
					mPerfData.addToNumExceptionExits(treeMethodData.getNumExceptionExits());
					break;
				case RECURSIVE_PATH:
					// subtract the ((recursive) cumultime - recursive methodtime) from the current cumultime
					mPerfData.subtractFromCumulativeTime(treeMethodData.getCumulativeTime() - treeMethodData.getMethodTime());
					break;
				// Recursive time grows by the method time and cumulative time shrinks by
				// cumulative minus method: with cumulative 50 and method 20, recursive time rises
				// by 20 and cumulative falls by 30. Call counts are not added.
				case RECURSIVE_PARENT:
					mPerfData.addToRecursiveTime(treeMethodData.getMethodTime());
					mPerfData.setIsRecursive(true);
					recursiveParentEdge = true;
					recursiveParentTime += treeMethodData.getMethodTime();
					mPerfData.subtractFromCumulativeTime(treeMethodData.getCumulativeTime() - treeMethodData.getMethodTime());
					break;
				// Cumulative time grows by the method time rather than by the cumulative time: a
				// child with cumulative 50 and method 20 adds 20 to both cumulative and method
				// time.
				case RECURSIVE_CHILD:
					mPerfData.addToRecursiveTime(treeMethodData.getMethodTime());
					mPerfData.setIsRecursive(true);
					recursiveChildEdge = true;
					recursiveChildTime += treeMethodData.getMethodTime();
					mPerfData.addToCumulativeTime(treeMethodData.getMethodTime());
					mPerfData.addToMethodTime(treeMethodData.getMethodTime());
					mPerfData.addToNumCalls(treeMethodData.getNumCalls());
					mPerfData.addToNumCatches(treeMethodData.getNumCatches());
					mPerfData.addToNumExceptionExits(treeMethodData.getNumExceptionExits());
					break;
				// Same totals as RECURSIVE_CHILD, but the method time is also recorded as
				// recursive parent time and both flags are set.
				case RECURSIVE_PARENT_IS_RECURSIVE_CHILD:
					mPerfData.addToRecursiveTime(treeMethodData.getMethodTime());
					mPerfData.setIsRecursive(true);
					recursiveChildEdge = true;
					recursiveChildTime += treeMethodData.getMethodTime();
					recursiveParentEdge = true;
					recursiveParentTime += treeMethodData.getMethodTime();
					mPerfData.addToCumulativeTime(treeMethodData.getMethodTime());
					mPerfData.addToMethodTime(treeMethodData.getMethodTime());
					mPerfData.addToNumCalls(treeMethodData.getNumCalls());
					mPerfData.addToNumCatches(treeMethodData.getNumCatches());
					mPerfData.addToNumExceptionExits(treeMethodData.getNumExceptionExits());
					break;
				default:
					assert false;
			}
		}

		/**
		 * Flags and recursive times are copied along with a separate PerfDataImpl, so the new edge
		 * matches the old one's recursion state.
		 */
		@Override
		protected void doCopyData(AbstractCallGraphEdge edge)
		{
			CCTGraphEdgeImpl other = (CCTGraphEdgeImpl) edge;
			mPerfData = copyPerfData(other.mPerfData);
			recursiveParentEdge = other.recursiveParentEdge;
			recursiveChildEdge = other.recursiveChildEdge;
			recursiveParentTime = other.recursiveParentTime;
			recursiveChildTime = other.recursiveChildTime;
		}

		/**
		 * Totals, flags and recursive times are cleared together, so a reused edge keeps no
		 * recursion state from earlier adjustments.
		 */
		@Override
		protected void doResetData()
		{
			mPerfData.clear();
			recursiveParentEdge = false;
			recursiveChildEdge = false;
			recursiveParentTime = 0;
			recursiveChildTime = 0;
		}

		public PerfData getMethodData()
		{
			return mPerfData;
		}

		boolean isRecursiveParentEdge()
		{
			return recursiveParentEdge;
		}

		boolean isRecursiveChildEdge()
		{
			return recursiveChildEdge;
		}

		long getRecursiveParentTime()
		{
			return recursiveParentTime;
		}

		long getRecursiveChildTime()
		{
			return recursiveChildTime;
		}

	}

	/**
	 * Collects, across every PerfData passed to update, the largest value of each field, exposed
	 * through getMax.
	 */
	static class CCTGraphDataSpy implements CallGraphDataSpy
	{

		private PerfDataMax max;

		public CCTGraphDataSpy()
		{
			max = new PerfDataMax();
		}

		/**
		 * Fields start at zero, so the maxima are never negative, and the recursion getters always
		 * report zero and false.
		 */
		private class PerfDataMax implements PerfData
		{

			long cumulTime;
			long methodTime;
			long numCalls;
			long numCatches;
			long numExceptionExits;
			long avgCumulTime;
			long avgMethodTime;

			public long getAvgCumulativeTime()
			{
				return avgCumulTime;
			}

			public long getAvgMethodTime()
			{
				return avgMethodTime;
			}

			public long getCumulativeTime()
			{
				return cumulTime;
			}

			public long getMethodTime()
			{
				return methodTime;
			}

			public long getNumCalls()
			{
				return numCalls;
			}

			public long getNumCatches()
			{
				return numCatches;
			}

			public long getNumExceptionExits()
			{
				return numExceptionExits;
			}

			public long getNumRecursiveCalls()
			{
				return 0;
			}

			public long getRecursiveTime()
			{
				return 0;
			}

			public boolean isRecursive()
			{
				return false;
			}

		}

		/**
		 * Each field is compared on its own, so the result can mix nodes: after updates with
		 * cumulative 10 and calls 1, then cumulative 5 and calls 7, the maxima are cumulative 10
		 * and calls 7.
		 */
		public void update(PerfData data)
		{
			if (data.getAvgCumulativeTime() > max.avgCumulTime)
			{
				max.avgCumulTime = data.getAvgCumulativeTime();
			}
			if (data.getAvgMethodTime() > max.avgMethodTime)
			{
				max.avgMethodTime = data.getAvgMethodTime();
			}
			if (data.getCumulativeTime() > max.getCumulativeTime())
			{
				max.cumulTime = data.getCumulativeTime();
			}
			if (data.getMethodTime() > max.methodTime)
			{
				max.methodTime = data.getMethodTime();
			}
			if (data.getNumCalls() > max.numCalls)
			{
				max.numCalls = data.getNumCalls();
			}
			if (data.getNumCatches() > max.numCatches)
			{
				max.numCatches = data.getNumCatches();
			}
			if (data.getNumExceptionExits() > max.numExceptionExits)
			{
				max.numExceptionExits = data.getNumExceptionExits();
			}
		}

		public PerfData getMax()
		{
			return max;
		}

	}

	/**
	 * Orders nodes by descending value of one criterion; equals and hashCode depend only on that
	 * criterion, so comparators built for the same criterion are interchangeable.
	 */
	static class CCTGraphNodeDataValueComparator implements CallGraphNodeComparator
	{

		PerfData.Criteria criteria;

		public CCTGraphNodeDataValueComparator(PerfData.Criteria criteria)
		{
			this.criteria = criteria;
		}

		public int compare(AbstractCallGraphNode o1, AbstractCallGraphNode o2)
		{
			// A node that is not a CCTGraphNodeImpl compares equal to every node.
			if (!(o1 instanceof CCTGraphNodeImpl))
			{
				return 0;
			}
			if (!(o2 instanceof CCTGraphNodeImpl))
			{
				return 0;
			}
			PerfDataImpl data1 = (PerfDataImpl) ((CCTGraphNodeImpl) o1).getMethodData();
			PerfDataImpl data2 = (PerfDataImpl) ((CCTGraphNodeImpl) o2).getMethodData();
			// Larger values sort first: values 8 and 3 give -1, placing the node with 8 ahead.
			if (data1.getValue(criteria) > data2.getValue(criteria))
			{
				return -1;
			}
			if (data1.getValue(criteria) < data2.getValue(criteria))
			{
				return 1;
			}
			return 0;
		}

		public CallGraphTopNodesCriteria getTopNodesCriteria()
		{
			return criteria;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj != null && obj instanceof CCTGraphNodeDataValueComparator)
			{
				return this.criteria.equals(((CCTGraphNodeDataValueComparator) obj).criteria);
			}
			else
			{
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			return criteria.hashCode();
		}

	}

}
