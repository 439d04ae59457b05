/*
 * Counts the typed links between two ShapeNodes: add and remove keep a count for each (type,
 * index, name) triple plus a running total, so count() equals the sum of all per-triple counts.
 * getDetails and getDescription read that map, and each DetailImpl looks up its count live. Two
 * edges are equal when both of their endpoints are equal, whatever their counts.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.EdgeType;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

public class ShapeEdge implements Edge {

    private final ShapeNode mFrom;
    private final ShapeNode mTo;

    private int mTotal;
    private final TObjectIntHashMap<TypeInfo> mTypes;

    ShapeEdge(ShapeNode from, ShapeNode to) {

        mFrom = from;
        mTo = to;
        mTotal = 0;
        mTypes = new TObjectIntHashMap<>();
    }

    void reset() {

        mTotal = 0;
        mTypes.clear();
    }

    /**
     * A new TypeInfo is built on each call, so matching an existing entry depends on TypeInfo
     * comparing by value. increment returns false when the key is absent, and the entry then
     * starts at 1.
     */
    void add(int type, int index, String name) {

        TypeInfo t = new TypeInfo(type, index, name);

        if (!mTypes.increment(t)) {
            mTypes.put(t, 1);
            assert (mTypes.get(t) == 1) : "Check equality of types.";
        }

        mTotal++;
    }

    /**
     * Drops the entry once its count reaches zero, so mTypes never holds a zero count; for
     * example, a count of 2 is stored back as 1, while a count of 1 removes the key.
     */
    void remove(int type, int index, String name) {

        TypeInfo t = new TypeInfo(type, index, name);

        int count = mTypes.get(t);
        assert (count > 0) : "Invalid edge removal: " + name;

        if (--count == 0) {
            mTypes.remove(t);
        } else {
            mTypes.put(t, count);
        }

        mTotal--;
    }

    /**
     * The array length equals the number of distinct triples, and the loop advances the iterator
     * exactly that many times; the order follows the map's iteration order.
     */
    public Edge.Detail[] getDetails() {

        Edge.Detail[] details = new Edge.Detail[mTypes.size()];

        TObjectIntIterator iter = mTypes.iterator();
        for (int i = 0; i < details.length; i++) {
            iter.advance();
            details[i] = new DetailImpl((TypeInfo) iter.key());
        }

        return details;
    }

    int count() {
        return mTotal;
    }

    public Node from() {
        return mFrom;
    }

    public Node to() {
        return mTo;
    }

    /**
     * Builds "name: count" entries joined by "; " with no trailing separator, so two types give
     * "a: 3; b: 1".
     */
    public String getDescription() {

        StringBuffer buf = new StringBuffer();

        TObjectIntIterator iter = mTypes.iterator();
        while (iter.hasNext()) {

            iter.advance();

            buf.append(iter.key());

            buf.append(": ");

            buf.append(iter.value());

            if (iter.hasNext()) {
                buf.append("; ");
            }
        }

        return buf.toString();
    }

    public int hashCode() {

        // Sums the endpoint hashes before mixing, so an edge and its reverse share a hash but are
        // still unequal under equals.
        return Hashing.oneAtATime(mFrom.hashCode() + mTo.hashCode());
    }

    public boolean equals(Object o) {

        if (o == null || !(o instanceof ShapeEdge)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        ShapeEdge edge = (ShapeEdge) o;
        return mFrom.equals(edge.mFrom) && mTo.equals(edge.mTo);
    }

    private static class TypeInfo {

        private final int mType;
        private final int mIndex;
        private final String mName;

        private TypeInfo(int type, int index, String name) {

            mType = type;
            mIndex = index;
            mName = name;
        }

        private String getName() {
            return mName;
        }

        public boolean equals(Object o) {

            if (!(o instanceof TypeInfo)) {
                return false;
            }

            TypeInfo t = (TypeInfo) o;
            return t.mType == mType &&
                    t.mIndex == mIndex &&
                    t.mName.equals(mName);
        }

        public String toString() {
            return mName;
        }

        /**
         * The hash leaves out the name, so triples that differ only by name collide but stay
         * distinct under equals.
         */
        public int hashCode() {

            final int code = Hashing.oneAtATime(mType);
            return Hashing.oneAtATime(code + mIndex);
        }
    }

    private class DetailImpl implements Detail {

        private final TypeInfo mType;

        private DetailImpl(TypeInfo type) {
            mType = type;
        }

        public EdgeType getType() {
            return EdgeType.get(mType.mType);
        }

        public int getIndex() {
            return mType.mIndex;
        }

        public String getDescription() {
            return mType.getName();
        }

        /**
         * Reads the current count from the enclosing edge's map, so it reflects adds and removes
         * made after getDetails.
         */
        public int getCount() {
            return mTypes.get(mType);
        }
    }
}
