/*
 * A small stand-in written for this project for IBM's findroots reader
 * (com.ibm.jvm.ras), which no registry serves. Only what
 * PortableHeapDumpGraphBuilder uses.
 */
package com.ibm.jvm.ras.util;

import java.util.Enumeration;

/**
 * Enumeration of the references of one heap dump record.
 */
public interface LongEnumeration extends Enumeration<Long> {
    long nextLong();

    /** Whether numberOfElements() is known. */
    boolean hasNumberOfElements();

    /** The total number of elements, consumed or not. */
    int numberOfElements();
}
