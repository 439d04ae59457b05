/*
 * Reads a section of fixed-size records, each holding a trace offset, a class ID, dead and live
 * counts and freed memory, with the ID width chosen from the factory. nextRecord copies one
 * record's fields into members that the getters and dumpRecord report until the next call.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

public class GarbageMonitorData_1 extends RecordBasedSection {

    private long mPosition;
    
    private long mTraceOffset;
    private long mClassDrataFenID;
    private long mDeadCount;
    private long mLiveCount;
    private long mFreedMemory;

    private int mRecordSize;
    
    private ReadableSection mSection;

    public GarbageMonitorData_1(ReadableSection section, AbstractSectionFactory asf) {

        mSection = section;

        // 28 bytes cover the U4 trace offset and the three long counters; the ID width is added
        // below.
        mRecordSize = 28;

        // The ID size is set on the section so that getID in nextRecord reads the same width that
        // is counted into mRecordSize. Wide IDs give 36-byte records, otherwise records are 32
        // bytes.
        if (((SectionFactory)asf).hasWideIDs()) {                
            mRecordSize += 8;
            mSection.setLongIDSize();
        }
        else {
            mRecordSize += 4;
            mSection.setU4IDSize();
        }

    }

    /**
     * Integer division drops any trailing partial record. For example, a 360-byte section with
     * wide IDs reports 10.
     */
    public long getRecordCount() {
        return mSection.size() / mRecordSize;
    }

    public void toFirstRecord() {
        mSection.toOffset(0);
    }

    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    public void nextRecord() {

        mPosition = mSection.getOffset();

        // Read order and widths must match the layout used to compute mRecordSize, or later
        // records are read at shifted offsets.
        mTraceOffset = mSection.getU4();
        mClassDrataFenID = mSection.getID();
        mDeadCount = mSection.getLong();
        mLiveCount = mSection.getLong();
        mFreedMemory = mSection.getLong();
    }

    public void dumpRecord(PrintStream out) {

        out.println("Position:   " + hexString(mPosition));

        out.println("Trace:      " + hexString(mTraceOffset));
        out.println("Class DrataFenID:  " + hexString(mClassDrataFenID));
        out.println("Dead Count: " + mDeadCount);
        out.println("Live Count: " + mLiveCount);
        out.println("Freed mem:  " + mFreedMemory);

    }
    
    public long getTraceOffset() {
        return mTraceOffset;    
    }

    public long getClassDrataFenID() {
        return mClassDrataFenID;    
    }
    
    public long getDeadCount() {
        return mDeadCount;    
    }
    
    public long getLiveCount() {
        return mLiveCount;    
    }
    
    public long getFreedMemory() {
        return mFreedMemory;    
    }

}
