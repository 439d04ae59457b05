package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.Snapshot;
import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.SnapshotSection;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Basic implementation of <code>SnapshotSection</code>, used either as a 
 * separate class, or as base of the section types (i.e. SymbolTableSection,
 * JplSection, etc);
 */
public class GenericSnapshotSection implements SnapshotSection {
    private SnapshotSectionHeader header;
    private GenericSnapshot snapshot;
	
	/**
	 * Creates a SnapshotSection object.
	 * @param snapshot  Snapshot that section belongs to
	 * @param header    SnapshotSectionHeader for this section.
	 */
    public GenericSnapshotSection(GenericSnapshot snapshot, 
								  SnapshotSectionHeader header) {
        this.header = header;
        this.snapshot = snapshot;
    }


	/**
	 * Returns the section header for this section.
	 * @return The header.
	 */
    public SnapshotRecord getHeader() {
        return header; 
    }
	
	/**
	 * Returns the snapshot this section belongs to.
	 * @return The snapshot.
	 */
	public Snapshot getSnapshot() {
		return snapshot;
	}
	
	/** 
	 * Returns an iterator going through the records in this section.
	 * @return the section's records.
	 */
    public Iterator getRecords() throws SnapshotException, IOException {
        // Each call asks the snapshot for this section's input and builds a new iterator. The
        // first record is read here, so a failure on it surfaces as SnapshotException or
        // IOException, not from next().
        return new RecordIterator(snapshot.getSectionInputStream(this));
	}
	
	/**
	 * Returns the next record of this section, or null if there are no more
	 * records. This base implementation has no records.
	 * @param stream The stream to read records from
	 */
	protected SnapshotRecord getNextRecord(SnapshotDataInput stream) 
	throws SnapshotException, IOException {
	    // Returning null at once makes getRecords yield an empty iterator. Subclasses override
	    // this to decode their records and return null when the input is exhausted.
	    return null;
	}

    public long getHeaderSize() {
        // This is the size of the header record itself (36 bytes for SnapshotSectionHeader), not
        // of the section content.
        return header.getRecordSize();
    }

    public SnapshotSectionHeader getSectionHeader() {
        return header;
    }


	/**
	 * Reads one record ahead. nextRecord holds what next() will return, and null means the section
	 * is exhausted.
	 */
	private class RecordIterator implements Iterator {
	    private SnapshotDataInput stream;
	    private SnapshotRecord nextRecord = null;

	    RecordIterator(SnapshotDataInput stream) 
	    throws SnapshotException, IOException {
	        this.stream = stream;
			nextRecord = getNextRecord(stream);
		}

	    /**
	     * Indicates whether or not there are more elements to be enumerated.
	     * @return true if any more elements to be enumerated, false otherwise.
	     */
	    public boolean hasNext() {
	        return nextRecord != null;
		}

	    /**
	     * Returns the next element to be enumerated; the stream is closed
	     * after the last one.
	     * @return the next element.
	     * @throws NoSuchElementException if no more elements, or if reading
	     *         the following record fails.
	     */
	    public Object next() {
	        if (nextRecord == null) {
	            throw new NoSuchElementException();
		    }
			    
		    SnapshotRecord record = nextRecord;
		    try {
	            // Reading ahead before returning lets hasNext answer without touching the stream.
	            // If this read fails, the record already taken is not returned.
	            nextRecord = getNextRecord(stream);
		        if (!hasNext()) {
	    	        try {
	    	            // The stream is closed only after the last record has been handed out. An
	    	            // iterator abandoned earlier leaves it open.
	    	            stream.close();
	    			} catch (IOException ioe) {
					    // A failed close is only printed, and the last record is still returned.
					    ioe.printStackTrace();
		            }
		        }
	            return record;
			} catch (SnapshotException se) {
			    // Iterator.next cannot throw checked exceptions, so read failures are rethrown as
			    // NoSuchElementException carrying the original message.
			    throw new NoSuchElementException("\n" + se.getMessage() + "\n" + se.getScene());
			} catch (IOException ioe) {
			    throw new NoSuchElementException("\n" + ioe.getMessage());
			}
		}

	    public void remove() {
	        throw new UnsupportedOperationException();
		}
	}
}
