/*
 * Parses a frame sequence section as a list of 4-byte Record entries, each holding one frame id.
 * getNextRecord numbers each record by dividing the bytes already read by the record size, so the
 * number matches the record's position in the sequence.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FrameSequenceSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 10;

    public static final String SECTION_NAME = "FrameSeq";

    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader("FrameSeq", 10L);
    }

    public FrameSequenceSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        if (stream.available() <= 0L) {
            return null;
        }
        // At byte 12 the next record gets id 12 / 4 = 3.
        return new Record(stream.byteRead() / getRecordSize(), stream);
    }

    protected long getRecordSize() {
        return 4L;
    }

    /**
     * Static, unlike the field section records, so the caller supplies the index rather than a
     * counter in an enclosing section.
     */
    public static class Record extends GenericSnapshotRecord {
        private long id;

        private int frameId;

        Record(long index, int frameId) {
            this.id = index;
            this.frameId = frameId;
        }

        Record(long id, SnapshotDataInput stream) throws IOException {
            super(stream);
            this.id = id;
            this.frameId = stream.readInt();
        }

        /**
         * Zero because no byte is consumed before the superclass constructor, which leaves the
         * index at the record's first byte.
         */
        protected long readAheadBytes(SnapshotDataInput input) {
            return 0L;
        }

        public Iterator getFields() {
            ArrayList ar = new ArrayList();
            ar.add(new GenericSnapshotField("SID", Long.valueOf(this.id)));
            ar.add(new GenericSnapshotField("FrameId", Integer.valueOf(this.frameId)));
            return ar.iterator();
        }

        public long getId() {
            return this.id;
        }

        public int getFrameId() {
            return this.frameId;
        }

        public String getName() {
            return "Frame";
        }
    }
}
