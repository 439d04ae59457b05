/*
 * Reads its entire body as one ExecutionLogRecord, which consumes all remaining bytes, and can
 * parse that text as Java properties. Once that record is read nothing is available, so
 * getNextRecord then returns null.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class ExecutionLogSection extends GenericSnapshotSection {
    public static final int SECTION_TYPE = 26;

    public static final String SECTION_NAME = "ExecutionLog";

    public static SnapshotSectionHeader createSectionHeader() {
        return new SnapshotSectionHeader("ExecutionLog", 26L);
    }

    public ExecutionLogSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
        super(snapshot, header);
    }

    /**
     * Reads the log, a single record holding Java properties text.
     */
    public Properties getProperties() throws SnapshotException, IOException {
        // Takes the first record and its first field, which is the only one ExecutionLogRecord
        // produces. The text is converted to bytes with the platform default charset, and
        // Properties.load then decodes those bytes as ISO 8859-1.
        SnapshotRecord record = (SnapshotRecord) getRecords().next();
        Object val = ((GenericSnapshotField) record.getFields().next()).getValue();

        Properties log = new Properties();
        log.load(new ByteArrayInputStream(val.toString().getBytes()));
        return log;
    }

    protected SnapshotRecord getNextRecord(SnapshotDataInput stream) throws SnapshotException, IOException {
        if (stream.available() <= 0L) {
            return null;
        }
        // If more bytes remain than the header declares for the section, the input is rejected
        // with a SnapshotException.
        if (stream.available() > getSectionHeader().getSize()) {
            throw new SnapshotException(stream, "ExecutionLogSection.Exception.SizeMismatch");
        }
        return new ExecutionLogRecord(stream);
    }
}
