/*
 * Contract for handing out header and per-section data inputs over a snapshot and closing them
 * together.
 */
package com.dratafen.datasource.legacy;

import java.io.IOException;

public interface SnapshotReader {
    public SnapshotDataInput getSectionInputStream(SnapshotSection sec) throws SnapshotException, IOException;
    public SnapshotDataInput getHeaderInputStream() throws SnapshotException, IOException;
    public void close() throws SnapshotException, IOException;
}
