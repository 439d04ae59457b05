package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

/**
 * Provide access to the thread data that was collected during a profiling run. For each thread, this section has a
 * DrataFen thread ID, thread name, and death flag.
 */
public class ThreadData_1 extends RecordBasedSection
{
    /**
     * The count is a 4-byte value at offset 0. Each 9-byte record is a 4-byte ID, a 4-byte name
     * offset and a 1-byte dead flag, so record n starts at 4 + 9n; for example, n = 2 starts at
     * 22.
     */
    static final int FIRST_RECORD_OFFSET = 4;
    static final int RECORD_SIZE = 9;

    public ThreadData_1(final ReadableSection section, final AbstractSectionFactory sectionFactory) throws SectionException
    {
        // Thread names are stored as offsets into Strings_1.
        mStrings = (Strings_1)sectionFactory.getSection(Strings_1.class);
        mSection = section;
        mSection.toOffset(0);
        mNumRecords = mSection.getU4();
        // -1 means no iteration has started. Call toFirstRecord before hasNextRecord or
        // nextRecord.
        mCurrentRecord = -1;
    }

    /**
     * Return the location in the section of the current record.
     */
    public long getRecordOffset()
    {
        return mRecordOffset;
    }

    /**
     * Access the DrataFen thread ID for the current thread.
     */
    public long getDrataFenID()
    {
        return mDrataFenID;
    }

    /**
     * Return the thread name for the current thread.
     */
    public String getThreadName()
    {
        if (mThreadName == null)
        {
            // The lookup is done on first request and cached until nextRecord clears it.
            mThreadName = mStrings.getString(mThreadNameOffset);
        }
        return mThreadName;
    }

    /**
     * Return whether this thread is dead (i.e. will never run again).
     */
    public boolean isDead()
    {
        return mDead;
    }

    /**
     * This rewinds to offset 0, so calling it after the records are written overwrites only the
     * count.
     */
    static void writeRecordCount(final WritableSection writer, final int count)
    {
        writer.toOffset(0L);
        writer.putU4(count);
    }

    /**
     * The field order must match the reads in nextRecord.
     */
    static void writeRecord(final WritableSection writer, final long id, final long nameOffset, final byte dead)
    {
        writer.putU4(id);
        writer.putU4(nameOffset);
        writer.putByte(dead);
    }

    public long getRecordCount()
    {
        return mNumRecords;
    }

    /**
     * This only moves the position. The record counter still counts from the last toFirstRecord.
     */
    public void toRecord(final long offset)
    {
        mSection.toOffset(offset);
    }

    public void toFirstRecord()
    {
        mSection.toOffset(FIRST_RECORD_OFFSET);
        mCurrentRecord = 0;
    }

    public boolean hasNextRecord()
    {
        // A stored count of 0 yields no records.
        return (mCurrentRecord < mNumRecords);
    }

    public void nextRecord()
    {
        // The start offset is captured before reading, so getRecordOffset can be passed back to
        // toRecord.
        mRecordOffset = mSection.getOffset();
        mDrataFenID = mSection.getU4();
        mThreadNameOffset = mSection.getU4();
        mThreadName = null;
        // Any nonzero byte means dead.
        mDead = (mSection.getByte() != 0);
        ++mCurrentRecord;
    }

    public void dumpRecord(final PrintStream out)
    {
        out.println("Record offset: " + hexString(mRecordOffset));
        out.println("DrataFen ID: " + mDrataFenID);
        out.println("Dead: " + mDead);
        out.println("Thread name (" + hexString(mThreadNameOffset) + "): " + getThreadName());
    }

    private final Strings_1 mStrings;
    private final ReadableSection mSection;
    private final long mNumRecords;
    private long mCurrentRecord;

    private long mRecordOffset;
    private long mDrataFenID;
    private long mThreadNameOffset;
    private String mThreadName;
    private boolean mDead;
}
