package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ConditionDataRecord extends GenericSnapshotRecord {

    /**
     * Held as long because it is read as an unsigned 32-bit value, up to 4294967295.
     */
    private long methodId;
    private int lineNo;
    private int opCode;
    private int trueCount;
    private int falseCount;
    private int recordId;

    /**
     * 4 + 2 + 1 + 1 + 1 = 9 bytes. It must match the reads in the stream constructor, because
     * recordId divides by it.
     */
    public static long getRecordSize() {
        return 9;   // unsigned int + unsigned short + 3 unsigned byte
    }

    /**
     * Constructor reading the record from a snapshot stream.
     * @param stream
     * @throws IOException
     */
    public ConditionDataRecord(SnapshotDataInput stream) throws IOException {
        super(stream);
        // Computed before any field is read, so a record starting at byte 18 gets id 18 / 9 = 2.
        this.recordId = (int)(stream.byteRead() / getRecordSize());
        this.methodId = stream.readUnsignedInt();
        this.lineNo = stream.readUnsignedShort();
        // The last three values are single unsigned bytes, so values read here fall in 0..255. The
        // setters accept any int.
        this.opCode = stream.readUnsignedByte();
        this.trueCount = stream.readUnsignedByte();
        this.falseCount = stream.readUnsignedByte();
    }

    /**
     * constructor from explicit values.
     * @param recordId
     * @param methodId
     * @param lineIndex
     * @param opCode
     */
    public ConditionDataRecord(int recordId, long methodId, int lineIndex, int opCode) {
        // True and false counts are not set here and start at zero.
        this.recordId = recordId;
        this.methodId = methodId;
        this.lineNo = lineIndex;
        this.opCode = opCode;
    }

    public String getName() {
        return "Condition data";
    }

    protected long readAheadBytes(SnapshotDataInput stream) {
        return 0;
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("RecordID", new Long(recordId)));
        ar.add(new GenericSnapshotField("MethodID", new Long(methodId)));
        ar.add(new GenericSnapshotField("LineNo", new Integer(lineNo)));
        ar.add(new GenericSnapshotField("Calls", new Integer(opCode)));
        ar.add(new GenericSnapshotField("TrueCount", new Integer(trueCount)));
        ar.add(new GenericSnapshotField("FalseCount", new Integer(falseCount)));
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

    /** return the line no property. */
    public int getLineNo() {
        return lineNo;
    }

    /**
     * return the opcode property.
     * @return   int
     */
    public int getOpCode() {
        return opCode;
    }

    /** return the true count property. */
    public int getTrueCount() {
        return trueCount;
    }

    /** set the true counts. */
    public void setTrueCount(int trueCount) {
        this.trueCount = trueCount;
    }

    /** return the falseCount property. */
    public int getFalseCount() {
        return falseCount;
    }

    /** set the falsecount property. */
    public void setFalseCount(int falseCount) {
        this.falseCount = falseCount;
    }

    /** set the method id. */
    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    /** set the line no. */
    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    /** set operation code. */
    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }
}
