/*
 * Node of the two-level detail tree that holds summed call counts and times for one method. A node
 * takes one of two roles: a caller entry collects parent-edge calls, cumulative, method and child
 * time through the four-argument addData, and a callee entry collects child-edge calls and child
 * time through the two-argument addData. Assertions stop the two roles from being mixed on one
 * node. add sets a child's parent link and clear unsets it, which keeps the link in step with the
 * list that holds the node.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.detail.DetailCCTNode;
import com.dratafen.datasource.util.tree.DSTreeNode;

import java.util.ArrayList;
import java.util.List;

class DetailCCTNodeImpl implements DetailCCTNode {
    private DetailCCTNodeImpl parent = null;
    private List<DetailCCTNodeImpl> children = new ArrayList<DetailCCTNodeImpl>();
    
    /**
     * Written only by the callee-role addData.
     */
    private long childEdgeCalls;
    /**
     * parentEdgeCalls, cumulativeTime and methodTime are written only by the caller-role addData,
     * while childTime is written by both.
     */
    private long parentEdgeCalls;
    
    private long cumulativeTime;
    private long methodTime;
    private long childTime;
    
    private PerfMethodInfo methodInfo;
    
    private boolean isParent;
    
    public DetailCCTNodeImpl(PerfMethodInfo methodInfo, boolean isParent) {
        this.methodInfo = methodInfo;
        this.isParent = isParent;
    }
    
    public long getChildEdgeCalls() {
        return childEdgeCalls;
    }

    public long getChildTime() {
        return childTime;
    }

    public long getCumulativeTime() {
        return cumulativeTime;
    }

    public PerfMethodInfo getMethodInfo() {
        return methodInfo;
    }

    public long getMethodTime() {
        return methodTime;
    }

    public long getParentEdgeCalls() {
        return parentEdgeCalls;
    }

    public boolean isParent() {
        return isParent;
    }
    
    /**
     * Caller role; values add onto earlier totals, so merging two backing nodes with 3 and 4 calls
     * gives 7. When assertions are enabled, it checks that no callee-role calls were added first.
     */
    void addData(long parentEdgeCalls, long cumulativeTime, long methodTime, long childTime) {
        assert(this.childEdgeCalls == 0);
        this.parentEdgeCalls += parentEdgeCalls;
        this.cumulativeTime += cumulativeTime;
        this.methodTime += methodTime;
        this.childTime += childTime;
    }
    
    /**
     * Callee role; the assertions check that no caller-role totals were added to this node.
     */
    void addData(long childEdgeCalls, long childTime) {
        assert(this.parentEdgeCalls == 0);
        assert(this.cumulativeTime == 0);
        assert(this.methodTime == 0);
        this.childEdgeCalls += childEdgeCalls;
        this.childTime += childTime;
    }
    
    void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public DSTreeNode getChildAt(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns a new array, so changing the array does not change the children list.
     */
    public DSTreeNode[] getChildren() {
        return children.toArray(new DSTreeNode[children.size()]);
    }

    public DSTreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return children.size() == 0;
    }
    
    /**
     * Unlinks each child before emptying the list so removed nodes no longer point back here;
     * their own totals and children are left untouched.
     */
    void clear() {
        for(DetailCCTNodeImpl child : children) {
            child.parent = null;
        }
        
        children.clear();
    }
    
    /**
     * Sets the back link and appends, so getChildAt and getChildren return children in the order
     * they were added.
     */
    void add(DetailCCTNodeImpl child) {
        child.parent = this;
        children.add(child);
    }
}
