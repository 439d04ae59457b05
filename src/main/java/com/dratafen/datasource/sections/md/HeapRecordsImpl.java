/*
 * Decodes a heap-dump section record by record. A single cursor in mSection moves through the
 * records, and each record's header fields are copied into the protected fields. Every record read
 * is passed to mListener. Subclasses decode root and array records. An object record is followed
 * by its references, and mRemainingRefs counts how many have not yet been read. nextRecord reads
 * the leftover ones first, so the cursor and that count must stay in step. The lookups that take a
 * record offset move the cursor and then put it back. setRefToZero writes into the section, which
 * is why it is held as a WritableSection.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

abstract class HeapRecordsImpl extends RecordBasedSection implements HeapRecords { 


    private static final String JNI_GLOBAL = "jni global";
    private static final String SYSTEM_CLASS = "system class";
    private static final String MONITOR = "monitor";
    private static final String STACK_LOCAL = "stack local";
    private static final String JNI_LOCAL = "jni local";
    private static final String THREAD = "thread";
    private static final String OTHER = "other";
    private static final String CLASS_REF = "ref to class";
    private static final String FIELD_REF = "field";
    private static final String ARRAY_REF = "array";
    private static final String CLASS_LOADER_REF = "classloader";
    private static final String SIGNERS_REF = "signers";
    private static final String PROT_DOMAIN_REF = "prot domain";
    private static final String INTERFACE_REF = "interface";
    private static final String STATIC_FIELD_REF = "static field";
    private static final String CONST_POOL_REF = "constant pool";
    private static final String SUPERCLASS_REF = "superclass";
    private static final String UNKNOWN_REF = "unknown reference";

    /**
     * Cast from the given ReadableSection, so passing a section that is not a WritableSection
     * fails with ClassCastException.
     */
    protected final WritableSection mSection;

    /*
     * Receives the records while walking the heap; replaced temporarily
     * during walkDump.
     */
    protected HeapRecordListener mListener; 
    /**
     * Records start after the 8-byte record count that getRecordCount reads at offset 0.
     */
    static final int FIRST_RECORD_OFFSET = 8;
    static final int MAX_RECORD_SIZE = 32;
    static final int REF_SIZE = 14;

    /**
     * These fields hold the record that nextRecord read last; the getters and dumpRecord report
     * from them.
     */
    protected long mRecordOffset;
    protected int mRecordType;
    protected long mRfrID;
    protected int mRootKind;
    protected long mRfrClass;
    protected long mRfrSize;
    protected int mArrayLen;

    /**
     * While this is above zero, the cursor sits on the next unread reference of the current object
     * record rather than on a record header.
     */
    protected int mRemainingRefs;
    /**
     * Set only by nextRef, and used by setRefToZero to find the reference to overwrite.
     */
    private long mLastRefOffset;

    public HeapRecordsImpl(ReadableSection section, AbstractSectionFactory asf) {
        mSection = (WritableSection) section;

        //Throw away listener.
        mListener = new HeapRecordListener() {
            public void heapRootRef(long offset, long rfr, long refsOffset) { }
            public void stackRootRef(long offset, long rfr, long traceOffset, long refsOffset) { }
            public void objectRef(long offset, long rfr, long rfrClass, long rfrsize, long refsOffset, int refCount) {  }
        };
    }

    public int getRecordType() { return mRecordType; }
    public long getRfrClass() { return mRfrClass; }
    public long getRfrSize() { return mRfrSize; }
    public long getRfr() { return mRfrID; }
    public long getArrayLength() { return mArrayLen; }
    public int getKind() { return mRootKind; }

    /**
     * Runs through every record from the first, sending each one to the given listener, then puts
     * the previous listener back.
     */
    public void walkDump(HeapRecordListener listener) { 
        HeapRecordListener temp = mListener;
        mListener = listener;
        toFirstRecord();
        while(hasNextRecord()) { 
            nextRecord();
        }
        mListener = temp;
    }

    /**
     * A stored count of -1 means the real count sits in the last 8 bytes; for a section of 1000
     * bytes it is read at offset 992.
     */
    public long getRecordCount() {
        long count = mSection.getLong(0);
        if(count == -1) { 
            long offset = mSection.size() - 8;
            count = mSection.getLong(offset);
            assert count > 0;
        }
        return count;
    }

    /**
     * Clears the pending references so the next nextRecord reads a header at offset 8 instead of
     * first reading references from the old position.
     */
    public void toFirstRecord() { 
        mRemainingRefs = 0;
        mSection.toOffset(FIRST_RECORD_OFFSET);
    }

    /**
     * Does nothing if the offset is already the current record, since the fields already describe
     * it; otherwise it jumps there and decodes the record.
     */
    public void toRecord(long offset) { 
        if(offset != mRecordOffset) { 
            mRemainingRefs = 0;
            mSection.toOffset(offset);
            nextRecord();
        }
    }

    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    /**
     * Reads any references left in the current record first, so the cursor lands on the next
     * record header.
     */
    public void nextRecord() { 
        while(hasNextRef()) {
            nextRef();
        }
        long prevOffset = mRecordOffset;
        mRecordOffset = mSection.getOffset();
        // Masked so the type byte is read as unsigned: a stored byte of -1 becomes 255, not -1.
        mRecordType = 0xFF & mSection.getByte();
        switch(mRecordType) { 
        case HeapRecords.HEAP_ROOT_RECORD:
            readHeapRootRecord();
            break;
        case HeapRecords.STACK_ROOT_RECORD:
            readStackRootRecord();
            break;
        case HeapRecords.OBJECT_REF_RECORD:
            readObjectRecord();
            break;
        case HeapRecords.EOF_RECORD:
            // Moving to the end makes hasNextRecord return false, even though bytes such as a
            // trailing record count may remain.
            mSection.toOffset(mSection.size());
            break;
        case HeapRecords.ARRAY_REF_RECORD:
        case HeapRecords.JVMPI_GC_OBJ_ARRAY_DUMP:
        case HeapRecords.PRIM_BOOLEAN_ARRAY_DUMP:
        case HeapRecords.PRIM_BYTE_ARRAY_DUMP:
        case HeapRecords.PRIM_CHAR_ARRAY_DUMP: 
        case HeapRecords.PRIM_SHORT_ARRAY_DUMP:
        case HeapRecords.PRIM_INT_ARRAY_DUMP:
        case HeapRecords.PRIM_LONG_ARRAY_DUMP:
        case HeapRecords.PRIM_FLOAT_ARRAY_DUMP:
        case HeapRecords.PRIM_DOUBLE_ARRAY_DUMP:
            readArrayRecord();
            break;
        default:
            // Gives the previous record's offset as well, to help find where decoding went wrong.
            throw new RuntimeException("Invalid heap record at offset " + 
                                       hexString(mRecordOffset) + "/" + mRecordOffset + ": " + 
                                       mRecordType + "; previous reasonable: " + 
                                       hexString(prevOffset) + "/" + prevOffset + "; section size: " +
                                       mSection.size());
        }
    }

    protected abstract void readHeapRootRecord();

    protected abstract void readStackRootRecord();

    protected abstract void readArrayRecord();
    
    /**
     * Layout after the type byte: three V8 values (id, class, size), an int reference count, then
     * the references. Kind and array length are reset so the getters do not return values from an
     * earlier record. The cursor is left on the first reference.
     */
    protected void readObjectRecord() { 
        mRootKind = 0; 
        mArrayLen = 0;
        mRfrID = mSection.getV8();
        mRfrClass = mSection.getV8();
        mRfrSize = mSection.getV8();
        int refCount = mSection.getInt();
        long refOffset = mSection.getOffset();
        mRemainingRefs = refCount;
        mListener.objectRef(mRecordOffset, mRfrID, mRfrClass, mRfrSize, refOffset, refCount);
    }

    /**
     * Reads by absolute offset, so the cursor is not moved.
     */
    public int getRecordType(long recordOffset) { 
        return 0xFF & mSection.getByte(recordOffset);
    }

    /**
     * The kind is the byte right after the type byte.
     */
    public int getKind(long recordOffset) { 
        return 0xFF & mSection.getByte(recordOffset + 1);
    }

    /**
     * Skips the type byte, reads the first V8, then puts the cursor back so a walk in progress can
     * carry on.
     */
    public long getRfr(long recordOffset) { 
        long temp = mSection.getOffset();
        mSection.toOffset(recordOffset);
        mSection.getByte();
        long rfr = mSection.getV8();
        mSection.toOffset(temp);
        return rfr;
    }

    /**
     * The class is the second V8 after the type byte.
     */
    public long getRfrClass(long recordOffset) {
        long temp = mSection.getOffset();
        mSection.toOffset(recordOffset);
        mSection.getByte();
        mSection.getV8();
        long clazz = mSection.getV8();
        mSection.toOffset(temp);
        return clazz;
    }

    /**
     * The size is the third V8 after the type byte.
     */
    public long getRfrSize(long recordOffset) {
        long temp = mSection.getOffset();
        mSection.toOffset(recordOffset);
        mSection.getByte();
        mSection.getV8();
        mSection.getV8();
        long size = mSection.getV8();
        mSection.toOffset(temp);
        return size;
    }

    /**
     * The length is the fourth V8, after id, class and size. The cast to int keeps only the low 32
     * bits.
     */
    public int getArrayLength(long recordOffset) { 
        long temp = mSection.getOffset();
        mSection.toOffset(recordOffset);
        byte type = mSection.getByte();
        assert type == ARRAY_REF_RECORD;
        mSection.getV8();
        mSection.getV8();
        mSection.getV8();
        long len = mSection.getV8();
        mSection.toOffset(temp);
        return (int) len;
    }

    /**
     * Each reference entry is a kind byte, an int index and a V8 target. The edge runs from the
     * given id to that target.
     */
    private HeapEdge getRef(long from) { 
        byte kind = mSection.getByte();
        int index = mSection.getInt();
        long ref = mSection.getV8();
        assert ref != 0;
        return new HeapEdge(from, ref, kind, index, false);
    }

    /**
     * Reads count references at the given offset without changing the cursor or mRemainingRefs. A
     * negative count throws NegativeArraySizeException.
     */
    public HeapEdge[] getRefs(long from, long offset, int count) {
        long sectionOffset = mSection.getOffset();
        HeapEdge[] refs = new HeapEdge[count];
        mSection.toOffset(offset);
        for(int i = 0; i < refs.length; ++i) { 
            refs[i] = getRef(from);
        }
        mSection.toOffset(sectionOffset);
        return refs;
    }
    /**
     * Moves the cursor onto a reference list and arms the count, so nextRef and next read from it.
     * The next nextRecord will read the rest of them first.
     */
    public void toRefs(long from, long offset, int count) { 
        mSection.toOffset(offset);
        mRemainingRefs = count;
    }

    public boolean hasNextRef() {
        return mRemainingRefs > 0;
    }

    /**
     * Returns the target id and remembers where the entry began. It returns 0 once the references
     * run out, which getRef's assertion treats as never a real target.
     */
    public long nextRef() { 
        if(mRemainingRefs > 0) { 
            --mRemainingRefs;
            mLastRefOffset = mSection.getOffset();
            mSection.getByte();
            mSection.getInt();
            return mSection.getV8();
        }
        return 0;
    }

    /**
     * Works like nextRef but builds an edge and returns null once the references run out. It does
     * not change the offset that setRefToZero uses.
     */
    public HeapEdge next(long from) { 
        if(mRemainingRefs > 0) { 
            --mRemainingRefs;
            byte kind = mSection.getByte();
            int index = mSection.getInt();
            long to = mSection.getV8();
            return new HeapEdge(from, to, kind, index, false);
        }
        return null;
    }

    /**
     * Seeks back to the reference nextRef read last, skips its kind and index, and overwrites its
     * target in place.
     */
    public void setRefToZero() {
        mSection.toOffset(mLastRefOffset);
        mSection.getByte();
        mSection.getInt();
        mSection.updateWithNullV8();
    }

    /**
     * Codes 0 to 10 name reference kinds and 21 to 27 name root kinds. Any other code throws.
     */
    protected static String refKind(int kind) { 
        switch(kind) { 
        case 0: return UNKNOWN_REF;
        case 1: return CLASS_REF;
        case 2: return FIELD_REF;
        case 3: return ARRAY_REF;
        case 4: return CLASS_LOADER_REF;
        case 5: return SIGNERS_REF;
        case 6: return PROT_DOMAIN_REF;
        case 7: return INTERFACE_REF;
        case 8: return STATIC_FIELD_REF;
        case 9: return CONST_POOL_REF;
        case 10: return SUPERCLASS_REF;
        case 21: return JNI_GLOBAL;
        case 22: return SYSTEM_CLASS;
        case 23: return MONITOR;
        case 24: return STACK_LOCAL;
        case 25: return JNI_LOCAL;
        case 26: return THREAD;
        case 27: return OTHER;
        default: throw new RuntimeException("Invalid ref kind: " + kind);
        }
    }

    /**
     * Reads from the current cursor and uses up every remaining reference. The source id is 0
     * because only kind, index and target are printed.
     */
    protected void dumpRefs(PrintStream out) { 
        for(int i = 0; i < mRemainingRefs; ++i) { 
            HeapEdge hr = getRef(0);
            out.println("\t\t[" + i + "] (" + refKind(hr.getKind()) + "[" + hr.getIndex() + "]): " + 
                        hexString(hr.to()) + "/" + hr.to());
        }
        mRemainingRefs = 0;
    }

    protected abstract void dumpHeapRoot(PrintStream out);

    protected abstract void dumpStackRoot(PrintStream out);

    protected abstract void dumpArrayRef(PrintStream out);

    /**
     * Must run while the cursor is still on the record's first reference, because dumpRefs reads
     * from there.
     */
    protected void dumpObjectRef(PrintStream out) { 
        out.println("Object dump: " + hexString(mRfrID));
        out.println("\tClass: " + hexString(mRfrClass));
        out.println("\tSize: " + hexString(mRfrSize) + "/" + mRfrSize);
        out.println("\tRef count: " + mRemainingRefs);
        dumpRefs(out); 
    }


    /**
     * Prints the record that nextRecord decoded last. A record type not handled below throws
     * IllegalArgumentException.
     */
    public void dumpRecord(PrintStream out) { 
        switch(mRecordType) { 
        case HeapRecords.HEAP_ROOT_RECORD:
            out.println("HEAP_ROOT_RECORD: " + hexString(mRecordOffset));
            dumpHeapRoot(out);
            break;
        case HeapRecords.STACK_ROOT_RECORD:
            out.println("STACK_ROOT_RECORD: " + hexString(mRecordOffset));
            dumpStackRoot(out);
            break;
        case HeapRecords.OBJECT_REF_RECORD:
            out.println("OBJECT_REF_RECORD: " + hexString(mRecordOffset));
            dumpObjectRef(out);
            break;
        case HeapRecords.EOF_RECORD:
            out.println("EOF_RECORD: " + hexString(mRecordOffset));
            break;
        case HeapRecords.ARRAY_REF_RECORD:
        case HeapRecords.JVMPI_GC_OBJ_ARRAY_DUMP:
        case HeapRecords.PRIM_BOOLEAN_ARRAY_DUMP:
        case HeapRecords.PRIM_BYTE_ARRAY_DUMP:
        case HeapRecords.PRIM_CHAR_ARRAY_DUMP:
        case HeapRecords.PRIM_SHORT_ARRAY_DUMP:
        case HeapRecords.PRIM_INT_ARRAY_DUMP:
        case HeapRecords.PRIM_LONG_ARRAY_DUMP:
        case HeapRecords.PRIM_FLOAT_ARRAY_DUMP:
        case HeapRecords.PRIM_DOUBLE_ARRAY_DUMP:
            out.println("ARRAY_REF_RECORD: " + hexString(mRecordOffset) + "; " + mRecordType);
            dumpArrayRef(out);
            break;
        default:
            throw new IllegalArgumentException("Unexpected record type: " + mRecordType);
        }
    }

    public WritableSection getWritableSection() {
        return mSection;
    }

}
