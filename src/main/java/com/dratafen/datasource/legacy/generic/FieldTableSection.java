/*
 * Parses the field table as fixed 20-byte Record entries, each made of five 32-bit ints: first
 * static field, static field count, first field, field count and super index. getNextRecord
 * numbers each record by its byte offset divided by 20, while records built in memory take ids
 * from the nextId counter instead. Adding records is refused with UnsupportedOperationException.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FieldTableSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 13;

    public static final String SECTION_NAME = "FieldTable";

    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader("FieldTable", 13L);
    }

    private long nextId = 0L;

    public FieldTableSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        if (stream.available() <= 0L) {
            return null;
        }
        // The id comes from position, not from a counter, so reading at byte 40 yields id 40 / 20
        // = 2. This requires records to start at offset 0 and follow each other with no padding.
        long id = stream.byteRead() / getRecordSize();
        return new Record(id, stream);
    }

    /**
     * Twenty bytes is five readInt calls of 4 bytes each.
     */
    long getRecordSize() {
        return 20L;
    }

    /**
     * Always throws, so a field table cannot be extended through this method.
     */
    public void addRecord(SnapshotRecord record) throws SnapshotException, IOException {
        throw new UnsupportedOperationException("HeapObjectTableSection.Exception.UnsupportedAddRecord");
    }

    public class Record extends GenericSnapshotRecord {
        private long id;

        private int firstStaticField;

        private int staticFieldNum;

        private int firstField;

        private int fieldNum;

        private int indexSuper;

        Record(int firstStaticField, int staticFieldNum, int firstField, int fieldNum, int indexSuper) {
            // Only this in-memory constructor advances nextId and parsing never touches it, so the
            // first record created here gets 0 however many were parsed.
            this.id = FieldTableSection.this.nextId++;
            this.firstStaticField = firstStaticField;
            this.staticFieldNum = staticFieldNum;
            this.firstField = firstField;
            this.fieldNum = fieldNum;
            this.indexSuper = indexSuper;
        }

        Record(long id, SnapshotDataInput stream) throws IOException {
            super(stream);
            this.id = id;
            this.firstStaticField = stream.readInt();
            this.staticFieldNum = stream.readInt();
            this.firstField = stream.readInt();
            this.fieldNum = stream.readInt();
            this.indexSuper = stream.readInt();
        }

        /**
         * Nothing is read before the superclass constructor runs, so the index is the record's
         * starting offset, which equals id times 20 when records are packed from 0.
         */
        protected long readAheadBytes(SnapshotDataInput input) {
            return 0L;
        }

        public String getName() {
            return "Field Element";
        }

        public Iterator getFields() {
            ArrayList ar = new ArrayList();
            ar.add(new GenericSnapshotField("SID", Long.valueOf(this.id)));
            ar.add(new GenericSnapshotField("FirstStaticField", Integer.valueOf(this.firstStaticField)));
            ar.add(new GenericSnapshotField("StaticFieldNum", Integer.valueOf(this.staticFieldNum)));
            ar.add(new GenericSnapshotField("FirstField", Integer.valueOf(this.firstField)));
            ar.add(new GenericSnapshotField("FieldNum", Integer.valueOf(this.fieldNum)));
            ar.add(new GenericSnapshotField("IndexSuper", Integer.valueOf(this.indexSuper)));
            return ar.iterator();
        }

        public long getId() {
            return this.id;
        }

        public int getFirstStaticField() {
            return this.firstStaticField;
        }

        public int getStaticFieldNum() {
            return this.staticFieldNum;
        }

        public int getFirstField() {
            return this.firstField;
        }

        public int getFieldNum() {
            return this.fieldNum;
        }

        public int getIndexSuper() {
            return this.indexSuper;
        }
    }
}
