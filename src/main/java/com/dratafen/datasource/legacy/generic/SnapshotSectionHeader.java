/*
 * Holds the fixed-size header in front of a snapshot section: an endian flag, type, version,
 * offset, size, a 12-character name and a trailing unused value. The stream constructor reads the
 * endian flag first and switches the stream's byte order before it reads the rest. The
 * name-and-type constructor starts a header with default values, which setOffset, setSize and
 * incSize adjust later. getFieldValue maps indexes 0 to 6 onto the fields, and getFields builds
 * its list from it in that order.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.TwoWayEndianSnapshotInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of the <code>SnapshotRecord</code> interface holding 
 * and displaying the Section Header of a Section.
 */
public class SnapshotSectionHeader extends GenericSnapshotRecord {
	
    private String sectionName;
    private long type;
    private boolean littleEndian;
    private long size;
    private long offset;
    private long version;
    private long unused;

    /**
     * Creates a header with default values.
     * @param name the sections name
     * @param type the type of section
     */
    public SnapshotSectionHeader(String name, long type) {
		sectionName = name; 
        this.type = type; 
		version = 0x08; 
		// The offset stays -1 until setOffset is called, and size starts at 0 so that incSize can
		// add lengths to it.
		offset = -1;
		size = 0;  
        unused = 0;
		littleEndian = true;
	}

    public SnapshotSectionHeader(SnapshotDataInput s) 
	throws SnapshotException, IOException {
		super(s);
		// Any nonzero flag means little-endian. A value that is nonzero in one byte order is
		// nonzero in the other, so the flag can be tested before the order is known.
		littleEndian = s.readUnsignedInt() != 0;
        // The cast throws ClassCastException unless the caller passes a TwoWayEndianSnapshotInput;
        // every field after the flag is then read in the byte order the flag names.
        TwoWayEndianSnapshotInput stream = (TwoWayEndianSnapshotInput)s;
        stream.setLittleEndian(littleEndian);
        type = stream.readUnsignedInt();
        version = stream.readUnsignedInt(); 
        offset = stream.readUnsignedInt();
        size = stream.readUnsignedInt(); 
        sectionName = stream.readString(12);
        unused = stream.readUnsignedInt();
	}
    
    /* 
     * @see com.dratafen.datasource.legacy.generic.GenericSnapshotRecord#readAheadBytes(com.dratafen.datasource.legacy.SnapshotDataInput)
     */
    protected long readAheadBytes(SnapshotDataInput input) {
        return 0;
    }

	public Object getFieldValue(int index) {
	    switch(index) {
	        case 0:
	            return Boolean.valueOf(littleEndian);
	        case 1:
	            return Long.valueOf(type);
	        case 2:
	            return Long.valueOf(version);
	        case 3:
	            return Long.valueOf(offset);
	        case 4:
	            return Long.valueOf(size);
	        case 5:
	            return sectionName;
	        case 6:
	            return Long.valueOf(unused);
	    }  
	    // Indexes outside 0..6 are rejected, which matches the seven entries that getFields
	    // builds.
	    throw new ArrayIndexOutOfBoundsException(index);
	}

	/**
	 * @see com.dratafen.datasource.legacy.SnapshotRecord#getFields()
	 */
	public Iterator getFields() {
		ArrayList fields = new ArrayList();
	    fields.add(new GenericSnapshotField("LittleEndian", getFieldValue(0)));
	    fields.add(new GenericSnapshotField("Type", getFieldValue(1)));
	    fields.add(new GenericSnapshotField("Version", getFieldValue(2)));
	    fields.add(new GenericSnapshotField("Offset", getFieldValue(3)));
	    fields.add(new GenericSnapshotField("Size", getFieldValue(4)));
	    fields.add(new GenericSnapshotField("Name",getFieldValue(5)));
	    fields.add(new GenericSnapshotField("Unused", getFieldValue(6)));
		return fields.iterator();
	}  
	
	/*
	 * (non-Javadoc)
	 * @see com.dratafen.datasource.legacy.SnapshotRecord#getName()
	 */
	public String getName() {
		return "SectionHeader";
	}  

	public String getSectionName() {
        return sectionName;
    }

    public int getType() {
        // Types above Integer.MAX_VALUE wrap to negative ints through this cast.
        return (int)type;
    }
    
	/** 
	 * Returns whether the section is regarded with little or big endian
	 * format.
	 * Note that some section types are always treated as little endian.
	 */
	public boolean isLittleEndian() {
		// The listed types report true whatever the stored flag holds, so isLittleEndian can
		// differ from the LittleEndian field that getFieldValue(0) shows.
		switch ((int)type) {
			case 0x01: // SymbolTable
			case 0x02:
			case 0x0F:
			case 0x13:
			case 0x14:
			case 0x15:
			case 0x16:
					return true;
			default: return (littleEndian);
		}

    }

    public long getSize() {
        return size;
    }

    public long getOffset() {
        return offset;
    }

    public long getVersion() {
        return version;
    }

    public long getUnused() {
        return unused;
    }

	/**
	 * gets the size of the header itself, this is 6 four-byte values
	 * + 12 chars = 24 + 12
	 */
    public int getRecordSize() {
        // The result is the same for every header, whatever its fields hold;
        // GenericSnapshotSection.getHeaderSize returns this value.
        return (9*4);
    }
     
	public void setOffset(long offset) {
		this.offset = offset;	
	}

	/**
	 * Adds to the current size rather than replacing it: starting from 0, incSize(10) then
	 * incSize(6) leaves 16.
	 */
	public void incSize(long size) {
	    this.size += size; 
	}
	    
	public void setSize(long size) {
	    this.size = size; 
	}


}
