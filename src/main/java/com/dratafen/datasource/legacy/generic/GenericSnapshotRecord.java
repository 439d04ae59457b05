/*
 * Base for decoded records that stores the offset where each record starts in its stream, or -1
 * for records built in memory.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotRecord;

public abstract class GenericSnapshotRecord implements SnapshotRecord {
    private long index;

    public GenericSnapshotRecord() {
        this.index = -1L;
    }

    public GenericSnapshotRecord(SnapshotDataInput stream) {
        // Record start offset: current position minus bytes already consumed for this record
        this.index = (stream.byteRead() - readAheadBytes(stream));
    }

    /**
     * This runs from the constructor before subclass fields are set, so overrides must not depend
     * on subclass state; the overrides in these files return constants.
     */
    protected long readAheadBytes(SnapshotDataInput input) {
        return input.getByteWidth();
    }

    public long getIndex() {
        return this.index;
    }
}
