/*
 * Decodes one fixed-size 13-byte switch table entry from a snapshot stream, or holds the same
 * values built in memory. It exposes the values through typed getters and as a list of named
 * fields for generic display. The stream constructor numbers the record by dividing the bytes
 * already read by the record size, so records must lie back to back from the start of the
 * section's stream.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SwitchDataRecord extends GenericSnapshotRecord {
    private long methodId;

    private int lineNo;

    private long caseIndex;

    private int caseCount;

    private int defaultCount;

    private int recordId;

    /**
     * Thirteen bytes is the sum of the reads in the stream constructor: 4 for the method id, 2 for
     * the line, 4 for the case index, 2 for the case count and 1 for the default count.
     */
    public static long getRecordSize() {
        return 13;
    }

    public SwitchDataRecord(SnapshotDataInput input) throws IOException {
        super(input);
        // This is computed before any field is read, so with records packed from offset 0, a
        // record starting at byte 26 gets id 26 / 13 = 2.
        this.recordId = (int) (input.byteRead() / getRecordSize());
        this.methodId = input.readUnsignedInt();
        this.lineNo = input.readUnsignedShort();
        this.caseIndex = input.readUnsignedInt();
        this.caseCount = input.readUnsignedShort();
        this.defaultCount = input.readUnsignedByte();
    }

    /**
     * Builds a record without a stream, so the implicit no-argument superclass constructor leaves
     * its index at -1. The given record id is kept as is, and no setter changes it later.
     */
    public SwitchDataRecord(int recordId, long methodId, int lineIndex, long caseIndex, int caseCount, int defaultCount) {
        this.recordId = recordId;
        this.methodId = methodId;
        this.lineNo = lineIndex;
        this.caseIndex = caseIndex;
        this.caseCount = caseCount;
        this.defaultCount = defaultCount;
    }

    public String getName() {
        return "Switch data";
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("RecordID", Long.valueOf(this.recordId)));
        ar.add(new GenericSnapshotField("MethodID", Long.valueOf(this.methodId)));
        ar.add(new GenericSnapshotField("LineNo", Integer.valueOf(this.lineNo)));
        ar.add(new GenericSnapshotField("CaseIndex", Long.valueOf(this.caseIndex)));
        ar.add(new GenericSnapshotField("CaseCount", Integer.valueOf(this.caseCount)));
        ar.add(new GenericSnapshotField("DefaultCount", Integer.valueOf(this.defaultCount)));
        return ar.iterator();
    }

    public long getMethodId() {
        return this.methodId;
    }

    public int getLineNo() {
        return this.lineNo;
    }

    public long getCaseIndex() {
        return this.caseIndex;
    }

    public int getCaseCount() {
        return this.caseCount;
    }

    public int getDefaultCount() {
        return this.defaultCount;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public void setCaseIndex(long caseIndex) {
        this.caseIndex = caseIndex;
    }

    public void setCaseCount(int caseCount) {
        this.caseCount = caseCount;
    }

    public void setDefaultCount(int defaultCount) {
        this.defaultCount = defaultCount;
    }
}
