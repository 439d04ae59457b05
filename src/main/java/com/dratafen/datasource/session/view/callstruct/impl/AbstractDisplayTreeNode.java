/*
 * A display-side call-tree node that keeps an ordinary list of child display nodes. It also keeps
 * two ascending int lists of data tree node ids, one for root ids and one for the rest. The ids
 * are indices into a list of AbstractDataTreeNode that callers pass to resetData and
 * hasMethodData. A node with a non-null category acts as a catch-all: it reports the category as
 * its method name, empty class and signature, and is the only kind that is explodable. equals and
 * hashCode compare canonical names from CallStructUtil, and equals also accepts
 * AbstractCallGraphNode.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.util.tree.DSMutableTreeNode;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDisplayTreeNode implements CallTreeNode {

    /**
     * Forward-only cursor over one of this node's id lists. It reads the live list, so ids added
     * or removed during iteration are seen.
     */
    public class DataTreeNodeIdIterator
    {
        private TIntArrayList list;

        private int currIdx;

        private DataTreeNodeIdIterator(TIntArrayList list)
        {
            this.list = list;
            // Starting at -1 lets the first next() return element 0.
            currIdx = -1;
        }

        public int next() {
            return list.get(++currIdx);
        }

        public boolean hasNext() {
            return (currIdx + 1) < list.size();
        }
    }

    /**
     * Kept ascending by inserting at the binary-search point, which the binarySearch in
     * removeDataTreeNode relies on.
     */
    private TIntArrayList dataNodeIds = new TIntArrayList();
    /**
     * Same ordering rule as dataNodeIds, kept separately for root data node ids.
     */
    private TIntArrayList rootDataNodeIds = new TIntArrayList();

    private AbstractDisplayTreeNode parent;
    private List<AbstractDisplayTreeNode> children;

    /**
     * Both default to true and change only through the package-private setters below.
     */
    private boolean isPrunable = true;
    private boolean isIsolatable = true;

    /**
     * Non-null marks a catch-all node; the getters below then report the category instead of the
     * method identity.
     */
    protected String category;
    protected String className;
    protected String methodName;
    protected String signature;

    //
    // aux
    //

    protected abstract void doResetData(List<AbstractDataTreeNode> dataIndex);
    protected abstract void doAcceptDataSpy(CallTreeNodeFactory.CallTreeDataSpy dataSpy);

    //
    // constructor
    //

    public AbstractDisplayTreeNode()
    {
        children = new ArrayList<AbstractDisplayTreeNode>();
        parent = null;
    }

    //
    // public facilities
    //

    public void resetData(List<AbstractDataTreeNode> dataIndex)
    {
        // Shrinks the capacity of both id lists and the child list before the subclass rebuilds
        // its data.
        dataNodeIds.trimToSize();
        rootDataNodeIds.trimToSize();
        ((ArrayList)children).trimToSize();

        doResetData(dataIndex);
    }
    public void acceptDataSpy(CallTreeNodeFactory.CallTreeDataSpy dataSpy)
    {
        doAcceptDataSpy(dataSpy);
    }

    public void addDataTreeNodeId(int nodeId)
    {
        // binarySearch returns -(insertionPoint)-1 for an absent id. For [2, 5] and id 4 it
        // returns -2, so the id is inserted at 1, giving [2, 4, 5]. The id must not already be
        // present, as the assertion states.
        int insertionIndex = dataNodeIds.binarySearch(nodeId);
        assert insertionIndex < 0; // this means there is no such nodeId already
        dataNodeIds.insert(-insertionIndex-1, nodeId);
    }
    public boolean removeDataTreeNode(int nodeId)
    {
        // Returns false and changes nothing when the id is absent.
        int offset = dataNodeIds.binarySearch(nodeId);
        if (offset >= 0)
        {
            dataNodeIds.remove(offset);
            return true;
        }
        return false;
    }
    public int[] getDataTreeNodeIds()
    {
        return dataNodeIds.toNativeArray();
    }
    public int getDataTreeNodesSize()
    {
        return dataNodeIds.size();
    }
    public DataTreeNodeIdIterator getDataTreeNodeIterator()
    {
        return new DataTreeNodeIdIterator(dataNodeIds);
    }

    public void addRootDataTreeNodeId(int nodeId)
    {
        // Same sorted-insert rule as addDataTreeNodeId, applied to the root id list.
        int insertionIndex = rootDataNodeIds.binarySearch(nodeId);
        assert insertionIndex < 0; // this means there is no such nodeId already
        rootDataNodeIds.insert(-insertionIndex-1, nodeId);
    }
    public boolean removeRootDataTreeNode(int nodeId)
    {
        int offset = rootDataNodeIds.binarySearch(nodeId);
        if (offset >= 0)
        {
            rootDataNodeIds.remove(offset);
            return true;
        }
        return false;
    }
    public int getRootDataTreeNodesSize()
    {
        return rootDataNodeIds.size();
    }
    public int[] getRootDataTreeNodeIds()
    {
        return rootDataNodeIds.toNativeArray();
    }
    public DataTreeNodeIdIterator getRootDataTreeNodeIterator()
    {
        return new DataTreeNodeIdIterator(rootDataNodeIds);
    }

    //
    // CallTreeNode implementation
    //

    @Override
    public String getClassName()
    {
        if (category != null) // catch-all node
            return "";
        return className;
    }
    @Override
    public String getMethodName()
    {
        if (category != null) // catch-all node
            return category;
        return methodName;
    }
    @Override
    public String getSignature()
    {
        if (category != null) // catch-all node
            return "";
        return signature;
    }

    @Override
    public boolean isIsolatable()
    {
        return isIsolatable;
    }
    void setIsolatable(boolean isolatable)
    {
        isIsolatable = isolatable;
    }

    @Override
    public boolean isPrunable()
    {
        return isPrunable;
    }
    void setPrunable(boolean prunable)
    {
        isPrunable = prunable;
    }

    @Override
    public boolean isExplodable()
    {
        // categories and only categories are explodable
        return (category != null);
    }

    @Override
    public boolean isNativeMethod()
    {
        // Display nodes always report non-native.
        return false;
    }

    @Override
    public String getName()
    {
        // Uses the three-argument canonical name, so getName leaves out the signature while equals
        // and hashCode include it.
        return CallStructUtil.canonicalName(getCategory(), getClassName(), getMethodName());
    }

    //
    // DSMutableTreeNode implementation
    //

    @Override
    public AbstractDisplayTreeNode getChildAt(int index) {
        return children.get(index);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public AbstractDisplayTreeNode[] getChildren() {
        return children.toArray(new AbstractDisplayTreeNode[children.size()]);
    }

    @Override
    public AbstractDisplayTreeNode getParent() {
        return parent;
    }

    @Override
    public boolean isLeaf() {
        return (children.size() == 0);
    }

    @Override
    public void insert(DSMutableTreeNode child, int index) {
        // Sets the parent link but does not detach the child from any previous parent's list.
        children.add(index, (AbstractDisplayTreeNode)child);
        ((AbstractDisplayTreeNode)child).parent = this;
    }

    @Override
    public void remove(int index) {
        AbstractDisplayTreeNode child = children.remove(index);
        child.parent = null;
    }

    @Override
    public void remove(DSMutableTreeNode child) {
        // List.remove finds the first child equal to the argument, and equals here compares
        // canonical names, so the removed entry may be a different instance with the same name.
        if (children.remove((AbstractDisplayTreeNode)child))
            ((AbstractDisplayTreeNode)child).parent = null;
    }

    public void clearChildren()
    {
        // Clears each child's parent link before emptying the list, so no former child keeps
        // pointing here.
        for (AbstractDisplayTreeNode child : children)
            child.parent = null;
        children.clear();
    }

    public void addChild(AbstractDisplayTreeNode child) {
        children.add(child);
        child.parent = this;
    }

    public String getCategory()
    {
        return category;
    }

    @Override
    public boolean equals(Object obj)
    {
        if( obj == null )
            return false;

        if (obj instanceof AbstractDisplayTreeNode)
        {
            AbstractDisplayTreeNode n = (AbstractDisplayTreeNode)obj;
            return CallStructUtil.canonicalName(this).equals(CallStructUtil.canonicalName(n));
        }
        else if (obj instanceof AbstractCallGraphNode)
        {
            AbstractCallGraphNode n = (AbstractCallGraphNode)obj;
            return CallStructUtil.canonicalName(this).equals(CallStructUtil.canonicalName(n));
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return CallStructUtil.canonicalName(this).hashCode();
    }

    /**
     * Each id is used directly as an index into dataIndex, so every stored id must be below
     * dataIndex.size(). Root ids are checked first, and the search stops at the first data node
     * that has method data.
     */
    boolean hasMethodData(List<AbstractDataTreeNode> dataIndex)
    {
        DataTreeNodeIdIterator iter = getRootDataTreeNodeIterator();
        int id;
        while (iter.hasNext())
        {
            id = iter.next();
            if (dataIndex.get(id).hasMethodData())
                return true;
        }
        iter = getDataTreeNodeIterator();
        while (iter.hasNext())
        {
            id = iter.next();
            if (dataIndex.get(id).hasMethodData())
                return true;
        }
        return false;
    }
}
