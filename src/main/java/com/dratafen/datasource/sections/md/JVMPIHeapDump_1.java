/*
 * Reads a heap dump section and replays it as listener callbacks. The constructor reads the header
 * (ID size and dump length) and fixes where the records end. It also sets up a countdown range of
 * DrataFen IDs, taken from ReservedIDs_1 when the factory has one. walkDump then reads records
 * from the start to that end, switching on a tag byte and handing each record to a private handler
 * that reads its fields and calls the matching listener method. Class records also consult
 * ClassInfo, located through JVMPIClassMap_1, to learn how many interface and static reference IDs
 * follow. All handlers share the section cursor and the reused ID buffers.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;

import gnu.trove.TLongArrayList;

public class JVMPIHeapDump_1 implements JVMPIConstants {
    /**
     * Width of each ID in bytes, 4 or 8, read from offset 0. It is also used to convert instance
     * byte counts into ID counts.
     */
    private int mIDSize = 0;
    private long mDumpSize = 0;
    /* Offset of the first dump record, after the ID size and dump size. */
    private static final int DUMP_OFFSET = 12;
    /* Offset of the data following the dump records. */
    private long mTraceOffset;

    /**
     * Class metadata cursor, moved to a class record for each class dump.
     */
    private ClassInfo mClassInfo;    
    private JVMPIClassMap_1 mClassMap;
    
    /* DrataFen IDs are handed out by counting down from the last available ID.
     * If a ReservedIDs_1 section is present, it gives the range to use.
     */
    private static final long MAX_DRATAFEN_ID = 9223372036854775807l;
    private final long mLastAvailableDrataFenID;
    private final long mMinDrataFenID;
    /**
     * Countdown cursor that holds the last ID returned, or the upper bound right after a reset.
     */
    private long mAvailableDrataFenID;
    private ReadableSection mSection;
    public JVMPIHeapDump_1(ReadableSection readableSection, AbstractSectionFactory factory) throws SectionException {
        mSection = readableSection;
        SectionFactory refstoreFactory = (SectionFactory)factory;
        mClassInfo = refstoreFactory.getClassInfo();
        mClassMap = (JVMPIClassMap_1)refstoreFactory.getSection(JVMPIClassMap_1.class);
        if(refstoreFactory.hasSection(ReservedIDs_1.class)) {
            ReservedIDs_1 reservedIDs = (ReservedIDs_1)refstoreFactory.getSection(ReservedIDs_1.class);
            mMinDrataFenID = reservedIDs.getFirstReserved();
            // Example: a first reserved ID of 100 and 5 reserved IDs give a bound of 105, so IDs
            // 104 down to 100 are handed out.
            mLastAvailableDrataFenID = mMinDrataFenID + reservedIDs.getNumReserved();
            mAvailableDrataFenID = mLastAvailableDrataFenID;
        }
        else {
            mMinDrataFenID = 0;
            mLastAvailableDrataFenID = MAX_DRATAFEN_ID;
            mAvailableDrataFenID = mLastAvailableDrataFenID;
        }
        // A first-plus-count sum that wraps past Long.MAX_VALUE, or a negative range, shows up
        // here as a negative bound and is rejected.
        if(mAvailableDrataFenID < 0) {
            throw new SectionException("Insufficient reserved ID space.");
        }
        // Header layout: an int ID size at offset 0, then a long dump length at offset 4, so
        // records begin at 12.
        mSection.toOffset(0);
        mIDSize = mSection.getInt();
        // Sets the width that getID reads; any width other than 4 or 8 is rejected.
        if(mIDSize == 8) {
            mSection.setLongIDSize();
        }
        else if(mIDSize == 4) {
            mSection.setU4IDSize();
        }
        else {
            throw new RuntimeException("Invalid ID Size.");
        }
        mDumpSize = mSection.getLong();
        // The dump length counts only record bytes, so the records end at 12 plus that length.
        mTraceOffset = DUMP_OFFSET + mDumpSize;
        mSection.toOffset(mTraceOffset);
        /* The value following the dump is read but not used. */
        mSection.getInt();
    }
    long getSectionSize() { return mSection.size(); }
    public int getIDSize() { return mIDSize; }

    private void resetAvailableDrataFenIDs() {
        mAvailableDrataFenID = mLastAvailableDrataFenID;
    }

    /**
     * Decrements before the check. With bounds 100 and 105 it returns 104 through 100 and throws
     * on the sixth call, and that failed call still leaves the cursor decremented.
     */
    public long nextAvailableDrataFenID() {
        if(--mAvailableDrataFenID < mMinDrataFenID) {
            throw new RuntimeException("Insufficient ID space");
        }
        return mAvailableDrataFenID;
    }
    public long lastAvailableDrataFenID() { return mLastAvailableDrataFenID; }
    /**
     * Returns 5 right after a reset with the example range, and 0 once 100 has been returned.
     */
    public long remainingDrataFenIDs() { return mAvailableDrataFenID - mMinDrataFenID; }
    public void walkDump(JVMPIHeapDumpListener listener) { walkDump(listener, true); }
    public void walkDump(JVMPIHeapDumpListener listener, boolean resetAvailableIDs) {

        // Passing false continues the countdown from an earlier walk, so IDs are not repeated
        // across walks.
        if(resetAvailableIDs) {
            resetAvailableDrataFenIDs();
        }
        mSection.toOffset(DUMP_OFFSET);
        // Each handler must consume exactly its record's bytes, because the loop reads the next
        // tag wherever the cursor stops.
        while(mSection.getOffset() < mTraceOffset) {
            listener.offsetNotifier(mSection.getOffset());
            /* Data is limited to 0-255. Convert negative bytes so signed behavior is removed
             * and we can switch.
             */
            int next = 0xff & mSection.getByte();
            switch(next) {
                case JVMPI_GC_ROOT_JNI_GLOBAL: jniGlobal(listener); break;
                case JVMPI_GC_ROOT_JNI_LOCAL: jniLocal(listener); break;
                case JVMPI_GC_ROOT_JAVA_FRAME: javaFrame(listener); break;
                case JVMPI_GC_ROOT_NATIVE_STACK: nativeStack(listener); break;
                case JVMPI_GC_ROOT_STICKY_CLASS: stickyClass(listener); break;
                case JVMPI_GC_ROOT_THREAD_BLOCK: threadBlock(listener); break;
                case JVMPI_GC_ROOT_MONITOR_USED: monitorUsed(listener); break;
                case JVMPI_GC_CLASS_DUMP: classDump(listener); break;
                case JVMPI_GC_INSTANCE_DUMP: instanceDump(listener); break;
                case JVMPI_GC_OBJ_ARRAY_DUMP: objArrayDump(listener); break;
                case JVMPI_GC_PRIM_ARRAY_DUMP: primArrayDump(listener); break;
                case JVMPI_GC_ROOT_UNKNOWN: unknown(listener); break;
                default: throw new RuntimeException("Invalid dump entry at:" + mSection.getOffset());                    
            }
        }
    }
    /* Handlers for convenience of walkDump. */
    private void jniGlobal(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        long jniRefID = mSection.getID();
        listener.jniGlobal(jvmpiID, jniRefID);
    }
    /**
     * JNI local and Java frame roots share a layout: object ID, thread ID, then an int frame
     * number.
     */
    private void jniLocal(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        long threadID = mSection.getID();
        int frame = mSection.getInt();
        listener.jniLocal(jvmpiID, threadID, frame);
    }
    private void javaFrame(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        long threadID = mSection.getID();
        int frame = mSection.getInt();
        listener.javaFrame(jvmpiID, threadID, frame);
    }
    private void nativeStack(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        long threadID = mSection.getID();
        listener.nativeStack(jvmpiID, threadID);
    }
    private void stickyClass(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        listener.stickyClass(jvmpiID);
    }
    private void threadBlock(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        long threadID = mSection.getID();
        listener.threadBlock(jvmpiID, threadID);
    }
    private void monitorUsed(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        listener.monitorUsed(jvmpiID);
    }
    /* Temporary accruals of information passed to client. */
    private final TLongArrayList mInterfaces = new TLongArrayList();
    private final TLongArrayList mConstantPool = new TLongArrayList();
    private void classDump(JVMPIHeapDumpListener listener) {
        long classID = mSection.getID();
        long superID = mSection.getID();
        long classLoaderObjID = mSection.getID();
        long signersObjID = mSection.getID();
        long protectionDomainObjID = mSection.getID();
        long classNameStringObjID = mSection.getID();
        
        // An ID-sized field is skipped here and is not passed to the listener.
        mSection.getID();
        long instanceSize = mSection.getU4();
                
        /* Interface and field counts come from the class info record. */
        long classInfoOffset = mClassMap.getClassOffset(classID);
        // A class ID of zero throws inside the map lookup. The returned offset positions ClassInfo
        // on this class's record.
        mClassInfo.toClassRecord(classInfoOffset);

        // The interface count is not in the dump record, so it is taken from ClassInfo, and
        // exactly that many IDs follow.
        int numInterfaces = mClassInfo.getClassInterfaceCount();mInterfaces.resetQuick();
        for(int i = 0;i < numInterfaces;i++) {
            mInterfaces.add(mSection.getID());
        }
        // Each constant pool entry is a u2 index, a type byte and a value whose width depends on
        // the type. Only object and class IDs are kept.
        int constantPoolSize = mSection.getU2();
        mConstantPool.resetQuick();
        for(int i = 0;i < constantPoolSize;i++) {
            /* Constant pool index, not kept. */
            mSection.getU2();
            // getByte is signed, but all type codes are below 128, so they match directly. An
            // unmatched code throws, since the width of its value is then unknown.
            int type = mSection.getByte();
            switch(type) {
                case JVMPI_BOOLEAN_TYPE:
                    mSection.getByte();
                    break;
                case JVMPI_BYTE_TYPE:
                    mSection.getByte();
                    break;
                case JVMPI_CHAR_TYPE:
                    mSection.getChar();
                    break;
                case JVMPI_SHORT_TYPE:
                    mSection.getShort();
                    break;
                case JVMPI_INT_TYPE:
                    mSection.getInt();
                    break;
                case JVMPI_LONG_TYPE:
                    mSection.getLong();
                    break;
                case JVMPI_FLOAT_TYPE:
                    mSection.getFloat();
                    break;
                case JVMPI_DOUBLE_TYPE:
                    mSection.getDouble();
                    break;
                case JVMPI_NORMAL_OBJECT_TYPE:
                case JVMPI_CLASS_TYPE:
                    mConstantPool.add(mSection.getID());
                    break;
                default:
                    throw new RuntimeException("Class dump bad type in cp");
            }
        }
        // After the count is read, ClassInfo is repositioned at this class record before nextField
        // walks its fields.
        int numFields = mClassInfo.getClassFieldCount();
        mClassInfo.toClassRecord(classInfoOffset);
        // mRefs is reset even when the class has no fields, so the listener gets an empty list
        // rather than the previous record's IDs.
        int numStaticRefs = 0;mRefs.resetQuick();
        if(numFields > 0) {
            /* Count static reference fields; each has an ID in the dump. */
            for(int i = 0;i < numFields;i++) {
                mClassInfo.nextField();
                if(mClassInfo.isFieldStatic()) {
                    char c = mClassInfo.getFieldSigFirstChar();
                    // Only static fields whose signature starts with 'L' or '[' hold references.
                    // For example, two such fields among five mean two IDs are read.
                    if(c == 'L' || c == '[') numStaticRefs++;
                }
            }
            for(int i = 0;i < numStaticRefs;i++) {
                mRefs.add(mSection.getID());
            }
        }
        listener.classDump(classID, superID, mInterfaces, mConstantPool, classLoaderObjID, signersObjID,
                           protectionDomainObjID, classNameStringObjID, instanceSize, mRefs);
    }
    /* Communicate reference info in IDs. */
    private final TLongArrayList mRefs = new TLongArrayList();
    private void instanceDump(JVMPIHeapDumpListener listener) {
        long instanceID = mSection.getID();
        long classID = mSection.getID();
        // The instance's field data length, in bytes.
        long numBytes = mSection.getU4();
        /* Convert to number of IDs. */
        long numRefs = numBytes / mIDSize;
        // The bytes are read as a run of IDs: 24 bytes give 3 references with 8-byte IDs, or 6
        // with 4-byte IDs.
        if(numRefs > Integer.MAX_VALUE) {
            throw new RuntimeException("Too many references for instance: " + instanceID);
        }mRefs.resetQuick();
        for(int i = 0;i < numRefs;i++) {
            mRefs.add(mSection.getID());
        }
        listener.instanceDump(instanceID, classID, mRefs);
    }
    private void objArrayDump(JVMPIHeapDumpListener listener) {
        long instanceID = mSection.getID();
        // Unlike in an instance record, the element count comes before the array's class ID, and
        // each element is one ID.
        long numElements = mSection.getU4();
        // A u4 count can exceed Integer.MAX_VALUE, which the int loop counter cannot reach.
        if(numElements > Integer.MAX_VALUE) {
            throw new RuntimeException("Too many elements in obj array: " + instanceID + ", num elements: "  + numElements);
        }
        long classID = mSection.getID();mRefs.resetQuick();
        for(int i = 0;i < numElements;i++) {
            mRefs.add(mSection.getID());
        }
        listener.objArrayDump(instanceID, classID, mRefs);
    }
    private void primArrayDump(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        long numElements = mSection.getU4();
        if(numElements > Integer.MAX_VALUE) {
            throw new RuntimeException("Too many elements prim array: " + jvmpiID + ", num elements: "  + numElements);
        }
        // No element data is read, so the record ends at this type byte. A type with no case below
        // produces no callback.
        int type = mSection.getByte();
        switch(type) {
            case JVMPI_BOOLEAN_TYPE : listener.booleanArrayDump(jvmpiID, (int)numElements); ; break;
            case JVMPI_BYTE_TYPE : listener.byteArrayDump(jvmpiID, (int)numElements);; break;
            case JVMPI_CHAR_TYPE : listener.charArrayDump(jvmpiID, (int)numElements); ; break;
            case JVMPI_SHORT_TYPE : listener.shortArrayDump(jvmpiID, (int)numElements); ; break;
            case JVMPI_INT_TYPE : listener.intArrayDump(jvmpiID, (int)numElements); ; break;
            case JVMPI_LONG_TYPE : listener.longArrayDump(jvmpiID, (int)numElements); ; break;
            case JVMPI_FLOAT_TYPE : listener.floatArrayDump(jvmpiID, (int)numElements); ; break;
            case JVMPI_DOUBLE_TYPE : listener.doubleArrayDump(jvmpiID, (int)numElements); ; break;                
        }
    }
    private void unknown(JVMPIHeapDumpListener listener) {
        long jvmpiID = mSection.getID();
        listener.unknown(jvmpiID);
    }
}
