/*
 * Builds a heap graph section in stages from a heap dump and its object and class maps.
 * buildGraphIndex creates the indexer that supplies record counts and sizes.
 * writeHeapGraphRecordMap writes the ID-to-offset hash map and keeps it in mMap. writeHeapGraph
 * then lays out one skeleton record per indexed object, fills in edges with a single-pass or
 * chunked filler that reads mMap, marks strong reachability from roots, and clears referrers that
 * point at unreachable records. Calls must follow that order, and both size getters must run
 * before writeHeapGraph, because it drops the indexer.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.WritableSection;

import gnu.trove.TLongArrayList;

public class HeapGraphBuilder implements JVMPIConstants {

    private GraphIndexer mGraphIndexer;
    private HeapGraphMap_2 mMap;
    private HeapGraph_1 mGraph;
    private static final int DEFAULT_CHUNK_SIZE_MB = 64;

    public void buildGraphIndex(ClassInfo classInfo, JVMPIHeapDump_1 heapDump, JVMPIObjectMap_1 objectMap, JVMPIClassMap_1 classMap) {
        mGraphIndexer = new GraphIndexer(classInfo, heapDump, objectMap, classMap);
    }

    public long getHeapGraphRecordMapSize() {
        long recordCount = mGraphIndexer.getRecordCount();
        // The map length comes from the record count alone; HeapGraphMap_2 adds spare slots on top
        // of it.
        return HeapGraphMap_2.getSectionLength(recordCount);
    }

    public void writeHeapGraphRecordMap(WritableSection section) {
        // Offsets must be generated before writeHash reads them. The section is then wrapped so
        // that writeHeapGraph's filler can look records up through mMap.
        mGraphIndexer.generateOffsets();
        HeapGraphMap_2.writeHash(section, mGraphIndexer.getGeneratedOffsets());
        mMap = new HeapGraphMap_2(section);
    }

    public long getHeapGraphSize() {
        return mGraphIndexer.getHeapGraphSize();
    }

    /**
     * The property is read in megabytes with a default of 64, giving 64 × 1024 × 1024 = 67,108,864
     * bytes.
     */
    static final long CHUNK_SIZE =
            Long.getLong("dratafen.snapshot.aperture", 64) * 1024 * 1024;

    static {
        // This check runs only when assertions are enabled.
        assert CHUNK_SIZE < Integer.MAX_VALUE :
                "Chunk size too large: " + CHUNK_SIZE;
    }

    public void writeHeapGraph(
            WritableSection section,
            ClassInfo classInfo,
            JVMPIHeapDump_1 jvmpiDump,
            JVMPIObjectMap_1 objectMap,
            JVMPIClassMap_1 classMap) {
        mGraph = new HeapGraph_1(section);
        buildRecordSkeletons();
        // Sections smaller than 1.5 chunks (100,663,296 bytes at the default) are filled in one
        // pass, and larger ones in CHUNK_SIZE pieces. Setting the system property named after
        // SinglePassGraphFiller's class, to any value, forces a single pass.
        long chunkThreshold = CHUNK_SIZE + (CHUNK_SIZE >> 1);
        String singlePass = System.getProperty(SinglePassGraphFiller.class.getName());
        boolean forceSinglePass = singlePass != null;
        if (forceSinglePass || (section.size() < chunkThreshold)) {
            // The filler is constructed with everything it needs, and the instance is not kept.
            new SinglePassGraphFiller(mMap, classInfo, jvmpiDump, objectMap, classMap, mGraph);
        } else {
            new ChunkGraphFiller(mMap, classInfo, jvmpiDump, objectMap, classMap, mGraph, CHUNK_SIZE);
        }
        // Marking needs all edges in place, and cleanReferrers must follow it because it reads the
        // reachable flags.
        markRecordReachability();
        cleanReferrers();
    }

    /**
     * Inserts records minus ref/rfr offsets to prepare heap graph for writing
     * ref and rfr offsets.
     */
    private void buildRecordSkeletons() {
        mGraph.setRecordCount(mGraphIndexer.getRecordCount());
        long count = mGraphIndexer.getRecordCount();
        for (long recordIndex = 0; recordIndex < count; recordIndex++) {
            long dratafenID = mGraphIndexer.getDrataFenID(recordIndex);
            int refCount = mGraphIndexer.getRefCount(recordIndex);
            int rfrCount = mGraphIndexer.getRfrCount(recordIndex);
            // Only the ID and the edge counts are known at this point; the zero fields are left
            // for the filler to write.
            mGraph.writeRecordSkeleton(dratafenID, 0, 0, 0, refCount, rfrCount);
        }
        // Once the indexer is dropped, getHeapGraphRecordMapSize and getHeapGraphSize would throw
        // NullPointerException.
        mGraphIndexer = null;
    }

    /**
     * Marks each record strongly reachable from a root, and each root that
     * leads to such a record.
     */
    private void markRecordReachability() {
        mGraph.toFirstRecord();
        while (mGraph.hasNextRecord()) {
            mGraph.nextRecord();
            long offset = mGraph.getRecordOffset();
            // Only records with the listed type codes are treated as roots; records of every other
            // type are marked only through walks.
            switch (mGraph.getType(offset)) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 32:
                case 255: {
                    int refCount = mGraph.getRefCount(offset);
                    boolean isUseful = false;
                    for(int i=0; i<refCount; i++) {
                        long ref = mGraph.getRefOffset(offset, i);
                        if(ref != 0) {
                            // At root level a target is followed even if its type is 0. Weak
                            // targets are skipped only one level further down.
                            isUseful |= walkRootLevelStrongRefs(ref);
                        }
                    }
                    // A root is marked only if at least one of its references reached a record
                    // that has a non-zero class ID.
                    if (isUseful)
                        mGraph.markStronglyReachable(offset);
                }
                break;
            }
        }
    }

    /**
     * Returns true if the record was already marked or is marked now. Returns false, and marks
     * nothing, only when the record's class DrataFen ID is 0.
     */
    private boolean walkRootLevelStrongRefs(long offset) {
        if (mGraph.isStronglyReachable(offset)) return true;
        if (mGraph.getClassDrataFenID(offset) == 0L) return false;
        mGraph.markStronglyReachable(offset);
        int refCount = mGraph.getRefCount(offset);
        for (int i = 0; i < refCount; i++) {
            long ref = mGraph.getRefOffset(offset, i);
            if (ref == 0L) continue;
            if (mGraph.getType(ref) == 0) continue; // Ignore weak refs
            walkStrongReferences(ref);
        }
        return true;
    }

    private void walkStrongReferences(long offset) {
        // An explicit stack keeps long reference chains off the call stack. Each child is marked
        // as it is pushed, so no record is pushed twice.
        TLongArrayList stack = new TLongArrayList();
        mGraph.markStronglyReachable(offset);
        stack.add(offset);
        while (stack.size() != 0) {
            int count = mGraph.getRefCount(offset);
            for (int i = 0; i < count; i++) {
                long child = mGraph.getRefOffset(offset, i);
                if (child != 0L
                        && !mGraph.isStronglyReachable(child)
                        // Type == 0 => weak
                        && !(mGraph.getType(child) == 0)) {
                    mGraph.markStronglyReachable(child);
                    stack.add(child);
                }
            }
            // The start offset stays at the bottom while its children are processed. Popping it
            // last ends the loop, so it is not processed a second time. Example: a with children b
            // and c gives the stack [a,b,c], then c and b are processed, then a is popped and the
            // loop exits.
            offset = stack.remove(stack.size()-1);
        }
    }

    /**
     * Cleans the referrers of reachable records by clearing any referrer
     * offsets that point to unreachable records.
     */
    private void cleanReferrers() {
        mGraph.toFirstRecord();
        while (mGraph.hasNextRecord()) {
            mGraph.nextRecord();
            long offset = mGraph.getRecordOffset();
            // Referrer lists of unreachable records are left as written.
            if (mGraph.isReachable(offset)) {
                int rfrCount = mGraph.getRfrCount(offset);
                for (int i = 0; i < rfrCount; i++) {
                    long rfr = mGraph.getRfrOffset(offset, i);
                    if (rfr != 0L && !mGraph.isReachable(rfr)) {
                        mGraph.clearReferrer(offset, i);
                    }
                }
            }
        }
    }
}
