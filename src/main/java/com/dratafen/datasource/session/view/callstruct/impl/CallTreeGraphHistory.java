/*
 * Keeps an undo/redo history of operations on a CallTreeGraph and produces view data for whichever
 * operation is selected. Each operation subclass computes its graph changes once in doEvaluate,
 * stores them with descriptions as mOriginalResults, and is then appended to the shared list,
 * which drops any undone tail. Evaluating an operation already in the history instead moves the
 * graph from the current position to it, restoring the changes of later operations or reapplying
 * those of undone ones. It then builds fresh view data from the original results and those
 * changes. mNextOpIdx is the shared cursor: operations below it are applied, and those at or above
 * it are undone.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.TaskUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies changes to CallTreeGraph - saves the relevant history
 */
public final class CallTreeGraphHistory {
    
    /**
     * Base of every history entry; subclasses only supply doEvaluate, which must set
     * mOriginalResults, because a non-null value there is what marks the entry as recorded.
     */
    public abstract class Operation {
        /**
         * Position this op takes in mOperations, fixed at construction from the cursor; it matches
         * the real slot only if no other op is added between construction and the first evaluate.
         */
        int mOpIndex;
        protected DefaultCallStructViewData mOriginalResults = null;
        /**
         * Results rebuilt by a later re-evaluation; when set they take precedence over the
         * originals in getResults.
         */
        private DefaultCallStructViewData mReEvalResults = null;
        
        /**
         * Registration only assigns an index; the op joins the list when it is first evaluated.
         */
        public Operation() {
            historyRegister(this);
        }
        
        protected abstract void doEvaluate(TaskUpdate updater) ;
        
        /**
         * The first call runs doEvaluate and records the op, which truncates any undone ops; later
         * calls move the graph to this op's state instead of recomputing it.
         */
        public void evaluate(TaskUpdate updater) {
            if (historyContains(this)) {
                assert mOriginalResults != null;
                mReEvalResults = reEvaluateResults(updater);
            }
            else {
                assert mOriginalResults == null;
                doEvaluate(updater);
                // Recording comes after doEvaluate, so an exception there leaves the history
                // unchanged.
                historyAdd(this);
            }
            // Reached on both paths, so the updater is finished whether the op ran fresh or was
            // re-evaluated.
            updater.finishExpectedUpdates();
        }
        
        public CallStructConfig getConfig() {
            return mConfig;
        }
        
        /**
         * False before the first evaluate and after cancel.
         */
        public boolean hasValidResults() {
            return mOriginalResults != null;
        }
        
        public DefaultCallStructViewData getResults() {
            return mReEvalResults == null ? mOriginalResults : mReEvalResults;
        }
        
        /**
         * Direction is read before historyChanges, which moves the cursor to just past this op;
         * e.g. with ops 0 to 4 and cursor 5, re-evaluating op 1 restores the changes of ops 4, 3
         * and 2 and leaves the cursor at 2.
         */
        private DefaultCallStructViewData reEvaluateResults(TaskUpdate updater) {
            CallTreeGraph.Changes changes = null;
            Direction direction = historyDirection(this);
            
            if (direction == Direction.NONE) {
                // This op is already the current one, so there is no history to walk and the graph
                // only reports its present state.
                changes = mCallTreeGraph.currentState(updater);
            }
            else if (direction == Direction.UNDO) {
                changes = mCallTreeGraph.restoreChanges(
                    historyChanges(this), updater);
            }
            else {
                // The op lies in the undone tail, so its changes and those of the undone ops
                // before it are reapplied.
                changes = mCallTreeGraph.applyChanges(
                    historyChanges(this), updater);
            }
            
            // The new view data combines the original results with the changes just made, and
            // keeps the original descriptions.
            DefaultCallStructViewData reEvalResults = mDataFactory.createViewData(
                mOriginalResults, changes);
            
            reEvalResults.setShortDescription(mOriginalResults.getShortDescription());
            reEvalResults.setLongDescription(mOriginalResults.getLongDescription());
            
            return reEvalResults;
        }
        
        /**
         * Clearing both results makes the op count as not recorded, so a later evaluate would run
         * doEvaluate and add it again.
         */
        public void cancel() {
            mOriginalResults = null;
            mReEvalResults = null;
        }
    }
    
    /**
     * How the graph must move to reach an op: UNDO for ops before the current one, REDO for undone
     * ones, NONE for the current one.
     */
    private enum Direction { UNDO, REDO, NONE } 
    
    /**
     * Applied operations occupy indices below mNextOpIdx; those at or above it are undone and can
     * be redone until a new op is added.
     */
    private final List<Operation> mOperations = new ArrayList<Operation>();
    /**
     * Cursor one past the current op; 0 means nothing has been applied.
     */
    private int mNextOpIdx = 0;
    
    private CallTreeGraph mCallTreeGraph;
    private CallStructConfig mConfig;
    private CallStructViewDataFactory mDataFactory;
    
    
    /**
     * The graph, config and factory are shared by every inner op; Operation.getConfig returns this
     * config.
     */
    public CallTreeGraphHistory(CallTreeGraph callTreeGraph, 
        CallStructConfig config, CallStructViewDataFactory factory)
    {
        mNextOpIdx = 0;
        mCallTreeGraph = callTreeGraph;
        mConfig = config;
        mDataFactory = factory;
    }
    
    /**
     * Gets the current (most recently performed) operation.
     */
    public Operation getCurrentOp() {
        // Needs at least one applied op: with the cursor at 0 the get(-1) throws
        // IndexOutOfBoundsException.
        assert mNextOpIdx - 1 < mOperations.size();
        return mOperations.get(mNextOpIdx - 1);
    }
    
    private void historyRegister(Operation op) {
        // Gives a new op the index it will have if it is the next one added.
        op.mOpIndex = mNextOpIdx;
    }
    
    private void historyAdd(Operation op) {
        // Removes the undone tail from the end backwards so removals do not shift indices still to
        // visit; e.g. size 5 with cursor 3 removes index 4, then 3.
        for (int i = mOperations.size() - 1; i >= mNextOpIdx; --i) {
            mOperations.remove(i);
        }
        mOperations.add(op);
        mNextOpIdx = mOperations.size();
    }
    
    /**
     * Collects the stored changes between the cursor and op, in the order they must be undone or
     * redone, and as a side effect moves the cursor to op.mOpIndex + 1.
     */
    private CallTreeGraph.Changes[] historyChanges(Operation op) {
        assert historyDirection(op) != Direction.NONE;
        
        CallTreeGraph.Changes[] changes = null;
        if (historyDirection(op) == Direction.UNDO) {
            // Undo covers the ops after op up to the current one, newest first; with cursor 5 and
            // op 1 that is 3 entries, from ops 4, 3 and 2.
            changes = new CallTreeGraph.Changes[mNextOpIdx - 1 - op.mOpIndex];
            int changesIdx = 0;
            for (int i = mNextOpIdx - 1; i > op.mOpIndex; --i) {
                changes[changesIdx++] = 
                    mOperations.get(i).mOriginalResults.getChanges();
            }
            
        }
        else {
            // Redo covers the undone ops from the cursor up to and including op, oldest first;
            // with cursor 2 and op 3 that is 2 entries, from ops 2 and 3.
            changes = new CallTreeGraph.Changes[op.mOpIndex - mNextOpIdx + 1];
            int changesIdx = 0;
            for (int i = mNextOpIdx; i <= op.mOpIndex; ++i) {
                changes[changesIdx++] = 
                    mOperations.get(i).mOriginalResults.getChanges();
            }
        }
        
        // Placed after both branches so the direction checks above still see the old cursor.
        mNextOpIdx = op.mOpIndex + 1;
        return changes;
    }
    
    private Direction historyDirection(Operation op) {
        assert op.mOpIndex < mOperations.size();
        // The current op sits just below the cursor.
        if (op.mOpIndex == mNextOpIdx - 1) {
            return Direction.NONE;
        }
        return op.mOpIndex < mNextOpIdx ? Direction.UNDO : Direction.REDO;
    }
    
    private boolean historyContains(Operation op) {
        // Membership is judged by stored results rather than by the list, so a cancelled op counts
        // as absent.
        return op.mOriginalResults != null;  
    }
    
    /**
     * Set the immutable info for the {@link CallTreeGraph.Changes CallTreeGraph Changes}
     */
    public class InitOp extends Operation {        
        
        public InitOp() {
            
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            // Takes no node; the graph's init supplies the starting changes, and both descriptions
            // are fixed resource strings with no arguments.
            CallTreeGraph.Changes changes = mCallTreeGraph.init(updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            
            Resources r = Resources.instance();
            mOriginalResults.setShortDescription(
                r.getString("ctgh_init_short_desc_msg"));
            mOriginalResults.setLongDescription(
                r.getString("ctgh_init_long_desc_msg"));
        } 
    }

	/**
	 * This will hide this node and its children
	 */
    public class PruneOp extends Operation {
        private DataObject node;
        public PruneOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            Resources r = Resources.instance();
            CallTreeGraph.Changes changes;
            String nodeType;
            // Picks the graph or display-tree overload by the node's runtime type; with assertions
            // off, a node of neither type fails at the cast below.
            if (node instanceof AbstractCallGraphNode) {
                changes = mCallTreeGraph.prune(
                    (AbstractCallGraphNode)node, updater);
                // The node type label is passed with the node name into both description messages.
                nodeType = r.getString("ctgh_graph_str");
            }
            else {
                assert node instanceof AbstractDisplayTreeNode;
                changes = mCallTreeGraph.prune(
                    (AbstractDisplayTreeNode)node, updater);
                nodeType = r.getString("ctgh_tree_str");
            }
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_prune_short_desc_msg", nodeType, node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_prune_long_desc_msg",  nodeType, node.getName()));
        }            
    }
    
    /**
     * This will hide all of a node's parents and children
     */
    public class IsolateOp extends Operation {
        private DataObject node;
        public IsolateOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            Resources r = Resources.instance();
            CallTreeGraph.Changes changes;
            String nodeType;
            // Same dispatch as PruneOp, calling isolate instead.
            if (node instanceof AbstractCallGraphNode) {
                changes = mCallTreeGraph.isolate(
                    (AbstractCallGraphNode)node, updater);
                nodeType = r.getString("ctgh_graph_str");
            }
            else {
                assert node instanceof AbstractDisplayTreeNode;
                changes = mCallTreeGraph.isolate(
                    (AbstractDisplayTreeNode)node, updater);
                nodeType = r.getString("ctgh_tree_str");
            }
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_isolate_short_desc_msg", nodeType, node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_isolate_long_desc_msg", nodeType, node.getName()));
        }
    }

    /**
     * This will display the direct children of a hidden node that you apply
     * the operation to.
     */
    public class ExplodeOp extends Operation {
        private DataObject node;
        public ExplodeOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            Resources r = Resources.instance();
            CallTreeGraph.Changes changes;
            String nodeType;
            // Same dispatch as PruneOp, calling explode instead.
            if (node instanceof AbstractCallGraphNode) {
                changes = mCallTreeGraph.explode(
                    (AbstractCallGraphNode)node, updater);
                nodeType = r.getString("ctgh_graph_str");
            }
            else {
                assert node instanceof AbstractDisplayTreeNode;
                changes = mCallTreeGraph.explode(
                    (AbstractDisplayTreeNode)node, updater);
                nodeType = r.getString("ctgh_tree_str");
            }
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_explode_short_desc_msg",  nodeType, node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_explode_long_desc_msg", nodeType, node.getName()));
        }
    }
    
    /**
     * This will hide all but the top 'numTopNodes' graph nodes as specified by
     * the 'comparator'.
     */
    public class NumTopGraphNodesOp extends Operation {
        private CallGraphFactory.CallGraphNodeComparator comparator;
        private int numTopNodes;
        public NumTopGraphNodesOp(CallGraphFactory.CallGraphNodeComparator comparator, 
            int numTopNodes
        ) {
            this.comparator = comparator;
            this.numTopNodes = numTopNodes;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            Resources r = Resources.instance();
            // The count is formatted into both descriptions; the graph itself applies the
            // comparator and count.
            CallTreeGraph.Changes changes = mCallTreeGraph.resetNumTopGraphNodes(
                comparator, numTopNodes, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_top_nodes_short_desc_msg",  numTopNodes));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_top_nodes_long_desc_msg", numTopNodes));
        }
    }

    /**
     * This will show or hide all nodes that are hidden due to special 
     * attributes - e.g. 'not in top X' (e.g. NumTopGraphNodesOp)
     */
    public class ShowHideChildrenOp extends Operation {
        private boolean showChildren;
        public ShowHideChildrenOp(boolean showChildren) {
            this.showChildren = showChildren;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            Resources r = Resources.instance();
            CallTreeGraph.Changes changes = 
                mCallTreeGraph.displayHiddenChildren(showChildren, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            // The literal word Show or Hide is passed as the message argument, not a resource
            // string.
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_hidden_children_short_desc_msg",  
                showChildren ? "Show" : "Hide"));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_hidden_children_long_desc_msg", 
                showChildren ? "Show" : "Hide"));
        }
    }
    
    /**
     * This will hide all children of the node
     * 
     *  Affect on display tree is discarded
     */
    public class HideChildrenOp extends Operation {
        private DataObject node;
        public HideChildrenOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            // Only call graph nodes are accepted; no display-tree overload is called here.
            assert node instanceof AbstractCallGraphNode;    
            Resources r = Resources.instance();
            // Passes false, false, false; the four adjacent-node ops differ only in the first two
            // flags, and the third is false in each.
            CallTreeGraph.Changes changes = mCallTreeGraph.setAdjacentNodesVisibility(
                (AbstractCallGraphNode)node, false, false, false, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_hide_children_short_desc_msg", node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_hide_children_long_desc_msg", node.getName()));
        }
    }

    /**
     * This will hide all parents of the node
     * 
     *  Affect on display tree is discarded
     */
    public class HideParentsOp extends Operation {
        private DataObject node;
        public HideParentsOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            assert node instanceof AbstractCallGraphNode;    
            Resources r = Resources.instance();
            // Same call as HideChildrenOp but with the second flag true.
            CallTreeGraph.Changes changes = mCallTreeGraph.setAdjacentNodesVisibility(
                (AbstractCallGraphNode)node, false, true, false, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_hide_parents_short_desc_msg", node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_hide_parents_long_desc_msg", node.getName()));
        }
    }
    
    /**
     * This will show all direct children of the node
     * 
     *  Affect on display tree is discarded
     */
    public class ShowChildrenOp extends Operation {
        private DataObject node;
        public ShowChildrenOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            assert node instanceof AbstractCallGraphNode;    
            Resources r = Resources.instance();
            // Same call as HideChildrenOp but with the first flag true.
            CallTreeGraph.Changes changes = mCallTreeGraph.setAdjacentNodesVisibility(
                (AbstractCallGraphNode)node, true, false, false, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_show_children_short_desc_msg", node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_show_children_long_desc_msg", node.getName()));
        }
    }

    /**
     * This will show all direct parents of the node
     * 
     *  Affect on display tree is discarded
     */
    public class ShowParentsOp extends Operation {
        private DataObject node;
        public ShowParentsOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            assert node instanceof AbstractCallGraphNode;    
            Resources r = Resources.instance();
            // Both leading flags are true, where HideChildrenOp passes both false.
            CallTreeGraph.Changes changes = mCallTreeGraph.setAdjacentNodesVisibility(
                (AbstractCallGraphNode)node, true, true, false, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_show_parents_short_desc_msg", node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_show_parents_long_desc_msg", node.getName()));
        }
    }
    
    /**
     * This will hide this node and all nodes that it owns (e.g. if this node
     * is hidden, owned nodes will also be hidden, unless they are shown by
     * other nodes)
     * 
     * Affect on display tree is discarded
     */
    public class HideNodeOp extends Operation {
        private DataObject node;
        public HideNodeOp(DataObject node) {
            this.node = node;
        }

        @Override
        protected void doEvaluate(TaskUpdate updater) {
            assert node instanceof AbstractCallGraphNode;    
            Resources r = Resources.instance();
            // Targets the node's owned subgraph rather than its adjacent nodes, always with
            // visibility false.
            CallTreeGraph.Changes changes = mCallTreeGraph.setOwnedSubGraphVisibility(
                (AbstractCallGraphNode)node, false, updater);
            
            mOriginalResults = mDataFactory.createViewData(changes);
            mOriginalResults.setShortDescription(r.getMessage(
                "ctgh_hide_node_short_desc_msg", node.getName()));
            mOriginalResults.setLongDescription(r.getMessage(
                "ctgh_hide_node_long_desc_msg", node.getName()));
        }
    }
    
}
