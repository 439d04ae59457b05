/*
 * Holds the numeric tags and type codes that the heap dump reader matches against: JVMPI value
 * type codes, root and dump record tags, and also per-type primitive array tags and display names
 * for array kinds.
 */
package com.dratafen.datasource.sections.md;

/**
 * Constants shared by parts of JVMPI support.
 */
public interface JVMPIConstants {
    /**
     * Type codes are compared with the signed byte that getByte returns. Every code here is below
     * 128, so they match without masking.
     */
    public static final byte JVMPI_NORMAL_OBJECT_TYPE = 0;
    static final byte JVMPI_CLASS_TYPE = 2;
    static final byte JVMPI_BOOLEAN_TYPE = 4;
    static final byte JVMPI_BYTE_TYPE = 8;
    static final byte JVMPI_CHAR_TYPE = 5;
    static final byte JVMPI_SHORT_TYPE = 9;
    static final byte JVMPI_INT_TYPE = 10;
    static final byte JVMPI_LONG_TYPE = 11;
    static final byte JVMPI_FLOAT_TYPE = 6;
    static final byte JVMPI_DOUBLE_TYPE = 7;

    /* Heap dump constants. */
    static final int JVMPI_GC_ROOT_UNKNOWN = 0xff;
    /**
     * The reader masks each record tag with 0xff before switching, so the 255 unknown-root tag
     * above matches a tag byte that reads as negative.
     */
    static final int JVMPI_GC_ROOT_JNI_GLOBAL = 1;
    static final int JVMPI_GC_ROOT_JNI_LOCAL = 2;
    static final int JVMPI_GC_ROOT_JAVA_FRAME = 3;
    static final int JVMPI_GC_ROOT_NATIVE_STACK = 4;
    static final int JVMPI_GC_ROOT_STICKY_CLASS = 5;
    static final int JVMPI_GC_ROOT_THREAD_BLOCK = 6;
    static final int JVMPI_GC_ROOT_MONITOR_USED = 7;
    /**
     * walkDump has no case for this tag, so a record carrying it reaches the default branch and
     * throws.
     */
    static final int JVMPI_GC_ROOT_THREAD_OBJ = 8;

    static final int JVMPI_GC_CLASS_DUMP = 0x20;
    static final int JVMPI_GC_INSTANCE_DUMP = 0x21;
    static final int JVMPI_GC_OBJ_ARRAY_DUMP = 0x22;
    static final int JVMPI_GC_PRIM_ARRAY_DUMP = 0x23;

    /**
     * These per-type array tags differ from the single prim-array dump tag above, which carries
     * its element type in a following byte instead.
     */
    static final int PRIM_BOOLEAN_ARRAY_DUMP = 0x24;
    static final int PRIM_BYTE_ARRAY_DUMP = 0x25;
    static final int PRIM_CHAR_ARRAY_DUMP = 0x26;
    static final int PRIM_SHORT_ARRAY_DUMP = 0x27;
    static final int PRIM_INT_ARRAY_DUMP = 0x28;
    static final int PRIM_LONG_ARRAY_DUMP = 0x29;
    static final int PRIM_FLOAT_ARRAY_DUMP = 0x30;
    static final int PRIM_DOUBLE_ARRAY_DUMP = 0x31;

    static final String BOOLEAN_ARRAY_NAME = "boolean[]";
    static final String BYTE_ARRAY_NAME = "byte[]";
    static final String CHAR_ARRAY_NAME = "char[]";
    static final String SHORT_ARRAY_NAME = "short[]";
    static final String INT_ARRAY_NAME = "int[]";
    static final String LONG_ARRAY_NAME = "long[]";
    static final String FLOAT_ARRAY_NAME = "float[]";
    static final String DOUBLE_ARRAY_NAME = "double[]";
    static final String OBJECT_ARRAY_NAME = "Total Object[]";
    static final String PRIM_ARRAY_NAME = "primitive []";
}
