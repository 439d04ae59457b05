/*
 * Writes a call tree as a text table through a depth-first walk: a header naming the columns with
 * the timer name, one line per node, then "End tree" and a blank line. The entry callback numbers
 * each node, prints it with its parent's number and a dash indent, then pushes it and deepens the
 * indent. The exit callback pops the node and undoes the depth. The counter, stack and depth
 * belong to the instance and print does not reset them, so a second print continues numbering from
 * the first.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.cct.CCTTreeNode;
import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.session.view.callstruct.impl.DepthFirstTreeWalker;
import com.dratafen.datasource.session.view.callstruct.impl.TreeWalker;
import com.dratafen.datasource.session.view.callstruct.impl.TreeWalkerCallback;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;

public class DisplayTreeDumper {
	/**
	 * Holds a CCTTreeNode and its index relative to other CCTTreeNodes.
	 */
	private class IndexedNode {
		int index;
		CCTTreeNode node;
		
		public IndexedNode(int index, CCTTreeNode node) {
			this.index = index;
			this.node = node;
		}
	}
	
	/**
	 * Starts at 1 so the root line is indented with one dash.
	 */
	private int depth = 1;
	private String dashes = "-----------------------------------------------------------------------------";
	private PrintWriter writer;
	private Deque<IndexedNode> stack;
	private int nodeId;
	
	
	private int nextId() {
		return nodeId++;
	}
	
	public DisplayTreeDumper(PrintWriter writer) {
		stack = new ArrayDeque<IndexedNode>();
		nodeId = 0;
		this.writer = writer;
	}
	
	TreeWalkerCallback entry = new TreeWalkerCallback() {
		public TreeWalkerCallbackAction run(CallTreeNode n) {
			// Any node that is not a CCTTreeNode stops the walk by returning CANCEL.
			if(!(n instanceof CCTTreeNode)) return TreeWalkerCallbackAction.CANCEL;
			CCTTreeNode node = (CCTTreeNode)n;
			// The top of the stack is the nearest open ancestor; the root, with an empty stack,
			// gets -1 as its parent index.
			int parentIndex = stack.isEmpty() ? -1 : stack.peek().index;
			int currentIndex = DisplayTreeDumper.this.nextId();
			stack.push(new IndexedNode(currentIndex, node));
			
			PerfData data = node.getMethodData();
			PerfMethodInfo nodeInfo = node.getMethodInfo();
			// The column order here must match the header written in print.
			writer.print(indent(depth) + " ");
			writer.print(nodeInfo.getId() + " ");
			writer.print(node.getNodeType().getDumpCode() + " ");
			writer.print(nodeInfo.getInstrumentationDetail().getDumpCode() + " ");
			writer.print(data.getNumCalls() + " ");
			writer.print(data.getNumCatches() + " ");
			writer.print(data.getNumExceptionExits() + " ");
			writer.print(data.getCumulativeTime() + " ");
			writer.print(data.getMethodTime() + " ");
			writer.print(parentIndex + " ");
			writer.print(currentIndex + " ");
			writer.print(nodeInfo.getNameWithClass(true));
			writer.println();
			writer.flush();
			// Raised after the line is printed, so the children get one more dash than this node.
			++DisplayTreeDumper.this.depth;
			return TreeWalkerCallbackAction.CONTINUE;
		}
	};
	
	TreeWalkerCallback exit = new TreeWalkerCallback() {
		public TreeWalkerCallbackAction run(CallTreeNode n) {
			// Removes the node pushed by entry; this relies on the walker calling exit once for
			// each entry.
			stack.pop();
			--DisplayTreeDumper.this.depth;
			return TreeWalkerCallbackAction.CONTINUE;
		}
	};
	
	public void print(CallTreeNode root, String timerName) {
		TreeWalker treeWalker = new DepthFirstTreeWalker(entry, exit);
		StringBuffer fmt = new StringBuffer();
		fmt.append("Start tree depth dratafen_id type detail calls catches ex_exits");
		fmt.append(" cml_");
		fmt.append(timerName);
		fmt.append(" self_");
		fmt.append(timerName);
		fmt.append(" parent node name");
		writer.println(fmt.toString());
		writer.flush();		
		treeWalker.walk(root);
		writer.println("End tree");
		writer.flush();
		writer.println("");
		writer.flush();
	}
	
	/**
	 * Returns the first depth dashes. The string starts at 77 characters and grows by 10 once
	 * depth + 1 exceeds its length. Because depth rises by one per level, that growth keeps the
	 * string long enough.
	 */
	private String indent(int depth) {
		if(depth + 1 > dashes.length()) dashes += "----------";
		return dashes.substring(0, depth);
	}
}
