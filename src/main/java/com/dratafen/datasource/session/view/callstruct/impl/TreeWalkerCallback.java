/*
 * Callback run on a node during a tree walk; the returned action lets the walker continue, stop,
 * or skip the node's children.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

public interface TreeWalkerCallback
{
	public enum TreeWalkerCallbackAction
	{
		CONTINUE, CANCEL, SKIP_CHILDREN
	}

	public TreeWalkerCallbackAction run(CallTreeNode node);

	public final static TreeWalkerCallback NULL_CALLBACK = new TreeWalkerCallback()
	{
		@Override
		public TreeWalkerCallbackAction run(CallTreeNode node)
		{
			return TreeWalkerCallbackAction.CONTINUE;
		}
	};
}
