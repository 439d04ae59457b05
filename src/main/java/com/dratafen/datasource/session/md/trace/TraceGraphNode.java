package com.dratafen.datasource.session.md.trace;

import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

/**
 * Class to create view data for a single node in the call graph
 *
 * @implSpec This interface does not use generics.
 */
public interface TraceGraphNode extends CallGraphNode
{
    /**
     * Declares the same accessors as TraceTreeNode; a getter added here should be added there too.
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
