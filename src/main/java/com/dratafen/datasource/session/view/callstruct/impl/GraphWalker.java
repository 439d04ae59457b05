/*
 * Starts a traversal of a call graph from the given node.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

public interface GraphWalker
{
	public void walk(CallGraphNode node);
}
