/*
 * Reads a legacy profiler snapshot and re-encodes its data as the byte sections written by the
 * writer methods. The constructor picks out the symbol table, line data, call tree and execution
 * log sections. It then folds the symbol and line records into a ProfilerData model whose
 * StringMap gives each name a byte offset. Each getXSize and writeX pair reports one section's
 * byte length and then fills a WritableSection from offset 0. writeThreadData also records where
 * each thread's record starts, in mThreadMap. finishWithFile closes the reader that the sections
 * came from.
 */
package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotFileReader;
import com.dratafen.datasource.legacy.generic.ClassDefRecord;
import com.dratafen.datasource.legacy.generic.ExecutionLogSection;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.MethodDefRecord;
import com.dratafen.datasource.legacy.generic.MethodLineRecord;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;
import com.dratafen.datasource.legacy.generic.SymbolTableSection;
import com.dratafen.datasource.legacy.prof.CctNodeRecord;
import com.dratafen.datasource.legacy.prof.CctNodeSection;
import com.dratafen.datasource.legacy.prof.CctSummaryRecord;
import com.dratafen.datasource.legacy.prof.JPProfilerSnapshot;
import com.dratafen.datasource.legacy.prof.ProfilerLineDataRecord;
import com.dratafen.datasource.legacy.prof.ProfilerLineDataSection;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntLongHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TObjectLongHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class ProfSnapshotImporter {
    /**
     * Keys read from the execution log properties: the option keys hold true or false text, and
     * the time keys hold decimal numbers parsed with Long.parseLong.
     */
    private static final String PROPERTY_DRATAFEN_VERSION = "dratafen.general.version";
    private static final String PROPERTY_PROGRAM_NAME = "dratafen.general.program";
    private static final String PROPERTY_SNAPSHOT_TIME = "dratafen.general.snapshot_time";
    private static final String PROPERTY_START_TIME = "dratafen.general.start_time";
    private static final String PROPERTY_TRACK_OBJECTS = "dratafen.actual.option.-jp_track_objects";
    private static final String PROPERTY_DETECT_DEADLOCKS = "dratafen.actual.option.-jp_detect_deadlocks";
    private static final String PROPERTY_MEASUREMENT = "dratafen.actual.option.-jp_measurement";

    /**
     * The symbol table and line data references are set to null once buildProfilerData has copied
     * them, while mCCTNodes is kept because getCCTSize and writeCCT read its records later.
     */
    private CctNodeSection mCCTNodes;
    private ProfilerLineDataSection mLineData;
    private Properties mExecLog;
    private SymbolTableSection mSymbolTable;
    private ProfilerData mProfilerData;
    private final SnapshotFileReader mFileReader;

    public ProfSnapshotImporter(String fileName) throws SnapshotException, IOException {
        mFileReader = new SnapshotFileReader(fileName);
        JPProfilerSnapshot snapshot = new JPProfilerSnapshot(mFileReader);
        // getSections must run first because buildProfilerData iterates the sections it stores,
        // and because adding line data calls hasObjectTracking, which reads the execution log
        // properties.
        getSections(snapshot);
        buildProfilerData();
    }

    public void finishWithFile() throws SnapshotException, IOException {
        mFileReader.close();
    }
    

    private void getSections(JPProfilerSnapshot snapshot) throws SnapshotException, IOException {

        // locate and save each of the sections we're interested in
        Iterator sections = snapshot.getSections();
        while (sections.hasNext()) {
            GenericSnapshotSection section = (GenericSnapshotSection) sections.next();
            SnapshotSectionHeader sectionHeader = section.getSectionHeader();
            sectionHeader.getSectionName();
            sectionHeader.getVersion();
            sectionHeader.getType();
            // Sections are chosen by type number: 1 symbol table, 2 line data, 3 call tree nodes,
            // 26 execution log, and 4 and 18 are skipped; any other type throws with the section
            // name and type. If a type repeats, the later section replaces the earlier one.
            switch (sectionHeader.getType()) {
                case 1:
                    mSymbolTable = (SymbolTableSection) section;
                    break;
                case 2:
                    mLineData = (ProfilerLineDataSection) section;
                    break;
                case 3:
                    mCCTNodes = (CctNodeSection) section;
                    break;
                case 4:
                case 18:
                    break;
                case 26:
                    ExecutionLogSection log = (ExecutionLogSection) section;
                    processExecutionLog(log);
                    break;
                default:
                    String msg = "Unexpected NAME/TYPE: " + sectionHeader.getSectionName() + "/" + sectionHeader.getType();
                    throw new RuntimeException(msg);
            }
        }
        // Line data and the execution log are optional at this point, but a snapshot without a
        // call tree or a symbol table is rejected.
        if (mCCTNodes == null || mSymbolTable == null) {
            throw new SnapshotException("Incomplete profiler data found in snapshot.");
        }
    }

    /**
     * Copies the records into mProfilerData in file order, so a class definition must come before
     * its methods and a method definition before its line record. Otherwise the map lookups in
     * ProfilerData.add return null. Record kinds other than these three are ignored.
     */
    private void buildProfilerData() throws SnapshotException, IOException {
        mProfilerData = new ProfilerData();

        Iterator iter = mSymbolTable.getRecords();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof ClassDefRecord) {
                ClassDefRecord r = (ClassDefRecord) o;
                mProfilerData.add(r);
            } else if (o instanceof MethodDefRecord) {
                MethodDefRecord r = (MethodDefRecord) o;
                mProfilerData.add(r);
            } else if (o instanceof MethodLineRecord) {
                MethodLineRecord r = (MethodLineRecord) o;
                mProfilerData.add(r);
            }
        }
        mSymbolTable = null;

        // When there is no line data section, every method keeps a null line array and is later
        // written with the not-collected flag 0x2.
        if (mLineData != null) {
            iter = mLineData.getRecords();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof ProfilerLineDataRecord) {
                    ProfilerLineDataRecord ld = (ProfilerLineDataRecord) o;
                    mProfilerData.add(ld);
                }
            }
            mLineData = null;
        }
    }

    private void processExecutionLog(ExecutionLogSection log) throws SnapshotException, IOException {
        mExecLog = log.getProperties();
    }

    /**
     * True only when the option text equals true ignoring case; a missing key falls back to
     * "false".
     */
    public boolean hasObjectTracking() {
        return mExecLog.getProperty(PROPERTY_TRACK_OBJECTS, "false").equalsIgnoreCase("true");
    }

    public boolean hasDeadlockDetection() {
        return mExecLog.getProperty(PROPERTY_DETECT_DEADLOCKS, "false").equalsIgnoreCase("true");
    }

    /**
     * A missing key gives null here, and Long.parseLong then throws NumberFormatException.
     */
    public long getStartTime() {
        String time = mExecLog.getProperty(PROPERTY_START_TIME);
        return Long.parseLong(time);
    }

    public long getSnapshotTime() {
        String time = mExecLog.getProperty(PROPERTY_SNAPSHOT_TIME);
        return Long.parseLong(time);
    }

    public String getProgramName() {
        return mExecLog.getProperty(PROPERTY_PROGRAM_NAME);
    }

    /**
     * Returns the measurement option text unchanged; writeTimerData maps "elapsed" (any case) to
     * timer type 1 and every other value to 2.
     */
    public String getTimerType() {
        return mExecLog.getProperty(PROPERTY_MEASUREMENT);
    }

    /**
     * Finds the size by serializing the properties exactly as writeExecutionLog does, so both
     * calls produce the same byte stream.
     */
    long getExecutionLogSize() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mExecLog.store(bos, null);
        } catch (IOException ioe) {
            // A ByteArrayOutputStream target is written in memory, so the checked exception is
            // only rethrown unchecked.
            throw new RuntimeException(ioe);
        }
        return bos.size();
    }

    void writeExecutionLog(WritableSection wr) throws SnapshotException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mExecLog.store(bos, null);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        wr.toOffset(0L);
        wr.putBytes(bos.toByteArray());
    }

    /**
     * Fixed length that matches writeTimerData, which always writes a record count of 1 followed
     * by a single record.
     */
    long getTimerDataSize() {
        return 9L;
    }

    void writeTimerData(WritableSection wr) {
        final String name = getTimerType();
        // Equality with "elapsed" is checked ignoring case; a null measurement option would throw
        // NullPointerException here.
        final byte type = (byte) (name.equalsIgnoreCase("elapsed") ? 1 : 2);
        // getOffset returns the existing offset when the name is already in the string table and
        // appends it otherwise.
        final long nameOffset = mProfilerData.mStringData.getOffset(name);
        TimerData_1.writeRecordCount(wr, 1);
        TimerData_1.writeRecord(wr, type, nameOffset);
    }

    long getThreadDataSize() {
        final int numThreads = mProfilerData.mThreadNames.size();
        // A 4-byte count plus 9 bytes per thread; for example, 3 threads give 4 + 27 = 31 bytes.
        int size = 4 + numThreads * 9;
        return size;
    }

    void writeThreadData(WritableSection wr) {
        final TLongArrayList names = mProfilerData.mThreadNames;
        final TIntArrayList ids = mProfilerData.mThreadIDs;
        final int numThreads = names.size();
        ThreadData_1.writeRecordCount(wr, numThreads);
        int id;
        for (int i = 0; i < numThreads; i++) {
            id = ids.get(i);
            // Stores the thread's record position before the record is written, so the map points
            // at the start of each thread record.
            mProfilerData.mThreadMap.put(id, wr.getOffset());
            ThreadData_1.writeRecord(wr, id, names.get(i), (byte) 0);
        }
    }

    long getStringDataSize() {
        return mProfilerData.mStringData.getLength();
    }

    void writeStringData(WritableSection wr) {
        mProfilerData.mStringData.write(wr);
    }

    long getProfilerDataSize() {
        return mProfilerData.getSectionSize();
    }

    void writeProfilerData(WritableSection wr) throws SnapshotException, IOException {
        mProfilerData.writeSection(wr);
        // After writing, the offset equals the number of bytes written from 0. If it differs from
        // getSectionSize, the size estimate and the writer disagree, and the section is rejected.
        if (wr.getOffset() != getProfilerDataSize()) {
            throw new SnapshotException("Incomplete profiler data found in snapshot.");
        }
    }

    /**
     * The first call tree record is a summary holding the node count. The size is a 12-byte header
     * plus one record per node; for example, 100 nodes with record size R give 12 + 100R.
     */
    long getCCTSize() throws SnapshotException {
        Iterator iter = null;
        try {
            iter = mCCTNodes.getRecords();
        } catch (SnapshotException se) {
            throw new SnapshotException("Incomplete call tree data found in snapshot.");
        } catch (IOException ioe) {
            throw new SnapshotException("Incomplete call tree data found in snapshot.");
        }
        CctSummaryRecord summary = (CctSummaryRecord) iter.next();
        return 12 + summary.getNumNodes() * CallContextTree_1.getRecordSize(1, hasObjectTracking());
    }

    void writeCCT(WritableSection wr) throws SnapshotException, IOException {
        final long encapDepth = 8L;
        final long encapTime = 8L;
        final int numWeights = 1;
        final int recordSize = CallContextTree_1.getRecordSize(numWeights, hasObjectTracking());
        // The records come as the summary, then an all-zero placeholder node, then the real nodes.
        Iterator iter = mCCTNodes.getRecords();
        if (iter.hasNext()) {
            CctSummaryRecord summary = (CctSummaryRecord) iter.next();
            int nodeCount = summary.getNumNodes();
            CctNodeRecord node = (CctNodeRecord) iter.next();
            // Index 0 means "no node" for parent, sibling and first child links, so the node at
            // that position must be empty.
            if (node.getMethodId() != 0 || node.getParentNode() != 0 || node.getSiblingNode() != 0 || node.getFirstBornNode() != 0) {
                throw new RuntimeException("Expecting empty node");
            }
            int id;
            MethodRecord mr;
            long dataOffset;
            byte nodeType = 0;      // node type
            int calls;
            long[] selfTime = new long[numWeights];
            long selfObj;
            int parent;
            int firstChild;
            int sibling;
            long parentOffset;
            long firstChildOffset;
            long siblingOffset;
            CallContextTree_1.writeRecordSize(wr, recordSize);
            CallContextTree_1.writeEncapsulationDetail(wr, encapDepth, encapTime);
            // legacy nodes come parent first; the call tree readers take every node after its
            // children, so the nodes are written last to first
            ArrayList nodes = new ArrayList();
            while (iter.hasNext()) {
                nodes.add(iter.next());
            }
            // last counts the real nodes. Legacy node k (counting the placeholder as 0) is at list
            // index k-1 and is written at position last-k. With last 5, node 5 is written first at
            // offset 12 and node 1 is written last at offset 12 + 4R.
            final int last = nodes.size();
            for (int i = last; i > 0; i--) {
                node = (CctNodeRecord) nodes.get(i - 1);
                id = node.getMethodId();
                // A method ID found in the symbol table is replaced by the method record's ID, and
                // an unknown ID is written as is.
                mr = (MethodRecord) mProfilerData.mMethodMap.get(id);
                if (mr != null) {
                    dataOffset = mr.mMethodID;
                } else {
                    dataOffset = id;
                }
                // The first matching case wins: recursive nodes get type 1, nodes without a parent
                // get 3, nodes whose method is not in the symbol table get 2, and the rest get 0.
                nodeType = 0;
                if (node.getRecursive() != 0) {
                    nodeType = 1;
                } else if (node.getParentNode() == 0) {
                    nodeType = 3;
                } else if (mr == null) {
                    nodeType = 2;
                } else {
                    nodeType = 0;
                }
                calls = node.getNumCalls();
                selfTime[0] = node.getSelfTime();
                // -1 marks self memory as absent when object tracking is off.
                selfObj = hasObjectTracking() ? node.getSelfMem() : -1;
                parent = node.getParentNode();
                firstChild = node.getFirstBornNode();
                sibling = node.getSiblingNode();

                // A zero link stays 0, and any other link becomes the byte offset of that node's
                // reversed position; with last 5 and parent 2, the offset is 12 + 3R.
                parentOffset = parent == 0 ? 0L : countToCCTOffset(last - parent, recordSize);
                firstChildOffset = firstChild == 0 ? 0L : countToCCTOffset(last - firstChild, recordSize);
                siblingOffset = sibling == 0 ? 0L : countToCCTOffset(last - sibling, recordSize);

                CallContextTree_1.writeRecord(wr, dataOffset, parentOffset, firstChildOffset, siblingOffset, nodeType, calls, 0L, 0L, selfTime, selfObj);
                nodeCount--;
            }
            // Checks that every node promised by the summary was written; the check runs only with
            // assertions enabled.
            assert nodeCount == 0;
        }
    }

    // records follow a 12-byte header
    private long countToCCTOffset(int count, int recordSize) {
        // The multiplication is done in int and then widened to long.
        return 12 + count * recordSize;
    }

    /**
     * Counters for one source line of a method. Object counts are copied only when object tracking
     * is on and are zero otherwise.
     */
    private static final class LineData implements ProfilerData_1.LineData {
        private int mNumCalls;
        private long mSelfTime;
        private long mChildTime;
        private int mSelfObj;
        private int mChildObj;
        private boolean mHasObjects;

        public LineData(ProfilerLineDataRecord ld, boolean hasObjects) {
            ld.getFlag();

            mNumCalls = ld.getNumCalls();
            mSelfTime = ld.getSelfTime();
            mChildTime = ld.getChildrenTime();

            mHasObjects = hasObjects;
            if (mHasObjects) {
                mSelfObj = ld.getSelfObject();
                mChildObj = ld.getChildrenObject();
            } else {
                mChildObj = 0;
                mSelfObj = 0;
            }
        }

        public boolean wasCalled() {
            return (mNumCalls != 0);
        }

        @Override
        public byte hasCode() {
            return 1;
        }

        @Override
        public long getNumCalls() {
            return mNumCalls;
        }

        /**
         * Cumulative values are self plus children; for example, self time 40 and child time 60
         * give 100.
         */
        @Override
        public long getCumulTime() {
            return mChildTime + mSelfTime;
        }

        @Override
        public long getSelfTime() {
            return mSelfTime;
        }

        @Override
        public boolean hasObjs() {
            return mHasObjects;
        }

        /**
         * The sum is computed in int before being widened.
         */
        @Override
        public long getCumulObjs() {
            return mChildObj + mSelfObj;
        }

        @Override
        public long getSelfObjs() {
            return mSelfObj;
        }
    }

    /**
     * mMethodID is also used by writeCCT as the data offset of call tree nodes for this method.
     */
    private static final class MethodRecord {
        private final int mClassID;
        private final int mMethodID;
        private final long mNameOffset;
        private final long mSigOffset;
        private int mStartLine;
        private LineData[] mLineData;

        public MethodRecord(int classID, int methodID, long nameOffset, long sigOffset) {
            mClassID = classID;
            mMethodID = methodID;
            mNameOffset = nameOffset;
            mSigOffset = sigOffset;
            mStartLine = 0;
            mLineData = null;
        }

        /**
         * Creates numLines + 1 empty slots, indexed by the line index of line data records; for
         * example, numLines 10 allows indices 0 to 10. Slots with no record stay null.
         */
        public void addLineData(int startLine, short numLines) {
            mStartLine = startLine;
            mLineData = new LineData[numLines + 1];
        }
    }

    /**
     * mMethods has the capacity declared by the class definition. mCurrentMethod counts the filled
     * slots, and writeSection writes only those. Adding more methods than declared throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final class ClassRecord {
        private int mClassID;
        private long mNameOffset;
        private long mSrcOffset;
        private MethodRecord[] mMethods;
        private int mCurrentMethod;

        public ClassRecord(int classID, long nameOffset, long srcOffset, int numMethods) {
            mClassID = classID;
            mNameOffset = nameOffset;
            mSrcOffset = srcOffset;
            mCurrentMethod = 0;
            mMethods = new MethodRecord[numMethods];
        }

        public void addMethod(MethodRecord method) {
            mMethods[mCurrentMethod++] = method;
        }
    }

    /**
     * Inner (non-static) class so that line data creation can call the enclosing importer's
     * hasObjectTracking.
     */
    private final class ProfilerData {
        private StringMap mStringData;
        private TIntObjectHashMap<ClassRecord> mClassMap;
        private TIntObjectHashMap<MethodRecord> mMethodMap;
        private TIntArrayList mThreadIDs;
        private TLongArrayList mThreadNames;
        private TIntLongHashMap mThreadMap;

        /**
         * Method definitions with class ID 0 become thread entries, except the one with this name,
         * which is dropped.
         */
        private static final String ROOT_METHOD_NAME = "Root node";

        public ProfilerData() {
            mStringData = new StringMap();
            mClassMap = new TIntObjectHashMap(Hashing.intHashingStrategy());
            mMethodMap = new TIntObjectHashMap(Hashing.intHashingStrategy());
            mThreadIDs = new TIntArrayList();
            mThreadNames = new TLongArrayList();
            mThreadMap = new TIntLongHashMap(Hashing.intHashingStrategy());
        }

        /**
         * Class ID 0 is skipped. The name and source file are stored in the string table so that
         * only their offsets are kept.
         */
        private void add(ClassDefRecord clazz) {
            final int id = clazz.getClassId();
            if (id != 0) {
                final String name = clazz.getClassName();
                final String src = clazz.getSource();
                final int numMethods = clazz.getNumMethod();

                ClassRecord cr = new ClassRecord(
                            id,
                            mStringData.getOffset(name),
                            mStringData.getOffset(src),
                            numMethods);
                mClassMap.put(id, cr);
            }
        }

        /**
         * With a nonzero class ID, the method is attached to its class and indexed by method ID;
         * with class ID 0, the entry describes a thread.
         */
        private void add(MethodDefRecord method) {
            final int classID = method.getClassId();
            final int id = method.getMethodId();
            final String name = method.getMethodName();
            if (classID != 0) {
                final String sig = method.getSignature();
                ClassRecord clazz = (ClassRecord) mClassMap.get(classID);
                MethodRecord m = new MethodRecord(
                        classID, id,
                        mStringData.getOffset(name),
                        mStringData.getOffset(sig));
                clazz.addMethod(m);
                mMethodMap.put(id, m);
            } else if (!name.equals(ROOT_METHOD_NAME)) {
                final long offset = mStringData.getOffset(name);
                // Thread IDs and name offsets are kept in parallel lists, so the same index refers
                // to the same thread in writeThreadData.
                mThreadIDs.add(id);
                mThreadNames.add(offset);
            }
        }

        private void add(MethodLineRecord lineData) {
            final int methodID = lineData.getMethodId();
            final int startLine = lineData.getStartingLine();
            final short numLines = lineData.getNumLine();
            MethodRecord m = (MethodRecord) mMethodMap.get(methodID);
            m.addLineData(startLine, numLines);
        }

        /**
         * Line data for methods missing from the map is ignored; lineIndex must fall inside the
         * slot array made by addLineData.
         */
        private void add(ProfilerLineDataRecord ld) {
            final int methodID = ld.getMethodId();
            final int lineIndex = ld.getLineIndex();
            
            MethodRecord m = (MethodRecord) mMethodMap.get(methodID);
            if (m != null) {
                m.mLineData[lineIndex] = new LineData(ld, hasObjectTracking());
            }
        }

        /**
         * 4 header bytes, 16 per class, 27 per method, plus each method's line record length. For
         * example, 2 classes and 5 methods without lines give 4 + 32 + 135 = 171. Every mapped
         * method is also attached to a class, so this matches what writeSection writes.
         */
        private long getSectionSize() {
            long size = 4L;

            size += (long) (mClassMap.size() * 16);
            size += (long) (mMethodMap.size() * 27);

            Object[] methods = mMethodMap.getValues();
            for (int i = 0; i < methods.length; i++) {
                MethodRecord m = (MethodRecord) methods[i];
                if (m.mLineData != null) {
                    final int lrLength = ProfilerData_1.lineRecordLength(m.mLineData);
                    size += lrLength;
                }
            }
            return size;
        }

        private void writeSection(WritableSection wr) {
            wr.toOffset(0L);

            // The leading 4 bytes are written as zero and counted in getSectionSize.
            wr.putU4(0L);

            ClassRecord cr;
            Object[] classes;
            MethodRecord[] methods;
            MethodRecord m;
            LineData[] lines;

            // Classes follow the hash map's value order, not class ID order.
            classes = mClassMap.getValues();
            for (int i = 0; i < classes.length; i++) {
                cr = (ClassRecord) classes[i];
                ProfilerData_1.writeClass(wr, cr.mClassID, cr.mNameOffset, cr.mSrcOffset, cr.mCurrentMethod);
                methods = cr.mMethods;
                for (int j = 0; j < cr.mCurrentMethod; j++) {
                    m = methods[j];


                    lines = m.mLineData;
                    // Flag 0x1 means line data exists and 0x2 means it does not; the same flag is
                    // passed for both flag arguments.
                    byte collected = 0;
                    if (lines != null) {
                        collected = 0x1;
                    } else {
                        collected = 0x2;
                    }

                    long methodID = m.mMethodID;
                    long nameOffset = m.mNameOffset;
                    long sigOffset = m.mSigOffset;
                    ProfilerData_1.writeMethod(wr, methodID, nameOffset, sigOffset,
                            lines == null ? 0 : lines.length, m.mStartLine, collected, collected);
                    if (lines != null) {
                        ProfilerData_1.writeLines(wr, lines);
                    }
                }
            }
        }
    }

    /**
     * Keeps zero-terminated strings in one buffer and hands out each string's byte position as its
     * offset. A single zero byte is written first, so the first string starts at 1; for example,
     * "main" gets 1 and "run" then gets 6. Text is encoded with the platform default charset.
     */
    private static final class StringMap {
        private TObjectLongHashMap mMap;
        private ByteArrayOutputStream mOutput;

        public StringMap() {
            mMap = new TObjectLongHashMap();
            mOutput = new ByteArrayOutputStream();
            mOutput.write(0);
        }

        /**
         * getString reads from a copy of the buffer taken on its first call.
         */
        byte[] tmp = null;
        
        public String getString(int offset) {
            if (tmp == null) {
                tmp = mOutput.toByteArray();
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while (tmp[offset] != 0) {
                buffer.write(tmp[offset++]);
            }
            return new String(buffer.toByteArray());
        }
        /**
         * Returns the same offset for a repeated string, so each distinct string is stored once.
         */
        public long getOffset(String value) {
            if (mMap.contains(value)) {
                return mMap.get(value);
            }
            // The current buffer size is where the new string's bytes begin.
            long offset = mOutput.size();
            try {
                mOutput.write(value.getBytes());
                mOutput.write(0);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            mMap.put(value, offset);
            return offset;
        }

        public long getLength() {
            try {
                mOutput.flush();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            // Includes the leading zero byte and every terminator.
            return mOutput.size();
        }

        public void write(WritableSection s) {
            // Writes the whole buffer from offset 0, so the offsets handed out stay valid relative
            // to the section start.
            s.toOffset(0L);
            s.putBytes(mOutput.toByteArray());
        }
    }
}
