/*
 * Walks a call tree depth-first without recursion, calling entryCallback when a node is reached
 * and exitCallback once the node and everything below it are done. Entered nodes go on exitStack,
 * separated by one nullNode marker for each child still waiting on entryStack. The exit loop
 * therefore unwinds exactly the nodes whose subtrees are complete and stops at the next marker.
 * The action returned on entry can skip a node's children or cancel the whole walk.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.TreeWalkerCallback.TreeWalkerCallbackAction;
import com.dratafen.datasource.util.tree.DSMutableTreeNode;
import com.dratafen.datasource.util.tree.DSTreeNode;

import java.util.ArrayDeque;
import java.util.Deque;

public class DepthFirstTreeWalker implements TreeWalker
{
	private Deque<CallTreeNode> entryStack = new ArrayDeque<CallTreeNode>();
	private Deque<CallTreeNode> exitStack = new ArrayDeque<CallTreeNode>();
	private TreeWalkerCallback entryCallback;
	private TreeWalkerCallback exitCallback;

	public DepthFirstTreeWalker(TreeWalkerCallback entryCallback, TreeWalkerCallback exitCallback)
	{
		this.entryCallback = entryCallback;
		this.exitCallback = exitCallback;
	}

	/**
	 * Marker compared by identity only; it is never handed to either callback.
	 */
	private static CallTreeNode nullNode = new CallTreeNode()
	{
		@Override
		public String getClassName()
		{
			return "null";
		}

		@Override
		public String getMethodName()
		{
			return null;
		}

		@Override
		public String getSignature()
		{
			return null;
		}

		@Override
		public boolean isIsolatable()
		{
			return false;
		}

		@Override
		public boolean isPrunable()
		{
			return false;
		}

		@Override
		public boolean isExplodable()
		{
			return false;
		}

		@Override
		public boolean isNativeMethod()
		{
			return false;
		}

		@Override
		public void insert(DSMutableTreeNode child, int index)
		{
		}

		@Override
		public void remove(DSMutableTreeNode child)
		{
		}

		@Override
		public void remove(int index)
		{
		}

		@Override
		public DSTreeNode getChildAt(int index)
		{
			return null;
		}

		@Override
		public int getChildCount()
		{
			return -1;
		}

		@Override
		public DSTreeNode[] getChildren()
		{
			return null;
		}

		@Override
		public DSTreeNode getParent()
		{
			return null;
		}

		@Override
		public boolean isLeaf()
		{
			return false;
		}

		@Override
		public String getName()
		{
			return "null";
		}
	};

	@Override
	public void walk(CallTreeNode node)
	{
		entryStack.addFirst(node);
		while (!entryStack.isEmpty())
		{
			node = entryStack.removeFirst();
			exitStack.addFirst(node);
			TreeWalkerCallbackAction action = entryCallback.run(node);
			switch (action)
			{
				case CANCEL:
					// Cancelling drops both stacks, so no exit callback runs for nodes already
					// entered.
					entryStack.clear();
					exitStack.clear();
					return;
				case SKIP_CHILDREN:
					break;
				case CONTINUE:
				default:
					/* add children to entry stack */
					for (DSTreeNode child : node.getChildren())
					{
						// Children are pushed in order, so the last child is visited first: for R
						// with children A and B the calls are enter R, enter B, exit B, enter A,
						// exit A, exit R.
						entryStack.addFirst((CallTreeNode) child);
						exitStack.addFirst(nullNode);
					}
					/* drop the marker of the child visited next */
					if (exitStack.peekFirst() == nullNode)
					{
						exitStack.removeFirst();
						continue;
					}
					else
						break;
			}
			while (!exitStack.isEmpty())
			{
				node = exitStack.removeFirst();
				if (node == nullNode)
					break;
				exitCallback.run(node);
			}
		}
	}
}
