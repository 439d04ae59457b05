package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of a <code>SnapshotRecord</code> representing 
 * a JavaProbe Layout file. Currently the implementation does not
 * parse the actual JPL file, but instead contains the 
 * content of the JPL file as a single string. 
 */
public class JplRecord extends GenericSnapshotRecord {
    private String jplString;

    public JplRecord(SnapshotDataInput input) 
    throws SnapshotException, IOException {
        super(input);
        // Reads all bytes still available as one string. The int cast limits the count to
        // Integer.MAX_VALUE.
        jplString = input.readString((int)input.available());
    }

    public JplRecord(String jplString) {
        // For building a record in memory. Nothing is read, so the base constructor without a
        // stream runs.
        this.jplString = jplString;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dratafen.datasource.legacy.SnapshotRecord#getName()
	 */
	public String getName() {
		return "JPL";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dratafen.datasource.legacy.generic.GenericSnapshotRecord#readAheadBytes(com.dratafen.datasource.legacy.SnapshotDataInput)
	 */
	protected long readAheadBytes(SnapshotDataInput input) {
		return 0; // No extra bytes are read
    }


	/**
	 * @see com.dratafen.datasource.legacy.SnapshotRecord#getFields()
	 */
	public Iterator getFields() {
		// The whole content is exposed as a single Content field.
		ArrayList ar = new ArrayList();
		ar.add(new GenericSnapshotField("Content", jplString));
		return ar.iterator();
	}
}
