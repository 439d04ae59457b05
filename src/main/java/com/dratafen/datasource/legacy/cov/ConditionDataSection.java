/*
 * Section of type 19, named ConditionTab, holding back-to-back ConditionDataRecord entries with no
 * leading id byte. Records are read until the stream reports nothing available.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

public class ConditionDataSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 19;
    public static final String SECTION_NAME = "ConditionTab";


    /**
     * Builds a header with this name and type; type 19 is what JPCoverageSnapshot matches to
     * create this section.
     */
    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE);
    }

    public ConditionDataSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        // Returning null marks that no record is left in this section.
        if (stream.available() <= 0)
            return null;
        // No id byte is read, so each record starts directly at its fixed-size data.
        return new ConditionDataRecord(stream);
   }
}
