package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class NoConditionDataRecord extends GenericSnapshotRecord {

    /**
     * Held as long because it is read as an unsigned 32-bit value.
     */
    private long methodId;
    private int recordId;

    /**
     * 4 bytes per record; this is the divisor that turns the stream position into recordId.
     */
    public long getRecordSize() {
        return 4;   // unsigned int
    }

    /**
     * Constructor reading the record from a snapshot stream.
     * @param stream
     * @throws IOException
     */
    public NoConditionDataRecord(SnapshotDataInput stream) throws IOException {
        super(stream);
        // Computed before the method id is read, so a record starting at byte 8 gets id 8 / 4 = 2.
        this.recordId = (int)(stream.byteRead() / getRecordSize());
        this.methodId = stream.readUnsignedInt();
    }

    /**
     * constructor from explicit values.
     * @param recordId
     * @param methodId
     */
    public NoConditionDataRecord(int recordId, long methodId) {
        // recordId is given here rather than derived from a position.
        this.recordId = recordId;
        this.methodId = methodId;
    }

    public String getName() {
        return "NoCondition";
    }

    protected long readAheadBytes(SnapshotDataInput stream) {
        return 0;
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("RecordID", Long.valueOf(recordId)));
        ar.add(new GenericSnapshotField("MethodID", Long.valueOf(methodId)));
        return ar.iterator();
    }

    /** return record id. */
    public int getRecordId() {
        return recordId;
    }

    /**
     * return the method id property.
     * @return  long
     */
    public long getMethodId() {
        return methodId;
    }
}
