/*
 * Reads and writes the coverage data section: a 4-byte header, then a flat stream of class,
 * method, line, condition and switch records with no type tags. Static write methods emit each
 * record for the builder. The reader walks the stream one record per nextRecord call and decodes
 * the current record into fields that the getters expose until the next call overwrites them. The
 * reader infers each record's type from counters left by earlier records: a class gives its method
 * count, a method its line count and collection level, and a line its condition and switch counts.
 * Names and sources are stored as offsets into the strings section and looked up on first request.
 */
package com.dratafen.datasource.sections.cov;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class CoverageData_1 extends RecordBasedSection {
    /**
     * Skips the single int written by writeSectionHeader.
     */
    private static final int FIRST_RECORD_OFFSET = 4;

    /**
     * Record kinds reported by getRecordType; these values are never written to the stream.
     */
    public static final int CLASS = 1;
    public static final int METHOD = 2;
    public static final int LINE = 3;
    public static final int CONDITION = 4;
    public static final int SWITCH = 5;

    /**
     * Collection levels stored in a method record's collected byte; only the LINE and CONDITION
     * levels are followed by line records, see hasLineData.
     */
    public static final int METHOD_NOT_RECORDED = 0;
    public static final int METHOD_FLAG_LINE = 1;
    public static final int METHOD_FLAG_METHOD = 2;
    public static final int METHOD_FLAG_CONDITION = 3;
    public static final int METHOD_FLAG_NATIVE = 4;

    /**
     * Bits of a line record's type byte; a type of 0 marks a line without code, and that byte is
     * the whole record. For example an executable line with conditions has type 1|4 = 5.
     */
    static final int LINE_EXECUTABLE = 1;

    static final int LINE_CATCH_BLOCK = 1 << 1;

    static final int LINE_HAS_CONDITIONS = 1 << 2;

    static final int LINE_HAS_SWITCHES = 1 << 3;

    /**
     * Checksum kind tags, each stored before its checksum value in a method record.
     */
    public static final int METHOD_BYTECODE_CHECKSUM = 1;

    public static final int METHOD_LINE_CHECKSUM = 2;

    private final ReadableSection mSection;

    private final Strings_1 mStrings;

    private int mRecordType;

    private long mRecordOffset;

    private long mClassDrataFenID;

    private long mClassNameOffset;

    private String mClassName;

    private long mSrcOffset;

    private String mSrc;

    /**
     * Starts as the method count from the class record and is decremented by nextRecord as each
     * method record is read, so it equals the full count only right after the class is read.
     */
    private int mNumMethods;

    private long mMethodDrataFenID;

    private long mMethodNameOffset;

    private String mMethodName;

    private long mMethodSigOffset;

    private String mMethodSig;

    private int mNumChecksums;

    /**
     * Starts as the method's line count and is decremented as each line record is read.
     */
    private int mNumLines;

    private int mStartLine;

    /**
     * Collection level byte, compared against the METHOD_FLAG constants.
     */
    private byte mCollected;

    private boolean mMethodHit;

    private byte[] mChecksumTypes;

    private long[] mChecksums;

    private byte mLineType;

    private boolean mLineHit;

    /**
     * Conditions still to be read for the current line; nextRecord reads these before anything
     * else.
     */
    private int mNumConditions;

    private int mNumSwitches;

    private byte mConditionOpcode;

    /**
     * Bit set of COND_HIT_TRUE and COND_HIT_FALSE.
     */
    private byte mConditionHit;

    private static final byte COND_HIT_TRUE = 1;

    private static final byte COND_HIT_FALSE = 1 << 1;

    private boolean mSwitchDefaultHit;

    private int mSwitchNumCases;

    private int[] mCaseValues;

    private boolean[] mCaseHits;

    /**
     * Fetches the strings section up front so that lazy name lookups can resolve offsets later.
     */
    public CoverageData_1(ReadableSection section, AbstractSectionFactory factory) throws SectionException {
        mSection = section;
        mStrings = (Strings_1) factory.getSection(Strings_1.class);
    }

    /**
     * A class record is four 4-byte fields: id, name offset, source offset and method count. The
     * cached strings are cleared so that the getters look up the names for the new class.
     */
    private void readClass() {
        mRecordType = CLASS;
        mClassDrataFenID = mSection.getU4();
        mClassNameOffset = mSection.getU4();
        mClassName = null;
        mSrcOffset = mSection.getU4();
        mSrc = null;
        mNumMethods = mSection.getInt();
    }

    /**
     * Writes the section header, a single zero int that precedes the first record.
     */
    public static void writeSectionHeader(DataOutputStream os) {
        try {
            os.writeInt(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ids and offsets are written as their low 32 bits; the reader reads them back with getU4.
     */
    public static void writeClass(DataOutputStream os, long id, long nameOffset, long srcOffset, int numMethods) {
        try {
            os.writeInt((int) id);
            os.writeInt((int) nameOffset);
            os.writeInt((int) srcOffset);
            os.writeInt(numMethods);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getClassID() {
        return mClassDrataFenID;
    }

    /**
     * Looks up the name offset in the strings section on the first call and caches the result
     * until the next class record.
     */
    public String getClassName() {
        if (mClassName == null) {
            mClassName = mStrings.getString(mClassNameOffset);
        }
        return mClassName;
    }

    public String getClassSource() {
        if (mSrc == null) {
            mSrc = mStrings.getString(mSrcOffset);
        }
        return mSrc;
    }

    public int getNumMethods() {
        return mNumMethods;
    }

    /**
     * A method record is laid out as id, name offset and signature offset (4 bytes each), checksum
     * count (1), line count and start line (4 each), collection level and hit flag (1 each), then
     * a type byte and a 4-byte value per checksum. With two checksums that is 23 + 2*5 = 33 bytes.
     */
    private void readMethod() {
        mRecordType = METHOD;
        mMethodDrataFenID = mSection.getU4();
        mMethodNameOffset = mSection.getU4();
        mMethodName = null;
        mMethodSigOffset = mSection.getU4();
        mMethodSig = null;
        mNumChecksums = mSection.getByte();
        mNumLines = mSection.getInt();
        mStartLine = mSection.getInt();
        mCollected = mSection.getByte();
        mMethodHit = mSection.getByte() != 0;
        mChecksumTypes = new byte[mNumChecksums];
        mChecksums = new long[mNumChecksums];
        int i;
        for (i = 0; i < mChecksumTypes.length; i++) {
            mChecksumTypes[i] = mSection.getByte();
            mChecksums[i] = mSection.getU4();
        }
    }

    /**
     * checksumTypes and checksums are expected to have the same length: the count byte comes from
     * checksums, while the loop runs over checksumTypes.
     */
    public static void writeMethod(DataOutputStream os, long id, long nameOffset, long sigOffset, byte[] checksumTypes,
                                   long[] checksums, int numLines, int startLine, byte collected, boolean hit) {
        try {
            os.writeInt((int) id);
            os.writeInt((int) nameOffset);
            os.writeInt((int) sigOffset);
            os.writeByte(checksums.length); // this is the number of checksums rather than checksums type
            os.writeInt(numLines);
            os.writeInt(startLine);
            os.writeByte(collected);
            os.writeByte(hit ? 1 : 0);
            for (int i = 0; i < checksumTypes.length; i++) {
                os.writeByte((int) checksumTypes[i]);
                os.writeInt((int) checksums[i]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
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

    public boolean wasMethodHit() {
        return mMethodHit;
    }

    public int getCollectionLevel() {
        return mCollected;
    }

    public int getStartLine() {
        return mStartLine;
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

    /**
     * Decides whether line records follow this method; the writer must use the same rule, or the
     * reader loses its place in the stream.
     */
    public boolean hasLineData() {
        return (mCollected == METHOD_FLAG_LINE || mCollected == METHOD_FLAG_CONDITION);
    }

    /**
     * Only the first byte is read for a line without code. The condition and switch counts are
     * read only when their flag bits are set; otherwise they stay 0, because nextRecord reaches
     * readLine only after both counters have run down to 0.
     */
    private void readLine() {
        mRecordType = LINE;
        mLineType = mSection.getByte();
        if (mLineType == 0) {
            mLineHit = false;
            mNumSwitches = 0;
            mNumConditions = 0;
            return;
        }
        mLineHit = mSection.getByte() != 0;
        if ((mLineType & LINE_HAS_CONDITIONS) != 0) {
            mNumConditions = mSection.getInt();
        }
        if ((mLineType & LINE_HAS_SWITCHES) != 0) {
            mNumSwitches = mSection.getInt();
        }
    }

    /**
     * The counts are written only when positive, so callers must set LINE_HAS_CONDITIONS and
     * LINE_HAS_SWITCHES in lineType exactly when the matching count is above 0, because readLine
     * goes by the flags.
     */
    public static void writeLine(DataOutputStream os, byte lineType, boolean lineHit, int conditionCount, int switchCount) {
        try {
            os.writeByte(lineType);
            if (lineType != 0) {
                os.writeByte(lineHit ? 1 : 0);
                if (conditionCount > 0) {
                    os.writeInt(conditionCount);
                }
                if (switchCount > 0) {
                    os.writeInt(switchCount);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean lineHasCode() {
        return mLineType != 0;
    }

    public boolean lineInCatchBlock() {
        return (mLineType & LINE_CATCH_BLOCK) != 0;
    }

    public boolean wasLineHit() {
        return mLineHit;
    }

    public int getNumConditions() {
        return mNumConditions;
    }

    public int getNumSwitches() {
        return mNumSwitches;
    }

    private void readCondition() {
        mRecordType = CONDITION;
        mConditionOpcode = mSection.getByte();
        mConditionHit = mSection.getByte();
    }

    /**
     * Both hits set give a hit byte of 1|2 = 3; neither gives 0.
     */
    public static void writeCondition(DataOutputStream os, byte opcode, boolean trueHit, boolean falseHit) {
        try {
            os.writeByte(opcode);
            int hit = 0;
            if (trueHit) {
                hit |= COND_HIT_TRUE;
            }
            if (falseHit) {
                hit |= COND_HIT_FALSE;
            }
            os.writeByte(hit);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Masks the signed byte to the range 0..255, so a stored byte of -103 is returned as 153.
     */
    public int getOpcode() {
        return 0xff & mConditionOpcode;
    }

    public boolean wasTrueHit() {
        return (mConditionHit & COND_HIT_TRUE) != 0;
    }

    public boolean wasFalseHit() {
        return (mConditionHit & COND_HIT_FALSE) != 0;
    }

    /**
     * A switch record is a default-hit byte and a case-count int, then a 4-byte value and a hit
     * byte per case: 5 + 5n bytes in total.
     */
    private void readSwitch() {
        mRecordType = SWITCH;
        mSwitchDefaultHit = mSection.getByte() != 0;
        mSwitchNumCases = mSection.getInt();
        mCaseValues = new int[mSwitchNumCases];
        mCaseHits = new boolean[mSwitchNumCases];
        for (int i = 0; i < mSwitchNumCases; i++) {
            mCaseValues[i] = mSection.getInt();
            mCaseHits[i] = mSection.getByte() != 0;
        }
    }

    /**
     * caseHits must be at least as long as cases.
     */
    public static void writeSwitch(DataOutputStream os, boolean defaultHit, int[] cases, boolean[] caseHits) {
        try {
            os.writeByte(defaultHit ? 1 : 0);
            os.writeInt(cases.length);
            for (int i = 0; i < cases.length; i++) {
                os.writeInt(cases[i]);
                os.writeByte(caseHits[i] ? 1 : 0);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean wasSwitchDefaultHit() {
        return mSwitchDefaultHit;
    }

    public int getCaseCount() {
        return mSwitchNumCases;
    }

    public int[] getCaseValues() {
        return mCaseValues;
    }

    public boolean[] getCaseHits() {
        return mCaseHits;
    }

    public int getRecordType() {
        return mRecordType;
    }

    public long getRecordCount() {
        // Doesn't have the information for this section
        return -1;
    }

    public void toFirstRecord() {
        mSection.toOffset(FIRST_RECORD_OFFSET);
    }

    /**
     * True while unread bytes remain; the stream carries no record count.
     */
    public boolean hasNextRecord() {
        return mSection.getOffset() < mSection.size();
    }

    /**
     * Picks the type of the next record from the counters left by earlier ones, in the order the
     * builder writes them: the current line's conditions, then its switches, then the method's
     * remaining lines, then the class's remaining methods, and a new class once all of these are
     * used up. For example a method with collection level 2 has no line records, so the next
     * record is another method or a class. The start offset is saved for dumpRecord.
     */
    public void nextRecord() {
        mRecordOffset = mSection.getOffset();
        if (mNumConditions > 0) {
            mNumConditions--;
            readCondition();
        } else if (mNumSwitches > 0) {
            mNumSwitches--;
            readSwitch();
        } else if (hasLineData() && mNumLines > 0) {
            mNumLines--;
            readLine();
        } else if (mNumMethods > 0) {
            mNumMethods--;
            readMethod();
        } else {
            readClass();
        }
    }

    /**
     * Prints the current record; the counts shown are the counters as they stand, which match the
     * record only right after nextRecord has read it.
     */
    public void dumpRecord(PrintStream out) {
        out.println("Offset: " + hexString(mRecordOffset));
        if (mRecordType == CLASS) {
            out.println("Class record: " + hexString(mClassDrataFenID));
            out.println("\tname (" + hexString(mClassNameOffset) + "): " + getClassName());
            out.println("\tsource (" + hexString(mSrcOffset) + "): " + getClassSource());
            out.println("\tmethod count: " + mNumMethods);
        } else if (mRecordType == METHOD) {
            out.println("Method record: " + hexString(mMethodDrataFenID));
            out.println("\tname (" + hexString(mMethodNameOffset) + "): " + getMethodName());
            out.println("\tsig (" + hexString(mMethodSigOffset) + "): " + getMethodSig());
            out.println("\tline count: " + mNumLines);
            out.println("\tstart line: " + mStartLine);
            for (int i = 0; i < mNumChecksums; i++) {
                out.println("\tchecksum[" + i + "]: " + mChecksumTypes[i] + " " + hexString(mChecksums[i]));
            }
            String data;
            switch (mCollected) {
                case METHOD_FLAG_LINE:
                    data = "line";
                    break;
                case METHOD_FLAG_METHOD:
                    data = "method";
                    break;
                case METHOD_FLAG_CONDITION:
                    data = "condition";
                    break;
                case METHOD_FLAG_NATIVE:
                    data = "native";
                    break;
                default:
                    data = "unknown";
            }
            out.println("\tCollected data (" + mCollected + "): " + data);
            out.println("\thit: " + mMethodHit);
        } else if (mRecordType == LINE) {
            out.println("Line record: " + (mLineType != 0 ? "has code" : "no code"));
            if (mLineType == 0) {
                return;
            }
            out.println("\thit: " + mLineHit);
            out.println("\tconditions: " + mNumConditions);
            out.println("\tswitches: " + mNumSwitches);
        } else if (mRecordType == CONDITION) {
            out.println("Condition record - opcode: " + hexString(mConditionOpcode));
            out.println("\thit: " + mConditionHit);
        } else if (mRecordType == SWITCH) {
            out.println("Switch record - num cases: " + mSwitchNumCases);
            for (int i = 0; i < mSwitchNumCases; i++) {
                out.println("\tcase " + mCaseValues[i] + ": " + mCaseHits[i]);
            }
            out.println("\tdefault hit: " + mSwitchDefaultHit);
        }
    }

}
