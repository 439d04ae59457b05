package com.dratafen.datasource.session.perf.detail;

import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.view.ViewData;

/**
 * Holds the static data for a method detail request. Contains a DetailViewData.CallContextTreeModel.
 * 
 */
public interface DetailViewData extends ViewData
{

	/**
	 * Returns the parent edge data for the method that created the current view data.
	 * 
	 * @return DetailParentEdgeData[]
	 */
	public DetailParentEdgeData[] getParentEdgeData();

	/**
	 * Returns the aggregate of all parent edges for the current method.
	 * 
	 * @see DetailParentEdgeData
	 * @return DetailParentEdgeData
	 */
	public DetailParentEdgeData getParentEdgeTotals();

	/**
	 * Returns the child edge data for the method that created the current view data.
	 * 
	 * @return DetailChildEdgeData[]
	 */
	public DetailChildEdgeData[] getChildEdgeData();

	/**
	 * Returns the aggregate of all child edges for the current method.
	 * 
	 * @see DetailChildEdgeData
	 * @return DetailChildEdgeData
	 */
	public DetailChildEdgeData getChildEdgeTotals();

	/**
	 * Returns the CallContextTreeModel that backs the current DetailViewData.
	 * 
	 * @return DetailViewData.CallContextTreeModel
	 */
	public CallContextTreeModel getCallContextTreeModel();

	/**
	 * Object that represents the trees created for a particular method. A parent tree and a child
	 * tree can be selected through setParent and setChild.
	 */
	public interface CallContextTreeModel
	{
		/**
		 * Returns the root node for the current tree.
		 * 
		 * @return DetailCCTNode
		 */
		public DetailCCTNode getRoot();

		/**
		 * Returns the parent tree for the given method.
		 * 
		 * @param info method of the node for which to retrieve the call graph.
		 * @return DetailCCTNode
		 */
		@Deprecated
		public DetailCCTNode getTreeForParent(PerfMethodInfo info);

		/**
		 * Returns the child tree for the given method.
		 * 
		 * @param info method of the node for which to retrieve the call graph.
		 * @return DetailCCTNode
		 */
		@Deprecated
		public DetailCCTNode getTreeForChild(PerfMethodInfo info);

		/**
		 * Sets the current parent tree for the current model (DetailViewData).
		 * 
		 * @param info method of the node for which to set this call graph as parent.
		 */
		public void setParent(PerfMethodInfo info);

		/**
		 * Sets the current child tree for the current model (DetailViewData).
		 * 
		 * @param info method of the node for which to set this call graph as child.
		 */
		public void setChild(PerfMethodInfo info);
	}
}
