/*
 * Builds a two-level detail tree for one graph node, which stands for several call-tree nodes of
 * one method, its backing nodes. setChild and setParent each rebuild the single root in place:
 * they select the backing nodes linked to the chosen method, and process merges each selected node
 * into a first-level entry keyed by the method of that node's caller, with second-level entries
 * keyed by callee method. The two lookup maps exist only during a rebuild and are nulled
 * afterwards, so process, getParent and getChild work only inside those two calls. getTreeForChild
 * and getTreeForParent do not rebuild; they return the root as it was last built.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.cct.CCTTreeNode;
import com.dratafen.datasource.session.perf.detail.DetailCCTNode;
import com.dratafen.datasource.session.perf.detail.DetailViewData;
import com.dratafen.datasource.session.view.callstruct.impl.AbstractDisplayTreeNode;
import com.dratafen.datasource.util.tree.DSTreeNode;

import java.util.HashMap;
import java.util.Map;

class CCTreeModelImpl implements DetailViewData.CallContextTreeModel {
    /**
     * The root has no method info and lasts as long as the model; each rebuild clears it and fills
     * it again.
     */
    private DetailCCTNodeImpl root = new DetailCCTNodeImpl(null, false);
    /**
     * Backing call-tree nodes of the graph node; each is cast to CCTTreeNode when it is read.
     */
    private AbstractDisplayTreeNode[] detailNodes;

    /**
     * Caller method to its first-level entry, so backing nodes that share a caller merge into one
     * entry.
     */
    private Map<PerfMethodInfo, DetailCCTNodeImpl> parentMap;
    /**
     * For each first-level entry's method, a map from callee method to the second-level entry
     * under it.
     */
    private Map<PerfMethodInfo, Map<PerfMethodInfo, DetailCCTNodeImpl>> childMap;
    
    public CCTreeModelImpl(CCTGraphNode graphNode) {
        detailNodes = ((CCTGraphFactory.CCTGraphNodeImpl)graphNode).getBackingNodes();
    }
    
    public DetailCCTNode getTreeForChild(PerfMethodInfo child) {
        return root;
    }

    public DetailCCTNode getTreeForParent(PerfMethodInfo parent) {
        return root;
    }

    public DetailCCTNode getRoot() {
        return root;
    }
    
    /**
     * Keeps backing nodes that have at least one direct child whose method equals child; the break
     * stops a node with two matching children from being merged twice. For example, if backing
     * nodes A and B call child and C does not, only A and B are processed.
     */
    public void setChild(PerfMethodInfo child) {
        parentMap = new HashMap<PerfMethodInfo, DetailCCTNodeImpl>();
        childMap = new HashMap<PerfMethodInfo, Map<PerfMethodInfo, DetailCCTNodeImpl>>();
        
        root.clear();
        for(AbstractDisplayTreeNode d : detailNodes) {
            CCTTreeNode detailNode = (CCTTreeNode)d;
            
            for(DSTreeNode c : detailNode.getChildren()) {
                CCTTreeNode childNode = (CCTTreeNode)c;
                if(childNode.getMethodInfo().equals(child)) {
                    process(detailNode);
                    break;
                }
            }
        }

        // Dropping the maps ends the rebuild, and the next rebuild starts without stale entries.
        parentMap = null;
        childMap = null;
    }

    /**
     * Keeps backing nodes whose direct parent's method equals parent; every backing node is
     * expected to have a parent node here.
     */
    public void setParent(PerfMethodInfo parent) {
        parentMap = new HashMap<PerfMethodInfo, DetailCCTNodeImpl>();
        childMap = new HashMap<PerfMethodInfo, Map<PerfMethodInfo, DetailCCTNodeImpl>>();
        
        root.clear();
        for(AbstractDisplayTreeNode d : detailNodes) {
            CCTTreeNode detailNode = (CCTTreeNode)d;
            
            CCTTreeNode parentNode = (CCTTreeNode)detailNode.getParent();
            if(parentNode.getMethodInfo().equals(parent)) {
                process(detailNode);
            }
        }
        
        parentMap = null;
        childMap = null;
    }
    
    // Merges the node's data into the entry for its parent method and its children's data into that entry's children.
    private void process(CCTTreeNode node) {
        // The first-level entry belongs to the method of the node's caller, not to the node's own
        // method.
        DetailCCTNodeImpl parent = getParent((CCTTreeNode)node.getParent());
        PerfData nodeData = node.getMethodData();
        // The last argument is the time spent below the node; for example, 50 cumulative and 20 in
        // the method gives a child time of 30.
        parent.addData(nodeData.getNumCalls(),
                nodeData.getCumulativeTime(),
                nodeData.getMethodTime(),
                nodeData.getCumulativeTime() - nodeData.getMethodTime());
        
        for(DSTreeNode c : node.getChildren()) {
            CCTTreeNode childNode = (CCTTreeNode)c;
            // Callee entries sit under the caller entry, so the same callee reached through
            // different callers ends up in different second-level entries; each of them receives
            // only a call count and the callee's cumulative time.
            DetailCCTNodeImpl child = getChild(parent, childNode);
            child.addData(childNode.getMethodData().getNumCalls(),
                    childNode.getMethodData().getCumulativeTime());
        }
    }

    /**
     * Returns the entry for this node's method, creating it, appending it to root and recording it
     * on first sight, so root's entries keep the order in which callers were first seen.
     */
    private DetailCCTNodeImpl getParent(CCTTreeNode node) {
        if(parentMap.containsKey(node.getMethodInfo())) {
            return parentMap.get(node.getMethodInfo());
        }
        else {
            DetailCCTNodeImpl parent = new DetailCCTNodeImpl(node.getMethodInfo(), true);
            root.add(parent);
            parentMap.put(node.getMethodInfo(), parent);
            return parent;
        }
    }
    
    /**
     * Two-level lookup in which the outer key is the parent entry's method and the inner key is
     * the callee method; a miss at either level creates the entry, adds it under parent and
     * records it.
     */
    private DetailCCTNodeImpl getChild(DetailCCTNodeImpl parent, CCTTreeNode node) {
        if(childMap.containsKey(parent.getMethodInfo())) {
            Map<PerfMethodInfo, DetailCCTNodeImpl> children = childMap.get(parent.getMethodInfo());
            if(children.containsKey(node.getMethodInfo())) {
                return children.get(node.getMethodInfo());
            }
            else {
                DetailCCTNodeImpl child = new DetailCCTNodeImpl(node.getMethodInfo(), false);
                parent.add(child);
                children.put(node.getMethodInfo(), child);
                return child;
            }
        }
        else {
            Map<PerfMethodInfo, DetailCCTNodeImpl> children = new HashMap<PerfMethodInfo, DetailCCTNodeImpl>();
            childMap.put(parent.getMethodInfo(), children);
            
            DetailCCTNodeImpl child = new DetailCCTNodeImpl(node.getMethodInfo(), false);
            parent.add(child);
            children.put(node.getMethodInfo(), child);
            return child;
        }
    }
}
