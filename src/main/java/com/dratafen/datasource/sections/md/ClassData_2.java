/*
 * Reads class statistics records that start at offset 0 with no count header, so getRecordCount
 * reports -1 and iteration runs until the section's end. Each record holds a class ID, a name
 * offset into the Strings_1 section fetched at construction, cumulative and live counts and byte
 * totals, and a first-live-instance offset. A single Record is refilled by nextRecord, and the
 * name is read from the strings section only when first asked for.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

public class ClassData_2 extends RecordBasedSection {

    private final long mNumRecords;
    private final ReadableSection mSection;
    private final Strings_1 mStrings;
    private final Record mRecord;
    private static final int FIRST_RECORD = 0;

    /**
     * Throws SectionException from the factory lookup of the strings section, before any record is
     * read.
     */
    public ClassData_2(ReadableSection rs, AbstractSectionFactory asf) throws SectionException {
        mSection = rs;
        mStrings = (Strings_1) ((SectionFactory) asf).getSection(Strings_1.class);
        mSection.toOffset(0);
        mNumRecords = -1L;
        mRecord = new Record();
    }

    @Override
    public long getRecordCount() {
        return mNumRecords;
    }

    @Override
    public void toFirstRecord() {
        mSection.toOffset(FIRST_RECORD);
    }

    @Override
    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    @Override
    public void nextRecord() {
        mRecord.readRecord();
    }

    @Override
    public void dumpRecord(PrintStream out) {
        out.println("Position:       " + hexString(mRecord.mPosition));
        out.println("Class DrataFenID: " + hexString(mRecord.mClassDrataFenID));
        out.println("Name:           " + mRecord.getName());
        out.println("Live:           " + mRecord.mLive);
        out.println("Cumulative:     " + mRecord.mCumul);
        out.println("Live bytes:     " + mRecord.mLiveBytes);
        out.println("Cumul bytes:    " + mRecord.mCumulBytes);
        out.println("Inst Offset:    " + hexString(mRecord.mFirstLiveInstance));
    }

    private class Record {

        private long mPosition;
        private long mClassDrataFenID;
        private long mNameOffset;
        private String mName;
        private long mCumul;
        private long mLive;
        private long mCumulBytes;
        private long mLiveBytes;
        private long mFirstLiveInstance;

        private void readRecord() {
            mPosition = mSection.getOffset();
            mClassDrataFenID = mSection.getV8();
            mNameOffset = mSection.getU4();
            // Clearing the cached name makes getName look up this record's string instead of
            // returning the previous record's.
            mName = null;
            mCumul = mSection.getV8();
            mLive = mSection.getV8();
            mCumulBytes = mSection.getV8();
            mLiveBytes = mSection.getV8();
            mFirstLiveInstance = mSection.getV8();
        }

        private String getName() {
            // The lookup is lazy and cached per record, so repeated getName calls on one record
            // cost a single string read.
            if (mName == null) {
                mName = mStrings.getString(mNameOffset);
            }
            return mName;
        }
    }

    public long getClassDrataFenID() {
        return mRecord.mClassDrataFenID;
    }

    public String getName() {
        return mRecord.getName();
    }

    public long getLive() {
        return mRecord.mLive;
    }

    public long getAllocated() {
        return mRecord.mCumul;
    }

    public long getLiveBytes() {
        return mRecord.mLiveBytes;
    }

    public long getCumulBytes() {
        return mRecord.mCumulBytes;
    }

    public long getFirstLiveInstance() {
        return mRecord.mFirstLiveInstance;
    }

}
