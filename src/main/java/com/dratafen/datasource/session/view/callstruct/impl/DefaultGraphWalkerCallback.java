/*
 * Implements every graph walk event as a no-op that returns CONTINUE, so a subclass can override
 * just the events it handles and inherit the rest. DepthFirstGraphWalker reports node discovery
 * and finish, and each classified edge, to such a callback.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

public class DefaultGraphWalkerCallback implements GraphWalkerCallback
{
	@Override
	public GraphWalkerCallbackAction edgeBack(CallGraphEdge edge)
	{
		return GraphWalkerCallbackAction.CONTINUE;
	}

	@Override
	public GraphWalkerCallbackAction edgeForwardOrCross(CallGraphEdge edge)
	{
		return GraphWalkerCallbackAction.CONTINUE;
	}

	@Override
	public GraphWalkerCallbackAction edgeTree(CallGraphEdge edge)
	{
		return GraphWalkerCallbackAction.CONTINUE;
	}

	@Override
	public GraphWalkerCallbackAction nodeDiscovered(CallGraphNode node)
	{
		return GraphWalkerCallbackAction.CONTINUE;
	}

	@Override
	public GraphWalkerCallbackAction nodeFinished(CallGraphNode node)
	{
		return GraphWalkerCallbackAction.CONTINUE;
	}
}
