/*
 * Starts a traversal of a call tree from the given node.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

public interface TreeWalker
{
	public void walk(CallTreeNode node);
}
