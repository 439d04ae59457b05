/*
 * Reads and writes a section of class metadata: an int class count at offset 0, then records that
 * each start with a type byte. A class record holds the counts of interface, method and field
 * records that follow it, in that order. The counters mInterfacesLeft, mMethodsLeft and
 * mFieldsLeft are shared by nextRecord and the inner readers, and they decide what the next byte
 * starts. The cursor lives in mSection, so each getter reports the last record read of its kind.
 * The static write methods emit the same layouts the inner readers parse, and string offsets are
 * resolved lazily through Strings_1.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ContainerOutputStream;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.IOException;
import java.io.PrintStream;

public class ClassInfo_2 extends RecordBasedSection implements ClassInfo {

    /**
     * Number of classes, taken from the section header at offset 0.
     */
    private final int mNumClasses;

    private final ReadableSection mSection;
    
    /**
     * String pool that turns the name, source and signature offsets held in the records into
     * strings. It is fetched from the factory once, at construction.
     */
    private final Strings_1 mStringData;
    
    /**
     * One reusable holder per record kind. Each readRecord overwrites its holder, so values from
     * earlier records of the same kind are lost.
     */
    private final ClassRecord mClassRecord;
    private final InterfaceRecord mInterfaceRecord;
    private final MethodRecord mMethodRecord;
    private final FieldRecord mFieldRecord;
    
    /**
     * Sub-records still unread for the current class. nextRecord decrements them and reads a class
     * record only when all three are zero.
     */
    private int mInterfacesLeft;
    private int mMethodsLeft;
    private int mFieldsLeft;

    /**
     * Kind of the last record read by nextRecord, used by dumpRecord. Array class records are
     * tagged CLASS_RECORD too.
     */
    private int mRecordType;
    
    /**
     * Type bytes that open each record. The write methods emit them and the readers assert on
     * them, so both sides must keep the same values.
     */
    private static final int ARRAY_CLASS_RECORD = 1;
    private static final int CLASS_RECORD = 2;
    private static final int INTERFACE_RECORD = 3;
    private static final int METHOD_RECORD = 4;
    private static final int FIELD_RECORD = 5;
    
    /**
     * Offset where records start, after the class count read from offset 0.
     */
    private static final long FIRST_RECORD = 4;
    
    /**
     * Reads the class count and leaves the cursor past it. With all counters at zero, the first
     * nextRecord call treats the next byte as a class record.
     */
    public ClassInfo_2(ReadableSection data, AbstractSectionFactory asf) throws SectionException {
        
        mSection = data;
        
        // The cast throws ClassCastException if the factory returns a different section type for
        // Strings_1.
        mStringData =  (Strings_1)asf.getSection(Strings_1.class);
        
        mClassRecord = new ClassRecord();
        mInterfaceRecord = new InterfaceRecord();
        mMethodRecord = new MethodRecord();
        mFieldRecord = new FieldRecord();
        
        mSection.toOffset(0);
        mNumClasses = mSection.getInt();

    }
    
    /**
     * Holder for the current class record, filled by readRecord from the cursor position. Reading
     * it also resets the sub-record counters.
     */
    private final class ClassRecord {
    
        private long mRecordOffset;
        
        private long mDrataFenID;
        private long mNameOffset;
        
        private String mName;
        
        private long mSourceOffset;
        private String mSource;
        
        private long mSuperOffset;
        private long mClassLoaderDrataFenID;
        
        private long mInstanceSize;
        
        private int mNumInterfaces;
        private int mNumMethods;
        private int mNumFields;
        
        
        /**
         * Reads a class or array class record at the cursor and primes the counters, so the
         * following nextRecord calls walk this class's interfaces, methods and fields. Any other
         * type byte is caught only when assertions are enabled. Otherwise nothing but the offset
         * is read, and the counters are reloaded from the previous class's counts.
         */
        private void readRecord() {
            
            mRecordOffset = mSection.getOffset();
            
            final byte recordType = mSection.getByte();
            
            assert (recordType == ARRAY_CLASS_RECORD || recordType == CLASS_RECORD);
            
            // Array classes carry only an ID and a name. The other fields are zeroed so the
            // previous class's values do not reach the getters, and the zero counts make the next
            // nextRecord read another class record.
            if (recordType == ARRAY_CLASS_RECORD) {
                
                mDrataFenID = mSection.getV8();
                mNameOffset = mSection.getU4();
                
                mSourceOffset = 0;
                mSuperOffset = 0;
                mClassLoaderDrataFenID = 0;
                mInstanceSize = 0;
                mNumInterfaces = 0;
                mNumMethods = 0;
                mNumFields = 0;
            }
            else if (recordType == CLASS_RECORD) {
            
                // Field order must match writeClass: a V8 ID, three U4 offsets, a V8 loader ID, a
                // V8 size, then three int counts.
                mDrataFenID = mSection.getV8();
                mNameOffset = mSection.getU4();
                mSourceOffset = mSection.getU4();
                mSuperOffset = mSection.getU4();
                mClassLoaderDrataFenID = mSection.getV8();
                mInstanceSize = mSection.getV8();
                mNumInterfaces = mSection.getInt();
                mNumMethods = mSection.getInt();
                mNumFields = mSection.getInt();
            
            }
            
            // Clears the lazy string caches so the getters resolve this record's offsets instead
            // of returning the previous class's strings.
            mName = null;
            mSource = null;
           
            // For array classes all three counters become zero here.
            mInterfacesLeft = mNumInterfaces;
            mMethodsLeft = mNumMethods;
            mFieldsLeft = mNumFields;
        }
      
    }
    
    
    /**
     * Computed as total minus static, so it walks every field record through
     * getClassStaticFieldCount. For example, 5 fields with 2 static gives 3.
     */
    public int getClassInstanceFieldCount() {
        return getClassFieldCount() - getClassStaticFieldCount();
    }

    
    public long getClassRecordOffset() {
        return mClassRecord.mRecordOffset;
    }
    
    public long getClassDrataFenID() {
        return mClassRecord.mDrataFenID;
    }
    
    /**
     * Resolves the name on the first call after each readRecord and keeps it cached until the next
     * class record is read.
     */
    public String getClassName() {
        
        if (mClassRecord.mName == null) {
            mClassRecord.mName = mStringData.getString(mClassRecord.mNameOffset);
        }
        
        return mClassRecord.mName;
        
    }
    
    public String getSourceFileName() {
        
        if (mClassRecord.mSource == null) {
            mClassRecord.mSource = mStringData.getString(mClassRecord.mSourceOffset);
        }
        
        return mClassRecord.mSource;
        
    }
    
    public long getSuperClassOffset() {
        return mClassRecord.mSuperOffset;
    }
    
    public long getClassLoaderDrataFenID() {
        return mClassRecord.mClassLoaderDrataFenID;
    }
    
    public long getClassInstanceSize() {
        return mClassRecord.mInstanceSize;
    }
    
    public int getClassInterfaceCount() {
        return mClassRecord.mNumInterfaces;
    }
    
    public int getClassMethodCount() {
        return mClassRecord.mNumMethods;
    }
    
    public int getClassFieldCount() {
        return mClassRecord.mNumFields;
    }
    
    /**
     * Jumps to a class record by its section offset and reads it. The sub-records can then be
     * walked with nextRecord or the next* methods.
     */
    public void toClassRecord(long classOffset) {
        
        // Offset 0 holds the class count, so it is rejected. Offsets from 1 up to and including
        // the section size are accepted; anything else throws RuntimeException.
        if (classOffset != 0 && classOffset <= mSection.size()) {
            
            mSection.toOffset(classOffset);
            mClassRecord.readRecord();
            
        }
        else {
           throw new RuntimeException("Invalid class offset: " + classOffset);
        }
        
    }
    
    /**
     * Reads the next interface record of the current class. When none remain it does nothing, and
     * the interface getters keep reporting the last one read.
     */
    public void nextInterface() {
        
        if (mInterfacesLeft > 0) {
            nextRecord();
        }  
    }
    
    /**
     * Skips any unread interfaces to reach the methods, then reads one method. When no methods
     * remain it stops after the skip, and the method getters keep their previous values.
     */
    public void nextMethod() {
        
        while (mInterfacesLeft > 0) {
            nextRecord();
        }
                
        if (mMethodsLeft > 0) {
            nextRecord();
        }
        
    }
    
    /**
     * Skips unread interfaces and methods, then reads one field if any remain. With 2 interfaces
     * and 1 method unread, three skipping reads happen before the field.
     */
    public void nextField() {
        
        while (mInterfacesLeft > 0) {
            nextRecord();
        }
        
        while (mMethodsLeft > 0) {
            nextRecord();
        }
        
        if (mFieldsLeft > 0) {
            nextRecord();
        }
    }
    
    private class InterfaceRecord {
        
        private long mRecordOffset;
        private long mInterfaceOffset;
        
        private void readRecord() {
            
            mRecordOffset = mSection.getOffset();
            
            final int recordType = mSection.getByte();
            
            assert(recordType == INTERFACE_RECORD);
            
            // Layout matches writeInterface: the type byte, then one U4 offset.
            mInterfaceOffset = mSection.getU4();
           
        }
    }
    
    public long getInterfaceOffset() {
        return mInterfaceRecord.mInterfaceOffset;
    }
    
    /**
     * Holder for the last method record. After the type byte it holds a V8 ID, a U4 class offset,
     * U4 name and signature offsets, then U2 start and end lines, matching writeMethod.
     */
    private class MethodRecord {
        
        private long mRecordOffset;
        
        private long mDrataFenID;
        private long mClassOffset;
        
        private long mNameOffset;
        private String mName;
        
        private long mSigOffset;
        private String mSig;
        
        private int mStartLine;
        private int mEndLine;
        
        private void readRecord() {
            
            mRecordOffset = mSection.getOffset();
            
            final int recordType = mSection.getByte();
            
            assert(recordType == METHOD_RECORD);
            
            mDrataFenID = mSection.getV8();
            mClassOffset = mSection.getU4();
            
            mNameOffset = mSection.getU4();
            mSigOffset = mSection.getU4();
            
            mStartLine = mSection.getU2();
            mEndLine = mSection.getU2();
            
            // Clears the cached strings so getMethodName and getMethodSignature resolve this
            // record's offsets.
            mName = null;
            mSig = null;
            
        }
    }
    
    public long getMethodDrataFenID() {
        return mMethodRecord.mDrataFenID;
    }
    
    public long getMethodClassOffset() {
        return mMethodRecord.mClassOffset;
    }
    
    public String getMethodName() {
       
        if (mMethodRecord.mName == null) {
            mMethodRecord.mName = mStringData.getString(mMethodRecord.mNameOffset);
        }
        
        return mMethodRecord.mName;
        
    }
    
    public String getMethodSignature() {
      
        if (mMethodRecord.mSig == null) {
            mMethodRecord.mSig = mStringData.getString(mMethodRecord.mSigOffset);
        }
        
        return mMethodRecord.mSig;
        
    }
    
    public int getMethodStartingLine() {
        return mMethodRecord.mStartLine;
    }
    
    public int getMethodEndingLine() {
        return mMethodRecord.mEndLine;
    }
    
    public long getMethodOffset() {
        return mMethodRecord.mRecordOffset;
    }
    
    /**
     * Holder for the last field record. It is laid out like a method record, except that an int of
     * flags replaces the two line numbers, matching writeField.
     */
    private class FieldRecord {
        
        /**
         * Bit tested by isStatic. Flags of 0x9 have it set and count as static; flags of 0x1 do
         * not.
         */
        private static final int ACC_STATIC = 0x8;
    
        private long mRecordOffset;
        private long mDrataFenID;
        private long mClassOffset;
        private long mNameOffset;
        private String mName;
        private long mSigOffset;
        private String mSig;
        private int mFlags;
        
        private void readRecord() {
            
            mRecordOffset = mSection.getOffset();
            
            final int recordType = mSection.getByte();
            
            assert(recordType == FIELD_RECORD);
            
            mDrataFenID = mSection.getV8();
            mClassOffset = mSection.getU4();
            
            mNameOffset = mSection.getU4();
            mSigOffset = mSection.getU4();
            
            mFlags = mSection.getInt();
            
            mName = null;
            mSig = null;
      
        }
        
        private boolean isStatic() {
            return (mFlags & ACC_STATIC) != 0;
        }
    }
    
    public long getFieldDrataFenID() {
        return mFieldRecord.mDrataFenID;
    }
    
    public long getFieldClassOffset() {
        return mFieldRecord.mClassOffset;
    }
    
    public String getFieldName() {
        
        if (mFieldRecord.mName == null) {
            mFieldRecord.mName = mStringData.getString(mFieldRecord.mNameOffset);
        }
        
        return mFieldRecord.mName;  
    }
    
    public String getFieldSignature() {
        
        if (mFieldRecord.mSig == null) {
            mFieldRecord.mSig = mStringData.getString(mFieldRecord.mSigOffset);
        }
        
        return mFieldRecord.mSig;
    }
    
    public boolean isFieldStatic() {
        return mFieldRecord.isStatic();
    }
    
    /**
     * Reads one byte at the signature offset straight from the string data and widens it to char,
     * without building or caching the full signature string.
     */
    public char getFieldSigFirstChar() {
        return (char)mStringData.getByte(mFieldRecord.mSigOffset);
    }
    
    /**
     * Counts the current class's static fields by reading all of its field records. It then
     * restores the cursor and all three counters, so the caller's walk resumes where it was. The
     * field holder and mRecordType are not restored, so if the class has fields, the field getters
     * afterwards describe its last field.
     */
    public int getClassStaticFieldCount() {
         
        final long position = mSection.getOffset();
        
        final int numFields = getClassFieldCount();
        
        final int interfaces = mInterfacesLeft;
        final int methods = mMethodsLeft;
        final int fields = mFieldsLeft;
        
        int staticFields = 0;
    
        // If a field was already consumed, the cursor is past the first field, so the class record
        // is reread to reset the counters. For example, with 3 fields and 1 read, fields is 2 and
        // the walk restarts at the class record. If only interfaces or methods were read, the
        // loops below skip the rest from where the cursor is.
        if (fields < numFields) {
            mSection.toOffset(mClassRecord.mRecordOffset);
            mClassRecord.readRecord();
        }
    
        while (mInterfacesLeft > 0) {
            nextRecord();
        }       

        while (mMethodsLeft > 0) {
            nextRecord();
        }

        // Each nextRecord here reads a field, because the loops above drained interfaces and
        // methods and mFieldsLeft now equals numFields.
        for (int i = 0; i < numFields; ++i) {
            
            nextRecord();
            
            if (isFieldStatic()) {
                ++staticFields;
            }
            
        }
        
        // Restoring the saved position and counters lets a nextRecord or next* walk already in
        // progress continue as before.
        mSection.toOffset(position);
        
        mFieldsLeft = fields;
        mInterfacesLeft = interfaces;
        mMethodsLeft = methods;
        
        return staticFields;
    }

    
    /**
     * Reports -1 instead of a count, because the header holds only the class count, not the total
     * of all record kinds.
     */
    public long getRecordCount() {
        return -1;
    }

    /**
     * Zeroing the counters makes the next nextRecord read a class record at FIRST_RECORD instead
     * of continuing the previous class's sub-records.
     */
    public void toFirstRecord() {
        
        mFieldsLeft = 0;
        mMethodsLeft = 0;
        mInterfacesLeft = 0;
        
        mSection.toOffset(FIRST_RECORD);
    }

    /**
     * True while the cursor is before the section end. It does not check that a whole record
     * remains.
     */
    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    /**
     * Reads whichever record the counters say comes next: the current class's remaining
     * interfaces, then its methods, then its fields, and otherwise a new class record. For
     * example, after a class with 1 interface, 2 methods and 0 fields, the next four calls read an
     * interface, two methods and then the next class.
     */
    public void nextRecord() {
 
        if (mInterfacesLeft > 0) {
            
            mRecordType = INTERFACE_RECORD;
            
            mInterfaceRecord.readRecord();
            --mInterfacesLeft;
        }
        else if (mMethodsLeft > 0) {
            
            mRecordType = METHOD_RECORD;
            
            mMethodRecord.readRecord();
            --mMethodsLeft;
        }
        else if (mFieldsLeft > 0) {
            
            mRecordType = FIELD_RECORD;
            
            mFieldRecord.readRecord();
            --mFieldsLeft;
        }
        else {

            // No sub-records left for the current class, so the next record is a class record.
            mRecordType = CLASS_RECORD;
            mClassRecord.readRecord();
        }

    }

    /**
     * Writes the total number of class records in the section to the container.
     * 
     * @param c The container to write to.
     * @param count The number of classes in the section.
     * @throws IOException Thrown on error.
     */
    static void writeRecordCount(ContainerOutputStream c, int count) throws IOException {
        c.putInt(count);
    }
    
    /**
     * Writes an array class record to the container.
     * 
     * @param c The container to write to.
     * @param id The DrataFen ID of the array class.
     * @param nameOffset The name offset of the array class.
     * @throws IOException Thrown on error.
     */
    static void writeArrayClass(ContainerOutputStream c, long id, long nameOffset) throws IOException {
        // Writes the type byte, then the fields in the order ClassRecord.readRecord reads them for
        // array classes.
        c.write(ARRAY_CLASS_RECORD);
        c.putV8(id);
        c.putU4(nameOffset);
    }
    
    /**
     * Writes a class record to the container.
     * 
     * @param c The container to write to.
     * @param id The DrataFen ID of the class.
     * @param nameOffset The name offset of the class.
     * @param srcOffset The source offset of the class.
     * @param superOffset The super offset of the class.
     * @param loaderID The DrataFen ID of the class's classloader.
     * @param size The instance size of the class.
     * @param numInterfaces The number of interface records that follow the class record.
     * @param numMethods The number of method records that follow the class or interface record.
     * @param numFields The number of field records that follow the class, interface, or method record.
     * @throws IOException Thrown on error.
     */
    static void writeClass(ContainerOutputStream c, long id, long nameOffset, long srcOffset, long superOffset, 
            long loaderID, long size, int numInterfaces, int numMethods, int numFields) throws IOException {
        
        // Field order must stay in step with ClassRecord.readRecord. The reader expects exactly
        // numInterfaces interface, numMethods method and numFields field records after this
        // record, in that order.
        c.write(CLASS_RECORD);
        c.putV8(id);
        c.putU4(nameOffset);
        c.putU4(srcOffset);
        c.putU4(superOffset);
        c.putV8(loaderID);
        c.putV8(size);
        c.putInt(numInterfaces);
        c.putInt(numMethods);
        c.putInt(numFields);   
    }

    /**
     * Writes an interface record to the container.
     * 
     * @param c The container to write to.
     * @param interfaceOffset The interface offset of the record.
     * @throws IOException Thrown on error.
     */
    static void writeInterface(ContainerOutputStream c, long interfaceOffset) throws IOException {
        
        c.write(INTERFACE_RECORD);
        c.putU4(interfaceOffset);
    }
    
    /**
     * Writes a method record to the container.
     * 
     * @param c The container to write to.
     * @param id The DrataFen ID of the method.
     * @param classOffset The class offset of the method.
     * @param nameOffset The name offset of the method.
     * @param sigOffset The signature offset of the method.
     * @param startLine The starting line of the method.
     * @param endLine The ending line of the method.
     * @throws IOException Thrown on error.
     */
    static void writeMethod(ContainerOutputStream c, long id, long classOffset, long nameOffset, long sigOffset, 
            int startLine, int endLine) throws IOException {
        
        // Field order must stay in step with MethodRecord.readRecord.
        c.write(METHOD_RECORD);
        c.putV8(id);
        c.putU4(classOffset);
        c.putU4(nameOffset);
        c.putU4(sigOffset);
        c.putU2(startLine);
        c.putU2(endLine);   
    }
    
    /**
     * Writes a field record to the container.
     * 
     * @param c The container to write to.
     * @param id The DrataFen ID of the field.
     * @param classOffset The class offset of the field.
     * @param nameOffset The name offset of the field.
     * @param sigOffset The signature offset of the field.
     * @param flags The flags of the field.
     * @throws IOException Thrown on error.
     */
    static void writeField(ContainerOutputStream c, long id, long classOffset, long nameOffset, long sigOffset, 
            int flags) throws IOException {

        // Field order must stay in step with FieldRecord.readRecord.
        c.write(FIELD_RECORD);
        c.putV8(id);
        c.putU4(classOffset);
        c.putU4(nameOffset);
        c.putU4(sigOffset);
        c.putInt(flags);    
    }
    
    /**
     * Prints the record last read by nextRecord. Before any nextRecord call mRecordType is 0 and
     * nothing is printed, and array classes print as class records with zeroed fields.
     */
    public void dumpRecord(PrintStream out) {
        
        switch(mRecordType) {
        
            case (CLASS_RECORD):
                dumpClass(out);
                break;
                
            case (INTERFACE_RECORD):
                dumpInterface(out);
                break;
                
            case (METHOD_RECORD):
                dumpMethod(out);
                break;
                
            case (FIELD_RECORD):
                dumpField(out);
                break;
        }
        
    }
    
    /**
     * Printing the name and source resolves them through the lazy getters, which also caches them
     * for later calls.
     */
    public void dumpClass(PrintStream out) {
    
        out.println("\nClass Record:         "  + hexString(mClassRecord.mRecordOffset));
        out.println("Class DrataFen ID:      "  + hexString(mClassRecord.mDrataFenID) + "/" + mClassRecord.mDrataFenID);
        out.println("Name offset:          "  + hexString(mClassRecord.mNameOffset));
        out.println("Name:                 "  + getClassName());
        out.println("Src offset:           "  + hexString(mClassRecord.mSourceOffset));
        out.println("Src:                  "  + getSourceFileName());
        out.println("Super offset:         "  + hexString(mClassRecord.mSuperOffset));
        out.println("ClassLoader ID:       "  + hexString(mClassRecord.mClassLoaderDrataFenID) + "/" + mClassRecord.mClassLoaderDrataFenID);
        out.println("Instance size:        "  + mClassRecord.mInstanceSize);
        out.println("Interface count:      "  + mClassRecord.mNumInterfaces);
        out.println("Method count:         "  + mClassRecord.mNumMethods);
        out.println("Field count:          "  + mClassRecord.mNumFields);       
    }
    
    public void dumpInterface(PrintStream out) {
        
        out.println("\nInterface Record: "  + hexString(mInterfaceRecord.mRecordOffset));
        out.println("Section offset:     "  + hexString(mInterfaceRecord.mInterfaceOffset));
        
    }
    
    
    public void dumpMethod(PrintStream out) {
       
        out.println("\nMethod Record:  "  + hexString(mMethodRecord.mRecordOffset));
        out.println("Class Offset:   "  + hexString(mMethodRecord.mClassOffset));
        out.println("DrataFen ID:      "  + hexString(mMethodRecord.mDrataFenID) + "/" + mMethodRecord.mDrataFenID);
        out.println("Name:           "  + getMethodName());
        out.println("Sig:            "  + getMethodSignature());
        out.println("Start:          "  + mMethodRecord.mStartLine);
        out.println("End:            "  + mMethodRecord.mEndLine);
        
    }
    
    
    public void dumpField(PrintStream out) {
       
        final String type = mFieldRecord.isStatic() ? "Static" : "Instance";
        
        out.println("\nField Record :  "  + hexString(mFieldRecord.mRecordOffset));
        out.println("Class offset:  "   + hexString(mFieldRecord.mClassOffset));
        out.println("DrataFen ID:     "   + hexString(mFieldRecord.mDrataFenID) + "/" + mFieldRecord.mDrataFenID);
        out.println("Name:          "   + getFieldName());
        out.println("Sig:           "   + getFieldSignature());
        out.println("Flags (" + type + "): " + hexString(mFieldRecord.mFlags));
        
    }
}
