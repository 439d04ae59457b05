/*
 * Reads a headerless section of exactly nine consecutive records, one per primitive array type
 * plus an Object total. Each record holds an ID, cumulative and live counts, cumulative and live
 * bytes, and a first-live-instance offset. The constructor reads all nine from offset 0 into
 * mRecords, so the section is not touched afterwards. Iteration only moves mCurrentIndex, and
 * nextRecord points mRecord at the chosen entry for the ArrayData getters. Names come from fixed
 * strings, not from the section.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

/**
 * Table class
 * 
 * Each record in this section is composed of:
 *
 * <ul>
 * <li>DrataFen ID
 * <li>Cumulative count
 * <li>Live count
 * <li>Cumulative bytes
 * <li>Live bytes
 * <li>First live instance offset
 * </ul>
 */
public class ArrayData_1 extends RecordBasedSection
    implements ArrayData {

    /**
     * These constants only choose the array slot. The section must store the records in the order
     * the constructor reads them, boolean through Object.
     */
    private static final int BOOLEANS = 0;
    private static final int BYTES = 1;
    private static final int CHARS = 2;
    private static final int SHORTS = 3;
    private static final int INTS = 4;
    private static final int LONGS = 5;
    private static final int FLOATS = 6;
    private static final int DOUBLES = 7;
    private static final int OBJECTS = 8;

    /**
     * Must equal OBJECTS + 1, because hasNextRecord stops once mCurrentIndex reaches OBJECTS.
     */
    private static final int NUM_RECORDS = 9;

    private Record mRecord;
    private Record[] mRecords;
    private int mCurrentIndex;

    public ArrayData_1(ReadableSection section, AbstractSectionFactory sf) {
	// There is no header, so reading starts at offset 0, and the ID width is set before the first
	// getID call in a Record constructor.
	section.toOffset(0);
	if ( ((SectionFactory)sf).hasWideIDs() ) {
	    section.setLongIDSize();
	} else {
	    section.setU4IDSize();
	}
	// Each Record constructor consumes one record from the shared cursor, so the nine calls below
	// read nine back-to-back records of ID width plus 40 bytes each.
	mRecords = new Record[NUM_RECORDS];

	mRecords[BOOLEANS] = new Record(section, "boolean[]");
	mRecords[BYTES] = new Record(section, "byte[]");
	mRecords[CHARS] = new Record(section, "char[]");
	mRecords[SHORTS] = new Record(section, "short[]");
	mRecords[INTS] = new Record(section, "int[]");
	mRecords[LONGS] = new Record(section, "long[]");
	mRecords[FLOATS] = new Record(section, "float[]");
	mRecords[DOUBLES] = new Record(section, "double[]");
	mRecords[OBJECTS] = new Record(section, "Total Object[]");
    }

    // Required methods

    public long getRecordCount() { return mRecords.length; }
    /**
     * Starts at -1 so the first pre-incrementing nextRecord selects index 0. After nine calls the
     * index is 8, and hasNextRecord returns false.
     */
    public void toFirstRecord() { mCurrentIndex = -1; }
    public boolean hasNextRecord() { return mCurrentIndex < OBJECTS; }
    
    public void nextRecord() {
	// A tenth call would index 9 and throw ArrayIndexOutOfBoundsException. Getters called before
	// the first nextRecord find mRecord null.
	mRecord = mRecords[++mCurrentIndex];
    }

    /**
     * Reads mRecords[mCurrentIndex] directly and uses display names such as "Boolean Arrays"
     * rather than getName's "boolean[]", so it must follow a nextRecord.
     */
    public void dumpRecord(PrintStream out) {
	String name;
	switch (mCurrentIndex) {
	case BOOLEANS:
	    name = "Boolean Arrays";
	    break;
	case BYTES:
	    name = "Byte Arrays";
	    break;
	case CHARS:
	    name = "Char Arrays";
	    break;
	case SHORTS:
	    name = "Short Arrays";
	    break;
	case INTS:
	    name = "Int Arrays";
	    break;
	case LONGS:
	    name = "Long Arrays";
	    break;
	case FLOATS:
	    name = "Float Arrays";
	    break;
	case DOUBLES:
	    name = "Double Arrays";
	    break;
	case OBJECTS:
	    name = "Object Arrays";
	    break;
	default:
	    name = "??????";
	}

	out.println("Record name:       " + name);
	out.println("DrataFen ID:         " + hexString(mRecords[mCurrentIndex].mDrataFenID) + "/" + 
			   mRecords[mCurrentIndex].mDrataFenID);
	out.println("Live count:        " + mRecords[mCurrentIndex].mLiveCount);
	out.println("Cumulative count:  " + mRecords[mCurrentIndex].mCumulCount);
	out.println("Live bytes:        " + mRecords[mCurrentIndex].mLiveBytes);
	out.println("Cumulative bytes:  " + mRecords[mCurrentIndex].mCumulBytes);
	out.println("First live offset: " + hexString(mRecords[mCurrentIndex].mFirstLiveInstance));
    }

    /**
     * All fields are final and filled once from the section cursor by the private constructor, so
     * only ArrayData_1 creates instances.
     */
    public static class Record {
	private final long mDrataFenID;
	private final String mName;
	private final long mCumulCount;
	private final long mLiveCount;
	private final long mCumulBytes;
	private final long mLiveBytes;
	private final long mFirstLiveInstance;

	private Record(ReadableSection section, String name) {
	    mName = name;
	    // Stored order is cumulative before live, even though dumpRecord prints the live values
	    // first.
	    mDrataFenID = section.getID();
	    mCumulCount = section.getLong();
	    mLiveCount = section.getLong();
	    mCumulBytes = section.getLong();
	    mLiveBytes = section.getLong();
	    mFirstLiveInstance = section.getLong();
	}
    }

    public String getName() { return mRecord.mName; }
    public long getDrataFenID() { return mRecord.mDrataFenID; }
    public long getCumulativeCount() { return mRecord.mCumulCount; }
    public long getLiveCount() { return mRecord.mLiveCount; }
    public long getCumulativeBytes() { return mRecord.mCumulBytes; }
    public long getLiveBytes() { return mRecord.mLiveBytes; }
    public long getFirstLiveInstance() { return mRecord.mFirstLiveInstance; }
}
