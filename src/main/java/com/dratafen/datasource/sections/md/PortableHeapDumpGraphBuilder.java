/*
 * Converts an IBM portable heap dump into graph sections by reading the file in two passes.
 * index() checksums the file and runs a first pass with Indexer. That pass counts records and
 * non-null references, tracks the largest address, the common address bits and per-class instance
 * counts, and fills the shared ClassInfo with class names and instance sizes; generateArrayIDs
 * then invents IDs for array classes. The length and write methods read that state afterwards, so
 * index must run first. The string section records the name offsets that the class section needs,
 * and writeHeapRecords runs a second pass with HeapRecordWriter, which resolves each record's
 * class and size through ClassInfo.
 */
package com.dratafen.datasource.sections.md;

import com.ibm.jvm.ras.findroots.HeapdumpReader;
import com.ibm.jvm.ras.findroots.PortableHeapDumpListener;
import com.ibm.jvm.ras.util.LongEnumeration;
import com.dratafen.datasource.container.BufferedRandomAccessFile;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.datasource.util.compactcollections.LongCommonBits;

import gnu.trove.THashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongIntIterator;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TObjectLongHashMap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Builds the heap graph sections (strings, classes, heap dump info and heap
 * records) from an IBM portable heap dump file.
 */
public class PortableHeapDumpGraphBuilder {
    /** Character encoding of dump file. */
    private final String mDumpCharset = System.getProperty("com.dratafen.datasource.sections.heapgraph.TextGraphBuilder.encoding", "UTF-8");  //$NON-NLS-1$//$NON-NLS-2$

    /**
     * Indexed by the primitive type code the reader passes to primitiveArrayDump (0 to 7), so its
     * order must match primitiveArraySizeInByte; for example, code 6 gives "[int".
     */
    private static final String[] primitiveArray = {
            "[boolean", "[char", "[float", "[double", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "[byte", "[short", "[int", "[long" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /**
     * Single-letter element codes of array names such as "[[I"; sPrimMap turns them into readable
     * type names in arrayFormatting.
     */
    static final String PRIM_BOOLEAN_ARRAY = "Z";  //$NON-NLS-1$
    static final String PRIM_BYTE_ARRAY = "B";     //$NON-NLS-1$
    static final String PRIM_CHAR_ARRAY = "C";     //$NON-NLS-1$
    static final String PRIM_SHORT_ARRAY = "S";    //$NON-NLS-1$
    static final String PRIM_INT_ARRAY = "I";      //$NON-NLS-1$
    static final String PRIM_LONG_ARRAY = "J";     //$NON-NLS-1$
    static final String PRIM_FLOAT_ARRAY = "F";    //$NON-NLS-1$
    static final String PRIM_DOUBLE_ARRAY = "D";   //$NON-NLS-1$
    /**
     * Also sizes Indexer.mPrimClassCounts, so its eight entries set that array's length.
     */
    private static final THashMap sPrimMap = new THashMap();
    static {
        sPrimMap.put(PRIM_BOOLEAN_ARRAY,"boolean");
        sPrimMap.put(PRIM_BYTE_ARRAY,"byte");
        sPrimMap.put(PRIM_CHAR_ARRAY,"char");
        sPrimMap.put(PRIM_DOUBLE_ARRAY,"double");
        sPrimMap.put(PRIM_FLOAT_ARRAY,"float");
        sPrimMap.put(PRIM_INT_ARRAY,"int");
        sPrimMap.put(PRIM_LONG_ARRAY,"long");
        sPrimMap.put(PRIM_SHORT_ARRAY,"short");
    }

    /**
     * Element width in bytes for each primitiveArray position: boolean 1, char 2, float 4, double
     * 8, byte 1, short 2, int 4, long 8.
     */
    private static final int[] primitiveArraySizeInByte = new int [] {
        1, 2, 4, 8,
        1, 2, 4, 8};

    /**
     * Prefix that marks a class name as an array type needing arrayFormatting.
     */
    private static final String SQBRACES = "["; //$NON-NLS-1$

    /** The file to parse in this engine. */
    private final File mFile;

    /** The checksum of this heap dump file. */
    private long mChecksum;

    /** Size of a reference in the dump file. */
    private int mRefSize = 4;       // 4 for 32-bit dumps, 8 for 64-bit dumps

    /**
     * Shared by both parse passes and by the section writers; filled during index() and only read
     * afterwards.
     */
    private final ClassInfo mClassInfo = new ClassInfo();

    /** Utility to parse the dump and gather statistics. */
    private Indexer mIndexer;

    /**
     * Checks the file's existence and readability up front and throws a GraphBuilderException with
     * a localized message naming the path, so later passes can assume the file is there.
     */
    public PortableHeapDumpGraphBuilder(String portableHeapDumpName) {

        File file = new File(portableHeapDumpName);
        if (!file.exists()) {
            throw new GraphBuilderException(
                    Resources
                            .instance()
                            .getMessage("ibm_phd_no_file_msg",
                                    portableHeapDumpName));
        }
        if (!file.canRead()) {
            throw new GraphBuilderException(
                    Resources
                            .instance()
                            .getMessage("ibm_phd_unreadable_msg",
                                    portableHeapDumpName));
        }
        mFile = file;
    }

    public void index(TaskUpdate task) {
        // Four fifths of the expected progress updates go to the indexing pass; the rest go to the
        // checksum. With 100 expected updates the parse gets 80 intervals.
        int numIntervals = (task.getExpectedUpdates()*4 / 5);

        long fileLength = mFile.length();

        long csUpdate = fileLength * (task.getExpectedUpdates()/5);
        try {
            mChecksum = TextGraphBuilder.fileChecksum(mFile.getAbsolutePath(), task, csUpdate);
        } catch(IOException e) {
            throw new GraphBuilderException(e);
        }

        mIndexer = new Indexer(task);
        // The interval is in estimated bytes: an 8,000,000-byte file with 80 intervals reports
        // progress about every 100,000 estimated bytes.
        mIndexer.setReadUpdateInterval((int)(fileLength / numIntervals), fileLength);

        try {
            // The reference size is only known after the parse, so the Indexer's byte estimates
            // during this pass use the 4-byte default.
            HeapdumpReader parser = new HeapdumpReader(mFile.getAbsolutePath());
            parser.parse(mIndexer);
            if (parser.is64Bit())
                mRefSize = 8;
            // Must follow the parse: array class IDs are allocated above the largest class ID seen
            // in the dump and need every class and array record already registered.
            mClassInfo.generateArrayIDs();
        } catch (Exception e) {
            // Both exceptions and errors from the reader are wrapped, so callers see one unchecked
            // exception type for a malformed dump.
            throw new GraphBuilderException(
                    Resources.instance().getMessage("ibm_phd_invalid_msg"), e);
        } catch (Error e) {
            throw new GraphBuilderException(
                    Resources.instance().getMessage("ibm_phd_invalid_msg"), e);
        }
    }

    public long getStringSectionLength() {
        ArrayList<String> names = mClassInfo.getClassNames();
        // Must mirror writeStringSection byte for byte. For names "A" and "[I" the total is 1 +
        // (1+1) + ("int [ ]" 7+1) = 11.
        long numBytes = 1;      // First char is NUL
        try {
            for (String className : names) {
                if (className.startsWith(SQBRACES)) {
                    className = arrayFormatting(className);
                }
                numBytes += className.getBytes(mDumpCharset).length + 1;         //A'\0'
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return numBytes;
    }

    /**
     * Includes IDs generated by generateArrayIDs, because that method raises mLargestAddress to
     * cover them.
     */
    long getLargestID() {
        return mIndexer.mLargestAddress;
    }

    public void writeStringSection(WritableSection section) {
        ArrayList<String> names = mClassInfo.getClassNames();
        TLongArrayList offsets = new TLongArrayList();

        try {
            // The leading NUL puts the first name at offset 1, so no name sits at offset 0.
            section.putByte((byte) 0);
            for (String className : names) {
                // Offsets are collected in the same order as mClassNames, keeping them parallel to
                // getOrderedClassIDs for the class section.
                offsets.add(section.getOffset());
                if (className.startsWith(SQBRACES)) {
                    className = arrayFormatting(className);
                }
                section.putBytes(className.getBytes(mDumpCharset));
                section.putByte((byte) 0);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // writeClassSection reads these offsets, so the string section must be written before the
        // class section.
        mClassInfo.setNameOffsets(offsets);
    }

    /**
     * Turns array type names into readable form and returns any other name unchanged.
     */
    private String arrayFormatting(String className) {
        // Descriptor form: "[Ljava.lang.String;" has one bracket, drops the 'L' and ';', and
        // becomes "java.lang.String [ ]".
        if (className.endsWith(";")) {          //$NON-NLS-1$
            int cardinality = 0;
            // Counts leading '[' characters, one per array dimension.
            while(className.charAt(cardinality) == '[')   {//$NON-NLS-1$
                cardinality ++;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(className.substring(cardinality + 1,
                    className.length() -1));
            for (int j = 0; j < cardinality; j++) {
                buffer.append(" [ ]");      //$NON-NLS-1$
            }
            className = buffer.toString();
       } else if (className.matches("^\\[+L?\\S+$")) {    //array type without trailing ';'  //$NON-NLS-1$
            int cardinality = 0;
            while(className.charAt(cardinality) == '[')   {//$NON-NLS-1$
                cardinality ++;
            }
            StringBuffer buffer = new StringBuffer();
            String primArrayName = className.substring(cardinality, className.length());
            // A null lookup means the remainder is a full type name rather than a single-letter
            // code.
            String val = (String)sPrimMap.get(primArrayName);
            if (val != null) {
                buffer.append(val);
            } else {
                buffer.append(primArrayName);
            }
            for (int k = 0; k < cardinality; k++) {
                buffer.append(" [ ]");       //$NON-NLS-1$
            }
            className = buffer.toString();
        }
        return className;
    }

    /**
     * Eight bytes plus twelve per class name; for 100 classes that is 1,208 bytes.
     */
    public long getClassSectionLength() {
        ArrayList<String> names = mClassInfo.getClassNames();
        return 8 + names.size() * 12;
    }

    /**
     * Passes the ID and name-offset arrays, which are parallel by index, so the offsets from
     * writeStringSection must already be set.
     */
    public void writeClassSection(WritableSection section, Strings_1 stringData) {
        new SimpleClassInfo_1(section, mClassInfo.getOrderedClassIDs(),
                mClassInfo.getNameOffsets(), stringData);
    }

    public long getHeapDumpSectionLength() {
        return ImportedHeapDumpInfo_1.getSectionLength(mFile);
    }

    public void writeHeapDumpSection(WritableSection section) {
        new ImportedHeapDumpInfo_1(mFile, mChecksum, section);
    }

    /**
     * An estimate built from the record count, reference count and largest-address length gathered
     * by index().
     */
    public long getHeapRecordsSectionLength() {
        return HeapRecords_4.sectionSizeEstimate( mIndexer.getRecordCount(),
                mIndexer.getRefCount(), false,
                mIndexer.getMaxV8Length());
    }

    /**
     * Re-parses the whole file and writes one heap record per dump record; all progress updates go
     * to this pass.
     */
    public long writeHeapRecords(TaskUpdate task, WritableSection section) {
        int numIntervals = task.getExpectedUpdates();
        long fileLength = mFile.length();

        try {
            HeapdumpReader parser = new HeapdumpReader(mFile.getAbsolutePath());
            // The writer is configured from first-pass results: the common bits of instance and
            // class addresses, the popular class list and the total record count.
            HeapRecords_4.Writer writer = HeapRecords_4.getWriter(section, false,
                            mIndexer.mInstanceMask.commonBits(),
                            mIndexer.mClassMask.commonBits(),
                            mIndexer.getPopularClasses(),
                            mIndexer.getRecordCount());

            HeapRecordWriter heapWriter = new HeapRecordWriter(writer, task);
            heapWriter.setReadUpdateInterval((int)(fileLength / numIntervals),
                                           fileLength);

            // The writer translates each callback into a heap record as the reader streams the
            // file.
            parser.parse(heapWriter);
            // The section offset after the last record is returned as the written length.
            long written = section.getOffset();
            return written;
        } catch (Exception e) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_phd_processing_err_msg"), e);
        } catch (Error e) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_phd_processing_err_msg"), e);
        }
    }

    /**
     * Eight bytes for the zero long, plus four or eight for the largest ID, matching
     * writeReservedIDsSection.
     */
    public long getReservedIDsSectionLength() {
        return 8 + (is64Bit() ? 8 : 4);
    }

    public void writeReservedIDsSection(WritableSection section) {
        // Writes from the start of the section, whatever the current offset.
        section.toOffset(0);
        section.putLong(0);
        if (is64Bit())
            section.putLong(getLargestID());
        else
            section.putU4(getLargestID());
    }

    /**
     * Valid only after index(), which sets mRefSize from the reader.
     */
    public boolean is64Bit() {
        return mRefSize == 8;
    }

    /**
     * Parses class information from a portable heap dump file.
     */
    private class ClassInfo {
        /**
         * Position i holds the class ID of mClassNames entry i; the two lists grow together in
         * addClass.
         */
        private TLongArrayList mIDToClassNameIndexMap = new TLongArrayList();
        /**
         * Instance size per class address; a lookup for an address never recorded yields 0.
         */
        private TLongIntHashMap mIDToSizeMap = new TLongIntHashMap(Hashing
                .longHashingStrategy());
        private ArrayList<String> mClassNames = new ArrayList<String>();
        /**
         * Name to ID; a repeated name overwrites the earlier ID while both list entries remain.
         */
        private TObjectLongHashMap mNameToIDMap = new TObjectLongHashMap();
        /**
         * Set by writeStringSection; null until then.
         */
        private TLongArrayList mNameOffsets;
        /**
         * Highest class ID so far; generated array and java.lang.Class IDs are allocated just
         * above it.
         */
        private long mBiggestClassID = 0;
        private static final String JAVA_LANG_CLASS = "java.lang.Class"; //$NON-NLS-1$
        private static final String JAVA_LANG_OBJECT = "java.lang.Object"; //$NON-NLS-1$
        /**
         * Set when a class with that name (ignoring case) is added, which stops generateArrayIDs
         * from creating a synthetic one.
         */
        private boolean mExistJavaLangClass = false;
        /**
         * A set, so each primitive array type is registered once however many arrays of it appear.
         */
        private HashSet<String> mArrayClassNames = new HashSet<String>();
        /**
         * Key: the class address of an object array record. Value: the ID of the array class
         * chosen for it, filled in by generateArrayIDs.
         */
        private TLongLongHashMap mArrayClassIDsMap = new TLongLongHashMap(
                Hashing.longHashingStrategy());

        public void setNameOffsets(TLongArrayList offsets) {
            mNameOffsets = offsets;
        }

        public long[] getNameOffsets() {
            return mNameOffsets.toNativeArray();
        }

        /**
         * Returned in mClassNames order, aligned with the offsets from writeStringSection.
         */
        public long[] getOrderedClassIDs() {
            return mIDToClassNameIndexMap.toNativeArray();
        }

        private ArrayList<String> getClassNames() {
            return mClassNames;
        }

        /**
         * Normalizes '/' to '.' as addClass does, and returns 0 for an unknown name; callers treat
         * 0 as "not found".
         */
        private long lookup(String name) {
            name = name.replace('/', '.');
            if (mNameToIDMap.contains(name))
                return mNameToIDMap.get(name);

            return 0;
        }

        private void addArrayClass(String name) {
            mArrayClassNames.add(name.replace('/', '.'));
        }

        /**
         * The 0 value marks "not resolved yet"; generateArrayIDs replaces it.
         */
        private void addArrayClassID(long ID) {
            mArrayClassIDsMap.put(ID, 0l); // to be populated later.
        }

        /**
         * Creates class entries that the dump itself did not provide. First it gives each
         * primitive array type a fresh ID above mBiggestClassID, then adds java.lang.Class with
         * size 0 if none was dumped, then resolves an array class ID for each object array class
         * address.
         */
        private void generateArrayIDs() {
            for (String name : mArrayClassNames) {
                addClass(name, ++mBiggestClassID);
            }
            // Ensures HeapRecordWriter always finds a java.lang.Class ID to assign to class
            // records.
            if (mExistJavaLangClass == false) { // no java/lang/Class class dump
                long address = ++mBiggestClassID;
                addClass(JAVA_LANG_CLASS, address);
                addClassIDSize(address, 0);
            }

            long[] arrayIDs = mArrayClassIDsMap.keys();
            for ( int i = 0; i < arrayIDs.length; i++) {
                String name;
                long address;

                // The class address is located in the ID list so its name can be read from the
                // parallel name list; an address with no class record falls back to
                // java.lang.Object.
                int index = mIDToClassNameIndexMap.indexOf(arrayIDs[i]);
                if ( index < 0) {
                    name = JAVA_LANG_OBJECT;
                } else {
                    name = (String)mClassNames.get(index);
                    name = name.replace('/', '.');
                }
                // Prefers an existing descriptor-style name, then an existing "[name" entry, and
                // creates "[name" with a new ID only if neither is present.
                String qualifiedName = "[L" + name + ";"; //$NON-NLS-1$ //$NON-NLS-2$
                int classIndex = mClassNames.indexOf(qualifiedName);
                if ( classIndex < 0) {
                    String arrayClassName = "[" + name; //$NON-NLS-1$
                    classIndex = mClassNames.indexOf(arrayClassName);
                    if (classIndex < 0) {
                        address = ++mBiggestClassID;
                        addClass(arrayClassName, address);
                    } else {
                        address = mIDToClassNameIndexMap.get(classIndex);
                    }
                } else {
                        address = mIDToClassNameIndexMap.get(classIndex);
                    }
                // HeapRecordWriter reads this mapping for each object array record.
                mArrayClassIDsMap.put(arrayIDs[i], address);
            }
            // getLargestID and the reserved IDs section depend on this bump.
            if (mBiggestClassID > PortableHeapDumpGraphBuilder.this.mIndexer.mLargestAddress) {
                // Generated class IDs may exceed every address seen in the dump.
                PortableHeapDumpGraphBuilder.this.mIndexer.mLargestAddress = mBiggestClassID;
            }
        }

        /**
         * Appends the name and keeps mBiggestClassID at the maximum ID seen, whether the ID comes
         * from the dump or is generated.
         */
        private void addClass(String name, long id) {
            if (id > mBiggestClassID)
                mBiggestClassID = id;
            name = name.replace('/','.');
            if (name.equalsIgnoreCase(JAVA_LANG_CLASS))
                mExistJavaLangClass = true;
            mClassNames.add(name);
            // Inserting at the last index appends, keeping the ID list parallel to mClassNames.
            mIDToClassNameIndexMap.insert(mClassNames.size() - 1, id);
            mNameToIDMap.put(name, id);
        }

        private void addClassIDSize(long classAddress, int instanceSize) {
            mIDToSizeMap.put(classAddress, instanceSize);
        }

        /**
         * Returns 0 for an address with no recorded size.
         */
        private long lookupClassIDSize(long classAddress) {
            return mIDToSizeMap.get(classAddress);
        }

        /**
         * Returns 0 when the address has no entry; HeapRecordWriter then uses the raw class
         * address.
         */
        private long lookupArrayClassID(long classAddress) {
            return mArrayClassIDsMap.get(classAddress);
        }
    }

    /**
     * Helper class to perform sorting on classes, based on the number of
     * instances of each class.
     */
    private static class ComparableClassCount implements Comparable {
        /**
         * Sorting is descending by count; for example, counts 5, 9, 2 sort as 9, 5, 2. Equal
         * counts compare as 0, and Arrays.sort on objects is stable, so ties keep iteration order.
         */
        private final long mClassID;

        private final int mCount;

        ComparableClassCount(long classID, int count) {
            mClassID = classID;
            mCount = count;
        }

        public int compareTo(Object o) {
            ComparableClassCount c = (ComparableClassCount) o;
            if (mCount < c.mCount)
                return 1;
            if (mCount > c.mCount)
                return -1;

            return 0;
        }
    }

    /**
     * Library listener to parse the portable heap dump file and build up
     * mappings of classes to instances, for example.
     */
    private class Indexer implements PortableHeapDumpListener {
        /**
         * Collects statistics only during index(); it writes no output.
         */
        private final TaskUpdate mTask;

        /** The total number of object records in the source. */
        private long mRecordCount = 0;

        /** The total number of references in the source. */
        private long mRefCount = 0;

        /** NULL address. */
        public static final long NULL_REFERENCE = 0;

        /** The value of the biggest reference. */
        private long mLargestAddress = 0;

        /**
         * Progress state in estimated bytes: mReadChars counts since the last update,
         * mTotalReadChars counts since setReadUpdateInterval was first applied.
         */
        private int mReadUpdateInterval = 0;
        private long mReadChars = 0;
        private long mTotalReadChars = 0;
        private long mFileSize = 0;

        // Used to track class usage
        private TLongIntHashMap mClassCounts = new TLongIntHashMap(Hashing
                .longHashingStrategy());

        // Used for tracking primitive array usage
        private int[] mPrimClassCounts = new int[sPrimMap.size()];

        // Used to calculate the most typical (or common) values for address
        // type fields.
        private LongCommonBits mClassMask = new LongCommonBits();

        /**
         * Fed with object addresses and non-null reference targets; its common bits configure the
         * heap record writer.
         */
        private LongCommonBits mInstanceMask = new LongCommonBits();

        public Indexer(TaskUpdate task) {
            mTask = task;
        }

        /**
         * Byte length needed to encode the largest address, used to size the heap records
         * estimate.
         */
        int getMaxV8Length() {
            return BufferedRandomAccessFile.getV8Length(mLargestAddress);
        }

        /**
         * Primitive array class IDs come first if they exist, then the most instantiated classes
         * until 255 IDs in total. With 3 primitive types present and 400 counted classes, the
         * result holds 3 + 252 IDs.
         */
        long[] getPopularClasses() {
            TLongArrayList classIDs = new TLongArrayList(255);
            // Depends on generateArrayIDs having registered the "[int"-style names; a lookup that
            // gives 0 is skipped.
            for (int i = 0; i < primitiveArray.length; i++) {
                long id = mClassInfo.lookup(primitiveArray[i]);
                if (id != 0)
                    classIDs.add(id);
            }
            // Rank the classes by number of instances to get the most popular
            // ones, taking at most 255 class IDs.
            ComparableClassCount[] ccc = new ComparableClassCount[mClassCounts
                    .size()];
            // Builds one comparable entry per class address seen in object and object array
            // records.
            TLongIntIterator iter = mClassCounts.iterator();
            int index = 0;
            while (iter.hasNext()) {
                iter.advance();
                ccc[index++] = new ComparableClassCount(iter.key(), iter
                        .value());
            }
            Arrays.sort(ccc);
            for (int i = 0; i < ccc.length && classIDs.size() < 255; i++) {
                classIDs.add(ccc[i].mClassID);
            }
            return classIDs.toNativeArray();
        }

        /**
         * A numChars of 0 turns progress updates off.
         */
        public void setReadUpdateInterval(int numChars, long fileSize) {
            mReadUpdateInterval = numChars;
            mReadChars = 0;
            mFileSize = fileSize;
        }

        public long getRefCount() {
            return mRefCount;
        }

        public long getRecordCount() {
            return mRecordCount;
        }

        /**
         * Sends an update when the running count exceeds the interval, then resets it. Once the
         * total estimate reaches the file size, no more updates are sent. With an interval of
         * 1,000, a record estimated at 1,020 bytes triggers one update.
         */
        private void notifyCharsRead(long numChars) {
            mReadChars += numChars;
            mTotalReadChars += numChars;
            if (mReadUpdateInterval != 0
                    && mReadChars > mReadUpdateInterval
                    && !(mTotalReadChars >= mFileSize)) {
                mTask.update();
                mReadChars = 0;
            }
        }

        /**
         * Drains the enumeration. Null (0) references are skipped, so mRefCount counts only
         * non-null targets, and each non-null target raises the largest address and feeds the
         * instance mask.
         */
        private void addRefs(LongEnumeration refs) {
            while (refs.hasMoreElements()) {
                long refLong = refs.nextLong();
                if (refLong == NULL_REFERENCE)
                    continue;

                if (refLong > mLargestAddress)
                    mLargestAddress = refLong;

                mInstanceMask.addBits(refLong);
                mRefCount++;
            }
        }

        public void objectArrayDump(long address, long classAddress, int flags,
                int hashCode, LongEnumeration refs, int length) {
            mRecordCount++;

            // Trove's increment returns false when the key is absent, so the first instance of a
            // class is stored as 1.
            if (!mClassCounts.increment(classAddress))
                mClassCounts.put(classAddress, 1);

            mInstanceMask.addBits(address);
            if (address > mLargestAddress)
                mLargestAddress = address;

            mClassMask.addBits(classAddress);
            if (classAddress > mLargestAddress)
                mLargestAddress = classAddress;

            // Read before addRefs consumes the refs, for the byte estimate below; for example, 10
            // refs at 4 bytes give 20 + 40 = 60.
            int numberOfElements = 0;
            if (refs.hasNumberOfElements())
                numberOfElements = refs.numberOfElements();

            addRefs(refs);

            // The array's class is resolved later by generateArrayIDs, once all class names are
            // known.
            mClassInfo.addArrayClassID(classAddress); // delay creation of array classes.

            // Estimated number of bytes read for this record.
            notifyCharsRead(5 * 4 + numberOfElements * mRefSize);
        }

        /**
         * Same bookkeeping as objectArrayDump without the array class registration; the estimate
         * starts from 16 header bytes instead of 20.
         */
        public void objectDump(long address, long classAddress, int flags,
                int hashCode, LongEnumeration refs) {
            mRecordCount++;

            if (!mClassCounts.increment(classAddress))
                mClassCounts.put(classAddress, 1);

            mInstanceMask.addBits(address);
            if (address > mLargestAddress)
                mLargestAddress = address;

            mClassMask.addBits(classAddress);
            if (classAddress > mLargestAddress)
                mLargestAddress = classAddress;

            int numberOfElements = 0;
            if (refs.hasNumberOfElements())
                numberOfElements = refs.numberOfElements();

            addRefs(refs);

            // Estimated number of bytes read for this record.
            notifyCharsRead(4 * 4 + numberOfElements * mRefSize);
        }

        /**
         * Primitive arrays carry no class address or references, so only the instance mask and the
         * largest address are updated.
         */
        public void primitiveArrayDump(long address, int type, int length,
                int flags, int hashCode) {
            mRecordCount++;
            mInstanceMask.addBits(address);
            if (address > mLargestAddress)
                mLargestAddress = address;

            // Codes outside 0 to 7 are still counted as records but register no array class.
            if (type >= 0 && type <= 7) {
                assert (mPrimClassCounts.length == 8);
                mPrimClassCounts[type]++;
                mClassInfo.addArrayClass(primitiveArray[type]);
            }

            // Estimated number of bytes read for this record.
            notifyCharsRead(4 * 4);
        }

        /**
         * Both the class and its superclass address feed the class mask and the largest address.
         * For "java/lang/String" (16 chars) with 5 refs at 4 bytes, the estimate is 16 + 32 + 20 =
         * 68.
         */
        public void classDump(long address, long superAddress, String name,
                int instanceSize, int flags, int hashCode, LongEnumeration refs) {
            mRecordCount++;
            int numberOfElements = 0;

            mClassMask.addBits(address);
            mClassMask.addBits(superAddress);

            if (address > mLargestAddress)
                mLargestAddress = address;

            if (superAddress > mLargestAddress)
                mLargestAddress = superAddress;

            if (refs.hasNumberOfElements())
                numberOfElements = refs.numberOfElements();

            addRefs(refs);

            // Stores the name with '/' replaced by '.', plus its instance size, so objects of this
            // class can get a size in the second pass.
            mClassInfo.addClass(name, address);
            mClassInfo.addClassIDSize(address, instanceSize);
            // Estimated number of bytes read for this record.
            notifyCharsRead(4 * 4 + name.length() * 2 + numberOfElements
                    * mRefSize);
        }

        // Implements interface
        public void classDump(long address, long superAddress, String name,
                int instanceSize, int flags, int hashCode, long[] references) {
        }

        // Implements interface
        public void objectArrayDump(long address, long classAddress, int flags,
                int hashCode, long[] references) {
        }

        // Implements interface
        public void objectArrayDump(long address, long classAddress, int flags,
                int hashCode, long[] references, int length) {
        }

        // Implements interface
        public void objectDump(long address, long classAddress, int flags,
                int hashCode, long[] references) {
        }

        // Implements interface
        public int version() {
            // Both listeners return the same value.
            return 2;
        }
    }

    /**
     * Library listener to parse the portable heap dump file and write each
     * record to the heap records section.
     */
    private class HeapRecordWriter implements PortableHeapDumpListener {
        /**
         * Record kinds passed to notify to choose how the class and size are resolved.
         */
        public static final int CLASS_RECORD = 1;

        public static final int OBJECT_RECORD = 2;

        public static final int OBJECT_ARRAY_RECORD = 3;

        public static final int PRIMITIVE_ARRAY_RECORD = 4;

        /** NULL address. */
        public static final long NULL_REFERENCE = 0;

        /** The task to send updates to. */
        private final TaskUpdate mTask;

        /** Used to write out the heap records to the section. */
        private final HeapRecords_4.Writer mWriter;

        private int mReadUpdateInterval = 0;

        private long mReadChars = 0;

        private long mTotalReadChars = 0;

        private long mFileSize = 0;

        /**
         * Counts every callback routed through notify.
         */
        private long mRecordCount;

        /**
         * Built per writeHeapRecords call; setReadUpdateInterval must be called before parsing for
         * progress updates to be sent.
         */
        private HeapRecordWriter(HeapRecords_4.Writer writer, TaskUpdate task) {
            mTask = task;
            mWriter = writer;
        }

        public long getRecordCount() {
            return mRecordCount;
        }

        /**
         * Resolves the record's class ID and size from ClassInfo, then writes the instance header
         * followed by its references. The name argument is not used when writing.
         */
        public void notify(int type, long address, long classAddress,
                String name, int length, LongEnumeration refs,
                int primitiveArrayType) {
            // Every record is written with the same record type value.
            byte recordType = 8;
            long rfrID = address;
            long rfrClass = 0;
            long rfrSize = 0;
            mRecordCount++;
            // A type outside the four cases leaves class and size at 0.
            switch (type) {
            case HeapRecordWriter.CLASS_RECORD:
                // Class records are typed as java.lang.Class, using the dumped class or the
                // synthetic one; a synthetic class has size 0.
                rfrClass = mClassInfo.lookup(ClassInfo.JAVA_LANG_CLASS);
                rfrSize = mClassInfo.lookupClassIDSize(rfrClass);
                break;
            case HeapRecordWriter.OBJECT_RECORD:
                rfrClass = classAddress;
                rfrSize = mClassInfo.lookupClassIDSize(classAddress);
                break;
            case HeapRecordWriter.OBJECT_ARRAY_RECORD:
                // Maps the object array's class address to the array class chosen in
                // generateArrayIDs. For example, 10 elements in a 64-bit dump give a size of 80.
                long arrayClassID = mClassInfo.lookupArrayClassID(classAddress);
                rfrClass = arrayClassID!=0? arrayClassID : classAddress;
                rfrSize = (long) length * mRefSize;
                break;
            case HeapRecordWriter.PRIMITIVE_ARRAY_RECORD:
                // For example, 100 chars (code 1, "[char") resolve to the generated "[char" class
                // with a size of 100 × 2 = 200.
                rfrClass = mClassInfo.lookup(primitiveArray[primitiveArrayType]);
                rfrSize = (long) length * primitiveArraySizeInByte[primitiveArrayType];
                break;
            }
            // Convert the refs into a TLongArrayList
            TLongArrayList refArray = new TLongArrayList();
            // References are buffered because their count must be written before them. Null
            // references are kept here, unlike in the Indexer's count. Primitive arrays pass null
            // refs and get none.
            while (refs != null && refs.hasMoreElements()) {
                refArray.add(refs.nextLong());
            }
            // The header is written first, then exactly refArray.size() references, matching the
            // count given in the header.
            try {
                mWriter.writeInstance(recordType, rfrID, rfrSize, rfrClass,
                        refArray.size());
                for (int i = 0; i < refArray.size(); i++)
                    mWriter.writeRef(refArray.getQuick(i));
            } catch (IOException e) {
                // writeHeapRecords catches this and rethrows it with the processing error message.
                throw new RuntimeException(e);
            }
        }

        // Implements interface
        public int version() {
            return 2;
        }

        /**
         * Same contract as the Indexer's method: the interval is in estimated bytes, and 0 turns
         * updates off.
         */
        public void setReadUpdateInterval(int numChars, long fileSize) {
            mReadUpdateInterval = numChars;
            mReadChars = 0;
            mFileSize = fileSize;
        }

        /**
         * Same throttling as in Indexer: updates are sent only while the running total is below
         * the file size.
         */
        private void notifyCharsRead(long numChars) {
            mReadChars += numChars;
            mTotalReadChars += numChars;
            if (mReadUpdateInterval != 0
                    && mReadChars > mReadUpdateInterval
                    && !(mTotalReadChars >= mFileSize)) {
                mTask.update();
                mReadChars = 0;
            }
        }

        // Implements interface
        public void objectArrayDump(long address, long classAddress, int flags,
                int hashCode, LongEnumeration refs, int length) {
            // The record is written first; the byte estimate adds the reference bytes only when
            // the enumeration reports its element count.
            this.notify(HeapRecordWriter.OBJECT_ARRAY_RECORD, address,
                    classAddress, "Object_Array", length, refs, 0); //$NON-NLS-1$
            if (refs.hasNumberOfElements()) {
                // Estimated number of bytes read for this record.
                notifyCharsRead(5 * 4 + refs.numberOfElements() * mRefSize);
            } else {
                notifyCharsRead(5 * 4);
            }
        }

        // Implements interface
        public void objectDump(long address, long classAddress, int flags,
                int hashCode, LongEnumeration refs) {
            this.notify(HeapRecordWriter.OBJECT_RECORD, address, classAddress,
                    "Object", 0, refs, 0); //$NON-NLS-1$
            if (refs.hasNumberOfElements()) {
                // Estimated number of bytes read for this record.
                notifyCharsRead(4 * 4 + refs.numberOfElements() * mRefSize);
            } else {
                notifyCharsRead(4 * 4);
            }
        }

        // Implements interface
        public void primitiveArrayDump(long address, int type, int length,
                int flags, int hashCode) {
            // The type code selects both the class name and the element width in notify.
            this.notify(HeapRecordWriter.PRIMITIVE_ARRAY_RECORD, address, 0L,
                    primitiveArray[type], length, null, type);
            // Estimated number of bytes read for this record.
            notifyCharsRead(4 * 4);
        }

        // Implements interface
        public void classDump(long address, long superAddress, String name,
                int instanceSize, int flags, int hashCode, LongEnumeration refs) {
            // The superclass address goes into notify's classAddress slot, but class records take
            // their class from java.lang.Class, so it does not affect the output.
            this.notify(HeapRecordWriter.CLASS_RECORD, address, superAddress,
                    name, instanceSize, refs, 0);
            if (refs.hasNumberOfElements()) {
                // Estimated number of bytes read for this record.
                notifyCharsRead(4 * 4 + name.length() * 2
                        + refs.numberOfElements() * mRefSize);
            } else {
                notifyCharsRead(4 * 4 + name.length() * 2);
            }
        }

        // Implements interface
        public void classDump(long address, long superAddress, String name,
                int instanceSize, int flags, int hashCode, long[] references) {
        }

        // Implements interface
        public void objectArrayDump(long address, long classAddress, int flags,
                int hashCode, long[] references) {
        }

        // Implements interface
        public void objectArrayDump(long address, long classAddress, int flags,
                int hashCode, long[] references, int length) {
        }

        // Implements interface
        public void objectDump(long address, long classAddress, int flags,
                int hashCode, long[] references) {
        }
    }

    /**
     * An unchecked wrapper, so callers of the section methods need no throws clauses.
     */
    private static class GraphBuilderException extends RuntimeException {
        public GraphBuilderException(Throwable t) {
            super(t);
        }

        public GraphBuilderException(String msg) {
            super(msg);
        }

        public GraphBuilderException(String msg, Throwable t) {
            super(msg, t);
        }
    }

}
