/*
 * Fills a heap graph in fixed-size windows of graph offsets by walking the whole JVMPI dump once
 * per window, passing itself to walkDump as the receiver of the record callbacks below. Each
 * callback resolves dump IDs to DrataFenIDs, maps them to graph offsets through mMap, and writes
 * node type, class ID, size, references and referrers only for offsets inside the current window
 * [mCurrentMinOffset, mCurrentMaxOffset). Root callbacks draw a fresh root ID from the dump and
 * link the root node and its target in both directions. mClassInfo works as a shared cursor, so
 * toClassRecord must run before class fields are read.
 */
package com.dratafen.datasource.sections.md;

import gnu.trove.TLongArrayList;

class ChunkGraphFiller extends GraphFiller {

    /**
     * Inclusive lower bound of the window being filled; it starts at 8 and only grows, so offset
     * 0, which the code treats as unresolved, never passes checkOffset.
     */
    private long mCurrentMinOffset;
    /**
     * Exclusive upper bound, always mCurrentMinOffset + chunkSize.
     */
    private long mCurrentMaxOffset;

    ChunkGraphFiller(HeapGraphMap_2 map, ClassInfo classInfo, JVMPIHeapDump_1 jvmpiDump, JVMPIObjectMap_1 objectMap,
            JVMPIClassMap_1 classMap, HeapGraph_1 heapGraph, long chunkSize) {

        super(map, classInfo, jvmpiDump, objectMap, classMap, heapGraph);
        final long graphSize = heapGraph.getGraphSize();

        boolean firstPass = true;

        // Walk the whole dump once per chunk of the graph
        do {
            // Windows tile the graph from offset 8: with chunkSize 40 and graphSize 100 the passes
            // cover [8,48), [48,88) and [88,128), stopping once the upper bound reaches graphSize;
            // the window only advances when chunkSize is positive.
            mCurrentMinOffset = firstPass ? 8 : mCurrentMinOffset + chunkSize;
            mCurrentMaxOffset = mCurrentMinOffset + chunkSize;
            firstPass = false;
            // Every pass rereads the entire dump and the callbacks drop writes outside the window,
            // so the number of dump walks equals the number of windows.
            mJvmpiDump.walkDump(this);
        } while (mCurrentMaxOffset < graphSize);

    }

    // True if the offset lies inside the chunk currently being filled
    private boolean checkOffset(long offset) {
        return (offset >= mCurrentMinOffset && offset < mCurrentMaxOffset);
    }

    /**
     * Translates each nonzero entry of refs in place from a dump ID to a graph offset (0 if
     * unresolved) and records rfrOffset as a referrer of targets inside the window. It runs even
     * when rfrOffset lies outside the window, because a target in this chunk may be referenced
     * from another chunk; callers then hand the same list to setReferences, so this must run
     * first.
     */
    private void setReferrers(long rfrOffset, TLongArrayList refs) {
        final int length = refs.size();
        for (int i = 0; i < length; i++) {
            long ref = refs.get(i);
            if (ref != 0) {
                ref = resolveDrataFenID(ref);
                if (ref != 0) {
                    ref = mMap.getOffsetIfKnown(ref);
                    if (ref != 0 && checkOffset(ref)) {
                        mGraph.addReferrer(ref, rfrOffset);
                    }
                }
                // Written back outside the window test so the list holds offsets on every pass; an
                // ID mapping to offset 200 is stored as 200 even during the [8,48) pass.
                refs.set(i, ref);
            }
        }
    }

    @Override
    public void offsetNotifier(long offset) {

    }

    @Override
    public void unknown(long jvmpiID) {
        // Root callbacks share one pattern: the root node, at the offset of a newly drawn root ID,
        // gets a type code and a reference to the target record, and the target gets the root as a
        // referrer; each side is written only in the pass whose window holds it.
        jvmpiID = resolveDrataFenID(jvmpiID);
        // Drawn before any window test, so a root ID is consumed on every pass whichever chunk the
        // root lands in.
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 255);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void jniGlobal(long jvmpiID, long jniGlobalRef) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 1);
            // This root's class-ID slot holds jniGlobalRef rather than a class ID.
            mGraph.setClassDrataFenID(rootOffset, jniGlobalRef);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void jniLocal(long jvmpiID, long threadID, int frameNum) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 2);
            // The thread ID goes in the class-ID slot and the frame number in the instance-size
            // slot.
            mGraph.setClassDrataFenID(rootOffset, threadID);
            mGraph.setInstanceSize(rootOffset, frameNum);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void javaFrame(long jvmpiID, long threadID, int frameNum) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 3);
            // Same slot use as jniLocal, differing only in type code 3.
            mGraph.setClassDrataFenID(rootOffset, threadID);
            mGraph.setInstanceSize(rootOffset, frameNum);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void nativeStack(long jvmpiID, long threadID) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 4);
            // Only the thread ID is stored; this root carries no frame number.
            mGraph.setClassDrataFenID(rootOffset, threadID);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void stickyClass(long jvmpiID) {
        // Unlike the other roots, jvmpiID is not resolved but looked up as a class through
        // getClassInfoOffset, and the root points at that class's own record offset.
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long dratafenClassOffset = getClassInfoOffset(jvmpiID);
        // Positions the shared class cursor; the following getClassDrataFenID reads from this
        // record.
        mClassInfo.toClassRecord(dratafenClassOffset);
        final long classDrataFenID = mClassInfo.getClassDrataFenID();
        final long classRecordOffset = mMap.getOffsetIfKnown(classDrataFenID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 5);
            mGraph.setClassDrataFenID(rootOffset, classDrataFenID);
            mGraph.setReference(rootOffset, classRecordOffset);
        }

        if (checkOffset(classRecordOffset)) {
            mGraph.addReferrer(classRecordOffset, rootOffset);
        }

    }

    @Override
    public void threadBlock(long jvmpiID, long threadID) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 6);
            mGraph.setClassDrataFenID(rootOffset, threadID);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void monitorUsed(long jvmpiID) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long rootID = mJvmpiDump.nextAvailableDrataFenID();
        final long rootOffset = mMap.getOffsetIfKnown(rootID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 7);
            mGraph.setReference(rootOffset, recordOffset);
        }

        if (checkOffset(recordOffset)) {
            mGraph.addReferrer(recordOffset, rootOffset);
        }

    }

    @Override
    public void classDump(long jvmpiClassID, long jvmpiSuperClassID, TLongArrayList interfaces,
            TLongArrayList constantPool, long classLoaderObjID, long signersObjID, long protectionDomainObjID,
            long stringObjForClassName, long instanceSize, TLongArrayList refs) {
        // The class node's offset comes from the DrataFenID held in the class info record, not
        // from jvmpiClassID directly.
        final long dratafenClassOffset = getClassInfoOffset(jvmpiClassID);
        mClassInfo.toClassRecord(dratafenClassOffset);
        final long classDrataFenID = mClassInfo.getClassDrataFenID();

        final long rootOffset = mMap.getOffsetIfKnown(classDrataFenID);

        // Runs before the window test so targets in this chunk learn of a class node lying in
        // another chunk; afterwards refs holds offsets for setReferences.
        setReferrers(rootOffset, refs);

        if (checkOffset(rootOffset)) {
            mGraph.setType(rootOffset, 32);
            mGraph.setClassDrataFenID(rootOffset, classDrataFenID);
            mGraph.setReferences(rootOffset, refs);
        }

    }

    @Override
    public void instanceDump(long jvmpiID, long jvmpiClassID, TLongArrayList refs) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        setReferrers(recordOffset, refs);

        if (checkOffset(recordOffset)) {
            // The class lookup happens only when the instance is in the window, so passes that
            // write nothing for it leave the cursor alone.
            final long classOffset = getClassInfoOffset(jvmpiClassID);
            mClassInfo.toClassRecord(classOffset);

            final long classDrataFenID = mClassInfo.getClassDrataFenID();
            // Instance size comes from the class record and is narrowed to int.
            final int instanceSize = (int) mClassInfo.getClassInstanceSize();

            mGraph.setType(recordOffset, 33);
            mGraph.setClassDrataFenID(recordOffset, classDrataFenID);
            mGraph.setInstanceSize(recordOffset, instanceSize);

            mGraph.setReferences(recordOffset, refs);
        }
    }

    @Override
    public void objArrayDump(long jvmpiID, long jvmpiClassID, TLongArrayList refs) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        setReferrers(recordOffset, refs);

        if (checkOffset(recordOffset)) {
            final long classOffset = getClassInfoOffset(jvmpiClassID);

            long classDrataFenID;
            // An unresolved class offset (0) gives class ID 0 without moving the cursor, so no
            // unrelated class record is read.
            if (classOffset == 0) {
                classDrataFenID = 0;
            } else {
                mClassInfo.toClassRecord(classOffset);
                classDrataFenID = mClassInfo.getClassDrataFenID();
            }

            mGraph.setType(recordOffset, 34);
            mGraph.setClassDrataFenID(recordOffset, classDrataFenID);
            // Size is ID width times slot count, zero entries included: with 8-byte IDs and 10
            // slots it is 80.
            mGraph.setInstanceSize(recordOffset, mJvmpiDump.getIDSize() * refs.size());

            mGraph.setReferences(recordOffset, refs);
        }
    }

    @Override
    public void booleanArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            // Primitive array callbacks store the element count, not a byte size, under a per-type
            // code; they have no references, so no referrers are touched.
            mGraph.setType(recordOffset, 36);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

    @Override
    public void byteArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            mGraph.setType(recordOffset, 37);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

    @Override
    public void charArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            mGraph.setType(recordOffset, 38);
            mGraph.setInstanceSize(recordOffset, numElements);
        }
    }

    @Override
    public void shortArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            mGraph.setType(recordOffset, 39);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

    @Override
    public void intArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            mGraph.setType(recordOffset, 40);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

    @Override
    public void longArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            mGraph.setType(recordOffset, 41);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

    @Override
    public void floatArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            mGraph.setType(recordOffset, 48);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

    @Override
    public void doubleArrayDump(long jvmpiID, int numElements) {
        jvmpiID = resolveDrataFenID(jvmpiID);
        final long recordOffset = mMap.getOffsetIfKnown(jvmpiID);

        if (checkOffset(recordOffset)) {
            // As with the other primitive arrays, a 5-element double array records size 5.
            mGraph.setType(recordOffset, 49);
            mGraph.setInstanceSize(recordOffset, numElements);
        }

    }

}
