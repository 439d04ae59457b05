package com.dratafen.datasource.sections.md;

import gnu.trove.TLongArrayList;

/**
 * This class is responsible for filling up the HeapGraph.  This SinglePassGraphFiller assumes that all of the records in the
 * HeapDump are ordered so that a single linear scan of all the records will create the entire heap.
 */
class SinglePassGraphFiller extends GraphFiller {
    /**
     * Constructor
     *
     * @param map            The Map that associates ids with rows in the HeapGraph.
     * @param classInfo      a ClassInfo instance used to parse <code>jvmpiClassMap</code>
     * @param jvmpiDump      The jvmpiDump to load from. It must have been constructed with <code>jvmpiClassMap</code>
     * @param jvmpiObjectMap The ObjectMap required to resolve pointers. It must be the same map that the
     *                       <code>jvmpiDump</code> was constructed with.
     * @param jvmpiClassMap  The ClassMap to load from.  It must be the same map that the <code>jvmpiDump</code> was
     *                       constructed with.
     * @param graph          The Graph to store this information in.
     */
    SinglePassGraphFiller(HeapGraphMap_2 map, ClassInfo classInfo, JVMPIHeapDump_1 jvmpiDump,
                          JVMPIObjectMap_1 jvmpiObjectMap, JVMPIClassMap_1 jvmpiClassMap,
                          HeapGraph_1 graph) {
        super(map, classInfo, jvmpiDump, jvmpiObjectMap, jvmpiClassMap, graph);
        mMap = map;
        // Rewind the graph cursor first: every callback below calls nextRecord() before writing,
        // so records land in the order the dump delivers them.
        mGraph.toFirstRecord();
        // The whole graph is filled inside the constructor, so every field the callbacks use, such
        // as mMap, must be assigned above this line.
        mJvmpiDump.walkDump(this); //this fills out graph as a side-effect
    }

    /**
     * During the walkDump(), we pass a lot of references, which are actually jvmpi ids. Storing those references directly
     * will use a lot of memory, so we instead store the offset to the object the reference is to.  This helper method
     * looks up the DrataFenID to which the reference refers, and then uses the HeapGraphMap to determine the offset to the
     * referring object.  Sometimes the HeapGraphMap does not have a mapping for this reference; in that case the
     * reference is replaced by 0.
     * <p>
     * For efficiency's sake, this function takes a list of references to work on
     *
     * @param referer    The offset of the referring item.  This is the item on which we store all of the references (as
     *                   offsets).
     * @param references The references used to resolve the offsets of the actual items to which those references
     *                   refer. It is modified in place, and each non-zero reference is set to its offset, or 0 when
     *                   the offset is not known.
     */
    private void setReferrers(long referer, TLongArrayList references) {
        for (int i = 0, n = references.size(); i < n; i++) {
            long jvmpiID = references.getQuick(i);
            if (jvmpiID != 0) { //This check saves a lot of time, by skipping resolveDrataFenID()
                long dratafenID = resolveDrataFenID(jvmpiID); //this is usually the most expensive function call in here
                // A zero DrataFen id means the reference could not be resolved, so the map lookup
                // is skipped and the slot becomes 0.
                long offset = dratafenID == 0 ? 0L : mMap.getOffsetIfKnown(dratafenID);
                if (offset != 0) { //since 0 is the root, no object will ever be found at offset 0 so this is safe
                    mGraph.addReferrer(offset, referer);
                }

                // The list now holds graph offsets instead of jvmpi ids, with 0 for both null and
                // unresolved references.
                references.setQuick(i, offset);
            }
        }
    }

    //
    // JVMPIHeapDumpListener interface methods
    //

    @Override
    public void offsetNotifier(long offset) {
        // Unused.
    }

    @Override
    public void unknown(long targetDrataFenID) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        // A root record is written even when its target is unresolved, so every root event yields
        // exactly one record, just without a reference.
        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        // Root records use the types 1-7 and 255, and heap records use 32 and above.
        mGraph.setType(root, 255); // unknown root
        if (offset != 0L) {
            mGraph.setReference(root, offset);
            // Back-link from the target to this root, so that referrers can be walked from the
            // target's side.
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void jniGlobal(long targetDrataFenID, long jniGlobalRef) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 1); // JNI global root
        // Root records reuse the class-id slot for data that is not a class id, here the JNI
        // global ref.
        mGraph.setClassDrataFenID(root, jniGlobalRef);

        if (offset != 0L) {
            mGraph.setReference(root, offset);
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void jniLocal(long targetDrataFenID, long threadDrataFenID, int frame) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 2); // JNI local root
        // The class-id slot holds the thread id, and the instance-size slot holds the frame
        // number.
        mGraph.setClassDrataFenID(root, threadDrataFenID);
        mGraph.setInstanceSize(root, frame);
        if (offset != 0L) {
            mGraph.setReference(root, offset);
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void javaFrame(long targetDrataFenID, long threadDrataFenID, int framenum) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 3); // Java frame root
        mGraph.setClassDrataFenID(root, threadDrataFenID);
        mGraph.setInstanceSize(root, framenum);
        if (offset != 0L) {
            mGraph.setReference(root, offset);
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void nativeStack(long targetDrataFenID, long threadDrataFenID) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 4); // native stack root
        mGraph.setClassDrataFenID(root, threadDrataFenID);
        if (offset != 0L) {
            mGraph.setReference(root, offset);
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void stickyClass(long targetDrataFenID) {
        long offset = getClassInfoOffset(targetDrataFenID);
        // The class must already be in ClassInfo; this is only checked when assertions are
        // enabled.
        assert offset != 0L;
        mClassInfo.toClassRecord(offset);

        long dratafenID = mClassInfo.getClassDrataFenID();
        // This is the offset of the class's own graph record, and it may be 0 if that record is
        // not mapped.
        long classOffset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 5); // sticky class root
        mGraph.setClassDrataFenID(root, dratafenID);
        if (classOffset != 0L) {
            mGraph.setReference(root, classOffset);
            mGraph.addReferrer(classOffset, root);
        }
    }

    @Override
    public void threadBlock(long targetDrataFenID, long threadDrataFenID) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 6); // thread block root
        mGraph.setClassDrataFenID(root, threadDrataFenID);
        if (offset != 0L) {
            mGraph.setReference(root, offset);
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void monitorUsed(long targetDrataFenID) {
        long dratafenID = resolveDrataFenID(targetDrataFenID);
        long offset = mMap.getOffsetIfKnown(dratafenID);

        mGraph.nextRecord();
        long root = mGraph.getRecordOffset();
        mGraph.setType(root, 7); // monitor used root
        if (offset != 0L) {
            mGraph.setReference(root, offset);
            mGraph.addReferrer(offset, root);
        }
    }

    @Override
    public void classDump(long jvmpiID, long superClassJVMPIID, TLongArrayList interfaceClassJVMPIIDs,
                          TLongArrayList canonicalConstantPool,
                          long classLoaderObjJVMPIID, long signersObjJVMPIID, long protectionDomainObjJVMPIID,
                          long stringObjForClassNameJVMPIID,
                          long instanceSize, TLongArrayList memberReferenceJVMPIIDs) {

        long offset = getClassInfoOffset(jvmpiID);
        assert offset != 0L;
        mClassInfo.toClassRecord(offset);
        long classDrataFenID = mClassInfo.getClassDrataFenID();

        // The row must exist before setReferrers(), which records it as the referrer of every
        // member.
        mGraph.nextRecord();
        long row = mGraph.getRecordOffset();
        // This rewrites the list in place from jvmpi ids to offsets, so it must run before
        // setReferences() stores it.
        setReferrers(row, memberReferenceJVMPIIDs);

        mGraph.setType(row, 32); // class record
        mGraph.setClassDrataFenID(row, classDrataFenID);
        mGraph.setReferences(row, memberReferenceJVMPIIDs);
    }

    @Override
    public void instanceDump(long instanceJVMPIID, long classJVMPIID, TLongArrayList memberReferenceJVMPIIDs) {
        mGraph.nextRecord();
        long row = mGraph.getRecordOffset();
        setReferrers(row, memberReferenceJVMPIIDs);

        long classOffset = getClassInfoOffset(classJVMPIID);
        mClassInfo.toClassRecord(classOffset);
        long classDrataFenID = mClassInfo.getClassDrataFenID();
        // The instance size comes from the class record, not from the dump event.
        int classInstanceSize = (int) mClassInfo.getClassInstanceSize();

        mGraph.setType(row, 33); // instance record
        mGraph.setClassDrataFenID(row, classDrataFenID);
        mGraph.setInstanceSize(row, classInstanceSize);
        mGraph.setReferences(row, memberReferenceJVMPIIDs);
    }

    @Override
    public void objArrayDump(long arrayJVMPIID, long classJVMPIID, TLongArrayList elementIDs) {
        mGraph.nextRecord();
        long row = mGraph.getRecordOffset();
        setReferrers(row, elementIDs);
        long classOffset = getClassInfoOffset(classJVMPIID);
        long classDrataFenID;
        // The array's class may be absent from ClassInfo; its class id is then stored as 0.
        if (classOffset == 0L) {
            classDrataFenID = 0;
        } else {
            mClassInfo.toClassRecord(classOffset);
            classDrataFenID = mClassInfo.getClassDrataFenID();
        }

        mGraph.setType(row, 34); // object array record
        mGraph.setClassDrataFenID(row, classDrataFenID);

        // Object arrays store their size in bytes, as element count times ID size; for example, 10
        // elements with 8-byte ids give 80.
        mGraph.setInstanceSize(row, (int) elementIDs.size() * mJvmpiDump.getIDSize());

        mGraph.setReferences(row, elementIDs);
    }

    @Override
    public void booleanArrayDump(long jvmpiID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 36); // boolean array record
        // Primitive arrays store the element count exactly as given, with no scaling by element
        // width, and carry no references.
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void byteArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 37); // byte array record
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void charArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 38); // char array record
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void shortArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 39); // short array record
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void intArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 40); // int array record
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void longArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 41); // long array record
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void floatArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 48); // float array record
        mGraph.setInstanceSize(offset, nElements);
    }

    @Override
    public void doubleArrayDump(long ID, int nElements) {
        mGraph.nextRecord();
        long offset = mGraph.getRecordOffset();
        mGraph.setType(offset, 49); // double array record
        mGraph.setInstanceSize(offset, nElements);
    }
}
