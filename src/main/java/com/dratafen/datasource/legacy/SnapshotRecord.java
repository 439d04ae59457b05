/*
 * A snapshot record exposes a name, an index and an iterator over its fields.
 */
package com.dratafen.datasource.legacy;

import java.util.Iterator;

public interface SnapshotRecord {
    public String getName();
    public Iterator getFields();
    public long getIndex();

}
