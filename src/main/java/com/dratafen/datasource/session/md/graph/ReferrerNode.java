package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.DataObject;

/**
 * A node of the leak doctor's referrer tree: the instance at the root, or a
 * referrer edge leading towards it.
 */
public interface ReferrerNode extends DataObject {

    public enum Comment { FROM_ROOT, USECASE_BOUNDARY, FROM_MY_CODE, FROM_CLASS }

    public ReferrerNode getParent();

    public boolean isLeaf();

    public ReferrerNode getChildAt(int index);

    public ReferrerNode[] getChildren();

    public int getChildCount();

    public int getDepth();

    public EdgeType getType();

    public String getReferrerName();

    public Comment[] getComments();

    public boolean hasComments();

    public Comment getComment();

    public boolean hasComment();

    public DataObject getReferencedInstance();

    public DataObject getReferringInstance();

    /** @return true if the referrer already appears among this node's ancestors */
    public boolean isCircularReference();
}
