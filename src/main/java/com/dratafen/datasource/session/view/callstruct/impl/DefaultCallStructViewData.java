/*
 * Adapts a CallTreeGraph.Changes for display. The nested DefaultCallTreeModel forwards the
 * display-tree changes, DefaultGraphModel forwards the display-graph changes and rows, and the
 * outer class exposes both models plus rows and two description strings. Every getter reads the
 * Changes object on each call rather than storing results. Both model fields start null and are
 * only returned by the getters, so code with access to the protected fields must assign them
 * before use.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;
import com.dratafen.datasource.session.view.callstruct.CallStructViewData;
import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

public class DefaultCallStructViewData implements CallStructViewData
{

	public static class DefaultCallTreeModel implements CallTreeModel
	{
		protected CallTreeGraph.Changes changes;

		public DefaultCallTreeModel(CallTreeGraph.Changes changes)
		{
			this.changes = changes;
		}

		@Override
		public CallTreeModelEvent[] getAddedNodes()
		{
			return changes.getDisplayTreeChanges().getNodesAdded();
		}

		@Override
		public CallTreeModelEvent[] getRemovedNodes()
		{
			return changes.getDisplayTreeChanges().getNodesRemoved();
		}

		@Override
		public CallTreeNode getRoot()
		{
			return changes.getDisplayTreeChanges().getRoot();
		}
	}

	public static class DefaultGraphModel implements CallGraphViewData
	{
		protected CallTreeGraph.Changes changes;

		public DefaultGraphModel(CallTreeGraph.Changes changes)
		{
			this.changes = changes;
		}

		@Override
		public CallGraphEdge[] getAddedEdges()
		{
			return changes.getDisplayGraphChanges().getAddedEdges();
		}

		@Override
		public CallGraphNode[] getAddedNodes()
		{
			return changes.getDisplayGraphChanges().getAddedNodes();
		}

		/**
		 * Depth bounds are fixed at zero, whatever the graph holds.
		 */
		@Override
		public int getMaxDepth()
		{
			return 0;
		}

		@Override
		public int getMinDepth()
		{
			return 0;
		}

		@Override
		public CallGraphEdge[] getRemovedEdges()
		{
			return changes.getDisplayGraphChanges().getRemovedEdges();
		}

		@Override
		public CallGraphNode[] getRemovedNodes()
		{
			return changes.getDisplayGraphChanges().getRemovedNodes();
		}

		/**
		 * The graph model's descriptions are fixed strings; only the outer class's own
		 * descriptions can be set.
		 */
		@Override
		public String getLongDescription()
		{
			return "This should not be displayed";
		}

		@Override
		public DataObject[] getRows()
		{
			return changes.getRows();
		}

		@Override
		public String getShortDescription()
		{
			return "This should not be displayed";
		}
	}

	protected DefaultGraphModel graphModel;
	protected DefaultCallTreeModel treeModel;
	private CallTreeGraph.Changes changes;
	private String longDesc;
	private String shortDesc;

	/**
	 * Starts with placeholder descriptions that the package-private setters below can replace.
	 */
	protected DefaultCallStructViewData(CallTreeGraph.Changes changes)
	{
		this.changes = changes;
		this.longDesc = "Long Description";
		this.shortDesc = "Short Description";
		this.graphModel = null;
		this.treeModel = null;

	}

	/**
	 * Copies only the descriptions from other; the models are not carried over, and the new
	 * Changes replaces the one in other.
	 */
	protected DefaultCallStructViewData(DefaultCallStructViewData other, CallTreeGraph.Changes changes)
	{
		this.changes = changes;
		this.longDesc = other.longDesc;
		this.shortDesc = other.shortDesc;
		this.graphModel = null;
		this.treeModel = null;

	}

	@Override
	public CallGraphViewData getGraphModel()
	{
		return graphModel;
	}

	@Override
	public CallTreeModel getTreeModel()
	{
		return treeModel;
	}

	@Override
	public String getLongDescription()
	{
		return longDesc;
	}

	@Override
	public String getShortDescription()
	{
		return shortDesc;
	}

	@Override
	public DataObject[] getRows()
	{
		return changes.getRows();
	}

	/**
	 * Package-private so other classes in this package can read the Changes this view was built
	 * from.
	 */
	CallTreeGraph.Changes getChanges()
	{
		return changes;
	}

	void setLongDescription(String desc)
	{
		this.longDesc = desc;
	}

	void setShortDescription(String desc)
	{
		this.shortDesc = desc;
	}

}
