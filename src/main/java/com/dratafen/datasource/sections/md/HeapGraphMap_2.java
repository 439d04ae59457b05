/*
 * Stores the ID-to-record map as an open-addressed hash table in a section of fixed 28-byte slots.
 * Each slot holds a long DrataFen ID, then an unsigned 4-byte graph offset, an int ref count, an
 * unsigned 4-byte ref offset, an int referrer count and an unsigned 4-byte referrer offset. An ID
 * of 0 marks an empty slot. Static writers place IDs, offsets and merged edge counts by double
 * hashing. Instance lookups rehash each ID the same way, and record iteration scans the slots in
 * order while the setters patch the slot last read.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.compactcollections.JPLongLongHashMap;
import com.dratafen.datasource.util.compactcollections.JPLongLongIterator;

import gnu.trove.PrimeFinder;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongLongIterator;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

public class HeapGraphMap_2 extends RecordBasedSection {

    /**
     * Each slot starts with an 8-byte ID at 0, followed by five 4-byte fields at the offsets
     * below, for 8 + 5 × 4 = 28 bytes.
     */
    private static final int RECORD_SIZE = 28;
    private static final int RECORD_OFFSET = 8;
    private static final int REF_COUNT = 12;
    private static final int REF_OFFSET = 16;
    private static final int RFR_COUNT = 20;
    private static final int RFR_OFFSET = 24;

    private final ReadableSection mSection;
    /**
     * The slot count, fixed when the section is opened as its size divided by RECORD_SIZE.
     */
    private final int mNumSpaces;
    /**
     * mRecordOffset is the byte position of the slot last read by nextRecord, and the setters
     * write there. The remaining cursor fields hold that slot's values.
     */
    private long mRecordOffset;
    private int mIndex;
    private long mDrataFenID;
    private long mGraphOffset;
    private int mRefCount;
    private long mRefOffset;
    private int mRfrCount;
    private long mRfrOffset;

    public HeapGraphMap_2(ReadableSection section, AbstractSectionFactory asf) {
        this(section);
    }

    private static int firstHash(long value) {
        return Hashing.oneAtATime(value);
    }

    private static int secondHash(long value) {
        // The probe step is derived from the first hash applied again to its own result.
        return firstHash(firstHash(value));
    }

    HeapGraphMap_2(ReadableSection section) {
        mSection = section;
        // Trailing bytes that are too few to fill a whole slot are ignored.
        long numRecords = section.size() / RECORD_SIZE;
        if (numRecords > Integer.MAX_VALUE) {
            throw new RuntimeException("Too many records in map: " + numRecords);
        }
        mNumSpaces = (int) numRecords;
    }

    static long getSectionLength(long numEntries) {
        // Keeps the load factor at or below two thirds: 1000 entries give a prime slot count of at
        // least 1500. With a prime count, every probe step is coprime with it, so probing can
        // reach every slot.
        int nextPrime = PrimeFinder.nextPrime((int) (numEntries * 1.5));
        return (long) RECORD_SIZE * nextPrime;
    }

    /**
     * Gives the byte offset where the ID would sit right now, as an int. updateHash uses this only
     * to group and order entries.
     */
    private static int locationEstimate(ReadableSection section, long dratafenID) {
        int numSpaces = (int) (section.size() / RECORD_SIZE);
        return (int) sectionOffset(dratafenID, section, numSpaces);
    }

    private static long sectionOffset(
            long dratafenID, ReadableSection section, int numSpaces) {
        // Masking off the sign bit keeps the remainder non-negative.
        int hash = firstHash(dratafenID) & 0x7FFFFFFF;
        long sectionOffset = (long) (hash % numSpaces) * RECORD_SIZE;
        section.toOffset(sectionOffset);
        long foundID = section.getLong();
        // Probing stops at the ID itself or at the first empty slot, so the result is where a
        // lookup finds the ID or where an insert should put it. The section is left just past the
        // ID field, which is why callers seek again before writing.
        if (foundID != 0 && foundID != dratafenID) {
            hash = secondHash(dratafenID) & 0x7FFFFFFF;
            // On a collision the probe steps backwards by 1 to numSpaces − 2 slots and wraps by
            // the section size. Example: with 7 slots, a start at byte 56 and a step of 84 bytes
            // gives −28, plus 196, so byte 168, which is slot 6. This needs more than two slots,
            // at least one empty slot, and a section size that is an exact multiple of
            // RECORD_SIZE.
            long probe = (long) (1 + hash % (numSpaces - 2)) * RECORD_SIZE;
            while (foundID != 0 && foundID != dratafenID) {
                sectionOffset -= probe;
                if (sectionOffset < 0) {
                    sectionOffset += section.size();
                }
                section.toOffset(sectionOffset);
                foundID = section.getLong();
            }
        }
        return sectionOffset;
    }

    static void set(WritableSection section, long id, long offset, long refsOffset, int refCount) {
        // Writes the first four fields of the ID's slot, whether that slot is empty or already
        // holds the ID. The referrer count and referrer offset are left unchanged.
        int numSpaces = (int) (section.size() / RECORD_SIZE);
        long sectionOffset = sectionOffset(id, section, numSpaces);
        section.toOffset(sectionOffset);
        section.putLong(id);
        section.putU4(offset);
        section.putInt(refCount);
        section.putU4(refsOffset);
    }

    /**
     * Writes only the ID and the graph offset into each slot. Count and edge-offset fields keep
     * whatever the section already holds.
     */
    static void writeHash(WritableSection section, JPLongLongHashMap offsetMap) {
        JPLongLongIterator iter = offsetMap.iterator();
        int numSpaces = (int) (section.size() / RECORD_SIZE);
        while (iter.hasNext()) {
            iter.advance();
            long id = iter.key();
            long sectionOffset = sectionOffset(id, section, numSpaces);
            section.toOffset(sectionOffset);
            section.putLong(id);
            section.putU4(iter.value());
        }
    }

    /**
     * Merges per-ID edge counts into the table. Entries are bucketed by their current estimated
     * slot, and an entry displaced by a later one goes to remainder. Each pass therefore handles
     * at most one entry per slot, in ascending byte order. The recursive call merges the
     * remainder, so duplicate IDs are summed: two tallies of 2 and 3 refs leave 5.
     */
    static void updateHash(WritableSection section, JPLongLongHashMap heapOffsetMap, EdgeCounts[] edgeCounts) {
        TIntObjectHashMap<EdgeCounts> offsetMap =
                new TIntObjectHashMap(edgeCounts.length, Hashing.intHashingStrategy());
        ArrayList<EdgeCounts> remainder = new ArrayList<EdgeCounts>();
        for(int i=0; i<edgeCounts.length; i++) {
            EdgeCounts counts = edgeCounts[i];
            EdgeCounts collision = offsetMap.put(locationEstimate(section, counts.mID), counts);
            if (collision != null) remainder.add(collision);
        }
        int numSpaces = (int) (section.size() / RECORD_SIZE);
        int[] keys = offsetMap.keys();
        Arrays.sort(keys);
        for(int i=0; i<keys.length; i++) {
            EdgeCounts counts = offsetMap.get(keys[i]);
            // The slot is recomputed because earlier writes in this pass may have filled the
            // estimated one.
            long sectionOffset = sectionOffset(counts.mID, section, numSpaces);
            // For a new slot, the ref offset is written as 0 and the referrer offset field is not
            // written at all.
            if (section.getLong(sectionOffset) == 0) {
                section.toOffset(sectionOffset);
                section.putLong(counts.mID);
                section.putU4(heapOffsetMap.get(counts.mID));
                section.putInt(counts.mRefs);
                section.putU4(0);
                section.putInt(counts.mRfrs);
            } else if (section.getLong(sectionOffset) == counts.mID) {
                int refs = section.getInt(sectionOffset + REF_COUNT) + counts.mRefs;
                section.putInt(sectionOffset + REF_COUNT, refs);
                int rfrs = section.getInt(sectionOffset + RFR_COUNT) + counts.mRfrs;
                section.putInt(sectionOffset + RFR_COUNT, rfrs);
            } else {
                throw new RuntimeException("Invalid map.");
            }
        }
        if (remainder.size() > 0) {
            updateHash(section, heapOffsetMap, remainder.toArray(new EdgeCounts[remainder.size()]));
        }
    }

    /**
     * Uses the same bucketing and recursion as the EdgeCounts version, but each entry is written
     * whole through set. A repeated ID therefore keeps the fields of whichever entry is written
     * last, not a sum.
     */
    static void updateHash(WritableSection mapSection, ArrayList mapEntries) {
        TIntObjectHashMap offsetMap = new TIntObjectHashMap(
                mapEntries.size(), Hashing.intHashingStrategy());
        ArrayList remainder = new ArrayList<MapEntry>();
        for (int i = 0; i < mapEntries.size(); i++) {
            MapEntry m = (MapEntry) mapEntries.get(i);
            Object collision = offsetMap.put(locationEstimate(mapSection, m.getID()), m);
            if (collision != null) {
                remainder.add(collision);
            }
        }
        int[] keys = offsetMap.keys();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            MapEntry m = (MapEntry) offsetMap.get(keys[i]);
            set(mapSection, m.getID(), m.getOffset(), m.getRefOffset(), m.getRefCount());
        }
        if (remainder.size() > 0) {
            updateHash(mapSection, remainder);
        }
    }

    /**
     * Rewrites the referrer offset of each occupied slot that has referrers; other slots keep
     * their stored value. The ID check is needed because nextRecord ends on an empty slot when the
     * last slots of the table are empty.
     */
    void updateRfrOffsets() {
        WritableSection section = getSection();
        toFirstRecord();
        while (hasNextRecord()) {
            nextRecord();
            if (mDrataFenID != 0L && mRfrCount > 0) {
                mRfrOffset = convert(mRfrOffset);
                section.putU4(mRecordOffset + RFR_OFFSET, mRfrOffset);
            }
        }
    }

    /**
     * Converts a referrer offset in the old layout (8 bytes per entry) to the
     * corresponding offset in the new layout (13 bytes per entry, following a
     * leading 4 byte index).
     *
     * @param rfrOffset offset to next old format referrer
     * @return corresponding offset to next new format referrer
     */
    private static long convert(long rfrOffset) {
        // Example: old offset 24 is entry 3, so the new offset is 3 × 13 + 4 = 43.
        long index = (rfrOffset / 8L); // 8 bytes per old entry
        return (index * 13L + 4L); // 13 bytes per new entry, after the leading index value
    }

    /**
     * Creates a sized HeapGraph offset map using the IDs as keys.
     *
     * @param section destination section;
     * @param offsetMap offsets to be put in map;
     */
    static void writeHash(WritableSection section, TLongLongHashMap offsetMap) {
        TLongLongIterator iter = offsetMap.iterator();
        int numSpaces = (int) (section.size() / RECORD_SIZE);
        while (iter.hasNext()) {
            iter.advance();
            long id = iter.key();
            long sectionOffset = sectionOffset(id, section, numSpaces);
            section.toOffset(sectionOffset);
            section.putLong(id);
            section.putU4(iter.value());
        }
    }

    /**
     * ID 0 marks empty slots, so it is never reported as contained.
     */
    boolean contains(long id) {
        if (id == 0L) return false;
        long sectionOffset = sectionOffset(id, mSection, mNumSpaces);
        return id == mSection.getLong(sectionOffset);
    }

    /**
     * Throws for ID 0, and for an absent ID, whose probe ends on an empty slot.
     */
    public long checkedOffset(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        if (dratafenID != 0 && dratafenID == mSection.getLong(sectionOffset)) {
            return mSection.getU4(sectionOffset + RECORD_OFFSET);
        }
        throw new RuntimeException("Invalid DrataFen ID: " + dratafenID);
    }

    /**
     * Only the assert checks the slot. With assertions disabled, an absent ID returns whatever
     * offset field its empty slot holds.
     */
    public long getOffset(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        assert (dratafenID == mSection.getLong(sectionOffset));
        return mSection.getU4(sectionOffset + RECORD_OFFSET);
    }

    /**
     * Returns 0 when the ID is absent.
     */
    public long getOffsetIfKnown(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        if (dratafenID == mSection.getLong(sectionOffset)) {
            return mSection.getU4(sectionOffset + RECORD_OFFSET);
        }
        return 0L;
    }

    public int getRefCount(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        assert (dratafenID == mSection.getLong(sectionOffset));
        return mSection.getInt(sectionOffset + REF_COUNT);
    }

    public int getRefCountIfKnown(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        if (dratafenID == mSection.getLong(sectionOffset)) {
            return mSection.getInt(sectionOffset + REF_COUNT);
        }
        return 0;
    }

    /**
     * Returns -1, not 0, when the ID is absent.
     */
    long getRefOffsetForKey(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        if (dratafenID == mSection.getLong(sectionOffset)) {
            return mSection.getU4(sectionOffset + REF_OFFSET);
        }
        return -1L;
    }

    long getRfrOffsetForKey(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        if (dratafenID == mSection.getLong(sectionOffset)) {
            return mSection.getU4(sectionOffset + RFR_OFFSET);
        }
        return -1L;
    }

    public long getRefOffset(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        assert (dratafenID == mSection.getLong(sectionOffset));
        return mSection.getU4(sectionOffset + REF_OFFSET);
    }

    public int getRfrCount(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        assert (dratafenID == mSection.getLong(sectionOffset));
        return mSection.getInt(sectionOffset + RFR_COUNT);
    }

    public int getRfrCountIfKnown(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        if (dratafenID == mSection.getLong(sectionOffset)) {
            return mSection.getInt(sectionOffset + RFR_COUNT);
        }
        return 0;
    }

    public long getRfrOffset(long dratafenID) {
        long sectionOffset = sectionOffset(dratafenID, mSection, mNumSpaces);
        assert (dratafenID == mSection.getLong(sectionOffset));
        return mSection.getU4(sectionOffset + RFR_OFFSET);
    }

    /**
     * These setters patch the slot last read by nextRecord and need the section to be writable.
     */
    void setRefOffset(long offset) {
        mRefOffset = offset;
        ((WritableSection) mSection).putU4(mRecordOffset + REF_OFFSET, offset);
    }

    void setRfrOffset(long offset) {
        mRfrOffset = offset;
        ((WritableSection) mSection).putU4(mRecordOffset + RFR_OFFSET, offset);
    }

    void setRfrCount(int count) {
        mRfrCount = count;
        ((WritableSection) mSection).putInt(mRecordOffset + RFR_COUNT, count);
    }

    WritableSection getSection() {
        return (WritableSection) mSection;
    }

    public long getNumSpaces() {
        return mNumSpaces;
    }

    @Override
    public long getRecordCount() {
        // The table does not store its entry count, so -1 is returned; getNumSpaces gives the slot
        // count.
        return -1L;
    }

    public long getDrataFenID() {
        return mDrataFenID;
    }

    /**
     * Returns the graph offset read from the current slot, not the slot's own position, which is
     * held in mRecordOffset.
     */
    public long getRecordOffset() {
        return mGraphOffset;
    }

    public int getRefCount() {
        return mRefCount;
    }

    public long getRefOffset() {
        return mRefOffset;
    }

    public int getRfrCount() {
        return mRfrCount;
    }

    public long getRfrOffset() {
        return mRfrOffset;
    }

    @Override
    public void toFirstRecord() {
        mSection.toOffset(0L);
    }

    @Override
    public boolean hasNextRecord() {
        // Stays true while any bytes remain, even if only empty slots are left.
        return mSection.remaining() > 0;
    }

    @Override
    public void nextRecord() {
        // Reads whole slots in order and skips empty ones. mIndex counts every slot read since
        // construction, empty ones included, and toFirstRecord does not reset it.
        do {
            mRecordOffset = mSection.getOffset();
            mDrataFenID = mSection.getLong();
            mGraphOffset = mSection.getU4();
            mRefCount = mSection.getInt();
            mRefOffset = mSection.getU4();
            mRfrCount = mSection.getInt();
            mRfrOffset = mSection.getU4();
            mIndex++;
        } while (mDrataFenID == 0L && mSection.remaining() > 0);
    }

    @Override
    public void dumpPreamble(PrintStream out) {
        out.println("Map dump: " + getClass().getName());
    }

    @Override
    public void dumpRecord(PrintStream out) {
        out.println("[" + mIndex + "] Key DrataFen ID: " + hexString(mDrataFenID) + "/" + mDrataFenID);
        out.println("[" + mIndex + "] offset: " + hexString(mGraphOffset) + "/" + mGraphOffset);
        out.println("[" + mIndex + "] ref: " + mRefCount + ", " + hexString(mRefOffset));
        out.println("[" + mIndex + "] rfr: " + mRfrCount + ", " + hexString(mRfrOffset));
    }

    /**
     * Holds the values for one set call: ID, graph offset, ref offset and ref count.
     */
    static final class MapEntry {
        static final int SIZE = 36;
        private final long mID;
        private final long mOffset;
        private final long mRefOffset;
        private final int mRefCount;

        MapEntry(long id, long offset, long refOffset, int refCount) {
            mID = id;
            mOffset = offset;
            mRefOffset = refOffset;
            mRefCount = refCount;
        }

        long getID() {
            return mID;
        }

        long getOffset() {
            return mOffset;
        }

        long getRefOffset() {
            return mRefOffset;
        }

        int getRefCount() {
            return mRefCount;
        }
    }

    /**
     * Per-ID tallies of references and referrers, both starting at zero, that updateHash adds into
     * the table.
     */
    static class EdgeCounts {
        static final int SIZE = 24;
        private long mID;
        private int mRefs;
        private int mRfrs;

        EdgeCounts(long id) {
            mID = id;
            mRfrs = 0;
            mRefs = 0;
        }

        void incRef() {
            mRefs++;
        }

        void incRfr() {
            mRfrs++;
        }
    }
}
