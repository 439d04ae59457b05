/*
 * Reads the method data section, type 15, where every record starts with a one-byte id. Id 51
 * gives a MethodDataRecord and id 52 gives the end marker. Reading stops when the stream has
 * nothing available.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

/**
 * DrataFen Coverage method data section.
 */
public class MethodDataSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 15;
    public static final String SECTION_NAME = "Method Data";

    /**
     * Builds a header with this name and type; type 15 is what JPCoverageSnapshot matches to
     * create this section.
     */
    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE);
    }

    public MethodDataSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        // Returning null marks that no record is left in this section.
        if (stream.available() <= 0)
            return null;
        // The id byte is consumed here, so the record constructors start right after it.
        byte id = stream.readByte();
        switch (id){
            case MethodDataRecord.id :
                return new MethodDataRecord(stream);
            case MethodDataEndRecord.id :
                return new MethodDataEndRecord(stream);
            default:
                // An unknown id leaves the record length unknown, so the section fails with the
                // stream attached.
                throw new SnapshotException(stream, "MethodDataSection.Exception.InvalidRecord");
        }
    }
}
