/*
 * Random-access and sequential reading of a record's refs, decoded relative to a given record ID.
 */
package com.dratafen.datasource.sections.md;

public interface HeapRefInterface {
    HeapEdge[] getRefs(long rfrID, long offset, int count);

    void toRefs(long rfrID, long offset, int count);

    boolean hasNextRef();

    long nextRef();

    HeapEdge next(long from);
}
