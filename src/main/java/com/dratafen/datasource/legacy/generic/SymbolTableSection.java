package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.IOException;

/**
 * Implementation of a section type representing symbol table records.
 */
public class SymbolTableSection extends GenericSnapshotSection {
    /**
     * Type 1 is one of the types SnapshotSectionHeader.isLittleEndian always treats as little
     * endian.
     */
    public static final int SECTION_TYPE = 1;
    public static final String SECTION_NAME = "SymbolTable";

    /**
     * Returns a header fit for this section type.
     * This is used to make it easy to create symboltable sections in the
     * <code>GenericSnapshot</code> implementation
     */
    public static SnapshotSectionHeader createSectionHeader() {
        return (new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE));
    }

    public SymbolTableSection(GenericSnapshot snapshot, 
							  SnapshotSectionHeader header) {
        super(snapshot, header);
	}


    /**
	 * Returns the next record of this section, or null if there are no more
	 * records.
     */
	protected SnapshotRecord getNextRecord(SnapshotDataInput stream) 
	throws SnapshotException, IOException {
	    // Iteration ends only when no bytes remain, not on reaching a SymbolTabEndRecord.
	    if (stream.available() <= 0) {
	        return null;
		}

		// Each record starts with one id byte, and the matching constructor reads the rest.
		byte id = stream.readByte();
		
		switch (id) {
			case ClassDefRecord.id:
				return new ClassDefRecord(stream);
			case ClassSizeRecord.id:
				return new ClassSizeRecord(stream);
			case MethodDefRecord.id:
				return new MethodDefRecord(stream);
			case MethodLineRecord.id:
				return new MethodLineRecord(stream);
			case SnapshotTimeRecord.id:
				return new SnapshotTimeRecord(stream);
			case RunRecord.id:
				return new RunRecord(stream);
			case SymbolTabEndRecord.id:
				return new SymbolTabEndRecord(stream);
			default: 
				// An unknown id aborts the section. Through the iterator this surfaces as
				// NoSuchElementException.
				throw new SnapshotException(stream, 
											"SymbolTableSection.Exception.InvalidRecord");
		}

	}
}
