package com.dratafen.datasource.util.tree;

/**
 * An extension of <code>DSTreeNode</code> that has methods to
 * change the content of the tree. The basic <code>DSTreeNode</code>
 * type does not have these methods.
 */
public interface DSMutableTreeNode extends DSTreeNode {
 
    /**
     * Only mutable nodes can be inserted, since the child parameter is DSMutableTreeNode.
     */
    void insert(final DSMutableTreeNode newChild,final int childIndex);
 
    void remove(final DSMutableTreeNode node);
    
    void remove(final int childIndex);
}
