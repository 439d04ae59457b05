/*
 * Read-side view of the heap graph keyed by DrataFen ID. It offers outgoing references and
 * referrers as counts, ID arrays or HeapEdge objects, per-ID reachability, cumulative sizes for a
 * set of IDs with progress updates, and referrer index lookups.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.TaskUpdate;

public interface HeapGraphInterface {

    public int getRefCount(long dratafenID);

    public long[] getRefIDs(long dratafenID);

    public HeapEdge[] getRefs(long dratafenID);

    public int getRfrCount(long dratafenID);

    public long[] getRfrIDs(long dratafenID);

    public long getRfrID(long dratafenID, int rfrIndex);

    public HeapEdge[] getRfrs(long dratafenID);

    public boolean reachable(long dratafenID);

    public AggregateSizeInfo getCumulativeSizes(
            long[] dratafenIDs, TaskUpdate updates);

    int getMaxRfrIndex();
    
    int getRfrIndex(HeapEdge rfr);

    int getRfrIndex(long jpID, int rfrIndex);


}
