/*
 * Walks a call graph depth-first without recursion. It colors nodes white (unseen), gray (on the
 * current path) or black (finished), and reports each edge to the callback as tree, back, or
 * forward/cross. With reverseEdges set, it follows in-edges and treats an edge's from node as its
 * target. Colors persist across walk calls, so walking from several start nodes visits each node
 * once.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class DepthFirstGraphWalker implements GraphWalker
{
	private enum GraphNodeColor
	{
		WHITE, GRAY, BLACK
	}

	private class NodeInfo
	{
		public CallGraphNode node;
		public CallGraphEdge[] edges;
		/**
		 * Index of the next edge to examine, so a node pushed back on the stack resumes where it
		 * stopped.
		 */
		public int currEdgeIndex;

		public NodeInfo(CallGraphNode node)
		{
			this.node = node;
			CallGraphEdge[] edges;
			if (DepthFirstGraphWalker.this.reverseEdges)
				edges = node.getInEdges();
			else
				edges = node.getOutEdges();
			this.edges = edges;
			currEdgeIndex = 0;
		}
	}

	private Deque<NodeInfo> stack;
	private Map<CallGraphNode, GraphNodeColor> color;
	private GraphWalkerCallback callback;
	private boolean reverseEdges;

	public DepthFirstGraphWalker(GraphWalkerCallback callback,
			Map<AbstractCallGraphNode, AbstractCallGraphNode> graphNodes, boolean reverseEdges)
	{
		this.callback = callback;
		this.stack = new ArrayDeque<NodeInfo>();
		this.color = new HashMap<CallGraphNode, GraphNodeColor>();
		this.reverseEdges = reverseEdges;

		// Only the map's values get colors. A start node outside them reads null, which is not
		// white, so walk returns at once.
		for (Map.Entry<AbstractCallGraphNode, AbstractCallGraphNode> entry : graphNodes.entrySet())
			this.color.put(entry.getValue(), GraphNodeColor.WHITE);
	}

	@Override
	public void walk(CallGraphNode node)
	{
		if (color.get(node) != GraphNodeColor.WHITE)
			return;

		/* v <- node */
		NodeInfo nInfo = new NodeInfo(node);
		/* discover node */
		color.put(nInfo.node, GraphNodeColor.GRAY);
		stack.push(nInfo);
		callback.nodeDiscovered(nInfo.node);
		while (!stack.isEmpty())
		{
			/* v <- pop from stack */
			nInfo = stack.pop();
			while (nInfo.currEdgeIndex < nInfo.edges.length)
			{
				/* u = (v, w) */
				CallGraphEdge edge = nInfo.edges[nInfo.currEdgeIndex];
				/* w */
				CallGraphNode to = getToNode(edge);
				assert (color.containsKey(to));
				switch (color.get(to))
				{
					/* tree edge */
					case WHITE:
						/* discover edge */
						callback.edgeTree(edge);
						// The index advances before v is pushed, so the edge is not revisited when
						// v is popped; the loop then goes on with w's edges without pushing w. For
						// A->B, A->C, B->C: tree A->B, tree B->C, finish C, finish B, forward
						// A->C, finish A.
						nInfo.currEdgeIndex++;
						/* push v onto stack */
						stack.push(nInfo);
						/* v <- w */
						nInfo = new NodeInfo(to);
						color.put(nInfo.node, GraphNodeColor.GRAY);
						callback.nodeDiscovered(nInfo.node);
						break;
					/* backedge */
					case GRAY:
						callback.edgeBack(edge);
						nInfo.currEdgeIndex++;
						break;
					/* forward or cross edge */
					/* (v,w) for all other edges */
					case BLACK:
						callback.edgeForwardOrCross(edge);
						nInfo.currEdgeIndex++;
						break;
					default:

						assert (false);
						break;

				}
			}
			/* finish node */
			color.put(nInfo.node, GraphNodeColor.BLACK);
			callback.nodeFinished(nInfo.node);
		}
	}

	private CallGraphNode getToNode(CallGraphEdge edge)
	{
		if (reverseEdges)
			return edge.from();
		return edge.to();
	}
}
