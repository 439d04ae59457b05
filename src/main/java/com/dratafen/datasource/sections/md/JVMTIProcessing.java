/*
 * Builds heap graph sections for drataFenMD from a JVMTI heap dump by walking the whole dump
 * several times, each walk feeding a listener with heap roots, stack roots and object references.
 * firstPass must run first: it maps each id to a record offset and counts records.
 * writeHeapGraphMap uses that map to tally reference and referrer counts per id, writes them into
 * the graph map and then drops the offset map. writeRefs must run before writeRfrs, because it
 * assigns each record its block offsets and finds the largest counts that both use; each of them
 * walks the dump once per CHUNK_SIZE window of its output section.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.datasource.util.compactcollections.CompactLongArray;
import com.dratafen.datasource.util.compactcollections.JPLongLongHashMap;

import gnu.trove.TLongObjectHashMap;

/**
 * <p/>
 * Takes a JVMTIHeapDump and produces heap graph structures for drataFenMD
 * <p/>
 * References and referrers are written in chunks of HeapGraphBuilder.CHUNK_SIZE.
 */
class JVMTIProcessing {

    //
    // number of collected edge counts after which they are flushed
    // into the heap graph map
    //
    private static final long SPILL = HeapGraphBuilder.CHUNK_SIZE / 24;

    static {
        // With CHUNK_SIZE below 24 the division yields zero, which would make writeHeapGraphMap
        // flush after every callback; this is only checked when assertions are enabled.
        assert SPILL > 0 && SPILL <= Integer.MAX_VALUE
                : "Invalid constant declarations: " + HeapGraphBuilder.CHUNK_SIZE;
    }

    /**
     * Dump walked by every pass.
     */
    private final JVMTIHeapDump_1 mHeap;
    /**
     * Optional progress sink; when null, all progress bookkeeping is skipped.
     */
    private final TaskUpdate mTask;

    /**
     * Number of listener callbacks between two progress updates.
     */
    private int mChunk;
    /**
     * Passes counted in the estimate besides the per-chunk walks; firstPass lowers it so a later
     * re-estimate counts one fewer.
     */
    private int mPasses = 4;
    /**
     * Callbacks seen since the estimates were last set.
     */
    private long mCount;
    /**
     * Maps ids to record offsets; filled by firstPass and released at the end of
     * writeHeapGraphMap.
     */
    private JPLongLongHashMap mOffsetMap;
    /**
     * Counts every callback of firstPass, including records that were skipped.
     */
    private long mTotalRecords;
    /**
     * Counts only the edges that firstPass kept.
     */
    private long mTotalRefCount;

    JVMTIProcessing(JVMTIHeapDump_1 heap, TaskUpdate task,
                    long estRecords,
                    long estRefsSize,
                    long estRfrsSize,
                    long largestIDHint) {
        mHeap = heap;
        mTask = task;
        if (mTask != null) {
            // Estimates divide by the task's expected updates, so they are only computed when a
            // task exists.
            setTaskEstimates(estRecords, estRefsSize, estRfrsSize);
        }
        mLargestIDHint = largestIDHint;
    }

    void setTaskEstimates(long records, long refsSize, long rfrsSize) {
        if (mTask != null) {
            // Example: with mPasses 4, refsSize of 3 chunks, rfrsSize of 2 chunks and 1000
            // records, this is (4+3+2)*1000 = 9000 callbacks; with 100 expected updates, mChunk =
            // 90+1 = 91. The +1 keeps mChunk at least 1, so the modulo in updateTask never divides
            // by zero.
            long count = ((mPasses + (refsSize / HeapGraphBuilder.CHUNK_SIZE) +
                    (rfrsSize / HeapGraphBuilder.CHUNK_SIZE)) *
                    records);
            mChunk = (int) (count / mTask.getExpectedUpdates()) + 1;
            mCount = 0;
        }
    }

    private void updateTask() {
        if (mTask != null) {
            // The pre-increment means an update fires on callback mChunk, 2*mChunk and so on, not
            // on the first one.
            if ((++mCount % mChunk) == 0) {
                mTask.update();
                // Gives other threads a turn during long walks.
                Thread.yield();
            }
        }
    }

    /**
     * Upper bound for ids; it sizes the key mask and the initial capacity of the offset map.
     */
    private long mLargestIDHint;

    /**
     * Walks the heap dump and stores the record offset for each id.
     */
    void firstPass() {
        // Key and value masks come from the largest id and the section size, so the compact arrays
        // hold only as many bits as those values need.
        long keyMask = CompactLongArray.getMaskFromMaxValue(mLargestIDHint);
        long sectionSize = mHeap.getSectionSize();
        long valueMask = CompactLongArray.getMaskFromMaxValue(sectionSize);

        // Capacity is 1.34 times the expected id count, capped at 45,000,000 ids; e.g. a hint of
        // 1,000,000 gives 1,340,000.
        int initialSize = (int) (1.34 * Math.min(mLargestIDHint, 45000000));
        mOffsetMap = new JPLongLongHashMap(
                new CompactLongArray(initialSize, keyMask),
                new CompactLongArray(initialSize, valueMask)
        );
        mHeap.walkDump(new JVMTIHeapDumpListener() {
            public void heapRoot(long offset, byte fileKind, long id, long ref, long refClass, long size) {
                // For roots, both the root id and the referenced object are mapped to this
                // record's offset.
                if (ref != 0 && id != 0) {
                    mOffsetMap.put(ref, offset);
                    mOffsetMap.put(id, offset);
                    mTotalRefCount++;
                }
                mTotalRecords++;
                updateTask();
            }

            public void stackRoot(long offset, byte fileKind, long id, long ref, long refClass, long size,
                                  long threadID, int stackDepth, long methodID) {
                if (ref != 0 && id != 0) {
                    mOffsetMap.put(ref, offset);
                    mOffsetMap.put(id, offset);
                    mTotalRefCount++;
                }
                mTotalRecords++;
                updateTask();
            }

            public void objectRef(long offset, byte fileKind, long ref, long refClass, long size, long rfr, int rfrIndex) {
                // Records of fileKind 1 are skipped in every pass, so their edges never reach the
                // map, the counts or the blocks.
                if (ref != 0 && (rfr != 0) && (fileKind != 1)) {
                    mOffsetMap.put(ref, offset);
                    mTotalRefCount++;
                }
                mTotalRecords++;
                updateTask();
            }
        });
        // Lowers the fixed-pass count now that this walk is done.
        --mPasses;
    }

    /**
     * Counts distinct keys, unlike getTotalRecords; mOffsetMap is null after writeHeapGraphMap, so
     * call this before that pass.
     */
    long getNumRecords() {
        return mOffsetMap.size();
    }

    long getTotalRecords() {
        return mTotalRecords;
    }

    /**
     * Edge-counting pass.
     * - walks heap dump
     * - collects reference and referrer counts per id
     * - when SPILL is reached, updates the heap graph map and starts over
     */
    void writeHeapGraphMap(final WritableSection section) {
        // Collects pending counts per id between flushes.
        final TLongObjectHashMap<HeapGraphMap_2.EdgeCounts> edgeCounts =
                new TLongObjectHashMap<HeapGraphMap_2.EdgeCounts>(Hashing.longHashingStrategy());
        mHeap.walkDump(new JVMTIHeapDumpListener() {
            private void increment(long referrer, long referenced) {
                // An edge whose referrer has no offset is ignored entirely; the referenced id is
                // only checked by the assertion.
                if (mOffsetMap.containsKey(referrer)) {
                    HeapGraphMap_2.EdgeCounts counts = edgeCounts.get(referrer);
                    if (counts == null) {
                        counts = new HeapGraphMap_2.EdgeCounts(referrer);
                        edgeCounts.put(referrer, counts);
                    }
                    counts.incRef();

                    assert mOffsetMap.containsKey(referenced)
                            : "Expected referenced instance " + Long.toHexString(referenced);
                    counts = edgeCounts.get(referenced);
                    if (counts == null) {
                        counts = new HeapGraphMap_2.EdgeCounts(referenced);
                        edgeCounts.put(referenced, counts);
                    }
                    counts.incRfr();
                }
                // Checked on every call, even when nothing was added; after a flush the map starts
                // empty, so one id can appear in several flushes, each holding only the counts
                // gathered since the previous one.
                if (edgeCounts.size() >= SPILL) {
                    HeapGraphMap_2.updateHash(section, mOffsetMap,
                            edgeCounts.getValues(new HeapGraphMap_2.EdgeCounts[edgeCounts.size()]));
                    edgeCounts.clear();
                }
            }

            public void heapRoot(long offset, byte fileKind, long id, long ref, long refClass, long size) {
                if (ref != 0 && id != 0) {
                    // For roots, the root id acts as the referrer.
                    increment(id, ref);
                }
                updateTask();
            }

            public void stackRoot(long offset, byte fileKind, long id, long ref, long refClass, long size,
                                  long threadID, int stackDepth, long methodID) {
                if (ref != 0 && id != 0) {
                    increment(id, ref);
                }
                updateTask();
            }

            public void objectRef(long offset, byte fileKind, long ref, long refClass, long size, long rfr, int rfrIndex) {
                if ((ref != 0) && (rfr != 0) && (fileKind != 1)) {
                    // For object records, rfr is the referrer and ref the referenced object.
                    increment(rfr, ref);
                }
                updateTask();
            }
        });
        // Flushes whatever remains below SPILL after the walk ends.
        HeapGraphMap_2.updateHash(section, mOffsetMap,
                edgeCounts.getValues(new HeapGraphMap_2.EdgeCounts[edgeCounts.size()]));
        edgeCounts.clear();
        mOffsetMap = null;
    }

    private int mMaxRefCount, mMaxRfrCount;

    /**
     * Example: records with ref counts 2 and 3 get ref offsets 4 and 4+26 = 30, and the next one
     * gets 30+39 = 69. Records with count 0 or id 0 get no offset.
     */
    private void setRefRfrOffsets(HeapGraphMap_2 map) {
        // assigns each record its ref and rfr block offsets, 13 bytes per edge
        long refOffset = 4;
        long rfrOffset = 4;

        map.toFirstRecord();
        while (map.hasNextRecord()) {
            map.nextRecord();
            if (map.getDrataFenID() != 0) {
                int count = map.getRefCount();
                if (count != 0) {
                    if (count > mMaxRefCount) {
                        mMaxRefCount = count;
                    }
                    map.setRefOffset(refOffset);
                    refOffset += (count * 13);
                }
                count = map.getRfrCount();
                if (count != 0) {
                    if (count > mMaxRfrCount) {
                        mMaxRfrCount = count;
                    }
                    map.setRfrOffset(rfrOffset);
                    rfrOffset += (count * 13);
                }
            }
        }
    }

    long getRefCount() {
        return mTotalRefCount;
    }

    private long mMin;
    private long mMax;

    /**
     * Offset 0 means no block was assigned; only offsets in the current window [mMin, mMax) are
     * written.
     */
    private boolean inRange(long offset) {
        return ((offset != 0) && (mMin <= offset) && (offset < mMax));
    }

    void writeRefs(WritableSection section, final HeapGraphMap_2 map) {
        setRefRfrOffsets(map);
        // Starting one chunk below zero makes the first loop iteration set the window to [0,
        // CHUNK_SIZE).
        mMin = -HeapGraphBuilder.CHUNK_SIZE;
        mMax = 0;
        // Each window costs one full dump walk; a section 2.5 chunks long takes three walks, and
        // only the window starting at 0 writes the header.
        while (mMax < section.size()) {
            mMin = mMax;
            mMax += HeapGraphBuilder.CHUNK_SIZE;

            final HeapRefs_1.Chunk chunk = new HeapRefs_1.Chunk(mMin, (int) HeapGraphBuilder.CHUNK_SIZE, mMaxRefCount);
            if (mMin == 0) {
                chunk.header();
            }
            mHeap.walkDump(new JVMTIHeapDumpListener() {
                public void heapRoot(long offset, byte fileKind, long id, long ref, long refClass, long size) {
                    if (ref != 0 && id != 0) {
                        assert map.contains(id);
                        assert map.contains(ref);
                        long refOffset = map.getRefOffset(id);
                        if (inRange(refOffset)) {
                            // Root edges are stored with kind 27 and index 0.
                            chunk.add(refOffset, (byte) 27, 0, ref);
                        }
                    }
                    updateTask();
                }

                public void stackRoot(long offset, byte fileKind, long id, long ref, long refClass, long size,
                                      long threadID, int stackDepth, long methodID) {
                    if (ref != 0 && id != 0) {
                        assert map.contains(id);
                        assert map.contains(ref);
                        long refOffset = map.getRefOffset(id);
                        if (inRange(refOffset)) {
                            chunk.add(refOffset, (byte) 27, 0, ref);
                        }
                    }
                    updateTask();
                }

                public void objectRef(long offset, byte fileKind, long ref, long refClass, long size, long rfr, int rfrIndex) {
                    if ((ref != 0) && (rfr != 0) && (fileKind != 1)) {
                        // Object edges look up the offset by referrer key and are dropped when the
                        // referenced id is not in the map.
                        long refOffset = map.getRefOffsetForKey(rfr);
                        if (inRange(refOffset) && map.contains(ref)) {
                            chunk.add(refOffset, fileKind, rfrIndex, ref);
                        }
                    }
                    updateTask();
                }
            });
            // Writes this window's part of the section before the next window starts.
            chunk.spill(section);
        }
    }

    /**
     * Sizes chunks by mMaxRfrCount, which writeRefs computes, so this must run after writeRefs on
     * the same instance.
     */
    void writeRfrs(WritableSection section, final HeapGraphMap_2 map) {
        mMin = -HeapGraphBuilder.CHUNK_SIZE;
        mMax = 0;
        while (mMax < section.size()) {
            mMin = mMax;
            mMax += HeapGraphBuilder.CHUNK_SIZE;

            final HeapRfrs_2.Chunk chunk = new HeapRfrs_2.Chunk(mMin, (int) HeapGraphBuilder.CHUNK_SIZE, mMaxRfrCount);
            if (mMin == 0) {
                chunk.header();
            }

            mHeap.walkDump(new JVMTIHeapDumpListener() {
                public void heapRoot(long offset, byte fileKind, long id, long ref, long refClass, long size) {
                    if (ref != 0 && id != 0) {
                        // Mirrors writeRefs: the block of the referenced object receives the
                        // referrer id.
                        long rfrOffset = map.getRfrOffset(ref);
                        if (inRange(rfrOffset)) {
                            chunk.add(rfrOffset, (byte) 27, 0, id);
                        }
                    }
                    updateTask();
                }

                public void stackRoot(long offset, byte fileKind, long id, long ref, long refClass, long size,
                                      long threadID, int stackDepth, long methodID) {
                    if (ref != 0 && id != 0) {
                        long rfrOffset = map.getRfrOffset(ref);
                        if (inRange(rfrOffset)) {
                            chunk.add(rfrOffset, (byte) 27, 0, id);
                        }
                    }
                    updateTask();
                }

                public void objectRef(long offset, byte fileKind, long ref, long refClass, long size, long rfr, int rfrIndex) {
                    if ((ref != 0) && (rfr != 0) && (fileKind != 1)) {
                        long rfrOffset = map.getRfrOffsetForKey(ref);
                        if (inRange(rfrOffset) && map.contains(rfr)) {
                            chunk.add(rfrOffset, fileKind, rfrIndex, rfr);
                        }
                    }
                    updateTask();
                }
            });
            chunk.spill(section);
        }
    }
}
