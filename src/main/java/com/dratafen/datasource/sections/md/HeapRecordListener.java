/*
 * Callbacks fired once per record during a walk, each with the record's offset, id and
 * reference-entry offset.
 */
package com.dratafen.datasource.sections.md;

public interface HeapRecordListener extends JVMTIConstants {

    void heapRootRef(long offset, long rfr, long refsOffset);

    void stackRootRef(long offset, long rfr, long traceOffset, long refsOffset);

    void objectRef(long offset, long rfr, long rfrClass, long rfrsize, long refsOffset, int refCount);

}
