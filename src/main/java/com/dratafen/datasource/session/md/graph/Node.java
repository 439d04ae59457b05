package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.DataNode;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.util.Task;

import java.util.Set;

/**
 * A node of a memory graph: a single instance or a group of instances.
 */
public interface Node extends DataObject, DataNode {

    public enum Mark { Interesting, Uninteresting, Apathetic, Hidden }

    public long getID();

    public String getClassName();

    public long getCount();

    public long getSize();

    public int getRefCount();

    public int getRfrCount();

    /** @return the visible edges to the nodes this node references */
    public Edge[] getRefs();

    /** @return the visible edges from the nodes that refer to this node */
    public Edge[] getRfrs();

    public Set<Edge.Detail> getRefTypes();

    public Set<Edge.Detail> getRfrTypes();

    public boolean hasMoreRefs();

    public boolean hasMoreRfrs();

    public boolean inUseCase();

    public Mark getMark();

    /** @return a task computing the cumulative and keep-alive sizes */
    public Task getSizeTask();

    /** @return the keep-alive count, or -1 if the size task has not completed */
    public long getKeepAliveCount();

    public long getKeepAliveSize();

    public long getCumulativeCount();

    public long getCumulativeSize();
}
