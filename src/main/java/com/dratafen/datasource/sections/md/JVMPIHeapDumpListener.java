/*
 * Receives each heap dump record as the reader decodes it, with one callback per record kind and
 * IDs at the dump's native width. offsetNotifier is called first with the section offset where
 * each record starts, before that record's own callback. The TLongArrayList arguments are buffers
 * that the reader clears and refills for every record, so a listener that needs their contents
 * after returning must copy them.
 */
package com.dratafen.datasource.sections.md;

import gnu.trove.TLongArrayList;

/**
 * Definition of interface describing how JVMPI content is passed from the reader to the component that processes it.
 */
public interface JVMPIHeapDumpListener {
    void jniGlobal(long jvmpiID, long jniRefID);
    void jniLocal(long jvmpiID, long threadID, int frame);
    void javaFrame(long jvmpiID, long threadID, int frame);
    void nativeStack(long jvmpiID, long threadID);
    void stickyClass(long jvmpiID);
    void threadBlock(long jvmpiID, long threadID);
    void monitorUsed(long jvmpiID);

    void classDump(long classID, long superID, TLongArrayList interfaces, TLongArrayList constantPool,
                          long classLoaderObjID,
                          long signersObjID, long protectionDomainObjID,
                          long classNameStringObjID, long instanceSize,
                          TLongArrayList staticRefs);
    void instanceDump(long instanceID, long classID, TLongArrayList refs);
    void objArrayDump(long instanceID, long classID, TLongArrayList refs);

    /* Informational only - no primitive array data is retrieved. */
    void booleanArrayDump(long jvmpiID, int numElements);
    void byteArrayDump(long jvmpiID, int numElements);
    void charArrayDump(long jvmpiID, int numElements);
    void shortArrayDump(long jvmpiID, int numElements);
    void intArrayDump(long jvmpiID, int numElements);
    void longArrayDump(long jvmpiID, int numElements);
    void floatArrayDump(long jvmpiID, int numElements);
    void doubleArrayDump(long jvmpiID, int numElements);
    /**
     * Called for the 0xff root tag, with only the single ID that follows it.
     */
    void unknown(long jvmpiID);
    void offsetNotifier(long offset);
}
