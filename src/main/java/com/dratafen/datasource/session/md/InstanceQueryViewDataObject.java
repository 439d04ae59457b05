package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.util.Categories;

/**
 * A graph node for one queried instance, with its class, count, size and in and out reference
 * counts. Edge details are counted per class, for one heap index and set of categories.
 */
public interface InstanceQueryViewDataObject extends Node {

    /**
     * Returns the Instance ID that should be used to construct the recursive
     * upoints query.
     */
    public long getID();

    /**
     * Get the counts for all in edges.
     */
    public EdgeCount[] getRefDescriptions(int heapIdx, Categories categories);

    /**
     * Get the counts for all out edges.
     */
    public EdgeCount[] getRfrDescriptions(int heapIdx, Categories categories);

    /**
     * Number of edges between this instance and instances of one class.
     */
    public interface EdgeCount {
        public String getClassName();

        public int getCount();
    }

    /**
     * Returns the class name for this instance
     */
    public String getClassName();

    public long getCount();

    public long getSize();

	/**
	 * Returns the in ref count for this instance
	 */
    public int getRefCount();
	
	/**
	 * Returns the out ref count for this instance
	 */
	public int getRfrCount();
}
