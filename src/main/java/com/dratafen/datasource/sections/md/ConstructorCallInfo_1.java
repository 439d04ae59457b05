/*
 * Reads a section of variable-length records, one per class, each listing the class's constructors
 * and, for each constructor, the constructor calls it makes along with a flag byte. nextRecord
 * parses a whole record at the cursor and resolves all of its string offsets through Strings_1 at
 * once. It replaces the class name, loader ID and ConstructorRecord array that the getters return.
 * Records are read in sequence from offset 0, and hasNextRecord compares the cursor with the
 * section size.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

public class ConstructorCallInfo_1 extends RecordBasedSection {

    /**
     * One call made from a constructor: the called class name, its signature and a flag byte. The
     * fields are set only by the constructor.
     */
    public static class ConstructorCallRecord {
    
        public static final int POSSIBLE_NEW = 1;
        
        private String mCalledClassName;
        private String mCalledSignature;
        private byte mFlags;
        
        private ConstructorCallRecord(String className, String signature, byte flags) {
            
            mCalledClassName = className;
            mCalledSignature = signature;
            mFlags = flags;
            
        }
        
        public String getClassName() {
            return mCalledClassName;
        }
        
        public String getSignature() {
            return mCalledSignature;
        }
        
        public byte getFlags() {
            return mFlags;
        }   
        
    }
    
    /**
     * One constructor's signature with the calls it makes. getCalls returns the stored array
     * itself.
     */
    public static class ConstructorRecord {
    
        private String mSignature;
        private ConstructorCallRecord[] mCalls;
        
        private ConstructorRecord(String signature, ConstructorCallRecord[] calls) {
            
            mSignature = signature;
            mCalls = calls;
            
        }
        
        public String getSignature() {
            return mSignature;
        }
        
        public ConstructorCallRecord[] getCalls() {
            return mCalls;
        }
        
    }
    
    private static final int FIRST_RECORD = 0;
    
    /**
     * The shown reader finds no stored record count, and records vary in length, so -1 is
     * reported.
     */
    private final long mNumRecords = -1 ;
    
    private final ReadableSection mSection;
    private final Strings_1 mStrings;
    
    private long mPosition;
    private String mClassName;
    private long mLoaderID;
    private ConstructorRecord[] mCtorRecords;
    
    public ConstructorCallInfo_1(ReadableSection rs, AbstractSectionFactory asf) throws SectionException {
        
        mSection = rs;
        // Needs the concrete SectionFactory; any other AbstractSectionFactory subtype makes this
        // cast throw ClassCastException.
        mStrings = (Strings_1)((SectionFactory)asf).getSection(Strings_1.class);
        
        mSection.toOffset(FIRST_RECORD);
    }
    
    public long getRecordCount() {
        return mNumRecords;
    }

    public void toFirstRecord() {
        mSection.toOffset(FIRST_RECORD);
    }

    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    public void nextRecord() {
        readClassRecord();
    }
 
    public long getPosition() {
        return mPosition;
    }
   
    public String getClassName() {
        return mClassName;
    }
    
    public long getClassLoaderID() {
        return mLoaderID;
    }
    
    public ConstructorRecord[] getConstructorRecords() {
        return mCtorRecords;
    }
    
    /**
     * Prints only the header fields; the constructor and call entries are left out.
     */
    public void dumpRecord(PrintStream out) {
        
        out.println("Position:        " + hexString(mPosition));
        out.println("Loader DrataFenID: " + hexString(mLoaderID));
        out.println("Class name:      " + mClassName);
        
    }
     
    /**
     * Layout: a V8 loader ID, a U4 class name offset and a U2 constructor count. Each constructor
     * then has a U4 signature offset and a U2 call count, and each call has a U4 class offset, a
     * U4 signature offset and a flag byte. A count of 0 yields an empty array, not null. Before
     * the first read the getters return null or 0.
     */
    private void readClassRecord() {
        
        mPosition = mSection.getOffset();
        
        mLoaderID = mSection.getV8();
        mClassName = mStrings.getString(mSection.getU4());
        
        final int numCtors = mSection.getU2();
        mCtorRecords = new ConstructorRecord[numCtors];
        
        for (int i = 0; i < numCtors; ++i) {
        
            final String ctorSig = mStrings.getString(mSection.getU4());
            final int numCalls = mSection.getU2();
            
            ConstructorCallRecord[] calls = new ConstructorCallRecord[numCalls];
            
            for (int j = 0; j < numCalls; ++j) {
                
                final String calledClass = mStrings.getString(mSection.getU4());   
                final String calledSig = mStrings.getString(mSection.getU4());
                final byte flags = mSection.getByte();
                
                calls[j] = new ConstructorCallRecord(calledClass, calledSig, flags);
                
            }
            
            mCtorRecords[i] = new ConstructorRecord(ctorSig, calls);
            
        }
    }
}
