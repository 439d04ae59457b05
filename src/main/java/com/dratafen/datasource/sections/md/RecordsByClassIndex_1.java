package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

/**
 * Provides indexing for the RecordsByClass graph
 */
public class RecordsByClassIndex_1 extends RecordBasedSection {
    /**
     * The first 8 bytes hold the record count.
     */
    private static final int FIRST_RECORD_OFFSET = 8;
    /**
     * 8-byte class ID + 4-byte type + 8-byte offset + 8-byte count, matching the reads in
     * nextRecord.
     */
    static final int RECORD_SIZE = 28;

    private ReadableSection mSection;
    private long mOffset;
    private long mClassID;
    private int mType;
    private long mIVOffset;
    private long mCount;

    /**
     * Creates a new reader
     *
     * @param section Reader data
     * @param asf     Section factory
     */
    public RecordsByClassIndex_1(ReadableSection section, AbstractSectionFactory asf) {
        mSection = section;
        // This leaves the cursor on the header, so toFirstRecord must be called before nextRecord.
        mSection.toOffset(0);
    }

    /**
     * Returns the class ID of the current record
     *
     * @return class ID
     */
    public long getClassID() {
        return mClassID;
    }

    /**
     * Return the type (Reference data type) of the current record.
     *
     * @return Reference data type
     */
    public int getType() {
        return mType;
    }

    /**
     * Returns the offset to all references of this type in the provided instance view
     *
     * @return Instance view offset
     */
    public long getInstanceViewOffset() {
        return mIVOffset;
    }

    /**
     * Returns the count of all elements of this type in the provided instance view
     *
     * @return Element count
     */
    public long getCount() {
        return mCount;
    }

    /**
     * {@inheritDoc}
     */
    public long getRecordCount() {
        return mSection.getLong(0);
    }

    public void toFirstRecord() {
        mSection.toOffset(FIRST_RECORD_OFFSET);
    }

    public boolean hasNextRecord() {
        // Iteration stops at the end of the section rather than at the stored count, so the
        // section must be exactly header plus records.
        return mSection.remaining() > 0;
    }

    public void nextRecord() {
        // Start of the record, kept for dumpRecord.
        mOffset = mSection.getOffset();
        mClassID = mSection.getLong();
        mType = mSection.getInt();
        mIVOffset = mSection.getLong();
        mCount = mSection.getLong();
    }

    public void dumpRecord(PrintStream out) {
        out.println("Record:   " + hexString(mOffset));
        out.println("Class ID: " + getClassID());
        out.println("Type:     " + getType());
        out.println("Offset:   " + hexString(getInstanceViewOffset()));
        out.println("Count:    " + getCount());
    }
}
