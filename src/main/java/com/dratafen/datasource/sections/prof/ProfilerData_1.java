/*
 * Reads and writes a profiler data section made of a 4-byte line-timer offset and then a flat
 * stream of class records. Each class record is followed by its method records, and each method is
 * followed by one record per source line when its collected level is LINE. nextRecord walks the
 * stream as a cursor. It uses the counts left from the last class and method records to pick the
 * kind of the next record, then loads that record's fields into this object for the getters. Names
 * and signatures are stored as offsets into the Strings_1 section and are looked up only when
 * asked for. The static write methods produce the same layouts.
 */
package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.PrintStream;

public class ProfilerData_1 extends RecordBasedSection {


   /**
    * Bytes 0 to 3 hold the line timer's offset, which the constructor reads, so records start
    * right after them.
    */
   static final int FIRST_RECORD_OFFSET = 4;

   /**
    * Values for mRecordType that tell callers which group of getters holds the current record.
    */
   public static final int CLASS_RECORD = 0;
   public static final int METHOD_RECORD = 1;
   public static final int LINE_RECORD = 2;


   // used to determine what data is stored for a method
   public static final int LINE = 1;
   public static final int METHOD = 2;
   public static final int ENCAPSULATED = 3;
   public static final int NATIVE = 4;
   public static final int SIMPLE = 5;
   public static final int GROUPED = 6;


   /**
    * Per-line input to lineRecordLength and writeLines. A null element or a hasCode of 0 writes
    * only the flag byte. Calls are written only when hasCode is non-zero, times only when calls
    * are non-zero, and object counts only when hasObjs is true.
    */
   interface LineData {

      byte hasCode();


      long getNumCalls();

      long getCumulTime();

      long getSelfTime();

      boolean hasObjs();

      long getCumulObjs();

      long getSelfObjs();

   }


   private final Strings_1 mStrings;
   private final ReadableSection mSection;
   private final TimerData_1 mTimerData;
   /**
    * When true, every line record with code and calls carries two extra 8-byte object counts, so
    * readLine reads 16 more bytes for it.
    */
   private final boolean mTrackedObjects;


   // line info
   private final int mLineTimerType;
   private final String mLineTimerName;


   /**
    * Offset where the current record began, captured by nextRecord before reading;
    * getFirstLineOffset and dumpRecord use it.
    */
   private long mRecordOffset;
   private int mRecordType;

   // class data
   static final int CLASS_RECORD_LENGTH = 16;
   private long mClassDrataFenID;
   private long mClassNameOffset;
   private String mClassName;
   private long mClassSourceFileOffset;
   private String mClassSourceFile;
   /**
    * Set by each class record and counted down by nextRecord as that class's method records are
    * read; at zero, the next record read is a class.
    */
   private int mNumMethods;

   // method data
   static final int METHOD_RECORD_LENGTH = 27;
   private long mMethodDrataFenID;
   private long mMethodNameOffset;
   private String mMethodName;
   private long mMethodSigOffset;
   private long mUnknownChildID;
   private String mMethodSig;
   /**
    * Number of pairs of a type byte and a U4 checksum that follow the fixed 27-byte method record.
    */
   private int mNumChecksumRecords;
   private int mNumLines;
   private int mStartingLine;
   private byte mRequested;
   /**
    * The method's recorded level, compared against LINE through GROUPED; only LINE makes line
    * records follow the method.
    */
   private byte mCollected;
   private byte[] mChecksumTypes;
   private long[] mChecksums;

   // line data
   private boolean mLineHasCode;
   private long mNumCalls;
   private long mCumulTime;
   private long mSelfTime;
   private long mCumulObjs;
   private long mSelfObjs;



   /**
    * Needs the Strings_1 and TimerData_1 sections from the factory, and the factory must be a
    * SectionFactory to supply the object-tracking flag. The line timer's type and name are
    * resolved once here from the offset stored at position 0.
    */
   public ProfilerData_1(ReadableSection rs, AbstractSectionFactory asf) throws SectionException {

      mStrings = (Strings_1) asf.getSection(Strings_1.class);
      mTimerData = (TimerData_1) asf.getSection(TimerData_1.class);
      SectionFactory sf = (SectionFactory) asf;
      mTrackedObjects = sf.hasObjectTracking();
      mSection = rs;

      mSection.toOffset(0);
      long lineDataTimerOffset = mSection.getU4();
      mLineTimerType = mTimerData.getTimerType(lineDataTimerOffset);
      mLineTimerName = mTimerData.getTimerName( lineDataTimerOffset );

   }


   public int getRecordType() {
      return mRecordType;
   }

   /**
    * Writes the 16-byte class record in the field order readClass expects: the ID, name offset and
    * source offset as U4, then the method count as an int.
    */
   static void writeClass(WritableSection wr, long id, long nameOffset, long srcOffset, int methodCount) {

      wr.putU4(id);

      wr.putU4(nameOffset);

      wr.putU4(srcOffset);

      wr.putInt(methodCount);

   }

   /**
    * Resets the cached names so getClassName and getClassSource look them up again for the new
    * record; the method count read here drives the next method reads in nextRecord.
    */
   private void readClass() {

      mRecordType = CLASS_RECORD;

      mClassDrataFenID = mSection.getU4();
      mClassNameOffset = mSection.getU4();
      mClassName = null;
      mClassSourceFileOffset = mSection.getU4();
      mClassSourceFile = null;
      mNumMethods = mSection.getInt();

   }

   public long getClassID() {
      return mClassDrataFenID;
   }


   /**
    * Resolves the name from the strings section on the first call and caches it until the next
    * class record is read.
    */
   public String getClassName() {
      if (mClassName == null) {
         mClassName = mStrings.getString(mClassNameOffset);
      }
      return mClassName;
   }

   public String getClassSource() {
      if (mClassSourceFile == null) {
         mClassSourceFile = mStrings.getString(mClassSourceFileOffset);
      }

      return mClassSourceFile;
   }

   public int getNumMethods() {
      return mNumMethods;
   }

   /**
    * Writes the fixed 27-byte method record: four U4 values (ID, name offset, signature offset, a
    * zero child ID), a zero checksum count byte, two ints, and the requested and collected bytes.
    * Because the count is zero, no checksum pairs follow, so any line records must be written
    * straight after.
    */
   static void writeMethod(WritableSection wr, long id, long nameOffset, long sigOffset, int numLines, int startLine, byte requested, byte collected) {

      wr.putU4(id);

      wr.putU4(nameOffset);

      wr.putU4(sigOffset);

      wr.putU4(0); // unknown child ID

      wr.putByte((byte) 0);

      wr.putInt(numLines);
      wr.putInt(startLine);

      wr.putByte(requested);
      wr.putByte(collected);
   }

   /**
    * After the fixed part, reads mNumChecksumRecords pairs of a type byte and a U4 checksum, which
    * leaves the cursor on the method's first line record or on the next record.
    */
   private void readMethod() {

      mRecordType = METHOD_RECORD;

      mMethodDrataFenID = mSection.getU4();
      mMethodNameOffset = mSection.getU4();
      mMethodName = null;
      mMethodSigOffset = mSection.getU4();
      mMethodSig = null;
      mUnknownChildID = mSection.getU4();
      mNumChecksumRecords = (int) mSection.getByte();
      mNumLines = mSection.getInt();
      mStartingLine = mSection.getInt();
      mRequested = mSection.getByte();
      mCollected = mSection.getByte();

      mChecksumTypes = new byte[mNumChecksumRecords];
      mChecksums = new long[mNumChecksumRecords];

      for ( int i = 0; i < mNumChecksumRecords; i++) {
         mChecksumTypes[i] = mSection.getByte();
         mChecksums[i] = mSection.getU4();
      }

   }

   /**
    * After the method and its lines are read, mNumMethods is 0, so the cursor treats the following
    * record as a class record.
    */
   public void toMethodRecord(long offset) {
      // this is a hack
      // it sets numMethods to 1 and numLines to zero, which makes the next call to
      // nextRecord() read a method record
      mNumMethods = 1;
      mNumLines = 0;

      mRecordType = METHOD_RECORD;
      mSection.toOffset(offset);
   }


   public long getMethodID() {
      return mMethodDrataFenID;
   }

   public String getMethodName() {
      if (mMethodName == null) {
         mMethodName = mStrings.getString(mMethodNameOffset);
      }
      return mMethodName;
   }

   public String getMethodSig() {
      if (mMethodSig == null) {
         mMethodSig = mStrings.getString(mMethodSigOffset);
      }
      return mMethodSig;
   }

   public long getUnknownChildID() {
      return mUnknownChildID;
   }

   /**
    * Returns the collected byte, not the requested one.
    */
   public int getRecordingLevel() {

      return (int) mCollected;

   }

   public byte[] getChecksumTypes() {
      return mChecksumTypes;
   }

   public long[] getChecksums() {
      return mChecksums;
   }

   public int getNumLines() {
      return mNumLines;
   }

   public int getStartLine() {
      return mStartingLine;
   }

   public boolean hasLineData() {
      return (mCollected == LINE);
   }
   
   /**
    * Line records start after the 27-byte fixed method part plus 5 bytes per checksum pair. For a
    * method at offset 100 with 2 checksums, this gives 100 + 27 + 10 = 137. The result is
    * meaningful only while the current record is a method.
    */
   public long getFirstLineOffset() {
      return mRecordOffset + METHOD_RECORD_LENGTH + mNumChecksumRecords * (1 + 4);
   }


   /**
    * Gives the byte size of what writeLines writes for the same array. For three lines (null, code
    * with 0 calls, code with 5 calls and objects), the size is 1 + (1 + 8) + (1 + 8 + 16 + 16) =
    * 51.
    */
   static int lineRecordLength(LineData[] lineData) {

      int size = 0;
      // 1 flag byte per line
      for (int i = 0; i < lineData.length; i++) {
         size++;

         // data for every non-null line
         LineData line = lineData[i];
         if (line != null && line.hasCode() != 0) {
            // num calls
            size += 8;
            if (line.getNumCalls() > 0) {
               // cumul time and selftime
               size += (8 + 8);
               if (line.hasObjs() ) {
                  // cumul objs and self objs
                  size += (8 + 8);
               }

            }
         }

         
      }
      return size;
   }

   /**
    * Writes one variable-length record per element in array order; readers rely on the method's
    * line count to know how many records follow.
    */
   static void writeLines(WritableSection wr, LineData[] lines) {

      for (int i = 0; i < lines.length; i++) {
         LineData line = lines[i];

         byte hasCode = (line == null) ? 0 : line.hasCode();

         wr.putByte(hasCode);

         if (hasCode != 0) {
            long numCalls = line.getNumCalls();

            wr.putLong(numCalls);

            if (numCalls != 0) {
               wr.putLong(line.getCumulTime());
               wr.putLong(line.getSelfTime());
 
               if ( line.hasObjs() ) {
                  wr.putLong(line.getCumulObjs());
                  wr.putLong(line.getSelfObjs());
               }
            }
         }

      }
   }

   /**
    * Zeroes all line values first, so a line without code or calls reports zeros instead of the
    * previous line's numbers. Object counts depend on the section-wide tracking flag, not on each
    * line.
    */
   private void readLine() {

      mRecordType = LINE_RECORD;
      
      mSelfObjs = 0;
      mCumulObjs = 0;
      mSelfTime = 0;
      mCumulTime = 0;
      mNumCalls = 0;
      mLineHasCode = (mSection.getByte() != 0);

      if (mLineHasCode) {
         mNumCalls = mSection.getLong();
         if (mNumCalls != 0L) {
            mCumulTime = mSection.getLong();
            mSelfTime = mSection.getLong();
            if ( mTrackedObjects ) {
               mCumulObjs = mSection.getLong();
               mSelfObjs = mSection.getLong();
            }
         }
      }
   }

   /**
    * Positions the cursor on a run of numLines line records, for example using getFirstLineOffset
    * and getNumLines. Setting mCollected to LINE makes nextRecord take the line branch for exactly
    * numLines calls. After that, the leftover mNumMethods decides whether a method or a class
    * record is read next.
    */
   public void toLineRecord(long offset, int numLines) {
      // hack to allow us to use the RecordBasedSection mechanism to load individual method data

      mCollected = LINE;
      mNumLines = numLines;

      mRecordType = LINE_RECORD;
      mSection.toOffset(offset);
   }

   public boolean lineHasCode() {
      return mLineHasCode;
   }

   public long lineCalls() {
      return mNumCalls;
   }

   public long lineCumulTime() {
      return mCumulTime;
   }

   public long lineSelfTime() {
      return mSelfTime;
   }

   public long lineCumulObjs() {
      return mCumulObjs;
   }

   public long lineSelfObjs() {
      return mSelfObjs;
   }

   /**
    * Records vary in length, so the count can't be derived from the section size without reading
    * them all.
    */
   public long getRecordCount() {
      // we don't know what this is
      return -1;
   }

   public void toFirstRecord() {
      mSection.toOffset(FIRST_RECORD_OFFSET);
   }

   public boolean hasNextRecord() {
      return mSection.getOffset() < mSection.size();
   }

   /**
    * Branch order matters: the pending lines of the current method come before the class's
    * remaining methods, and those come before the next class. For example, a class with 2 methods,
    * the first collected at LINE with 3 lines, reads as class, method, line, line, line, method,
    * then class.
    */
   public void nextRecord() {
      // offset is only value that we need to keep track of

      mRecordOffset = mSection.getOffset();

      if ((mNumLines > 0) && (mCollected == LINE)) {
         mNumLines--;
         this.readLine();
      } else if (mNumMethods > 0) {
         mNumMethods--;
         this.readMethod();
      } else {
         this.readClass();
      }
   }

   /**
    * Prints only the fields of the current record kind. Line output stops early when there is no
    * code, zero calls or no object tracking, matching what readLine read.
    */
   public void dumpRecord(PrintStream out) {

      out.println("Offset: " + this.hexString(mRecordOffset));

      if (mRecordType == CLASS_RECORD) {
         out.println("\tClass ID: " + mClassDrataFenID);
         out.println("\tName (" + this.hexString(mClassNameOffset) + "): " + this.getClassName());
         out.println("\tSource (" + this.hexString(mClassSourceFileOffset) + "): " + this.getClassSource());
         out.println("\tMethod count: " + mNumMethods);
      } else if (mRecordType == METHOD_RECORD) {
         out.println("Method ID: " + mMethodDrataFenID);
         out.println("\tName (" + this.hexString(mMethodNameOffset) + "): " + this.getMethodName());
         out.println("\tSig (" + this.hexString(mMethodSigOffset) + "): " + this.getMethodSig());
         out.println("\tUnknown child ID: " + mUnknownChildID);
         out.println("\tLine count: " + mNumLines);
         out.println("\tStart line: " + mStartingLine);
         out.println("\tRequested: " + this.hexString(mRequested));
         out.println("\tCollected: " + this.hexString(mCollected));
      } else if (mRecordType == LINE_RECORD) {
         out.println("Line: " + (mLineHasCode ? "has code" : "no code"));
         if (!mLineHasCode) {
            return;
         }
         out.println("\tCalls: " + mNumCalls);
         if (mNumCalls == 0) {
            return;
         }
         out.println("\tCumul: " + mCumulTime);
         out.println("\tSelf: " + mSelfTime);
         if ( !mTrackedObjects) {
            return;
         }
         out.println("\tCumul objs: " + mCumulObjs);
         out.println("\tSelf objs: " + mSelfObjs);
      }


   }


}
