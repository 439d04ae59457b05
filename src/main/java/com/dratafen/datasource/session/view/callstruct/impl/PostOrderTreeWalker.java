/*
 * Calls the callback on every node after all of its descendants. One stack holds pending nodes,
 * and parentStack marks nodes whose children are already pushed.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.util.tree.DSTreeNode;

import java.util.ArrayDeque;
import java.util.Deque;

class PostOrderTreeWalker implements TreeWalker
{
	private Deque<CallTreeNode> stack;
	private Deque<CallTreeNode> parentStack;
	private TreeWalkerCallback nodeCallback;

	public PostOrderTreeWalker(TreeWalkerCallback nodeCallback)
	{
		this.nodeCallback = nodeCallback;
		stack = new ArrayDeque<CallTreeNode>();
		parentStack = new ArrayDeque<CallTreeNode>();

	}

	@Override
	public void walk(CallTreeNode node)
	{
		stack.addFirst(node);

		while (!stack.isEmpty())
		{
			node = stack.peekFirst();
			if (node.getChildCount() > 0)
			{
				// A parent found on top a second time, matching parentStack, has all its children
				// done. For R with children A and B the order is B, A, R.
				if (parentStack.peekFirst() != node)
				{
					for (DSTreeNode child : node.getChildren())
					{
						stack.addFirst((CallTreeNode) child);
					}
					parentStack.addFirst(node);
					continue;
				} else
					parentStack.removeFirst();
			}

			node = stack.removeFirst();

			nodeCallback.run(node);

		}
	}

}
