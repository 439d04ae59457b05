/*
 * Represents the content of an execution log section as one record holding a single string.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ExecutionLogRecord extends GenericSnapshotRecord {
    private String executionLogString;

    public ExecutionLogRecord(SnapshotDataInput input) throws SnapshotException, IOException {
        super(input);
        // The whole remaining section content is a single log string
        this.executionLogString = input.readString((int) input.available());
    }

    /**
     * Wraps a string built in memory, so the index stays -1.
     */
    public ExecutionLogRecord(String jplString) {
        this.executionLogString = jplString;
    }

    public String getName() {
        return "ExecutionLog";
    }

    /**
     * No bytes are consumed before the superclass constructor runs, so the record's index is the
     * stream position where the log text begins.
     */
    protected long readAheadBytes(SnapshotDataInput input) {
        return 0L;
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("Content", this.executionLogString));
        return ar.iterator();
    }
}
