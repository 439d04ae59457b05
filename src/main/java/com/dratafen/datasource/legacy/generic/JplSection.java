package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.IOException;

/**
 * Implementation of a <code>SnapshotSection</code> representing 
 * a JavaProbe Layout file. <br>
 * It does <b>not</b> parse any records
 * but returns the entire section content as a single JplRecord.
 */
public class JplSection extends GenericSnapshotSection {
    /**
     * Type 18 is not among the types SnapshotSectionHeader.isLittleEndian forces, so the stored
     * flag decides.
     */
    public static final int SECTION_TYPE = 18;
    public static final String SECTION_NAME = "JPL File";

    /**
     * Returns a default header for this section type.
     */
    public static SnapshotSectionHeader createSectionHeader() {
        return (new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE));
    }

    public JplSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }


    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) 
    throws SnapshotException, IOException {

        // No bytes left ends iteration. More bytes than the header's size means header and data
        // disagree, so reading stops with SizeMismatch.
        if (stream.available() <= 0) {
            return null;
        } else if (stream.available() > getSectionHeader().getSize()) {
            throw new SnapshotException(stream, 
            "JplSection.Exception.SizeMismatch");
		}

	    // One record takes the remaining content, so the next call finds no bytes left and returns
	    // null.
	    return new JplRecord(stream);
	}
}
