/*
 * Receives the events of a graph walk: each node's discovery and finish, and each edge classified
 * as tree, back, or forward/cross, each returning CONTINUE or CANCEL.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

public interface GraphWalkerCallback
{
	public enum GraphWalkerCallbackAction
	{
		CONTINUE, CANCEL
	}

	public GraphWalkerCallbackAction nodeDiscovered(CallGraphNode node);

	public GraphWalkerCallbackAction nodeFinished(CallGraphNode node);

	public GraphWalkerCallbackAction edgeTree(CallGraphEdge edge);

	public GraphWalkerCallbackAction edgeBack(CallGraphEdge edge);

	public GraphWalkerCallbackAction edgeForwardOrCross(CallGraphEdge edge);
}
