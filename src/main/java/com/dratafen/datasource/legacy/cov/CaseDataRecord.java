package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CaseDataRecord extends GenericSnapshotRecord {

    private int value;
    private int count;
    private int recordId;

    /**
     * Fixed on-disk size, 4 + 1 = 5 bytes. It must match the reads below, because recordId divides
     * by it.
     */
    public static long getRecordSize() {
        return 5;   // integer + unsigned byte
    }

    /**
     * Constructor reading the record from a snapshot stream.
     * @param stream
     * @throws IOException
     */
    public CaseDataRecord(SnapshotDataInput stream) throws IOException {
        super(stream);
        // Taken before the fields are read, so it is the record's index in the section: one
        // starting at byte 10 gets id 2.
        this.recordId = (int)(stream.byteRead() / getRecordSize());
        this.value = stream.readInt();
        this.count = stream.readUnsignedByte();
    }

    /**
     * constructor from explicit values.
     * @param recordId
     * @param value
     * @param count
     */
    public CaseDataRecord(int recordId, int value, int count) {
        // Builds a record without a stream; recordId is given, not derived.
        this.recordId = recordId;
        this.value = value;
        this.count = count;
    }

    public String getName() {
        return "Case data";
    }

    protected long readAheadBytes(SnapshotDataInput stream) {
        return 0;
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("RecordID", new Long(recordId)));
        ar.add(new GenericSnapshotField("Value", new Integer(value)));
        ar.add(new GenericSnapshotField("Count", new Integer(count)));
        return ar.iterator();
    }

    /**
     * return the value of this record.
     * @return  int
     */
    public int getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    /** return the record id. */
    public int getRecordId() {
        return recordId;
    }

    /** set the count property. */
    public void setCount(int count) {
        this.count = count;
    }
}
