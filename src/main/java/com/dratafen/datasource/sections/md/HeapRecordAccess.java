/*
 * Answers questions about a heap record given its id. Each query first turns the id into a record
 * offset through the map, then reads the wanted field from the record section at that offset.
 * Record types are folded into the codes callers expect, and a field a record type does not carry
 * comes back as -1 or 0 instead of failing. Thread, stack depth and method queries always return
 * 0.
 */
package com.dratafen.datasource.sections.md;

public class HeapRecordAccess implements HeapRecordInterface {
    /*
     * Map from DrataFen ID to heap offset.
     */
    private final HeapGraphMap_2 mMap;
    /**
     * Record section, read at the offsets the map yields.
     */
    private final HeapRecords mHeap;

    HeapRecordAccess(HeapGraphMap_2 map, HeapRecords heap) { 
        mMap = map;
        mHeap = heap;
    }


    
    /**
     * Object and array reference records both report 33, and array dump types pass through
     * unchanged, so a primitive int array dump yields 40. Every other type, such as heap and stack
     * roots, is reported by its kind byte translated through mapRootType.
     */
    public int getRecordType(long id) { 
        long offset = mMap.getOffset(id);
        int type = mHeap.getRecordType(offset);
        switch(type) { 
            case HeapRecords.OBJECT_REF_RECORD:
            case HeapRecords.ARRAY_REF_RECORD:
                return 33;
            case HeapRecords.JVMPI_GC_OBJ_ARRAY_DUMP:
            case HeapRecords.PRIM_BOOLEAN_ARRAY_DUMP:
            case HeapRecords.PRIM_BYTE_ARRAY_DUMP:
            case HeapRecords.PRIM_CHAR_ARRAY_DUMP:
            case HeapRecords.PRIM_DOUBLE_ARRAY_DUMP:
            case HeapRecords.PRIM_FLOAT_ARRAY_DUMP:
            case HeapRecords.PRIM_SHORT_ARRAY_DUMP:
            case HeapRecords.PRIM_INT_ARRAY_DUMP:
            case HeapRecords.PRIM_LONG_ARRAY_DUMP:
                return type;
            default:
                int kind = mHeap.getKind(offset);
                return JVMTIHeapDumpAccess.mapRootType(kind);
        }
    }

    /**
     * Returns -1 for objects, roots and any other non-array record, so callers can tell a
     * non-array from an empty array.
     */
    public int getArrayLength(long id) { 
        long offset = mMap.getOffset(id);
        int type = mHeap.getRecordType(offset);
        switch(type) { 
            case HeapRecords.ARRAY_REF_RECORD:
            case HeapRecords.JVMPI_GC_OBJ_ARRAY_DUMP:
            case HeapRecords.PRIM_BOOLEAN_ARRAY_DUMP:
            case HeapRecords.PRIM_BYTE_ARRAY_DUMP:
            case HeapRecords.PRIM_CHAR_ARRAY_DUMP:
            case HeapRecords.PRIM_DOUBLE_ARRAY_DUMP:
            case HeapRecords.PRIM_FLOAT_ARRAY_DUMP:
            case HeapRecords.PRIM_SHORT_ARRAY_DUMP:
            case HeapRecords.PRIM_INT_ARRAY_DUMP:
            case HeapRecords.PRIM_LONG_ARRAY_DUMP: 
                return mHeap.getArrayLength(offset);
            default:
                return -1;
        }
    }

    /**
     * Roots have no size field, so they report 0.
     */
    public long getInstanceSize(long id) { 
        long offset = mMap.getOffset(id);
        int type = mHeap.getRecordType(offset);
        switch(type) { 
            case HeapRecords.OBJECT_REF_RECORD: 
            case HeapRecords.ARRAY_REF_RECORD:
            case HeapRecords.JVMPI_GC_OBJ_ARRAY_DUMP:
            case HeapRecords.PRIM_BOOLEAN_ARRAY_DUMP:
            case HeapRecords.PRIM_BYTE_ARRAY_DUMP:
            case HeapRecords.PRIM_CHAR_ARRAY_DUMP:
            case HeapRecords.PRIM_DOUBLE_ARRAY_DUMP:
            case HeapRecords.PRIM_FLOAT_ARRAY_DUMP:
            case HeapRecords.PRIM_SHORT_ARRAY_DUMP:
            case HeapRecords.PRIM_INT_ARRAY_DUMP:
            case HeapRecords.PRIM_LONG_ARRAY_DUMP:
                return mHeap.getRfrSize(offset);
            default:
                return 0;
        }
    }

    /**
     * Only checks the map; the record itself is never read.
     */
    public boolean exists(long id) {
        return mMap.contains(id);
    }

    /**
     * Reads the field that follows the id without checking the record type.
     */
    public long getInstanceClass(long id) { 
        long offset = mMap.getOffset(id);
        return mHeap.getRfrClass(offset);
    }

    /**
     * Reads the byte after the type byte for any record type and maps it as a root kind.
     */
    public int getRootType(final long id) { 
        long offset = mMap.getOffset(id);
        int kind = mHeap.getKind(offset);
        return JVMTIHeapDumpAccess.mapRootType(kind);
    }

    public long getThreadID(long id) { return 0; }
    public int getStackDepth(long id) { return 0; }
    public long getMethodID(long id) { return 0; }
}
