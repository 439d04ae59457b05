/*
 * Loads a DrataFen ID to graph offset map fully into memory. The section holds a long count
 * followed by that many pairs of a long ID and an unsigned 4-byte offset, so three entries occupy
 * 8 + 3 × 12 = 44 bytes. Lookups use the in-memory map, and record iteration walks its entries in
 * hash order rather than section order.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongLongIterator;

import java.io.PrintStream;

public class HeapGraphMap_1 extends RecordBasedSection {

    private TLongLongHashMap mOffsetMap;

    private int mIndex;
    private TLongLongIterator mIter;

    public HeapGraphMap_1(ReadableSection section, AbstractSectionFactory asf) {
        section.toOffset(0L);
        long count = section.getLong();
        mOffsetMap = new TLongLongHashMap((int) count, Hashing.longHashingStrategy());
        for (long i = 0L; i < count; i++) {
            long dratafenID = section.getLong();
            long offset = section.getU4();
            // A zero offset is rejected because TLongLongHashMap.get returns 0 for a missing key,
            // so 0 must keep meaning "absent".
            if (offset == 0) {
                throw new RuntimeException("Invalid offset for ID: " + dratafenID);
            }
            mOffsetMap.put(dratafenID, offset);
        }
    }

    HeapGraphMap_1(TLongLongHashMap offsetMap) {
        mOffsetMap = offsetMap;
    }

    TLongLongHashMap getOffsetMap() {
        return mOffsetMap;
    }

    public long getOffset(long dratafenID) {
        // Returns 0 for an unknown ID.
        return mOffsetMap.get(dratafenID);
    }

    public long checkedOffset(long dratafenID) {
        long offset = mOffsetMap.get(dratafenID);
        if (offset != 0) return offset;
        else throw new RuntimeException("Invalid DrataFen ID: " + dratafenID);
    }

    @Override
    public long getRecordCount() {
        return mOffsetMap.size();
    }

    @Override
    public void toFirstRecord() {
        // Restarts iteration and the index shown by dumpRecord; it must be called before
        // hasNextRecord.
        mIndex = 0;
        mIter = mOffsetMap.iterator();
    }

    @Override
    public boolean hasNextRecord() {
        return mIter.hasNext();
    }

    @Override
    public void nextRecord() {
        mIter.advance();
        mIndex++;
    }

    @Override
    public void dumpPreamble(PrintStream out) {
        out.println("Map dump: " + getClass().getName());
    }

    @Override
    public void dumpRecord(PrintStream out) {
        out.println("[" + mIndex + "] Key DrataFen ID: " + hexString(mIter.key()) + "/" + mIter.key());
        out.println("[" + mIndex + "] Value Graph offset: " + hexString(mIter.value()) + "/" + mIter.value());
    }
}
