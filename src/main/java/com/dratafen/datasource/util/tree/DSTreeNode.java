package com.dratafen.datasource.util.tree;

/**
 * Interface of a generic node in a tree
 * data structure.
 */
public interface DSTreeNode{
    
    /**
     * Children are returned as DSTreeNode, which offers no methods that change the tree.
     */
    public DSTreeNode[] getChildren();
    
    public int getChildCount();
        
    public DSTreeNode getChildAt(final int index);

    public DSTreeNode getParent();

    public boolean isLeaf();
    

}
