/*
 * Builds the id map and a reverse-reference section from a heap record section in three ordered
 * steps. firstPass walks every record once and writes each id, with its record offset, reference
 * offset and reference count, into the map section in batches. updateRfrInfo then counts the
 * references that point at each mapped id, zeroes references to ids missing from the map, and
 * gives each referenced id a slot range in the reference section. writeRfrs fills those slots one
 * window at a time, walking the whole dump again for each window. An optional task receives
 * progress updates throughout.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongIntHashMap;

import java.util.ArrayList;

class HeapRecordProcessing { 
    
    private final HeapRecords mHeap;
    private final TaskUpdate mTask;
    /**
     * Number of record callbacks between progress updates; set only when a task exists.
     */
    private int mChunk;

    /**
     * Create a new processor for record processing.
     * @param heap the heap iterator
     * @param task the task to report progress to; if null, no updates will be sent.
     * @param estRfrsSize the estimated size of the reference section.
     */
    HeapRecordProcessing(HeapRecords heap, TaskUpdate task,  final long estRfrsSize) { 
        mHeap = heap;
        mTask = task;
        if(mTask != null) { 
            mPasses = 3;
            setTaskEstimates(estRfrsSize);
        }
    }

    private int mPasses = 3;
    /**
     * Callbacks counted since the estimate was set.
     */
    private long mCount;
    private long mTotalRefCount;
    /**
     * Half-open window [mMin, mMax) of reference-section offsets that writeRfrs fills on its
     * current walk.
     */
    private long mMin;
    private long mMax;
    
    /**
     * Get the total number of references in the reference section.  Only
     * valid after the first pass.
     * @return the total number of references in the reference section.
     */
    long getRefCount() { 
        return mTotalRefCount;
    }

    /**
     * Get the number of records.
     */
    long getNumRecords() { 
        return mHeap.getRecordCount();
    }

    void setTaskEstimates(long rfrsSize) { 
        if(mTask != null) { 
            int passes = 2 + (int) (rfrsSize / HeapGraphBuilder.CHUNK_SIZE);
            long count = mHeap.getRecordCount() * mPasses;
            // The +1 keeps the modulo divisor in updateTask above zero. Example: 1000 records over
            // 3 passes with 100 expected updates gives 3000 / 100 + 1 = 31, so the task is updated
            // on every 31st callback.
            mChunk = (int) (count / mTask.getExpectedUpdates()) + 1;
            mCount = 0;
        }
    }

    private void updateTask() { 
        if(mTask != null) { 
            ++mCount;
            if(mCount % mChunk == 0) { 
                mTask.update();
                // Yields after each update so that other threads can run.
                Thread.yield();
            }
        }
    }

    /*
     * Does the offset fall in the current range?
     */
    private boolean inRange(final long offset) { 
        return mMin <= offset && offset < mMax;
    }

    /**
     * Number of map entries collected before each flush to the map section. The static assert
     * checks that it fits the int capacity cast used for the batch list.
     */
    private static final long SPILL = HeapGraphBuilder.CHUNK_SIZE / 36;
    static { 
        assert SPILL <= Integer.MAX_VALUE: "Invalid constant declarations: " + HeapGraphBuilder.CHUNK_SIZE;
    }
    

    /**
     * Largest id seen during firstPass.
     */
    private long mMaxID = 0;
    void firstPass(final WritableSection mapSection) { 
        final ArrayList<HeapGraphMap_2.MapEntry> mapEntries = new ArrayList<HeapGraphMap_2.MapEntry>((int) SPILL);
        mHeap.walkDump(new HeapRecordListener() {

            private void update(final long rfr, final long offset, final long refOffset, final int refCount) {
                // Roots count as one reference each and objects as their own reference count; the
                // sum is what getRefCount returns.
                mTotalRefCount += refCount;
                if(rfr > mMaxID) { 
                    mMaxID = rfr;
                }
                mapEntries.add(new HeapGraphMap_2.MapEntry(rfr, offset, refOffset, refCount));
                // Flushes each full batch, so memory holds at most SPILL entries.
                if(mapEntries.size() == SPILL) { 
                    HeapGraphMap_2.updateHash(mapSection, mapEntries);
                    mapEntries.clear();
                }
                updateTask();
            }
                
            public void heapRootRef(long offset, long rfr, long refsOffset) {
                update(rfr, offset, refsOffset, 1);
            }

            public void stackRootRef(long offset, long rfr, long traceOffset, long refsOffset) {
                update(rfr, offset, refsOffset, 1);
            }

            public void objectRef(long offset, long rfr, long rfrClass, long rfrsize, long refsOffset, int refCount) {
                update(rfr, offset, refsOffset, refCount);
            }
        });
        // Flushes the last partial batch.
        HeapGraphMap_2.updateHash(mapSection, mapEntries);
        mapEntries.clear();
        // One of the three progress passes is done.
        --mPasses;
    }

    /**
     * Update the id map with the reference counts and reference section offset
     * from this chunk of the heap.
     */
    private int mMaxRfrCount = 0;
    /**
     * Needs the map built by firstPass. It walks every record's references. A target found in the
     * map has its incoming count raised. A target not in the map is overwritten with zero in the
     * record section, so writeRfrs skips it.
     */
    void updateRfrInfo(final HeapGraphMap_2 map) { 

        final TLongIntHashMap rfrCounts = new TLongIntHashMap((int) mHeap.getRecordCount(), Hashing.longHashingStrategy());

        mHeap.walkDump(new HeapRecordListener() {

            private void update(final long rfr, final long refsOffset, final int refCount) {
                assert map.contains(rfr);
                mHeap.toRefs(rfr, refsOffset, refCount);
                while(mHeap.hasNextRef()) {
                    long ref = mHeap.nextRef();
                    if(map.contains(ref)) { 
                        // increment returns false when the key is absent, so the first reference
                        // to a target stores 1.
                        if(!rfrCounts.increment(ref)) { 
                            rfrCounts.put(ref, 1);
                        }
                    } else { 
                        // Zeroes, in place, the target of the entry that nextRef just read.
                        mHeap.setRefToZero();
                    }
                }
                updateTask();
            }

            public void heapRootRef(long offset, long rfr, long refsOffset) {
                update(rfr, refsOffset, 1);
            }

            public void stackRootRef(long offset, long rfr, long traceOffset, long refsOffset) {
                update(rfr, refsOffset, 1);
            }

            public void objectRef(long offset, long rfr, long rfrClass, long rfrsize, long refsOffset, int refCount) {
                update(rfr, refsOffset, refCount);
            }
        });

        // Slots start at offset 4, and each incoming reference takes 13 bytes. Example: ids with
        // counts 2 and 5 get offsets 4 and 30, and the next id starts at 95. Ids with no incoming
        // references get no slot.
        long offset = 4;
        map.toFirstRecord();
        while(map.hasNextRecord()) { 
            map.nextRecord();
            long id = map.getDrataFenID();
            if(id != 0) { 
                int count = rfrCounts.get(id);
                // The largest count sizes every chunk in writeRfrs.
                if(count > mMaxRfrCount) { 
                    mMaxRfrCount = count;
                }
                if(count != 0) { 
                    map.setRfrCount(count);
                    map.setRfrOffset(offset);
                    offset += count * 13;
                }
            }
        }
    }

    /**
     * Actually write the references for each object to the reference section.
     */
    void writeRfrs(WritableSection section, final HeapGraphMap_2 map) { 
        // Starts one window below zero, so the first loop step yields [0, CHUNK_SIZE). Example: a
        // section of 2.5 chunks gives the windows [0,C), [C,2C) and [2C,3C), and each window costs
        // a full walk of the dump.
        mMin = -HeapGraphBuilder.CHUNK_SIZE;
        mMax = 0;

        while(mMax < section.size()) { 
            mMin = mMax;
            mMax += HeapGraphBuilder.CHUNK_SIZE;
            final HeapRfrs_2.Chunk chunk = new HeapRfrs_2.Chunk(mMin, (int) HeapGraphBuilder.CHUNK_SIZE, mMaxRfrCount);
            // Only the first window writes the section header.
            if(mMin == 0) { 
                chunk.header();
            }
            mHeap.walkDump(new HeapRecordListener() {

                private void update(final long rfr, final long refsOffset, final int refCount) {
                    mHeap.toRefs(rfr, refsOffset, refCount);
                    while(mHeap.hasNextRef()) { 
                        HeapEdge edge = mHeap.next(rfr);
                        // Skips the targets zeroed by updateRfrInfo, which have no slot in the
                        // map.
                        if(edge.to() != 0L) { 
                            long rfrOffset = map.getRfrOffsetForKey(edge.to());
                            // An edge is written only in the window that holds its target's slot,
                            // so the separate walks never write it twice.
                            if(inRange(rfrOffset)) { 
                                chunk.add(rfrOffset, edge.getKind(), edge.getIndex(), rfr);
                            }
                        }
                    }
                    updateTask();
                }


                public void heapRootRef(long offset, long rfr, long refsOffset) {
                    update(rfr, refsOffset, 1);
                }
                
                public void stackRootRef(long offset, long rfr, long traceOffset, long refsOffset) {
                    update(rfr, refsOffset, 1);
                }

                public void objectRef(long offset, long rfr, long rfrClass, long rfrsize, long refsOffset, int refCount) {
                    update(rfr, refsOffset, refCount);
                }
            });
            // Writes the filled window out before the next window starts.
            chunk.spill(section);
        }
    }
}
