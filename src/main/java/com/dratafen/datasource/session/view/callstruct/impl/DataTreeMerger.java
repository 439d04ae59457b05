/*
 * Merges one call tree into another by walking the source depth-first while keeping a cursor,
 * destParent, into the destination. When the walk enters a source node, the merge callback looks
 * for an equal node among the current destination candidates. A match has its data merged and
 * becomes the cursor; an unmatched node is attached under the cursor and its children are skipped.
 * When the walk leaves a node, the backtrack callback moves the cursor up one level. The cursor
 * lives in static fields shared by both callbacks and the single walker, so calls must not
 * overlap.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataTreeMerger
{
	/**
	 * Destination nodes that the next entered source node is compared against, normally the
	 * cursor's children.
	 */
	private static List<AbstractDataTreeNode> nodes;
	private static AbstractDataTreeNode destParent;

	private static TreeWalkerCallback merge = new TreeWalkerCallback()
	{
		@Override
		public TreeWalkerCallbackAction run(CallTreeNode srcNode)
		{
			for (AbstractDataTreeNode destNode : DataTreeMerger.nodes)
				if (srcNode.equals(destNode))
				{
					/* MERGE */
					destNode.adjustData((AbstractDataTreeNode) srcNode, DataAdjustment.MERGE);
					DataTreeMerger.nodes = Arrays.asList(destNode.getChildren());
					DataTreeMerger.destParent = destNode;
					return TreeWalkerCallbackAction.CONTINUE;
				}
			/* APPEND */
			DataTreeMerger.destParent.add((AbstractDataTreeNode) srcNode);
			return TreeWalkerCallbackAction.SKIP_CHILDREN;

		}
	};

	private static TreeWalkerCallback backtrack = new TreeWalkerCallback()
	{
		@Override
		public TreeWalkerCallbackAction run(CallTreeNode node)
		{
			// At the destination root there is no level above, so the root itself becomes the only
			// candidate.
			if (DataTreeMerger.destParent.getParent() == null)
			{
				List<AbstractDataTreeNode> destList = new ArrayList<AbstractDataTreeNode>();
				destList.add(DataTreeMerger.destParent);
				DataTreeMerger.nodes = destList;
				return TreeWalkerCallbackAction.CONTINUE;
			}
			DataTreeMerger.destParent = DataTreeMerger.destParent.getParent();
			DataTreeMerger.nodes = Arrays.asList(DataTreeMerger.destParent.getChildren());
			return TreeWalkerCallbackAction.CONTINUE;
		}
	};

	private static TreeWalker walker = new DepthFirstTreeWalker(merge, backtrack);

	public static void merge(AbstractDataTreeNode dest, AbstractDataTreeNode src)
	{
		assert (src.equals(dest)) : "DataTreeMerger: src node must equal dest node";

		List<AbstractDataTreeNode> destList = new ArrayList<AbstractDataTreeNode>(1);
		destList.add(dest);
		nodes = destList;
		destParent = null;
		walker.walk(src);
		nodes = null;
		destParent = null;
	}

	public static void forceMerge(AbstractDataTreeNode dest, AbstractDataTreeNode src)
	{
		dest.adjustData(src, DataAdjustment.MERGE);
		// The candidate list is copied once before the loop, and the cursor is reset for each
		// child because backtracking moves it while a walk runs.
		List<AbstractDataTreeNode> destList = new ArrayList<AbstractDataTreeNode>(dest.getChildCount());
		destList.addAll(Arrays.asList(dest.getChildren()));

		for (AbstractDataTreeNode srcChild : src.getChildren())
		{
			nodes = destList;
			destParent = dest;
			walker.walk(srcChild);
		}
		nodes = null;
		destParent = null;
	}

	public static void forceMergeChild(AbstractDataTreeNode dest, AbstractDataTreeNode src)
	{
		List<AbstractDataTreeNode> destList = new ArrayList<AbstractDataTreeNode>(dest.getChildCount());
		destList.addAll(Arrays.asList(dest.getChildren()));

		for (AbstractDataTreeNode srcChild : src.getChildren())
		{
			nodes = destList;
			destParent = dest;
			walker.walk(srcChild);
		}
		nodes = null;
		destParent = null;
	}
}
