package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.AggregateSizeInfo;
import com.dratafen.datasource.sections.md.HeapEdge;
import com.dratafen.datasource.sections.md.HeapGraphInterface;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongLongHashMap;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Access to the heap graph of a snapshot. The graph is null when the
 * snapshot has no heap dump; every instance then has no edges.
 */
class GraphInspector {

    private static final long[] NO_IDS = new long[0];
    private static final HeapEdge[] NO_EDGES = new HeapEdge[0];

    private final HeapGraphInterface mGraph;

    GraphInspector(HeapGraphInterface graph) {
        mGraph = graph;
    }

    private boolean known(long id) {
        return mGraph != null && mGraph.reachable(id);
    }

    int getRefCount(long id) {
        return known(id) ? mGraph.getRefCount(id) : 0;
    }

    int getRfrCount(long id) {
        return known(id) ? mGraph.getRfrCount(id) : 0;
    }

    long[] getRefIDs(long id) {
        return known(id) ? mGraph.getRefIDs(id) : NO_IDS;
    }

    long[] getRfrIDs(long id) {
        return known(id) ? mGraph.getRfrIDs(id) : NO_IDS;
    }

    HeapEdge[] getRefs(long id) {
        return known(id) ? mGraph.getRefs(id) : NO_EDGES;
    }

    HeapEdge[] getRfrs(long id) {
        return known(id) ? mGraph.getRfrs(id) : NO_EDGES;
    }

    AggregateSizeInfo getSizeInfo(long[] ids, TaskUpdate updater) {
        if (mGraph == null) {
            return new AggregateSizeInfo(0, 0, 0, 0, 0, 0);
        }
        return mGraph.getCumulativeSizes(ids, updater);
    }

    /**
     * @return a new view of the referrers from which edges may be removed
     */
    ReferrerExplorer referrerExplorer() {
        return new ReferrerExplorer();
    }

    private static boolean isRoot(HeapEdge edge) {
        int kind = edge.getKind();
        return kind >= 0x15 && kind <= 0x1b;
    }

    /**
     * The referrers of the heap graph less the edges removed from this explorer.
     * Removed edges are kept as a set of referrer indexes.
     */
    class ReferrerExplorer {

        private final BitSet mRemoved;

        private ReferrerExplorer() {
            mRemoved = new BitSet(mGraph == null ? 0 : mGraph.getMaxRfrIndex());
        }

        int getRfrCount(long id) {
            if (mRemoved.isEmpty()) {
                return GraphInspector.this.getRfrCount(id);
            }
            return getRfrs(id).length;
        }

        HeapEdge[] getRfrs(long id) {
            HeapEdge[] rfrs = GraphInspector.this.getRfrs(id);
            if (mRemoved.isEmpty()) {
                return rfrs;
            }
            ArrayList<HeapEdge> kept = new ArrayList<HeapEdge>(rfrs.length);
            for (int i = 0; i < rfrs.length; i++) {
                if (!mRemoved.get(mGraph.getRfrIndex(id, i))) {
                    kept.add(rfrs[i]);
                }
            }
            return kept.toArray(new HeapEdge[kept.size()]);
        }

        void remove(HeapEdge rfr) {
            mRemoved.set(mGraph.getRfrIndex(rfr));
        }

        void restore(HeapEdge rfr) {
            mRemoved.clear(mGraph.getRfrIndex(rfr));
        }

        /**
         * Searches breadth-first over the remaining referrers for a root.
         * @return the instances from the given one up to the one a root holds,
         * or an empty array if no root holds the instance
         */
        long[] firstPathToRoot(long id) {
            TLongLongHashMap towardsStart = new TLongLongHashMap(Hashing.longHashingStrategy());
            TLongArrayList level = new TLongArrayList();
            towardsStart.put(id, id);
            level.add(id);

            while (level.size() > 0) {
                TLongArrayList next = new TLongArrayList();
                for (int i = 0; i < level.size(); i++) {
                    long current = level.get(i);
                    for (HeapEdge rfr : getRfrs(current)) {
                        if (isRoot(rfr)) {
                            return path(towardsStart, id, current);
                        }
                        if (!towardsStart.containsKey(rfr.from())) {
                            towardsStart.put(rfr.from(), current);
                            next.add(rfr.from());
                        }
                    }
                }
                level = next;
            }
            return NO_IDS;
        }

        private long[] path(TLongLongHashMap towardsStart, long start, long end) {
            TLongArrayList path = new TLongArrayList();
            for (long node = end; node != start; node = towardsStart.get(node)) {
                path.add(node);
            }
            path.add(start);
            path.reverse();
            return path.toNativeArray();
        }
    }
}
