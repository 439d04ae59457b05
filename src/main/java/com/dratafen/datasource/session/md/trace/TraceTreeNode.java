package com.dratafen.datasource.session.md.trace;

import com.dratafen.datasource.session.view.callstruct.CallTreeNode;

/**
 * Class to create view data for a single node in the call tree
 *
 * @implSpec This interface does not use generics.
 */
public interface TraceTreeNode extends CallTreeNode
{
    /**
     * Mirrors the accessors of TraceGraphNode; keep the two interfaces in step.
     */
    String getFileName();
    int getLineNumber();
    long getCumulObjectCount();
    long getMethodObjectCount();
    long getCumulObjectSize();
    long getMethodObjectSize();
    boolean isAllocationPoint();
    boolean hasInstances();
}
