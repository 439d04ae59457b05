/*
 * Reads IDs from a written instance view, either as a run located through an index entry or one at
 * a time by absolute or sequential offset. Offset 0 holds the count header, so offsets of 0 or
 * below are rejected before the section position is moved.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;

import gnu.trove.TLongArrayList;

/**
 * This class is used for reading IDs from the graph
 */
public class RecordsByClass_1 {
    static final int RECORD_SIZE = 8;
    static final int FIRST_RECORD_OFFSET = 8;
    private ReadableSection mSection;

    public RecordsByClass_1(ReadableSection section, AbstractSectionFactory asf) {
        mSection = section;
    }

    public long[] getInstanceIDs(long offset, int count) {
        // Checks that the whole run of count IDs at offset fits within the section before any
        // read.
        if (offset <= 0 || offset + (count * RECORD_SIZE) > mSection.size()) {
            throw new RuntimeException("Invalid offset range: " + offset
                    + ", count: " + count + ", section size: " + mSection.size());
        }
        mSection.toOffset(offset);

        TLongArrayList instanceIDs = new TLongArrayList(count);
        for (int i = 0; i < count; ++i) {
            long id = mSection.getLong();
            // Zero entries are left out, so the returned array can be shorter than count.
            if (id != 0) {
                instanceIDs.add(id);
            }
        }
        return instanceIDs.toNativeArray();
    }

    public long getInstanceID(long offset) {
        return mSection.getLong(offset);
    }

    /**
     * Positions the section for a series of readInstanceID calls, each of which reads the next
     * 8-byte ID.
     */
    public void toOffset(long offset) {
        if (offset <= 0) {
            throw new RuntimeException("Invalid offset range: " + offset);
        }
        mSection.toOffset(offset);
    }

    public long readInstanceID() {
        return mSection.getLong();
    }
}
