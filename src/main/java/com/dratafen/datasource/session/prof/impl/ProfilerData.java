/*
 * Loads class and method metadata from the profiler data section into two maps keyed by ID, in one
 * pass at construction. Name, source, signature and line-count queries are answered from those
 * maps. ID 0 means unknown and returns fixed placeholder values. Per-line statistics are read
 * lazily: the getLine methods keep one LineData cache for the last method asked for. A request for
 * a different method reads that method's line records from the section into new arrays.
 */
package com.dratafen.datasource.session.prof.impl;

import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.ProfilerData_1;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongObjectHashMap;

public class ProfilerData {

    
    private ProfilerData_1 mProfData;

    private TLongObjectHashMap<ClassData> mClassMap;
    private TLongObjectHashMap<MethodData> mMethodMap;

    public ProfilerData(final SectionFactory sf) throws SectionException {
        mProfData = (ProfilerData_1)sf.getSection(ProfilerData_1.class);
        mClassMap = new TLongObjectHashMap(Hashing.longHashingStrategy());
        mMethodMap = new TLongObjectHashMap(Hashing.longHashingStrategy());

        ClassData classData = null;
        MethodData methodData = null;
        // Index of the next free method slot in the current class; it restarts at 0 on each class
        // record.
        int methodCount = 0;

        mProfData.toFirstRecord();
        while (mProfData.hasNextRecord()) {
            mProfData.nextRecord();
            
            switch (mProfData.getRecordType()) {
            // A class record opens a group, and the method records that follow are filed under it.
            case 0: // class record
                classData = new ClassData(mProfData.getClassID(), mProfData.getClassName(),
                        mProfData.getClassSource(), mProfData.getNumMethods());
                mClassMap.put(classData.mID, classData);
                methodCount = 0;
                break;
                
            case 1: // method record
                // A class record must have come first, since classData stays null until one is
                // read.
                methodData = new MethodData(mProfData.getMethodID(), classData.mID,
                        mProfData.getMethodName(), mProfData.getMethodSig(),
                        mProfData.getRecordingLevel(),
                        mProfData.getNumLines(), mProfData.getStartLine(), 
                        mProfData.getFirstLineOffset()
                        );
                // The method count from the class record sizes this array, so a class with more
                // method records than announced would index past its end.
                classData.mMethods[methodCount++] = methodData.mID;
                mMethodMap.put(methodData.mID, methodData);
                final long unknownChild = mProfData.getUnknownChildID();
                // A nonzero unknown-child ID adds a second map entry with the same name, signature
                // and class but no lines. It goes into mMethodMap only, not into the class's
                // method list.
                if(unknownChild != 0) {
                    // recording level 6 marks the unknown child entry
                    methodData = new MethodData(unknownChild, classData.mID,
                            mProfData.getMethodName(), mProfData.getMethodSig(),
                            6,
                            0,0, 0);
                    mMethodMap.put( unknownChild, methodData );
                }
                break;
            }
        }
    }

    
    public String getClassName(long classID) {
        // ID 0 returns a placeholder without a map lookup; any other ID is cast from the map's
        // value and its field read, so it must have been loaded by the constructor.
        return classID == 0 ?
                "<UNKNOWN>" :
                ((ClassData)mClassMap.get(classID)).mName;
    }
    
    public String getSourceName( long classID ) {
        return classID == 0 ?
                null :  
                ((ClassData)mClassMap.get(classID)).mSrc;
    }
    
    public int getMethodCount(final long classID) {
        return classID == 0 ? 
                0 :  
                ((ClassData)mClassMap.get(classID)).mMethods.length;
    }

    public long[] getMethodIDs(final long classID) {
        return classID == 0 ?
                new long[0] :
                ((ClassData)mClassMap.get(classID)).mMethods;
    }
    
    public long getMethodClass(final long methodID) {
        return methodID == 0 ? 
                0 : ((MethodData)mMethodMap.get(methodID)).mClass;
    }

    public String getMethodName(final long methodID) {
        return methodID == 0 ?
                "<unknown>" : ((MethodData)mMethodMap.get(methodID)).mName;
    }

    public String getMethodSig(final long methodID) {
        return methodID == 0 ?
                "()V" : ((MethodData)mMethodMap.get(methodID)).mSig;
    }

    public boolean hasLineData(final long methodID) {
        // Only methods whose recording level equals ProfilerData_1.LINE count as having line data.
        return methodID == 0 ? false : ((MethodData)mMethodMap.get(methodID)).mRecordingLevel == ProfilerData_1.LINE;
    }
    
    public int getNumLines(final long methodID) {
        return methodID == 0 ? 0 : ((MethodData)mMethodMap.get(methodID)).mNumLines;
    }
    
    public int getStartLine(final long methodID) {
        return methodID == 0 ? 0 : ((MethodData)mMethodMap.get(methodID)).mStartLine;
    }
    
    public int getRecordingLevel(final long methodID) {
        return methodID == 0 ? 0 : ((MethodData)mMethodMap.get(methodID)).mRecordingLevel;
    }
    
    public long[] getLineSelfTimes(final long methodID) {
        // Example: getLineSelfTimes(42) followed by getLineCumulTimes(42) reads the line records
        // only once, and a later call for 43 replaces the cache. Arrays returned earlier stay
        // intact because a new LineData is built instead of refilling the old one. For ID 0 the
        // initial cache already matches, so these methods return null.
        if (methodID != mLineData.mMethodID) mLineData = new LineData(methodID);
        return mLineData.mSelfTimes;
    }

    public long[] getLineCumulTimes(final long methodID) {
        if (methodID != mLineData.mMethodID) mLineData = new LineData(methodID);
        return mLineData.mCumulTimes;
    }

    public long[] getLineSelfObjs(final long methodID) {
        if (methodID != mLineData.mMethodID) mLineData = new LineData(methodID);
        return mLineData.mSelfObjs;
    }
    
    public long[] getLineCumulObjs(final long methodID) {
        if (methodID != mLineData.mMethodID) mLineData = new LineData(methodID);
        return mLineData.mCumulObjs;
    }
    
    public long[] getLineCallCounts(final long methodID) {
        if (methodID != mLineData.mMethodID) mLineData = new LineData(methodID);
        return mLineData.mCallCounts;
    }
    
    /**
     * Starts with method ID 0 and all arrays null.
     */
    private LineData mLineData = new LineData();
    
    /**
     * As a non-static inner class it reads mMethodMap and moves the mProfData cursor, the same
     * cursor the constructor walked.
     */
    private class LineData {
        private long   mMethodID;
        private long[] mSelfTimes;
        private long[] mCumulTimes;
        private long[] mSelfObjs;
        private long[] mCumulObjs;
        private long[] mCallCounts;
        
        private LineData() {
            mMethodID = 0;
            mSelfTimes = mCumulTimes = mSelfObjs = mCumulObjs = mCallCounts = null;
        }

        private LineData(final long methodID) {
            this();
            
            // ID 0 leaves every array null.
            if(methodID == 0) return;
            
            mMethodID = methodID;
            final MethodData md = (MethodData)mMethodMap.get(mMethodID);
			final int numLines = md.mNumLines;
            mSelfTimes = new long[numLines];
            mCumulTimes = new long[numLines];
            mSelfObjs = new long[numLines];
            mCumulObjs = new long[numLines];
            mCallCounts = new long[numLines];
            // Positions at the method's first line record; each nextRecord below loads the next
            // line, so index i is the i-th line from there.
            mProfData.toLineRecord( md.mLineOffset, numLines );
            for( int i=0; i<numLines; i++ ) {
                mProfData.nextRecord();
                if (mProfData.lineHasCode()) {
                    mSelfTimes[i] = mProfData.lineSelfTime();
                    mCumulTimes[i] = mProfData.lineCumulTime();
                    mSelfObjs[i] = mProfData.lineSelfObjs();
                    mCumulObjs[i] = mProfData.lineCumulObjs();
                    mCallCounts[i] = mProfData.lineCalls();
                } else {
                    mSelfTimes[i] = -1;
                    mCumulTimes[i] = -1;
                    mSelfObjs[i] = -1;
                    mCumulObjs[i] = -1;
                    mCallCounts[i] = 0;
                }
            }
        }
    }
    
    /**
     * mMethods is filled by the constructor in the order the method records appear.
     */
    private static class ClassData {
        private final long   mID;
        private final String mName;
        private final String mSrc;
        private final long[] mMethods;
        
        private ClassData(final long id, final String name, final String src, final int methodCount) {
            mID = id;
            mName = name;
            mSrc = src;
            mMethods = new long[methodCount];
        }
    }
    
    /**
     * mLineOffset locates this method's line records in the section; entries built for unknown
     * children use recording level 6 and no lines.
     */
    private static class MethodData {
        private final long   mID;
        private final long   mClass;
        private final String mName;
        private final String mSig;
        private final int    mRecordingLevel;
        private final int    mNumLines;
        private final int    mStartLine;
        private final long   mLineOffset;
                
        private MethodData(final long id,
                final long clazz,
                final String name,
                final String sig,
                final int recordingLevel,
                final int numLines,
                final int startLine,
                final long lineOffset
                ) {
            
            mID = id;
            mClass = clazz;
            mName = name;
            mSig = sig;
            mRecordingLevel = recordingLevel;
            mNumLines = numLines;
            mStartLine = startLine;
            mLineOffset = lineOffset;
        }
    }
}
