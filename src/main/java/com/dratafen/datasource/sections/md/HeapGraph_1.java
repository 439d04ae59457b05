/*
 * Reads and writes a heap graph stored as fixed-layout binary records in one section: a leading
 * long record count, then back-to-back records. Each record holds an ID, a type code, flags, a
 * class ID, a size field, outbound and inbound counts, and two lists of 4-byte offsets pointing at
 * other records. Readers walk records with toFirstRecord, hasNextRecord and nextRecord, or query
 * any record directly by its byte offset. Writers lay down each record with writeRecordSkeleton,
 * then fill references, referrers and flags by offset. getCumulativeSizeFromOffsets walks the
 * offset lists to total reachable and retained sizes, and two factories wrap the offset-based
 * methods behind ID-keyed views that translate IDs through a HeapGraphMap_2.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Record layout in bytes: ID at 0 (8), type at 8 (2), flags at 10 (2), class ID at 12 (8), size
 * field at 20 (4), outbound count at 24 (4), inbound count at 28 (4), then the outbound slots and
 * the inbound slots, REF_RFR_SIZE each; a record with 2 refs and 1 referrer spans 32 + 3*4 = 44
 * bytes.
 */
public class HeapGraph_1 extends RecordBasedSection implements JVMPIConstants {
    /**
     * Marks an empty slot in either offset list; records start at STARTING_RECORD_OFFSET or later,
     * so zero never names a real record, and the readers below skip zero entries or pass them
     * through.
     */
    public static final long NULL_REFERENCE = 0x0L;
    
    // Record flags
    // this is a normal reference
    private static final short FLAG_STRONGLY_REACHABLE = 0x1;
    // reference is softly reachable
    private static final short FLAG_SOFTLY_REACHABLE = 0x2;
    // reference is weakly reachable
    private static final short FLAG_WEAKLY_REACHABLE = 0x4;
    // reference is phantomly reachable
    private static final short FLAG_PHANTOMLY_REACHABLE = 0x8;

    // Offset in a record of its DrataFen ID
    private static final int ID_OFFSET = 0x0;
    // Offset in a record of its type
    private static final int TYPE_OFFSET = ID_OFFSET + 8;
    // Offset in a record of its flag value
    private static final int FLAGS_OFFSET = TYPE_OFFSET + 2;
    // Offset in a record of its class ID
    private static final int CLASS_ID_OFFSET = FLAGS_OFFSET + 2;
    // Offset in a record of its instance size
    private static final int INSTANCE_SIZE_OFFSET = CLASS_ID_OFFSET + 8;
    // Offset in a record of its outbound reference count
    private static final int REF_COUNT_OFFSET = INSTANCE_SIZE_OFFSET + 4;
    // Offset in a record of its inbound reference count
    private static final int RFR_COUNT_OFFSET = REF_COUNT_OFFSET + 4;
    // Record's base header size
    private static final int REFS_OFFSET = RFR_COUNT_OFFSET + 4;

    // Minimum size of one record
    static final int MIN_RECORD_SIZE = REFS_OFFSET;
    // Byte offset in heap graph section of first record
    // (the section starts with a long holding the record count)
    static final int STARTING_RECORD_OFFSET = 0x8;
    // Size of refs and rfrs
    public static final int REF_RFR_SIZE = 4;

    // Minimum size of a class instance
    private static final int MIN_INSTANCE_SIZE = 12;

    /**
     * Set only by the package-private constructor; every setter, writeRecordSkeleton and
     * addReferrer dereference it, so they work only on a graph built in writable mode.
     */
    private WritableSection mWritableSection;
    /**
     * Backs every getter; in writable mode it is the same section object as mWritableSection, so
     * values written are read back through it.
     */
    private ReadableSection mReadableSection;

    /**
     * Read once from offset 0 when the graph is built; setRecordCount writes the section but
     * leaves this field as it was.
     */
    private long mNumRecords;
    /**
     * Offset of the record that the next nextRecord call will move to; meaningful only after
     * toFirstRecord.
     */
    private long mNextRecordOffset;

    /**
     * Fails fast on a null section, otherwise reads the leading record count at offset 0; the
     * factory argument is not kept.
     */
    public HeapGraph_1(ReadableSection section, AbstractSectionFactory asf) {
        if (section == null) {
            throw new IllegalArgumentException("invalid section");
        }
        mReadableSection = section;
        mReadableSection.toOffset(0);
        mNumRecords = mReadableSection.getLong(0);
    }

    /**
     * Delegates to the readable constructor, which reads offset 0 as the record count, so a fresh
     * section reports whatever that slot holds until setRecordCount writes it.
     */
    HeapGraph_1(WritableSection section) {
        this(section, null);
        // we're in writable mode!
        mWritableSection = section;
    }

    /**
     * Resets iteration to the first record; the section position goes to 0, not to the record, so
     * getRecordOffset points at a record only after the first nextRecord.
     */
    @Override
    public void toFirstRecord() {
        mNextRecordOffset = STARTING_RECORD_OFFSET;
        mReadableSection.toOffset(0);
    }

    /**
     * Computes where the record after the one at offset starts, from its header counts: with 3
     * refs and 2 referrers at offset 8, the next record begins at 8 + 32 + 5*4 = 60.
     */
    private long nextRecordOffset(long offset) {
        return offset +
               // base record header size
               MIN_RECORD_SIZE +
               // add additional space required for refs and rfrs lists
               (getRefCount(offset) +
                getRfrCount(offset)) * REF_RFR_SIZE;
    }

    /**
     * Moves the section onto the pending record and precomputes the next start, so getRecordOffset
     * and dumpRecord then refer to the record just entered.
     */
    @Override
    public void nextRecord() {
        // set the offset back to top of record
        mReadableSection.toOffset(mNextRecordOffset);
        // get the beginning of the next record
        mNextRecordOffset = nextRecordOffset(mNextRecordOffset);
    }

    /**
     * The count read at construction, not one found by walking the records.
     */
    @Override
    public long getRecordCount() {
        return mNumRecords;
    }

    /**
     * True while the pending start lies inside the section; relies on records being packed with no
     * trailing bytes after the last one.
     */
    @Override
    public boolean hasNextRecord() {
        return mNextRecordOffset < mReadableSection.size();
    }

    /**
     * Current section position, which after nextRecord is the offset of the record just entered
     * and is the value the per-offset getters expect.
     */
    public long getRecordOffset() {
        return mReadableSection.getOffset();
    }

    public long getDrataFenID(long offset) {
        return mReadableSection.getLong(offset + ID_OFFSET);
    }

    public int getType(long offset) {
        return mReadableSection.getU2(offset + TYPE_OFFSET);
    }

    public int getFlags(long offset) {
        return mReadableSection.getU2(offset + FLAGS_OFFSET);
    }

    public long getClassDrataFenID(long offset) {
        return mReadableSection.getLong(offset + CLASS_ID_OFFSET);
    }

    /**
     * Derives a record's size in bytes from the stored size field and its type code; any type not
     * listed in the switch returns 0.
     */
    public int getInstanceSize(long offset) {
        // left shift applied to the stored size, per record type
        int old = 0;
        int type = getType(offset);
        switch (type) {
        case 33:
            old = 0;
            break;
        case 34:
            old = 0;
            break;
        case 35:
            old = 0;
            break;
        case 36:
            old = 0;
            break;
        case 37:
            old = 0;
            break;
        case 38:
            old = 1;
            break;
        case 39:
            old = 1;
            break;
        case 40:
            old = 2;
            break;
        case 41:
            old = 3;
            break;
        case 48:
            old = 2;
            break;
        case 49:
            old = 3;
            break;
        default:
            return 0;
        }
        // Scales the stored value by the type's shift: type 40 storing 5 gives 5 << 2 = 20, type
        // 38 storing 3 gives 3 << 1 = 6.
        int size = mReadableSection.getInt(offset + INSTANCE_SIZE_OFFSET) << old;
        // Type 33 keeps the stored size as is and uses MIN_INSTANCE_SIZE only when it is zero;
        // every other listed type adds MIN_INSTANCE_SIZE and rounds up to a multiple of 8, so 20
        // becomes 32 and 6 becomes 18, then 24.
        if (type == 33) {
            if (size == 0) {
                size += MIN_INSTANCE_SIZE;
            }
        } else {
            // add the header and align to 8 bytes
            size += MIN_INSTANCE_SIZE;
            while (size % 8 != 0) {
                size++;
            }
        }
        return size;
    }

    public int getRefCount(long offset) {
        return mReadableSection.getInt(offset + REF_COUNT_OFFSET);
    }

    public int getRfrCount(long offset) {
        return mReadableSection.getInt(offset + RFR_COUNT_OFFSET);
    }

    /**
     * Scans the outbound slots and counts non-zero offsets; a record with refCount 0 returns 0
     * without reading any slot.
     */
    public int getNonNullRefCount(long offset) {
        long position = offset + REFS_OFFSET;
        int nonNullRefCount = 0;
        int refCount = getRefCount(offset);
        for(int i = 0; i < refCount; i++, position += REF_RFR_SIZE) {
            long ref = mReadableSection.getU4(position);
            if(ref != NULL_REFERENCE) {
                nonNullRefCount++;
            }
        }
        return nonNullRefCount;
    }

    public int getUniqueRfrCount(long offset) {
        // The inbound list begins right after the outbound list, refCount slots past REFS_OFFSET.
        final long base = offset + REFS_OFFSET + getRefCount(offset)*REF_RFR_SIZE;
        final int rfrCount = getRfrCount(offset);
        // A set makes a referrer listed several times count once; zero slots, such as ones cleared
        // by clearReferrer, are left out.
        TLongHashSet tempRfrs = new TLongHashSet(rfrCount, Hashing.longHashingStrategy());
        for(int i = 0; i < rfrCount; ++i) {
            long rfr = mReadableSection.getU4(base + i*REF_RFR_SIZE);
            if(rfr != NULL_REFERENCE) {
                tempRfrs.add(rfr);
            }
        }
        return tempRfrs.size();
    }

    /**
     * Resolves each outbound slot to the ID stored at the head of the record it points to; zero
     * slots stay zero, so the result has exactly refCount entries in slot order.
     */
    public long[] getRefIDs(long offset) {
        int refCount = getRefCount(offset);
        long[] refIDs = new long[refCount];
        for (int i = 0; i < refIDs.length; i++) {
            long ref = getRefOffset(offset, i);
            refIDs[i] = ref == NULL_REFERENCE ?
                NULL_REFERENCE :
                mReadableSection.getLong(ref + ID_OFFSET);
        }
        return refIDs;
    }

    /**
     * Like getRefIDs but drops zero slots; the order matches getNonNullRefIndexes, so entry i here
     * and entry i there describe the same slot.
     */
    public long[] getNonNullRefIDs(long offset) {
        int refCount = getRefCount(offset);
        TLongArrayList refIDs = new TLongArrayList(refCount);
        for (int i = 0; i < refCount; i++) {
            long ref = getRefOffset(offset, i);

            if (ref != NULL_REFERENCE) {
                refIDs.add(mReadableSection.getLong(ref + ID_OFFSET));
            }
        }
        return refIDs.toNativeArray();
    }

    /**
     * Returns the slot positions of non-zero outbound entries; for slots [a, 0, b] the result is
     * [0, 2].
     */
    public int[] getNonNullRefIndexes(long offset) {
        int refCount = getRefCount(offset);
        TIntArrayList refIndexes = new TIntArrayList(refCount);
        for (int i = 0; i < refCount; i++) {
            long ref = getRefOffset(offset, i);

            if (ref != NULL_REFERENCE) {
                refIndexes.add(i);
            }
        }
        return refIndexes.toNativeArray();
    }

    /**
     * Distinct IDs of the records in the inbound list; the order comes from the hash set, not from
     * slot order.
     */
    public long[] getUniqueRfrIDs(long offset) {
        int rfrCount = getRfrCount(offset);
        TLongHashSet rfrIDs = new TLongHashSet(rfrCount, Hashing.longHashingStrategy());
        for(int i = 0; i < rfrCount; ++i) {
            long rfr = getRfrOffset(offset, i);
            if(rfr != NULL_REFERENCE) {
                rfrIDs.add(mReadableSection.getLong(rfr + ID_OFFSET));
            }
        }
        return rfrIDs.toArray();
    }

    /**
     * The assert runs only with assertions enabled; a zero slot yields 0L instead of an ID.
     */
    public long getRfrID(long offset, int index) {
        assert index < getRfrCount(offset);
        long rfrOffset = getRfrOffset(offset, index);
        if (rfrOffset != NULL_REFERENCE) {
            return mReadableSection.getLong(rfrOffset + ID_OFFSET);
        } else {
            return 0L;
        }
    }

    /**
     * One entry per inbound slot in slot order; zero slots keep the array default of 0, so both
     * duplicates and zeros appear.
     */
    public long[] getRfrIDs(long offset) {
        int rfrCount = getRfrCount(offset);
        long[] rfrs = new long[rfrCount];
        for (int i = 0; i < rfrCount; i++) {
            long rfrOffset = getRfrOffset(offset, i);
            if (rfrOffset != NULL_REFERENCE) {
                rfrs[i] = mReadableSection.getLong(rfrOffset + ID_OFFSET);
            }
        }
        return rfrs;
    }

    /**
     * Type 34 takes its length from the outbound count; the other listed types keep their length
     * in the size field, which getInstanceSize scales into bytes. Any other type throws.
     */
    public int getArrayLength(long offset) {
        switch (getType(offset)) {
        case 34:
            return getRefCount(offset);
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 48:
        case 49:
            return mReadableSection.getInt(offset + INSTANCE_SIZE_OFFSET);
        default:
            throw new RuntimeException("Invalid record type.");
        }
    }

    /**
     * For types 2, 3, 4 and 6 the class-ID field holds the thread ID instead; other types throw.
     */
    public long getThreadID(long offset) {
        switch (getType(offset)) {
        case 2:
        case 3:
        case 4:
        case 6:
            return getClassDrataFenID(offset);
        default:
            throw new RuntimeException("Unsupported data type.");
        }
    }

    /**
     * For types 2 and 3 the size field holds the frame number; other types throw.
     */
    public int getFrameNum(long offset) {
        switch (getType(offset)) {
        case 2:
        case 3:
            return mReadableSection.getInt(offset + INSTANCE_SIZE_OFFSET);
        default:
            throw new RuntimeException("Unsupported data type.");
        }
    }

    /**
     * Only type 1 stores a value here, again in the class-ID field.
     */
    public long getJniGlobalRef(long offset) {
        if (getType(offset) == 1) {
            return getClassDrataFenID(offset);
        } else {
            throw new RuntimeException("Unsupported data type.");
        }
    }

    /**
     * Any nonzero flag bit counts as reachable, whatever its kind; a record written by
     * writeRecordSkeleton stays unreachable until a mark method sets a bit.
     */
    public boolean isReachable(long offset) {
        return mReadableSection.getU2(offset + FLAGS_OFFSET) != 0x0;
    }

    public boolean isStronglyReachable(long offset) {
        return (mReadableSection.getU2(offset + FLAGS_OFFSET)
                & FLAG_STRONGLY_REACHABLE) != 0x0;
    }

    public boolean isSoftlyReachable(long offset) {
        return (mReadableSection.getU2(offset + FLAGS_OFFSET)
                & FLAG_SOFTLY_REACHABLE) != 0x0;
    }

    public boolean isWeaklyReachable(long offset) {
        return (mReadableSection.getU2(offset + FLAGS_OFFSET)
                & FLAG_WEAKLY_REACHABLE) != 0x0;
    }

    public boolean isPhantomlyReachable(long offset) {
        return (mReadableSection.getU2(offset + FLAGS_OFFSET)
                & FLAG_PHANTOMLY_REACHABLE) != 0x0;
    }

    /**
     * Total bytes in the section, the leading count included.
     */
    long getGraphSize() {
        return mReadableSection.size();
    }

    /**
     * Reads outbound slot index as a 4-byte offset; the long cast keeps the byte arithmetic in 64
     * bits for large indexes.
     */
    long getRefOffset(long offset, int index) {
        return mReadableSection.getU4(offset + REFS_OFFSET + index * (long) REF_RFR_SIZE);
    }

    /**
     * Inbound slots follow the outbound ones, so slot index sits refCount + index slots after
     * REFS_OFFSET.
     */
    long getRfrOffset(long offset, int index) {
        return mReadableSection.getU4(offset + REFS_OFFSET +
                                      (getRefCount(offset) +
                                       index) * REF_RFR_SIZE);
    }

    /**
     * Writes the leading count; the relative put moves the write position past it to
     * STARTING_RECORD_OFFSET, where the first skeleton is expected.
     */
    void setRecordCount(long count) {
        mWritableSection.toOffset(0L);
        mWritableSection.putLong(count);
    }

    /**
     * Appends one record header at the current write position and reserves room for its two lists,
     * leaving the position at the next record's start. Flags start at 0 and outbound slots are not
     * written, so callers fill them later by offset; the record's own offset is the write position
     * before the call.
     */
    void writeRecordSkeleton(long dratafenID,
                    int type,
                    long classDrataFenID,
                    int instanceSize,
                    int numRefs,
                    int numRfrs) {
        mWritableSection.putLong(dratafenID);
        mWritableSection.putU2(type);
        mWritableSection.putU2(0);
        mWritableSection.putLong(classDrataFenID);
        mWritableSection.putInt(instanceSize);
        mWritableSection.putInt(numRefs);
        mWritableSection.putInt(numRfrs);

        // Position just past the 32-byte header, the first outbound slot.
        long offset = mWritableSection.getOffset();

        // offset of next available index in rfr list
        if(numRfrs > 0) {
            // The first inbound slot temporarily holds a countdown, numRfrs - 1, the next free
            // index that addReferrer fills.
            mWritableSection.putInt(offset + numRefs*(long) REF_RFR_SIZE, numRfrs - 1);
        }

        // go to head of next record
        mWritableSection.toOffset(offset + (numRefs + numRfrs)*(long) REF_RFR_SIZE);
    }

    /**
     * These setters overwrite a single header field of the record at offset, which
     * writeRecordSkeleton must already have laid down.
     */
    void setType(long offset, int type) {
        mWritableSection.putU2(offset + TYPE_OFFSET, type);
    }

    void setClassDrataFenID(long offset, long classDrataFenID) {
        mWritableSection.putLong(offset + CLASS_ID_OFFSET, classDrataFenID);
    }

    void setInstanceSize(long offset, int instanceSize) {
        mWritableSection.putInt(offset + INSTANCE_SIZE_OFFSET, instanceSize);
    }

    // flag setters
    private void setFlag(long offset, short value) {
        // ORs the bit in, so a record can carry several reachability kinds at once and marking
        // twice changes nothing.
        long flagsOffset = offset + FLAGS_OFFSET;
        int flags = mWritableSection.getU2(flagsOffset);
        mWritableSection.putU2(flagsOffset, flags | value);
    }

    /**
     * Accepts only the four single-bit flags, clearing that bit and keeping the others; any other
     * value, including a combined mask, throws.
     */
    private void clearFlag(long offset, short value) {
        switch (value) {
        case FLAG_STRONGLY_REACHABLE:
            /* fall through */
        case FLAG_SOFTLY_REACHABLE:
            /* fall through */
        case FLAG_WEAKLY_REACHABLE:
            /* fall through */
        case FLAG_PHANTOMLY_REACHABLE: {
            long flagsOffset = offset + FLAGS_OFFSET;
            int flags = mWritableSection.getU2(flagsOffset);
            mWritableSection.putU2(flagsOffset, flags & ~value);
            break;
            }
        default:
            throw new RuntimeException("Invalid flag: " + value);
        }
    }

    /**
     * Each mark method sets one bit; isReachable later reports true for any of them.
     */
    void markStronglyReachable(long offset) {
        setFlag(offset, FLAG_STRONGLY_REACHABLE);
    }

    void markSoftlyReachable(long offset) {
        setFlag(offset, FLAG_SOFTLY_REACHABLE);
    }

    void markWeaklyReachable(long offset) {
        setFlag(offset, FLAG_WEAKLY_REACHABLE);
    }

    void markPhantomlyReachable(long offset) {
        setFlag(offset, FLAG_PHANTOMLY_REACHABLE);
    }

    /**
     * Writes offsets into consecutive outbound slots from slot 0; there is no bounds check, so the
     * caller must pass at most the refCount reserved by writeRecordSkeleton.
     */
    void setReferences(long offset, long[] refOffsets) {
        long position = offset + REFS_OFFSET;
        for (int i = 0, length = refOffsets.length; i < length; i++) {
            mWritableSection.putU4(position, refOffsets[i]);
            position += REF_RFR_SIZE;
        }
    }

    /**
     * Same as the array form, for a Trove list.
     */
    void setReferences(long offset, TLongArrayList refOffsets) {
        long position = offset + REFS_OFFSET;
        for (int i = 0, length = refOffsets.size(); i < length; i++) {
            mWritableSection.putU4(position, refOffsets.getQuick(i));
            position += REF_RFR_SIZE;
        }
    }

    /**
     * Writes only outbound slot 0.
     */
    void setReference(long offset, long refOffset) {
        mWritableSection.putU4(offset + REFS_OFFSET, refOffset);
    }

    /**
     * Stores an offset in a record's referrer list, filling the list
     * from its end towards its start.
     */
    void addReferrer(long offset, long rfrOffset) {
        // Zero is the empty-slot marker, so neither the record nor the referrer may be at offset
        // zero.
        if(offset == NULL_REFERENCE) {
            throw new RuntimeException("Invalid record offset: " + offset);
        }
        if(rfrOffset == NULL_REFERENCE) {
            throw new RuntimeException("Invalid referrer offset: " + rfrOffset);
        }

        int refCount = mWritableSection.getInt(offset + REF_COUNT_OFFSET);
        int rfrCount = mWritableSection.getInt(offset + RFR_COUNT_OFFSET);

        // writeRecordSkeleton reserved no inbound slots, and so no countdown, for a record indexed
        // with zero referrers.
        if (rfrCount == 0) {
            throw new RuntimeException ("Record " +
                                        hexString(offset) +
                                        " had no known referrers from indexing. Found referrer " +
                                        hexString(rfrOffset));
        }
        long rfrIndexOffset = offset + REFS_OFFSET + refCount * REF_RFR_SIZE;

        // Reads the countdown from inbound slot 0 and rejects a value beyond the reserved count.
        int rfrIndex = mWritableSection.getInt(rfrIndexOffset);
        if (rfrIndex > rfrCount) {
            throw new RuntimeException("Overflow on adding referrer (" +
                                       hexString(rfrOffset) +
                                       ") to record (" +
                                       hexString(offset) + ").");
        }
        // store the next available index
        mWritableSection.putInt(rfrIndexOffset, rfrIndex - 1);

        // Fills the list from its last slot backwards. With 3 referrers the countdown starts at 2:
        // the first call writes slot 2 and stores 1, the second writes slot 1 and stores 0, the
        // third stores -1 and then writes slot 0, overwriting the countdown with its offset so the
        // list ends fully populated.
        long position = offset + REFS_OFFSET + (refCount + rfrIndex) * REF_RFR_SIZE;
        mWritableSection.putU4(position, rfrOffset);
    }

    /**
     * Zeroes one inbound slot by position; readers then skip it, while the header counts stay
     * unchanged.
     */
    void clearReferrer(long offset, int rfrIndex) {
        int refCount = mWritableSection.getInt(offset + REF_COUNT_OFFSET);

        long rfrOffset = offset + REFS_OFFSET + (refCount + rfrIndex) * REF_RFR_SIZE;
        mWritableSection.putU4(rfrOffset, NULL_REFERENCE);
    }

    /**
     * Computes three totals for a set of start records: the start records alone, everything
     * reachable from them, and the part kept alive only through them. The updater's budget is
     * split 50/40/10 across the three phases, so 100 expected updates become 50, 40 and 10.
     */
    public AggregateSizeInfo getCumulativeSizeFromOffsets(long[] offsets, TaskUpdate updater) {
        final int expected = updater.getExpectedUpdates();
        assert (expected >= 100): "Insufficient space to divide task evenly.";
        final int cumulUpdates = Math.max(1, (int)(expected*0.5));
        final int reachabilityUpdates = Math.max(1, (int)(expected*0.4));
        final int remainingUpdates = Math.max(1, (int)(expected*0.1));

        // find all object reachable from list of input objects
        TLongHashSet visited = new TLongHashSet(Hashing.longHashingStrategy());

        // expecting cumulUpdates
        updater.setExpectedUpdates(cumulUpdates);
        // Phase one: depth-first walk that fills visited with every reachable offset, start
        // records included, and sums their sizes.
        final long cumulSize = getCumulativeSize(offsets, visited, updater);
        final long cumulCount = visited.size();
        // Taking the start records out leaves visited as the pool of records they reach; the
        // originals set passed below keeps start records from counting as outside holders.
        visited.removeAll(offsets);

        // should have finished all updates
        updater.finishExpectedUpdates();

        // expecting reachabilityUpdates
        updater.setExpectedUpdates(reachabilityUpdates);
        // Phase two drops from the pool every record also held by something outside both the start
        // set and the pool, together with all it reaches, so what remains is retained only through
        // the start records.
        removeExternallyReachable(
                visited,
                new TLongHashSet(offsets, Hashing.longHashingStrategy()),
                updater
        );

        // should have finished all updates
        updater.finishExpectedUpdates();

        // expecting remainingUpdates
        updater.setExpectedUpdates(remainingUpdates);
        // Phase three sums the sizes of the retained records and of the start records, sharing one
        // counter i across both loops so updates stay spaced over max items.
        int max = visited.size() + offsets.length;
        int counter = Math.max(1, max/remainingUpdates);

        long[] remaining = visited.toArray();
        long remainingSize = 0L;
        int i;
        for(i = 0; i < remaining.length; i++) {
            if(i%counter == 0) {
                updater.update();
            }
            remainingSize += getInstanceSize(remaining[i]);
        }

        long originalSize = 0L;
        for(long offset : offsets) {
            if(++i%counter == 0) {
                updater.update();
            }
            originalSize += getInstanceSize(offset);
        }

        // The keep-alive figures are the start records plus whatever survived phase two.
        long keepAliveCount = visited.size() + offsets.length;
        long keepAliveSize = remainingSize + originalSize;

        // Cancellation is checked here after all phases, so a run cancelled partway through
        // reports all zeros.
        return updater.cancelled() ?
            new AggregateSizeInfo(0,0,0,0,0,0) :
            new AggregateSizeInfo(
                offsets.length,
                originalSize,
                cumulCount,
                cumulSize,
                keepAliveCount,
                keepAliveSize
            );
    }

    /**
     * Returns the cumulative size of all records reachable from
     * <CODE>offsets</CODE>, adding each of them to <CODE>visited</CODE>.
     */
    private long getCumulativeSize(long[] offsets,
                                   TLongHashSet visited,
                                   TaskUpdate updater) {
        // An explicit stack keeps the walk's depth off the call stack, so long reference chains
        // are handled iteratively.
        TLongArrayList toVisit = new TLongArrayList();
        // optimize update frequency
        final int expected = updater.getExpectedUpdates();
        // Spaces updates over the record count: 1,000,000 records and 50 expected updates report
        // once every 20,000 visited.
        final int maxPossibleVisited = (int)getRecordCount();
        final int counter = Math.max(1, maxPossibleVisited/expected);

        // add initial set of offsets
        toVisit.add(offsets);
        // running cumulative size
        long size = 0;
        // A record is sized and expanded only the first time it is popped, so cycles and shared
        // children are counted once.
        while(toVisit.size() > 0) {
            if(visited.size()%counter == 0) {
                updater.update();
            }
            // get the next record offset
            long offset = toVisit.remove(toVisit.size()-1);
            // if we haven't already visited it
            if(!visited.contains(offset)) {
                // mark it visited
                size += getInstanceSize(offset);
                visited.add(offset);
                // process all direct outbound references
                int refCount = getRefCount(offset);
                for(int i = 0; i < refCount; ++i) {
                    long ref = getRefOffset(offset, i);
                    // Once cancelled, no more children are pushed, so the stack drains and the
                    // method returns the partial size.
                    if(ref != NULL_REFERENCE && !updater.cancelled()) {
                        // and mark them for visiting
                        toVisit.add(ref);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Destructively removes from <CODE>pool</CODE> all records that
     * are still kept alive through records not in <CODE>pool</CODE>.
     */
    private void removeExternallyReachable(TLongHashSet pool,
                                           TLongHashSet originals,
                                           TaskUpdate updater) {
        // optimize update frequency
        int expected = updater.getExpectedUpdates();
        // expected could be zero for unobtrusive update times
        expected = Math.max(1, expected);
        // Progress is spaced over the pool size as it is on entry.
        final int max = pool.size();
        final int counter = Math.max(1, max/expected);

        // snapshot of the members, since pool is modified while walking
        long[] members = pool.toArray();

        for(int i = 0; i < members.length; i++) {
            if(i%counter == 0) {
                updater.update();
            }
            long member = members[i];
            // if member wasn't destructively removed by removeFromPool
            if(pool.contains(member)) {
                // get number of records keeping this one alive
                int rfrCount = getRfrCount(member);

                // walk the alive records
                for(int j = 0; j < rfrCount; ++j) {
                    if(updater.cancelled()) {
                        // NOTE: Pool may not have had all records removed
                        // if cancelled.
                        return;
                    }
                    // if record was alive in another set
                    long rfr = getRfrOffset(member, j);
                    // A referrer outside both the pool and the start set keeps this member alive
                    // on its own, so the member and all it reaches leave the pool; zero slots are
                    // skipped.
                    if(rfr != NULL_REFERENCE &&
                       !originals.contains(rfr) &&
                       !pool.contains(rfr)) {
                            // Later j iterations may call this again for the same member;
                            // removeFromPool then finds it gone and stops at once.
                            removeFromPool(member, pool, updater);
                    }
                }
            }
        }
    }

    /**
     * Destructively walks the outbound references of offset, removing
     * from <CODE>pool</CODE> offset and all records it keeps alive.
     */
    private void removeFromPool(long offset, TLongHashSet pool, TaskUpdate updater) {
        int expected = updater.getExpectedUpdates();
        // expected could be zero for unobtrusive update times
        expected = Math.max(1, expected);
        final int max = pool.size();
        // optimize update frequency
        final int counter = Math.max(1, max/expected);

        // walk the outbound references
        TLongArrayList toRemove = new TLongArrayList();

        toRemove.add(offset);
        int j = 0;
        while(toRemove.size() > 0) {
            offset = toRemove.remove(toRemove.size()-1);
            if(updater.cancelled()) {
                return;
            }
            // Only records still in the pool are expanded, which stops the walk at records outside
            // the pool, at ones already removed, and around cycles.
            if(pool.remove(offset)) {
                // mark progress
                if((++j)%counter == 0) {
                    updater.update();
                }

                // get number of records this one keeps alive
                int refCount = getRefCount(offset);
                for(int i = 0; i < refCount; ++i) {
                    long ref = getRefOffset(offset, i);
                    if(ref != NULL_REFERENCE) {
                        toRemove.add(ref);
                    }
                }
            }
        }
    }

    /**
     * Test for roots.
     */
    private boolean isRoot(long offset) {
        // True for type codes 1 through 8 and 255.
        switch(getType(offset)) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 255:
            return true;
        default:
            return false;
        }
    }

    /**
     * Prints the record at the current section position, so call it after nextRecord; every field
     * is read through the getters above using that offset.
     */
    @Override
    public void dumpRecord(PrintStream out) {
        long offset = mReadableSection.getOffset();
        out.println("Offset:      " + hexString(offset));
        long dratafenID = getDrataFenID(offset);
        out.println("DrataFen ID:     " + hexString(dratafenID) + "/" + dratafenID);
        int type = getType(offset);
        out.println("Type:          " + hexString(type));
        out.print   ("Flags: " + " ");

        if (isStronglyReachable(offset)) {
            out.print(" STRONG");
        }
        if (isSoftlyReachable(offset)) {
            out.print(" SOFT");
        }
        if (isWeaklyReachable(offset)) {
            out.print(" WEAK");
        }
        if (isPhantomlyReachable(offset)) {
            out.print(" PHANTOM");
        }
        if (!isReachable(offset)) {
            out.print(" NOT REACHABLE");
        }
        out.println("\t(" + hexString(getFlags(offset)) + ")");
        long classDrataFenID = getClassDrataFenID(offset);
        out.println("Class ID:  " + hexString(classDrataFenID)
                    + "/" + classDrataFenID);
        out.println("Instance Size: " + getInstanceSize(offset));
        int refCount = getRefCount(offset);
        out.println("Ref Count:     " + refCount);
        // For type 34 only non-zero slots get a line, each tagged with its slot index in brackets;
        // other types list every slot, zeros included.
        if (type == 34) {
            int[] indexes = getNonNullRefIndexes(offset);
            for (int i = 0; i < indexes.length; i++) {
                out.println("\tRef Offset " + i + " [" + indexes[i] + "]: "
                        + hexString(getRefOffset(offset, i)));
            }
        } else {
            for (int i = 0; i < refCount; i++) {
                out.println("\tRef Offset " + i + ": "
                        + hexString(getRefOffset(offset, i)));
            }
        }
        int rfrCount = getRfrCount(offset);
        out.println("Rfr Count:     " + rfrCount);
        for (int i = 0; i < rfrCount; i++) {
            out.println("\tRfr Offset " + i + ": "
                    + hexString(getRfrOffset(offset, i)));
        }

    }
    
    /**
     * Wraps this graph in an ID-keyed view: each call maps an ID to a record offset through map
     * and delegates to the offset-based methods, so map and this section must describe the same
     * graph.
     */
    public HeapGraphInterface getHeapGraphInterface(final HeapGraphMap_2 map) {
        final HeapGraph_1 me = this;
        return new HeapGraphInterface() {
            @Override
            public int getRefCount(long id) {
                final long offset = map.getOffset(id);
                // Unknown IDs resolve to the zero offset and report no references instead of
                // failing.
                if(offset == HeapGraph_1.NULL_REFERENCE) {
                    return 0;
                }
                return me.getNonNullRefCount(offset);
            }
            
            @Override
            public long[] getRefIDs(long id) {
                return me.getNonNullRefIDs(map.checkedOffset(id));
            }
            
            @Override
            public HeapEdge[] getRefs(long id) {
                final long offset = map.checkedOffset(id);
                final int type = me.getType(offset);
                // reference kind depends on the record type
                final int refType;
                // The edge kind comes from the source record's type: 33 gives 2, 32 gives 8, 34
                // gives 3, any other type gives 27.
                if(type == 33) {
                    refType = 2;
                } else if(type == 32) {
                    refType = 8;
                } else if(type == 34) {
                    refType = 3;
                } else {
                    refType = 27;
                }
                // The ID and index arrays run in the same slot order, so each edge pairs a target
                // ID with the outbound slot it came from.
                long[] ids = me.getNonNullRefIDs(offset);
                int[] indexes = me.getNonNullRefIndexes(offset);
                HeapEdge[] refs = new HeapEdge[ids.length];
                for(int i = 0; i < ids.length; ++i) {
                    refs[i] = new HeapEdge(id, ids[i], refType, indexes[i]);
                }
                return refs;
            }
            
            @Override
            public long[] getRfrIDs(long id) {
                return me.getRfrIDs(map.checkedOffset(id));
            }
            
            @Override
            public HeapEdge[] getRfrs(long id) {
                // Rebuilds inbound edges from the referrers' outbound lists instead of the stored
                // inbound slots, so each edge carries the kind and slot index the referrer uses. A
                // referrer pointing at id from two slots yields two edges, and seen keeps a
                // referrer listed twice from being scanned twice.
                final long offset = map.checkedOffset(id);
                final long[] rfrIDs = me.getRfrIDs(offset);
                ArrayList<HeapEdge> rfrs = new ArrayList<HeapEdge>(rfrIDs.length);
                TLongHashSet seen = new TLongHashSet(Hashing.longHashingStrategy());
                for(long rfr : rfrIDs) {
                    if(rfr != HeapGraph_1.NULL_REFERENCE && seen.add(rfr)) {
                        HeapEdge[] refs = getRefs(rfr);
                        for(HeapEdge edge : refs) {
                            if(edge.to() == id) {
                                rfrs.add(new HeapEdge(rfr, id, edge.getKind(), edge.getIndex()));
                            }
                        }
                    }
                }
                return rfrs.toArray(new HeapEdge[rfrs.size()]);
            }
            
            @Override
            public long getRfrID(long id, int index) {
                // Recomputes every inbound edge on each call; index follows getRfrs order.
                long val = getRfrs(id)[index].from();
                assert(val != HeapGraph_1.NULL_REFERENCE);
                
                return val;
            }
            
            @Override
            public int getRfrCount(long id) {
                // Counts edges, not stored slots, so it can differ from the header's inbound count
                // when slots are zero or a referrer points at id more than once.
                return getRfrs(id).length;
            }
            
            // Highly 32-bit specific.
            @Override
            public int getRfrIndex(long id, int index) {
                // Numbers inbound edges by the target's offset in 4-byte units plus the edge
                // position: offset 0x40 and index 2 give 16 + 2 = 18. The offset is cast to int
                // before the shift.
                return (((int)map.checkedOffset(id) >> 2) + index);
            }
            
            // Highly 32-bit specific.
            @Override
            public int getRfrIndex(HeapEdge edge) {
                edge.from();
                long to = edge.to();
                // get the referrers
                HeapEdge[] referrers = getRfrs(to);
                // Finds the edge's position among the target's recomputed inbound edges by equals,
                // then converts that position into the offset-based number above.
                int found = 0;
                for(HeapEdge rfr : referrers) {
                    if(rfr.equals(edge)) {
                        break;
                    }
                    ++found;
                }
                assert(referrers[found].equals(edge));
                // calculate the index
                int index = getRfrIndex(to, found);
                assert(index >= 0 && index <= getMaxRfrIndex());
                return index;
            }
            
            // Highly 32-bit specific.
            @Override
            public int getMaxRfrIndex() {
                // The largest number getRfrIndex may return: the section size in 4-byte units,
                // with the int cast applied before the shift.
                return (int)mReadableSection.size() >> 2;
            }
            
            @Override
            public boolean reachable(long id) {
                // IDs missing from map count as unreachable instead of failing.
                if(map.contains(id)) {
                    long offset = map.getOffset(id);
                    return me.isReachable(offset);
                }
                return false;
            }
            
            @Override
            public AggregateSizeInfo getCumulativeSizes(long[] ids, TaskUpdate updater) {
                // Translates every ID up front, then runs the offset-based size computation on the
                // resulting offsets.
                long[] offsets = new long[ids.length];
                for(int i = 0; i < offsets.length; ++i) {
                    offsets[i] = map.checkedOffset(ids[i]);
                }
                return me.getCumulativeSizeFromOffsets(offsets, updater);
            }
        };
    }
    
    /**
     * Per-record view keyed by ID, each call translating the ID with map.checkedOffset and reading
     * the matching header field.
     */
    public HeapRecordInterface getHeapRecordInterface(final HeapGraphMap_2 map) {
        final HeapGraph_1 me = this;
        return new HeapRecordInterface() {
            @Override
            public int getRecordType(long id) {
                return me.getType(map.checkedOffset(id));
            }
            
            @Override
            public boolean exists(long id) {
                return map.contains(id);
            }
            
            @Override
            public long getInstanceSize(long id) {
                return me.getInstanceSize(map.checkedOffset(id));
            }
            
            @Override
            public long getInstanceClass(long id) {
                return me.getClassDrataFenID(map.checkedOffset(id));
            }
            
            @Override
            public int getArrayLength(long id) {
                return me.getArrayLength(map.checkedOffset(id));
            }
            
            // Root records keep their root kind in the ordinary type field, so this returns the
            // same value as getRecordType.
            @Override
            public int getRootType(long id) {
                return me.getType(map.checkedOffset(id));
            }
            
            @Override
            public long getThreadID(long id) {
                return me.getThreadID(map.checkedOffset(id));
            }
            
            @Override
            public int getStackDepth(long id) {
                return me.getFrameNum(map.checkedOffset(id));
            }
            
            @Override
            public long getMethodID(long id) {
                // The record layout has no method field, so this always returns 0.
                return 0;
            }
        };
    }
}
