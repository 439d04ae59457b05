package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.BufferedRandomAccessFile;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongArrayList;

/**
 * This class builds a list of heap records from a dump file.
 **/
class JVMPIHeapRecordBuilder {
    /** The section to write out the heap records to */
    protected WritableSection mSection;

    /** A class object to help get info out about the classes */
    protected ClassInfo mClassInfo;

    /** The heap dump section */
    protected JVMPIHeapDump_1 mJvmpiDump;

    /** the object map */
    private JVMPIObjectMap_1 mObjectMap;

    /** the class map */
    private JVMPIClassMap_1 mClassMap;

    /** an indexer of records - used to preprocess the records */
    private RecordIndexer mRecordIndexer;

    /** Number to use for a null reference */
    public static final long NULL_REFERENCE = 0;

    /** An object to get the progress update */
    private TaskUpdate mTask;

    /** Size of the section */
    private long mDumpSize;

    /** Number of expected updates */
    private long mUpdates;

    /** The next update to communicate */
    private long mNextUpdate;

    /**
     * Constructor
     **/
    public JVMPIHeapRecordBuilder(
        JVMPIHeapDump_1 jvmpiDump,
        TaskUpdate task) {

        mJvmpiDump = jvmpiDump;
        // If a task object is passed in get the needed info for keeping track.
        if (task != null) {
            mTask = task;
            // Progress covers both walks. The first pass gets about a sixth of the updates and the
            // second pass gets the rest.
            mDumpSize = jvmpiDump.getSectionSize();
            mUpdates = task.getExpectedUpdates() - 1;
            // With a dump of 6000 bytes and 61 expected updates, mUpdates is 60 and the first
            // update falls at 6000 / (60 / 5) = 500.
            mNextUpdate = mDumpSize / (mUpdates / 5);
        }
    }

    /** Calls the task object to update the progress
     * Needs to know which pass updates are being requested for
     * so that a time can be extrapolated.
     * first pass is pass = 1, then 2
     */
    private void taskUpdate(long offset, int pass) {
    	if (mTask != null) {
        if (pass != 1) {
          // Second-pass offsets are shifted by the dump size. The threshold then keeps climbing
          // over one range from 0 to twice the dump size instead of starting again.
          offset += mDumpSize;
        }
        // One offset jump can cross several thresholds, so this loop can send more than one update
        // per call. With 6000 bytes and mUpdates 60, a first-pass step is 6000 / 10 = 600 bytes
        // and a second-pass step is 6000 / 50 = 120 bytes.
        while (offset > mNextUpdate) {
            long chunk;
            if (pass == 1) {
                chunk = mDumpSize / (mUpdates / 6);
            }
            else {
                chunk = mDumpSize / (mUpdates * 5 / 6);
            }
            mTask.update();
            mNextUpdate += chunk;
            // Lets other threads run after each update.
            Thread.yield();
         }
    	}
    }

    /**
      * Stores the class info and maps, then indexes the records
      * of the jvmpiDump.
      */
    public void buildIndex(
        ClassInfo classInfo,
        JVMPIObjectMap_1 objectMap,
        JVMPIClassMap_1 classMap) {

        // The maps and class info must be set before the indexer is built. Its constructor reads
        // the object map, and its walk fills the object map with a dratafen ID for every record it
        // meets.
        mClassInfo = classInfo;
        mObjectMap = objectMap;
        mClassMap = classMap;

        // scan DUMP for various numbers
        mRecordIndexer = new RecordIndexer();
        // This must run before getHeapRecordsSectionLength and writeHeapRecords, which read the
        // indexer's counts and use the IDs it assigned.
        mRecordIndexer.startWalkDump();
    }

    /**
     * This method is used to get the uncompressed size needed
     * for all heap records.
     * @return the uncompressed size of the records that can be written
     *    to a byte buffer.
     */
    public long getHeapRecordsSectionLength() {
         return HeapRecords_3.getSectionLength(mRecordIndexer.getRecordCount(),
            mRecordIndexer.getRfrCount(),
            mRecordIndexer.getArrayLength(),
            mRecordIndexer.getHeapRootsCount(),
            mRecordIndexer.getStackRootsCount(),
            mRecordIndexer.getMaxV8Length());
    }

    /**
      * Writes the heap records of the jvmpiDump to the given section.
      **/
    public void writeHeapRecords(WritableSection section) {

        // create a listener for the HeapDump and walk the heap, adding objects
        JVMPIHeapRecordProducer importHeapRecord = new JVMPIHeapRecordProducer(section);
        // Records are written from offset 8 onward. The record count is known only after the walk,
        // so it is written last.
        section.toOffset(8);
        // In this walk, lookups never add to the object map. Each root record takes a fresh ID
        // from the dump.
        mJvmpiDump.walkDump(importHeapRecord, false);

       // Add the eof record
      HeapRecords_3.writeEOFRecord(section);

      // Write the record count
      HeapRecords_3.writeRecordCount(section, importHeapRecord.getRecordCount());
    }

    /**
     * Producer of heap records.
     */
    class JVMPIHeapRecordProducer
        implements JVMPIHeapDumpListener, JVMTIConstants, JVMPIConstants {

        // Instance variables

        /** The section to write the records to */
        private WritableSection mSection;

        /** number of records that have been written */
        private long mRecordCount = 0;

        //------------------
        //-  Constructor
        //------------------

        JVMPIHeapRecordProducer(WritableSection section) {
            mSection = section;
        }

        protected long getClassInfoOffset(long jvmpiID) {
            return mClassMap.getClassOffset(jvmpiID);
        }

        //----------------
        //-  Accessors
        //----------------

        public long getRecordCount() {
            return mRecordCount;
        }

        //----------------
        //-  Helper methods
        //----------------

        /**
         * Returns the dratafen ID that corresponds to the given JVMPI ID
         * by looking up a map.
         * @param  the JVMPI ID
         * @return  the corresponding dratafen ID
         */
        protected long resolveDrataFenID(long jvmpiID) {

            // check for a null ID
            if (jvmpiID == 0) {
                return 0;
            }

            // Check if this is a class record.
            long classOffset = mClassMap.getClassOffset(jvmpiID);
            long dratafenID;

            // If it is a class record, get the class ID from the class record.
            if (classOffset != 0) {
                    mClassInfo.toClassRecord(classOffset);
                    dratafenID = mClassInfo.getClassDrataFenID();
            }
            else {
                // if it is an object do the map lookup
                dratafenID = mObjectMap.getDrataFenID(jvmpiID);
            }

            return dratafenID;
        }

        /** Return the number of non null references in an array
          */
        private int getRefsLength(TLongArrayList refs) {
            // This uses the same test as addRef, a nonzero ID that resolves to a nonzero ID. The
            // count written before a list of refs then matches the refs that follow it.
            int actualLength = 0;
            int length = refs.size();
            for (int i = 0; i < length; i++) {
                long ref = refs.getQuick(i);
                if (ref != 0 && resolveDrataFenID(ref) != 0) {
                    actualLength++;
                }
            }
            return actualLength;
        }

        /** Adds a non null reference to the section mSection
          */
        private void addRef(int kind, int index, long refID) {
            // Null IDs and IDs that resolve to zero write nothing, but the index stays the
            // position in the source list. For elements [a, 0, b] the refs carry indexes 0 and 2.
            if (refID != 0) {
                long dratafenID = resolveDrataFenID(refID);
                if (dratafenID != 0) {
                    HeapRecords_3.writeObjectRef(mSection, (byte) kind, index,
                        dratafenID);
                }
            }
        }

        /** Adds a reference to the section mSection,
         *  writing the given ID without resolving it
         */
        private void addRefDrataFenID(int kind, int index, long refID) {
            // The ID given here must already be a dratafen ID, because it is written with no
            // lookup.
            HeapRecords_3.writeObjectRef(mSection, (byte) kind, index,
                    refID);
        }

        /** Writes an HPROF root record to the record builder's section */
        private void writeHeapRoot(int kind, long id) {
            if (id != 0) {
                long dratafenID = resolveDrataFenID(id);
                assert dratafenID != 0: "Null jvmpi ID: " + id;
                // Each root record gets its own newly drawn ID, and the rooted object's ID is
                // stored as its target.
                long rootID = mJvmpiDump.nextAvailableDrataFenID();

                HeapRecords_3.writeHeapRoot(mSection, (byte) kind, rootID,
                    dratafenID);
                mRecordCount++;
            }
        }

        /** Writes a primitive array to the dump.
          */
        private void writePrimitiveArrayDump(int kind, long jvmpiID,
            int numElements) {

            long dratafenID = resolveDrataFenID(jvmpiID);
            assert dratafenID != 0: "Null jvmpi ID: " + jvmpiID;
            long size = estimateSize(kind, numElements);

            // Primitive arrays are written with class ID 0 and no refs.
            HeapRecords_3.writeArrayRfr(mSection, kind, dratafenID, 0, size,
                numElements);
            HeapRecords_3.writeObjectRefCount(mSection, 0);
            mRecordCount++;
        }

        /** Writes a stack root to the record builder's section */
        private void writeStackRoot(int kind, long id, long trace) {
            if (id != 0) {
                long dratafenID = resolveDrataFenID(id);
                assert dratafenID != 0: "Null jvmpi ID: " + id;
                long rootID = mJvmpiDump.nextAvailableDrataFenID();

                HeapRecords_3.writeStackRoot(mSection, (byte) kind, trace, 
                    rootID, dratafenID);
                mRecordCount++;
            }
        }

        //----------------------------
        //- JVMPIHeapDumpListener callback methods
        //----------------------------

        /** offset notifier */
        public void offsetNotifier(long offset) {
            taskUpdate(offset, 2);
        }

        /** Writes a heap root for an unknown root */
        public void unknown(long jvmpiID) {
            if (jvmpiID == 0) {
                return;
            }
            writeHeapRoot(7, jvmpiID);
        }


        public void jniGlobal(long jvmpiID, long jniGlobalRef) {
            if (jvmpiID == 0) {
                return;
            }
            writeHeapRoot(1, jvmpiID);
        }

        public void jniLocal(long jvmpiID, long threadID, int frameNum) {
            if (jvmpiID == 0) {
                return;
            }
            writeStackRoot(5, jvmpiID, NULL_REFERENCE);
        }

        public void javaFrame(long jvmpiID, long threadID, int frameNum) {
            if (jvmpiID == 0) {
                return;
            }
            writeStackRoot(4, jvmpiID, NULL_REFERENCE);
        }

        public void nativeStack(long jvmpiID, long threadID) {
            if (jvmpiID == 0) {
                return;
            }
            writeStackRoot(5, jvmpiID, NULL_REFERENCE);
        }

        public void stickyClass(long jvmpiID) {
            if (jvmpiID == 0) {
                return;
            }
            writeHeapRoot(2, jvmpiID);
        }

        public void threadBlock(long jvmpiID, long threadID) {
            if (jvmpiID == 0) {
                return;
            }
            writeHeapRoot(6, jvmpiID);
        }

        public void monitorUsed(long jvmpiID) {
            if (jvmpiID == 0) {
                return;
            }
            writeHeapRoot(3, jvmpiID);
        }

        /**
         * Writes a class to tbe dump.
         */
        public void classDump(long jvmpiID, long superClassID,
            TLongArrayList interfaceRefs, TLongArrayList constantPoolRefs,
            long classLoaderID, long signersID, long protectionDomainID,
            long classNameID, long instanceSize, TLongArrayList staticRefs) {

            long dratafenClassID, dratafenSuperClassID;
            // Look up the class record through the class map
            long dratafenClassOffset = getClassInfoOffset(jvmpiID);
            // Every dumped class must have a class map entry.
            assert dratafenClassOffset != 0;
            mClassInfo.toClassRecord(dratafenClassOffset);
            dratafenClassID = mClassInfo.getClassDrataFenID();
            assert dratafenClassID != 0; // shouldn't ever happen

            // A negative instance size is written as zero
            long size = mClassInfo.getClassInstanceSize();
            if (size < 0) {
                size = 0;
            }

            if (superClassID != 0) {
                long superClassOffset = getClassInfoOffset(superClassID); 
                // From here on mClassInfo points at the superclass, not at this class.
                mClassInfo.toClassRecord(superClassOffset);
                dratafenSuperClassID = mClassInfo.getClassDrataFenID();
            }
            else {
                dratafenSuperClassID = 0;
            }

            // This must equal the number of refs written below. Each term matches one of the
            // writes that follow.
            int length = getRefsLength(staticRefs) +
                (dratafenSuperClassID == 0 ? 0 : 1)+ 
                (resolveDrataFenID(classNameID) == 0 ? 0 : 1) + (classLoaderID == 0 ? 0 : 1) +
                (signersID == 0 ? 0 : 1) +
                (protectionDomainID == 0 ? 0 : 1) +
                getRefsLength(interfaceRefs) + getRefsLength(constantPoolRefs); 

            // The class of a class object is java.lang.Class, whose ID the first pass picked up by
            // name. That ID stays 0 if no such class was dumped.
            HeapRecords_3.writeObjectRfr(mSection, dratafenClassID,
                mRecordIndexer.getJavaLangClassDrataFenID(), size);
            HeapRecords_3.writeObjectRefCount(mSection, length);

            if (dratafenSuperClassID != 0) {
                // The superclass ID is already a dratafen ID, so it is written without another
                // lookup.
                addRefDrataFenID(10
                   , 0, dratafenSuperClassID);
            }
            // The class name string ID is resolved before it is written
            addRef(0, 0, classNameID);


            // The next three refs all are objects and should be added
            // with the "object" ref registry
            addRef(4, 0, classLoaderID);
            addRef(5, 0, signersID);
            addRef(6, 0, protectionDomainID);

            // static references
            for (int i = 0; i < staticRefs.size(); i++) {
                // The kinds here and below mark which slot a ref came from. The index is the
                // position in the source list, nulls included.
                addRef(8, i, staticRefs.get(i));
            }

            // Add the interface refs which are classes.
            for (int i = 0; i < interfaceRefs.size(); i++) {
                addRef(7, i, interfaceRefs.get(i));
            }

            // Add the constant pool refs which are objects.
            for (int i = 0; i < constantPoolRefs.size(); i++) {
                addRef(9, i, constantPoolRefs.get(i));
            }

            mRecordCount++;
        }

        /**
         * Outputs an object record.
         */
        public void instanceDump(long jvmpiID, long classID, 
            TLongArrayList elems) {
            long dratafenID = resolveDrataFenID(jvmpiID);
            assert dratafenID != 0: "Null jvmpi ID: " + jvmpiID;

            // The class must have a class map entry. The instance size comes from that class
            // record.
            long dratafenClassOffset = getClassInfoOffset(classID);
            assert dratafenClassOffset != 0;
            mClassInfo.toClassRecord(dratafenClassOffset);
            long dratafenClassID = mClassInfo.getClassDrataFenID();

            long size = mClassInfo.getClassInstanceSize();
            int length = getRefsLength(elems);

            HeapRecords_3.writeObjectRfr(mSection, dratafenID, dratafenClassID,
                size);
            HeapRecords_3.writeObjectRefCount(mSection, length);
            for (int i = 0; i < elems.size(); i++) {
                addRef(2, i, elems.get(i));
            }
            mRecordCount++;
        }

        /**
         * Outputs an object array record.
         */
        public void objArrayDump(long jvmpiID, long classID, 
            TLongArrayList elems) {
            long dratafenID = resolveDrataFenID(jvmpiID);
            assert dratafenID != 0: "Null jvmpi ID: " + jvmpiID;

            long dratafenClassID;
            long classOffset = getClassInfoOffset(classID);

            // An array class missing from the class map is written with class ID 0 instead of
            // failing.
            if (classOffset == 0) {
                dratafenClassID = 0;
            }
            else {
                mClassInfo.toClassRecord(classOffset);
                dratafenClassID = mClassInfo.getClassDrataFenID();
            }
            
            // length counts null elements too, while the ref count below leaves them out.
            int length = elems.size();
            int nonNullRefs = getRefsLength(elems);

            // This is element count times ID size, so 10 elements with 8-byte IDs give 80.
            long size = (length * mJvmpiDump.getIDSize());
            HeapRecords_3.writeArrayRfr(mSection, 34, dratafenID,
                dratafenClassID, size, length);
            HeapRecords_3.writeObjectRefCount(mSection, nonNullRefs);

            for (int i = 0; i < elems.size(); i++) {
                addRef(3, i, elems.get(i));
            }
            mRecordCount++;
        }

        /**
         * Output boolean array record.
         */
        public void booleanArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(36, jvmpiID, len);
        }


        /**
         * Output byte array record.
         */
        public void byteArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(37, jvmpiID, len);
        }


        /**
         * Output char array record.
         */
        public void charArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(38, jvmpiID, len);
        }


        /**
         * Output short array record.
         */
        public void shortArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(39, jvmpiID, len);
        }


        /**
         * Output int array record.
         */
        public void intArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(40, jvmpiID, len);
        }


        /**
         * Output long array record.
         */
        public void longArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(41, jvmpiID, len);
        }


        /**
         * Output float array record.
         */
        public void floatArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(48, jvmpiID, len);
        }


        /**
         * Output double array record.
         */
        public void doubleArrayDump(long jvmpiID, int len) {
            writePrimitiveArrayDump(49, jvmpiID, len);
        }


        /** 
         * Return the size of the given array element type.
         */
        private int typeSize(int type) {
            // The codes follow the ...ArrayDump callers: boolean 36 and byte 37 take 1 byte, char
            // 38 and short 39 take 2, int 40 and float 48 take 4, and long 41 and double 49 take
            // 8. Any other code gives 0 when assertions are off.
            int size = 0;
            switch(type) {
              case 37:
              case 36:
                size = 1;
                break;
              case 38:
              case 39:
                size = 2;
                break;
              case 48:
              case 40:
                size = 4;
                break;
              case 49:
              case 41:
                size = 8;
                break;
                default:
                  assert false: "Unknown array element type: " + type;
            }
            return size;
        }


        /**
         * Estimate the size of the given array: the element size times
         * the number of elements plus 8, with a minimum of 16 for an
         * empty array.
         */
        private int estimateSize(int type, int num) {
            int size = typeSize(type);
            // An int array of 3 gives 4 * 3 + 8 = 20. A byte array of 5 gives 13, which is raised
            // to 16. Any empty array gives 16.
            size = (size * num) + 8;
            if (size < 16) {
                size = 16;
            }
            return size;
        }
    }

    /**
     * An object that will preprocess the record stream to get sizes
     * needed for the section headers.
     */
    private class RecordIndexer {

        /** The number of records */
        private long mNumRecordsCount = 0;

        /** The number of heap roots */
        private long mHeapRootsCount = 0;

        /** The number of stack roots */
        private long mStackRootsCount = 0;

        /** The number of references associated with records */
        private long mRfrCount = 0;

        /** The number of arrays */
        private long mPrimitiveArrayLengthCount;

        /** The mJavaLangClassDrataFenID */
        private long mJavaLangClassDrataFenID;

        /** The mObjectDrataFenID */
        private long mObjectDrataFenID;
        
        /** max length (number of digits) of an V8 reference based on
         *  the current max dratafenID.
         */
        private int mMaxV8Length;

        /** Const variables for java.lang.Object and java.lang.Class*/
        private static final String JAVA_LANG_OBJECT = "java.lang.Object";
        private static final String JAVA_LANG_CLASS = "java.lang.Class";

        /**
         * Fails if the object map holds more records than fit in an int.
         */
        RecordIndexer() {
            mStackRootsCount = 0;
            mMaxV8Length = 0;
            // An object map holding more records than Integer.MAX_VALUE is rejected before any
            // walk starts.
            if (mObjectMap.getRecordCount() > Integer.MAX_VALUE) {
                throw new RuntimeException("Unable to index more than max int: " +
                    mObjectMap.getRecordCount());
            }
        }

         /**
          * Start the walk of the JVMPIDump
          */
        public void startWalkDump() {
            // The constructor runs the whole first walk, and the object itself is not kept.
            new NodeTally();
            // Digits needed for a V8 reference to the last dratafen ID
            mMaxV8Length =
                BufferedRandomAccessFile.getV8Length(
                          mJvmpiDump.lastAvailableDrataFenID());
        }

        // ----------
        // - Accessors
        // --------

        /**
         * Returns the record count
         */
        public long getRecordCount() {
            return mNumRecordsCount;
        }

        /** 
         * Returns the max digits for a V8 reference based on the number
         *  of records
         */
        public int getMaxV8Length() {
            return mMaxV8Length;
        }

        /**
         * Returns the Rfr count
         */
        public long getRfrCount() {
            return mRfrCount;
        }

        /**
         * Returns the number of stack root records
         */
        public long getStackRootsCount() {
            return mStackRootsCount;
        }

        /**
         * Returns the number of heap root records
         */
        public long getHeapRootsCount() {
            return mHeapRootsCount;
        }

        public long getJavaLangClassDrataFenID() {
            return mJavaLangClassDrataFenID;
        }

        public long getObjectDrataFenID() {
            return mObjectDrataFenID;
        }

        public long getArrayLength() {
            return mPrimitiveArrayLengthCount;
        }

        // ----------
        // - Helper methods
        // --------

        /**
         * Returns the dratafen ID that corresponds to the given JVMPI ID
         * by looking up a map.
         * @param  the JVMPI ID
         * @return  the corresponding dratafen ID
         */
        private long resolveDrataFenID(long jvmpiID) {

            // Check if this is a class record.
            long classOffset = mClassMap.getClassOffset(jvmpiID);
            long dratafenID;

            // If it is a class record, get the class ID from the class record.
            if (classOffset != 0) {
                    mClassInfo.toClassRecord(classOffset);
                    dratafenID = mClassInfo.getClassDrataFenID();
            }
            else {
                // if it is an object do a map lookup and if it is null, add
                // a new record
                dratafenID = mObjectMap.getDrataFenID(jvmpiID);
                if (dratafenID == 0) {
                    dratafenID = mJvmpiDump.nextAvailableDrataFenID();
                    mObjectMap.add(jvmpiID, dratafenID);
                }
            }
            return dratafenID;
        }

        /**
         * Add one to the records count.
         */
        private void addRecord(long jvmpiID) {
            // A zero ID cannot be mapped, so a record without one stops the walk.
            if (jvmpiID == 0) {
                throw new RuntimeException("Invalid jvmpi ID =" + jvmpiID);
            }
            resolveDrataFenID(jvmpiID);
            mNumRecordsCount++;
       }

        /**
         * Add one to the stack roots count.
         */
        private void addStackRootRecord(long jvmpiID) {
            if (jvmpiID == 0) {
                throw new RuntimeException("Invalid jvmpi ID =" + jvmpiID);
            }
            resolveDrataFenID(jvmpiID);
            mStackRootsCount++;
        }

        /**
         * Add one to the heap roots count.
         */
        private void addHeapRootRecord(long jvmpiID) {
            if (jvmpiID == 0) {
                throw new RuntimeException("Invalid jvmpi ID =" + jvmpiID);
            }
            resolveDrataFenID(jvmpiID);
            mHeapRootsCount++;
        }

        // --------------
        // - NodeTally class
        // ----------
        /**
         * This is a JVMPIHeapDumpListener that only tallies the number
         * of nodes in the heap.
         */
        private class NodeTally
            implements JVMPIHeapDumpListener{

            /**
             * Construct and walk the HeapDumpListener
             */
            private NodeTally() {
                mJvmpiDump.walkDump(this);
            }

            // //////////////////////////////////////////////////////////////
            // Callback methods.
            // ////////////////////////////////////////////////////////////
            public void offsetNotifier(long offset) {
                taskUpdate(offset, 1);
            }

            /**
             * Increment rfr count and heap records for unknown heap object.
             */
            public void unknown(long jvmpiID) {
                if (jvmpiID == 0) {
                    return;
                }
                // Every root callback counts the root and one rfr.
                addHeapRootRecord(jvmpiID);
                mRfrCount++;
            }

           /**
             * Add one to Rfr count for a jvmpi binding between
             * a jni global ref and an object.
             */
            public void jniGlobal(long jvmpiID, long jniGlobalRef) {
                if (jvmpiID == 0) {
                    return;
                }
                addHeapRootRecord(jvmpiID);
                mRfrCount++;
            }

             /**
             * Add one to stack roots count for a jvmpi binding between
              * a jni local ref and an object.
             */
            public void jniLocal(long jvmpiID, long threadID, int frameNum) {
                if (jvmpiID == 0) {
                    return;
                }
                addStackRootRecord(jvmpiID);
                mRfrCount++;
            }

            /**
             * Add one the stack roots count for a jvmpi binding between
             * a Java frame reference and an object.
             */
            public void javaFrame(long jvmpiID, long threadID, int frameNum) {
                if (jvmpiID == 0) {
                    return;
                }
                addStackRootRecord(jvmpiID);
                mRfrCount++;
            }

            /**
             * Add one the stack roots count for a jvmpi binding between
              * a native stack frame reference and an object.
             */
            public void nativeStack(long jvmpiID, long threadID) {
                if (jvmpiID == 0) {
                    return;
                }
                addStackRootRecord(jvmpiID);
                mRfrCount++;
            }

            /**
             * Add one to heap roots count for a sticky class.
             */
            public void stickyClass(long jvmpiID) {
                if (jvmpiID == 0) {
                    return;
                }
                addHeapRootRecord(jvmpiID);
                mRfrCount++;
            }

            /**
             * Add one to heap roots count to indicate a thread block.
             */
            public void threadBlock(long jvmpiID, long threadID) {
                if (jvmpiID == 0) {
                    return;
                }
                addHeapRootRecord(jvmpiID);
                mRfrCount++;
            }

            /**
             * Add one to heap roots count to indicate a monitor being used.
             */
            public void monitorUsed(long jvmpiID) {
                if (jvmpiID == 0) {
                    return;
                }
                addHeapRootRecord(jvmpiID);
                mRfrCount++;
            }

             /**
             * Tally a class object.
             */
            public void classDump(long jvmpiID, long superClassID,
                TLongArrayList interfaceRefs, TLongArrayList constantPoolRefs,
                long classLoaderID, long signersID, long protectionDomainID,
                long classNameID, long instanceSize, TLongArrayList staticRefs) {

                long offset = mClassMap.getClassOffset(jvmpiID);
                mClassInfo.toClassRecord(offset);
                long dratafenID = mClassInfo.getClassDrataFenID();
                // A class must resolve to the ID in its own class record. A mismatch stops the
                // walk.
                if (resolveDrataFenID(jvmpiID) != dratafenID) {
                    throw new RuntimeException("Invalid class IDs: " +
                        dratafenID + "/" + resolveDrataFenID(jvmpiID));
                }

                // The java.lang.Object and java.lang.Class IDs are picked up here by name. Either
                // stays 0 if that class never appears.
                String name = mClassInfo.getClassName();
                if (name.equals(JAVA_LANG_OBJECT)) {
                    mObjectDrataFenID = dratafenID;
                } else if (name.equals(JAVA_LANG_CLASS)) {
                    mJavaLangClassDrataFenID = dratafenID;
                }

                // Add a record for this class
                addRecord(jvmpiID);    
                // Each nonzero class slot counts one rfr, and the class record itself adds none.
                if (superClassID != 0) {
                    mRfrCount++;
                }
                if (classNameID != 0) {
                    mRfrCount++;
                }
                if (classLoaderID != 0) {
                    mRfrCount++;
                }
                if (signersID != 0) {
                    mRfrCount++;
                }
                if (protectionDomainID != 0) {
                    mRfrCount++;
                }

                // Add static refs
                for (int i = 0; i < staticRefs.size(); i++) {
                    if (staticRefs.get(i) != 0) {
                        mRfrCount++;
                    }
                }

                // account for class interfaces
                for (int i = 0; i < interfaceRefs.size(); i++) {
                    if (interfaceRefs.get(i) != 0) {
                            mRfrCount++;
                    }
                }
                // account for constant pools
                for (int i = 0; i < constantPoolRefs.size(); i++) {
                    if (constantPoolRefs.get(i) != 0) {
                        mRfrCount++;
                    }
                }
            }

             /**
             * Add an instance dump record.
             */
            public void instanceDump(long jvmpiID, long jvmpiClassID, 
                TLongArrayList jvmpiFieldIDs) {
                addRecord(jvmpiID);
                // This counts one rfr for the record itself, then one per non-null field.
                mRfrCount++;
                for (int i = 0; i < jvmpiFieldIDs.size(); i++) {
                    if (jvmpiFieldIDs.get(i) != 0) {
                            mRfrCount++;
                    }
                }
            }

             /**
             * Add an object array dump record.
             */
            public void objArrayDump(long jvmpiID, long jvmpiClassID,
                TLongArrayList elems) {
                addRecord(jvmpiID);
                mRfrCount++;
                // Object arrays are counted here too, so this total covers every array record.
                mPrimitiveArrayLengthCount++;
                for (int i = 0; i < elems.size(); i++) {
                    if (elems.get(i) != 0) {
                        mRfrCount++;
                    }
                }
            }

             /**
             * Add a boolean array dump record.
             */
            public void booleanArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }


             /**
             * Add a byte array dump record.
             */
            public void byteArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }


             /**
             * Add a char array dump record.
             */
            public void charArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }


              /**
             * Add a short array dump record.
             */
            public void shortArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }

 
              /**
             * Add a int array dump record.
             */
            public void intArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }


              /**
             * Add a long array dump record.
             */
            public void longArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }

  
              /**
             * Add a float array dump record.
             */
            public void floatArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }

             /**
             * Add a double array dump record.
             */
            public void doubleArrayDump(long jvmpiID, int numElements) {
                addRecord(jvmpiID);
                mPrimitiveArrayLengthCount++;
            }
        }
    }
}
