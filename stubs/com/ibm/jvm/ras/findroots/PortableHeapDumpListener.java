/*
 * A small stand-in written for this project for IBM's findroots reader
 * (com.ibm.jvm.ras), which no registry serves. Only what
 * PortableHeapDumpGraphBuilder uses.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.LongEnumeration;

/**
 * Receives one call per record of a portable heap dump.
 */
public interface PortableHeapDumpListener {
    void objectDump(long address, long classAddress, int flags, int hashCode,
            LongEnumeration refs);

    void objectArrayDump(long address, long classAddress, int flags,
            int hashCode, LongEnumeration refs, int length);

    void classDump(long address, long superAddress, String name,
            int instanceSize, int flags, int hashCode, LongEnumeration refs);

    void primitiveArrayDump(long address, int type, int length, int flags,
            int hashCode);
}
