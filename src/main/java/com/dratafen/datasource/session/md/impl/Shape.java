package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.HeapEdge;
import com.dratafen.datasource.session.md.InstanceQueryViewDataObject;
import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.EdgeType;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.Groupable;
import com.dratafen.datasource.util.GroupedData;
import com.dratafen.datasource.util.Groups;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Represents the shape of a heap node: its class together with the class, kind and index
 *  of its references and referrers. */
class Shape {
    private final InstanceAccess mIA;
    private final long mSampleInstance;
    private final long mClassID;
    /**
     * Derived from the class id, the sorted refs, the sorted rfrs and the use case flag, the same
     * fields equals compares. Names and the sample instance are left out.
     */
    private final int mHashCode;
    private final List<RefTypeIndex> mRefs, mRfrs;
    private final String mClassName;
    private final String mNodeName;
    private final boolean mUseCase;

    /** Shape constructor. */
    Shape(long instance, InstanceAccess ia) {
        mIA = ia;
        ClassInspector classes = mIA.classes();
        RecordInspector records = mIA.records();
        GraphInspector graph = mIA.graph();

        mSampleInstance = instance;
        mClassID = records.getRecordClassID(mSampleInstance);
        // The hash starts from the class id and then folds in each ref hash, each rfr hash, and 1
        // or 0 for use case, in that order. The result depends on list order, which is why the
        // lists are sorted.
        int hash = Hashing.oneAtATime(mClassID);
        mRefs = refs(graph, records);
        for (RefTypeIndex ref : mRefs)
            hash = Hashing.oneAtATime(hash + ref.hashCode());
        mRfrs = rfrs(graph, records);
        for (RefTypeIndex rfr : mRfrs)
            hash = Hashing.oneAtATime(hash + rfr.hashCode());
        mUseCase = records.inUseCase(mSampleInstance);
        hash = Hashing.oneAtATime(hash + (mUseCase ? 1 : 0));
        mHashCode = hash;

        mClassName = classes.getName(mClassID);

        StringBuffer buf = new StringBuffer();
        // For an unknown class the name has no class part and starts with a space; for example,
        // record 255 gives " 0xff".
        if (classes.isKnownClass(mClassID)) {
            buf.append(classes.getName(mClassID));
        }
        buf.append(" 0x");
        buf.append(Long.toHexString(mSampleInstance));
        mNodeName = buf.toString();
    }

    private ArrayList<RefTypeIndex> refs(GraphInspector g, RecordInspector r) {
        ArrayList<RefTypeIndex> refs = new ArrayList<RefTypeIndex>();
        for (HeapEdge ref : g.getRefs(mSampleInstance)) {
            long id = r.getRecordClassID(ref.to());
            int kind = ref.getKind();
            int index;
            // only edge kinds 2 and 8 carry an index
            if (kind == 2 || kind == 8) {
                index = ref.getIndex();
            } else {
                index = -1;
            }
            refs.add(new RefTypeIndex(id, kind, index));
        }
        // Sorting removes any dependence on the graph's edge order, so shapes compare their edges
        // as multisets.
        Collections.sort(refs);
        return refs;
    }

    private ArrayList<RefTypeIndex> rfrs(GraphInspector g, RecordInspector r) {
        ArrayList<RefTypeIndex> rfrs = new ArrayList<RefTypeIndex>();
        for (HeapEdge rfr : g.getRfrs(mSampleInstance)) {
            long id = r.getRecordClassID(rfr.from());
            int kind = rfr.getKind();
            int index;
            // only edge kinds 2 and 8 carry an index
            if (kind == 2 || kind == 8) {
                index = rfr.getIndex();
            } else {
                index = -1;
            }
            rfrs.add(new RefTypeIndex(id, kind, index));
        }
        Collections.sort(rfrs);
        return rfrs;
    }

    InstanceAccess getInstanceAccess() {
        return mIA;
    }

    /** Gets the record ID of the heap record used as the sample instance for this shape. */
    long getSampleInstance() {
        return mSampleInstance;
    }

    /** Gets the class ID of the sample instance for this shape. */
    long getNodeType() {
        return mClassID;
    }

    /** Gets the name of the class ID of the sample instance. */
    String getClassName() {
        return mClassName;
    }

    /** Gets the node name associated with the shape. */
    String getNodeName() {
        return mNodeName;
    }

    boolean useCase() {
        return mUseCase;
    }

    /** Gets the set of Edge.Details of the references made by the sample instance of this shape.
     *  <em>WARNING:</em> the returned <code>EdgeDetail</code> objects only contain information about
     *  their type and their index (where applicable), and not about their count.
     *  @see Edge.Detail
     */
    Set<Edge.Detail> getRefTypes() {
        // Each returned detail reports a count of 1 and the description "N/A".
        return toEdgeTypes(mRefs);
    }

    /** Gets the set of Edge.Details of the references made to the sample instance of this shape.
     *  <em>WARNING:</em> the returned <code>EdgeDetail</code> objects only contain information about
     *  their type and their index (where applicable), and not about their count.
     *  @see Edge.Detail
     */
    Set<Edge.Detail> getRfrTypes() {
        return toEdgeTypes(mRfrs);
    }

    private final static class GroupableEdge implements Groupable {
        private final String mClassName;
        private final int mValue;

        GroupableEdge(String className, int value) {
            mClassName = className;
            mValue = value;
        }

        @Override
        public String getClassName() { return mClassName; }

        @Override
        public String getMethodName() { return null; }

        @Override
        public long getGroupingValue() { return mValue; }
    }

    private InstanceQueryViewDataObject.EdgeCount[] groupedEdgeDescriptions(final int count,
                                                                    Categories cats,
                                                                    HeapEdge[] edges,
                                                                    boolean useFrom) {
        // An empty edge array returns at once, without calling Groups.
        if (edges.length == 0) {
            return new InstanceQueryViewDataObject.EdgeCount[0];
        }

        // first, get count of edges by class name
        TObjectIntHashMap<String> counts = new TObjectIntHashMap();
        for (HeapEdge edge : edges) {
            long classID = mIA.records().getRecordClassID(useFrom ? edge.from() : edge.to());
            String className = mIA.classes().getName(classID);
            // Trove's increment returns false when the key is absent, so the first occurrence of a
            // class stores 1.
            if (!counts.increment(className))
                counts.put(className, 1);
        }

        // next, create list of GroupableEdges so we can use Groups to limit to a reasonable
        // number of grouped data items
        List<GroupableEdge> edgeCounts = new ArrayList<GroupableEdge>(counts.size());
        TObjectIntIterator<String> iter = counts.iterator();
        while (iter.hasNext()) {
            iter.advance();
            edgeCounts.add(new GroupableEdge(iter.key(), iter.value()));
        }
        // count limits how many grouped items come back; each item's grouping value is its edge
        // count.
        List<GroupedData> grouped = Groups.create(cats, edgeCounts).getGroupedData(count);

        // next, convert the grouped data to an array of EdgeCount implementors so this is
        // all usable outside of the impl package
        InstanceQueryViewDataObject.EdgeCount[] vals =
            new InstanceQueryViewDataObject.EdgeCount[grouped.size()];
        for (int i = 0; i < vals.length; i++) {
            final GroupedData data = grouped.get(i);
            vals[i] = new InstanceQueryViewDataObject.EdgeCount() {
                public String getClassName() { return data.getName(); }
                // The grouped value is narrowed to int.
                public int getCount() { return (int) data.getValue(); }
            };
        }

        // finally, sort the values in reverse order by their edge count and use class
        // name only when needed to break ties
        Arrays.sort(vals, new Comparator<InstanceQueryViewDataObject.EdgeCount>() {
            // Sorted by count descending, with ties in reverse name order; for example, A=3, B=3
            // and C=5 sort as C, B, A.
            public int compare(InstanceQueryViewDataObject.EdgeCount a,
                               InstanceQueryViewDataObject.EdgeCount b) {
                if (a.getCount() < b.getCount()) {
                    return 1;
                } else if (a.getCount() > b.getCount()) {
                    return -1;
                } else {
                    return b.getClassName().compareTo(a.getClassName());
                }
            }
        });
        return vals;
    }

    /** Get up to <code>count</code> edge counts for the edges created from this node to other nodes,
     *  grouped by class name according to <code>cats</code>.
     *  @param count The total number of grouped data items to return.
     *  @param cats The categories to use for grouping data.
     *  @return An array of edge counts, sorted by descending count.
     */
    InstanceQueryViewDataObject.EdgeCount[] getRefDescriptions(int count, Categories cats) {
        // Graph and record reads are done under the session lock.
        synchronized(mIA.getSessionLock()) {
            return groupedEdgeDescriptions(count, cats, mIA.graph().getRefs(mSampleInstance), false);
        }
    }

    /** Get up to <code>count</code> edge counts for the edges pointing to this node from other nodes,
     *  grouped by class name according to <code>cats</code>.
     *  @param count The total number of grouped data items to return.
     *  @param cats The categories to use for grouping data.
     *  @return An array of edge counts, sorted by descending count.
     */
    InstanceQueryViewDataObject.EdgeCount[] getRfrDescriptions(int count, Categories cats) {
        synchronized(mIA.getSessionLock()) {
            return groupedEdgeDescriptions(count, cats, mIA.graph().getRfrs(mSampleInstance), true);
        }
    }

    private Set<Edge.Detail> toEdgeTypes(List<RefTypeIndex> refTypes) {
        Set<Edge.Detail> edges = new HashSet<Edge.Detail>(refTypes.size());
        for (final RefTypeIndex refType : refTypes) {
            edges.add(new Edge.Detail() {
                public EdgeType getType() { return EdgeType.get(refType.mType); }
                public int getIndex() { return refType.mIndex; }
                public String getDescription() { return "N/A"; }
                public int getCount() { return 1; }
            });
        }
        return edges;
    }

    public boolean equals(Object o) {
        if (o == null || (! (o instanceof Shape)))
            return false;
        Shape shape = (Shape) o;

        if (shape == this)
            return true;
        // Class id, refs, rfrs and use case decide equality, so distinct instances with the same
        // structure give equal shapes.
        if (shape.getNodeType() != getNodeType())
            return false;
        if (!mRefs.equals(shape.mRefs))
            return false;
        if (!mRfrs.equals(shape.mRfrs))
            return false;
        if (mUseCase != shape.mUseCase)
            return false;
        // This holds because the hash is built from exactly the fields compared above.
        assert (mHashCode == shape.mHashCode);
        return true;
    }

    public int hashCode() {
        return mHashCode;
    }

    /**
     * Ordered by edge kind, then index, then class id; compareTo returns 0 exactly when equals is
     * true.
     */
    private static class RefTypeIndex implements Comparable<RefTypeIndex> {
        private final long mID;
        private final int mType;
        private final int mIndex;

        RefTypeIndex(long id, int type, int index) {
            mID = id;
            mType = type;
            mIndex = index;
        }

        long getID() { return mID; }
        /**
         * The int fields are widened to long here.
         */
        long getType() { return mType; }
        long getIndex() { return mIndex; }

        public int compareTo(RefTypeIndex other) {
            if (mType < other.mType) {
                return -1;
            } else if (mType > other.mType) {
                return 1;
            }

            if (mIndex < other.mIndex) {
                return -1;
            } else if (mIndex > other.mIndex) {
                return 1;
            }

            if (mID < other.mID) {
                return -1;
            } else if (mID > other.mID) {
                return 1;
            }

            return 0;
        }

        public int hashCode() {
            int hash = Hashing.oneAtATime(mID);
            hash = Hashing.oneAtATime(hash + mType);
            hash = Hashing.oneAtATime(hash + mIndex);
            return hash;
        }

        public boolean equals(Object o) {
            if (o == null || (! (o instanceof RefTypeIndex)))
                return false;
            RefTypeIndex r = (RefTypeIndex) o;
            return mID == r.mID
                    && mType == r.mType
                    && mIndex == r.mIndex;
        }
    }
}
