/*
 * Graph node for one Shape: add accumulates instance ids and their summed size, and the node holds
 * outgoing edges (mRefs) and incoming edges (mRfrs), which package code fills through getAllRefs
 * and getAllRfrs. The public getRefs and getRfrs hide edges whose far end is marked Hidden, while
 * type counts and descriptions come from the Shape. Equality, hashing and ordering all go through
 * the Shape. Keep-alive and cumulative figures come from one lazily created SizeTaskImpl and read
 * -1 until it completes.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceQueryViewDataObject;
import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.Task;

import gnu.trove.TLongArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class ShapeNode implements InstanceQueryViewDataObject {

    private final Shape mShape;
    private final String mName;
    private Node.Mark mMark;

    private TLongArrayList mInstances;
    private long mSize;

    private final Set<ShapeEdge> mRefs;
    private final Set<ShapeEdge> mRfrs;

    private SizeTaskImpl mSizes;

    ShapeNode(Shape shape) {

        mShape = shape;
        mName = mShape.getNodeName();
        // New nodes start Hidden, so their neighbours' getRefs and getRfrs leave out edges to them
        // until setMark changes the mark.
        mMark = Node.Mark.Hidden;

        mRefs = new HashSet<ShapeEdge>();
        mRfrs = new HashSet<ShapeEdge>();

        mInstances = new TLongArrayList();
        mSize = 0l;
    }

    void add(long instance, long size) {
        mInstances.add(instance);
        mSize += size;
    }

    long[] getInstances() {
        return mInstances.toNativeArray();
    }

    Shape getShape() {
        return mShape;
    }

    /**
     * Returns the live set, not filtered by mark, so a caller that adds to it changes this node's
     * edges.
     */
    Collection<ShapeEdge> getAllRefs() {
        return mRefs;
    }

    /**
     * Keeps only edges whose target is not Hidden; three outgoing edges with one Hidden target
     * give an array of two.
     */
    public Edge[] getRefs() {
        Collection<Edge> refs = new ArrayList<Edge>(mRefs.size());
        for (Edge edge : mRefs) {
            if (edge.to().getMark() != Node.Mark.Hidden) refs.add(edge);
        }
        return refs.toArray(new Edge[refs.size()]);
    }

    Collection<ShapeEdge> getAllRfrs() {
        return mRfrs;
    }

    public Edge[] getRfrs() {
        Collection<Edge> rfrs = new ArrayList<Edge>(mRfrs.size());
        for (Edge edge : mRfrs) {
            if (edge.from().getMark() != Node.Mark.Hidden) rfrs.add(edge);
        }
        return rfrs.toArray(new Edge[rfrs.size()]);
    }

    public int getRefCount() {
        return mShape.getRefTypes().size();
    }

    public int getRfrCount() {
        return mShape.getRfrTypes().size();
    }

    public InstanceQueryViewDataObject.EdgeCount[] getRefDescriptions(int maxRefTypes, Categories cats) {
        return mShape.getRefDescriptions(maxRefTypes, cats);
    }

    public InstanceQueryViewDataObject.EdgeCount[] getRfrDescriptions(int maxRfrTypes, Categories cats) {
        return mShape.getRfrDescriptions(maxRfrTypes, cats);
    }

    public String getClassName() {
        return mShape.getClassName();
    }

    public long getSize() {
        return mSize;
    }

    public long getCount() {
        return mInstances.size();
    }

    public long getID() {
        return mShape.getSampleInstance();
    }

    public String getName() {
        return mName;
    }

    public Set<Edge.Detail> getRefTypes() {
        return mShape.getRefTypes();
    }

    public Set<Edge.Detail> getRfrTypes() {
        return mShape.getRfrTypes();
    }

    /**
     * True when the visible edge count differs from the Shape's ref type count, for example 2
     * visible edges against 3 ref types.
     */
    public boolean hasMoreRefs() {
        return getRefs().length != getRefCount();
    }

    public boolean hasMoreRfrs() {
        return getRfrs().length != getRfrCount();
    }

    public boolean inUseCase() {
        return mShape.useCase();
    }

    void setMark(Node.Mark mark) {
        mMark = mark;
    }

    public Node.Mark getMark() {
        return mMark;
    }

    /**
     * Orders by the Shape's hash code alone, so two Shapes with equal hash codes compare as 0 even
     * when equals is false; an argument that is not a ShapeNode throws.
     */
    public int compareTo(Object o) {

        if (!(o instanceof ShapeNode)) {
            throw new IllegalArgumentException("Invalid comparison: " + o);
        }

        ShapeNode s = (ShapeNode) o;

        if (mShape.hashCode() < s.mShape.hashCode()) {
            return -1;
        } else if (mShape.hashCode() == s.mShape.hashCode()) {
            return 0;
        } else {
            return 1;
        }
    }

    public int hashCode() {
        return mShape.hashCode();
    }

    public boolean equals(Object o) {

        if (!(o instanceof ShapeNode)) {
            return false;
        }

        ShapeNode s = (ShapeNode) o;
        return mShape.equals(s.mShape);
    }

    public int getDepth() {
        return 0;
    }

    /**
     * Creates the task on the first call only, passing the instance ids held at that moment; later
     * calls return the same task, and synchronization keeps two callers from each creating one.
     */
    public synchronized Task getSizeTask() {

        if (mSizes == null) {
            mSizes = new SizeTaskImpl(getInstances(), mShape.getInstanceAccess());
        }

        return mSizes;
    }

    /**
     * -1 means the task was never requested or has not completed, which keeps these getters from
     * reaching SizeTaskImpl's asserted null result.
     */
    public synchronized long getKeepAliveCount() {
        return ((mSizes != null) && mSizes.complete()) ?
                mSizes.getKeepAliveCount() : -1L;
    }

    public synchronized long getKeepAliveSize() {
        return ((mSizes != null) && mSizes.complete()) ?
                mSizes.getKeepAliveSize() : -1L;
    }

    public synchronized long getCumulativeCount() {
        return ((mSizes != null) && mSizes.complete()) ?
                mSizes.getCumulativeCount() : -1L;
    }

    public synchronized long getCumulativeSize() {
        final long value = ((mSizes != null) && mSizes.complete()) ?
                mSizes.getCumulativeSize() : -1L;
        return value;
    }
}
