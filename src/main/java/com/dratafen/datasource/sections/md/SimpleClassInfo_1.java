/*
 * Stores a table of class IDs, each paired with the offset of its name in a string section. The
 * layout is an 8-byte record count followed by 12-byte records, each an 8-byte ID and a 4-byte
 * name offset. Records are produced either by the package-level constructor on a writable section
 * or by the static stream writers. They are read back through the record iteration methods, which
 * resolve each name as the record is read.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ContainerOutputStream;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Stores class IDs together with the offsets of their names in the string section.
 */
public class SimpleClassInfo_1 extends RecordBasedSection {
    private long mRecordCount;
    private ReadableSection mSection;
    private Strings_1 mStringData;

    static final int RECORD_SIZE = 4 + 8;

    private long mCurrentClassID;
    private long mCurrentNameOffset;
    private String mCurrentClassName;

    /**
     * Writes the whole table and then keeps the same section for reading. nameOffsets must have at
     * least as many elements as classIDs. The position is left at 0, so toFirstRecord must run
     * before nextRecord, or the count would be read as a class ID.
     */
    SimpleClassInfo_1(WritableSection section, long classIDs[], long nameOffsets[], Strings_1 stringData) {
        section.toOffset(0);
        section.putLong(classIDs.length);
        for (int i = 0; i < classIDs.length; ++i) {
            section.putLong(classIDs[i]);
            section.putU4(nameOffsets[i]);
        }
        mRecordCount = classIDs.length;
        // Rewinds after writing so the section can be read back.
        section.toOffset(0);
        mSection = section;
        mStringData = stringData;
    }

    /**
     * Creates a new reader
     *
     * @param section Reader data
     * @param asf     Section factory
     * @throws com.dratafen.datasource.sections.SectionException
     *          if the string section can't be obtained
     */
    public SimpleClassInfo_1(ReadableSection section, AbstractSectionFactory asf) throws SectionException {
        mSection = section;
        // Names come from the container's string section. A failure to obtain it surfaces as the
        // constructor's SectionException.
        mStringData = (Strings_1) asf.getSection(Strings_1.class);

        section.toOffset(0);
        // Reading the count leaves the position at the first record, so nextRecord can follow
        // straight away.
        mRecordCount = section.getLong();
    }

    /**
     * {@inheritDoc}
     */
    public long getRecordCount() {
        return mRecordCount;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void toFirstRecord() {
        mSection.toOffset(0);
        // Skips the 8-byte count so the position rests on the first 12-byte record.
        mSection.getLong();
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public boolean hasNextRecord() {
        return mSection.remaining() > 0;
    }

    public long getClassID() {
        return mCurrentClassID;
    }

    public String getClassName() {
        return mCurrentClassName;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void nextRecord() {
        mCurrentClassID = mSection.getLong();
        mCurrentNameOffset = mSection.getU4();
        // Resolves the name for every record as it is read, so iterating costs one string lookup
        // per class.
        mCurrentClassName = mStringData.getString(mCurrentNameOffset);
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public void dumpRecord(PrintStream out) {
        out.println("Class ID: " + hexString(mCurrentClassID));
        out.println("Name offset: " + hexString(mCurrentNameOffset));
        out.println("Name: " + mCurrentClassName);
    }

    /**
     * Stream writers that produce the same layout: call writeRecordCount once with the final
     * count, then writeClass once per class.
     */
    static void writeRecordCount(ContainerOutputStream c, long count) throws IOException {
        c.putLong(count);
    }

    static void writeClass(ContainerOutputStream c, long id, long nameOffset) throws IOException {
        c.putLong(id);
        c.putU4(nameOffset);

    }
}
