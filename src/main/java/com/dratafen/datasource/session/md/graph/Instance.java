package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.md.trace.TraceElement;

/**
 * A graph node standing for a single instance of the heap.
 */
public interface Instance extends Node {

    public long getAllocTime();

    public TraceElement[] getAllocTrace();
}
