/*
 * Holds the call-tree navigation state for one performance snapshot and answers the view settings
 * that this state needs. The constructor builds a CallTreeGraph from snapshot-backed tree nodes,
 * with no categorizer and an initial cut of the top 20 methods by cumulative time. Navigation
 * steps come back as operation objects created on a CallTreeGraphHistory. initOperation or
 * resetOperation must run first, since every other operation method asserts that the history
 * exists. The remaining getters supply fixed defaults, such as six parents and six children in
 * detail graphs, both ranked by cumulative time.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfViewConfig;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.session.view.callstruct.CallStructListener;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractCallGraphNode;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDisplayTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.CallGraphFactory;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraph;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraphHistory;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeNodeCategorizer;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;

public class CCTSession implements PerfViewConfig
{
	// Call struct navigation stuff
	private CallTreeGraph			mTreeGraph;
	/**
	 * Created lazily by initOperation and replaced by resetOperation; stays null until one of them
	 * runs.
	 */
	private CallTreeGraphHistory	mHistory			= null;
	private CCTViewDataFactory		mDataFactory;
	private ClassMethodMatcher		mMatcher;
	private Categories				mCategories;

	public CCTSession(PerfSnapshotSessionImpl snapshotSession, ClassMethodMatcher matcher, Categories cats)
	{
		// Set up the call struct navigation objects
		CallTreeNodeCategorizer categorizer = null;
		// Ranks graph nodes by the default criterion, cumulative time; together with the top count
		// of 20 it decides which methods the graph keeps at first.
		CallGraphFactory.CallGraphNodeComparator comparator = new CCTGraphFactory.CCTGraphNodeDataValueComparator(getDefaultCCTGraphNumTopMethodsCriteria());
		CCTTreeNodeFactory factory = new CCTTreeNodeFactory(snapshotSession);
		CCTGraphFactory graphFactory = new CCTGraphFactory();
		mTreeGraph = new CallTreeGraph(factory, graphFactory, categorizer, getDefaultCCTGraphNumTopMethods(), comparator, false);
		mDataFactory = new CCTViewDataFactory();
		mMatcher = matcher;
		mCategories = cats;
	}

	public Categories getCategories()
	{
		return mCategories;
	}

	/**
	 * Always FORWARD; this configuration offers no other direction.
	 */
	public CallStructConfig.Direction getDirection()
	{
		return CallStructConfig.Direction.FORWARD;
	}

	public ClassMethodMatcher getMatcher()
	{
		return mMatcher;
	}

	public int getDefaultCCTGraphNumTopMethods()
	{
		return 20;
	}

	public PerfData.Criteria getDefaultCCTGraphNumTopMethodsCriteria()
	{
		return PerfData.Criteria.CUMULATIVE_TIME;
	}

	public int getDetailGraphNumTopChildMethods()
	{
		return 6;
	}

	public PerfData.Criteria getDetailGraphNumTopChildMethodsCriteria()
	{
		return PerfData.Criteria.CUMULATIVE_TIME;
	}

	public int getDetailGraphNumTopParentMethods()
	{
		return 6;
	}

	public PerfData.Criteria getDetailGraphNumTopParentMethodsCriteria()
	{
		return PerfData.Criteria.CUMULATIVE_TIME;
	}

	public void addCallStructListener(CallStructListener l)
	{
		mTreeGraph.addCallTreeGraphListener(l);
	}

	public void removeCallStructListener(CallStructListener l)
	{
		mTreeGraph.removeCallTreeGraphListener(l);
	}

	// /////////////////////
	// Operation methods //
	// /////////////////////
	CCTGraphNode getGraphNode(PerfDataObject node)
	{
		// Dispatches on the concrete node kind because the tree graph has separate lookups for
		// tree nodes and graph nodes. Any other PerfDataObject yields null, which callers must
		// handle, and the casts expect nodes built by CCTGraphFactory.
		if (node instanceof AbstractDisplayTreeNode)
		{
			// Tree node
			return (CCTGraphNode) mTreeGraph.getGraphNode((AbstractDisplayTreeNode) node);
		}
		else if (node instanceof AbstractCallGraphNode)
		{
			// Graph node
			return (CCTGraphNode) mTreeGraph.getGraphNode((AbstractCallGraphNode) node);
		}
		else
		{
			// Unknown node kind
			return null;
		}
	}

	CallTreeGraphHistory.Operation initOperation()
	{
		// The first call creates the history and starts it with an InitOp; later calls return the
		// current operation, so calling it again keeps the navigation done so far.
		if (mHistory == null)
		{
			// Create the new history tree
			mHistory = new CallTreeGraphHistory(mTreeGraph, this, mDataFactory);
			return mHistory.new InitOp();
		}
		else
		{
			return mHistory.getCurrentOp();
		}
	}

	CallTreeGraphHistory.Operation resetOperation()
	{
		// Resets the graph before building a fresh history, so the new InitOp starts from the
		// unmodified tree and every earlier operation is dropped.
		mTreeGraph.reset();
		mHistory = new CallTreeGraphHistory(mTreeGraph, this, mDataFactory);
		return mHistory.new InitOp();
	}

	CallTreeGraphHistory.Operation pruneOperation(DataObject node)
	{
		// Assertions run only when enabled; without them, a call before initOperation fails with a
		// NullPointerException when mHistory is dereferenced.
		assert mHistory != null;
		return mHistory.new PruneOp(node);
	}

	CallTreeGraphHistory.Operation isolateOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new IsolateOp(node);
	}

	CallTreeGraphHistory.Operation explodeOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new ExplodeOp(node);
	}

	CallTreeGraphHistory.Operation numTopGraphNodesOperation(CallGraphFactory.CallGraphNodeComparator comparator, int numTop)
	{
		assert mHistory != null;
		return mHistory.new NumTopGraphNodesOp(comparator, numTop);
	}

	CallTreeGraphHistory.Operation showThreadsOperation(boolean showThreads)
	{
		assert mHistory != null;
		return mHistory.new ShowHideChildrenOp(showThreads);
	}

	/**
	 * The public operation methods below keep the same precondition as the package-private ones
	 * above: initOperation or resetOperation must already have created the history.
	 */
	public CallTreeGraphHistory.Operation hideParentsOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new HideParentsOp(node);
	}

	public CallTreeGraphHistory.Operation hideChildrenOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new HideChildrenOp(node);
	}

	public CallTreeGraphHistory.Operation showParentsOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new ShowParentsOp(node);
	}

	public CallTreeGraphHistory.Operation showChildrenOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new ShowChildrenOp(node);
	}

	public CallTreeGraphHistory.Operation hideNodeOperation(DataObject node)
	{
		assert mHistory != null;
		return mHistory.new HideNodeOp(node);
	}
}
