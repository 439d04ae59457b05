package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

/**
 * Provide access to a section containing information about the timers that are used in the snapshot data. This class
 * provides simple methods to lookup timer information by record offset.
 */
public class TimerData_1 extends RecordBasedSection
{
    /**
     * These are the values of the type byte that opens each record.
     */
    public static final int ELAPSED_TIME_TIMER = 1;
    public static final int PER_THREAD_TIMER = 2;

    /**
     * The first four bytes contain the number of records.
     */
    static final int FIRST_RECORD_OFFSET = 4;
    /**
     * Each record is a 1-byte type followed by a 4-byte name offset, so record n starts at 4 + 5n;
     * for example, n = 3 starts at 19.
     */
    static final int RECORD_SIZE = 5;

    public TimerData_1(final ReadableSection section, final AbstractSectionFactory sectionFactory) throws SectionException
    {
        mStrings = (Strings_1)sectionFactory.getSection(Strings_1.class);
        mSection = section;
        mSection.toOffset(0);
        final long numRecords = mSection.getU4();
        // The count is held in an int. A stored count of Integer.MAX_VALUE or more is rejected
        // with an unchecked exception, not SectionException.
        if (numRecords >= Integer.MAX_VALUE)
        {
            throw new RuntimeException("Timer count exceeds int range: " + numRecords);
        }

        mNumRecords = (int)numRecords;
        mCurrentRecord = -1;
    }

    /**
     * Get the timer type for the timer at the given offset.
     */
    public int getTimerType(long offset)
    {
        // The offset is the start of a record, not a record index.
        return mSection.getByte(offset);
    }

    /**
     * Get the timer name of the timer at the given offset.
     */
    public String getTimerName(long offset)
    {
        // The +1 skips the type byte to reach the name offset.
        final long nameOffset = mSection.getU4(offset + 1);
        return mStrings.getString(nameOffset);
    }

    /**
     * Get the type of the current timer.
     */
    public int getTimerType()
    {
        return mTimerType;
    }


    /**
     * Get the name of the current timer.
     */
    public String getTimerName()
    {
        if (mTimerName == null)
        {
            mTimerName = mStrings.getString(mTimerNameOffset);
        }
        return mTimerName;
    }

    static void writeRecordCount(final WritableSection writer, final int count)
    {
        writer.toOffset(0L);
        writer.putU4(count);
    }

    static void writeRecord(final WritableSection writer, final byte type, final long nameOffset)
    {
        writer.putByte(type);
        writer.putU4(nameOffset);
    }

    public long getRecordCount()
    {
        return mNumRecords;
    }

    public void toFirstRecord()
    {
        // The cached current values are reset, so getTimerType returns 0 until nextRecord is
        // called.
        mSection.toOffset(FIRST_RECORD_OFFSET);
        mCurrentRecord = 0;
        mTimerType = 0;
        mTimerNameOffset = 0;
        mTimerName = null;
    }

    public boolean hasNextRecord()
    {
        return (mCurrentRecord < mNumRecords);
    }

    public void nextRecord()
    {
        // The read order mirrors writeRecord: type, then name offset.
        mTimerType = mSection.getByte();
        mTimerNameOffset = mSection.getU4();
        mTimerName = null;
        ++mCurrentRecord;
    }

    public void dumpRecord(PrintStream out)
    {
        out.println("Timer type: " + mTimerType);
        out.println("Timer name (" + hexString(mTimerNameOffset) + "): " + getTimerName());
    }

    private final Strings_1 mStrings;
    private final ReadableSection mSection;
    private final int mNumRecords;
    private long mCurrentRecord;

    private int mTimerType;
    private long mTimerNameOffset;
    private String mTimerName;
}
