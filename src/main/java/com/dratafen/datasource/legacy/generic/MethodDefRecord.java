/*
 * Holds one method definition from a symbol table section: a method id tied to a class id, a name
 * and a signature. The stream constructor decodes the four values in a fixed order after the base
 * record has read from the stream. The field constructor builds the same record in memory.
 * getFields exposes the values in the order MethodID, ClassID, Name, Signature.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to hold method definition record details. Actually this is only the
 * methodId to methodName and classId mapping.
 * @see com.dratafen.datasource.legacy.generic.GenericSnapshotRecord
 */
public class MethodDefRecord extends GenericSnapshotRecord {
    /**
     * SymbolTableSection reads the record id byte itself and builds a MethodDefRecord only when
     * that byte equals this value.
     */
    public static final byte id = 17;
	private int classId;
	private int methodId;
	private String methodName;
	private String signature;

	public MethodDefRecord(SnapshotDataInput stream) 
	throws IOException {
	    super(stream);
        methodId = stream.readJPInt();
        // Read as an unsigned 16-bit value, so a decoded class id lies in 0..65535; the field
        // constructor and setClassId do not limit it.
        classId = stream.readUnsignedShort(); 
        methodName = stream.readJPString();
        signature = stream.readJPString();
	}

	public MethodDefRecord(int classId, int methodId, String methodName,
	String signature) {
        this.classId = classId; 
        this.methodId = methodId;
        this.methodName = methodName;
        this.signature = signature;
	}

	public String getName() {
		return "Method Definition";
	}	

	public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("MethodID", Integer.valueOf(methodId)));
        ar.add(new GenericSnapshotField("ClassID", Integer.valueOf(classId)));
        ar.add(new GenericSnapshotField("Name", methodName));
        ar.add(new GenericSnapshotField("Signature", signature));
			
		return ar.iterator();
	}	
	
	public int getClassId() {
        return classId;
    }

	public int getMethodId() {
		return methodId;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
