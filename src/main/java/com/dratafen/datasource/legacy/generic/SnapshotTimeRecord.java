/*
 * Holds three snapshot times, labelled VM start, clear and current. They are decoded in that order
 * from a stream, passed in directly, or all set to now by the no-argument constructor. getFields
 * lists them in the same order.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Class to hold snapshot time record details
 * @see com.dratafen.datasource.legacy.generic.GenericSnapshotRecord
 */
public class SnapshotTimeRecord extends GenericSnapshotRecord {
    /**
     * SymbolTableSection compares its record id byte against this value, and getId returns it as
     * well.
     */
    public static final byte id = 55;
    private Date vmStartTime;
    private Date clearTime;
    private Date currentTime;

    public SnapshotTimeRecord(SnapshotDataInput stream) 
    throws IOException, SnapshotException {
		super(stream);
        vmStartTime = stream.readDate();
        clearTime = stream.readDate();
        currentTime = stream.readDate();
	}	

	public SnapshotTimeRecord(Date vmStartTime, Date clearTime, 
	Date currentTime) { 
		// The Date objects are stored as given, and the getters return these same mutable objects.
		this.vmStartTime = vmStartTime;
		this.clearTime = clearTime;	
		this.currentTime = currentTime;
	}

	/**
	 * Constructor to be used when creating default time records, all set
	 * to the current time.
	 */
	public SnapshotTimeRecord() { 
		// Each field calls currentTimeMillis separately, so the three times can differ by a few
		// milliseconds.
		vmStartTime = new java.util.Date(System.currentTimeMillis());
		clearTime = new java.util.Date(System.currentTimeMillis());	
		currentTime = new java.util.Date(System.currentTimeMillis());
	}

	public String getName() {
		return "Snapshot Time";
	}

	public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("VMStartTime", vmStartTime));
        ar.add(new GenericSnapshotField("ClearTime", clearTime));
        ar.add(new GenericSnapshotField("CurrentTime", currentTime));
			
		return ar.iterator();
	}
	
	public static byte getId() {
        return id;
    }

	public Date getVmStartTime() {
		return vmStartTime;
	}

	public Date getClearTime() {
		return clearTime;
	}

	public Date getCurrentTime() {
		return currentTime;
	}
}
