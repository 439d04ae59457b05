package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

/**
 * Each allocation trace is represented by a chain of records, with one record per
 * frame of the trace. They are linked using the mNextRecordOffset field.
 *
 * Records should be read starting with toTrace(offset) followed by calls to
 * hasNext() & nextFrame() as needed.
 */
public class AllocationTraces_1 extends RecordBasedSection {
    private ReadableSection mSection;
    private Record mRecord;

    private static final int FIRST_RECORD_OFFSET =
	8;	// offset after #records

    private final int mRecordSize;

    public AllocationTraces_1(ReadableSection section, AbstractSectionFactory sf) {
	mSection = section;

	// The record size is used only to derive the record count. With wide IDs it is 4 + 4 + 8 = 16
	// bytes, otherwise 12.
	int size = 0;
	// Add 4 for the unsigned int32_t next record offset
	size += 4;

	// Add 4 for the int32_t mLineNumber
	size += 4;

	if ( ( (SectionFactory)sf).hasWideIDs() ) {
	    mSection.setLongIDSize();

	    // Add 8 for the 64-bit mMethodDrataFenID
	    size += 8;
	} else {
	    mSection.setU4IDSize();

	    // Add 4 for the 32-bit mMethodDrataFenID
	    size += 4;
	}

	mRecordSize = size;

	// This check runs only when assertions are enabled. A section whose length past the header is
	// not a whole number of records then fails here.
	assert (mSection.size() - FIRST_RECORD_OFFSET) % mRecordSize == 0 :  "Unexpected section length: " + mSection.size() + " for record size" + mRecordSize;

	mSection.toOffset(0);
	mSection.getLong();	// int64_t header, not used.

	mRecord = new Record();
    }
 
    /**
     * For example, a 40-byte section with 16-byte records holds (40 - 8) / 16 = 2 records.
     */
    public long getRecordCount() {
	// There is no mNumRecords parameter. It is calculated
	return (mSection.size() - FIRST_RECORD_OFFSET) / mRecordSize;
    }

    // Abstract methods

    public void toFirstRecord() {
	mSection.toOffset(FIRST_RECORD_OFFSET);
    }

    public boolean hasNextRecord() {
	// Note that records are read non-sequentially during normal traversal.
	return mSection.getOffset() < mSection.size();
    }

    public void nextRecord() {
	mRecord.readRecord();
    }

    public void dumpRecord(PrintStream out) {
	out.println("Position:       " + hexString(mRecord.mPosition));
	out.println("Parent:           " + hexString(mRecord.mNextRecordOffset));
	out.println("Method DrataFenID:  " + hexString(mRecord.mMethodDrataFenID));
	out.println("Line number:    " + mRecord.mLineNumber);
    }

    // Internal Methods

    /**
     * One frame of an allocation trace
     */
    private class Record {
	long mPosition;
	long mNextRecordOffset;
	long mMethodDrataFenID;	// 32 bits without wide IDs
	int mLineNumber;
    
	/**
	 * The read order is next offset, method ID, line number. The constructor's summing order
	 * differs, but only the total size matters there.
	 */
	private void readRecord() {
	    mPosition = mSection.getOffset();
	    mNextRecordOffset = mSection.getU4();
	    mMethodDrataFenID = mSection.getID();
	    mLineNumber = mSection.getInt();
	}
    }

    // Externally visible methods

    public boolean hasNext() { return mRecord.mNextRecordOffset != 0; }

    /**
     * A next offset of 0 ends the chain, because offset 0 is the header and never a frame. Call
     * hasNext first to avoid the exception.
     */
    public void nextFrame() {
	if ( mRecord.mNextRecordOffset == 0 ) {
	    throw new RuntimeException("No more trace elements.");
	}
	mSection.toOffset(mRecord.mNextRecordOffset);
	mRecord.readRecord();
    }

    public long getOffset() { return mRecord.mPosition; }
    public long getMethodDrataFenID() { return mRecord.mMethodDrataFenID; }
    public int getLineNumber() { return mRecord.mLineNumber; }
    public long getNextOffset() { return mRecord.mNextRecordOffset; }

    /**
     * Starts a trace by reading its first frame, so the getters and hasNext reflect it. Before any
     * read, the next offset is 0 and nextFrame throws.
     */
    public void toTrace(long traceOffset) {
	mSection.toOffset(traceOffset);
	mRecord.readRecord();
    }
}
