package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of a section type representing viewer data records.
 */
public class ViewerDataSection extends GenericSnapshotSection {
    /**
     * Type 4 is not among the types isLittleEndian forces, so the stored flag decides.
     */
    public static final int SECTION_TYPE = 4;
    public static final String SECTION_NAME = "Viewer Data";

    /**
     * Returns a header fit for this section type.
     * This is used to make it easy to create viewer data sections using the
     * <code>GenericSnapshot</code> implementation
     */
    public static SnapshotSectionHeader createSectionHeader() {
        return (new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE));
    }

    public ViewerDataSection(GenericSnapshot snapshot, 
							  SnapshotSectionHeader header) {
        super(snapshot, header);
	}

	/**
	 * Simple <code>SnapshotRecord</code> holding the whole section content
	 * as a single "Content" field.
	 */
	class ViewerDataRecord extends GenericSnapshotRecord {
		private String viewDataString;

		public ViewerDataRecord(SnapshotDataInput stream) 
		throws SnapshotException, IOException {
		    super(stream);
		    // Reads the header's full size, cast to int, rather than what is available. The inner
		    // class reaches the enclosing section's header.
		    viewDataString = stream.readString((int)getSectionHeader().getSize());
		}

		/**
		 * For building a record in memory; nothing is read.
		 */
		ViewerDataRecord(String jplString) {
		    this.viewDataString = jplString;
		}

		protected long readAheadBytes(SnapshotDataInput input) {
		    return 0; // No extra bytes are read
		}

		public String getName() {
			return SECTION_NAME;
		}
		
		public Iterator getFields() {
		    ArrayList ar = new ArrayList();
		    ar.add(new GenericSnapshotField("Content", viewDataString));
			return ar.iterator();
		}		
	}

	/**
	 * Method to get the Viewer Data, always as a single record
	 */
	protected SnapshotRecord getNextRecord(SnapshotDataInput stream) 
	throws SnapshotException, IOException {

        // No bytes left ends iteration. More bytes than the header declares stops it with
        // SizeMismatch. Otherwise one record holds the whole content.
        if (stream.available() <= 0) {
            return null;
        } else if (stream.available() > getSectionHeader().getSize()) {
            throw new SnapshotException(stream, 
            			"ViewerDataSection.Exception.SizeMismatch");
		}

	    return new ViewerDataRecord(stream);
	}

}
