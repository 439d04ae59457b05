/*
 * Reads a section laid out as an 8-byte record count followed by records that each hold an ID, a
 * 4-byte trace offset, an allocation time and an array size. The constructor sets the section's ID
 * width from the factory and reads the count. toFirstRecord then skips the header, and
 * hasNextRecord and nextRecord step through the records. Each read overwrites one shared Record,
 * which the getters and dumpRecord report, and toOffset moves the shared section cursor for the
 * next read.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

/**
 * Table class
 * 
 * Each record in this section consists of:
 *
 * <ul>
 * <li> Live instance DrataFen ID
 * <li> Trace offset
 * <li> Allocation time
 * <li> Array size
 * </ul>
 *
 */
public class AllocatedArrays_1 extends RecordBasedSection {
    private ReadableSection mSection;
    private long mNumRecords;

    private Record mRecord;

    /**
     * Records begin right after the 8-byte count, so toFirstRecord lands on the first record and
     * never on the header.
     */
    private static final int FIRST_RECORD_OFFSET = 
	/* sizeof(int64_t) for number of records */
	8;

    public AllocatedArrays_1(ReadableSection section, AbstractSectionFactory sf) {
	mSection = section;
	// The ID width is fixed here, before any getID call in readRecord, so that every record is
	// parsed with the same layout.
	if ( ( (SectionFactory)sf).hasWideIDs() ) {
	    mSection.setLongIDSize();
	} else {
	    mSection.setU4IDSize();
	}
	// Reading the count leaves the cursor at offset 8, so nextRecord works even before
	// toFirstRecord is called.
	mSection.toOffset(0);
	mNumRecords = mSection.getLong();

	mRecord = new Record();
    }
 
    public void toOffset(long offset) { mSection.toOffset(offset);	}

    // Abstract class methods

    public void toFirstRecord() { mSection.toOffset(FIRST_RECORD_OFFSET); }

    public long getRecordCount() { return mNumRecords; }

    public boolean hasNextRecord() { return mSection.getOffset() < mSection.size(); }

    /**
     * Reads at the current cursor and advances past the record, so callers should check
     * hasNextRecord first.
     */
    public void nextRecord() {
	mRecord.readRecord();
    }

    public void dumpRecord(PrintStream out) {
	out.println("Position: " + hexString(mRecord.mPosition));
	out.println("DrataFenID: " + hexString(mRecord.mDrataFenID) + "\t" + mRecord.mDrataFenID);
	out.println("Trace:    " + hexString(mRecord.mTraceOffset));
	out.println("Time:     " + mRecord.mAllocationTime);
	out.println("Size:     " + mRecord.mSize);
    }

    // Internals

    private class Record {
	long mPosition;
	long mDrataFenID;
        long mTraceOffset;
	long mAllocationTime;
	long mSize;
    
	private void readRecord() {
	    // The start offset is captured before any field is consumed, so dumpRecord can show where
	    // the record began.
	    mPosition = mSection.getOffset();
	    mDrataFenID = mSection.getID();
	    mTraceOffset = mSection.getU4();
	    mAllocationTime = mSection.getLong();
	    mSize = mSection.getLong();
	}
    }
    
    public long getDrataFenID() { return mRecord.mDrataFenID; }
    public long getTraceOffset() { return mRecord.mTraceOffset; }
    public long getAllocationTime() { return mRecord.mAllocationTime; }
    public long getSize() { return mRecord.mSize; }
}
