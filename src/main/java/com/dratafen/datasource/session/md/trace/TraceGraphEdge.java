package com.dratafen.datasource.session.md.trace;

import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;

/**
 * Class to create view data for a single edge in the call graph
 *
 * @implSpec This interface does not use generics.
 */
public interface TraceGraphEdge extends CallGraphEdge
{
    /**
     * Object count and object size each come as a cumulative and a method pair.
     */
    long getCumulObjectCount();
    long getMethodObjectCount();
    long getCumulObjectSize();
    long getMethodObjectSize();
}
