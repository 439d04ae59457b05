/*
 * Holds the line range of one method: its id, a line count and a starting line number. The values
 * are decoded from a symbol table stream or given directly, and getFields lists them in that same
 * order.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/*
 * Class to hold method line record details.
 */

public class MethodLineRecord extends GenericSnapshotRecord {
    /**
     * SymbolTableSection builds a MethodLineRecord only when the id byte it has already read
     * equals this value.
     */
    public static final byte id = 29;
	private int methodId;
	private short numLine;
	private int startingLine;

	public MethodLineRecord(SnapshotDataInput stream) throws IOException {
		super(stream);
        methodId = stream.readJPInt();
        // The count is a signed short, so it holds -32768..32767; it is read between the two ints,
        // and that order keeps the stream aligned.
        numLine = stream.readJPShort();
        startingLine = stream.readJPInt();
	}	

	public MethodLineRecord(int methodId, short numLine, int startingLine) {
		this.methodId = methodId;
		this.numLine = numLine;
		this.startingLine = startingLine;
	}

	public String getName() {
		return "Method Lines";
	}	

	public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("MethodID", Integer.valueOf(methodId)));
        ar.add(new GenericSnapshotField("NumLine", Short.valueOf(numLine)));
        ar.add(new GenericSnapshotField("StartingLine", 
								Integer.valueOf(startingLine)));
			
		return ar.iterator();
	}	
	
	public int getMethodId() {
        return methodId;
    }

	public int getStartingLine() {
		return startingLine;
	}

	public short getNumLine() {
		return numLine;
	}

	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}

	public void setNumLine(short numLine) {
		this.numLine = numLine;
	}

	public void setStartingLine(int startingLine) {
		this.startingLine = startingLine;
	}
}
