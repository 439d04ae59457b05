/*
 * Merges recorded call trees under one sentinel root, turns them into a display tree grouped by
 * categorizer categories, and folds that display tree into a call graph in which equal calls share
 * one node and one edge. Every public operation follows the same path: change the data tree, the
 * categorizer or the hidden-children flag, rebuild the display tree, rebuild the graph against the
 * persistent node and edge maps, run the data spies and the visibility manager, and return a
 * Changes record. Node ids assigned in init index dataIndex, so init must run before the other
 * operations. applyChanges and restoreChanges replay recorded Changes by those ids.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;
import com.dratafen.datasource.session.view.callstruct.CallStructEvent;
import com.dratafen.datasource.session.view.callstruct.CallStructListener;
import com.dratafen.datasource.session.view.callstruct.CallStructViewData;
import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.datasource.util.tree.DSMutableTreeNode;
import com.dratafen.datasource.util.tree.DSTreeNode;

import gnu.trove.TIntArrayList;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

public final class CallTreeGraph {
    /**
     * Sentinel root of the merged data tree. Its children are the per-source roots that merge
     * combines, and they are what every DisplayTreeBuilder walks, so the sentinel itself never
     * becomes a display node. The upward walks in pruneData and isolate stop when they reach it,
     * and it is never marked, which lets pruneData remove a whole top-level tree from it.
     * generateNodeIds gives it id 0.
     */
    private final AbstractDataTreeNode data = new AbstractDataTreeNode() {
        {
            setClassName("data");
            setMethodName("root");
        }

        public void adjustData(AbstractDataTreeNode other, DataAdjustment adjustment) {
        }

        public void clearMethodData(boolean computeTaints) {
            // Do nothing.
        }
        
        // Reports no method data, so the sentinel never counts as a call of its own.
        public boolean hasMethodData() {
            return false;
        }
    };
    /**
     * Supplies the data trees, the hidden-children nodes, display nodes, display equality and tree
     * data spies; set once in init.
     */
    private CallTreeNodeFactory treeNodeFactory;
    /**
     * Creates graph nodes, edges and graph data spies, and the top-node comparators that load
     * rebuilds from saved criteria.
     */
    private CallGraphFactory graphFactory;
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Root of the display tree; it is never replaced, only emptied and refilled by each rebuild,
     * so Changes.displayTreeChanges.root always refers to this same object.
     */
    private final AbstractDisplayTreeNode display;
    /**
     * Maps each graph node to itself, so a lookup with any equal key yields the canonical
     * instance; getGraphNode and DisplayGraphBuilder even look up with a display tree node, which
     * works only if the two node types agree on equals and hashCode. The map outlives each rebuild
     * and DisplayGraphBuilder edits it in place, which is how a rebuild can report added and
     * removed nodes.
     */
    private Map<AbstractCallGraphNode, AbstractCallGraphNode> graphNodes = new HashMap<AbstractCallGraphNode, AbstractCallGraphNode>();
    /**
     * Same self-mapping scheme for edges, looked up with CallGraphEdgeKey instances built from the
     * two end nodes.
     */
    private Map<AbstractCallGraphEdge, AbstractCallGraphEdge> graphEdges = new HashMap<AbstractCallGraphEdge, AbstractCallGraphEdge>();
    /**
     * Shared with every graph node through setGraphInfo; its edge map is rebuilt at the end of
     * each graph build.
     */
    private final DisplayGraphInfo graphInfo = new DisplayGraphInfo();
    /**
     * A NullDisplayGraphVisibilityManager when the first constructor is used, otherwise the top-N
     * manager; the visibility methods assert the second kind.
     */
    private final DisplayGraphVisibilityManager graphNodeVisibilityManager;
    /**
     * Position i holds the data node whose id is i, as generateNodeIds fills it in pre-order
     * starting with the sentinel at 0. Display nodes and Changes refer to data nodes only by these
     * ids, so the list is built once in init, only set to null by reset, and keeps pruned nodes,
     * which lets restoreChanges find them again.
     */
    private List<AbstractDataTreeNode> dataIndex;
    /**
     * Wraps the caller's categorizer, or is an empty composite when none is given; explode, apply
     * and restore change its state, and each display tree build consults it for every data node.
     */
    private CompositeCategorizer categorizer;
    /**
     * Data nodes whose children can be hidden, fetched from the factory in init; null before init,
     * which displayHiddenChildren treats as nothing to toggle.
     */
    private AbstractDataTreeNode[] dataTreeAllowHiddenChildrenNodes;
    /**
     * Current show-hidden state; starts at the default and is set back to it by reset.
     */
    private boolean dataTreeHiddenNodesAreShown;
    private boolean defaultDataTreeHiddenNodesAreShown;
    /**
     * Number of data nodes the previous display tree walk visited, used as the node-count estimate
     * that spaces progress updates in the next builds; zero until init replaces it with the index
     * size.
     */
    private int lastTreeWalkHint;

    public void addCallTreeGraphListener(CallStructListener l) {
        listenerList.add(CallStructListener.class, l);
    }

    public void removeCallTreeGraphListener(CallStructListener l) {
        listenerList.remove(CallStructListener.class, l);
    }

    /**
     * Returns a snapshot array of the canonical graph nodes; later rebuilds do not change the
     * returned array.
     */
    AbstractCallGraphNode[] getGraphNodes() {
        return graphNodes.values().toArray(new AbstractCallGraphNode[graphNodes.values().size()]);
    }

    AbstractCallGraphEdge[] getGraphEdges() {
        return graphEdges.values().toArray(new AbstractCallGraphEdge[graphEdges.values().size()]);
    }

    /**
     * Finds the graph node for a display tree node by passing the display node itself as the map
     * key, relying on equal display and graph nodes hashing alike; returns null when the node has
     * no graph counterpart.
     */
    public AbstractCallGraphNode getGraphNode(AbstractDisplayTreeNode treeNode) {
        return graphNodes.get(treeNode);
    }

    /**
     * Maps any equal graph node, for example one held in an older Changes, to the instance
     * currently in the graph.
     */
    public AbstractCallGraphNode getGraphNode(AbstractCallGraphNode graphNode) {
        return graphNodes.get(graphNode);
    }

    // Always returns null.
    public AbstractDisplayTreeNode[] getTreeNodes(AbstractCallGraphNode graphNode, boolean includeRecursive) {
        return null;
    }

    // Used as a key for Map lookups so that no real CallGraphEdge has to be created through the factory.
    // Methods in this class should never be called.
    static class CallGraphEdgeKey extends AbstractCallGraphEdge {
        /**
         * DisplayGraphBuilder looks up and then fetches stored edges with these keys, so stored
         * edges must compare equal by their from and to nodes alone.
         */
        public CallGraphEdgeKey(AbstractCallGraphNode from, AbstractCallGraphNode to) {
            super(from, to);
        }

        protected void doAdjustData(AbstractDisplayTreeNode fromTreeNode, AbstractDisplayTreeNode toTreeNode,
                DataAdjustment adjustment) {
            assert (false);
            throw new UnsupportedOperationException();
        }

        protected void doResetData() {
            assert (false);
            throw new UnsupportedOperationException();
        }

        protected void doCopyData(AbstractCallGraphEdge edge) {
            assert (false);
            throw new UnsupportedOperationException();
        }        
    }

    /**
     * Builds a graph without top-N filtering: the null visibility manager turns every visibility
     * step into a no-op and reports zero top nodes. init must run before display is assigned,
     * because it sets the tree factory that creates the display root.
     */
    public CallTreeGraph(CallTreeNodeFactory treeFactory, CallGraphFactory graphFactory,
            CallTreeNodeCategorizer categorizer, boolean defaultDataTreeHiddenNodesAreShown) {
        init(treeFactory, graphFactory, categorizer, defaultDataTreeHiddenNodesAreShown);
        graphNodeVisibilityManager = new NullDisplayGraphVisibilityManager();
        display = treeNodeFactory.createRootNode();
    }

    /**
     * Builds a graph whose visibility manager shows only the numTopMethods highest-ranked nodes by
     * numTopComparator and records show and hide actions for undo and redo.
     */
    public CallTreeGraph(CallTreeNodeFactory treeFactory, CallGraphFactory graphFactory,
            CallTreeNodeCategorizer categorizer, int numTopMethods, CallGraphFactory.CallGraphNodeComparator numTopComparator,
            boolean defaultDataTreeHiddenNodesAreShown) {
        init(treeFactory, graphFactory, categorizer, defaultDataTreeHiddenNodesAreShown);
        graphNodeVisibilityManager = new DisplayGraphVisibilityManagerImpl(numTopMethods, numTopComparator);
        display = treeNodeFactory.createRootNode();
    }

    /**
     * Shared constructor setup; both hidden-children flags start at the default, and a null
     * categorizer yields an empty composite, so later calls need no null check.
     */
    private void init(CallTreeNodeFactory treeFactory, CallGraphFactory graphFactory, CallTreeNodeCategorizer categorizer, boolean defaultDataTreeHiddenNodesAreShown) {
        if (categorizer == null) {
            this.categorizer = new CompositeCategorizer();
        } else {
            this.categorizer = new CompositeCategorizer(categorizer);
        }
        this.treeNodeFactory = treeFactory;
        this.graphFactory = graphFactory;
        this.defaultDataTreeHiddenNodesAreShown = defaultDataTreeHiddenNodesAreShown;
        this.dataTreeHiddenNodesAreShown = defaultDataTreeHiddenNodesAreShown;
    }

    /**
     * Returns the graph to its pre-init state: the categorizer, both trees, the index and the
     * graph maps are cleared, and the show-hidden flag and the visibility manager go back to their
     * starting values. Children are removed from the last index down, so each removal leaves the
     * indices still to be removed unchanged. The loop over the hidden-children nodes expects init
     * to have filled that array.
     */
    public void reset() {
        categorizer.reset();
        for (int i = data.getChildCount() - 1; i >= 0; i--) {
            data.remove(i);
        }
        for (int i = display.getChildCount() - 1; i >= 0; i--) {
            display.remove(i);
        }
        dataIndex = null;
        graphNodes = new HashMap<AbstractCallGraphNode, AbstractCallGraphNode>();
        graphEdges = new HashMap<AbstractCallGraphEdge, AbstractCallGraphEdge>();
        dataTreeHiddenNodesAreShown = defaultDataTreeHiddenNodesAreShown;
        // Every hidden-capable node gets its children shown, whatever the default flag is.
        for (AbstractDataTreeNode node : dataTreeAllowHiddenChildrenNodes) {
            node.showChildren();
        }
        graphNodeVisibilityManager.reset();
    }

    /**
     * Describes the graph as it stands, without rebuilding: every node and edge is listed as added
     * and fresh spies run over the display tree and the graph nodes, so a new consumer can load
     * the whole state. No listener is notified.
     */
    public Changes currentState(TaskUpdate task) {
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy graphSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(graphSpy);
        }
        Changes changes = createChanges();
        changes.displayGraphChanges.addedNodes = graphNodes.values().toArray(new AbstractCallGraphNode[graphNodes.size()]);
        changes.displayGraphChanges.addedEdges = graphEdges.values().toArray(new AbstractCallGraphEdge[graphEdges.size()]);
        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = graphSpy;
        return changes;
    }
    
    /**
     * Builds everything from the factory's data trees: merge them under the sentinel, number the
     * nodes, apply the hidden-children setting, build the display tree and then the graph, run the
     * spies, apply top-N visibility and notify listeners. The progress budget is split into
     * phases, e.g. 1000 expected updates gives phases of 50, 200 and 600 updates. The returned
     * Changes lists every graph node and edge as added, since the graph maps are expected to start
     * empty.
     */
    public Changes init(TaskUpdate task) {

        int expectedUpdates = task.getExpectedUpdates();
        // Each share is at least 1, so with 10 expected updates the five-percent share is max(1,
        // 0.5), which the cast turns into 1.
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int twentyPercent = (int) Math.max(1, expectedUpdates * .2);
        int sixtyPercent = (int) Math.max(1, expectedUpdates * .6);

        task.setExpectedUpdates(fivePercent);
        dataIndex = new ArrayList<AbstractDataTreeNode>();
        // Roots that compare equal to an existing root are merged into it; the others become new
        // children of the sentinel.
        for (AbstractDataTreeNode tree : treeNodeFactory.getDataTrees(null)) {
            merge(tree);
        }
        // Runs after all merging, so ids reflect the final tree shape; the sentinel takes id 0.
        generateNodeIds(data, dataIndex);
        task.finishExpectedUpdates();
        // Fetched after ids exist, and children are hidden only when the flag is off, so hiding
        // plays no part in the numbering.
        dataTreeAllowHiddenChildrenNodes = treeNodeFactory.getHiddenChildrenNodes();
        if (!dataTreeHiddenNodesAreShown) {
            for (AbstractDataTreeNode node : dataTreeAllowHiddenChildrenNodes) {
                node.hideChildren();
            }
        }
        
        task.setExpectedUpdates(twentyPercent);
        // First build only: no previous walk exists, so the index size, every data node plus the
        // sentinel, serves as the estimate.
        if (lastTreeWalkHint == 0) {
            lastTreeWalkHint = dataIndex.size();
        }
        // The builder appends to and matches against the display root's existing children, so they
        // must be cleared first.
        display.clearChildren();
        DisplayTreeBuilder displayTreeBuilder = new DisplayTreeBuilder(display, Arrays.asList(data.getChildren()), treeNodeFactory, categorizer, dataIndex, task, lastTreeWalkHint);
        displayTreeBuilder.build();
        // The count of data nodes this walk visited becomes the estimate for the next rebuild.
        lastTreeWalkHint = displayTreeBuilder.getCallbackCount();
        // Post-order reset, so each display node is reset only after all of its children, using
        // the data index.
        resetDisplayTreeData(display, dataIndex);
        resetDisplayTreePrunableIsolateableState(display.getChildren());
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(sixtyPercent);
        // The builder reads and edits graphNodes and graphEdges in place; its added and removed
        // lists record the difference from before the build.
        DisplayGraphBuilder graphBuilder = new DisplayGraphBuilder(display, graphFactory, graphNodes, graphEdges, graphInfo, task, lastTreeWalkHint);
        graphBuilder.build();
        task.finishExpectedUpdates();
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        CallGraphFactory.CallGraphDataSpy graphSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(graphSpy);
        }
        task.finishExpectedUpdates();
        
        Changes changes = createChanges();
        // Both asserts rely on the graph maps being empty before this build, as they are after
        // construction or reset.
        assert (graphBuilder.getRemovedNodes().size() == 0);
        assert (graphBuilder.getRemovedEdges().size() == 0);

        task.setExpectedUpdates(fivePercent);
        // RESET_SUB_GRAPH drops any recorded show or hide history, then NUM_TOP sets visibility
        // from the ranking; process applies them in that fixed order whatever the set order.
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.RESET_SUB_GRAPH,
                DisplayGraphVisibilityManager.ProcessAction.NUM_TOP));
        // Copies only non-empty builder lists, so here the added arrays replace the empty
        // defaults.
        setGraphBuilderChanges(graphBuilder, changes.displayGraphChanges);

        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = graphSpy;
        // Listeners are told only after all state is in place, still inside the last progress
        // phase.
        fireCallTreeGraphChanged();
        task.finishExpectedUpdates();
        return changes;
    }

    /**
     * Wraps the one display node so the shared array form handles it.
     */
    public Changes explode(AbstractDisplayTreeNode node, TaskUpdate task) {
        AbstractDisplayTreeNode[] list = { node };
        return explode(list, task);
    }
    
    /**
     * Explodes every display node behind the graph node, both the ordinary and the recursive
     * backing ones; e.g. 3 backing and 2 recursive nodes give an array of 5 with the recursive
     * ones at indices 3 and 4.
     */
    public Changes explode(AbstractCallGraphNode node, TaskUpdate task) {
        AbstractDisplayTreeNode[] allBackingNodes = new AbstractDisplayTreeNode[node.getBackingTreeNodesSize() +
                    node.getBackingRecursiveTreeNodesSize()];
        System.arraycopy(node.getBackingTreeNodes(), 0, allBackingNodes, 0, node.getBackingTreeNodesSize());
        System.arraycopy(node.getBackingRecursiveTreeNodes(), 0, allBackingNodes, node.getBackingTreeNodesSize(), node.getBackingRecursiveTreeNodesSize());
        return explode(allBackingNodes, task);
    }

    /**
     * Removes categorizer grouping for the data nodes behind the given display nodes, then
     * rebuilds the display tree and graph. Both the root ids and the folded ids of each display
     * node are collected, so every data node merged into a category node is exploded. The
     * categorizer's returned state goes into the Changes, so applyChanges and restoreChanges can
     * replay or undo the explode. Unlike init and prune, no listener is notified.
     */
    private Changes explode(AbstractDisplayTreeNode[] nodes, TaskUpdate task) {
        int expectedUpdates = task.getExpectedUpdates();
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int twentyPercent = (int) Math.max(1, expectedUpdates * .2);
        int sixtyFivePercent = (int) Math.max(1, expectedUpdates * .65);
        
        Changes changes = createChanges();
        
        task.setExpectedUpdates(fivePercent);
        // Keyed by parent identity with a HashSet of children, so a display node passed twice
        // under the same parent is processed once.
        Map<AbstractDisplayTreeNode, Set<AbstractDisplayTreeNode>> explodedDisplayNodes = new IdentityHashMap<AbstractDisplayTreeNode, Set<AbstractDisplayTreeNode>>();
        for (AbstractDisplayTreeNode child : nodes) {
            AbstractDisplayTreeNode parent = (AbstractDisplayTreeNode) child.getParent();
            if (!explodedDisplayNodes.containsKey(parent)) {
                explodedDisplayNodes.put(parent, new HashSet<AbstractDisplayTreeNode>());
            }
            explodedDisplayNodes.get(parent).add(child);
        }
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        // Root ids and folded ids both resolve through dataIndex.
        List<AbstractDataTreeNode> dataNodeList = new ArrayList<AbstractDataTreeNode>();
        for (Map.Entry<AbstractDisplayTreeNode, Set<AbstractDisplayTreeNode>> entry : explodedDisplayNodes.entrySet()) {
            Set<AbstractDisplayTreeNode> children = entry.getValue();
            for (AbstractDisplayTreeNode node : children) {
                AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = node.getRootDataTreeNodeIterator();
                while (iter.hasNext()) {
                    dataNodeList.add(dataIndex.get(iter.next()));
                }
                iter = node.getDataTreeNodeIterator();
                while (iter.hasNext()) {
                    dataNodeList.add(dataIndex.get(iter.next()));
                }
            }
        }
        AbstractDataTreeNode[] dataNodes = dataNodeList.toArray(new AbstractDataTreeNode[dataNodeList.size()]);
        changes.categorizerChanges.categorizers = categorizer.explode(dataNodes);
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(twentyPercent);
        // From here the rebuild matches init, but the graph builder now diffs against the existing
        // maps, so the Changes reports only what the explode added or removed.
        display.clearChildren();
        DisplayTreeBuilder displayTreeBuilder = new DisplayTreeBuilder(display, Arrays.asList(data.getChildren()), treeNodeFactory, categorizer, dataIndex, task, lastTreeWalkHint);
        lastTreeWalkHint = displayTreeBuilder.getCallbackCount();
        displayTreeBuilder.build();
        resetDisplayTreeData(display, dataIndex);
        resetDisplayTreePrunableIsolateableState(display.getChildren());
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(sixtyFivePercent);
        DisplayGraphBuilder graphBuilder = new DisplayGraphBuilder(display, graphFactory, graphNodes, graphEdges, graphInfo, task, lastTreeWalkHint);
        graphBuilder.build();
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy dataSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(dataSpy);
        }
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.RESET_SUB_GRAPH,
                DisplayGraphVisibilityManager.ProcessAction.NUM_TOP));
        setGraphBuilderChanges(graphBuilder, changes.displayGraphChanges);

        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = dataSpy;
        task.finishExpectedUpdates();
        return changes;
    }

    public Changes prune(AbstractDisplayTreeNode node, TaskUpdate task) {
        AbstractDisplayTreeNode[] list = { node };
        return prune(list, task);
    }

    /**
     * Only the ordinary backing tree nodes are pruned, not the recursive ones that explode also
     * takes.
     */
    public Changes prune(AbstractCallGraphNode node, TaskUpdate task) {
        return prune(node.getBackingTreeNodes(), task);
    }
    
    /**
     * Only the root data ids of each display node are pruned, i.e. those that created the node or
     * matched it as a sibling; ids folded into a category node lie in the subtrees of that node's
     * root data nodes and go with them.
     */
    private Changes prune(AbstractDisplayTreeNode[] nodes, TaskUpdate task) {
        List<AbstractDataTreeNode> dataNodes = new ArrayList<AbstractDataTreeNode>();
        for (AbstractDisplayTreeNode node : nodes) {
            AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = node.getRootDataTreeNodeIterator();
            while (iter.hasNext()) {
                dataNodes.add(dataIndex.get(iter.next()));
            }
        }
        return prune(dataNodes, task);
    }

    /**
     * Prunes data nodes and rebuilds: pruneData removes them together with ancestors left with
     * nothing else, then the display tree, graph, visibility and spies are redone and listeners
     * notified. Progress shares are 10, 20, 65 and 5 percent, e.g. 200 updates give 20, 40, 130
     * and 10. Removed data ids go into the Changes, so applyChanges can remove them again and
     * restoreChanges can reattach them.
     */
    private Changes prune(List<AbstractDataTreeNode> dataNodes, TaskUpdate task) {
        int expectedUpdates = task.getExpectedUpdates();
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int tenPercent = (int) Math.max(1, expectedUpdates * .1);
        int twentyPercent = (int) Math.max(1, expectedUpdates * .2);
        int sixtyFivePercent = (int) Math.max(1, expectedUpdates * .65);
        
        Changes changes = createChanges();
        
        task.setExpectedUpdates(tenPercent);
        // pruneData spreads its ten-percent share over two reports per node.
        pruneData(dataNodes, changes, task);
        task.finishExpectedUpdates();

        task.setExpectedUpdates(twentyPercent);
        display.clearChildren();
        DisplayTreeBuilder displayTreeBuilder = new DisplayTreeBuilder(display, Arrays.asList(data.getChildren()), treeNodeFactory, categorizer, dataIndex, task, lastTreeWalkHint);
        lastTreeWalkHint = displayTreeBuilder.getCallbackCount();
        displayTreeBuilder.build();
        resetDisplayTreeData(display, dataIndex);
        resetDisplayTreePrunableIsolateableState(display.getChildren());
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(sixtyFivePercent);
        DisplayGraphBuilder graphBuilder = new DisplayGraphBuilder(display, graphFactory, graphNodes, graphEdges, graphInfo, task, lastTreeWalkHint);
        graphBuilder.build();
        // Visibility runs before the builder's changes are copied, the same order as in init.
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.RESET_SUB_GRAPH,
                DisplayGraphVisibilityManager.ProcessAction.NUM_TOP));
        setGraphBuilderChanges(graphBuilder, changes.displayGraphChanges);
        task.finishExpectedUpdates();

        task.setExpectedUpdates(fivePercent);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy dataSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(dataSpy);
        }

        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = dataSpy;
        fireCallTreeGraphChanged();
        task.finishExpectedUpdates();
        return changes;
    }
    
    /**
     * Sets which display nodes may be pruned or isolated. The root never may. With several
     * top-level display nodes every node below the root may. With one top-level node the walk
     * locks the opening chain of single-child nodes without method data, also locks the first node
     * that branches or has method data, and unlocks every node visited after it. Example: root,
     * then A with one child and no data, then B with children C and D: A and B stay locked, C and
     * D become prunable and isolatable.
     */
    private void resetDisplayTreePrunableIsolateableState(AbstractDisplayTreeNode[] nodes) {
        display.setPrunable(false);
        if (display.getChildCount() > 1) {
            for (AbstractDisplayTreeNode node : nodes) {
                new DepthFirstTreeWalker(new TreeWalkerCallback() {
                    public TreeWalkerCallbackAction run(CallTreeNode n) {
                        AbstractDisplayTreeNode node = (AbstractDisplayTreeNode) n;
                        node.setPrunable(true);
                        node.setIsolatable(true);
                        return TreeWalkerCallbackAction.CONTINUE;
                    }
                }, TreeWalkerCallback.NULL_CALLBACK).walk(node);
            }
            return;
        }

        TreeWalkerCallback resetter = new TreeWalkerCallback() {
            // One callback instance serves the whole walk, so once this flips it stays set for
            // every later node.
            private boolean remainingArePrunable = false;
            public TreeWalkerCallbackAction run(CallTreeNode n) {
                AbstractDisplayTreeNode node = (AbstractDisplayTreeNode) n;
                if (remainingArePrunable) {
                    node.setPrunable(true);
                    node.setIsolatable(true);
                    return TreeWalkerCallbackAction.CONTINUE;
                }
                // Still on the opening chain, so the node stays locked.
                if ((node.getChildCount() < 2) && !node.hasMethodData(dataIndex)) {
                    node.setPrunable(false);
                    node.setIsolatable(false);
                    return TreeWalkerCallbackAction.CONTINUE;
                } else {
                    node.setPrunable(false);
                    node.setIsolatable(false);
                    remainingArePrunable = true;
                    return TreeWalkerCallbackAction.CONTINUE;
                }
            }
            
        };
            
        
        for (AbstractDisplayTreeNode node : nodes) {
            new DepthFirstTreeWalker(resetter, TreeWalkerCallback.NULL_CALLBACK).walk(node);
        }
    }

    /**
     * Prunes in two passes over the requested data nodes, using the static marker. Pass one marks
     * each node and climbs to the sentinel, letting every ancestor adjust its data for each child,
     * and marks an ancestor too when it has no method data, all its children are marked and no
     * lower ancestor on that climb stopped the marking. Pass two climbs from each node while the
     * parent is marked with only marked children, then removes the highest such subtree from the
     * parent that stopped the climb and records the removed node's id.
     */
    private void pruneData(List<AbstractDataTreeNode> nodes, Changes changes, TaskUpdate task) {

        // An empty list counts as length 1, so the division below never divides by zero; e.g. 100
        // expected updates over 5 nodes gives 100 / 5 / 2 = 10 per report, two reports per node.
        int arrayLength = Math.max(1, nodes.size());
        int expectedUpdates = Math.max(1, task.getExpectedUpdates());
        // Number of updates per item goes as:
        // Number of items to process * 2 (once for setting mark, once for deleting)
        int updatesPerItem = Math.max(1, (expectedUpdates / arrayLength) / 2);

        for (AbstractDataTreeNode pruneNode : nodes) {

            // Make sure the nodes to be pruned out are marked.
            TreeNodeMarker.mark(pruneNode, true);

            // Go backwards and mark the parents that should also be pruned, and let the nodes adjust their data.
            pruneNode = (AbstractDataTreeNode) pruneNode.getParent();
            boolean keepMarking = true;
            while (pruneNode != data) {
                boolean allChildrenMarked = true;
                for (AbstractDataTreeNode child : pruneNode.getChildren()) {
                    // allChildrenMarked only moves from true to false, and the loop goes on after
                    // that so every child still gets its PRUNE adjustment.
                    if (!TreeNodeMarker.isMarked(child) && allChildrenMarked) {
                        allChildrenMarked = false;
                    }
                    pruneNode.adjustData(child, DataAdjustment.PRUNE);
                }
                // Once one ancestor on this climb stays unmarked, keepMarking stops every higher
                // one from being marked, though they still adjust their data. Example: pruning
                // both children X and Y of a node P without method data marks P on Y's climb, once
                // both children are marked.
                if (!pruneNode.hasMethodData() && allChildrenMarked && keepMarking) {
                    TreeNodeMarker.mark(pruneNode, true);
                } else {
                    keepMarking = false;
                }
                pruneNode = (AbstractDataTreeNode) pruneNode.getParent();
            }
            task.update(updatesPerItem);
        }
        
        TIntArrayList removedNodeIds = new TIntArrayList();
        for (AbstractDataTreeNode pruneNode : nodes) {
            boolean pruneThis = true;
            AbstractDataTreeNode lastChild = pruneNode;
            // Example: continuing with P above, the climb from X passes P, whose children are all
            // marked, and stops at P's unmarked parent, so P is removed as one subtree and P's id
            // is recorded.
            while ((pruneNode != data) && pruneThis) {
                lastChild = pruneNode;
                pruneNode = (AbstractDataTreeNode) pruneNode.getParent();
                // The sentinel is never marked, so a climb that reaches it removes a whole
                // top-level tree from it.
                if (!TreeNodeMarker.isMarked(pruneNode)) {
                    break;
                }
                // If there is at least one child of pruneNode that has not been marked then
                // we're going to stop at the parent and delete the child subtree.
                for (AbstractDataTreeNode child : pruneNode.getChildren()) {
                    if (!TreeNodeMarker.isMarked(child)) {
                        pruneThis = false;
                        break;
                    }
                }
            }
            // pruneNode is the parent that stopped the climb and lastChild the highest fully
            // marked node below it.
            pruneNode.remove(lastChild);
            removedNodeIds.add(lastChild.getNodeId());
            task.update(updatesPerItem);
        }
        changes.dataChanges.removedNodes = removedNodeIds.toNativeArray();
        // The marker map is static and shared, so it must be empty before the next operation marks
        // anything.
        TreeNodeMarker.resetMarks();
    }

    public Changes isolate(AbstractDisplayTreeNode node, TaskUpdate task) {
        AbstractDisplayTreeNode[] list = { node };
        return isolate(list, task);
    }

    public Changes isolate(AbstractCallGraphNode node, TaskUpdate task) {
        // Only the ordinary backing tree nodes are isolated.
        return isolate(node.getBackingTreeNodes(), task);
    }

    /**
     * Keeps only the given call paths: every data node off the path from the sentinel to an
     * isolated node is pruned. Pass one marks each isolated data node and its ancestors, clears
     * the method data of each newly marked ancestor and records its id. Pass two climbs each path
     * again and collects every unmarked child of each node on it, the sentinel included, so other
     * top-level trees are pruned too. The pruning gets 90 percent of the budget, e.g. 1000 updates
     * split into 50, 50 and 900.
     */
    private Changes isolate(AbstractDisplayTreeNode[] nodes, TaskUpdate task) {
        
        int expectedUpdates = task.getExpectedUpdates();
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int ninetyPercent = (int) Math.max(1, expectedUpdates * .9);
        
        task.setExpectedUpdates(fivePercent);
        TIntArrayList clearedNodes = new TIntArrayList();
        for (AbstractDisplayTreeNode isolateNode : nodes) {
            // Mark the isolated data nodes and their ancestors, clearing the ancestors' method data.
            AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = isolateNode.getRootDataTreeNodeIterator();
            while (iter.hasNext()) {
                AbstractDataTreeNode isolateDataNode = dataIndex.get(iter.next());
                TreeNodeMarker.mark(isolateDataNode, true);
                isolateDataNode = (AbstractDataTreeNode) isolateDataNode.getParent();
                // Stops at an ancestor already marked by an earlier path, so shared ancestors are
                // cleared and recorded once.
                while ((isolateDataNode != data) && !TreeNodeMarker.isMarked(isolateDataNode)) {
                    TreeNodeMarker.mark(isolateDataNode, true);
                    isolateDataNode.clearMethodData(true);
                    clearedNodes.add(isolateDataNode.getNodeId());
                    isolateDataNode = (AbstractDataTreeNode) isolateDataNode.getParent();
                }
            }
        }
        task.finishExpectedUpdates();

        task.setExpectedUpdates(fivePercent);
        List<AbstractDataTreeNode> prunes = new ArrayList<AbstractDataTreeNode>();
        // Collect the unmarked children of the ancestors for pruning.
        for (AbstractDisplayTreeNode isolateNode : nodes) {
            AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = isolateNode.getRootDataTreeNodeIterator();
            while (iter.hasNext()) {
                AbstractDataTreeNode isolateDataNode = dataIndex.get(iter.next());
                // The last step moves to the sentinel and still scans its children.
                while (isolateDataNode != data) {
                    isolateDataNode = (AbstractDataTreeNode) isolateDataNode.getParent();
                    for (AbstractDataTreeNode child : isolateDataNode.getChildren()) {
                        if (!TreeNodeMarker.isMarked(child)) {
                            prunes.add(child);
                        }
                    }
                }
            }
        }

        // Marks are cleared before prune because pruneData marks with the same static map.
        TreeNodeMarker.resetMarks();
        task.finishExpectedUpdates();

        task.setExpectedUpdates(ninetyPercent);
        Changes changes = prune(prunes, task);
        // Set after prune, since prune creates the Changes; applyChanges clears these ancestors
        // again from the ids, and restoreChanges calls clearMethodData(false) on them.
        changes.dataChanges.clearedNodes = clearedNodes.toNativeArray();
        return changes;
    }

    /**
     * Changes the top-N count and ranking without rebuilding the graph: the manager ignores a null
     * comparator or a count below 1, drops any show or hide history, re-ranks, and saves the new
     * count, criteria and now empty history into the Changes, whose previous values createChanges
     * already filled. Both phases get five percent of the budget, e.g. 1000 gives 50 each. No
     * listener is notified.
     */
    public Changes resetNumTopGraphNodes(CallGraphFactory.CallGraphNodeComparator comparator, int numTopNodes, TaskUpdate task) {
        assert (graphNodeVisibilityManager != null);
        assert (graphNodeVisibilityManager instanceof DisplayGraphVisibilityManagerImpl);
        Changes changes = createChanges();
        
        int expectedUpdates = task.getExpectedUpdates();
        int fiftyPercent = (int) Math.max(1, expectedUpdates * .05);
        task.setExpectedUpdates(fiftyPercent);
        graphNodeVisibilityManager.setGraphNodeComparator(comparator);
        graphNodeVisibilityManager.setNumTopNodes(numTopNodes);
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.RESET_SUB_GRAPH,
                DisplayGraphVisibilityManager.ProcessAction.NUM_TOP));
        graphNodeVisibilityManager.save(changes.displayGraphChanges);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fiftyPercent);
        CallGraphFactory.CallGraphDataSpy graphSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(graphSpy);
        }
        task.finishExpectedUpdates();
        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = graphSpy;
        return changes;
    }

    /**
     * Shows or hides the children of the hidden-capable data nodes, then rebuilds the display tree
     * and graph. Nothing is done, and an empty Changes is returned, when the flag already has the
     * requested value or there are no such nodes, which also covers a call before init. Because
     * createChanges ran before the flag changed, the Changes holds the old value as previous and
     * the new one as current, the pair that applyChanges and restoreChanges compare.
     */
    public Changes displayHiddenChildren(boolean show, TaskUpdate task) {
        Changes changes = createChanges();
        if (dataTreeHiddenNodesAreShown == show) {
            return changes;
        }
        if (dataTreeAllowHiddenChildrenNodes == null || dataTreeAllowHiddenChildrenNodes.length == 0) {
            return changes;
        }
        
        int expectedUpdates = task.getExpectedUpdates();
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int twentyPercent = (int) Math.max(1, expectedUpdates * .2);
        int sixtyFivePercent = (int) Math.max(1, expectedUpdates * .65);
        
        task.setExpectedUpdates(fivePercent);
        dataTreeHiddenNodesAreShown = show;
        for (AbstractDataTreeNode node : dataTreeAllowHiddenChildrenNodes) {
            if (show) {
                node.showChildren();
            } else {
                node.hideChildren();
            }
        }
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(twentyPercent);
        display.clearChildren();
        DisplayTreeBuilder displayTreeBuilder = new DisplayTreeBuilder(display, Arrays.asList(data.getChildren()), treeNodeFactory, categorizer, dataIndex, task, lastTreeWalkHint);
        lastTreeWalkHint = displayTreeBuilder.getCallbackCount();
        displayTreeBuilder.build();
        resetDisplayTreeData(display, dataIndex);
        resetDisplayTreePrunableIsolateableState(display.getChildren());
        task.finishExpectedUpdates();

        task.setExpectedUpdates(sixtyFivePercent);
        DisplayGraphBuilder graphBuilder = new DisplayGraphBuilder(display, graphFactory, graphNodes, graphEdges, graphInfo, task, lastTreeWalkHint);
        graphBuilder.build();
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy graphSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(graphSpy);
        }
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.RESET_SUB_GRAPH,
                DisplayGraphVisibilityManager.ProcessAction.NUM_TOP));
        setGraphBuilderChanges(graphBuilder, changes.displayGraphChanges);

        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = graphSpy;
        changes.dataChanges.showHiddenNodes = dataTreeHiddenNodesAreShown;
        fireCallTreeGraphChanged();
        task.finishExpectedUpdates();
        return changes;
    }

    /**
     * Records a show or hide of the nodes below node, or above it when reverseEdges is set, then
     * applies only the history entries not yet applied and saves the whole history into the
     * Changes. The graph and display tree are not rebuilt. Progress is spread per graph node, e.g.
     * 200 updates over 40 nodes gives 5 each.
     */
    public Changes setAdjacentNodesVisibility(AbstractCallGraphNode node, boolean makeVisible, boolean reverseEdges,
            boolean includeNode, TaskUpdate task) {
        assert (graphNodeVisibilityManager != null);
        assert (graphNodeVisibilityManager instanceof DisplayGraphVisibilityManagerImpl);

        Changes changes = createChanges();
        graphNodeVisibilityManager.setAdjacentNodesVisibility(node, makeVisible, reverseEdges, includeNode);
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.SUB_GRAPH));
        graphNodeVisibilityManager.save(changes.displayGraphChanges);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy graphSpy = graphFactory.createDataSpy();
        Collection<AbstractCallGraphNode> nodes = graphNodes.values();
        int expectedUpdates = task.getExpectedUpdates();
        assert (nodes.size() > 0);
        int count = Math.max(nodes.size(), 1);
        int percentPerNode = Math.max(1, expectedUpdates / count);
        Iterator<AbstractCallGraphNode> iter = nodes.iterator();
        while (iter.hasNext()) {
            AbstractCallGraphNode n = iter.next();
            n.acceptDataSpy(graphSpy);
            task.update(percentPerNode);
        }
        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = graphSpy;
        task.finishExpectedUpdates();
        return changes;
    }
    
    /**
     * Records a show or hide of the subgraph that node owns, whose nodes are entered only from
     * inside it, then applies pending history and saves it as setAdjacentNodesVisibility does. The
     * graph and display tree are not rebuilt and no listener is notified.
     */
    public Changes setOwnedSubGraphVisibility(AbstractCallGraphNode node, boolean makeVisible, TaskUpdate task) {
        assert (graphNodeVisibilityManager != null);
        assert (graphNodeVisibilityManager instanceof DisplayGraphVisibilityManagerImpl);
        
        Changes changes = createChanges();
        graphNodeVisibilityManager.setOwnedSubGraphVisibility(node, makeVisible);
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.SUB_GRAPH));
        graphNodeVisibilityManager.save(changes.displayGraphChanges);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy graphSpy = graphFactory.createDataSpy();
        Collection<AbstractCallGraphNode> nodes = graphNodes.values();
        
        int expectedUpdates = task.getExpectedUpdates();
        assert (nodes.size() > 0);
        int count = Math.max(nodes.size(), 1);
        int percentPerNode = Math.max(1, expectedUpdates / count);
        
        Iterator<AbstractCallGraphNode> iter = nodes.iterator();
        while (iter.hasNext()) {
            AbstractCallGraphNode n = iter.next();
            n.acceptDataSpy(graphSpy);
            task.update(percentPerNode);
        }
        changes.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        changes.displayTreeChanges.dataSpy = treeSpy;
        changes.displayGraphChanges.dataSpy = graphSpy;
        task.finishExpectedUpdates();
        return changes;
    }

    /**
     * Replays recorded Changes in array order on the data tree and categorizer, then rebuilds. For
     * each Changes, recorded data ids are detached from their parents, recorded cleared ids lose
     * their method data, and the show-hidden flag takes the current value when it differs from the
     * previous one. The visibility state comes from the last Changes only, and listeners are
     * notified only when some data change was replayed. The returned Changes describes how the
     * rebuilt graph differs from the one before.
     */
    Changes applyChanges(Changes[] incomingChangesArray, TaskUpdate task) {
        int expectedUpdates = task.getExpectedUpdates();
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int twentyPercent = (int) Math.max(1, expectedUpdates * .2);
        int sixtyPercent = (int) Math.max(1, expectedUpdates * .6);
        
        boolean fireChanges = false;
        task.setExpectedUpdates(fivePercent);
        assert (incomingChangesArray.length > 0);
        int arrayLength = Math.max(incomingChangesArray.length, 1);
        // Per-Changes share of the five-percent phase, e.g. 1000 updates and 4 Changes give 50 / 4
        // = 12 each.
        int updatesPerItem = Math.max(1, fivePercent / arrayLength);
        for (Changes change : incomingChangesArray) {
            // Ids resolve through dataIndex, which still holds detached nodes.
            for (int index : change.getDataChanges().removedNodes) {
                AbstractDataTreeNode node = dataIndex.get(index);
                node.removeFromParent();
                fireChanges = true;
            }
            for (int index : change.getDataChanges().clearedNodes) {
                AbstractDataTreeNode node = dataIndex.get(index);
                node.clearMethodData(true);
                fireChanges = true;
            }
            // Toggles hidden children only when this Changes recorded a switch, setting the flag
            // to the value after it.
            if (change.getDataChanges().prevShowHiddenNodes != change.getDataChanges().showHiddenNodes) {
                dataTreeHiddenNodesAreShown = change.getDataChanges().showHiddenNodes;
                for (AbstractDataTreeNode node : dataTreeAllowHiddenChildrenNodes) {
                    if (dataTreeHiddenNodesAreShown) {
                        node.showChildren();
                    } else {
                        node.hideChildren();
                    }
                    fireChanges = true;
                }
            }
            task.update(updatesPerItem);
        }
        task.finishExpectedUpdates();

        Changes lastChange = incomingChangesArray[incomingChangesArray.length - 1];
        // Loads the current count, criteria and history with historyIdx at 0, so the SUB_GRAPH
        // step below replays the whole history.
        graphNodeVisibilityManager.load(lastChange.displayGraphChanges, false);

        task.setExpectedUpdates(fivePercent);
        for (Changes change : incomingChangesArray) {
            // Each Changes' categorizer state is applied in array order.
            categorizer.applyCategorizers(change.categorizerChanges.categorizers);
            task.update(updatesPerItem);
        }
        task.finishExpectedUpdates();

        task.setExpectedUpdates(twentyPercent);
        display.clearChildren();
        DisplayTreeBuilder displayTreeBuilder = new DisplayTreeBuilder(display, Arrays.asList(data.getChildren()), treeNodeFactory, categorizer, dataIndex, task, lastTreeWalkHint);
        lastTreeWalkHint = displayTreeBuilder.getCallbackCount();
        displayTreeBuilder.build();
        resetDisplayTreeData(display, dataIndex);
        resetDisplayTreePrunableIsolateableState(display.getChildren());
        task.finishExpectedUpdates();
        
        Changes outgoingChanges = createChanges();
        task.setExpectedUpdates(sixtyPercent);
        DisplayGraphBuilder graphBuilder = new DisplayGraphBuilder(display, graphFactory, graphNodes, graphEdges, graphInfo, task, lastTreeWalkHint);
        graphBuilder.build();
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy dataSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(dataSpy);
        }
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        // process runs NUM_TOP before SUB_GRAPH, so the replayed show and hide history is laid
        // over a fresh top-N ranking.
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.NUM_TOP,
                DisplayGraphVisibilityManager.ProcessAction.SUB_GRAPH));
        setGraphBuilderChanges(graphBuilder, outgoingChanges.displayGraphChanges);

        outgoingChanges.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        outgoingChanges.displayTreeChanges.dataSpy = treeSpy;
        outgoingChanges.displayGraphChanges.dataSpy = dataSpy;

        if (fireChanges) {
            fireCallTreeGraphChanged();
        }
        task.finishExpectedUpdates();
        return outgoingChanges;
    }

    /**
     * Undoes recorded Changes: detached ids are reattached, cleared ids get
     * clearMethodData(false), the show-hidden flag takes the previous value, and the visibility
     * state and categorizers take their previous values. The array is walked in the order given
     * and visibility comes from its last element. The rebuild, spies and notification follow
     * applyChanges.
     */
    Changes restoreChanges(Changes[] incomingChangesArray, TaskUpdate task) {
        
        int expectedUpdates = task.getExpectedUpdates();
        int fivePercent = (int) Math.max(1, expectedUpdates * .05);
        int twentyPercent = (int) Math.max(1, expectedUpdates * .2);
        int sixtyPercent = (int) Math.max(1, expectedUpdates * .6);
        
        boolean fireChanges = false;
        task.setExpectedUpdates(fivePercent);
        assert (incomingChangesArray.length > 0);
        int arrayLength = Math.max(incomingChangesArray.length, 1);
        int updatesPerItem = Math.max(1, fivePercent / arrayLength);

        task.setExpectedUpdates(fivePercent);
        for (Changes change : incomingChangesArray) {
            for (int index : change.getDataChanges().removedNodes) {
                AbstractDataTreeNode node = dataIndex.get(index);
                // Each recorded data node is found through the index, which kept it after it was
                // detached.
                node.restoreToParent();
                fireChanges = true;
            }
            for (int index : change.getDataChanges().clearedNodes) {
                AbstractDataTreeNode node = dataIndex.get(index);
                node.clearMethodData(false);
                fireChanges = true;
            }
            if (change.getDataChanges().prevShowHiddenNodes != change.getDataChanges().showHiddenNodes) {
                // Takes the value from before the recorded switch.
                dataTreeHiddenNodesAreShown = change.getDataChanges().prevShowHiddenNodes;
                for (AbstractDataTreeNode node : dataTreeAllowHiddenChildrenNodes) {
                    if (dataTreeHiddenNodesAreShown) {
                        node.showChildren();
                    } else {
                        node.hideChildren();
                    }
                    fireChanges = true;
                }
            }
            task.update(updatesPerItem);
        }
        task.finishExpectedUpdates();

        Changes lastChange = incomingChangesArray[incomingChangesArray.length - 1];
        // prev=true loads the previous count, criteria and history.
        graphNodeVisibilityManager.load(lastChange.displayGraphChanges, true);

        task.setExpectedUpdates(fivePercent);
        for (Changes change : incomingChangesArray) {
            categorizer.restoreCategorizers(change.categorizerChanges.categorizers);
            task.update(updatesPerItem);
        }
        task.finishExpectedUpdates();

        task.setExpectedUpdates(twentyPercent);
        display.clearChildren();
        DisplayTreeBuilder displayTreeBuilder = new DisplayTreeBuilder(display, Arrays.asList(data.getChildren()), treeNodeFactory, categorizer, dataIndex, task, lastTreeWalkHint);
        lastTreeWalkHint = displayTreeBuilder.getCallbackCount();
        displayTreeBuilder.build();
        resetDisplayTreeData(display, dataIndex);
        resetDisplayTreePrunableIsolateableState(display.getChildren());
        task.finishExpectedUpdates();

        Changes outgoingChanges = createChanges();
        task.setExpectedUpdates(sixtyPercent);
        DisplayGraphBuilder graphBuilder = new DisplayGraphBuilder(display, graphFactory, graphNodes, graphEdges, graphInfo, task, lastTreeWalkHint);
        graphBuilder.build();
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        CallTreeNodeFactory.CallTreeDataSpy treeSpy = treeNodeFactory.createDataSpy();
        spyOnDisplayTreeData(display, treeSpy);
        CallGraphFactory.CallGraphDataSpy dataSpy = graphFactory.createDataSpy();
        Iterator<AbstractCallGraphNode> i = graphNodes.values().iterator();
        while (i.hasNext()) {
            AbstractCallGraphNode node = i.next();
            node.acceptDataSpy(dataSpy);
        }
        task.finishExpectedUpdates();
        
        task.setExpectedUpdates(fivePercent);
        graphNodeVisibilityManager.process(EnumSet.of(DisplayGraphVisibilityManager.ProcessAction.NUM_TOP,
                DisplayGraphVisibilityManager.ProcessAction.SUB_GRAPH));
        outgoingChanges.rows = graphNodes.values().toArray(new DataObject[graphNodes.size()]);
        setGraphBuilderChanges(graphBuilder, outgoingChanges.displayGraphChanges);

        outgoingChanges.displayTreeChanges.dataSpy = treeSpy;
        outgoingChanges.displayGraphChanges.dataSpy = dataSpy;

        if (fireChanges) {
            fireCallTreeGraphChanged();
        }
        task.finishExpectedUpdates();
        return outgoingChanges;
    }
    
    private int[] clearMethodData(AbstractDisplayTreeNode node) {
        int[] clearedNodes = new int[node.getRootDataTreeNodesSize() + node.getDataTreeNodesSize()];
        int cleardNodesIdx = 0;
        AbstractDisplayTreeNode.DataTreeNodeIdIterator iter = node.getRootDataTreeNodeIterator();
        while (iter.hasNext()) {
            int id = iter.next();
            AbstractDataTreeNode dataNode = dataIndex.get(id);
            if (dataNode.hasMethodData()) {
                dataNode.clearMethodData(true);
                clearedNodes[cleardNodesIdx++] = id;
            }
        }
        iter = node.getDataTreeNodeIterator();
        while (iter.hasNext()) {
            int id = iter.next();
            AbstractDataTreeNode dataNode = dataIndex.get(id);
            if (dataNode.hasMethodData()) {
                dataNode.clearMethodData(true);
                clearedNodes[cleardNodesIdx++] = id;
            }
        }
        node.resetData(dataIndex);
        return clearedNodes;
    }

    /**
     * Static mark set shared by pruneData and isolate across every CallTreeGraph instance; each
     * operation clears it when done. It keys by identity because distinct data nodes can compare
     * equal, as merge relies on, and marking one must not mark another.
     */
    private static class TreeNodeMarker {
        private static java.util.Map<CallTreeNode, CallTreeNode> marked = new java.util.IdentityHashMap<CallTreeNode, CallTreeNode>();

        public static void mark(CallTreeNode node, boolean mark) {
            if (mark) {
                marked.put(node, node);
            } else {
                marked.remove(node);
            }
        }

        public static boolean isMarked(CallTreeNode node) {
            return marked.containsKey(node);
        }

        public static void resetMarks() {
            marked.clear();
        }
    }

    /**
     * Adds a source data tree under the sentinel: it is merged into the first existing root that
     * equals it, or added as a new root when none does; the first tree is always added.
     */
    private void merge(AbstractDataTreeNode tree) {
        if (data.getChildCount() == 0) {
            data.add(tree);
            return;
        }
        for (AbstractDataTreeNode root : data.getChildren()) {
            if (merge(root, tree)) {
                return;
            }
        }
        data.add(tree);
    }

    /**
     * Merges src into dest when they are equal: dest's own values are adjusted with src before
     * DataTreeMerger combines the children. Returns false and changes nothing when they differ.
     */
    private boolean merge(AbstractDataTreeNode dest, AbstractDataTreeNode src) {
        if (!dest.equals(src)) {
            return false;
        }
        dest.adjustData(src, DataAdjustment.MERGE);
        DataTreeMerger.merge(dest, src);
        return true;
    }

    /**
     * Starts every Changes with previous and current values equal: the display root, the manager's
     * top-N count, criteria and history, and the show-hidden flag. Operations then overwrite only
     * the current side, so a pair left equal means nothing changed. With the null manager the
     * count is 0 and the criteria null.
     */
    private Changes createChanges() {
        Changes changes = new Changes();
        changes.displayTreeChanges.root = display;
        changes.displayGraphChanges.prevNumTopNodes = graphNodeVisibilityManager.getNumTopNodes();
        changes.displayGraphChanges.prevNumTopNodesCriteria = graphNodeVisibilityManager.getGraphNodeComparator()
                .getTopNodesCriteria();
        changes.displayGraphChanges.numTopNodes = graphNodeVisibilityManager.getNumTopNodes();
        changes.displayGraphChanges.numTopNodesCriteria = graphNodeVisibilityManager.getGraphNodeComparator()
                .getTopNodesCriteria();
        changes.displayGraphChanges.visibilityInfo = graphNodeVisibilityManager.getVisibilityInfo();
        changes.displayGraphChanges.prevVisibilityInfo = graphNodeVisibilityManager.getVisibilityInfo();
        changes.dataChanges.prevShowHiddenNodes = dataTreeHiddenNodesAreShown;
        changes.dataChanges.showHiddenNodes = dataTreeHiddenNodesAreShown;
        return changes;
    }

    /**
     * Result and undo record of one operation. It carries the graph rows, the ids of removed and
     * cleared data nodes, the show-hidden flag before and after, categorizer state, the display
     * root and tree spy, the graph's added and removed nodes and edges with the graph spy, and
     * top-N count, criteria and visibility history before and after. Fields default to shared
     * empty arrays or an empty map, so readers need no null checks.
     */
    public static class Changes {
        private static final CallStructViewData.CallTreeModel.CallTreeModelEvent[] emptyTMEArray = new CallStructViewData.CallTreeModel.CallTreeModelEvent[0];
        private static final CallGraphNode[] emptyCGNArray = new CallGraphNode[0];
        private static final CallGraphEdge[] emptyCGEArray = new CallGraphEdge[0];
        private static final int[] emptyIntArray = new int[0];
        private static final HashMap<AbstractDataTreeNode, CompositeCategorizer.Categorizers> emptyCategorizersMap = new HashMap<AbstractDataTreeNode, CompositeCategorizer.Categorizers>();
        private static final DisplayGraphVisibilityManager.VisibilityInfo[] emptyVisibilityInfoArray = new DisplayGraphVisibilityManager.VisibilityInfo[0];
        /**
         * Set by each operation to the current graph nodes.
         */
        DataObject[] rows = emptyCGNArray;

        public DataObject[] getRows() {
            return rows;
        }

        /**
         * Ids are positions in dataIndex of the graph that produced this Changes.
         */
        public class DataTreeChanges {
            int[] removedNodes = emptyIntArray;
            int[] clearedNodes = emptyIntArray;
            /**
             * applyChanges and restoreChanges act on the flag only when these two differ.
             */
            boolean prevShowHiddenNodes;
            boolean showHiddenNodes;

            public int[] getRemovedNodes() {
                return removedNodes;
            }
            
            public int[] getClearedNodes() {
                return clearedNodes;
            }

            public boolean prevShowHiddenNodes() {
                return prevShowHiddenNodes;
            }

            public boolean showHiddenNodes() {
                return showHiddenNodes;
            }
        }

        /**
         * Categorizer state returned by CompositeCategorizer.explode, keyed by data node;
         * applyChanges and restoreChanges hand it back to the categorizer.
         */
        class CategorizerChanges {
            Map<AbstractDataTreeNode, CompositeCategorizer.Categorizers> categorizers = emptyCategorizersMap;
        }

        /**
         * The shared display root plus the spy that saw every display node after the rebuild.
         */
        public class DisplayTreeChanges {
            AbstractDisplayTreeNode root;

            CallStructViewData.CallTreeModel.CallTreeModelEvent[] nodesRemoved = emptyTMEArray;

            CallStructViewData.CallTreeModel.CallTreeModelEvent[] nodesAdded = emptyTMEArray;

            CallTreeNodeFactory.CallTreeDataSpy dataSpy;

            @Deprecated
            public CallStructViewData.CallTreeModel.CallTreeModelEvent[] getNodesRemoved() {
                return nodesRemoved;
            }

            @Deprecated
            public CallStructViewData.CallTreeModel.CallTreeModelEvent[] getNodesAdded() {
                return nodesAdded;
            }

            public AbstractDisplayTreeNode getRoot() {
                return root;
            }

            public CallTreeNodeFactory.CallTreeDataSpy getDataSpy() {
                return dataSpy;
            }
        }

        /**
         * Added and removed arrays come from the DisplayGraphBuilder diff; the top-N and
         * visibility fields hold the manager's state, with the previous side filled by
         * createChanges and the current side possibly overwritten by save.
         */
        public class DisplayGraphChanges {
            CallGraphNode[] addedNodes = emptyCGNArray;

            CallGraphNode[] removedNodes = emptyCGNArray;

            CallGraphEdge[] addedEdges = emptyCGEArray;

            CallGraphEdge[] removedEdges = emptyCGEArray;

            CallGraphFactory.CallGraphDataSpy dataSpy;

            int numTopNodes;

            CallGraphFactory.CallGraphTopNodesCriteria numTopNodesCriteria;
            
            int prevNumTopNodes;

            CallGraphFactory.CallGraphTopNodesCriteria prevNumTopNodesCriteria;

            DisplayGraphVisibilityManager.VisibilityInfo[] visibilityInfo = emptyVisibilityInfoArray;

            DisplayGraphVisibilityManager.VisibilityInfo[] prevVisibilityInfo = emptyVisibilityInfoArray;

            CallGraphNode[] hiddenParentNodes = emptyCGNArray;

            CallGraphNode[] hiddenChildNodes = emptyCGNArray;

            CallGraphNode[] shownParentNodes = emptyCGNArray;

            CallGraphNode[] shownChildNodes = emptyCGNArray;

            public CallGraphNode[] getAddedNodes() {
                return addedNodes;
            }

            public CallGraphNode[] getRemovedNodes() {
                return removedNodes;
            }

            public CallGraphEdge[] getAddedEdges() {
                return addedEdges;
            }

            public CallGraphEdge[] getRemovedEdges() {
                return removedEdges;
            }

            public CallGraphFactory.CallGraphDataSpy getDataSpy() {
                return dataSpy;
            }

            public int getNumTopNodes() {
                return numTopNodes;
            }

            public CallGraphFactory.CallGraphTopNodesCriteria getNumTopNodesCriteria() {
                return numTopNodesCriteria;
            }
        }

        DataTreeChanges dataChanges = new DataTreeChanges();

        CategorizerChanges categorizerChanges = new CategorizerChanges();

        DisplayTreeChanges displayTreeChanges = new DisplayTreeChanges();

        DisplayGraphChanges displayGraphChanges = new DisplayGraphChanges();

        public DataTreeChanges getDataChanges() {
            return dataChanges;
        }

        public DisplayTreeChanges getDisplayTreeChanges() {
            return displayTreeChanges;
        }

        public DisplayGraphChanges getDisplayGraphChanges() {
            return displayGraphChanges;
        }
    }

    /**
     * Builds the display tree from the data trees in one depth-first walk. A stack mirrors the
     * display path: build pushes the display node chosen for each data node and backtrack pops it,
     * so the top is always the display parent for the next node. A node with a category joins a
     * same-category sibling, folds into its display parent when that has the same category, or
     * starts a new category node; a node without one joins a sibling the factory deems equal or
     * starts a new node. A cleanup walk then strips categories that group only one data node.
     */
    private static class DisplayTreeBuilder {
        private final TaskUpdate updater;
        private int callbackCounter;
        private final int shouldUpdate;

        private final TreeWalkerCallback build = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode dataNode) {
                callbackCounter++;
                // Reports progress every shouldUpdate nodes, e.g. every 50 when 10000 nodes are
                // expected over 200 updates.
                if ((callbackCounter % shouldUpdate) == 0) {
                    updater.update();
                }
                String category = categorizer.getCategory((AbstractDataTreeNode) dataNode);
                AbstractDisplayTreeNode displayNode = null;
                AbstractDisplayTreeNode displayParentNode = displayNodeStack.peek();
                // Joining a sibling records the id as a root id of that display node.
                if (category != null) {
                    for (AbstractDisplayTreeNode sibling : displayParentNode.getChildren()) {
                        if ((sibling.getCategory() != null) && sibling.getCategory().equals(category)) {
                            displayNode = sibling;
                            displayNode.addRootDataTreeNodeId(((AbstractDataTreeNode) dataNode).getNodeId());
                            break;
                        }
                    }
                } else {
                    // Uncategorized nodes match siblings through the factory's equality rather
                    // than by category.
                    for (AbstractDisplayTreeNode sibling : displayParentNode.getChildren()) {
                        if (displayNodeFactory.equals(sibling, (AbstractDataTreeNode) dataNode)) {
                            displayNode = sibling;
                            displayNode.addRootDataTreeNodeId(((AbstractDataTreeNode) dataNode).getNodeId());
                        }
                    }
                }
                if (displayNode == null) {
                    // Example: data path A, B, C with B and C in category io and A in none: A
                    // makes a plain node, B makes an io node under it, and C, finding no io
                    // sibling among that node's children, folds into it as a non-root id.
                    if ((category != null) && (displayParentNode.getCategory() != null)
                            && displayParentNode.getCategory().equals(category)) {
                        // The parent is pushed again for the folded node, so backtrack can still
                        // pop exactly once per data node.
                        displayNode = displayParentNode;
                        displayNode.addDataTreeNodeId(((AbstractDataTreeNode) dataNode).getNodeId());
                    } else {
                        displayNode = displayNodeFactory.createNode(category, (AbstractDataTreeNode) dataNode);
                        displayParentNode.addChild(displayNode);
                        displayNode.addRootDataTreeNodeId(((AbstractDataTreeNode) dataNode).getNodeId());
                    }
                }
                displayNodeStack.push(displayNode);
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };

        private final TreeWalkerCallback backtrack = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode node) {
                displayNodeStack.pop();
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };

        /**
         * Runs after the build walk, over the display tree. A category node holding exactly one
         * data node groups nothing, so the categorizer explodes that data node until it yields no
         * category, and the display node drops its category. Nodes with more than one id keep
         * theirs, but their children are still visited. The explode changes the shared
         * categorizer, so later builds place that data node without a category.
         */
        private final TreeWalkerCallback cleanup = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode n) {
                AbstractDisplayTreeNode displayNode = (AbstractDisplayTreeNode) n;
                if (displayNode.getCategory() == null) {
                    return TreeWalkerCallbackAction.CONTINUE;
                }
                if (displayNode.getRootDataTreeNodesSize() + displayNode.getDataTreeNodesSize() > 1) {
                    // Not eligible for cleanup. But children nodes may be if any unpruned and unisolated
                    // subtrees remain.
                    return TreeWalkerCallbackAction.CONTINUE;
                }
                // A single id is always a root id: nodes are created with a root id, and folded
                // ids are only added to nodes that already have one.
                assert (displayNode.getDataTreeNodesSize() == 0) : "DisplayTreeBuilder.cleanup: Non-zero data tree node size.";
                assert (displayNode.getRootDataTreeNodesSize() == 1) : "DisplayTreeBuilder.cleanup: Non-one root data tree node size.";
                AbstractDataTreeNode[] dataNode = { dataIndex.get(displayNode.getRootDataTreeNodeIds()[0]) };
                String category = categorizer.getCategory(dataNode[0]);
                while (category != null) {
                    categorizer.explode(dataNode);
                    category = categorizer.getCategory(dataNode[0]);
                }
                displayNode.category = null;
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };

        private final Deque<AbstractDisplayTreeNode> displayNodeStack;

        private final CallTreeNodeFactory displayNodeFactory;

        private final TreeWalker walker = new DepthFirstTreeWalker(build, backtrack);
        
        private final TreeWalker cleanupWalker = new DepthFirstTreeWalker(cleanup, TreeWalkerCallback.NULL_CALLBACK);

        private final CompositeCategorizer categorizer;

        private final List<AbstractDataTreeNode> dataIndex;

        private final AbstractDisplayTreeNode displayTreeRoot;

        private final List<AbstractDataTreeNode> dataTreeRoots;

        private boolean built = false;

        /**
         * nodeCountEstimate spaces progress reports: shouldUpdate is the estimate divided by the
         * expected updates, at least 1.
         */
        DisplayTreeBuilder(AbstractDisplayTreeNode displayRoot, List<AbstractDataTreeNode> dataRoots,
                CallTreeNodeFactory factory, CompositeCategorizer cat, List<AbstractDataTreeNode> dataIdx, TaskUpdate task, int nodeCountEstimate) {
            this.displayTreeRoot = displayRoot;
            this.dataTreeRoots = dataRoots;
            this.categorizer = cat;
            this.displayNodeFactory = factory;
            this.dataIndex = dataIdx;
            this.displayNodeStack = new ArrayDeque<AbstractDisplayTreeNode>();
            this.updater = task;
            int expectedUpdates = Math.max(1, updater.getExpectedUpdates());
            this.shouldUpdate = Math.max(1, nodeCountEstimate / expectedUpdates);
            this.built = false;
        }

        /**
         * Walks each data root separately with the display root as the base of the stack; the
         * sentinel is not walked, so its id never lands in a display node. A builder may build
         * once.
         */
        public void build() {
            assert (!built);
            displayNodeStack.push(displayTreeRoot);
            for (AbstractDataTreeNode dataTree : dataTreeRoots) {
                walker.walk(dataTree);
            }
            cleanupWalker.walk(displayTreeRoot);
            built = true;
        }
        
        int getCallbackCount() {
            return callbackCounter;
        }
    }

    /**
     * Stack of path elements that also builds a tree of the distinct paths pushed, folding
     * recursion: pushing an element equal to one on the current folded path returns that earlier
     * tree node instead of a new one and leaves a RecursiveTreeNode marker under the previous top.
     * size counts raw pushes, foldedSize is the tree depth of the top, iterator walks the raw
     * stack top first and foldedIterator walks from the top up the tree's parent links. Example:
     * pushing A, B, A gives size 3 and foldedSize 1; popping the second A makes B the top with
     * foldedSize 2.
     */
    static class FoldingStack<T> {
        /**
         * Tree depth of the current top's node, 0 when the stack is empty.
         */
        private int foldedSize = 0;

        private Deque<IFSTreeNode<T>> stack;

        /**
         * Tree of paths; replaced by a new root whenever push finds the stack empty.
         */
        private IFSTreeNode<T> tree = null;

        /**
         * Ordinary path node; its creator sets its depth, one more than its tree parent's.
         */
        private static class FSTreeNode<T> implements IFSTreeNode<T> {
            IFSTreeNode<T> parent;

            List<IFSTreeNode<T>> children;

            T elem;

            int depth;

            public FSTreeNode(T elem) {
                this.elem = elem;
                this.children = new ArrayList<IFSTreeNode<T>>();
            }

            public void add(IFSTreeNode<T> child) {
                child.setParent(this);
                children.add(child);
            }

            public void insert(DSMutableTreeNode child, int index) {
                ((IFSTreeNode<T>) child).setParent(this);
                children.add(index, (FSTreeNode<T>) child);
            }

            public void remove(DSMutableTreeNode child) {
                ((IFSTreeNode<T>) child).setParent(null);
                children.remove(child);
            }

            public void remove(int index) {
                IFSTreeNode<T> child = children.remove(index);
                child.setParent(null);
            }

            public IFSTreeNode<T> getChildAt(int index) {
                return children.get(index);
            }

            public int getChildCount() {
                return children.size();
            }

            public DSTreeNode[] getChildren() {
                return children.toArray(new DSTreeNode[children.size()]);
            }

            public IFSTreeNode<T> getParent() {
                return parent;
            }

            public boolean isLeaf() {
                return children.size() == 0;
            }

            public T getData() {
                return elem;
            }

            public boolean isRecursive() {
                return false;
            }

            public int getDepth() {
                return depth;
            }

            public void setParent(IFSTreeNode<T> parent) {
                this.parent = parent;
            }

            public void setDepth(int depth) {
                this.depth = depth;
            }
        }

        /**
         * Leaf marker placed where a path re-entered an element already on it; its data is the
         * earlier node's data, so a later push of the same element under the same parent finds the
         * marker and goes straight back to that node. Its mutators do nothing, and it never sits
         * on the stack, since push receives the earlier node instead.
         */
        private static class RecursiveTreeNode<T> implements IFSTreeNode<T> {
            IFSTreeNode<T> recursiveParent;

            IFSTreeNode<T> parent;

            public RecursiveTreeNode(IFSTreeNode<T> parent, IFSTreeNode<T> recursiveParent) {
                this.parent = parent;
                this.recursiveParent = recursiveParent;
            }

            public IFSTreeNode<T> getRecursiveParent() {
                return recursiveParent;
            }

            public T getData() {
                return recursiveParent.getData();
            }

            public boolean isRecursive() {
                return true;
            }

            public void add(IFSTreeNode<T> child) {
            }

            public void insert(DSMutableTreeNode child, int index) {
            }

            public void remove(DSMutableTreeNode child) {
            }

            public void remove(int index) {
            }

            public DSTreeNode getChildAt(int index) {
                return null;
            }

            public int getChildCount() {
                return 0;
            }

            public DSTreeNode[] getChildren() {
                return null;
            }

            public DSTreeNode getParent() {
                return parent;
            }

            public boolean isLeaf() {
                return true;
            }

            public int getDepth() {
                return -1;
            }

            public void setParent(IFSTreeNode<T> parent) {
                this.parent = parent;
            }

            public void setDepth(int depth) {
            }
        }

        /**
         * Walks the raw stack from top to bottom, yielding the stored elements.
         */
        private class StackIteratorAdapter implements Iterator<T> {
            private Iterator<IFSTreeNode<T>> iter;

            public StackIteratorAdapter(Iterator<IFSTreeNode<T>> iter) {
                this.iter = iter;
            }

            public boolean hasNext() {
                return iter.hasNext();
            }

            public T next() {
                return iter.next().getData();
            }

            public void remove() {
                iter.remove();
            }
        }

        /**
         * Walks the folded path: first the stack top, then its tree parents up to the root.
         * Example: after pushes A, B, A, C it yields C then A, skipping B.
         */
        private class FoldedIterator implements Iterator<T> {
            IFSTreeNode<T> currNode = null;

            public FoldedIterator() {
            }

            public boolean hasNext() {
                // Ends at the tree root, whose parent is null; an empty stack yields nothing.
                return (currNode != null && currNode.getParent() != null)
                        || (currNode == null && !stack.isEmpty());
            }

            public T next() {
                if (currNode == null) {
                    currNode = stack.peek();
                } else {
                    currNode = (IFSTreeNode<T>) currNode.getParent();
                }
                return currNode.getData();
            }

            public void remove() {
            }
        }

        public FoldingStack() {
            stack = new ArrayDeque<IFSTreeNode<T>>();
        }

        public T peek() {
            return stack.peek().getData();
        }

        public T pop() {
            IFSTreeNode<T> node = stack.pop();
            // Dropping the top restores the folded size of whatever lies below it.
            foldedSize = stack.isEmpty() ? 0 : stack.peek().getDepth();
            return node.getData();
        }

        /**
         * The first push starts a fresh tree at depth 1; later pushes go through getChild, which
         * may hand back an earlier node when the element recurs.
         */
        public void push(T elem) {
            if (stack.isEmpty()) {
                tree = new FSTreeNode<T>(elem);
                tree.setDepth(1);
                foldedSize = 1;
                stack.push(tree);
                return;
            }

            IFSTreeNode<T> node = getChild(stack.peek(), elem);
            foldedSize = node.getDepth();
            stack.push(node);
        }

        public int size() {
            return stack.size();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }

        /**
         * Searches every raw entry by equals, including ones the folded path skips.
         */
        public boolean contains(T elem) {
            Iterator<T> iter = iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(elem)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Searches only the folded path from the top up; the cast holds because tree parents are
         * always FSTreeNodes.
         */
        public boolean foldedContains(T elem) {
            IFSTreeNode<T> node = stack.peek();
            while (node != null) {
                if (elem.equals(node.getData())) {
                    return true;
                }
                node = (FSTreeNode<T>) node.getParent();
            }
            return false;
        }

        public int foldedSize() {
            return foldedSize;
        }

        public Iterator<T> iterator() {
            return new StackIteratorAdapter(stack.iterator());
        }

        public Iterator<T> foldedIterator() {
            return new FoldedIterator();
        }

        /**
         * Resolves where an element pushed on top of node goes: an existing child with equal data
         * is reused, a marker being resolved to its earlier node; otherwise an equal element on
         * the folded path makes the push recursive, recorded by a marker under node; otherwise a
         * new child one level deeper is created.
         */
        private IFSTreeNode<T> getChild(IFSTreeNode<T> node, T elem) {
            for (DSTreeNode c : node.getChildren()) {
                IFSTreeNode<T> child = (IFSTreeNode<T>) c;
                if (child.getData().equals(elem)) {
                    return child.isRecursive() ? ((RecursiveTreeNode<T>) child).getRecursiveParent() : child;
                }
            }
            IFSTreeNode<T> recursiveParent = findRecursiveParentNode(elem);
            if (recursiveParent != null) {
                RecursiveTreeNode<T> recursiveNode = new RecursiveTreeNode<T>(node, recursiveParent);
                node.add(recursiveNode);
                return recursiveParent;
            }
            IFSTreeNode<T> child = new FSTreeNode<T>(elem);
            child.setDepth(node.getDepth() + 1);
            node.add(child);
            return child;
        }

        /**
         * Checks the folded path from the current top up to the tree root.
         */
        private IFSTreeNode<T> findRecursiveParentNode(T elem) {
            IFSTreeNode<T> parent = stack.peek();
            while (parent != null) {
                // The stack and the tree's parent links only ever hold FSTreeNodes.
                assert (!parent.isRecursive());
                if (elem.equals(parent.getData())) {
                    return parent;
                }
                parent = (FSTreeNode<T>) parent.getParent();
            }
            return null;
        }

        private interface IFSTreeNode<T> extends DSMutableTreeNode {
            boolean isRecursive();

            T getData();

            int getDepth();

            void add(IFSTreeNode<T> child);

            void setParent(IFSTreeNode<T> parent);

            void setDepth(int depth);
        }
    }

    /**
     * Folds the display tree into the call graph. Each display node maps to the graph node equal
     * to it, created on first sight, and each step from a display parent to a child adds or reuses
     * the edge between their graph nodes. A FoldingStack of graph nodes tracks the path with
     * recursion folded, so a graph node reappearing on its own folded path is handled as a
     * recursive call instead of merging its data again. After the walk, nodes and edges still
     * flagged by makeNew are dropped from the shared maps.
     */
    private static class DisplayGraphBuilder {
        private final TaskUpdate updater;
        private int callbackCounter;
        private final int shouldUpdate;
        private final TreeWalkerCallback build = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode tNode) {
                callbackCounter++;
                if ((callbackCounter % shouldUpdate) == 0) {
                    updater.update();
                }
                
                AbstractDisplayTreeNode toTreeNode = (AbstractDisplayTreeNode) tNode;
                AbstractCallGraphNode to;
                // Lookup by the display node itself; a hit returns the graph node built earlier
                // from an equal display node.
                if (!nodes.containsKey(toTreeNode)) {
                    to = factory.createNode(toTreeNode);
                    to.setGraphInfo(graphInfo);
                    nodes.put(to, to);
                    addedNodes.add(to);
                } else {
                    to = nodes.get(toTreeNode);
                }

                GraphTreeNodePair nodePair = new GraphTreeNodePair(to, toTreeNode);
                // Checked before the pair is pushed, so it asks whether this graph node already
                // sits on the folded path above.
                boolean hasRecursiveParent = hasRecursiveParent(nodePair);
                if (hasRecursiveParent) {
                    // A recursive occurrence does not merge its data into the node; the path back
                    // to the earlier occurrence is adjusted instead, and the display node is kept
                    // as a recursive backing node.
                    adjustForRecursion(toTreeNode, to);
                    assert (hasSimpleRecursiveParent(nodePair)); // a recursive parent implies simple recursive parent.
                    to.addBackingRecursiveTreeNode(toTreeNode);
                } else {
                    to.adjustData(toTreeNode, DataAdjustment.MERGE);
                    // The graph node is on the raw stack but not on the folded path, e.g. path A,
                    // B, A, C then B: the fold returned to A, so the folded path is A, C, yet B is
                    // still on the raw stack. The data merges, but the display node is kept as a
                    // recursive backing node.
                    if (hasSimpleRecursiveParent(nodePair)) {
                        to.addBackingRecursiveTreeNode(toTreeNode);
                    } else {
                        to.addBackingTreeNode(toTreeNode);
                    }
                }
                
                // Top-level display nodes have no caller, so no edge is made for them.
                if (!graphNodeStack.isEmpty()) {
                    AbstractCallGraphNode from = graphNodeStack.peek().graphNode;
                    AbstractCallGraphEdge key = new CallGraphEdgeKey(from, to);
                    AbstractCallGraphEdge edge;
                    if (!edges.containsKey(key)) {
                        edge = factory.createEdge(from, to);
                        edges.put(edge, edge);
                        addedEdges.add(edge);
                    } else {
                        edge = edges.get(key);
                    }
                    if (hasRecursiveParent) {
                        adjustEdgeForRecursion(toTreeNode, edge);
                    } else {
                        AbstractDisplayTreeNode fromTreeNode = treeNodeStack.peek();
                        // The display parent, not its graph node, supplies the caller side of the
                        // edge data.
                        edge.adjustData(fromTreeNode, toTreeNode, DataAdjustment.MERGE);
                    }
                }

                // Pushed before the depth is read, so foldedSize includes this node.
                graphNodeStack.push(nodePair);

                // Keeps the smallest folded depth: e.g. on path A, B, A the second A has folded
                // depth 1, so A's depth stays 1 rather than 3.
                int graphDepth = graphNodeStack.foldedSize();
                if (to.getDepth() > graphDepth) {
                    to.setDepth(graphDepth);
                }
                
                // Becomes the display parent for the children walked next.
                treeNodeStack.push(toTreeNode);
                return TreeWalkerCallbackAction.CONTINUE;
            }

            // Walks the folded path from the top: every graph node passed gets RECURSIVE_PATH
            // until the earlier occurrence, which gets RECURSIVE_PARENT. Example: path A, B, C
            // then A again marks C and B as path and A as parent.
            private void adjustForRecursion(AbstractDisplayTreeNode treeNode, AbstractCallGraphNode to) {
                Iterator<GraphTreeNodePair> iter = graphNodeStack.foldedIterator();
                while (iter.hasNext()) {
                    GraphTreeNodePair parentPair = iter.next();
                    if (parentPair.graphNode.equals(to)) {
                        // end of the recursive path reached.
                        parentPair.graphNode.adjustData(treeNode, DataAdjustment.RECURSIVE_PARENT);
                        break;
                    }
                    parentPair.graphNode.adjustData(treeNode, DataAdjustment.RECURSIVE_PATH);
                }
            }

            // Adjusts every edge on the recursive cycle. When the caller's display node equals the
            // callee's, the single edge gets RECURSIVE_PARENT_IS_RECURSIVE_CHILD. Otherwise the
            // folded path is walked from the top: the edge into the recursive node gets
            // RECURSIVE_CHILD, or RECURSIVE_PARENT when its caller is that node, and each earlier
            // edge gets RECURSIVE_PATH until the edge leaving the earlier occurrence, which gets
            // RECURSIVE_PARENT. Example: path A, B, C then A gives C to A child, B to C path, A to
            // B parent.
            private void adjustEdgeForRecursion(AbstractDisplayTreeNode toTreeNode, AbstractCallGraphEdge edge) {
                AbstractCallGraphNode recursiveChild = (AbstractCallGraphNode) edge.to();
                AbstractCallGraphNode to = recursiveChild;
                AbstractDisplayTreeNode fromTreeNode = treeNodeStack.peek();
                if (fromTreeNode.equals(toTreeNode)) {
                    edge.adjustData(fromTreeNode, toTreeNode, DataAdjustment.RECURSIVE_PARENT_IS_RECURSIVE_CHILD);
                    return;
                }
                Iterator<GraphTreeNodePair> graphIter = graphNodeStack.foldedIterator();
                // start of the path is recursive child.
                if (graphIter.hasNext()) {
                    AbstractCallGraphNode from = graphIter.next().graphNode;
                    if (from.equals(recursiveChild)) {
                        edge.adjustData(fromTreeNode, toTreeNode, DataAdjustment.RECURSIVE_PARENT);
                    } else {
                        edge.adjustData(fromTreeNode, toTreeNode, DataAdjustment.RECURSIVE_CHILD);
                    }
                    to = from;
                }
                // continue through the path.
                while (graphIter.hasNext()) {
                    AbstractCallGraphNode from = graphIter.next().graphNode;
                    // Path edges were created when the walk passed them on the way down, so the
                    // key lookup finds them.
                    edge = edges.get(new CallGraphEdgeKey(from, to));
                    // end of the path.
                    if (from.equals(recursiveChild)) {
                        edge.adjustData(fromTreeNode, toTreeNode, DataAdjustment.RECURSIVE_PARENT);
                        break;
                    }
                    edge.adjustData(fromTreeNode, toTreeNode, DataAdjustment.RECURSIVE_PATH);
                    to = from;
                }
            }

            // Folded-path test: whether the same graph node is on the current path with recursion
            // folded away.
            private boolean hasRecursiveParent(GraphTreeNodePair nodePair) {
                return graphNodeStack.foldedContains(nodePair);
            }
            
            // Raw-stack test over every pair pushed on the way down.
            private boolean hasSimpleRecursiveParent(GraphTreeNodePair nodePair) {
                return graphNodeStack.contains(nodePair);
            }
        };

        private final TreeWalkerCallback backtrack = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode treeNode) {
                treeNodeStack.pop();
                graphNodeStack.pop();
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };
        
        // graphNodeStack holds the graph/tree node pairs on the path to the node currently being visited,
        // folded over recursive calls.
        private final FoldingStack<GraphTreeNodePair> graphNodeStack;
        
        // treeNodeStack's peek() references the AbstractDisplayTreeNode parent of the tree node currently being visited.
        private final Deque<AbstractDisplayTreeNode> treeNodeStack;

        /**
         * Shared with the owning graph; the builder adds and removes entries in place.
         */
        private final Map<AbstractCallGraphNode, AbstractCallGraphNode> nodes;

        private final Map<AbstractCallGraphEdge, AbstractCallGraphEdge> edges;

        /**
         * Equality and hash use only the graph node, so stack searches match any display node that
         * maps to the same graph node.
         */
        private static class GraphTreeNodePair {
            public AbstractCallGraphNode graphNode;
            public AbstractDisplayTreeNode treeNode;
            
            public GraphTreeNodePair(AbstractCallGraphNode to, AbstractDisplayTreeNode toTreeNode) {
                this.graphNode = to;
                this.treeNode = toTreeNode;
            }

            public boolean equals(Object obj) {
                if (obj == null || !(obj instanceof GraphTreeNodePair)) {
                    return false;
                }
                return graphNode.equals(((GraphTreeNodePair) obj).graphNode);
            }

            public int hashCode() {
                return graphNode.hashCode();
            }
        }

        private final DepthFirstTreeWalker walker = new DepthFirstTreeWalker(build, backtrack);

        private final List<AbstractCallGraphNode> addedNodes;

        private final List<AbstractCallGraphNode> removedNodes;

        private final List<AbstractCallGraphEdge> addedEdges;

        private final List<AbstractCallGraphEdge> removedEdges;

        private final CallGraphFactory factory;

        private final DisplayGraphInfo graphInfo;

        private final AbstractDisplayTreeNode displayTreeRoot;

        private boolean built;

        /**
         * nodeCountEstimate spaces progress reports the same way as in DisplayTreeBuilder.
         */
        DisplayGraphBuilder(AbstractDisplayTreeNode displayTreeRoot, CallGraphFactory factory,
                Map<AbstractCallGraphNode, AbstractCallGraphNode> nodes,
                Map<AbstractCallGraphEdge, AbstractCallGraphEdge> edges, DisplayGraphInfo graphInfo, TaskUpdate task, int nodeCountEstimate) {
            this.factory = factory;
            this.graphNodeStack = new FoldingStack<GraphTreeNodePair>();
            this.treeNodeStack = new ArrayDeque<AbstractDisplayTreeNode>();
            this.nodes = nodes;
            this.edges = edges;
            this.graphInfo = graphInfo;
            this.addedNodes = new ArrayList<AbstractCallGraphNode>();
            this.removedNodes = new ArrayList<AbstractCallGraphNode>();
            this.addedEdges = new ArrayList<AbstractCallGraphEdge>();
            this.removedEdges = new ArrayList<AbstractCallGraphEdge>();
            this.displayTreeRoot = displayTreeRoot;
            this.updater = task;
            int expectedUpdates = Math.max(1, updater.getExpectedUpdates());
            this.shouldUpdate = Math.max(1, nodeCountEstimate / expectedUpdates);
            this.built = false;
        }

        /**
         * Walks each top-level display node, skipping the display root, which has no graph node.
         */
        void build() {
            assert (!built);
            
            // Mark all existing graph nodes and edges as possibly removed.
            for (AbstractCallGraphNode node : nodes.values()) {
                node.makeNew();
            }
            for (AbstractCallGraphEdge edge : edges.values()) {
                edge.makeNew();
            }
            for (AbstractDisplayTreeNode treeNode : displayTreeRoot.getChildren()) {
                walker.walk(treeNode);
            }
            // Entries still flagged by makeNew after the walk leave the shared maps through the
            // values iterator and are reported as removed.
            Iterator<AbstractCallGraphNode> i = nodes.values().iterator();
            while (i.hasNext()) {
                AbstractCallGraphNode node = i.next();
                if (node.isNew()) {
                    removedNodes.add(node);
                    i.remove();
                }
            }
            Iterator<AbstractCallGraphEdge> edgeIterator = edges.values().iterator();
            while (edgeIterator.hasNext()) {
                AbstractCallGraphEdge edge = edgeIterator.next();
                if (edge.isNew()) {
                    removedEdges.add(edge);
                    edgeIterator.remove();
                }
            }
            // Done last, so edge lookups through DisplayGraphInfo see only the surviving edges.
            graphInfo.edgeMap.build(edges);
            built = true;
        }

        /**
         * Valid only after build, as the asserts require.
         */
        public List<AbstractCallGraphNode> getAddedNodes() {
            assert (built);
            return addedNodes;
        }

        public List<AbstractCallGraphNode> getRemovedNodes() {
            assert (built);
            return removedNodes;
        }

        public List<AbstractCallGraphEdge> getAddedEdges() {
            assert (built);
            return addedEdges;
        }

        public List<AbstractCallGraphEdge> getRemovedEdges() {
            assert (built);
            return removedEdges;
        }
    }

    /**
     * Copies the builder's diff into the Changes; empty lists leave the shared empty defaults in
     * place. With no builder the whole graph is reported as added.
     */
    private void setGraphBuilderChanges(DisplayGraphBuilder graphBuilder, Changes.DisplayGraphChanges graphChanges) {
        if (graphBuilder == null) {
            graphChanges.addedNodes = graphNodes.values().toArray(new AbstractCallGraphNode[graphNodes.size()]);
            graphChanges.addedEdges = graphEdges.values().toArray(new AbstractCallGraphEdge[graphEdges.size()]);
            return;
        }
        if (graphBuilder.getAddedNodes().size() > 0) {
            graphChanges.addedNodes = graphBuilder.getAddedNodes().toArray(
                    new AbstractCallGraphNode[graphBuilder.getAddedNodes().size()]);
        }
        if (graphBuilder.getAddedEdges().size() > 0) {
            graphChanges.addedEdges = graphBuilder.getAddedEdges().toArray(
                    new AbstractCallGraphEdge[graphBuilder.getAddedEdges().size()]);
        }
        if (graphBuilder.getRemovedNodes().size() > 0) {
            graphChanges.removedNodes = graphBuilder.getRemovedNodes().toArray(
                    new AbstractCallGraphNode[graphBuilder.getRemovedNodes().size()]);
        }
        if (graphBuilder.getRemovedEdges().size() > 0) {
            graphChanges.removedEdges = graphBuilder.getRemovedEdges().toArray(
                    new AbstractCallGraphEdge[graphBuilder.getRemovedEdges().size()]);
        }
    }

    /**
     * Post-order walk, so every display node is reset after its children.
     */
    private void resetDisplayTreeData(AbstractDisplayTreeNode root, final List<AbstractDataTreeNode> index) {
        TreeWalkerCallback resetter = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode node) {
                ((AbstractDisplayTreeNode) node).resetData(index);
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };
        TreeWalker walker = new PostOrderTreeWalker(resetter);
        walker.walk(root);
    }

    /**
     * Feeds every display node to the tree spy, children before parents.
     */
    private void spyOnDisplayTreeData(AbstractDisplayTreeNode root, final CallTreeNodeFactory.CallTreeDataSpy treeSpy) {
        TreeWalkerCallback spy = new TreeWalkerCallback() {
            public TreeWalkerCallbackAction run(CallTreeNode node) {
                ((AbstractDisplayTreeNode) node).acceptDataSpy(treeSpy);
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };
        TreeWalker walker = new PostOrderTreeWalker(spy);
        walker.walk(root);
    }

    private long countDataTreeNodes(AbstractDataTreeNode root) {
        class CounterCallback implements TreeWalkerCallback {
            long count = 0;

            public TreeWalkerCallbackAction run(CallTreeNode node) {
                count++;
                return TreeWalkerCallbackAction.CONTINUE;
            }

            public long getCount() {
                return count;
            }
        }
        CounterCallback counter = new CounterCallback();
        TreeWalker walker = new DepthFirstTreeWalker(counter, TreeWalkerCallback.NULL_CALLBACK);
        walker.walk(root);
        return counter.getCount();
    }

    /**
     * Numbers nodes in pre-order from 0 and appends each to the index, so a node's id always
     * equals its index position; the sentinel root gets 0. Each node is trimmed as it is numbered,
     * after all merging is done.
     */
    private void generateNodeIds(AbstractDataTreeNode dataTreeRoot, final List<AbstractDataTreeNode> index) {
        TreeWalkerCallback generator = new TreeWalkerCallback() {
            int id = 0;

            public TreeWalkerCallbackAction run(CallTreeNode node) {
                ((AbstractDataTreeNode) node).setNodeId(id++);
                ((AbstractDataTreeNode) node).trimToSize();
                index.add(((AbstractDataTreeNode) node));
                return TreeWalkerCallbackAction.CONTINUE;
            }
        };
        TreeWalker walker = new DepthFirstTreeWalker(generator, TreeWalkerCallback.NULL_CALLBACK);
        walker.walk(dataTreeRoot);
    }

    /**
     * EventListenerList keeps alternating class and listener entries; stepping back two at a time
     * from the end visits the most recently added listener first, and each listener gets its own
     * event.
     */
    private void fireCallTreeGraphChanged() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CallStructListener.class) {
                ((CallStructListener) listeners[i + 1]).treeGraphChanged(new CallStructEvent(this));
            }
        }
    }

    /**
     * A null writer prints to standard output.
     */
    void dumpDataTree(PrintWriter writer) {
        if (writer == null) {
            writer = new PrintWriter(System.out);
        }
        CallStructUtil.TreePrinter printer = new CallStructUtil.TreePrinter(writer);
        printer.print(data);
    }

    void dumpDisplayTree(PrintWriter writer) {
        if (writer == null) {
            writer = new PrintWriter(System.out);
        }
        CallStructUtil.TreePrinter printer = new CallStructUtil.TreePrinter(writer);
        printer.print(display);
    }
    
    /**
     * DisplayGraphVisibilityManger calculates the visibility of the CallGraphNodes.
     */
    private static interface DisplayGraphVisibilityManager {

        /**
         * The top-N manager handles these in the order RESET_SUB_GRAPH, NUM_TOP, SUB_GRAPH,
         * whatever order the set lists them in.
         */
        static enum ProcessAction {
            NUM_TOP, SUB_GRAPH, RESET_SUB_GRAPH
        }

        static interface VisibilityInfo {
            VisibilityAction getAction();

            AbstractCallGraphNode getNode();
        }

        /**
         * Flags per action: reverseEdges, makeVisible, all, includeStartNode. The four all-nodes
         * actions set all; the two owned actions set includeStartNode and follow out edges only.
         */
        static enum VisibilityAction {
            SHOW_ALL_CHILDREN(false, true, true, false), HIDE_ALL_CHILDREN(false, false, true, false), SHOW_ALL_PARENTS(
                    true, true, true, false), HIDE_ALL_PARENTS(true, false, true, false), SHOW_OWNED_CHILDREN(false,
                    true, false, true), HIDE_OWNED_CHILDREN(false, false, false, true);

            private final boolean reverseEdges;

            private final boolean makeVisible;

            private final boolean all;

            private final boolean includeStartNode;

            VisibilityAction(boolean reverseEdges, boolean makeVisible, boolean all, boolean includeStartNode) {
                this.reverseEdges = reverseEdges;
                this.makeVisible = makeVisible;
                this.all = all;
                this.includeStartNode = includeStartNode;
            }

            public boolean reverseEdges() {
                return reverseEdges;
            }

            public boolean makeVisible() {
                return makeVisible;
            }

            public boolean all() {
                return all;
            }

            public boolean includeStartNode() {
                return includeStartNode;
            }

            /**
             * For the all-nodes actions makeVisible and then reverseEdges choose among the four;
             * when all is false only makeVisible decides. Example: all=true, makeVisible=false,
             * reverseEdges=true gives HIDE_ALL_PARENTS.
             */
            public static VisibilityAction getVisibilityAction(boolean reverseEdges, boolean makeVisible, boolean all,
                    boolean includeStartNode) {
                VisibilityAction visibility;
                if (all) {
                    if (makeVisible) {
                        if (reverseEdges) {
                            visibility = SHOW_ALL_PARENTS;
                        } else {
                            visibility = SHOW_ALL_CHILDREN;
                        }
                    } else {
                        if (reverseEdges) {
                            visibility = HIDE_ALL_PARENTS;
                        } else {
                            visibility = HIDE_ALL_CHILDREN;
                        }
                    }
                } else {
                    if (makeVisible) {
                        visibility = SHOW_OWNED_CHILDREN;
                    } else {
                        visibility = HIDE_OWNED_CHILDREN;
                    }
                }
                return visibility;
            }
        }

        void process(Set<ProcessAction> actions);

        VisibilityInfo[] getVisibilityInfo();

        void load(Changes.DisplayGraphChanges changes, boolean prev);

        void reset();

        CallGraphFactory.CallGraphNodeComparator getGraphNodeComparator();

        void setGraphNodeComparator(CallGraphFactory.CallGraphNodeComparator comparator);

        int getNumTopNodes();

        void setNumTopNodes(int numTopNodes);

        void setAdjacentNodesVisibility(AbstractCallGraphNode startNode, boolean makeVisible, boolean reverseEdges,
                boolean includeStartNode);
        
        void setOwnedSubGraphVisibility(AbstractCallGraphNode startNode, boolean makeVisible);

        void save(Changes.DisplayGraphChanges changes);
    }

    /**
     * Used when no top-N limit is given: every setter and process step does nothing, the count is
     * 0, the comparator ranks all nodes equal with null criteria and the history is empty, so
     * Changes built with it carry no visibility state.
     */
    private static class NullDisplayGraphVisibilityManager implements DisplayGraphVisibilityManager {
        class NullComparator implements CallGraphFactory.CallGraphNodeComparator {

            public CallGraphFactory.CallGraphTopNodesCriteria getTopNodesCriteria() {
                return null;
            }

            public int compare(AbstractCallGraphNode o1, AbstractCallGraphNode o2) {
                return 0;
            }
        }

        private final NullComparator nullComparator = new NullComparator();

        public CallGraphFactory.CallGraphNodeComparator getGraphNodeComparator() {
            return nullComparator;
        }

        public int getNumTopNodes() {
            return 0;
        }

        public void reset() {
        }

        public void setGraphNodeComparator(CallGraphFactory.CallGraphNodeComparator graphNodeComparator) {
        }

        public void setNumTopNodes(int numTopNodes) {
        }

        public void process(Set<ProcessAction> actions) {
        }

        public void setAdjacentNodesVisibility(AbstractCallGraphNode startNode, boolean makeVisible,
                boolean reverseEdges, boolean includeStartNode) {
        }

        public void save(Changes.DisplayGraphChanges changes) {
        }

        public void load(Changes.DisplayGraphChanges displayGraphChanges, boolean prev) {
        }

        public VisibilityInfo[] getVisibilityInfo() {
            return new VisibilityInfo[0];
        }
        
        public void setOwnedSubGraphVisibility(AbstractCallGraphNode startNode, boolean makeVisible) {
        }
    }
    
    /**
     * DisplayGraphVisibilityManagerImpl controls the changes to the CallGraphNode's visibile state.  It's history
     * is retained for use by the application.
     */
    private class DisplayGraphVisibilityManagerImpl implements DisplayGraphVisibilityManager {        
        /**
         * Current ranking and count; the setters ignore a null comparator or a count below 1.
         */
        private CallGraphFactory.CallGraphNodeComparator graphNodeComparator;
        private int numTopNodes;
        /**
         * Constructor values that reset restores.
         */
        private final CallGraphFactory.CallGraphNodeComparator origGraphNodeComparator;
        private final int origNumTopNodes;

        private final DisplayGraphVisibilityPostProcessor numTopPostProcessor = new NumTopVisibilityPostProcessor();
        private final DisplayGraphVisibilityPostProcessor subGraphVisibilityPostProcessor = new SubGraphVisibilityPostProcessor();

        /**
         * Show and hide actions in the order requested; save copies it into a Changes and load
         * replaces it.
         */
        private final List<VisibilityInfo> history = new ArrayList<VisibilityInfo>();

        /**
         * Number of history entries SUB_GRAPH has already applied; the next SUB_GRAPH applies only
         * later entries.
         */
        private int historyIdx = 0;

        /**
         * Nodes hidden by a HIDE_ALL_CHILDREN, keyed by its start node, so a later
         * SHOW_ALL_CHILDREN on that node reshows exactly them.
         */
        private final Map<AbstractCallGraphNode, AbstractCallGraphNode[]> childSubGraphMap = new HashMap<AbstractCallGraphNode, AbstractCallGraphNode[]>();

        /**
         * The same for the parent direction.
         */
        private final Map<AbstractCallGraphNode, AbstractCallGraphNode[]> parentSubGraphMap = new HashMap<AbstractCallGraphNode, AbstractCallGraphNode[]>();

        private class VisibilityInfoImpl implements VisibilityInfo {
            private VisibilityAction action;

            private AbstractCallGraphNode node;

            public VisibilityInfoImpl(VisibilityAction action, AbstractCallGraphNode node) {
                this.action = action;
                this.node = node;
            }

            public VisibilityAction getAction() {
                return action;
            }

            public AbstractCallGraphNode getNode() {
                return node;
            }
        }

        /**
         * Sorts all graph nodes with the current comparator, then makes the first numTopNodes
         * visible and the rest hidden, e.g. 3 of 10 visible and 7 hidden.
         */
        private class NumTopVisibilityPostProcessor implements DisplayGraphVisibilityPostProcessor {
            public void process() {
                List<AbstractCallGraphNode> sortedNodes = new ArrayList<AbstractCallGraphNode>(graphNodes.size());
                sortedNodes.addAll(graphNodes.values());
                Collections.sort(sortedNodes, graphNodeComparator);
                Iterator<AbstractCallGraphNode> sortedIter = sortedNodes.iterator();
                // The loop also stops when there are fewer nodes than numTopNodes, leaving all of
                // them visible.
                for (int i = 0; i < numTopNodes && sortedIter.hasNext(); i++) {
                    sortedIter.next().setVisible(true);
                }
                while (sortedIter.hasNext()) {
                    sortedIter.next().setVisible(false);
                }
            }
        }

        /**
         * Applies history entries from historyIdx on, in order. Owned actions set the owned
         * subgraph's visibility. A show on a node with no stored hidden set shows its direct
         * neighbours; a show on a node with one reshows that set and forgets it; a hide collects
         * the visible nodes reachable from the neighbours, hides them and stores them under the
         * node. Example: hiding the children of A on a visible chain A, B, C stores B and C; a
         * later show of A's children reshows both.
         */
        private class SubGraphVisibilityPostProcessor implements DisplayGraphVisibilityPostProcessor {
            public void process() {
                for (int i = historyIdx; i < history.size(); i++) {
                    VisibilityInfo info = history.get(i);
                    if (info.getAction() == VisibilityAction.HIDE_OWNED_CHILDREN || 
                        info.getAction() == VisibilityAction.SHOW_OWNED_CHILDREN) {
                        AbstractCallGraphNode[] children = getOwnedSubGraphNodes(info);
                        for (AbstractCallGraphNode child : children) {
                            child.setVisible(info.getAction().makeVisible());
                        }
                        continue;
                    }
                    
                    // The map follows the edge direction, so a parent hide and a child hide on the
                    // same node are stored apart.
                    Map<AbstractCallGraphNode, AbstractCallGraphNode[]> subGraphMap = info.getAction().reverseEdges() ? parentSubGraphMap : childSubGraphMap;
                    if (info.getAction().makeVisible() && !subGraphMap.containsKey(info.getNode())) {
                        AbstractCallGraphNode[] children = getAdjacentNodes(info);
                        for (AbstractCallGraphNode child : children) {
                            child.setVisible(info.getAction().makeVisible());
                        }
                    } else if (info.getAction().makeVisible() && subGraphMap.containsKey(info.getNode())) {
                        AbstractCallGraphNode[] subGraph = subGraphMap.remove(info.getNode());
                        for (AbstractCallGraphNode child : subGraph) {
                            child.setVisible(info.getAction().makeVisible());
                        }
                    } else if (!info.getAction().makeVisible()) {
                        AbstractCallGraphNode[] subGraph = getVisibleSubGraphNodes(info);
                        for (AbstractCallGraphNode child : subGraph) {
                            child.setVisible(info.getAction().makeVisible());
                        }
                        // Replaces any set stored earlier for this node.
                        subGraphMap.put(info.getNode(), subGraph);
                    }
                }
                // Everything is applied now; the next call starts after these entries.
                historyIdx = history.size();
            }

            /**
             * Direct neighbours only: callees, or callers when reverseEdges is set.
             */
            private AbstractCallGraphNode[] getAdjacentNodes(VisibilityInfo info) {
                boolean reverseEdges = info.getAction().reverseEdges();
                AbstractCallGraphEdge[] edges = null;
                if (reverseEdges) {
                    edges = (AbstractCallGraphEdge[]) info.getNode().getInEdges();
                } else {
                    edges = (AbstractCallGraphEdge[]) info.getNode().getOutEdges();
                }
                AbstractCallGraphNode[] startNodes = new AbstractCallGraphNode[edges.length];
                int i = 0;
                for (AbstractCallGraphEdge edge : edges) {
                    if (reverseEdges) {
                        startNodes[i++] = (AbstractCallGraphNode) edge.from();
                    } else {
                        startNodes[i++] = (AbstractCallGraphNode) edge.to();
                    }
                }
                return startNodes;
            }

            /**
             * Starts from the direct neighbours and collects every visible node the graph walk
             * reaches from them in the same direction.
             */
            private AbstractCallGraphNode[] getVisibleSubGraphNodes(VisibilityInfo info) {
                boolean reverseEdges = info.getAction().reverseEdges();
                AbstractCallGraphEdge[] edges = null;
                if (reverseEdges) {
                    edges = (AbstractCallGraphEdge[]) info.getNode().getInEdges();
                } else {
                    edges = (AbstractCallGraphEdge[]) info.getNode().getOutEdges();
                }
                AbstractCallGraphNode[] startNodes = new AbstractCallGraphNode[edges.length];
                int i = 0;
                for (AbstractCallGraphEdge edge : edges) {
                    if (reverseEdges) {
                        startNodes[i++] = (AbstractCallGraphNode) edge.from();
                    } else {
                        startNodes[i++] = (AbstractCallGraphNode) edge.to();
                    }
                }
                VisibleSubGraphCollector collector = new VisibleSubGraphCollector();
                AbstractCallGraphNode[] subGraph = collector.getSubGraphNodes(startNodes, info.getAction().reverseEdges());
                return subGraph;
            }
            
            /**
             * Collects everything reachable from the start node, then drops nodes with an in-edge
             * from outside the remaining set, repeating because each drop can expose more. Passes
             * alternate forward and backward over indices from 1, so index 0 is kept, until a pass
             * drops nothing. Example: S calls X and Y, Z calls Y, Y calls W: Y goes because of Z,
             * then W goes because Y is no longer in the set, leaving S and X.
             */
            private AbstractCallGraphNode[] getOwnedSubGraphNodes(VisibilityInfo info) {

                // startNode owns the subgraph if all of subgraph's incoming edges are from the subgraph.
                SubGraphCollector collector = new SubGraphCollector();
                AbstractCallGraphNode[] children = collector.getSubGraphNodes(new AbstractCallGraphNode[]{ info.getNode() }, info.getAction().reverseEdges());

                // Now iterate over the subgraph and remove any node from the HashSet that has at least one
                // incomming edge not originating from any other node in the haystack.  The start node will
                // not be removed.  Start from start+1 and search the collection both forward and backward to
                // try and avoid having to run through the iterator multiple times.
                Set<AbstractCallGraphNode> subset = new HashSet<AbstractCallGraphNode>(children.length);
                Collections.addAll(subset, children);
                
                boolean reverseSearching = false;
                int size = children.length;
                boolean nothingRemoved;
                do {
                    nothingRemoved = true;
                    for (int i = 1; i < size; i++) {
                        int index;
                        if (reverseSearching) {
                            index = size - i;
                        } else {
                            index = i;
                        }
                        AbstractCallGraphNode n = children[index];
                        // Entries dropped earlier are null and skipped.
                        if (n != null) {
                            CallGraphEdge[] inEdges = n.getInEdges();
                            for (CallGraphEdge inEdge : inEdges) {
                                if (!subset.contains((AbstractCallGraphNode)inEdge.from())) {
                                    subset.remove(n);
                                    children[index] = null;
                                    nothingRemoved = false;
                                    break;
                                }
                            }
                        }
                    }
                    reverseSearching = !reverseSearching;
                } while (!nothingRemoved);
                
                List<AbstractCallGraphNode> nodes = new ArrayList<AbstractCallGraphNode>();
                // Compacts the survivors, keeping their discovery order.
                for (int i = 0; i < children.length; i++) {
                    AbstractCallGraphNode n = children[i];
                    if (n != null) {
                        nodes.add(n);
                    }
                }
                return nodes.toArray(new AbstractCallGraphNode[nodes.size()]);
            }
        }

        /**
         * Keeps the starting count and comparator so reset can return to them.
         */
        public DisplayGraphVisibilityManagerImpl(int numTopNodes, CallGraphFactory.CallGraphNodeComparator numTopComparator) {
            origNumTopNodes = numTopNodes;
            origGraphNodeComparator = numTopComparator;
            this.numTopNodes = numTopNodes;
            this.graphNodeComparator = numTopComparator;
        }

        public void reset() {
            numTopNodes = origNumTopNodes;
            graphNodeComparator = origGraphNodeComparator;
            history.clear();
            historyIdx = 0;
            childSubGraphMap.clear();
            parentSubGraphMap.clear();
        }

        public CallGraphFactory.CallGraphNodeComparator getGraphNodeComparator() {
            return graphNodeComparator;
        }

        public void setGraphNodeComparator(CallGraphFactory.CallGraphNodeComparator graphNodeComparator) {
            if (graphNodeComparator == null) {
                return;
            }
            this.graphNodeComparator = graphNodeComparator;
        }

        public int getNumTopNodes() {
            return numTopNodes;
        }

        public void setNumTopNodes(int numTopNodes) {
            if (numTopNodes < 1) {
                return;
            }
            this.numTopNodes = numTopNodes;
        }

        /**
         * RESET_SUB_GRAPH empties history and the stored hidden sets, NUM_TOP re-ranks, and
         * SUB_GRAPH applies pending history; each runs only when present, in that order.
         */
        public void process(Set<ProcessAction> actions) {
            if (actions.contains(ProcessAction.RESET_SUB_GRAPH)) {
                history.clear();
                historyIdx = 0;
                childSubGraphMap.clear();
                parentSubGraphMap.clear();
            }
            if (actions.contains(ProcessAction.NUM_TOP)) {
                numTopPostProcessor.process();
            }
            if (actions.contains(ProcessAction.SUB_GRAPH)) {
                subGraphVisibilityPostProcessor.process();
            }
        }

        /**
         * Only records the action; nothing changes until a SUB_GRAPH process.
         */
        public void setAdjacentNodesVisibility(AbstractCallGraphNode startNode, boolean makeVisible,
                boolean reverseEdges, boolean includeStartNode) {
            VisibilityAction visibility = VisibilityAction.getVisibilityAction(reverseEdges, makeVisible, true,
                    includeStartNode);
            history.add(new VisibilityInfoImpl(visibility, startNode));
        }

        /**
         * Writes only the current side; the previous side keeps what createChanges stored.
         */
        public void save(Changes.DisplayGraphChanges changes) {
            changes.numTopNodes = numTopNodes;
            changes.numTopNodesCriteria = graphNodeComparator.getTopNodesCriteria();
            changes.visibilityInfo = history.toArray(new VisibilityInfo[history.size()]);
        }

        /**
         * Replaces the manager's state with one side of a Changes. The comparator is rebuilt from
         * the saved criteria through the graph factory. historyIdx goes to 0 and the stored hidden
         * sets are emptied, so the next SUB_GRAPH replays the whole loaded history from scratch.
         */
        public void load(Changes.DisplayGraphChanges changes, boolean prev) {
            history.clear();
            historyIdx = 0;
            childSubGraphMap.clear();
            parentSubGraphMap.clear();
            if (prev) {
                numTopNodes = changes.prevNumTopNodes;
                graphNodeComparator = graphFactory.createTopNodeComparator(changes.prevNumTopNodesCriteria);
                history.addAll(Arrays.asList(changes.prevVisibilityInfo));
            } else {
                numTopNodes = changes.numTopNodes;
                graphNodeComparator = graphFactory.createTopNodeComparator(changes.numTopNodesCriteria);
                history.addAll(Arrays.asList(changes.visibilityInfo));
            }
        }

        public VisibilityInfo[] getVisibilityInfo() {
            return history.toArray(new VisibilityInfo[history.size()]);
        }
        
        /**
         * Records an owned-subgraph show or hide, applied at the next SUB_GRAPH process.
         */
        public void setOwnedSubGraphVisibility(AbstractCallGraphNode startNode, boolean makeVisible) {
            // reverseEdges=false, all=false, includeStartNode=true
            VisibilityAction visibility = VisibilityAction.getVisibilityAction(false, makeVisible, false, true);
            history.add(new VisibilityInfoImpl(visibility, startNode));
        }
    }

    /**
     * Graph walk callback that records every node the walker discovers, in discovery order, from
     * each start node in turn over the current graph nodes.
     */
    private class SubGraphCollector extends DefaultGraphWalkerCallback {
        private List<CallGraphNode> subGraphNodes = new ArrayList<CallGraphNode>();

        public GraphWalkerCallback.GraphWalkerCallbackAction nodeDiscovered(CallGraphNode node) {
            subGraphNodes.add(node);
            return GraphWalkerCallback.GraphWalkerCallbackAction.CONTINUE;
        }

        public AbstractCallGraphNode[] getSubGraphNodes(AbstractCallGraphNode[] nodes, boolean reverseEdges) {
            DepthFirstGraphWalker walker = new DepthFirstGraphWalker(this, graphNodes, reverseEdges);
            for (AbstractCallGraphNode node : nodes) {
                walker.walk(node);    
            }
            return subGraphNodes.toArray(new AbstractCallGraphNode[subGraphNodes.size()]);
        }
    }

    /**
     * Like SubGraphCollector but records only visible nodes; it returns CONTINUE for hidden ones
     * too, so the walk goes on past them.
     */
    private class VisibleSubGraphCollector extends DefaultGraphWalkerCallback {
        private List<CallGraphNode> subGraphNodes = new ArrayList<CallGraphNode>();

        public GraphWalkerCallback.GraphWalkerCallbackAction nodeDiscovered(CallGraphNode node) {
            if (node.isVisible()) {
                subGraphNodes.add(node);
            }
            return GraphWalkerCallback.GraphWalkerCallbackAction.CONTINUE;
        }

        public AbstractCallGraphNode[] getSubGraphNodes(AbstractCallGraphNode[] nodes, boolean reverseEdges) {
            DepthFirstGraphWalker walker = new DepthFirstGraphWalker(this, graphNodes, reverseEdges);
            for (AbstractCallGraphNode node : nodes) {
                walker.walk(node);    
            }
            return subGraphNodes.toArray(new AbstractCallGraphNode[subGraphNodes.size()]);
        }
    }

    /**
     * DisplayGraphInfo records a central edge mapping to be used
     * by the CallGraphNodes.
     */
    public static class DisplayGraphInfo {
        private final EdgeMap edgeMap = new EdgeMap();

        /**
         * Edge queries go through EdgeMap.get, which creates an empty entry for an unknown node,
         * so a node without edges gets empty arrays rather than null.
         */
        public AbstractCallGraphEdge[] getInEdges(AbstractCallGraphNode node) {
            return edgeMap.get(node).getInEdges();
        }
        
        public AbstractCallGraphEdge[] getOutEdges(AbstractCallGraphNode node) {
            return edgeMap.get(node).getOutEdges();
        }
    }

    private static interface AddOnlyArrayList<T> {
        T get(long index);

        boolean add(T object);

        long size();

        Iterator<T> iterator();
    }

    private static class NotSoLongArrayList<T> implements AddOnlyArrayList<T> {
        private ArrayList<T> list;

        public boolean add(T object) {
            return list.add(object);
        }

        public T get(long index) {
            assert (index < Integer.MAX_VALUE);
            return list.get((int) index);
        }

        public Iterator<T> iterator() {
            return list.iterator();
        }

        public long size() {
            return list.size();
        }
    }

    private static class ReallyLongArrayList<T> implements AddOnlyArrayList<T> {
        private ArrayList<ArrayList<T>> arrays;

        private long size = 0;

        private static final int BUCKET_SIZE_SHIFT = 30;

        private static final int BUCKET_SIZE = 1 << BUCKET_SIZE_SHIFT;

        private static final int LAST_INDEX = BUCKET_SIZE - 1;

        private static final long MAX_CAPACITY = ((long) BUCKET_SIZE) * Integer.MAX_VALUE;

        public ReallyLongArrayList() {
            arrays = new ArrayList<ArrayList<T>>();
            arrays.add(new ArrayList<T>());
        }

        public T get(long index) {
            int arrayIndex = (int) (index & ((1 << BUCKET_SIZE_SHIFT) - 1));
            int array = (int) (index >> BUCKET_SIZE_SHIFT);
            return arrays.get(array).get(arrayIndex);
        }

        public boolean add(T object) {
            if (size >= MAX_CAPACITY) {
                throw new IndexOutOfBoundsException("Size: " + size);
            }
            size++;
            if (arrays.get(arrays.size() - 1).size() == BUCKET_SIZE) {
                arrays.add(new ArrayList<T>());
            }
            return arrays.get(arrays.size() - 1).add(object);

        }

        public long size() {
            return this.size;
        }

        public Iterator<T> iterator() {
            return new Iterator<T>() {
                private int currentArray = 0;

                private int currentIndex = -1;

                private Iterator<T> iter = arrays.get(0).iterator();

                public boolean hasNext() {
                    if (currentIndex == LAST_INDEX) {
                        if ((currentArray + 1) < arrays.size()) {
                            return !arrays.get(currentArray + 1).isEmpty();
                        }
                        return false;
                    }
                    return iter.hasNext();
                }

                public T next() {
                    if (currentIndex == LAST_INDEX) {
                        if ((currentArray + 1) < arrays.size()) {
                            iter = arrays.get(++currentArray).iterator();
                            currentIndex = -1;
                        }
                    }
                    currentIndex++;
                    return iter.next();
                }

                public void remove() {
                    assert (false);
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    private static interface DisplayGraphVisibilityPostProcessor {
        void process();
    }

    /**
     * In and out edges of one graph node; each list is created on first use.
     */
    private static class Edges {

        private List<AbstractCallGraphEdge> inEdges;

        private List<AbstractCallGraphEdge> outEdges;

        public AbstractCallGraphEdge[] getInEdges() {
            // getIn() runs before the array argument is evaluated, so inEdges is already non-null
            // when its size is read.
            return getIn().toArray(new AbstractCallGraphEdge[inEdges.size()]);
        }

        public AbstractCallGraphEdge[] getOutEdges() {
            return getOut().toArray(new AbstractCallGraphEdge[outEdges.size()]);
        }

        /**
         * Each edge appears once per list, since graphEdges holds each edge once and build starts
         * from a cleared map.
         */
        public void addInEdge(AbstractCallGraphEdge edge) {
            assert (!getIn().contains(edge));
            getIn().add(edge);
        }

        public void addOutEdge(AbstractCallGraphEdge edge) {
            assert (!getOut().contains(edge));
            getOut().add(edge);
        }

        private List<AbstractCallGraphEdge> getIn() {
            if (inEdges == null) {
                inEdges = new ArrayList<AbstractCallGraphEdge>();
            }
            return inEdges;
        }

        private List<AbstractCallGraphEdge> getOut() {
            if (outEdges == null) {
                outEdges = new ArrayList<AbstractCallGraphEdge>();
            }
            return outEdges;
        }

    }

    /**
     * Per-node in and out edge lists for the current graph, rebuilt from graphEdges after every
     * graph build.
     */
    private static class EdgeMap {

        private Map<AbstractCallGraphNode, Edges> edgeMap;

        public EdgeMap() {
            this.edgeMap = new HashMap<AbstractCallGraphNode, Edges>();
        }

        /**
         * Creates an empty entry for an unknown node, so callers never get null.
         */
        public Edges get(AbstractCallGraphNode node) {
            if (!edgeMap.containsKey(node)) {
                edgeMap.put(node, new Edges());
            }
            return edgeMap.get(node);
        }

        public boolean contains(AbstractCallGraphNode node) {
            return edgeMap.containsKey(node);
        }

        public void clear() {
            edgeMap.clear();
        }

        /**
         * Clears, then files each edge under its caller's out list and its callee's in list: edge
         * A to B goes into A's out list and B's in list, and a self-call A to A into both lists of
         * A.
         */
        public void build(Map<AbstractCallGraphEdge, AbstractCallGraphEdge> edgeSet) {
            clear();
            for (Map.Entry<AbstractCallGraphEdge, AbstractCallGraphEdge> entry : edgeSet.entrySet()) {
                AbstractCallGraphEdge edge = entry.getValue();
                get((AbstractCallGraphNode) edge.from()).addOutEdge(edge);
                get((AbstractCallGraphNode) edge.to()).addInEdge(edge);
            }
        }
    }
}
