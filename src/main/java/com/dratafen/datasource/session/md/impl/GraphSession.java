/*
 * Keeps a linear, undoable history of graph operations over a set of heap instances and moves the
 * shared visible graph between its states. Each GraphOperation records the node and edge Changes
 * that its exec produced in Visible. Its evaluate moves the shared cursor mCurrent forward by
 * executing pending operations, or back by subtracting the diffs of later ones, then runs itself
 * and caches a GVData result. Creating any operation drops every history entry at or after
 * mCurrent, so a new step discards the redo history. Each concrete step delegates to the
 * NodeBuilder obtained from InstanceGraph, which is given this session as its GraphConfig.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.GraphConfig;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.util.TaskUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

class GraphSession implements GraphConfig {

    /**
     * Instance IDs that the Init operation hands to NodeBuilder.init.
     */
    private final long[] mStartingSet;
    /**
     * Operation history in execution order; an operation's mIndex is its position in this list.
     */
    private final List<GraphOperation> mOperations;
    private final Visible mVisibleGraph;
    private final NodeBuilder mNodeBuilder;
    private final long mMaxMem;
    private final long mMaxCount;
    /**
     * Number of operations currently applied, so entries [0, mCurrent) have been executed; each
     * evaluate call leaves it at its operation's index plus one.
     */
    private int mCurrent = 0;

    GraphSession(final InstanceAccess ia, final long[] instances, final long maxMem, final long maxCount) {

        mOperations = new ArrayList<GraphOperation>();
        mStartingSet = instances;
        mMaxMem = maxMem;
        mMaxCount = maxCount;

        mVisibleGraph = new Visible();
        mNodeBuilder = new InstanceGraph(ia, instances).asNodeBuilder(this);


    }

    long getMaxMem() {
        return mMaxMem;
    }

    long getMaxCount() {
        return mMaxCount;
    }

    /**
     * Hands the enclosing session to GVData and getConfig from inside the inner operation classes.
     */
    private GraphSession self() {
        return this;
    }

    /**
     * One step in the history; the factory methods set its index to the cursor position at
     * creation time.
     */
    abstract class GraphOperation {

        /**
         * Changes from this operation's last execution; cleared to null when a rewind undoes it.
         */
        private Changes mExecDiff;
        private GVData mResults;
        private final int mIndex;

        /**
         * Truncation runs here, before the factory appends the new operation: with four operations
         * and mCurrent 2, entries 3 and 2 are removed and the new operation lands at index 2, the
         * index it was given.
         */
        protected GraphOperation(final int index) {
            mIndex = index;
            // drop every operation from the current position onwards
            for (int i = mOperations.size() - 1; i >= mCurrent; i--) {
                mOperations.remove(i);
            }
        }

        /**
         * Re-executes every operation before this one to rebuild their diffs and results, then
         * walks the cursor down to this operation and merges the inverse of each undone diff into
         * the returned Changes.
         */
        private Changes rewind(final TaskUpdate updater, final int instanceCount) {
            for (int i = 0; i < mIndex; i++) {
                final GraphOperation op = mOperations.get(i);
                updater.setExpectedUpdates(instanceCount);
                op.mExecDiff = op.execute(updater);
                updater.finishExpectedUpdates();
                op.mResults = new GVData(self(), op.mExecDiff, op.toString());
            }
            final Changes changes = new Changes();
            while (mCurrent > mIndex) {
                --mCurrent;
                final GraphOperation op = mOperations.get(mCurrent);
                // The target operation's own old diff is not subtracted; the cache is cleared and
                // evaluate re-executes it.
                if (op != this) {
                    changes.subtract(op.mExecDiff);
                }
                op.mResults = null;
                op.mExecDiff = null;
            }
            return changes;
        }

        /**
         * Executes each pending operation from the cursor up to, but not including, this one,
         * caching each diff and result and merging all the diffs into one Changes.
         */
        private Changes forward(final TaskUpdate updater, final int instanceCount) {
            final Changes diffs = new Changes();
            while (mCurrent < mIndex) {
                final GraphOperation op = mOperations.get(mCurrent);

                updater.setExpectedUpdates(instanceCount);
                op.mExecDiff = op.execute(updater);
                updater.finishExpectedUpdates();
                op.mResults = new GVData(self(), op.mExecDiff, op.toString());
                diffs.add(op.mExecDiff);
                ++mCurrent;
            }
            return diffs;
        }

        /**
         * Picks one of three paths from the cursor position, whether behind, ahead of or exactly
         * at this operation, then runs this operation and wraps the accumulated diffs in a GVData.
         */
        void evaluate(final TaskUpdate updater) {
            updater.reset();
            final int instances = 0;
            final Changes diffs;
            if (mCurrent < mIndex) {
                // Counts the pending operations plus this one: with mCurrent 1 and mIndex 3 it is
                // 3.
                int numOps = mIndex - mCurrent + 1;
                updater.setMax(instances * numOps);
                diffs = forward(updater, instances);
                assert (mCurrent == (mIndex));
                updater.setExpectedUpdates(instances);
                mExecDiff = execute(updater);
                diffs.add(mExecDiff);
            } else if (mCurrent > mIndex) {
                // The rewind replays all mIndex earlier operations, and this one runs after them.
                int numOps = mIndex + 1;
                updater.setMax(instances * numOps);
                diffs = rewind(updater, instances);
                assert (mCurrent == (mIndex));
                updater.setExpectedUpdates(instances);
                mExecDiff = execute(updater);
            } else {
                // The cursor is already at this operation, so only it runs and its own diff is the
                // result.
                updater.setMax(instances);
                updater.setExpectedUpdates(instances);
                mExecDiff = execute(updater);
                diffs = mExecDiff;
            }
            mResults = new GVData(self(), diffs, toString());
            // Moving past this operation makes validResults true for it.
            ++mCurrent;
            updater.finishExpectedUpdates();
        }

        GraphConfig getConfig() {
            return self();
        }

        /**
         * True only while this operation is the most recently applied one.
         */
        boolean validResults() {
            return mCurrent == (mIndex + 1);
        }

        GVData results() {
            return mResults;
        }

        /**
         * Clears the change log before exec runs, so the returned Changes holds only what Visible
         * recorded during this operation.
         */
        private Changes execute(final TaskUpdate updater) {
            mVisibleGraph.resetChanges();
            exec(updater);
            return mVisibleGraph.getChanges();
        }

        protected abstract void exec(final TaskUpdate updateData);
    }

    Node[] getStartNodes() {
            return mStartNodes;
    }

    /**
     * Snapshot of the visible nodes taken right after Init runs; reset sets it back to null.
     */
    private Node[] mStartNodes;
    private class Init extends GraphOperation {
        private Init(final int index) {
            super(index);
        }

        @Override
        protected void exec(final TaskUpdate updateData) {
            mNodeBuilder.init(mStartingSet, updateData);
            mStartNodes = mVisibleGraph.getNodes();
        }

        @Override
        public String toString() {
            return "Initial graph";
        }
    }

    /**
     * Clears the whole history and resets the cursor first, so the Init constructor has nothing to
     * truncate and its index 0 matches its position.
     */
    GraphOperation initOperation() {
        mOperations.clear();
        mCurrent = 0;
        Init op = new Init(0);
        mOperations.add(op);
        return op;
    }


    private class Refs extends GraphOperation {
        private final Node mNode;

        Refs(final int index, final Node node) {
            super(index);
            mNode = node;
        }

        @Override
        protected void exec(final TaskUpdate updateData) {
            mNodeBuilder.references(mNode, updateData);
        }

        @Override
        public String toString() {
            return "References for " + mNode.getName();
        }
    }

    /**
     * The operation is indexed at the cursor and appended after its constructor has truncated the
     * history; nothing runs until evaluate is called.
     */
    GraphOperation refsOperation(final Node node) {
        Refs op = new Refs(mCurrent, node);
        mOperations.add(op);
        return op;
    }


    private class Rfrs extends GraphOperation {
        private final Node mNode;

        Rfrs(final int index, final Node node) {
            super(index);
            mNode = node;
        }

        @Override
        protected void exec(final TaskUpdate updateData) {
            mNodeBuilder.referrers(mNode, updateData);
        }

        @Override
        public String toString() {
            return "Referrers for " + mNode.getName();
        }
    }

    GraphOperation rfrsOperation(final Node node) {
        Rfrs op = new Rfrs(mCurrent, node);
        mOperations.add(op);
        return op;
    }


    /**
     * The label says whether the mark follows paths from the node or applies to the node alone.
     */
    private class Mark extends GraphOperation {
        private final Node mNode;
        private final boolean mFollowRefs;
        private final Node.Mark mMark;

        Mark(final int index, final Node node, final boolean followRefs, final Node.Mark mark) {
            super(index);
            mNode = node;
            mFollowRefs = followRefs;
            mMark = mark;
        }

        @Override
        protected void exec(final TaskUpdate updateData) {
            mNodeBuilder.mark(mNode, mFollowRefs, mMark, updateData);
        }

        @Override
        public String toString() {
            if (mFollowRefs) {
                return "Paths from " + mNode.getName() + " marked " + mMark;
            } else {
                return "Node " + mNode.getName() + " marked " + mMark;
            }
        }
    }

    GraphOperation markOperation(final Node node, final boolean followRefs, final Node.Mark mark) {
        Mark op = new Mark(mCurrent, node, followRefs, mark);
        mOperations.add(op);
        return op;
    }

    /**
     * Empties the visible graph and start nodes; the history and mCurrent are left unchanged.
     */
    void reset() {
        mVisibleGraph.clear();
        mStartNodes = null;
    }

    void addNode(final Node node) {
        mVisibleGraph.addNode(node);
    }

    void removeNode(final Node node) {
        mVisibleGraph.removeNode(node);
    }

    Node[] getNodes() {
        return mVisibleGraph.getNodes();
    }

    Edge[] getEdges() {
        return mVisibleGraph.getEdges();
    }

    /**
     * Nodes and edges currently shown, plus a log of what was added or removed since the last
     * resetChanges. mChanges stays null until resetChanges or clear runs, so one of them must come
     * before addNode or removeNode.
     */
    private static class Visible {

        private final Collection<Node> mNodes;
        private final Collection<Edge> mEdges;
        private Changes mChanges;

        Visible() {
            mNodes = new HashSet<Node>();
            mEdges = new HashSet<Edge>();
        }

        void clear() {
            mNodes.clear();
            mEdges.clear();
            resetChanges();
        }

        Changes getChanges() {
            return mChanges;
        }

        void resetChanges() {
            mChanges = new Changes();
        }

        Node[] getNodes() {
            return mNodes.toArray(new Node[mNodes.size()]);
        }

        Edge[] getEdges() {
            return mEdges.toArray(new Edge[mEdges.size()]);
        }

        /**
         * Logs the node and each of its reference and referrer edges only when they were not
         * already present, so adding a node twice records nothing the second time.
         */
        void addNode(final Node node) {
            if (mNodes.add(node)) {
                mChanges.add(node);
                for (Edge edge : node.getRefs()) {
                    if (mEdges.add(edge)) {
                        mChanges.add(edge);
                    }
                }
                for (Edge edge : node.getRfrs()) {
                    if (mEdges.add(edge)) {
                        mChanges.add(edge);
                    }
                }
            }
        }

        /**
         * Mirrors addNode: only nodes and edges that were actually present are removed and logged.
         */
        void removeNode(final Node node) {
            if (mNodes.remove(node)) {
                mChanges.remove(node);
                for (Edge edge : node.getRefs()) {
                    if (mEdges.remove(edge)) {
                        mChanges.remove(edge);
                    }
                }
                for (Edge edge : node.getRfrs()) {
                    if (mEdges.remove(edge)) {
                        mChanges.remove(edge);
                    }
                }
            }
        }
    }

    /**
     * Net node and edge additions and removals, merged across operations by add and undone by
     * subtract.
     */
    static class Changes {
        private final ArrayList<Node> mAddedNodes;
        private final ArrayList<Node> mRemovedNodes;
        private final ArrayList<Edge> mAddedEdges;
        private final ArrayList<Edge> mRemovedEdges;

        Changes() {
            mAddedNodes = new ArrayList<Node>();
            mRemovedNodes = new ArrayList<Node>();
            mAddedEdges = new ArrayList<Edge>();
            mRemovedEdges = new ArrayList<Edge>();
        }

        Changes(ArrayList<Node> addedNodes, ArrayList<Node> removedNodes, ArrayList<Edge> addedEdges, ArrayList<Edge> removedEdges) {
            mAddedNodes = addedNodes;
            mRemovedNodes = removedNodes;
            mAddedEdges = addedEdges;
            mRemovedEdges = removedEdges;
        }

        void add(final Node node) {
            mAddedNodes.add(node);
        }

        void add(final Edge edge) {
            mAddedEdges.add(edge);
        }

        void remove(final Node node) {
            mRemovedNodes.add(node);
        }

        void remove(final Edge edge) {
            mRemovedEdges.add(edge);
        }


        List<Node> getAddedNodes() {
            return mAddedNodes;
        }

        List<Node> getRemovedNodes() {
            return mRemovedNodes;
        }

        List<Edge> getAddedEdges() {
            return mAddedEdges;
        }

        List<Edge> getRemovedEdges() {
            return mRemovedEdges;
        }


        /**
         * Merges the given diff with its added and removed lists swapped, which inverts it; the
         * swapped lists are shared with the argument, not copied.
         */
        void subtract(final Changes changes) {
            final Changes diff = new Changes(changes.mRemovedNodes, changes.mAddedNodes, changes.mRemovedEdges, changes.mAddedEdges);
            add(diff);
        }

        /**
         * For each kind, keeps this side's entries minus those the other side reverses, plus the
         * other side's own entries. With added {A} and another diff that removes A and adds B,
         * added becomes {B} and removed becomes {A}. The HashSets drop duplicates and do not keep
         * list order.
         */
        void add(final Changes changes) {

            final HashSet<Node> added = new HashSet<Node>(mAddedNodes.size() + changes.mAddedNodes.size());
            added.addAll(mAddedNodes);
            added.removeAll(changes.mRemovedNodes);
            added.addAll(changes.mAddedNodes);
            mAddedNodes.clear();
            mAddedNodes.addAll(added);

            final HashSet<Node> removed = new HashSet<Node>(mRemovedNodes.size() + changes.mRemovedNodes.size());
            removed.addAll(mRemovedNodes);
            removed.removeAll(changes.mAddedNodes);
            removed.addAll(changes.mRemovedNodes);
            mRemovedNodes.clear();
            mRemovedNodes.addAll(removed);

            final HashSet<Edge> addedEdges = new HashSet<Edge>(mAddedEdges.size() + changes.mAddedEdges.size());
            addedEdges.addAll(mAddedEdges);
            addedEdges.removeAll(changes.mRemovedEdges);
            addedEdges.addAll(changes.mAddedEdges);
            mAddedEdges.clear();
            mAddedEdges.addAll(addedEdges);

            final HashSet<Edge> removedEdges = new HashSet<Edge>(mRemovedEdges.size() + changes.mRemovedEdges.size());
            removedEdges.addAll(mRemovedEdges);
            removedEdges.removeAll(changes.mAddedEdges);
            removedEdges.addAll(changes.mRemovedEdges);
            mRemovedEdges.clear();
            mRemovedEdges.addAll(removedEdges);
        }


        /**
         * Lists counts and names per category, one tab-indented line per entry.
         */
        public String toString() {
            final StringBuffer buf = new StringBuffer();
            buf.append("\tAdded: ").append(mAddedNodes.size()).append('\n');
            for (Node node : mAddedNodes) {
                buf.append("\t\t").append(node.getName()).append('\n');
            }
            buf.append("\tRemoved: ").append(mRemovedNodes.size()).append('\n');
            for (Node node : mRemovedNodes) {
                buf.append("\t\t").append(node.getName()).append('\n');
            }
            buf.append("\tNew Edges: ").append(mAddedEdges.size()).append('\n');
            for (Edge edge : mAddedEdges) {
                buf.append("\t\t").append(edge.getDescription()).append('\n');
            }
            buf.append("\tRemoved Edges: ").append(mRemovedEdges.size()).append('\n');
            for (Edge edge : mRemovedEdges) {
                buf.append("\t\t").append(edge.getDescription()).append('\n');
            }
            return buf.toString();
        }
    }

    /**
     * Performs the graph changes behind each operation type; the calls run inside execute, which
     * collects the changes Visible logs.
     */
    interface NodeBuilder {

        void init(final long[] instances, final TaskUpdate update);

        void references(final Node node, final TaskUpdate updater);

        void referrers(final Node node, final TaskUpdate updater);

        void mark(final Node start, final boolean followRefs, final Node.Mark opType, final TaskUpdate updater);
    }


}
