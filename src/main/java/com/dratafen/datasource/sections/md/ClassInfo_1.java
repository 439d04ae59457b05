/*
 * Reads a section made of a 4-byte header and then class records, each followed directly by its
 * interface, method and field records, and exposes the current record of each kind through
 * getters. All four inner record readers share the cursor in the ReadableSection and parse from
 * wherever it stands. Callers either walk every record in file order with toFirstRecord,
 * hasNextRecord and nextRecord, or jump to one class with toClassRecord and then call
 * nextInterface, nextMethod and nextField in that group order. Names and signatures are stored as
 * offsets into the Strings_1 section and resolved only when asked for.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

public class ClassInfo_1 extends RecordBasedSection implements
        ClassInfo {
    /**
     * Holds the read cursor that every readRecord call advances; seeking it elsewhere changes what
     * the next read returns.
     */
    private ReadableSection mSection;
    /**
     * String section that turns the stored name and signature offsets into text.
     */
    private Strings_1 mStringData = null;



    private ClassRecord mClassRecord;
    private InterfaceRecord mInterfaceRecord;
    private MethodRecord mMethodRecord;
    private FieldRecord mFieldRecord;

    /**
     * Sub-records of the current class still unread. nextRecord uses them to decide whether the
     * next bytes are an interface, method, field or new class record, and a counter still equal to
     * its full count tells nextInterface, nextMethod or nextField to seek to the start of its
     * group.
     */
    private int mInterfacesLeft;
    private int mMethodsLeft;
    private int mFieldsLeft;

    /**
     * Kind of the record read last, used by dumpRecord; it is 0 until something is read, and
     * dumpRecord then prints nothing.
     */
    private int mRecordType;
    private static final int CLASS_RECORD = 1;
    private static final int INTERFACE_RECORD = 2;
    private static final int METHOD_RECORD = 3;
    private static final int FIELD_RECORD = 4;

    private static final int CLASS_DRATAFEN_ID_OFFSET = 0;
    /**
     * Instance fields rather than constants because the constructor sets them from the ID width.
     */
    private final int CLASS_RECORD_LENGTH;
    private final int INTERFACE_RECORD_LENGTH;
    private final int METHOD_RECORD_LENGTH;
    private final int FIELD_RECORD_LENGTH;
    private final int CLASS_INSTANCE_SIZE_OFFSET;
    private final int CLASS_INTERFACE_COUNT_OFFSET;
    private final int CLASS_STATIC_FIELD_OFFSET;
    private final int CLASS_INSTANCE_FIELD_OFFSET;
    /**
     * Records start after the 4-byte int the constructor reads at offset 0.
     */
    private static final long FIRST_RECORD = 4;

    public ClassInfo_1(ReadableSection data, AbstractSectionFactory asf)
            throws SectionException {
        // Here we want to read the global header

        mSection = data;
        // Requires the factory to return a Strings_1 for this key, or the cast throws.
        mStringData = (Strings_1) asf.getSection(Strings_1.class);

        // The factory must also be a SectionFactory for this cast to succeed.
        boolean useLongIDs = ((SectionFactory)asf).hasWideIDs();

        // Record lengths and offsets depend on whether wide IDs are in use.

        INTERFACE_RECORD_LENGTH = useLongIDs ?  4 : 4;
        // With narrow IDs a class record holds ID 4 + three u4 offsets 12 + loader ID 4 = 20 bytes
        // before the instance size, then five ints of 20 bytes, giving 40; the two IDs add 8 bytes
        // in wide mode, giving 48 and moving the instance size to 28.
        CLASS_RECORD_LENGTH     = useLongIDs ? 48 : 40;
        // A method record is ID plus three u4 offsets plus two u2 lines: 4 + 12 + 4 = 20, or 24
        // with wide IDs; a field record has no line numbers, giving 16 or 20.
        METHOD_RECORD_LENGTH    = useLongIDs ? 24 : 20;
        FIELD_RECORD_LENGTH     = useLongIDs ? 20 : 16;

        CLASS_INSTANCE_SIZE_OFFSET    = useLongIDs ? 28 : 20;
        CLASS_INTERFACE_COUNT_OFFSET  = useLongIDs ? 32 : 24;
        CLASS_STATIC_FIELD_OFFSET     = useLongIDs ? 40 : 32;
        CLASS_INSTANCE_FIELD_OFFSET   = useLongIDs ? 44 : 36;

        // getID reads whichever width is set here, so this must happen before any record is
        // parsed.
        if (useLongIDs)
        {
            mSection.setLongIDSize();
        }
        else
        {
            mSection.setU4IDSize();
        }

        mClassRecord = new ClassRecord();
        mInterfaceRecord = new InterfaceRecord();
        mMethodRecord = new MethodRecord();
        mFieldRecord = new FieldRecord();
        // Reads and discards the leading int so the cursor sits at FIRST_RECORD.
        mSection.toOffset(0);
        mSection.getInt();
    }

    /**
     * Parses a class record at the cursor and, as a side effect, reloads the outer counters of
     * pending sub-records.
     */
    private final class ClassRecord {
        private static final int SMALL_CLASS_RECORD_LENGTH = 40;
        private static final int BIG_CLASS_RECORD_LENGTH = 48;

        private static final int SMALL_INSTANCE_SIZE_OFFSET = 20;
        private static final int SMALL_INTERFACE_COUNT_OFFSET = 24;
        private static final int SMALL_STATIC_FIELD_OFFSET = 32;
        private static final int SMALL_INSTANCE_FIELD_OFFSET = 36;

        private static final int BIG_INSTANCE_SIZE_OFFSET = 28;
        private static final int BIG_INTERFACE_COUNT_OFFSET = 32;
        private static final int BIG_STATIC_FIELD_OFFSET = 40;
        private static final int BIG_INSTANCE_FIELD_OFFSET = 44;

        private long mRecordOffset;
        private long mDrataFenID;

        private long mNameOffset;
        private String mName;
        private long mSourceOffset;
        private String mSource;

        private long mSuperOffset;
        private long mClassLoaderDrataFenID;

        private int mInstanceSize;
        private int mNumInterfaces;
        private int mNumMethods;
        private int mNumStaticFields;
        private int mNumInstanceFields;

        private ClassRecord() {
        }

        private void readRecord() {
            // Kept so nextInterface, nextMethod and nextField can compute where their group
            // starts.
            mRecordOffset = mSection.getOffset();
            mDrataFenID = mSection.getID();

            mNameOffset = mSection.getU4();
            mSourceOffset = mSection.getU4();

            
            mSuperOffset = mSection.getU4();
            mClassLoaderDrataFenID = mSection.getID();

            mInstanceSize = mSection.getInt();
            mNumInterfaces = mSection.getInt();
            mNumMethods = mSection.getInt();
            mNumStaticFields = mSection.getInt();
            mNumInstanceFields = mSection.getInt();

            // Drops the cached strings so the getters resolve the new record's offsets.
            mName = null;
            mSource = null;

            // Set up interface, method, and field counters
            mInterfacesLeft = mNumInterfaces;
            mMethodsLeft = mNumMethods;
            // Static and instance fields form one run, statics first.
            mFieldsLeft = mNumStaticFields + mNumInstanceFields;
        }
    }

    // ClassInfo methods:
    public long getClassRecordOffset() {
        return mClassRecord.mRecordOffset;
    }

    public long getClassDrataFenID() {
        return mClassRecord.mDrataFenID;
    }

    /**
     * Looks the name up on first call and caches it until the next class record is read.
     */
    public String getClassName() {
        if (mClassRecord.mName == null) {
            mClassRecord.mName = mStringData
                    .getString(mClassRecord.mNameOffset);
        }
        return mClassRecord.mName;
    }

    public String getSourceFileName() {
        if (mClassRecord.mSource == null) {
            mClassRecord.mSource = mStringData
                    .getString(mClassRecord.mSourceOffset);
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
        return getClassStaticFieldCount() + getClassInstanceFieldCount();
    }

    public int getClassStaticFieldCount() {
        return mClassRecord.mNumStaticFields;
    }

    public int getClassInstanceFieldCount() {
        return mClassRecord.mNumInstanceFields;
    }

    /**
     * Loads the class record at an absolute offset; 0 and offsets past the section size throw a
     * RuntimeException. Afterwards the class's sub-records can be visited with nextInterface,
     * nextMethod and nextField.
     */
    public void toClassRecord(long classOffset) {
        if (classOffset == 0L || classOffset > mSection.size()) {
            throw new RuntimeException("Invalid class offset: " + classOffset);
        }
        mSection.toOffset(classOffset);
        mClassRecord.readRecord();
    }

    /**
     * InterfaceRecords
     */

    private class InterfaceRecord
    {
        private static final int RECORD_LENGTH = 4;
        private long mRecordOffset;
        private long mInterfaceOffset;

        private InterfaceRecord() {
        }

        private void readRecord() {
            mRecordOffset = mSection.getOffset();
            mInterfaceOffset = mSection.getU4();
        }
    }

    public long getInterfaceOffset() {
        return mInterfaceRecord.mInterfaceOffset;
    }
    /**
     * On the first call after a class record is read, the counter still equals the count, so the
     * cursor seeks to the byte after the class record; later calls read on from there. With zero
     * interfaces the seek happens and then the exception is thrown.
     */
    public void nextInterface() {
        if (mInterfacesLeft == mClassRecord.mNumInterfaces)
        {
            // goto interfaces
            long position = mClassRecord.mRecordOffset + CLASS_RECORD_LENGTH;
            mSection.toOffset(position);
        }

        if (mInterfacesLeft == 0) {
            throw new RuntimeException("No interfaces left for class: " + mClassRecord.mRecordOffset);
        }

        mRecordType = INTERFACE_RECORD;
        mInterfaceRecord.readRecord();
        mInterfacesLeft--;
    }


    /**
     * MethodRecords
     */
    private class MethodRecord {
        private static final int BIG_METHOD_RECORD_LENGTH = 24;
        private static final int SMALL_METHOD_RECORD_LENGTH = 20;

        private long mRecordOffset;
        private long mDrataFenID;
        private long mClassOffset;
        private long mNameOffset;
        private String mName;
        private long mSigOffset;
        private String mSig;
        private int mStartLine;
        private int mEndLine;

        private MethodRecord() {
        }

        private void readRecord() {
            mRecordOffset = mSection.getOffset();
            mDrataFenID = mSection.getID();
            mClassOffset = mSection.getU4();
            mNameOffset = mSection.getU4();
            mSigOffset = mSection.getU4();
            mStartLine = mSection.getU2();
            mEndLine = mSection.getU2();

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
            mMethodRecord.mName = mStringData
                    .getString(mMethodRecord.mNameOffset);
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

    public long getMethodOffset()
    {
        return mMethodRecord.mRecordOffset;
    }

    /**
     * Zeroing the interface counter makes a later nextRecord skip unread interfaces. Example with
     * narrow IDs: a class at 100 with 2 interfaces puts the first method at 100 + 40 + 2 * 4 =
     * 148.
     */
    public void nextMethod() {
        // reset interfaces if needed.
        mInterfacesLeft = 0;
        if (mMethodsLeft == mClassRecord.mNumMethods)
        {
            // goto methods
            long position = mClassRecord.mRecordOffset + CLASS_RECORD_LENGTH
                            + (mClassRecord.mNumInterfaces * INTERFACE_RECORD_LENGTH);
            mSection.toOffset(position);
        }

        if (mMethodsLeft == 0) {
            throw new RuntimeException("No methods left for class: " + mMethodRecord.mClassOffset);
        }

        mRecordType = METHOD_RECORD;
        mMethodRecord.readRecord();
        mMethodsLeft--;
    }


    /**
     * FieldRecords
     */
    private class FieldRecord {
        private static final int BIG_FIELD_RECORD_LENGTH = 20;
        private static final int SMALL_FIELD_RECORD_LENGTH = 16;
        private long mRecordOffset;
        private long mDrataFenID;
        private long mClassOffset;
        private long mNameOffset;
        private String mName;
        private long mSigOffset;
        private String mSig;
        private boolean mIsStatic;

        private FieldRecord() {
        }

        private void readRecord() {
            mRecordOffset = mSection.getOffset();
            mDrataFenID = mSection.getID();
            
            mClassOffset = mSection.getU4();
            mNameOffset = mSection.getU4();            
            mSigOffset = mSection.getU4();            

            mName = null;
            mSig = null;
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
            mFieldRecord.mName = mStringData
                    .getString(mFieldRecord.mNameOffset);
        }
        return mFieldRecord.mName;
    }

    public String getFieldSignature() {
        if (mFieldRecord.mSig == null) {
            mFieldRecord.mSig = mStringData.getString(mFieldRecord.mSigOffset);
        }
        return mFieldRecord.mSig;
    }

    /**
     * Derived from the record's place in the field run by nextField or nextRecord, not read from
     * the record bytes.
     */
    public boolean isFieldStatic() {
        return mFieldRecord.mIsStatic;
    }

    // Returns first char of the field signature from StringData
    public char getFieldSigFirstChar() {
       // Reads one byte at the signature offset rather than resolving the whole string through
       // getString.
       return (char) mStringData.getByte(mFieldRecord.mSigOffset);
    }

    /**
     * Zeroing the interface and method counters makes a later nextRecord continue with fields.
     * Example with narrow IDs: a class at 100 with 2 interfaces and 3 methods puts the first field
     * at 100 + 40 + 8 + 60 = 208.
     */
    public void nextField() {
        // reset interfaces and methods if needed.
        mInterfacesLeft = 0;
        mMethodsLeft = 0;
        
        if (mFieldsLeft == (mClassRecord.mNumInstanceFields + mClassRecord.mNumStaticFields))
        {
            // goto fields
            long position = mClassRecord.mRecordOffset + CLASS_RECORD_LENGTH
                    + (mClassRecord.mNumInterfaces * INTERFACE_RECORD_LENGTH)
                    + (mClassRecord.mNumMethods * METHOD_RECORD_LENGTH);
            mFieldRecord.mIsStatic = true;  // Static fields go first
            mSection.toOffset(position);
        }

        if (mFieldsLeft == 0) {
            throw new RuntimeException("No fields left for class: " + mFieldRecord.mClassOffset);
        }

        // Example: 2 static and 3 instance fields start with 5 left; the first two reads are
        // static, and once 3 remain the flag turns false for the rest.
        if (mFieldsLeft == mClassRecord.mNumInstanceFields) {
            mFieldRecord.mIsStatic = false;  // Instance variables go last
        }

        mRecordType = FIELD_RECORD;
        mFieldRecord.readRecord();
        mFieldsLeft--;
    }


    public long getRecordCount()
    {
        return -1;
    }

    /**
     * Zeroing the counters makes nextRecord treat the bytes at FIRST_RECORD as a class record.
     */
    public void toFirstRecord()
    {
        clearFieldsLeft();
        mSection.toOffset(FIRST_RECORD);
    }

    /**
     * Compares only the cursor with the section size, so it depends on each record having been
     * read whole and the cursor resting on a record boundary.
     */
    public boolean hasNextRecord()
    {
        return mSection.getOffset() < mSection.size();
    }

    /**
     * Returns records in file order: pending interfaces, then methods, then fields of the current
     * class, and a new class record only when all three counters are zero, which reloads them.
     * nextMethod and nextField can be mixed in because they zero the counters of earlier groups.
     */
    public void nextRecord()
    {
     	// See if we have any outstanding interfaces, methods, or fields first
        if (mInterfacesLeft > 0)
        {
	        mRecordType = INTERFACE_RECORD;
        	mInterfaceRecord.readRecord();
        	mInterfacesLeft--;
        } else if (mMethodsLeft > 0)
        {
	        mRecordType = METHOD_RECORD;
        	mMethodRecord.readRecord();
        	mMethodsLeft--;
        } else if (mFieldsLeft > 0)
        {
		 	// Set the static bit
 	        if ((mClassRecord.mNumInstanceFields + mClassRecord.mNumStaticFields) == mFieldsLeft)
        	{
            	mFieldRecord.mIsStatic = true;  // Static fields go first
        	}

        	if (mFieldsLeft == mClassRecord.mNumInstanceFields)
        	{
            	mFieldRecord.mIsStatic = false;  // Instance variables go last
            }

	        mRecordType = FIELD_RECORD;
        	mFieldRecord.readRecord();
        	mFieldsLeft--;
        } else  // Otherwise read the next record
        {
		 	mRecordType = CLASS_RECORD;
        	mClassRecord.readRecord();
        }
    }

    /**
     * Dispatches on mRecordType, which nextRecord and the next* methods set.
     */
    public void dumpRecord(PrintStream out)
    {
        switch (mRecordType)
        {
            case CLASS_RECORD:
                dumpClass(out);
                break;

            case INTERFACE_RECORD:
                dumpInterface(out);
                break;

            case METHOD_RECORD:
                dumpMethod(out);
                break;

            case FIELD_RECORD:
                dumpField(out);
                break;

            default:
                break;
        }
    }

    private void clearFieldsLeft()
    {
        mFieldsLeft = 0;
        mMethodsLeft = 0;
        mInterfacesLeft = 0;
    }

    /**
     * Calling getClassName and getSourceFileName fills the class record's string cache as a side
     * effect.
     */
    public void dumpClass(PrintStream out)
    {
        out.println("\nClass Record:         " + hexString(mClassRecord.mRecordOffset));
        out.println("Class DrataFen ID:      " + hexString(mClassRecord.mDrataFenID) + "/" + mClassRecord.mDrataFenID);
        out.println("Name offset:          " + hexString(mClassRecord.mNameOffset));
        out.println("Name:                 " + this.getClassName());
        out.println("Src offset:           " + hexString(mClassRecord.mSourceOffset));
        out.println("Src:                  " + this.getSourceFileName());
        out.println("Super offset:         " + hexString(mClassRecord.mSuperOffset));
        out.println("ClassLoader ID:       " + hexString(mClassRecord.mClassLoaderDrataFenID) + "/" + mClassRecord.mClassLoaderDrataFenID);
        out.println("Instance size:        " + mClassRecord.mInstanceSize);
        out.println("Interface count:      " + mClassRecord.mNumInterfaces);
        out.println("Method count:         " + mClassRecord.mNumMethods);
        out.println("Static field count:   " + mClassRecord.mNumStaticFields);
        out.println("Instance field count: " + mClassRecord.mNumInstanceFields);
    }

    public void dumpInterface(PrintStream out)
    {
        out.println("\nInterface Record: " + hexString(mInterfaceRecord.mRecordOffset));
        out.println("Section offset:     " + hexString(mInterfaceRecord.mInterfaceOffset));
    }

    public void dumpMethod(PrintStream out)
    {
        out.println("\nMethod Record:  " + hexString(mMethodRecord.mRecordOffset));
        out.println("Class Offset:   " + hexString(mMethodRecord.mClassOffset));
        out.println("DrataFen ID:      " + hexString(mMethodRecord.mDrataFenID) + "/" + mMethodRecord.mDrataFenID);
        out.println("Name:           " + this.getMethodName());
        out.println("Sig:            " + this.getMethodSignature());
        out.println("Start:          " + mMethodRecord.mStartLine);
        out.println("End:            " + mMethodRecord.mEndLine);
    }

    public void dumpField(PrintStream out)
    {
        // The label follows mIsStatic as set when this field was reached.
        String type = (mFieldRecord.mIsStatic) ? "Static" : "Instance";
        out.println("\nField Record (" + type + "):  " + hexString(mFieldRecord.mRecordOffset));
        out.println("Class offset:  " + hexString(mFieldRecord.mClassOffset));
        out.println("DrataFen ID:     " + mFieldRecord.mDrataFenID + "/" + mFieldRecord.mDrataFenID);
        out.println("Name:          " + this.getFieldName());
        out.println("Sig:           " + this.getFieldSignature());
    }
}
