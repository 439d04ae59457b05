/*
 * Reads a section of an 8-byte record count followed by records that each hold an ID, a 4-byte
 * trace offset and an 8-byte allocation time, with no size field. The constructor fixes the ID
 * width from the factory and reads the count. Iteration runs through toFirstRecord, hasNextRecord
 * and nextRecord, each read overwriting one shared Record that the getters report. toOffset allows
 * random access but refuses offset 0.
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
 * <li>table entry DrataFen ID
 * <li>trace offset
 * <li>allocation time
 * </ul>
 */
public class AllocatedObjects_1 extends RecordBasedSection {
    private ReadableSection mSection;
    private long mNumRecords;

    private Record mRecord;

    /**
     * Skips the count header, so the first record is read at offset 8.
     */
    private static final int FIRST_RECORD_OFFSET = 
	8; /* sizeof(int64_t) for number of records */

    public AllocatedObjects_1(ReadableSection section, AbstractSectionFactory sf) {
	mSection = section;
	// The ID width must be chosen before the first getID call in readRecord.
	if ( ( (SectionFactory) sf).hasWideIDs() ) {
	    mSection.setLongIDSize();
	} else {
	    mSection.setU4IDSize();
	}
	mSection.toOffset(0);
	// Reading the count leaves the cursor at FIRST_RECORD_OFFSET.
	mNumRecords = mSection.getLong();

	mRecord = new Record();
    }
 
    public void toOffset(long offset) { 
	// Offset 0 holds the count header and never a record, so a jump there would make nextRecord
	// parse the header; a RuntimeException is thrown instead.
	if ( offset == 0 ) {
	    throw new RuntimeException("Invalid offset: " + offset);
	}
	mSection.toOffset(offset);	
    }

    // Abstract class methods

    public long getRecordCount() { return mNumRecords; }

    /**
     * Calls the section directly with offset 8, so the zero check in toOffset does not apply here.
     */
    public void toFirstRecord() {
	mSection.toOffset(FIRST_RECORD_OFFSET);
    }

    public boolean hasNextRecord() { return mSection.getOffset() < mSection.size(); }

    public void nextRecord() {
	mRecord.readRecord();
    }

    public void dumpRecord(PrintStream out) {
	out.println("Position: " + hexString(mRecord.mPosition));
	out.println("DrataFenID: " + hexString(mRecord.mDrataFenID) + "\t" + mRecord.mDrataFenID);
	out.println("Trace:    " + hexString(mRecord.mTraceOffset));
	out.println("Time:     " + mRecord.mAllocationTime);
    }

    // Internals
    private class Record {
	long mPosition;
	long mDrataFenID;
        long mTraceOffset;
	long mAllocationTime;
    
	/**
	 * Reads the fields in stored order: ID, 4-byte trace offset, then the 8-byte time.
	 */
	private void readRecord() {
	    mPosition = mSection.getOffset();
	    mDrataFenID = mSection.getID();
	    mTraceOffset = mSection.getU4();
	    mAllocationTime = mSection.getLong();
	}
    }
    
    public long getDrataFenID() { return mRecord.mDrataFenID; }
    public long getTraceOffset() { return mRecord.mTraceOffset; }
    public long getAllocationTime() { return mRecord.mAllocationTime; }
}
