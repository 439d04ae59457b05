/*
 * Builds and edits a tree of the objects that refer, directly or through chains, to one starting
 * heap instance, so a user can trace why it stays reachable. LDConfig holds a Data object and
 * hands out LDTask objects, each wrapping one LDOperation (Init, Remove, Restore or
 * NextInteresting) that runs under the session lock. Init must run first: it creates the Root and
 * its first level of RfrNode children, and later operations and most Data methods rely on that
 * root. RfrNode children are built lazily from the live referrer graph. Removing or restoring an
 * edge changes that graph, recomputes whether a path to a GC root remains and resets any running
 * search.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.HeapEdge;
import com.dratafen.datasource.session.md.graph.EdgeType;
import com.dratafen.datasource.session.md.graph.LeakDoctorConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorData;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.md.graph.ReferrerNode;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Category;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

class LDConfig implements LeakDoctorConfig {

	private final InstanceAccess mIA;
	private Data mData;

	/**
	 * When no category is given the user-class set stays empty, so no edge is ever flagged as
	 * crossing into user code.
	 */
	LDConfig(InstanceAccess ia, Category cat, long instance) {
		mIA = ia;
		final TLongHashSet userClasses;
		if (cat != null) {
			long[] matches = mIA.classes().matchClasses(cat.getMatcher());
			userClasses = new TLongHashSet(matches, Hashing.longHashingStrategy());
		}
		else {
			userClasses = new TLongHashSet();
		}
		mData = new Data(mIA, instance, userClasses);
	}

	Data getData() {
		return mData;
	}

	@Override public DataObject getStartingInstance() {
		return mData.getInstance();
	}

	private LDConfig self() {
		return this;
	}

	/**
	 * The call chain from evaluate through execute to exec runs the subclass body. getConfig
	 * returns the enclosing LDConfig instance through self().
	 */
	abstract class LDOperation {
		LDConfig getConfig() {
			return self();
		}
		void evaluate(TaskUpdate updater) {
			execute(updater);
		}
		private void execute(TaskUpdate updater) {
			exec(updater);
		}
		protected abstract void exec(TaskUpdate updater);
		abstract boolean supportsCancel();
		abstract void cancelled();
	}

	private class Init extends LDOperation {

		@Override protected void exec(TaskUpdate updater) {

			ArrayList<RfrNode> rfrs = new ArrayList<>();
			final long id = mData.getInstanceID();

			synchronized (mIA.getSessionLock()) {
				// The progress maximum and expected update count both equal the number of direct
				// referrers, and the loop below sends one update per referrer.
				int updates = mData.mRfrGraph.getRfrCount(id);
				updater.setMax(updates);
				updater.setExpectedUpdates(updates);

				long classID = mIA.records().getRecordClassID(id);
				// The root label is the class name followed by the instance id in hex, for example
				// an id of 255 gives "0xff".
				String name = mIA.classes().getClassName(classID)+" 0x"+Long.toHexString(id);
				Root root = new Root(name, id);

				for (HeapEdge rfr : mData.mRfrGraph.getRfrs(id)) {
					// Each first-level node starts with an ancestor set holding only the start
					// instance, so an instance that refers to itself is marked circular and is not
					// expanded.
					rfrs.add(new RfrNode(mData, new TLongHashSet(new long[] { id }), root, rfr));
					updater.update();
				}
				prioritize(rfrs);
				// The children must be set before setRoot, which reads them to choose the initial
				// focus.
				root.setChildren(rfrs);
				mData.setRoot(root);
				updater.finishExpectedUpdates();
			}
		}

		@Override boolean supportsCancel() {
			return true;
		}
		@Override void cancelled() { }

	}

	LDTask init() {
		Init init = new Init();
		return new LDTask(init);
	}

	private class Remove extends LDOperation {
		private final RfrNode mNode;
		Remove(RfrNode node) {
			mNode = node;
		}
		@Override protected void exec(TaskUpdate updater) {
			synchronized (mIA.getSessionLock()) {
				mData.remove(mNode);
			}
		}
		@Override boolean supportsCancel() {
			return false;
		}
		@Override
		void cancelled() { }
	}

	LDTask remove(ReferrerNode node) {
		Remove removeEdge = new Remove((RfrNode) node);
		return new LDTask(removeEdge);
	}

	private class Restore extends LDOperation {
		private final RfrNode mNode;
		Restore(RfrNode node) {
			mNode = node;
		}
		@Override protected void exec(TaskUpdate updater) {
			synchronized (mIA.getSessionLock()) {
				mData.restore(mNode);
			}
		}
		@Override boolean supportsCancel() {
			return false;
		}
		@Override void cancelled() { }
	}

	LDTask restore(ReferrerNode node) {
		Restore restoreEdge = new Restore((RfrNode) node);
		return new LDTask(restoreEdge);
	}

	private class NextInteresting extends LDOperation {
		private final ReferrerNode mSearchStart;
		NextInteresting(ReferrerNode node) {
			mSearchStart = node;
		}
		@Override protected void exec(TaskUpdate updater) {
			synchronized (mIA.getSessionLock()) {
				BreadthFirstSearch search = mData.getSearch();
				// The search is reused only when the same node object is asked again; remove and
				// restore clear it, so after an edit the search starts over from the given node.
				if (search == null || search.getStart() != mSearchStart) {
					search = new BreadthFirstSearch(mSearchStart);
					mData.setSearch(search);
				}
				mData.setFocus(search.next());
			}
		}
		@Override boolean supportsCancel() {
			return false;
		}
		@Override void cancelled() { }
	}

	LDTask nextInteresting(ReferrerNode node) {
		NextInteresting nextInteresting = new NextInteresting(node);
		return new LDTask(nextInteresting);
	}

	/**
	 * Walks the tree one depth level at a time and returns, one per call, each node that has
	 * comments. mToFollow holds the current level and mStopIndex the position of the last node
	 * returned in it.
	 */
	private static class BreadthFirstSearch {
		private final ReferrerNode mStart;
		private int mStopIndex;
		private ArrayList<ReferrerNode> mToFollow;

		BreadthFirstSearch(ReferrerNode start) {
			mStart = start;
			mToFollow = new ArrayList<>();
			for (ReferrerNode node : mStart.getChildren()) {
				mToFollow.add(node);
			}
			mStopIndex = -1;
		}

		ReferrerNode getStart() {
			return mStart;
		}

		ReferrerNode next() {
			while (mToFollow.size() > 0) {

				// Scanning resumes just after the last hit. For a level [a, b, c] where only b has
				// comments, the first call returns b with mStopIndex 1, and the next call starts
				// at c.
				for (int i = mStopIndex + 1; i < mToFollow.size(); i++) {
					ReferrerNode peer = mToFollow.get(i);
					if (peer.hasComments()) {
						mStopIndex = i;
						return peer;
					}
				}

				// When the level has no further hits, the next level is built from every node's
				// children; getChildren may expand nodes that were not built yet. The search ends
				// with null once a level comes out empty.
				ArrayList<ReferrerNode> prevDepth = mToFollow;
				mToFollow = new ArrayList<>();
				for (ReferrerNode rfr : prevDepth) {
					RfrNode r = (RfrNode) rfr;
					for (ReferrerNode child : r.getChildren()) {
						mToFollow.add(child);
					}
				}
				mStopIndex = -1;
			}
			return null;
		}

	}

	/**
	 * Runs one LDOperation as a task and uses itself as the progress updater. Cancellation is
	 * allowed only when the operation says it supports it.
	 */
	static class LDTask extends AbstractTask implements LeakDoctorSession {

		private LDOperation mOp;

		LDTask(LDOperation op) {
			super(op.supportsCancel());
			mOp = op;
		}

		LDConfig getConfig() {
			return mOp.getConfig();
		}

		@Override public LeakDoctorData getData() {
			return mOp.getConfig().getData();
		}

		@Override public void dispose() {
		}

		@Override
		public void process() {
			// A cancelled operation gets its cancelled callback and the task is not marked
			// complete.
			try {
				mOp.evaluate(this);
				setComplete();
			}
			catch (TaskCancelled t) {
				mOp.cancelled();
			}
		}

	}

	/**
	 * Shared state for one session: the referrer graph with its removed edges, the tree root, the
	 * removed nodes, the current focus and any running search. Callers hold the session lock while
	 * changing it.
	 */
	static class Data implements LeakDoctorData {

		private final InstanceAccess mIA;
		private final GraphInspector.ReferrerExplorer mRfrGraph;
		private final long mStartID;
		private final TLongHashSet mUserClasses;

		private Root mRoot;
		private BreadthFirstSearch mSearch;
		private Collection<RfrNode> mRemovedNodes;
		private ReferrerNode mFocus;
		private boolean mPinned;
		private boolean mHasRoots;

		Data(InstanceAccess ia, long start, TLongHashSet userClasses) {
			mIA = ia;
			mStartID = start;
			mRoot = null;
			mSearch = null;
			mFocus = null;
			mUserClasses = userClasses;
			mRfrGraph = mIA.graph().referrerExplorer();
			mRemovedNodes = new ArrayList<>();
			// Starts as pinned before any edge is removed; remove and restore recompute it.
			mPinned = true;
			mHasRoots = mIA.records().hasRoots();
		}

		InstanceAccess getIA() {
			return mIA;
		}

		boolean isUserClass(long id) {
			return mUserClasses.contains(id);
		}

		long getInstanceID() {
			return mStartID;
		}

		@Override public Root getInstance() {
			return mRoot;
		}

		void setRoot(Root root) {
			mRoot = root;
			// A precondition is that setChildren was already called on the root. Focus goes to the
			// first child after sorting, or to the root itself when nothing refers to it.
			if (mRoot.mChildren.size() > 0) {
				mFocus = mRoot.mChildren.get(0);
			}
			else {
				mFocus = mRoot;
			}
		}

		BreadthFirstSearch getSearch() {
			return mSearch;
		}

		void setSearch(BreadthFirstSearch search) {
			mSearch = search;
		}

		void setFocus(ReferrerNode node) {
			mFocus = node;
		}

		/**
		 * Lists only nodes that are already built, because it reads the cached children() list
		 * rather than calling getChildren. Popping from the end places each subtree right after
		 * its node, and siblings come out last-first.
		 */
		@Override public ReferrerNode[] getRows() {
			ArrayList<ReferrerNode> mList = new ArrayList<>();
			List<ReferrerNode> toAdd = new ArrayList<>();

			toAdd.add(mRoot);

			while (toAdd.size() > 0) {
				ReferrerNode node = toAdd.remove(toAdd.size() - 1); // this order emulates standard DFS
				mList.add(node);
				if (node instanceof RfrNode) {
					Collection<RfrNode> children = ((RfrNode) node).children();
					toAdd.addAll(children);
				}
				else if (node instanceof Root) {
					toAdd.addAll(((Root) node).mChildren);
				}
			}
			return mList.toArray(new ReferrerNode[mList.size()]);
		}

		/**
		 * Follows parent links up from the focus and then pops the stack, so the path runs from
		 * the root down to the focused node. Returns null when there is no focus.
		 */
		@Override public ReferrerNode[] getSuggestedFocusPath() {
			Stack<ReferrerNode> stack = new Stack<>();
			ReferrerNode node = mFocus;
			while (node != null) {
				stack.push(node);
				node = node.getParent();
			}
			if (stack.size() == 0) {
				return null;
			}
			ReferrerNode[] path = new ReferrerNode[stack.size()];
			for (int i = 0; i < path.length; i++) {
				path[i] = stack.pop();
			}
			return path;
		}

		void remove(RfrNode node) {
			// The tree is about to change, so any search in progress is dropped.
			mSearch = null;
			ReferrerNode parent = node.getParent();
			if (parent instanceof RfrNode) {
				RfrNode r = (RfrNode) parent;
				boolean success = r.mRfrs.remove(node);
				assert success;
			}
			else if (parent instanceof Root) {
				Root r = (Root) parent;
				boolean success = r.mChildren.remove(node);
				assert success;
			}
			mRemovedNodes.add(node);
			// Clearing the children makes their count differ from the live referrer count, so a
			// later getChildren rebuilds them.
			node.children().clear();
			if (parent instanceof RfrNode) {
				// Focus moves to the parent, but when the parent is the root the focus is cleared.
				mFocus = parent;
			}
			else {
				mFocus = null;
			}
			mRfrGraph.remove(node.edge());
			// The instance stays pinned as long as at least one path to a root still exists once
			// this edge is gone.
			long[] pathToRoot = mRfrGraph.firstPathToRoot(mStartID);
			mPinned = pathToRoot.length > 0;
		}

		void restore(RfrNode node) {
			mSearch = null;
			boolean success = mRemovedNodes.remove(node);
			assert success : "Node "+node.getName()+" not among those removed.";
			{
				ReferrerNode parent = node.getParent();
				if (parent instanceof RfrNode) {
					RfrNode r = (RfrNode) parent;
					r.mRfrs.add(node);
					// The reinserted node is sorted back into rank order among its siblings.
					prioritize(r.mRfrs);
				}
				else if (parent instanceof Root) {
					Root r = (Root) parent;
					r.mChildren.add(node);
					prioritize(r.mChildren);
				}

				mFocus = node;
				parent = node.getParent();
				// If any ancestor is itself among the removed nodes, the restored node is not
				// reachable in the tree, so the focus is cleared. This check relies on
				// RfrNode.equals.
				while (parent != null) {
					if (mRemovedNodes.contains(parent)) {
						mFocus = null;
						break;
					}
					parent = parent.getParent();
				}

			}
			mRfrGraph.restore(node.edge());
			long[] pathToRoot = mRfrGraph.firstPathToRoot(mStartID);
			mPinned = pathToRoot.length > 0;
		}

		@Override public boolean isPinned() {
			return mPinned;
		}

		@Override public boolean hasRoots() {
			return mHasRoots;
		}

		@Override public ReferrerNode[] getRemovedEdges() {
			return mRemovedNodes.toArray(new ReferrerNode[mRemovedNodes.size()]);
		}

		@Override public String getShortDescription() {
			return mRoot.mName;
		}

		@Override public String getLongDescription() {
			return mRoot.mName;
		}

	}

	/**
	 * The top of the tree, standing for the starting instance. It has no edge, no parent and no
	 * comments, and its child-related methods need setChildren to have been called.
	 */
	static class Root implements ReferrerNode {

		private final String mName;
		private final long mID;
		private List<RfrNode> mChildren;

		Root(String name, long id) {
			mName = name;
			mID = id;
		}

		void setChildren(List<RfrNode> children) {
			mChildren = children;
		}

		long getID() {
			return mID;
		}

		@Override public ReferrerNode getParent() {
			return null;
		}

		@Override public boolean isLeaf() {
			return mChildren.size() == 0;
		}

		@Override public ReferrerNode getChildAt(int index) {
			return mChildren.get(index);
		}

		@Override public ReferrerNode[] getChildren() {
			return mChildren.toArray(new ReferrerNode[mChildren.size()]);
		}

		@Override public int getChildCount() {
			return mChildren.size();
		}

		@Override public EdgeType getType() {
			return EdgeType.UNKNOWN;
		}

		@Override public String getReferrerName() {
			return "";
		}

		@Override public Comment[] getComments() {
			return new Comment[0];
		}

		@Override public boolean hasComments() {
			return false;
		}

		@Override public Comment getComment() {
			return null;
		}

		@Override public boolean hasComment() {
			return hasComments();
		}

		@Override public int getDepth() {
			return 0;
		}

		@Override
		public DataObject getReferencedInstance() {
			return null;
		}

		@Override
		public DataObject getReferringInstance() {
			return null;
		}

		@Override public String getName() {
			return mName;
		}

		@Override public boolean isCircularReference() {
			return false;
		}

	}

	/**
	 * One referrer edge in the tree. Its name comes from the referring record, and its children
	 * are the referrers of that record, built on demand.
	 */
	class RfrNode implements ReferrerNode {

		private final Data mData;
		private final ReferrerNode mParent;
		private String mName;
		private String mRfrName;
		private final HeapEdge mEdge;
		/**
		 * True when the referring record already appears higher on this branch. Such a node
		 * reports no children and is never expanded, which stops endless cycles.
		 */
		private final boolean mInTreeAsParent; // Circular reference check
		private final List<RfrNode> mRfrs;

		/**
		 * @param parents Pass empty set if no ancestors.
		 */
		RfrNode(Data data, TLongHashSet parents, ReferrerNode parent, HeapEdge edge) {
			mData = data;
			mParent = parent;
			mEdge = edge;

			mInTreeAsParent = parents.contains(mEdge.from());
			InstanceAccess ia = mData.getIA();
			synchronized (ia.getSessionLock()) {
				mName = ia.getRecordName(edge.from());
				mRfrName = ia.getEdgeName(edge);
				mRfrs = new ArrayList<>(mInTreeAsParent ? 0 : mData.mRfrGraph.getRfrCount(mEdge.from()));
			}
		}

		Collection<RfrNode> children() {
			return mRfrs;
		}

		InstanceAccess instanceAccess() {
			return mData.getIA();
		}

		HeapEdge edge() {
			return mEdge;
		}

		@Override public EdgeType getType() {
			assert EdgeType.get(mEdge.getKind()) != null : "No edge type for: "+mEdge.getKind();
			return EdgeType.get(mEdge.getKind());
		}

		@Override public String getName() {
			return mName;
		}

		@Override public String getReferrerName() {
			return mRfrName;
		}

		private boolean isUseCaseBoundary() {
			long from = mEdge.from();
			long to = mEdge.to();
			InstanceAccess ia = mData.getIA();
			RecordInspector r = ia.records();
			synchronized (ia.getSessionLock()) {
				// True when exactly one end of the edge lies inside the use case.
				return r.inUseCase(from) != r.inUseCase(to);
			}
		}

		private boolean isUserCodeBoundary() {
			long from = mEdge.from();
			long to = mEdge.to();
			InstanceAccess ia = mData.getIA();
			RecordInspector r = ia.records();
			long fromClass;
			long toClass;
			synchronized (ia.getSessionLock()) {
				fromClass = r.getRecordClassID(from);
				toClass = r.getRecordClassID(to);
			}
			// True when exactly one end's class is in the user-class set.
			return mData.isUserClass(fromClass) != mData.isUserClass(toClass);
		}

		private boolean isRoot() {
			EdgeType type = EdgeType.get(mEdge.getKind());
			// Kinds 0x15 to 0x1b count as root edges. These same kinds get the top ranks, 11 to
			// 17, in rank.
			switch (mEdge.getKind()) {
			case 0x15:
			case 0x16:
			case 0x17:
			case 0x18:
			case 0x19:
			case 0x1a:
			case 0x1b:
				return true;
			}
			return false;
		}

		private boolean isStatic() {
			int type = mEdge.getKind();
			return type == 0x08;
		}

		@Override public boolean hasComment() {
			return hasComments(); // The order of the Comments is irrelevant here
		}

		@Override public Comment getComment() {
			// Call this only when hasComments is true; otherwise indexing the empty array throws.
			return getComments()[0];
		}

		/**
		 * Comments are gathered in a fixed order: root, use case boundary, user code boundary,
		 * then static.
		 */
		@Override public Comment[] getComments() {
			List<Comment> comments = new ArrayList<>();
			if (isRoot()) {
				comments.add(Comment.FROM_ROOT);
			}
			if (isUseCaseBoundary()) {
				comments.add(Comment.USECASE_BOUNDARY);
			}
			if (isUserCodeBoundary()) {
				comments.add(Comment.FROM_MY_CODE);
			}
			if (isStatic()) {
				comments.add(Comment.FROM_CLASS);
			}
			return comments.toArray(new Comment[comments.size()]);
		}

		@Override public boolean hasComments() {
			// The cheap kind checks come first, and the checks that take the lock run only when
			// those fail.
			return isStatic() || isRoot() || isUseCaseBoundary() || isUserCodeBoundary();
		}

		@Override public RfrNode[] getChildren() {
			if (!mInTreeAsParent) {
				synchronized (mData.getIA().getSessionLock()) {
					// The cache is rebuilt whenever its size differs from the live referrer count,
					// for example after a removal or restore changed the graph.
					if (mData.mRfrGraph.getRfrCount(mEdge.from()) != mRfrs.size()) {
						mRfrs.clear();
						// Collects the root id and every ancestor's referrer so that new children
						// can tell whether they close a cycle.
						TLongHashSet parents = new TLongHashSet(Hashing.longHashingStrategy());
						ReferrerNode parent = this;
						while (parent != null) {
							if (parent instanceof Root) {
								parents.add(((Root) parent).mID);
							}
							else if (parent instanceof RfrNode) {
								parents.add(((RfrNode) parent).mEdge.from());
							}
							parent = parent.getParent();
						}
						for (HeapEdge rfr : mData.mRfrGraph.getRfrs(mEdge.from())) {
							mRfrs.add(new RfrNode(mData, parents, this, rfr));
						}
						prioritize(mRfrs);
					}
				}
			}
			return mRfrs.toArray(new RfrNode[mRfrs.size()]);
		}

		/**
		 * Counts this node and each ancestor including the root, so a direct child of the root
		 * gets 2, while Root itself returns 0.
		 */
		@Override public int getDepth() {
			int depth = 0;
			ReferrerNode node = this;
			while (node != null) {
				depth++;
				node = node.getParent();
			}
			return depth;
		}

		@Override public int getChildCount() {
			// Reads the live count without building children, so it can differ from the cached
			// list until getChildren runs.
			if (mInTreeAsParent) {
				return 0;
			}
			synchronized (mData.getIA().getSessionLock()) {
				return mData.mRfrGraph.getRfrCount(mEdge.from());
			}
		}

		@Override public RfrNode getChildAt(int index) {
			if (mRfrs.size() == 0) {
				getChildren();
			}
			return mRfrs.get(index);
		}

		@Override public ReferrerNode getParent() {
			return mParent;
		}

		@Override public boolean isLeaf() {
			return getChildCount() == 0;
		}

		/**
		 * Uses from, to and index. Nodes that are equal share these values, so equal nodes always
		 * get equal hashes.
		 */
		@Override public int hashCode() {
			int hash = Hashing.oneAtATime(mEdge.from());
			hash = Hashing.oneAtATime(hash + mEdge.to());
			hash = Hashing.oneAtATime(hash + mEdge.getIndex());
			return hash;
		}

		@Override public boolean equals(Object o) {
			if (!(o instanceof RfrNode)) {
				return false;
			}
			RfrNode n = (RfrNode) o;
			// Equality also needs the same Data and the same parent object, so the same edge
			// reached along two different branches gives two distinct nodes.
			if (n.mData != mData) {
				return false;
			}
			if (n.mParent != mParent) {
				return false;
			}
			if (n.mEdge.from() != mEdge.from()) {
				return false;
			}
			if (n.mEdge.to() != mEdge.to()) {
				return false;
			}
			if (n.mEdge.getKind() != mEdge.getKind()) {
				return false;
			}
			if (n.mEdge.getIndex() != mEdge.getIndex()) {
				return false;
			}
			return true;
		}

		private DataObject instance(long id) {
			// Builds a one-instance graph for the id and takes its single row.
			return new InstanceGraph(mData.getIA(), new long[] { id }, true).getData().getRows()[0];
		}

		@Override public DataObject getReferringInstance() {
			return instance(mEdge.from());
		}

		@Override public DataObject getReferencedInstance() {
			return instance(mEdge.to());
		}

		@Override public boolean isCircularReference() {
			return mInTreeAsParent;
		}

	}

	/**
	 * Maps an edge kind to a sort rank; any kind not listed gets 0. Lower ranks sort first, so
	 * 0x06 (rank 1) comes before 0x08 (rank 10).
	 */
	private static int rank(int jvmtiRefType) {
		switch (jvmtiRefType) {
		case 0x01: return 6;
		case 0x02: return 9;
		case 0x03: return 8;
		case 0x04: return 7;
		case 0x05: return 2;
		case 0x06: return 1;
		case 0x07: return 4;
		case 0x08: return 10;
		case 0x09: return 3;
		case 0x0a: return 5;
		case 0x15: return 16;
		case 0x16: return 17;
		case 0x17: return 13;
		case 0x18: return 14;
		case 0x19: return 15;
		case 0x1a: return 12;
		case 0x1b: return 11;
		default: return 0;
		}
	}

	private static void prioritize(List<RfrNode> list) {

		// Sorts in ascending rank. Collections.sort is stable, so edges of equal rank keep their
		// order from the graph.
		Collections.sort(list, new Comparator<RfrNode>() {

			@Override public int compare(RfrNode r1, RfrNode r2) {
				int rank1 = rank(r1.mEdge.getKind());
				int rank2 = rank(r2.mEdge.getKind());
				if (rank1 < rank2) {
					return -1;
				}
				if (rank1 > rank2) {
					return 1;
				}
				return 0;

			}

		} );
	}

}
