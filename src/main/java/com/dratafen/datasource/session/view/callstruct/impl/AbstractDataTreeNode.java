/*
 * An abstract call-tree node that holds a method identity (class, method, signature and native
 * flag) and a child list in which removed children stay in place. Removing or restoring a child
 * only flips that child's removed flag and adjusts childCount and numRemovedChildren, so a removed
 * node can later be restored. When hidden children are allowed, hideChildren makes the node show
 * its grandchildren as its own children. getChildren, getChildAt, remove and restore then branch
 * on childrenHidden, and getParent skips hidden ancestors. Subclasses supply per-method data
 * through adjustData, hasMethodData and clearMethodData.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.util.tree.DSMutableTreeNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDataTreeNode implements CallTreeNode {

    private String className;
    private String methodName;
    private String signature;

    private String name;

    private int nodeId;

    private boolean isNative;

    /**
     * True once the parent has removed this node; the node stays in the parent's children list so
     * restore can clear the flag again.
     */
    private boolean removed = false;
    /**
     * Number of direct children flagged removed; showChildren asserts that this plus childCount
     * equals children.size().
     */
    private int numRemovedChildren = 0;
    /**
     * Set by the parent's hideChildren; getParent walks past any ancestor with this flag.
     */
    private boolean hidden = false;
    /**
     * When true, this node's visible children are the non-removed children of its non-removed
     * children.
     */
    private boolean childrenHidden = false;
    private boolean allowHiddenChildren = false;

    private AbstractDataTreeNode parent = null;
    /**
     * Holds every child, including removed ones, in insertion order.
     */
    private List<AbstractDataTreeNode> children = new ArrayList<AbstractDataTreeNode>();

    /**
     * Visible child count, which is not children.size(): removed children are excluded, and in
     * hidden mode it is the sum of the visible children's own counts.
     */
    private int childCount = 0;

    //
    // constructors
    //

    public AbstractDataTreeNode()
    {
        // do-nothing
    }

    public AbstractDataTreeNode(String className, String methodName, boolean isNative)
    {
        // Passes an empty signature, so getNameWithSig and equals get a non-null signature for
        // nodes built this way.
        this(className, methodName, "", isNative);
    }

    public AbstractDataTreeNode(String className, String methodName,
                                String sig, boolean isNative)
    {
        this.className = className;
        this.methodName = methodName;
        signature = sig;
        this.isNative = isNative;
    }

    //
    // extensions
    //

    public abstract void adjustData(AbstractDataTreeNode node, DataAdjustment adjustment);

    public abstract boolean hasMethodData();

    public abstract void clearMethodData(boolean clearThis);

    //
    // CallTreeNode implementation
    //

    @Override
    public String getClassName()
    {
        return className;
    }
    public void setClassName(String className)
    {
        this.className = className;
    }

    @Override
    public String getMethodName()
    {
        return methodName;
    }
    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    @Override
    public String getSignature()
    {
        return signature;
    }
    public void setSignature(String sig)
    {
        signature = sig;
    }

    @Override
    public boolean isPrunable()
    {
        // Data nodes are not expected to receive this query; with assertions on it fails,
        // otherwise it answers false.
        assert false;
        return false;
    }

    @Override
    public boolean isIsolatable()
    {
        assert false;
        return false;
    }

    @Override
    public boolean isExplodable()
    {
        assert false;
        return false;
    }

    public int getNodeId()
    {
        return nodeId;
    }
    public void setNodeId(int nodeId)
    {
        this.nodeId = nodeId;
    }

    /**
     * The cast holds because children is always the ArrayList created in the field initializer.
     */
    public void trimToSize()
    {
        ((ArrayList)children).trimToSize();
    }

    //
    // DSMutableTreeNode implementation
    //

    @Override
    public boolean isNativeMethod()
    {
        return isNative;
    }

    /**
     * Appends at the end, after any removed children, and counts the new child as visible.
     */
    public void add(AbstractDataTreeNode child)
    {
        children.add(child);
        child.setParent(this);
        childCount++;
    }
    /**
     * The index counts only non-removed children. For children [A, B(removed), C] and index 1, A
     * advances notRemovedIndex to 1, B is skipped, and C matches, so the node goes in before C,
     * giving [A, B, new, C]. An index at or past the visible count appends.
     */
    @Override
    public void insert(DSMutableTreeNode node, int index)
    {
        // XXX adjust index if 'childrenHidden' mode is on

        // map the visible index onto the list that still holds removed children
        int notRemovedIndex = 0;
        boolean inserted = false;
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i).removed == false)
            {
                if (index == notRemovedIndex)
                {
                    children.add(i, (AbstractDataTreeNode)node);
                    inserted = true;
                    break;
                }
                notRemovedIndex++;
            }
        }
        if (!inserted)
        {
            children.add((AbstractDataTreeNode)node);
        }
        ((AbstractDataTreeNode)node).setParent(this);
        childCount++;
    }

    public boolean canAllowHiddenChildren()
    {
        return allowHiddenChildren;
    }
    public void allowHiddenChildren(boolean allowHidden)
    {
        allowHiddenChildren = allowHidden;
    }
    /**
     * Allowed only when allowHiddenChildren was set, and a second call does nothing. Every child,
     * removed ones included, is flagged hidden, and childCount becomes the sum of the non-removed
     * children's counts. For example, A(2), B(removed, 3) and C(1) give a childCount of 3.
     */
    public void hideChildren()
    {
        if (!allowHiddenChildren)
        {
            assert false;
            return;
        }
        if (childrenHidden)
            return;

        childCount = 0;
        for( AbstractDataTreeNode child : children )
        {
            child.hidden = true;
            if (!child.removed)
                childCount += child.getChildCount();
        }
        childrenHidden = true;
    }
    /**
     * Reverses hideChildren by clearing each child's hidden flag and recounting the non-removed
     * direct children.
     */
    public void showChildren()
    {
        if (!allowHiddenChildren)
        {
            assert false;
            return;
        }
        if (!childrenHidden)
            return;

        childCount = 0;
        for(AbstractDataTreeNode child : children) {
            child.hidden = false;
            if (!child.removed)
                childCount++;
        }
        assert numRemovedChildren + childCount == children.size();
        childrenHidden = false;
    }

    @Override
    public void remove(DSMutableTreeNode node)
    {
        // In hidden mode the target is looked for among the grandchildren of non-removed children.
        // The intermediate child's counters and this node's childCount both drop by one.
        if (childrenHidden)
        {
            for (AbstractDataTreeNode child : children)
            {
                if (child.removed)
                    continue;

                for (AbstractDataTreeNode grandChild : child.children)
                {
                    if (grandChild == node && !grandChild.removed)
                    {
                        grandChild.removed = true;
                        child.numRemovedChildren++;
                        child.childCount--;
                        childCount--;
                    }
                }
            }
        }
        else
        {
            for (AbstractDataTreeNode child : children)
            {
                // Matches by identity. An unknown node or one already removed leaves every counter
                // unchanged.
                if (child == node && !child.removed)
                {
                    child.removed = true;
                    numRemovedChildren++;
                    childCount--;
                    return;
                }
            }
        }
    }
    @Override
    public void remove(int index)
    {
        assert index < childCount;

        // The index is a visible index, so it is resolved through getChildren, which accounts for
        // removed and hidden children.
        AbstractDataTreeNode child = getChildren()[index];
        remove(child);
    }
    public void restore(AbstractDataTreeNode node)
    {
        // Mirrors remove: only a node currently flagged removed is un-flagged, and the same
        // counters are moved back up.
        if (childrenHidden)
        {
            for (AbstractDataTreeNode child : children)
            {
                if (child.removed)
                    continue;

                for (AbstractDataTreeNode grandChild : child.children)
                {
                    if (grandChild == node && grandChild.removed)
                    {
                        grandChild.removed = false;
                        child.numRemovedChildren--;
                        child.childCount++;
                        childCount++;
                    }
                }
            }
        }
        else
        {
            for (AbstractDataTreeNode child : children)
            {
                if (node == child && node.removed)
                {
                    node.removed = false;
                    childCount++;
                    numRemovedChildren--;
                }
            }
        }
    }

    /**
     * getParent skips hidden ancestors. If the real parent is hidden, the call lands on the
     * grandparent, which is in hidden mode and finds this node among its grandchildren.
     */
    public void removeFromParent() {
        assert (!hidden);
        getParent().remove(this);
    }
    public void restoreToParent() {
        assert (!hidden);
        getParent().restore(this);
    }

    @Override
    public AbstractDataTreeNode getChildAt(int index) {
        // Builds the full visible array on every call, so each lookup costs time linear in the
        // number of children.
        assert index < childCount;
        return getChildren()[index];
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    @Override
    public AbstractDataTreeNode getParent()
    {
        // Returns the nearest ancestor that is not hidden, or null when there is none.
        assert (!hidden);
        AbstractDataTreeNode p;
        for (p = parent; p != null && p.hidden; p = p.parent)
        {
            // do nothing
        }
        return p;
    }

    @Override
    public AbstractDataTreeNode[] getChildren()
    {
        // Fast path: with nothing removed or hidden, the raw list is exactly the visible children.
        if (numRemovedChildren == 0 && !childrenHidden)
        {
            return children.toArray(
                    new AbstractDataTreeNode[children.size()]);
        }

        List<AbstractDataTreeNode> kids =
            new ArrayList<AbstractDataTreeNode>(childCount);

        // Grandchildren under a removed child are left out even if they are not flagged removed
        // themselves.
        if (childrenHidden)
        {
            for (AbstractDataTreeNode child : children)
            {
                if (child.removed)
                    continue;

                for (AbstractDataTreeNode grandChild : child.children)
                {
                    if (grandChild.removed == false)
                        kids.add(grandChild);
                }
            }
        }
        else
        {
            for (AbstractDataTreeNode child : children)
            {
                if (child.removed == false)
                    kids.add(child);
            }
        }

        assert kids.size() == childCount;
        return kids.toArray(new AbstractDataTreeNode[kids.size()]);
    }

    /**
     * Stores the raw parent; visibility is applied only when getParent reads it.
     */
    public void setParent(AbstractDataTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public boolean isLeaf() {
        return (getChildCount() == 0);
    }

    //
    // public facilities
    //

    @Override
    public String getName()
    {
        // The name is computed once and cached, so a later setClassName or setMethodName call does
        // not change what getName returns.
        if (name == null) {
            name = doMakeName();
        }
        return name;
    }
    /**
     * Builds "class.method" with no signature; for example "Foo" and "bar" give "Foo.bar".
     */
    protected String doMakeName()
    {
        return new StringBuilder(className.length() + methodName.length() + 1)
                .append(className).append(".").append(methodName).toString();
    }
    /**
     * Appends the signature directly after the name with no separator; hashCode uses this string.
     */
    String getNameWithSig()
    {
        String n = getName();
        return new StringBuilder(n.length() + signature.length())
                .append(n).append(signature).toString();
    }

    //
    // java.lang.Object implementation
    //

    @Override
    public boolean equals(Object obj)
    {
        // Compares class, method and signature only, so two distinct nodes for the same method are
        // equal whatever their id, parent or children.
        if( obj != null && obj instanceof AbstractDataTreeNode ) {
            AbstractDataTreeNode n = (AbstractDataTreeNode)obj;
            return className.equals(n.className) &&
                    methodName.equals(n.methodName) &&
                    signature.equals(n.signature);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getNameWithSig().hashCode();
    }
}
