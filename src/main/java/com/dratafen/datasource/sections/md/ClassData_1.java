/*
 * Reads fixed-layout class statistics records from a section whose first long is the record count
 * and whose records begin at offset 8. The constructor sets the ID width from the factory's
 * hasWideIDs flag and reads the count; callers then call toFirstRecord and alternate hasNextRecord
 * and nextRecord. One Record object is reused, so the getters return fields of the most recently
 * read record.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

public class ClassData_1 extends RecordBasedSection {

    private long mNumRecords;
    private ReadableSection mSection;
    private Record mRecord;
    private static final int FIRST_RECORD = 8;

    public ClassData_1(ReadableSection rs, AbstractSectionFactory asf) {
        mSection = rs;

        if (((SectionFactory) asf).hasWideIDs()) {
            mSection.setLongIDSize();
        } else {
            mSection.setU4IDSize();
        }

        mSection.toOffset(0);
        mNumRecords = mSection.getLong();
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
        // Iteration stops at the section's end, not after mNumRecords records.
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
        out.println("Live:           " + mRecord.mLive);
        out.println("Cumulative:     " + mRecord.mCumul);
        out.println("Inst Offset:    " + hexString(mRecord.mFirstLiveInstance));
    }

    private class Record {

        private long mPosition;
        private long mClassDrataFenID;
        private long mLive;
        private long mCumul;
        private long mFirstLiveInstance;

        private void readRecord() {
            mPosition = mSection.getOffset();
            mClassDrataFenID = mSection.getID();
            // The cumulative count is stored before the live count, the reverse of the order
            // dumpRecord prints them.
            mCumul = mSection.getLong();
            mLive = mSection.getLong();
            mFirstLiveInstance = mSection.getLong();
        }
    }

    public long getClassDrataFenID() {
        return mRecord.mClassDrataFenID;
    }

    public long getLive() {
        return mRecord.mLive;
    }

    public long getAllocated() {
        return mRecord.mCumul;
    }

    public long getFirstLiveInstance() {
        return mRecord.mFirstLiveInstance;
    }

}
