/*
 * Reads the line-info section, type 2, where every record starts with a one-byte id that picks how
 * the rest is parsed. The id selects a current line record, an old-format line record or the line
 * table end record. Reading stops when the stream has nothing available, and an unknown id aborts
 * the section.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.LineTableEndRecord;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

/**
 * DrataFen Coverage line data section.
 */
public class CovLineDataSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 2;
    public static final String SECTION_NAME = "Line Info";

    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE);
    }

    public CovLineDataSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        if (stream.available() <= 0)
            return null;
        // The id byte is consumed here, so each record constructor starts reading right after it.
        byte id = stream.readByte();
        switch (id){
            case CovLineDataRecord.id :
                return new CovLineDataRecord(stream);
            case CovLineDataRecord.old_version_id : //old version data
                // With oldVersion true, CovLineDataRecord reads the line index with readJPShort
                // and reads no type byte.
                return new CovLineDataRecord(stream, true);
            case LineTableEndRecord.id :
                return new LineTableEndRecord(stream);
            default:
                // The record length is unknown for any other id, so parsing cannot resync and
                // fails with the stream attached.
                throw new SnapshotException(stream, "CovLineDataSection.Exception.InvalidRecord");
        }
    }
}
