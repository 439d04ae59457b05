package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

/**
 * Provides a list of IDs that are reserved in the datasource
 */
public class ReservedIDs_1 extends RecordBasedSection {
    private ReadableSection mSection;
    private long mNumReserved;
    private long mFirstReserved;

    /**
     * Creates a new reader
     *
     * @param section Reader data
     * @param asf     Section factory
     * @throws com.dratafen.datasource.sections.SectionException
     *          if the section size is invalid
     */
    public ReservedIDs_1(ReadableSection section, AbstractSectionFactory asf) throws SectionException {
        // 8-byte count followed by a single ID. The whole section is 16 bytes with wide IDs and 12
        // bytes otherwise.
        int expectedSize = 8;

        mSection = section;
        // asf must be a SectionFactory, or this cast throws ClassCastException.
        if (((SectionFactory) asf).hasWideIDs()) {
            mSection.setLongIDSize();
            expectedSize += 8;
        }
        else {
            mSection.setU4IDSize();
            expectedSize += 4;
        }

        mSection = section;
        if (expectedSize != mSection.size()) {
            throw new SectionException("Invalid section size: " + mSection.size());
        }
    }

    /**
     * Returns the number of reserved IDs in the datasource
     *
     * @return Number of reserved IDs
     */
    public long getNumReserved() {
        return mSection.getLong(0);
    }

    /**
     * Returns the first reserved ID in the datasource
     *
     * @return First reserved ID
     */
    public long getFirstReserved() {
        // The ID width follows the ID size chosen in the constructor.
        return mSection.getID(8);
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public long getRecordCount() {
        return 1L;
    }

    public void toFirstRecord() {
        mSection.toOffset(0);
    }

    public boolean hasNextRecord() {
        // True only before the single record is read; nextRecord moves the cursor past offset 0,
        // which ends iteration.
        return mSection.getOffset() == 0;
    }

    public void nextRecord() {
        mNumReserved = mSection.getLong();
        mFirstReserved = mSection.getID();
    }

    public void dumpRecord(PrintStream out) {
        out.println("First reserved: " + mFirstReserved + "\t(" + hexString(mFirstReserved));
        out.println("Num reserved: " + mNumReserved);
    }
}
