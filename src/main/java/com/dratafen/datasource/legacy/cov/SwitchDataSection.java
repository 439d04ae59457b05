/*
 * Parses a switch table as a plain run of SwitchDataRecord entries, one per call to getNextRecord,
 * until its stream has no bytes left.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

public class SwitchDataSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 20;

    public static final String SECTION_NAME = "SwitchTab";

    /**
     * The header built here carries the same name and type as the SECTION_NAME and SECTION_TYPE
     * constants.
     */
    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader("SwitchTab", 20L);
    }

    public SwitchDataSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        // Returning null once nothing is available marks the end of the section.
        if (stream.available() <= 0L) {
            return null;
        }
        return new SwitchDataRecord(stream);
    }
}
