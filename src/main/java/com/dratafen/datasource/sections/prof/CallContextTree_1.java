/*
 * Reads and updates a section of fixed-size records that form a call-context tree, in which each
 * node links to its parent, first child and next sibling by byte offsets into the section, with 0
 * meaning none. The constructor works out the record size from the timer count and object
 * tracking, checks the section length, reads the two header values and scans for recursive nodes.
 * Callers iterate with toFirstRecord, hasNextRecord and nextRecord, which loads the current record
 * into the fields the getters return; the private offset-based accessors read and write without
 * moving that cursor. convertSelfTimes walks down from the root and adds each child's first timer,
 * and its object count, into every ancestor. The static writers lay out the header and the records
 * in the same order nextRecord reads them.
 */
package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;

import java.io.PrintStream;

public class CallContextTree_1 extends RecordBasedSection {

    /**
     * The header takes 12 bytes: the record size at 0, then the requested and minimum
     * encapsulation detail as 4-byte values at 4 and 8.
     */
    final static int FIRST_RECORD_OFFSET = 12;

    final static int ENC_DETAIL_OFFSET = 4;

    public final static int METHOD_NODE = 0;

    public final static int RECURSIVE_NODE = 1;

    public final static int THREAD_NODE = 2;

    public final static int ROOT_NODE = 3;

    /**
     * Shares the node-type byte with the values above; dumpRecord labels 4 as "grouped".
     */
    public final static int FLAG_GROUPED = 4;

    public static final int ENC_DETAIL_NONE = 0x02;

    public static final int ENC_DETAIL_GROUPED = 0x04;

    public static final int ENC_DETAIL_FULL = 0x08;

    private final WritableSection mSection;

    private final boolean mHasObjects;

    private final long mNumRecords;

    private final int mRecordSize;

    private final long mEncDetailRequested;

    private final long mEncDetailMin;

    /**
     * Offset of the record last loaded by nextRecord; the fields below hold that record's values
     * until the next call.
     */
    private long mRecordOffset;

    private long mDrataFenID;

    private long mParentOffset;

    private long mFirstChildOffset;

    private long mSiblingOffset;

    private byte mNodeType;

    private long mNumCalls;

    private long mNumCatches;

    private long mNumExceptionExits;

    private long[] mCumulTimes;

    private long mCumulObjs;

    private boolean mHasCollapsedRecursion;

    public CallContextTree_1(ReadableSection rs, AbstractSectionFactory asf) throws SectionException {
        // The cast requires a writable section, because convertSelfTimes updates records in place.
        mSection = (WritableSection)rs;
        SectionFactory sf = (SectionFactory)asf;
        mHasObjects = sf.hasObjectTracking();

        // Initialize
        TimerData_1 timerData = (TimerData_1)asf.getSection(TimerData_1.class);
        int numTimers = (int)timerData.getRecordCount();
        mCumulTimes = new long[numTimers];
        mRecordSize = getRecordSize(asf);

        mEncDetailRequested = mSection.getU4(ENC_DETAIL_OFFSET);
        mEncDetailMin = mSection.getU4(ENC_DETAIL_OFFSET + 4);

        // Section length check, and init #records field.
        long recordsLength = mSection.size() - FIRST_RECORD_OFFSET;
        // Example: two timers with object tracking give 41 + 16 + 8 = 65-byte records, so a
        // 207-byte section holds (207 - 12) / 65 = 3 records; any partial trailing record is
        // rejected here.
        if (recordsLength % mRecordSize != 0) {
            throw new SectionException("Invalid Section size: " + mSection.size());
        }
        mNumRecords = recordsLength / mRecordSize;

        // determine if we've collapsed recursion
        mHasCollapsedRecursion = false;
        // The scan stops at the first recursive node, and the cursor is then reset so callers
        // start at the first record.
        toFirstRecord();
        while (hasNextRecord()) {
            nextRecord();
            if (isRecursive(mRecordOffset)) {
                mHasCollapsedRecursion = true;
                break;
            }
        }
        toFirstRecord();
    }

    /**
     * Must match the field order of writeRecord and nextRecord: the timers follow the three
     * counts, and the object count comes last.
     */
    static int getRecordSize(int numTimers, boolean hasObjects) {
        // 4 4-byte numbers, 1 byte of type, and 3 8-byte counts.
        int recordSize = 41;
        recordSize += 8 * numTimers;
        if (hasObjects) {
            // cumulative object count
            recordSize += 8;
        }
        return recordSize;
    }

    static int getRecordSize(AbstractSectionFactory asf) throws SectionException {
        TimerData_1 timerData = (TimerData_1)asf.getSection(TimerData_1.class);
        int numTimers = (int)timerData.getRecordCount();
        return getRecordSize(numTimers, ((SectionFactory)asf).hasObjectTracking());
    }

    boolean hasCollapsedRecursion() {
        return mHasCollapsedRecursion;
    }

    public long getEncapsulationDetailRequested() {
        return mEncDetailRequested;
    }

    public long getEncapsulationDetailMinimum() {
        return mEncDetailMin;
    }

    public long getDrataFenID() {
        return mDrataFenID;
    }

    public long getParentOffset() {
        return mParentOffset;
    }

    public long getFirstChildOffset() {
        return mFirstChildOffset;
    }

    public long getSiblingOffset() {
        return mSiblingOffset;
    }

    public byte getNodeType() {
        return mNodeType;
    }

    public long getNumCalls() {
        return mNumCalls;
    }

    public long getNumCatches() {
        return mNumCatches;
    }

    public long getNumExceptionExits() {
        return mNumExceptionExits;
    }

    /**
     * Copies the first dest.length timers, so a dest longer than the timer count makes arraycopy
     * throw.
     */
    public void getCumulTimes(long dest[]) {
        System.arraycopy(mCumulTimes, 0, dest, 0, dest.length);
    }

    public long getCumulObjs() {
        return mCumulObjs;
    }

    public long getRecordOffset() {
        return mRecordOffset;
    }

    @Override
    public long getRecordCount() {
        return mNumRecords;
    }

    private boolean isRecursive(long offset) {
        // The node-type byte sits at 16, after four 4-byte fields; only type 1 counts, so a
        // grouped node is not recursive.
        final byte flags = mSection.getByte(offset + 4 + 4 + 4 + 4);
        return flags == RECURSIVE_NODE;
    }

    // Random access, doesn't set 'internal' fields.
    private long getParentOffset(long offset) {
        return mSection.getU4(offset + 4);
    }

    private long getFirstChildOffset(long offset) {
        return mSection.getU4(offset + 4 + 4);
    }

    private long getSiblingOffset(long offset) {
        return mSection.getU4(offset + 4 + 4 + 4);
    }

    private long getTime(long offset, int index) {
        return mSection.getLong(offset + 4 + 4 + 4 + 4 + 1 + 8 + 8 + 8 + (index * 4));
    }

    private void setTime(long offset, int index, long value) {
        mSection.putLong(offset + 4 + 4 + 4 + 4 + 1 + 8 + 8 + 8 + (index * 4), value);
    }

    private long getObjs(long offset) {
        // The object count fills the last 8 bytes of a record and is only present when object
        // tracking is on.
        return mSection.getLong(offset + mRecordSize - 8);
    }

    private void setObjs(long offset, long val) {
        mSection.putLong(offset + mRecordSize - 8, val);
    }

    /**
     * Moves the shared cursor through every record and leaves it at the end. It throws rather than
     * returning false, so it can sit in an assert and still report the offsets involved.
     */
    boolean validChildRelationships() {
        toFirstRecord();
        while (hasNextRecord()) {
            nextRecord();
            long parent = mRecordOffset;

            // Iterate through children; recursive nodes are skipped.
            if (mNodeType == RECURSIVE_NODE) {
                continue;
            }
            for (long child = mFirstChildOffset; child != 0; child = getSiblingOffset(child)) {
                long foundParent = getParentOffset(child);
                if (foundParent != parent) {
                    throw new RuntimeException("Invalid parent/child: " + hexString(parent)
                            + " has child " + hexString(child) + " that lists parent of "
                            + hexString(foundParent));
                }
            }
        }
        return true;
    }

    /**
     * Throws on a revisited offset, which catches a looping sibling chain that would make later
     * sibling walks endless; also leaves the cursor at the end.
     */
    boolean validSiblings() {
        toFirstRecord();
        TLongHashSet siblings = new TLongHashSet(Hashing.longHashingStrategy());
        while (hasNextRecord()) {
            nextRecord();
            siblings.clear();

            // Iterate through 'known' siblings.
            for (long sibling = mSiblingOffset; sibling != 0; sibling = getSiblingOffset(sibling)) {
                if (siblings.contains(sibling)) {
                    throw new RuntimeException("Invalid sibling list for node: "
                            + hexString(mRecordOffset) + " -- child " + hexString(sibling)
                            + " was problematic.");
                }
                assert !siblings.contains(sibling);
                siblings.add(sibling);
            }
        }
        return true;
    }

    @Override
    public void toFirstRecord() {
        mSection.toOffset(FIRST_RECORD_OFFSET);
    }

    public void toOffset(long offset) {
        mSection.toOffset(offset);
    }

    @Override
    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    /**
     * Follows parent links up from the first record until one has parent 0. It relies on the
     * parent chain ending.
     */
    public long getRoot() {
        // Start at the first record, go up the tree
        long node = FIRST_RECORD_OFFSET;
        long parent;
        while ((parent = getParentOffset(node)) != 0) {
            node = parent;
        }
        return node;
    }

    /**
     * Adds only the first timer to the given node and to each of its ancestors.
     */
    private void addToParents(long parent, long selfTime) {
        for (; parent != 0; parent = getParentOffset(parent)) {
            // Update parent's counts
            long time = selfTime + getTime(parent, 0);
            setTime(parent, 0, time);
        }
    }

    private void addToParents(long parent, long selfTime, long selfObj) {
        for (; parent != 0; parent = getParentOffset(parent)) {
            // Update parent's counts
            long time = selfTime + getTime(parent, 0);
            setTime(parent, 0, time);
            long objs = selfObj + getObjs(parent);
            setObjs(parent, objs);
        }
    }

    /**
     * Example: root R (timer 1) has child A (5), and A has child B (3). Visiting R adds 5 to R,
     * and visiting A adds 3 to both A and R. This gives B 3, A 8 and R 9, so each node ends with
     * its own value plus all of its descendants'.
     */
    void convertSelfTimes() {
        assert validSiblings();
        assert validChildRelationships();

        TLongArrayList toVisit = new TLongArrayList();
        toVisit.add(getRoot());
        int size;
        while ((size = toVisit.size()) > 0) {
            // Pops from the end, so the walk is depth-first. A node is reached only after its
            // parent has added it upward, so its stored value is still its own when it is read.
            long current = toVisit.remove(size - 1);

            // For each child, add total time to my record.
            for (long child = getFirstChildOffset(current); child != 0; child = getSiblingOffset(child)) {
                if (mHasObjects) {
                    addToParents(current, getTime(child, 0), getObjs(child));
                } else {
                    addToParents(current, getTime(child, 0));
                }
                // A recursive child's time is still added upward, but its subtree is not visited.
                if (!isRecursive(child)) {
                    toVisit.add(child);
                }
            }
        }
    }

    static void writeRecordSize(WritableSection wr, int size) {
        // Moves the writer's cursor to offset 0 first, so this can be called at any point in
        // writing.
        wr.toOffset(0);
        wr.putU4(size);
    }

    static void writeEncapsulationDetail(WritableSection wr, long requested, long min) {
        // Leaves the writer at offset 12, where the first record belongs.
        wr.toOffset(ENC_DETAIL_OFFSET);
        wr.putU4(requested);
        wr.putU4(min);
    }

    static void writeRecord(WritableSection wr, long dratafenID, long parentOffset,
            long firstChild, long sibling, byte flags, long numCalls, long numCatches,
            long numExceptionExits, long[] times, final long obj) {

        wr.putU4(dratafenID);
        wr.putU4(parentOffset);
        wr.putU4(firstChild);
        wr.putU4(sibling);
        wr.putByte(flags);
        wr.putLong(numCalls);
        wr.putLong(numCatches);
        wr.putLong(numExceptionExits);
        for (int i = 0; i < times.length; i++) {
            wr.putLong(times[i]);
        }
        // A negative obj writes no object field, so it must be negative exactly when object
        // tracking is off for records to match getRecordSize.
        if (obj >= 0) {
            wr.putLong(obj);
        }
    }

    @Override
    public void nextRecord() {
        // Reads in writeRecord's order and advances exactly one record, provided the timer count
        // and tracking match those used when writing.
        mRecordOffset = mSection.getOffset();
        mDrataFenID = mSection.getU4();
        mParentOffset = mSection.getU4();
        mFirstChildOffset = mSection.getU4();
        mSiblingOffset = mSection.getU4();
        mNodeType = mSection.getByte();
        mNumCalls = mSection.getLong();
        mNumCatches = mSection.getLong();
        mNumExceptionExits = mSection.getLong();
        for (int i = 0; i < mCumulTimes.length; i++) {
            mCumulTimes[i] = mSection.getLong();
        }
        // Without tracking, mCumulObjs keeps whatever value it already had.
        if (mHasObjects) {
            mCumulObjs = mSection.getLong();
        }
    }

    @Override
    public void dumpRecord(PrintStream out) {
        out.println("Record offset: " + hexString(mRecordOffset));
        out.println("DrataFenID:      " + hexString(mDrataFenID) + "/" + mDrataFenID);
        out.println("Parent offset: " + hexString(mParentOffset));
        out.println("First child offset: " + hexString(mFirstChildOffset));
        out.println("Sibling offset: " + hexString(mSiblingOffset));
        // An unlisted node type is printed as "unknown" rather than rejected.
        String flags;
        if (mNodeType == METHOD_NODE) {
            flags = "method";
        } else if (mNodeType == RECURSIVE_NODE) {
            flags = "recursive";
        } else if (mNodeType == ROOT_NODE) {
            flags = "root";
        } else if (mNodeType == THREAD_NODE) {
            flags = "thread";
        } else if (mNodeType == FLAG_GROUPED) {
            flags = "grouped";
        } else {
            flags = "unknown";
        }
        out.println("Flags: " + hexString(mNodeType) + " (" + flags + ")");
        out.println("Num calls: " + mNumCalls);
        out.println("Num catches: " + mNumCatches);
        out.println("Num exits by exception: " + mNumExceptionExits);
        out.println("Timers:");
        for (int i = 0; i < mCumulTimes.length; i++) {
            out.println("\t[" + i + "]: " + mCumulTimes[i]);
        }
        if (mHasObjects) {
            out.println("Cumul objects: " + mCumulObjs);
        }
    }
}
