/*
 * Method record with id 51 that holds a method id and a call count. It is read as two readJPInt
 * values after MethodDataSection has consumed the id byte, or built from explicit values.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class MethodDataRecord extends GenericSnapshotRecord {

    public static final byte id = 51;
    private int methodId;
    private int calls;

    public MethodDataRecord(SnapshotDataInput stream) throws IOException {
        super(stream);
        // Method id is read before calls; reversing the order would swap the two values.
        this.methodId = stream.readJPInt();
        this.calls = stream.readJPInt();
    }

    /**
     * Builds a record without touching any stream, for example when writing data.
     */
    public MethodDataRecord(int methodId, int calls) {
        this.methodId = methodId;
        this.calls = calls;
    }

    public String getName() {
        return "Method data";
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        // Fields appear as MethodID then Calls, boxed as Integer.
        ar.add(new GenericSnapshotField("MethodID", new Integer(methodId)));
        ar.add(new GenericSnapshotField("Calls", new Integer(calls)));
        return ar.iterator();
    }

    /** return the method id property. */
    public int getMethodId() {
        return methodId;
    }

    /**
     * return the calls property.
     */
    public int getCalls() {
        return calls;
    }

    /**
     * set calls property.
     */
    public void setCalls(int calls) {
        this.calls = calls;
    }

    /**
     * set the method id property.
     */
    public void setMethodId(int methodId) {
        this.methodId = methodId;
    }
}
