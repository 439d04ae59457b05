/*
 * A snapshot section gives its header record and an iterator over its records; iterating may fail
 * with I/O errors.
 */
package com.dratafen.datasource.legacy;

import java.io.IOException;
import java.util.Iterator;

public interface SnapshotSection {
    public SnapshotRecord getHeader();
    public Iterator getRecords() throws SnapshotException, IOException;
}
