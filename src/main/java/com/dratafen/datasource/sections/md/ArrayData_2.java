/*
 * Reads an 8-byte record count followed by records of an ID, a 4-byte name offset and five 8-byte
 * figures. Names are resolved through a Strings_1 section obtained from the factory. Records are
 * streamed: each nextRecord reads the record at the cursor into one reused Record. mCurrentIndex
 * counts the records read, so hasNextRecord stops at the stored count rather than at the section
 * end.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

/**
 * Table class
 * 
 * Each record in this section is composed of:
 *
 * <ul>
 * <li>DrataFen ID
 * <li>Name offset
 * <li>Cumulative count
 * <li>Live count
 * <li>Cumulative bytes
 * <li>Live bytes
 * <li>First live instance offset
 * </ul>
 */
public class ArrayData_2 extends RecordBasedSection
    implements ArrayData {

    private static final int FIRST_RECORD = 8;

    private final Strings_1 mStrings;
    private final Record mRecord;
    private final ReadableSection mSection;
    private final long mCount;
    private int mCurrentIndex;

    /**
     * Fetches the Strings_1 section first; a SectionException from the factory propagates, and the
     * cast requires the factory to return that type.
     */
    public ArrayData_2(ReadableSection section, AbstractSectionFactory sf) throws SectionException {
	mStrings = (Strings_1) sf.getSection(Strings_1.class);
	mRecord = new Record();
	mSection = section;	 
	mSection.toOffset(0);
	if ( ((SectionFactory)sf).hasWideIDs() ) {
	    mSection.setLongIDSize();
	} else {
	    mSection.setU4IDSize();
	}
	// After the count the cursor sits at FIRST_RECORD, so with mCurrentIndex at -1, nextRecord
	// works before toFirstRecord.
	mCount = section.getLong();
	mCurrentIndex = -1;
    }

    // Required methods

    public long getRecordCount() { return mCount; }
    public void toFirstRecord() { 
	mSection.toOffset(FIRST_RECORD);
	mCurrentIndex = -1;
    }
    /**
     * With a count of 3, indices -1, 0 and 1 return true and 2 returns false, so exactly three
     * records are read; a count of 0 stops at once.
     */
    public boolean hasNextRecord() { return mCurrentIndex < mCount - 1; }
    
    public void nextRecord() {
	++mCurrentIndex;
	mRecord.read(mSection);
    }

    public void dumpRecord(PrintStream out) {
	out.println("Record offset:       " + hexString(mRecord.mOffset));
	out.println("DrataFen ID:           " + hexString(getDrataFenID()) + "/" + getDrataFenID());
	out.println("Name offset:         " + hexString(mRecord.mNameOffset));
	out.println("Name:                " + getName());
	out.println("Live count:          " + getLiveCount());
	out.println("Cumulative count:    " + getCumulativeCount());
	out.println("Live bytes:          " + getLiveBytes());
	out.println("Cumulative bytes:    " + getCumulativeBytes());
	out.println("First live offset:   " + getFirstLiveInstance());
    }

    private static class Record {
	private long mOffset;
	private long mDrataFenID;
	private long mNameOffset;
	private String mName;
	private long mCumulCount;
	private long mLiveCount;
	private long mCumulBytes;
	private long mLiveBytes;
	private long mFirstLiveInstance;
	/**
	 * 44 bytes is a 4-byte ID plus a 4-byte name offset plus 5×8 bytes of figures; 48 bytes uses
	 * an 8-byte ID.
	 */
	private static final int SMALL_ID_RECORD_SIZE = 44;
	private static final int BIG_ID_RECORD_SIZE = 48;

	private void read(ReadableSection section) {
	    mOffset = section.getOffset();
	    mDrataFenID = section.getID();
	    mNameOffset = section.getU4();
	    // Clearing the name on every read keeps getName from returning the previous record's name.
	    mName = null;	// omit names pending request for them
	    mCumulCount = section.getLong();
	    mLiveCount = section.getLong();
	    mCumulBytes = section.getLong();
	    mLiveBytes = section.getLong();
	    mFirstLiveInstance = section.getLong();
	}
    }

    /**
     * Looks up the name by offset once per record and caches it; a null result is looked up again
     * on the next call.
     */
    public String getName() { 
	if ( mRecord.mName == null ) {
	    mRecord.mName = mStrings.getString(mRecord.mNameOffset);
	}
	return mRecord.mName; 
    }
    public long getDrataFenID() { return mRecord.mDrataFenID; }
    public long getCumulativeCount() { return mRecord.mCumulCount; }
    public long getLiveCount() { return mRecord.mLiveCount; }
    public long getCumulativeBytes() { return mRecord.mCumulBytes; }
    public long getLiveBytes() { return mRecord.mLiveBytes; }
    public long getFirstLiveInstance() { return mRecord.mFirstLiveInstance; }
}
