package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.BufferedRandomAccessFile;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.util.AdlerStream;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.datasource.util.compactcollections.LongCommonBits;

import gnu.trove.THashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TObjectLongHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Open and parse a java-dump IBM text file to construct a directed graph
 * structure containing a node list and parent-child references.  Write data from that graph
 * into an output stream.
 *
 */
public class TextGraphBuilder {
    /**
     * The same charset decodes the dump and encodes class names, so the string length and the
     * string writer agree only while both use this field.
     */
    private final String mDumpCharset = System.getProperty(
            "com.dratafen.datasource.sections.heapgraph.TextGraphBuilder.encoding",
            "UTF-8");

    private static final String PRIM_BOOLEAN_ARRAY  = "Z";
    private static final String PRIM_BYTE_ARRAY     = "B";
    private static final String PRIM_CHAR_ARRAY     = "C";
    private static final String PRIM_SHORT_ARRAY    = "S";
    private static final String PRIM_INT_ARRAY      = "I";
    private static final String PRIM_LONG_ARRAY     = "J";
    private static final String PRIM_FLOAT_ARRAY    = "F";
    private static final String PRIM_DOUBLE_ARRAY   = "D";

    /**
     * Maps single-letter primitive type descriptors to their Java primitive names.
     */
    private static final THashMap sPrimMap = new THashMap();

    static {
        sPrimMap.put(PRIM_BOOLEAN_ARRAY, "boolean");
        sPrimMap.put(PRIM_BYTE_ARRAY, "byte");
        sPrimMap.put(PRIM_CHAR_ARRAY, "char");
        sPrimMap.put(PRIM_DOUBLE_ARRAY, "double");
        sPrimMap.put(PRIM_FLOAT_ARRAY, "float");
        sPrimMap.put(PRIM_INT_ARRAY, "int");
        sPrimMap.put(PRIM_LONG_ARRAY, "long");
        sPrimMap.put(PRIM_SHORT_ARRAY, "short");
    }


    private final File mFile;
    private long mChecksum;
    private final ClassInfo mClassInfo = new ClassInfo();
    private Indexer mIndexer;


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


    /**
     * Creates a graph builder for a dump file.
     *
     * @param textDumpName  name of file to read
     */
    public TextGraphBuilder(String textDumpName) {
        File    file = new File(textDumpName);
        
        if (!file.exists()) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_text_no_file_msg", textDumpName));
        }

        if (!file.canRead()) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_text_unreadable_msg", textDumpName));
        }

        mFile = file;
    }


    /**
     * Reads and indexes the complete input dump file, generating the lengths
     * of the various different sections (in bytes).
     *
     */
    public void index(TaskUpdate task) {
        int         numIntervals = task.getExpectedUpdates();
        long        fileLength;
        AdlerStream as;
        LineNumberReader in;

        fileLength = mFile.length();

        try {
            as = new AdlerStream(new FileInputStream(mFile));
            in = new LineNumberReader(new InputStreamReader(as, mDumpCharset));
        }
        catch (UnsupportedEncodingException e) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_text_bad_charset_msg", mDumpCharset));
        }
        catch (FileNotFoundException e) {
            throw new GraphBuilderException(e);
        }
            
        mIndexer = new Indexer(task);
        IBMTextDumpParser parser =  new IBMTextDumpParser(in, mIndexer);
        // The dump is read in fileLength/numIntervals character steps between progress updates;
        // numIntervals must not be zero. Example: a 10,000,000-byte file with 100 updates reports
        // every 100,000 characters.
        parser.setReadUpdateInterval((int)(fileLength/numIntervals));     // frequency to count chars used in track progress
        
        try {
            // A false result is turned into an exception so it takes the same failure path as a
            // parse error, carrying the current line number.
            if (!parser.parse()) {
                throw new Exception();
            }
            // Must run only after the whole file has been parsed, because getUnusedID hands out
            // IDs above the highest ID seen so far, and parsing is what raises that maximum.
            mClassInfo.generateArrayIDs();
        }
        catch (Exception e) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_text_bad_charset_msg", Integer.valueOf(parser.getLineNumber())), e);
        }

        if (!parser.isConsistent()) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_text_parse_err_msg"));
        }

        // Read only after the parser has consumed the whole stream, so the checksum covers the
        // full file.
        mChecksum = as.getChecksum();
    }


    /**
     * Returns the number of bytes needed to store all of the names of classes.
     */
    public long getStringSectionLength() {
        ArrayList<String> names = mClassInfo.getClassNames();
        // Starts at 1 for the empty leading byte that writeStringSection puts first, and each name
        // adds 1 for its zero terminator, so both methods must encode the same names with the same
        // charset. Example: names "A" and "BC" give 1 + (1+1) + (2+1) = 6 bytes.
        long              numBytes = 1;
      
        try {
            for (String className : names) {
                if (className.startsWith("[")) {
                    className = arrayFormating(className);
                }
                
                numBytes += className.getBytes(mDumpCharset).length;
                numBytes += 1;
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        return numBytes;
    }


    /**
     * Returns the number of bytes needed to store an embedded
     * copy of the text dump file.
     */
    public long getTextDumpSectionLength() {
        return ImportedHeapDumpInfo_1.getSectionLength(mFile);
    }


    /**
     * Copies the text dump file into the output section verbatim.
     * 
     * @param   section     target section
     */
    public void writeTextDumpSection(WritableSection section) {
        new ImportedHeapDumpInfo_1(mFile, mChecksum, section);
    }


    /**
     * Writes string data to a buffer.  Creates new copies of class names if necessary.  The strings
     * are written without ANY headers.
     *
     */
    public void writeStringSection(WritableSection section) {
        ArrayList<String> names   = mClassInfo.getClassNames();
        TLongArrayList    offsets = new TLongArrayList();

        // Mark first byte so that we don't have to deal with a zero offset.  Offsets are
        // used to resolve references from class records into the class name.  To allow us to
        // use '0' as a default offset, we leave one byte empty in the table.

        section.putByte((byte) 0);

        try {
            for (String className : names) {
                // The offset is taken before the name is written, so entry i points at the first
                // byte of name i, in the same order as mClassNames and getOrderedClassIDs.
                offsets.add(section.getOffset());

                if (className.startsWith("[")) {
                    className = arrayFormating(className);
                }

                section.putBytes(className.getBytes(mDumpCharset));
                section.putByte((byte) 0);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); 
        }

        // writeClassSection reads these offsets, so this method must run before it; until then
        // mNameOffsets is null.
        mClassInfo.setNameOffsets(offsets);
    }


    /**
     * Returns the number of bytes needed to store all of the class records without
     * any headers.
     *
     */
    public long getClassSectionLength() {
        ArrayList<String> names = mClassInfo.getClassNames();
        // A fixed 4 + 4 bytes plus 12 bytes per class. Example: 10 classes need 128 bytes.
        return 4 + 4 + names.size() * 12;
    }
    

    /**
     * Turns array descriptors into readable names; other names are returned unchanged. Example:
     * "[[Ljava.lang.String;" has two leading '[' and becomes "java.lang.String [ ] [ ]"; "[I"
     * becomes "int [ ]"; an unknown element type such as "[Qfoo" is kept as "Qfoo [ ]".
     */
    private String arrayFormating(String className) {
        if (className.endsWith(";")) {
            int cardinality;
            for (cardinality = 0; className.charAt(cardinality) == '['; cardinality++) {}

            StringBuffer buffer = new StringBuffer();
            // Skips the leading brackets and the 'L', and drops the trailing ';'.
            buffer.append(className.substring(cardinality + 1, className.length() - 1));

            for (int j = 0; j < cardinality; j++) {
                buffer.append(" [ ]");
            }

            className = buffer.toString();
        }
        else if (className.matches("^\\[+L?\\S+$")) {
            int cardinality;
            for (cardinality = 0; className.charAt(cardinality) == '['; cardinality++) {}

            StringBuffer buffer = new StringBuffer();
            String primArrayName = className.substring(cardinality, className.length());

            String val = (String) sPrimMap.get(primArrayName);
            if (val != null) {
                buffer.append(val);
            }
            else {
                buffer.append(primArrayName);
            }

            for (int k = 0; k < cardinality; k++) {
                buffer.append(" [ ]");
            }

            className = buffer.toString();
        }

        return className;
    }

    /**
     * Writes a set of class records without any section headers.
     *
     */
    public void writeClassSection(WritableSection section, Strings_1 stringData) {
        new SimpleClassInfo_1(section, mClassInfo.getOrderedClassIDs(), mClassInfo.getNameOffsets(), stringData);
    }


    /**
     * Returns a conservative estimate of the number of bytes required to store the complete
     * set of heap records.
     */
    public long getHeapRecordSectionLength() {
        return HeapRecords_4.sectionSizeEstimate(mIndexer.getRecordCount(), mIndexer.getRefCount(), false, mIndexer.getMaxV8Length());
    }

    
    /**
     * Write all heap records into a buffer.
     *
     * @param   task        progress tracker
     * @param   section     target section
     * @return  the section offset after the last written record
     */
    public long writeHeapRecords(TaskUpdate task, WritableSection section) {
        long                writeInterval;
        long                fileLength;
        LineNumberReader    in;

        // -- setup input: track reading progress using the file length and the read interval

        try {
            in = new LineNumberReader(new InputStreamReader(new FileInputStream(mFile), mDumpCharset));
        }
        catch (UnsupportedEncodingException e) {
            throw new GraphBuilderException(Resources.instance().getMessage("ibm_text_bad_charset_msg", mDumpCharset));
        }
        catch (FileNotFoundException e) {
            throw new GraphBuilderException(e);
        }

        writeInterval = task.getExpectedUpdates();
        fileLength = mFile.length();

        // -- process input

        IBMTextDumpParser      parser = null;

        try {
            HeapRecords_4.Writer              w;
            HeapRecordWriter                gw;

            // Uses the ID masks and record count gathered by index(), so index() must have run
            // first on the same file.
            w =  HeapRecords_4.getWriter(section, false, mIndexer.mInstanceMask.commonBits(),
                                     mIndexer.mClassMask.commonBits(), mClassInfo.getClassIDs(255),
                                     mIndexer.mRecordCount);
            gw = new HeapRecordWriter(w, task);

            parser = new IBMTextDumpParser(in, gw);
            parser.setReadUpdateInterval((int)(fileLength/writeInterval));     // frequence to count chars used in track progress

            if (!parser.parse()) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            throw new GraphBuilderException("Unable to process text dump -- line " 
                                            + (parser != null ? parser.getLineNumber() : -1), e);
        }

        return section.getOffset();
    }


    /**
     * Estimates the number of bytes required to store a reserved-IDs record.
     */
    public long getReservedIDsSectionLength() {
        return 16;
    }


    
    /**
     * Writes a reserved-IDs section into a buffer using the maximum
     * serial-ID detected.
     * 
     * @param   section     target section
     */
    public void writeReservedIDsSection(WritableSection section) {
        // Two longs from offset 0 fill exactly the 16 bytes given by getReservedIDsSectionLength;
        // the second holds the highest ID.
        section.toOffset(0);
        section.putLong(0);
        section.putLong(mIndexer.mMaxID);
    }



    /**
     * Holds information about all of the known classes that exist within
     * a file.
     */
    private class ClassInfo {

        // maps class-name to a serial ID
        private TObjectLongHashMap mNameToIDMap = new TObjectLongHashMap();

        // ordered list of class names
        private ArrayList<String> mClassNames = new ArrayList<String>();

        // serialID order corresponds to strings order
        private TLongArrayList mNameOffsets;

        private String mJavaLangClass = "java.lang.Class";

        // true if java.lang.Class record found
        private boolean mExistJavaLangClass = false;

        // set of array class names
        private HashSet<String> mArrayClassNames = new HashSet<String>();


        public void setNameOffsets(TLongArrayList offsets) {
            mNameOffsets = offsets;
        }


        public long[] getNameOffsets() {
            return mNameOffsets.toNativeArray();
        }


        /**
         * Takes at most max IDs in the map's own iteration order, not in class-name order.
         */
        public long[] getClassIDs(int max) {
            TLongArrayList vals = new TLongArrayList(max);
            long[]        randomIDs = mNameToIDMap.getValues();

            int i = 0;
            while ((i < randomIDs.length) && (vals.size() < max)) {
                vals.add(randomIDs[i]);
                i++;
            }
            
            return vals.toNativeArray();
        }
        

        /**
         * Returns an in-order list of IDs
         */
        public long[] getOrderedClassIDs() {
            long[] vals = new long[mClassNames.size()];

            for (int i = 0; i < vals.length; i++) {
                vals[i] = mNameToIDMap.get((String) mClassNames.get(i));
            }

            return vals;
        }


        private ArrayList<String> getClassNames() {
            return mClassNames;
        }

        /**
         * Returns the ID for a given class.
         */
        private long lookup(String name) {
            // Slashes become dots here as in addClass, so slash and dot spellings of a name find
            // the same entry.
            return mNameToIDMap.get(name.replace('/','.'));
        }


        /**
         * Adds a new array-class name to the list
         */
        private void addArrayClass(String name) {
            mArrayClassNames.add(name.replace('/', '.'));
        }


        /**
         * Adds a new class and generates a new ID
         */
        private long addUnknownClass(String name) {
            long    id;

            id = mIndexer.getUnusedID();
            addClass(name, id);
            return id;
        }

        private void generateArrayIDs() {
           /*
            * We need to make sure we add the array classes too, and
            * java.lang.Class if no record for it was found.
            */
            for (String name : mArrayClassNames) {
                addClass(name, mIndexer.getUnusedID());
            }
            
            // Only when no record for java.lang.Class was found, so it is never added twice from
            // here.
            if (!mExistJavaLangClass) {
                addClass(mJavaLangClass, mIndexer.getUnusedID());
            }
        }


        /**
         * Adds a new class and ID.
         */
        private void addClass(String name, long id) {
            name = name.replace('/', '.');
          
            // The match ignores case.
            if (name.equalsIgnoreCase(mJavaLangClass)) {
                mExistJavaLangClass = true;
            }

            // A repeated name replaces the ID in the map but is appended to the list again, so
            // both list entries resolve to the latest ID.
            mNameToIDMap.put(name, id);
            mClassNames.add(name);
        }
    }


    private class Indexer implements TextDumpNotifier {
        private final TaskUpdate        mTask;
        private long                    mRefCount;
        private long                    mRecordCount;
        private long                    mMaxID;
        private final LongCommonBits    mClassMask;
        private final LongCommonBits    mInstanceMask;

        public Indexer(TaskUpdate task) {
            mRefCount = 0;
            mRecordCount = 0;
            mMaxID = 0;
            mClassMask = new LongCommonBits();
            mInstanceMask = new LongCommonBits();
            mTask = task;
        }


        public long getRefCount() {
            return mRefCount;
        }


        public long getRecordCount() {
            return mRecordCount;
        }


        public long getUnusedID() {
            // Pre-increments, so each new ID is one above the highest ID seen or issued so far and
            // also raises the maximum written by writeReservedIDsSection.
            return ++mMaxID;
        }


        int getMaxV8Length() {
            return BufferedRandomAccessFile.getV8Length(mMaxID);
        }


        private void updateMaxID(long id) {
            if (id > mMaxID) {
                mMaxID = id;
            }
        }


        @Override
        public void notify(int type, long id, String name, int size, long[] refs) {
            mRecordCount++;
            updateMaxID(id);

            // Zero references are not counted, matching HeapRecordWriter, which drops them before
            // writing, so the counted references equal those written.
            for (int i = 0; i < refs.length; i++) {
                if (refs[i] != 0) {
                    mRefCount++;
                    updateMaxID(refs[i]);
                }
            }

            // Every record's ID goes into the instance mask; class records are added to the class
            // mask as well.
            mInstanceMask.addBits(id);

            
            switch (type) {
            // Class records register their name with their own ID; types 3 and 4 only collect
            // array names, which get IDs later in generateArrayIDs.
            case 1:
                mClassMask.addBits(id);
                mClassInfo.addClass(name, id);
                break;
            case 3:
                mClassInfo.addArrayClass(name);
                break;
            case 4:
                mClassInfo.addArrayClass(name);
                break;
            }
        }
        

        @Override
        public void notifyCharsRead(long numChars) {
            mTask.update();
        }
    }


    /**
     * Feeds all heap records into a writer.
     */
    private class HeapRecordWriter implements TextDumpNotifier {
        private final HeapRecords_4.Writer mWriter;
        private final TaskUpdate        mTask;

        private HeapRecordWriter(HeapRecords_4.Writer writer, TaskUpdate task) {
            mWriter = writer;
            mTask = task;
        }

        /**
         * Called when a heap dump record is read from the text dump.  Writes
         * the record and its non-zero references.
         */
        @Override
        public void notify(int type, long rfrID, String name, int rfrSize, long[] refs) {
            long        rfrClass;
            // Every record is written with the same record type.
            byte        recordType = 8;
            
            switch (type) {
            case 0:
                rfrClass = mClassInfo.lookup(name);
                break;
            case 1:
                // Class records use java.lang.Class as their class; generateArrayIDs adds it if
                // the dump had no record for it.
                rfrClass = mClassInfo.lookup(mClassInfo.mJavaLangClass);
                break;
            case 2:
                rfrClass = mClassInfo.lookup(name);
                break;
            case 3:
                rfrClass = mClassInfo.lookup(name);
                break;
            case 4:
                // A name that is a single primitive descriptor letter is looked up by its
                // primitive name.
                String nameVal = getPrimArrayType(name);
                
                if (nameVal == null) {
                    rfrClass = mClassInfo.lookup(name);
                }
                else {
                    rfrClass = mClassInfo.lookup(nameVal);
                }
                break;                
            default:
                return;
            }

            // A zero from lookup means the name is not in the map, so the class gets a fresh ID
            // and is added to ClassInfo; class records (type 1) are left out of this.
            if (type != 1
                && rfrClass == 0) {
                rfrClass = mClassInfo.addUnknownClass(name);
            }

            /*
             * Remove all zero references.
             */
            TLongArrayList refArray = new TLongArrayList(refs.length);
            for (int i = 0; i < refs.length; i++) {
                if (refs[i] != 0) {
                    refArray.add(refs[i]);
                }
            }

            try {
                mWriter.writeInstance(recordType, rfrID, rfrSize, rfrClass, refArray.size());

                for (int i = 0; i < refArray.size(); i++) {
                    mWriter.writeRef(refArray.getQuick(i));
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        

        /**
         * Update file-read progress.
         */
        @Override
        public void notifyCharsRead(long numChars) {
            mTask.update();
        }
    }


    /**
     * Computes the Adler checksum of a file.
     * 
     * @param fileName  name of file to check
     * @return the checksum of the file contents
     */
    public static long fileChecksum(String fileName) throws IOException {
        // With no task there are no progress updates.
        return fileChecksum(fileName, null, 0);
    }


    public static long fileChecksum(String fileName, TaskUpdate task, long interval) throws IOException {
        AdlerStream  as;
        byte[]      buffer;
        long        read = 0;
        long        next = interval;

        as = new AdlerStream(new FileInputStream(fileName));
        buffer = new byte[8192];

        // The loop ends when read returns 0 or -1 at end of stream.
        for (long n = as.read(buffer);
             n > 0;
             n = as.read(buffer)) {
            read += n;
            // One update per interval crossed. Example: interval 1000 and a first read of 8192
            // bytes give 8 updates, leaving next at 9000.
            while ((task != null) && (next < read)) {
                task.update();
                next += interval;
            }
        }
        
        long checksum = as.getChecksum();
        as.close();
        return checksum;
    }


    private static String getPrimArrayType(String primArrayName){
        String val = (String) sPrimMap.get(primArrayName);
        return val;
    }
}
