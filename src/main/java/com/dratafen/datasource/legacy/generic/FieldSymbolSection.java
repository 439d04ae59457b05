/*
 * Parses the field symbol table into Record entries, each holding an id, a type byte, a field name
 * and a signature. getNextRecord skips zero bytes, treats the first nonzero byte as the record's
 * type, and numbers records from the nextId counter. When the stream runs out it resets that
 * counter so the next pass starts at 0. Records built in memory draw from the same counter.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FieldSymbolSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 14;

    public static final String SECTION_NAME = "FieldSymbolTable";

    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader("FieldSymbolTable", 14L);
    }

    private int nextId = 0;

    public FieldSymbolSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        // Zero type bytes are padding and are skipped
        while (stream.available() > 0L) {
            int type = stream.readByte();
            if (type != 0) {
                return new Record(getNextId(), type, stream);
            }
        }
        // The reset happens only when the stream is exhausted. A pass that stops early leaves the
        // counter where it was, so the following pass continues numbering from there.
        resetNextId();
        return null;
    }

    private int getNextId() {
        return this.nextId++;
    }

    private void resetNextId() {
        this.nextId = 0;
    }

    public class Record extends GenericSnapshotRecord {
        private long id;

        private int type;

        private String fieldName;

        private String signature;

        Record(int type, String name, String signature) {
            // Uses the same counter as the stream path, so mixing this constructor with parsing
            // interleaves the ids the two paths receive.
            this.id = FieldSymbolSection.this.nextId++;
            this.type = type;
            this.fieldName = name;
            this.signature = signature;
        }

        Record(long id, int type, SnapshotDataInput stream) throws IOException {
            super(stream);
            this.id = id;
            this.type = type;
            this.fieldName = stream.readString();
            this.signature = stream.readString();
        }

        /**
         * The type byte was consumed before this record was created, so one byte is subtracted.
         * For example, with padding at offsets 0 and 1 and a type at 2, byteRead is 3 and the
         * index is 2.
         */
        protected long readAheadBytes(SnapshotDataInput input) {
            return 1L;
        }

        public String getName() {
            return "Field Symbol";
        }

        public Iterator getFields() {
            ArrayList ar = new ArrayList();
            ar.add(new GenericSnapshotField("SID", Long.valueOf(this.id)));
            ar.add(new GenericSnapshotField("Type", Integer.valueOf(this.type)));
            ar.add(new GenericSnapshotField("FieldName", this.fieldName));
            ar.add(new GenericSnapshotField("Signature", this.signature));
            return ar.iterator();
        }

        public long getId() {
            return this.id;
        }

        public int getType() {
            return this.type;
        }

        public String getSignature() {
            return this.signature;
        }

        public String getFieldName() {
            return this.fieldName;
        }
    }
}
