/*
 * Declares the record type codes of the heap record section and the operations for reading it. The
 * no-argument getters report the record the cursor last parsed, while the methods taking a record
 * offset read a record directly. walkDump drives a listener across all records, and setRefToZero
 * writes into the section.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.WritableSection;

import java.io.PrintStream;

interface HeapRecords extends HeapRefInterface {

    public static final int HEAP_ROOT_RECORD = 0;
    public static final int STACK_ROOT_RECORD = 1;
    public static final int OBJECT_REF_RECORD = 2;
    public static final int EOF_RECORD = 3;
    public static final int ARRAY_REF_RECORD = 4;
    /**
     * Codes from 34 up are array dump types, which readers treat together with ARRAY_REF_RECORD.
     */
    public static final int JVMPI_GC_OBJ_ARRAY_DUMP = 34;
    public static final int PRIM_BOOLEAN_ARRAY_DUMP = 36;
    public static final int PRIM_BYTE_ARRAY_DUMP = 37;
    public static final int PRIM_CHAR_ARRAY_DUMP = 38;
    public static final int PRIM_SHORT_ARRAY_DUMP = 39;
    public static final int PRIM_INT_ARRAY_DUMP = 40;
    public static final int PRIM_LONG_ARRAY_DUMP = 41;
    public static final int PRIM_FLOAT_ARRAY_DUMP = 48;
    public static final int PRIM_DOUBLE_ARRAY_DUMP = 49;

    int getRecordType();
    long getRfrClass();
    long getRfrSize();
    long getRfr();
    void walkDump(HeapRecordListener listener);
    long getRecordCount();
    void toFirstRecord();
    boolean hasNextRecord();
    void nextRecord();
    int getRecordType(long recordOffset);
    int getKind();
    int getKind(long recordOffset);
    long getRfrClass(long recordOffset);
    long getRfrSize(long recordOffset);
    int getArrayLength(long recordOffset);
    void setRefToZero();
    WritableSection getWritableSection();
    void dumpRecord(PrintStream out);
}
