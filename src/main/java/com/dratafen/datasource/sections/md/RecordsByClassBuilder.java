/*
 * Indexes heap record IDs by class and by record type, then writes two sections from that index.
 * The first is an instance view: a count followed by 8-byte IDs. The second is an index into that
 * view with one entry per class or type. Each of the three constructors reads a different record
 * source and fills the same fields. For each class, a hash map from class ID to ID list is built
 * and then copied into parallel lists. After construction, getInstanceViewSize and
 * getInstanceViewIndexSize give the byte sizes of the two sections. writeInstanceView and
 * writeInstanceViewIndex lay out IDs and entries in the same order, so the offsets in the index
 * point at the right runs of the view.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.datasource.util.compactcollections.CompactLongArray;
import com.dratafen.datasource.util.compactcollections.JPLongArrayList;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the records-by-class instance view and its index
 */
public class RecordsByClassBuilder implements JVMPIConstants {
    /**
     * Class IDs that have instances. The list at the same position in mInstances holds the IDs for
     * that class, and the write methods rely on this pairing.
     */
    private TLongArrayList mInstanceClasses;
    private ArrayList<JPLongArrayList> mInstances;
    private TLongArrayList mArrayClasses;
    private ArrayList<JPLongArrayList> mArrays;
    /**
     * Indexed directly by record type code, with 256 slots. Only the slots allocated in
     * setupTypeCounts accept IDs, and a record whose type has a null slot is either skipped or
     * aborts the build, depending on the constructor.
     */
    private TLongArrayList[] mTypeCounts;
    /**
     * Total number of IDs stored across all lists. It must equal the number of IDs
     * writeInstanceView emits, because getInstanceViewSize and the view header both use it.
     */
    private long mRefCount = 0;
    /**
     * Number of non-null mTypeCounts slots, which is one index entry each. It is set in
     * setupTypeCounts and must match the slots allocated there.
     */
    private int mTypeRecordCount;

    public RecordsByClassBuilder(HeapGraph_1 hg, long largestIDHint, TaskUpdate task) {
        setupTypeCounts();
        indexByClassAndType(hg, largestIDHint, task);
    }

    private void setupTypeCounts() {
        // One ID list per record type that is stored without a class
        mTypeCounts = new TLongArrayList[256];
        mTypeCounts[34] = new TLongArrayList();
        mTypeCounts[36] = new TLongArrayList();
        mTypeCounts[37] = new TLongArrayList();
        mTypeCounts[38] = new TLongArrayList();
        mTypeCounts[39] = new TLongArrayList();
        mTypeCounts[40] = new TLongArrayList();
        mTypeCounts[41] = new TLongArrayList();
        mTypeCounts[48] = new TLongArrayList();
        mTypeCounts[49] = new TLongArrayList();
        mTypeCounts[35] = new TLongArrayList();
        mTypeCounts[32] = new TLongArrayList();

        mTypeCounts[1] = new TLongArrayList();
        mTypeCounts[2] = new TLongArrayList();
        mTypeCounts[3] = new TLongArrayList();
        mTypeCounts[4] = new TLongArrayList();
        mTypeCounts[5] = new TLongArrayList();
        mTypeCounts[6] = new TLongArrayList();
        mTypeCounts[7] = new TLongArrayList();
        mTypeCounts[255] = new TLongArrayList();

        // Counts the slots allocated above: 11 + 7 + 1 = 19. Adding or removing a slot without
        // changing this value makes getInstanceViewIndexSize and the index record count disagree
        // with the entries actually written.
        mTypeRecordCount = 19;
    }

    /**
     * Walks every record in the graph once. Each reachable record is sorted into exactly one list:
     * by class for instances, by class for arrays that have one, or otherwise by type. The maps
     * are then flattened into the parallel field lists.
     */
    private void indexByClassAndType(HeapGraph_1 hg, long largestIDHint, TaskUpdate task) {
        final TLongObjectHashMap<JPLongArrayList> instanceCounts
                = new TLongObjectHashMap<JPLongArrayList>(Hashing.longHashingStrategy());
        final TLongObjectHashMap<JPLongArrayList> arrayCounts
                = new TLongObjectHashMap<JPLongArrayList>(Hashing.longHashingStrategy());

        // Progress budget of two steps per record: one for the record walk, and one for the map
        // flattening that follows.
        long total = hg.getRecordCount() * 2;
        int chunk = 0;
        if (task != null) {
            // Example: 1,000,000 steps with 100 expected updates gives a chunk of 10,000. A chunk
            // is at least 1, and it stays 0 when there is no task; the task null check that guards
            // each modulo relies on this.
            chunk = Math.max(1, (int) (total / task.getExpectedUpdates()));
        }

        // One mask is computed from the largest-ID hint and shared by every per-class compact list
        // created below.
        final long idMask = CompactLongArray.getMaskFromMaxValue(largestIDHint);
        hg.toFirstRecord();
        while (hg.hasNextRecord()) {
            hg.nextRecord();
            final long offset = hg.getRecordOffset();
            final int type = hg.getType(offset);

            // Unreachable records are dropped before counting, so they appear in neither the view
            // nor its counts.
            if (!hg.isReachable(offset)) {
                continue;
            }

            mRefCount++;

            final long recordDrataFenID = hg.getDrataFenID(offset);
            final long classDrataFenID = hg.getClassDrataFenID(offset);
            // An ID of 0 would be indistinguishable from the zeros that RecordsByClass_1 filters
            // out when reading, so it aborts the build.
            if (recordDrataFenID == 0) {
                throw new RuntimeException("Invalid record DrataFen ID at offset: " + hg.getRecordOffset());
            }

            // Type 33 records must carry a class, because they are indexed only under their class.
            if (type == 33) {
                if (classDrataFenID == 0) {
                    throw new RuntimeException("Class information not provided for instance " + recordDrataFenID);
                }
                JPLongArrayList records = instanceCounts.get(classDrataFenID);
                if (records == null) {
                    records = new JPLongArrayList(new CompactLongArray(50, idMask));
                    instanceCounts.put(classDrataFenID, records);
                }
                records.add(recordDrataFenID);
            }
            else if (type == 34 && classDrataFenID != 0) {
                JPLongArrayList records = arrayCounts.get(classDrataFenID);
                if (records == null) {
                    records = new JPLongArrayList(new CompactLongArray(50, idMask));
                    arrayCounts.put(classDrataFenID, records);
                }
                records.add(recordDrataFenID);
            }
            else {
                // Also reached by type 34 records with class ID 0, which go into slot 34 alongside
                // other classless types.
                if (mTypeCounts[type] == null) {
                    throw new RuntimeException("Invalid type: " + type);
                }
                mTypeCounts[type].add(recordDrataFenID);
            }

            // Every record that reaches this point advances the counter, and the task is notified
            // when the old value is a multiple of chunk.
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }
        }

        // The order of the maps decides the order of entries in both the view and the index. That
        // order is the hash map's iteration order, not sorted by class ID.
        mInstanceClasses = new TLongArrayList(instanceCounts.size());
        mInstances = new ArrayList<JPLongArrayList>(instanceCounts.size());
        TLongObjectIterator<JPLongArrayList> iter = instanceCounts.iterator();
        while (iter.hasNext()) {
            iter.advance();
            mInstanceClasses.add(iter.key());
            mInstances.add(iter.value());
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }
        }

        mArrayClasses = new TLongArrayList(arrayCounts.size());
        mArrays = new ArrayList<JPLongArrayList>(arrayCounts.size());
        iter = arrayCounts.iterator();
        while (iter.hasNext()) {
            iter.advance();
            mArrayClasses.add(iter.key());
            mArrays.add(iter.value());
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }
        }

    }

    /**
     * Walks mapped records, reading each record's type and class from the heap dump at the mapped
     * offset. Arrays are not separated here: every classed record goes into the instance lists.
     */
    public RecordsByClassBuilder(HeapGraphMap_2 map, JVMTIHeapDump_1 heap, long largestIDHint, TaskUpdate task) {
        final TLongObjectHashMap<JPLongArrayList> instanceCounts
                = new TLongObjectHashMap<JPLongArrayList>(Hashing.longHashingStrategy());
        setupTypeCounts();

        // Estimated number of progress steps
        long total = map.getNumSpaces() * 4 / 3;
        int chunk = 0;
        if (task != null) {
            chunk = Math.max(1, (int) (total / task.getExpectedUpdates()));
        }

        final long idMask = CompactLongArray.getMaskFromMaxValue(largestIDHint);
        map.toFirstRecord();
        while (map.hasNextRecord()) {
            map.nextRecord();
            // Mapped records without an ID are skipped and not counted.
            final long instanceID = map.getDrataFenID();
            if (instanceID == 0) {
                continue;
            }

            long classID = 0;

            // The heap reader is repositioned for each record. Every heap getter below describes
            // the record at this offset.
            heap.toRecord(map.getRecordOffset());
            final int type = heap.getRecordType();
            switch (type) {
            case 0:
            case 1:
                // A root record whose subject is this instance is stored by its mapped root type.
                // If the root record refers to another ID, the instance is filed under its
                // referenced class instead.
                if (instanceID == heap.getID()) {
                    // The instance is the subject of this root record: store it under
                    // the mapped root type and continue
                    final int jvmpiType = JVMTIHeapDumpAccess.mapRootType(heap.getKind());
                    if (mTypeCounts[jvmpiType] == null) {
                        // Leaves classID at 0, so the check after the switch drops the record
                        // uncounted.
                        break;
                    }

                    mRefCount++;
                    mTypeCounts[jvmpiType].add(instanceID);
                    continue; // Note that continue not break is set
                }

                // Otherwise the instance is stored below under its class
                classID = heap.getRefClass();
                break;

            case 2:
                classID = heap.getRefClass();
                break;

            // Other record types leave classID at 0 and are skipped.
            default:
                break;
            }

            if (classID == 0) {
                continue;
            }

            // Counting happens only after a class is known, which keeps mRefCount equal to the IDs
            // actually stored.
            mRefCount++;
            JPLongArrayList records = instanceCounts.get(classID);
            if (records == null) {
                records = new JPLongArrayList(new CompactLongArray(50, idMask));
                instanceCounts.put(classID, records);
            }
            records.add(instanceID);
            // Only classed records advance progress. Roots and skipped records leave the counter
            // unchanged.
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }
        }

        mInstanceClasses = new TLongArrayList(instanceCounts.size());
        mInstances = new ArrayList<JPLongArrayList>(instanceCounts.size());
        TLongObjectIterator<JPLongArrayList> iter = instanceCounts.iterator();
        while (iter.hasNext()) {
            iter.advance();
            mInstanceClasses.add(iter.key());
            mInstances.add(iter.value());
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }

        }

        // Arrays are not indexed separately here; keep the lists empty rather than null
        mArrayClasses = new TLongArrayList(0);
        mArrays = new ArrayList<JPLongArrayList>(0);
    }

    /**
     * Walks a record list in which each record already carries its ID and its class. Root, classed
     * and classless records are sorted into the type, instance and array lists in that order of
     * checks.
     */
    public RecordsByClassBuilder(HeapRecords heap, long largestIDHint, TaskUpdate task) {
        final TLongObjectHashMap<JPLongArrayList> instanceCounts
                = new TLongObjectHashMap<JPLongArrayList>(Hashing.longHashingStrategy());
        final TLongObjectHashMap<JPLongArrayList> arrayCounts
                = new TLongObjectHashMap<JPLongArrayList>(Hashing.longHashingStrategy());

        setupTypeCounts();

        long total = heap.getRecordCount() * 2;
        int chunk = 0;
        if (task != null) {
            chunk = Math.max(1, (int) (total / task.getExpectedUpdates()));
        }

        final long idMask = CompactLongArray.getMaskFromMaxValue(largestIDHint);
        heap.toFirstRecord();
        while (heap.hasNextRecord()) {
            heap.nextRecord();

            // Read before the type switch so that every case stores the same ID.
            final long instanceID = heap.getRfr();
            long classID = 0;

            final int type = heap.getRecordType();
            switch (type) {
            case 0:
            case 1: {
                // Root record: store the instance under the mapped root type and continue
                final int jvmpiType = JVMTIHeapDumpAccess.mapRootType(heap.getKind());
                // With no slot for the mapped root type, the break skips storage and counting but
                // still reaches the progress update. The continue below skips it.
                if (mTypeCounts[jvmpiType] == null) {
                    break;
                }

                mRefCount++;
                mTypeCounts[jvmpiType].add(instanceID);
                continue; // Note that continue not break is set
            }

            case 2:
            case 4: {
                // Types 2 and 4 are both filed under their class. A record with class 0 is skipped
                // without being counted or advancing progress.
                classID = heap.getRfrClass();
                if (classID == 0) {
                    continue;
                }

                mRefCount++;
                JPLongArrayList records = instanceCounts.get(classID);
                if (records == null) {
                    records = new JPLongArrayList(new CompactLongArray(50, idMask));
                    instanceCounts.put(classID, records);
                }
                records.add(instanceID);
                break;
            }

            case 34:
                classID = heap.getRfrClass();
                // Counted before the class test, because both branches store the ID.
                mRefCount++;
                if (classID == 0) {
                    if (mTypeCounts[type] == null) {
                        throw new RuntimeException("Invalid type: " + type);
                    }
                    mTypeCounts[type].add(instanceID);
                }
                else {
                    JPLongArrayList record = arrayCounts.get(classID);
                    if (record == null) {
                        record = new JPLongArrayList(new CompactLongArray(50, idMask));
                        arrayCounts.put(classID, record);
                    }
                    record.add(instanceID);
                }
                break;

            default:
                // Any other type must have an allocated slot, or the build aborts.
                if (mTypeCounts[type] == null) {
                    throw new RuntimeException("Invalid type: " + type);
                }
                mTypeCounts[type].add(instanceID);
                mRefCount++;
                break;
            }

            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }
        }

        mInstanceClasses = new TLongArrayList(instanceCounts.size());
        mInstances = new ArrayList<JPLongArrayList>(instanceCounts.size());
        TLongObjectIterator<JPLongArrayList> iter = instanceCounts.iterator();
        while (iter.hasNext()) {
            iter.advance();
            mInstanceClasses.add(iter.key());
            mInstances.add(iter.value());
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }

        }

        mArrayClasses = new TLongArrayList(arrayCounts.size());
        mArrays = new ArrayList<JPLongArrayList>(arrayCounts.size());
        iter = arrayCounts.iterator();
        while (iter.hasNext()) {
            iter.advance();
            mArrayClasses.add(iter.key());
            mArrays.add(iter.value());
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }
        }
    }

    /**
     * Layout: an 8-byte entry count, then one 28-byte entry per instance class, array class and
     * allocated type slot. The 28 bytes are an 8-byte class ID, a 4-byte type, an 8-byte view
     * offset and an 8-byte count. Example: 3 instance classes, 1 array class and 19 type slots
     * give 23 × 28 + 8 = 652 bytes.
     */
    public long getInstanceViewIndexSize() {
        return (RecordsByClassIndex_1.RECORD_SIZE
                * (mInstanceClasses.size() + mArrayClasses.size() + mTypeRecordCount))
                + 8;
    }

    public long getInstanceViewSize() {
        // Example: 100 IDs give 8 + 100 × 8 = 808 bytes, matching the count header plus the IDs
        // that writeInstanceView emits.
        return RecordsByClass_1.FIRST_RECORD_OFFSET + (mRefCount * RecordsByClass_1.RECORD_SIZE);
    }

    public void writeInstanceView(WritableSection section, TaskUpdate task) {
        section.toOffset(0);

        // Header read back by offset-based readers, which is why ID offsets start at 8 rather than
        // 0.
        section.putLong(mRefCount);
        long total = mRefCount;
        int chunk = 0;
        if (task != null) {
            chunk = Math.max(1, (int) (total / task.getExpectedUpdates()));
        }

        // The write order is instance classes, then array classes, then type slots in ascending
        // index. writeInstanceViewIndex computes offsets in the same order, so the two methods
        // must change together.
        Iterator<JPLongArrayList> iter = mInstances.iterator();
        while (iter.hasNext()) {
            final JPLongArrayList ids = iter.next();
            final int count = ids.size();
            for (int i = 0; i < count; ++i) {
                section.putLong(ids.get(i));
                if (task != null && total-- % chunk == 0) {
                    task.update();
                    Thread.yield();
                }
            }
        }

        iter = mArrays.iterator();
        while (iter.hasNext()) {
            final JPLongArrayList ids = iter.next();
            final int count = ids.size();
            for (int i = 0; i < count; ++i) {
                section.putLong(ids.get(i));
                if (task != null && total-- % chunk == 0) {
                    task.update();
                    Thread.yield();
                }
            }
        }

        // Empty slots write nothing here but still get an index entry, with the current offset and
        // a count of 0.
        for (int i = 0; i < mTypeCounts.length; ++i) {
            if (mTypeCounts[i] != null) {
                final int count = mTypeCounts[i].size();
                for (int j = 0; j < count; ++j) {
                    section.putLong(mTypeCounts[i].get(j));
                    if (task != null && total-- % chunk == 0) {
                        task.update();
                        Thread.yield();
                    }
                }

            }
        }
    }

    public void writeInstanceViewIndex(WritableSection section, TaskUpdate task) {
        section.toOffset(0);

        // Every allocated type slot counts, even an empty one, so this equals the number of
        // entries written below.
        long total = (long) mInstanceClasses.size() + mArrayClasses.size() + mTypeRecordCount;
        int chunk = 0;
        if (task != null) {
            chunk = Math.max(1, (int) (total / task.getExpectedUpdates()));
        }

        // Read back by RecordsByClassIndex_1.getRecordCount.
        section.putLong(total);

        int count = mInstanceClasses.size();
        // Starts after the view's 8-byte count header.
        long ivOffset = RecordsByClass_1.FIRST_RECORD_OFFSET;
        for (int i = 0; i < count; ++i) {
            final long classID = mInstanceClasses.get(i);
            final JPLongArrayList instanceIDs = mInstances.get(i);
            section.putLong(classID);
            // Instance records are marked with type 33
            section.putInt(33);
            section.putLong(ivOffset);
            section.putLong(instanceIDs.size());
            // Example: a first class with 5 IDs sits at offset 8, so the next entry starts at 8 +
            // 5 × 8 = 48.
            ivOffset += instanceIDs.size() * RecordsByClass_1.RECORD_SIZE;
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }

        }

        count = mArrayClasses.size();
        for (int i = 0; i < count; ++i) {
            final long classID = mArrayClasses.get(i);
            final JPLongArrayList arrayIDs = mArrays.get(i);
            section.putLong(classID);
            // Array records are marked with type 34
            section.putInt(34);
            section.putLong(ivOffset);
            section.putLong(arrayIDs.size());
            ivOffset += arrayIDs.size() * RecordsByClass_1.RECORD_SIZE;
            if (task != null && total-- % chunk == 0) {
                task.update();
                Thread.yield();
            }

        }

        for (int i = 0; i < mTypeCounts.length; ++i) {
            if (mTypeCounts[i] != null) {
                // No class is associated with these type records, so just use 0
                section.putLong(0);
                section.putInt(i);
                section.putLong(ivOffset);
                section.putLong(mTypeCounts[i].size());
                ivOffset += mTypeCounts[i].size() * RecordsByClass_1.RECORD_SIZE;
                if (task != null && total-- % chunk == 0) {
                    task.update();
                    Thread.yield();
                }
            }
        }
    }
}
