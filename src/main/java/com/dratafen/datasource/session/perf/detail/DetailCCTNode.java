package com.dratafen.datasource.session.perf.detail;

import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.util.tree.DSTreeNode;

/**
 * Interface representing a Calling Context Tree Node for a MethodDetail request.
 * 
 */
public interface DetailCCTNode extends DSTreeNode
{

	/**
	 * Returns the number of calls from the current node's parent to the current node.
	 * 
	 * @return long
	 */
	public long getParentEdgeCalls();

	/**
	 * Returns the cumulative time spent executing the current node.
	 * 
	 * @return long
	 */
	public long getCumulativeTime();

	/**
	 * Returns the method-time spent executing the current node.
	 * 
	 * @return long
	 */
	public long getMethodTime();

	/**
	 * Returns the cumulative time spent executing all descendants of the current node.
	 * 
	 * @return long
	 */
	public long getChildTime();

	/**
	 * Returns the number of calls from current node to all its children.
	 * 
	 * @return long
	 */
	public long getChildEdgeCalls();

	/**
	 * Returns True if the current Node is a parent (to one or more other nodes in the tree).
	 * 
	 * @return boolean
	 */
	public boolean isParent();

	/**
	 * Returns the PerfMethodInfo attached to the current node.
	 * 
	 * @return PerfMethodInfo
	 */
	public PerfMethodInfo getMethodInfo();

}
