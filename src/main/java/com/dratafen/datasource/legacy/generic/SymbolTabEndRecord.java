package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to hold the symbol table end record. It holds no information.
 */
public class SymbolTabEndRecord extends GenericSnapshotRecord {
	/**
	 * Record id 44. No payload follows the id, so getFields yields an empty iterator.
	 */
	public static final int id = 44;

	public SymbolTabEndRecord(SnapshotDataInput stream) {
		super(stream);
	}	

	/**
	 * Constructor to use when creating records rather than reading them
	 */
	public SymbolTabEndRecord() {

	}

	public String getName() {
		return "Symbol Table End";
	}
 	
	public Iterator getFields() {
	    return new ArrayList().iterator();
	}
}
