/*
 * Reads and writes a heap-record section in which each record ID and each reference is
 * delta-coded, so the reader and the writer each keep a running base ID. The reader keeps one
 * cursor into the section and the fields of the current record. nextRecord first skips any unread
 * refs, then decodes the next record and reports it to a listener. The offset-based getters seek
 * away, parse and restore the cursor, while toRefs moves that same cursor and base for random ref
 * access. The nested Writer emits the header, then records and refs, in the order the reader
 * consumes them.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ContainerOutputStream;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Heap Records provide fast access to record offset, retrieval of R.F.R ID from offset,
 * and detailed record access.  There is a single section that contains all the data.  The format
 * of this structure is as follows:
 * <p/>
 * Header:
 * ---------------------------------------------------------------------------
 * |   8 bytes   |   8 bytes   |   8 bytes    |    8 bytes    |    1 byte    |
 * ---------------------------------------------------------------------------
 * |      0      |    flags    |  inst mask   |  class mask   | classRecCnt  |
 * ---------------------------------------------------------------------------
 * <p/>
 * and here is the continuation
 * ----------------------------------------------------
 * |   v8 * classRecCnt    |         8 bytes          |
 * ----------------------------------------------------
 * |     classRfrID[]      |    number of records     |
 * ----------------------------------------------------
 * <p/>
 * Record format:
 * <p/>
 * [ type byte ] [ v8 ID delta from the previous record ] [ record specific info ] [ refs ]
 * <p/>
 * Type byte:
 * bit 7    - small instance, the size is held in bits 0-4
 * bit 6    - a v8 reference count follows
 * bit 5    - the class is a one byte index into the class cache
 * bits 0-4 - record type, unless this is a small instance
 * <p/>
 * Roots (types 1-7): types 3-6 carry a v8 trace offset.  Every root has exactly one ref.
 * Arrays (type 9): v8 array length, then the same data as an instance.
 * Instances (type 8): v8 size unless small, the class (cache index byte or v8 ID),
 * and the v8 ref count if flagged.
 * <p/>
 * REFS:
 * If bit 0 of the header flags is set, each ref starts with a kind byte:
 * bit 7 - array index in bits 0-6
 * bit 6 - field index in bits 0-5
 * bit 5 - static index in bits 0-4
 * otherwise the byte is the kind itself, followed by a v8 index for kinds 2, 3, 8 and 9.
 * Then comes a v8 delta from the record ID; 0 is a null ref and Long.MIN_VALUE refers to the record itself.
 *
 * @see HeapRecords
 */
public class HeapRecords_4 extends RecordBasedSection implements HeapRecords {
    /**
     * Largest class cache the writer accepts, because the header stores the cache size in one
     * byte.
     */
    final static int MAX_CLASS_CACHE = 255;
    //Section Needed to read
    private final ReadableSection mSection;

    //Record Variables
    private final long mHeaderFlags;
    private final long mInstanceMask;
    private final long mClassMask;

    /**
     * Record count as declared in the header; iteration stops when the section has no bytes left,
     * not at this count.
     */
    private final long mRecordCount;
    /**
     * Class cache from the header; a record with the class-cache bit stores a one-byte index into
     * this array instead of a v8 class ID.
     */
    private final long[] mClassIDs;
    /**
     * Offset just past the header, where toFirstRecord puts the cursor back.
     */
    private final long mFirstRecordOffset;
    /**
     * Offset of the current record's type byte, reported to the listener and printed by the dump
     * methods.
     */
    private long mRecordOffset;
    /**
     * Number of records decoded since toFirstRecord.
     */
    private long mCurrentRecord;

    /**
     * Bit 7 of the type byte, written as 0x80 - 0x100 because 0x80 does not fit in a signed byte;
     * the value is -128.
     */
    private static final byte SMALL_INSTANCE = 0x80 - 0x100;
    private static final byte HAS_REFS = 0x40;
    private static final byte CLASS_CACHE = 0x20;
    /**
     * Masks bits 0-4, which hold the record type, or the size of a small instance.
     */
    private static final byte LEFTOVER = 0x1f;

    /**
     * Internal record type 1-9 of the current record; small instances are stored as 8.
     */
    private byte mType;
    private long mID;
    private long mTraceOffset;
    private int mArrayLength;
    /**
     * Instance size; for small instances it comes from the type byte, so it is 0-31.
     */
    private long mSize;
    private long mClassID;
    private int mRefCount;
    /**
     * Refs of the current record not read yet; nextRecord and hasNextRecord skip these before
     * moving on.
     */
    private int mRefsRemaining;
    /**
     * Delta base shared by record IDs and refs: the last decoded record ID during a walk, or the
     * ID passed to toRefs.
     */
    private long mLastID;

    private static final int INCLUDE_REF_TYPES = 0x1;
    private static final byte SMALL_ARRAY_REF = 0x80 - 0x100;
    private static final byte SMALL_ARRAY_MASK = 0x7f;
    private static final byte SMALL_FIELD_REF = 0x40;
    private static final byte SMALL_FIELD_MASK = 0x3f;
    private static final byte SMALL_STATIC_REF = 0x20;
    private static final byte SMALL_STATIC_MASK = 0x1f;
    /**
     * Offset where the last-read ref starts, including its kind byte, so setRefToZero can seek
     * back to it.
     */
    private long mLastRefOffset;
    private byte mKind;
    private int mIndex;
    private long mRef;

    //Notifier
    private HeapRecordListener mListener = new HeapRecordListener() {
        public void heapRootRef(long offset, long rfr, long refsOffset) {
        }

        public void stackRootRef(long offset, long rfr, long traceOffset, long refsOffset) {
        }

        public void objectRef(long offset, long rfr, long rfrClass, long rfrsize, long refsOffset, int refCount) {
        }
    };


    /**
     * Parses the header fields in their stored order and leaves the cursor at the first record.
     * The class count is masked with 0xff, so a stored byte of 0x80-0xff reads as 128-255 and not
     * as a negative array size.
     */
    public HeapRecords_4(ReadableSection section, AbstractSectionFactory asf) {
        mSection = section;
        mSection.toOffset(0);
        long empty = mSection.getLong();
        assert (empty == 0) : "Invalid section format.";
        mHeaderFlags = mSection.getLong();
        mInstanceMask = mSection.getLong();
        mClassMask = mSection.getLong();
        int numClasses = 0xff & mSection.getByte();
        mClassIDs = new long[numClasses];
        for (int i = 0; i < mClassIDs.length; i++) mClassIDs[i] = mSection.getV8();

        mRecordCount = mSection.getLong();
        mFirstRecordOffset = mSection.getOffset();
        mSection.toOffset(mFirstRecordOffset);
    }


    /**
     * Returns the internal type of the current record, not the external code from getRecordType.
     */
    public int getKind() {
        return mType;
    }

    /**
     * Collapses internal types into external codes: 1, 2, 3 and 7 give 0; 4 to 6 give 1; 8 gives
     * 2; 9 gives 4; any other value passes through unchanged.
     */
    private static int getExternalRecordType(byte type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 7:
                return 0;

            case 4:
            case 5:
            case 6:
                return 1;

            case 8:
                return 2;

            case 9:
                return 4;

            default:
                return type;
        }
    }

    public int getRecordType() {
        return getExternalRecordType(mType);
    }

    public long getRfr() {
        return mID;
    }

    public long getRfrClass() {
        return mClassID;
    }

    public long getRfrSize() {
        return mSize;
    }

    /**
     * Clears the per-record fields first, so fields a type does not carry read as 0 and not as the
     * previous record's values. The ID is rebuilt from the running base: deltas 100, 4 and 12 give
     * IDs 100, 104 and 116. Records must therefore be read in order from toFirstRecord, which
     * resets the base to 0. The offset passed to the listener is where this record's refs begin.
     */
    private void readRecord() {
        mTraceOffset = 0;
        mArrayLength = 0;
        mSize = 0;
        mClassID = 0;
        mRefCount = 0;
        mRefsRemaining = 0;

        mRecordOffset = mSection.getOffset();
        ++mCurrentRecord;
        byte type = mSection.getByte();
        // Example: type byte 0x85 is a small instance of size 5, and 0x49 is an array (type 9)
        // with a ref count.
        boolean smallInstance = (type & SMALL_INSTANCE) != 0;
        boolean hasRefs = (type & HAS_REFS) != 0;
        boolean useClassCache = (type & CLASS_CACHE) != 0;
        byte leftover = (byte) (type & LEFTOVER);

        if (smallInstance) {
            mType = 8;
            mSize = leftover;
        } else {
            mType = leftover;
        }

        long relative = mSection.getV8();
        mID = relative + mLastID;
        mLastID = mID;
        long refOffset;
        // Roots always have one ref and store no count. Objects have refs only when the ref-count
        // bit is set; otherwise mRefCount stays 0.
        switch (mType) {
            case 3:
            case 4:
            case 5:
            case 6:
                mTraceOffset = mSection.getV8();
                // fall through: stack roots also have exactly one ref
            case 1:
            case 2:
            case 7:
                mRefsRemaining = 1;
                mRefCount = 1;
                refOffset = mSection.getOffset();
                break;

            case 9:
                // The array length is read as a v8 and narrowed to int.
                mArrayLength = (int) mSection.getV8();
                // fall through: arrays continue like instances
            case 8:
                if (!smallInstance)
                    mSize = mSection.getV8();

                if (useClassCache) { // class cache index fits in one byte
                    // Masking gives 0-255, so an index byte of 0x80 or above still addresses the
                    // cache.
                    int index = 0xff & mSection.getByte();
                    assert (index < mClassIDs.length);
                    mClassID = mClassIDs[index];
                } else {
                    mClassID = mSection.getV8();
                }

                assert (mClassID > 0);

                if (hasRefs) {
                    mRefCount = (int) mSection.getV8();
                    mRefsRemaining = mRefCount;
                }
                refOffset = mSection.getOffset();
                break;
            default:
                throw new IllegalArgumentException("Invalid record type (" + Long.toHexString(mRecordOffset) + "): " + mType);
        }
        notify(refOffset);
    }

    /**
     * Reads only the type byte at the offset and applies the same small-instance rule as
     * readRecord, returning the internal type.
     */
    public int getKind(long offset) {
        byte type = mSection.getByte(offset);
        boolean smallInstance = (type & SMALL_INSTANCE) != 0;
        byte leftover = (byte) (type & LEFTOVER);

        byte recordType = smallInstance ? (byte) 8 : leftover;
        return recordType;
    }

    public int getRecordType(long offset) {
        return getExternalRecordType((byte) getKind(offset));
    }

    /**
     * Seeks to the record and skips the ID delta. For arrays it also skips the length, since case
     * 9 falls into case 8. It then skips the size unless the instance is small and reads the class
     * from the cache or as a v8. The cursor is put back before returning. Roots have no class and
     * throw.
     */
    public long getRfrClass(long offset) {
        long current = mSection.getOffset();
        mSection.toOffset(offset);
        byte type = mSection.getByte();
        boolean smallInstance = (type & SMALL_INSTANCE) != 0;
        boolean useClassCache = (type & CLASS_CACHE) != 0;
        byte leftover = (byte) (type & LEFTOVER);

        byte recordType = smallInstance ? (byte) 8 : leftover;
        mSection.getV8();
        switch (recordType) {
            case 9:
                mSection.getV8();

            case 8:
                break;
            default:
                throw new IllegalArgumentException("No class for type: " + type);
        }

        if (!smallInstance) mSection.getV8(); // skip Size.

        long classID;
        if (useClassCache) { // class cache index fits in one byte
            int index = 0xff & mSection.getByte();
            assert (index < mClassIDs.length);
            classID = mClassIDs[index];

        } else {
            classID = mSection.getV8();
        }

        mSection.toOffset(current);
        return classID;
    }

    /**
     * Returns the size from the type byte for small instances, the stored v8 size for instances
     * and arrays, and 0 for roots; the cursor is restored on every path.
     */
    public long getRfrSize(long offset) {
        long current = mSection.getOffset();
        mSection.toOffset(offset);
        byte type = mSection.getByte();
        boolean smallInstance = (type & SMALL_INSTANCE) != 0;
        byte leftover = (byte) (type & LEFTOVER);

        byte recordType = smallInstance ? (byte) 8 : leftover;
        if (smallInstance) {
            mSection.toOffset(current);
            return leftover;
        }

        type = recordType;
        // Skips the ID delta; arrays then also skip their length by falling into case 8.
        mSection.getV8();
        long size;
        switch (type) {
            case 9:
                mSection.getV8();
            case 8:
                assert (!smallInstance);
                size = mSection.getV8();
                break;
            default:
                size = 0;
        }
        mSection.toOffset(current);
        return size;
    }

    /**
     * Small instances and non-array records give 0. For arrays the v8 after the ID delta is
     * narrowed to int. The cursor is restored either way.
     */
    public int getArrayLength(long offset) {
        long current = mSection.getOffset();
        mSection.toOffset(offset);
        byte type = mSection.getByte();
        boolean smallInstance = (type & SMALL_INSTANCE) != 0;
        byte leftover = (byte) (type & LEFTOVER);

        byte recordType = smallInstance ? (byte) 8 : leftover;
        if (smallInstance) {
            mSection.toOffset(current);
            return 0;
        }

        type = recordType;
        mSection.getV8();
        int arrayLength;
        if (type == 9) {
            arrayLength = (int) mSection.getV8();
        } else {
            arrayLength = 0;
        }
        mSection.toOffset(current);
        return arrayLength;
    }

    /**
     * With header flag bit 0 set, the kind byte's compact forms are tested from bit 7 down, so a
     * raw kind must stay below 0x20 to be read as itself. Without the flag every ref has kind 0,
     * and its index is the number of refs still after it, because readRef decrements before
     * calling here. Of three refs, the first gets 2, then 1, then 0.
     */
    private void readRefType() {
        if ((mHeaderFlags & INCLUDE_REF_TYPES) != 0) {
            byte kind = mSection.getByte();
            if ((kind & SMALL_ARRAY_REF) != 0) {
                // Array Index
                mKind = 3;
                mIndex = kind & SMALL_ARRAY_MASK;
            } else if ((kind & SMALL_FIELD_REF) != 0) {
                // Field Index
                mKind = 2;
                mIndex = kind & SMALL_FIELD_MASK;
            } else if ((kind & SMALL_STATIC_REF) != 0) {
                // Static Index
                mKind = 8;
                mIndex = kind & SMALL_STATIC_MASK;
            } else {
                mKind = kind;
                switch (mKind) {
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                        // Only these kinds carry an explicit index; any other raw kind gets index
                        // 0.
                        mIndex = (int) mSection.getV8();
                        break;

                    default:
                        mIndex = 0;
                        break;
                }
            }
        } else {
            mKind = 0;
            mIndex = mRefsRemaining;
        }
    }

    /**
     * Decodes the next ref's delta against mLastID. For record 200, a delta of -50 gives 150, 0
     * gives a null ref and Long.MIN_VALUE gives 200 itself. With assertions off, a call with no
     * refs left leaves mRef as it was.
     */
    private void readRef() {
        assert (mRefsRemaining > 0) : "Expecting more references.";
        if (mRefsRemaining > 0) {
            --mRefsRemaining;
            mLastRefOffset = mSection.getOffset();
            readRefType();
            long relative = mSection.getV8();
            if (relative == Long.MIN_VALUE) {
                mRef = mLastID;
            } else if (relative == 0) {
                mRef = 0;
            } else {
                mRef = mLastID + relative;
            }
        }
    }

    /**
     * Rereads the last ref's kind byte to step past it, then rewrites the delta in place through
     * the writable view. The assertion checks that the cursor ends where it was, so the new value
     * must take as many bytes as the old one. Needs a writable section and a ref read beforehand.
     */
    public void setRefToZero() {
        long currentOffset = mSection.getOffset();
        mSection.toOffset(mLastRefOffset);
        readRefType();
        ((WritableSection) mSection).updateWithNullV8();
        assert currentOffset == mSection.getOffset()
                : "Expecting to be at " + Long.toHexString(currentOffset)
                + "; found: " + Long.toHexString(mSection.getOffset());

    }

    /**
     * Reads the next ref and wraps it as an edge from the given ID, with the kind and index just
     * decoded.
     */
    public HeapEdge next(long from) {
        readRef();
        return new HeapEdge(from, mRef, mKind, mIndex, false);
    }

    /**
     * Seeks to the refs at offset and reads count edges, decoding each delta against rfrID.
     */
    public HeapEdge[] getRefs(long rfrID, long offset, int count) {
        toRefs(rfrID, offset, count);
        HeapEdge[] refs = new HeapEdge[count];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = next(rfrID);
        }
        return refs;
    }

    /**
     * Moves the shared cursor and delta base. A later nextRecord therefore skips the count refs
     * from here and decodes the record after them relative to rfrID.
     */
    public void toRefs(long rfrID, long offset, int count) {
        mSection.toOffset(offset);
        mLastID = rfrID;
        mRefsRemaining = count;
    }

    public boolean hasNextRef() {
        return mRefsRemaining > 0;
    }

    public long nextRef() {
        readRef();
        return mRef;
    }

    /**
     * Swaps in the given listener for one full pass from the first record, then puts the previous
     * one back; the cursor ends at the end of the section.
     */
    public void walkDump(HeapRecordListener listener) {
        HeapRecordListener temp = mListener;
        mListener = listener;
        toFirstRecord();
        while (hasNextRecord()) {
            nextRecord();
        }
        mListener = temp;
    }

    public long getRecordCount() {
        return mRecordCount;
    }

    /**
     * Resets every per-walk field, including the delta base, so ID decoding restarts from 0.
     */
    public void toFirstRecord() {
        mTraceOffset = 0;
        mArrayLength = 0;
        mSize = 0;
        mClassID = 0;
        mRefCount = 0;
        mRefsRemaining = 0;
        mLastID = 0;
        mLastRefOffset = 0;

        mCurrentRecord = 0;
        mRecordOffset = 0;
        mSection.toOffset(mFirstRecordOffset);
    }

    /**
     * Skips the current record's unread refs first so the cursor sits at the next record; calling
     * this therefore consumes those refs. The end test is on remaining section bytes.
     */
    public boolean hasNextRecord() {
        while (hasNextRef()) {
            nextRef();
        }
        return mSection.remaining() > 0;
    }

    /**
     * Skips refs the same way as hasNextRecord, then decodes one record; any failure is rethrown
     * with the starting offset and the section size.
     */
    public void nextRecord() {
        while (hasNextRef()) {
            nextRef();
        }

        long offset = mSection.getOffset();
        try {
            readRecord();
        } catch (Throwable t) {
            throw new RuntimeException("Bad stuff happened: "
                    + offset + " of "
                    + mSection.size() + ".",
                                      t);
        }
    }

    /**
     * Types 3-6 go to stackRootRef with the trace offset, 1, 2 and 7 go to heapRootRef, and 8 and
     * 9 both go to objectRef with size and ref count; the array length is not passed on.
     */
    private void notify(long refOffset) {

        switch (mType) {
            case 3:
            case 4:
            case 5:
            case 6: {
                mListener.stackRootRef(mRecordOffset, mID, mTraceOffset, refOffset);
                break;
            }
            case 7:
            case 2:
            case 1: {
                mListener.heapRootRef(mRecordOffset, mID, refOffset);
                break;
            }
            case 8: {
                mListener.objectRef(mRecordOffset, mID, mClassID, mSize, refOffset, mRefCount);
                break;
            }
            case 9: {
                mListener.objectRef(mRecordOffset, mID, mClassID, mSize, refOffset, mRefCount);

                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid record type: " + mType);
            }
        }
    }

    /**
     * Prints the decoded header, with the masks in binary and the flags and offsets in hex.
     */
    public void dumpPreamble(PrintStream out) {
        out.println("HEADER");
        out.println("Flags: " + hexString(mHeaderFlags));
        out.println("Instance mask: " + Long.toBinaryString(mInstanceMask));
        out.println("Class mask: " + Long.toBinaryString(mClassMask));
        out.println("Class cache length: " + mClassIDs.length);
        for (int i = 0; i < mClassIDs.length; i++) {
            out.println("\t[" + i + "]: " + mClassIDs[i]);
        }
        out.println("Record count: " + mRecordCount);
        out.println("First record: " + hexString(mFirstRecordOffset));
    }

    private void dumpHeapRoot(PrintStream out) {
        out.println("HEAP_ROOT_RECORD: " + hexString(mRecordOffset));
        out.println("\tid: " + hexString(mID));
        out.println("\ttype: " + hexString(mType));
    }


    private void dumpStackRoot(PrintStream out) {
        out.println("STACK_ROOT_RECORD: " + hexString(mRecordOffset));
        out.println("\tid: " + hexString(mID));
        out.println("\ttype: " + hexString(mType));
        out.println("\tstack: " + hexString(mTraceOffset));
    }

    private void dumpInstance(PrintStream out) {
        out.println("OBJECT_REF_RECORD: " + hexString(mRecordOffset));
        out.println("\tid: " + hexString(mID));
        out.println("\ttype: " + hexString(mType));
        out.println("\tclass: " + hexString(mClassID));
        out.println("\tSize: " + mSize);
        out.println("\tRefCount: " + mRefCount);
    }

    private void dumpArray(PrintStream out) {
        out.println("ARRAY_REF_RECORD: " + hexString(mRecordOffset));
        out.println("\tid: " + hexString(mID));
        out.println("\ttype: " + hexString(mType));
        out.println("\tclass: " + hexString(mClassID));
        out.println("\tSize: " + mSize);
        out.println("\tarraylen: " + mArrayLength);
        out.println("\tRefCount: " + mRefCount);
    }

    private void dumpRef(PrintStream out) {
        out.println("\tRef: " + hexString(mLastRefOffset));
        out.println("\t\ttype/index - ref: " + hexString(mKind) + "/" + mIndex + " - " + hexString(mRef));
    }

    /**
     * Picks the printer by external code, then reads and prints each remaining ref, so afterwards
     * the cursor is at the next record.
     */
    public void dumpRecord(PrintStream out) {
        int recordType = getRecordType();

        switch (recordType) {
            case 0:
                dumpHeapRoot(out);
                break;

            case 4:
                dumpArray(out);
                break;

            case 2:
                dumpInstance(out);
                break;

            case 1:
                dumpStackRoot(out);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + getRecordType());
        }

        while (mRefsRemaining != 0) {
            nextRef();
            dumpRef(out);
        }
    }

    public WritableSection getWritableSection() {
        return (WritableSection) mSection;
    }


    /**
     * Maps root kinds 1-7 to ref types 21-27, that is root + 20; any other value throws.
     */
    static byte getRefTypeFromRoot(int root) {
        switch (root) {
            case 1:
                return 21;
            case 2:
                return 22;
            case 3:
                return 23;
            case 4:
                return 24;
            case 5:
                return 25;
            case 6:
                return 26;
            case 7:
                return 27;
            default:
                throw new IllegalArgumentException("Invalid root kind: " + root);
        }
    }

    /**
     * Each record counts one type byte plus up to five v8 values. Each ref counts one v8 delta,
     * plus a kind byte and a v8 index with field info. The header counts five longs and 256 cache
     * entries. Example: 10 records, 20 refs, field info, v8 length 9 give 460 + 200 + 180 + 40 +
     * 2304 = 3184.
     */
    static long sectionSizeEstimate(long recordCount, long refCount, boolean fieldInfo, int maxV8Length) {
        long size = recordCount * (1 + maxV8Length * 5);
        if (fieldInfo) size += (refCount * (maxV8Length + 1));
        size += refCount * maxV8Length;
        size += 8 * 5 + (256 * maxV8Length);
        return size;
    }

    /**
     * Builds a writer over the container stream; its header is written at once at the stream's
     * current position.
     */
    static Writer getWriter(ContainerOutputStream out, boolean fieldInfo, long instanceMask, long classMask, long[] classCache, long recordCount)
            throws IOException {
        return new ContainerWriter(out, fieldInfo, instanceMask, classMask, classCache, recordCount);
    }

    /**
     * Builds a writer over a section; it seeks to offset 0 and writes the header there at once.
     */
    static Writer getWriter(WritableSection section, boolean fieldInfo, long instanceMask, long classMask, long[] classCache, long recordCount) throws IOException {
        return new SectionWriter(section, fieldInfo, instanceMask, classMask, classCache, recordCount);
    }

    private static class SectionWriter extends Writer {
        private final WritableSection mSection;

        private SectionWriter(WritableSection section, boolean fieldInfo, long iMask, long cMask, long[] classCache, long recordCount) throws IOException {
            super(fieldInfo, iMask, cMask, classCache, recordCount);
            mSection = section;
            mSection.toOffset(0);
            writeHeader();
        }

        protected void putV8(long v) {
            mSection.putV8(v);
        }

        protected void putByte(byte b) {
            mSection.putByte(b);
        }

        protected void putLong(long l) {
            mSection.putLong(l);
        }
    }

    private static class ContainerWriter extends Writer {

        private final ContainerOutputStream mOut;

        protected ContainerWriter(ContainerOutputStream out, boolean fieldInfo, long iMask, long cMask, long[] classCache, long recordCount) throws IOException {
            super(fieldInfo, iMask, cMask, classCache, recordCount);
            mOut = out;
            writeHeader();
        }

        protected void putV8(long v) throws IOException {
            mOut.putV8(v);
        }

        protected void putByte(byte b) throws IOException {
            mOut.putByte(b);
        }

        protected void putLong(long l) throws IOException {
            mOut.putLong(l);
        }
    }

    /**
     * Encodes records and refs in the reader's format, delta-coding IDs against the last record
     * written; subclasses supply only the three primitive writes. Each record's refs must be
     * written right after it: exactly one for a root, and refCount for an object.
     */
    abstract static class Writer {
        private final boolean mFieldInfo;
        private final long mInstanceMask;
        private final long mClassMask;
        private final long[] mClassCache;
        private final long mRecordCount;
        private long mLastRecordID;
        private long mRecordsWritten;

        /**
         * Sorts the caller's class cache array in place, because the same array is kept and
         * searched with binarySearch. The header then lists classes in that sorted order, which
         * the one-byte indexes refer to.
         */
        private Writer(boolean fieldInfo, long iMask, long cMask, long[] classCache, long recordCount) throws IOException {
            mFieldInfo = fieldInfo;
            mInstanceMask = -1;
            mClassMask = -1;
            mLastRecordID = 0;
            mClassCache = classCache;
            mRecordCount = recordCount;
            assert (mClassCache.length >= 0);
            assert (mClassCache.length <= 256);
            Arrays.sort(mClassCache);
        }

        /**
         * Matches the reader's constructor: a zero long, flags with bit 0 set when field info is
         * on, the two masks, the one-byte cache size and its v8 IDs, then the record count. More
         * than 255 entries are refused because the size must fit one byte.
         */
        protected void writeHeader() throws IOException {
            long empty = 0;
            putLong(empty);

            long flags = 0;
            if (mFieldInfo) flags |= INCLUDE_REF_TYPES;
            putLong(flags);

            putLong(mInstanceMask);
            putLong(mClassMask);
            if (mClassCache.length > MAX_CLASS_CACHE)
                throw new IllegalArgumentException("Class cache cannot exceed 255");
            putByte((byte) mClassCache.length);
            for (int i = 0; i < mClassCache.length; i++) putV8(mClassCache[i]);
            putLong(mRecordCount);
        }

        /**
         * Example: an instance of size 12 with 3 refs and a cached class gets 0x80|12 = 0x8c, then
         * 0xcc with the ref bit and 0xec with the cache bit. The ID delta, the cache index byte
         * and the count 3 follow, with no size v8. Roots write only the type byte and ID delta,
         * plus a trace offset for types 3-6.
         */
        private void writeRecord(byte type, long id, long traceOffset, long arrayLength, long size, long classID, long refCount) throws IOException {
            ++mRecordsWritten;

            // Only plain instances of size at most 31 use the small form; arrays always store
            // their size.
            boolean smallInstance = type == 8 && size <= 31;
            boolean hasRefs = refCount > 0;
            // A negative binarySearch result means the class is not cached, and it is written as a
            // full v8.
            int classIndex = getIndex(classID);
            boolean useClassCache = classIndex >= 0;

            byte firstByte;
            if (smallInstance) {
                firstByte = (byte) (size | SMALL_INSTANCE);
            } else {
                firstByte = type;
            }

            if (hasRefs) {
                firstByte |= HAS_REFS;
            }

            if (useClassCache) {
                firstByte |= CLASS_CACHE;
            }

            putByte(firstByte);
            // The delta is taken from the previous record written, so the reader rebuilds IDs only
            // when it reads records in the order they were written.
            long relative = id - mLastRecordID;
            putV8(relative);
            mLastRecordID = id;
            switch (type) {
                case 3:
                case 4:
                case 5:
                case 6:
                    putV8(traceOffset);
                case 1:
                case 2:
                case 7:
                    break;
                case 9:
                    putV8(arrayLength);
                case 8:

                    if (!smallInstance)
                        putV8(size);

                    assert (classID != 0);

                    if (useClassCache) { // class cache index fits in one byte
                        putByte((byte) classIndex);
                    } else {
                        putV8(classID);
                    }
                    if (hasRefs)
                        putV8(refCount);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        /**
         * Compact kind bytes keep the index in the low bits. Field index 10 becomes 0x4a, while
         * array index 200 exceeds 127 and is written as raw kind 3 followed by a v8 200. A self
         * reference would give delta 0, which the reader takes as null, so it is sent as
         * Long.MIN_VALUE. A true delta of Long.MIN_VALUE is refused because it would read back as
         * self.
         */
        private void writeRef(boolean includeKind, byte kind, int index, long ref) throws IOException {
            if (includeKind) {
                if (kind == 3 && index <= SMALL_ARRAY_MASK) {
                    // Array Index
                    putByte((byte) (SMALL_ARRAY_REF | index));
                } else if (kind == 2 && index <= SMALL_FIELD_MASK) {
                    // Field Index
                    putByte((byte) (SMALL_FIELD_REF | index));
                } else if (kind == 8 && index <= SMALL_STATIC_MASK) {
                    // Static Index
                    putByte((byte) (SMALL_STATIC_REF | index));
                } else {
                    putByte(kind);
                    switch (kind) {
                        case 2:
                        case 3:
                        case 8:
                        case 9:
                            putV8(index);
                            break;

                        default:
                            break;
                    }
                }
            }
            long relative = ref - mLastRecordID;
            if (relative == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Unable to process reference " + ref + " from last instance " + mLastRecordID);
            }

            if (relative == 0) {
                relative = Long.MIN_VALUE;
            }
            putV8(relative);
        }

        protected abstract void putV8(long v) throws IOException;

        protected abstract void putByte(byte b) throws IOException;

        protected abstract void putLong(long l) throws IOException;

        /**
         * Returns the cache position from binarySearch, or a negative value when the class is
         * absent; this needs the cache sorted, which the constructor does.
         */
        private int getIndex(long classID) {
            final int index = Arrays.binarySearch(mClassCache, classID);
            assert (index < MAX_CLASS_CACHE);
            return index;
        }

        /**
         * Roots pass zeros for the fields they lack, and writeRecord writes none of them.
         */
        void writeHeapRoot(byte type, long id) throws IOException {
            writeRecord(type, id, 0, 0, 0, 0, 0);
        }

        void writeStackRoot(byte type, long id, long traceOffset) throws IOException {
            writeRecord(type, id, traceOffset, 0, 0, 0, 0);
        }

        void writeInstance(byte type, long id, long size, long classID, long refCount) throws IOException {
            writeRecord(type, id, 0, 0, size, classID, refCount);
        }

        void writeArray(byte type, long id, long arrayLength, long size, long classID, long refCount) throws IOException {
            writeRecord(type, id, 0, arrayLength, size, classID, refCount);
        }

        /**
         * Writes a ref with no kind byte. It fits only sections whose header flag for field info
         * is off, since the reader decides per section whether a kind byte comes before each
         * delta.
         */
        void writeRef(long ref) throws IOException {
            writeRef(false, (byte) 0, 0, ref);
        }

        void writeRef(byte kind, int index, long ref) throws IOException {
            writeRef(true, kind, index, ref);
        }

        /**
         * Counts writeRecord calls, which can be checked against the record count already written
         * to the header.
         */
        long getRecordsWritten() {
            return mRecordsWritten;
        }

    }
}
