/*
 * Indexes a snapshot's profiler and thread sections into lookup maps in one pass at construction:
 * classes by id, methods and grouped unknown-child entries by id, threads by their thread-section
 * id, and classes by source file. Progress for both scans goes through a ScalingTaskUpdater sized
 * from the two record counts. After construction the maps are only read, except that category
 * entries are created on first request. Per-line timings are not cached but read on demand by
 * moving the profiler section's cursor, so getLineData must not run alongside other use of that
 * section.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.ProfilerData_1;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.sections.prof.ThreadData_1;
import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.JavaNames;
import com.dratafen.datasource.util.ScalingTaskUpdater;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.util.GeneralUtils;

import gnu.trove.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds profiler specific data, like class and method info.
 *
 */
public class ProfilerDataInspector {

    //class data
    private TLongObjectHashMap<PerfClassInfoImpl> mClassMap;

    //method data - all methods in all classes
    private TLongObjectHashMap<PerfMethodInfoImpl> mMethodMap;
    
    //thread data
    private TLongObjectHashMap<PerfMethodInfoImpl> mThreadMap;
    
    //category data
    private Map<String, PerfMethodInfoImpl> mCategoryMap;
    
    //source data
    private Map<String, List<PerfClassInfoImpl>> mSourceMap;

    //access to the data
    private ProfilerData_1 mProfData;
    /**
     * Both section readers are cursors kept after construction; getLineData repositions mProfData,
     * which is why the session calls it under its lock.
     */
    private ThreadData_1 mThreadData;


    ProfilerDataInspector(final SectionFactory sf,
        final TaskUpdate updater)
        throws SectionException
    {
        
        //get the sections
        mProfData = (ProfilerData_1) sf.getSection(ProfilerData_1.class);
        mThreadData = (ThreadData_1) sf.getSection(ThreadData_1.class);

        //create all the structures to hold the data
        mClassMap = new TLongObjectHashMap(Hashing.longHashingStrategy());
        mMethodMap = new TLongObjectHashMap(Hashing.longHashingStrategy());
        mThreadMap = new TLongObjectHashMap(Hashing.longHashingStrategy());
        mSourceMap = new HashMap<String, List<PerfClassInfoImpl>>();
        mCategoryMap = new HashMap<String, PerfMethodInfoImpl>();

        //first parse the profiler data.
        PerfClassInfoImpl classInfo = null;
        PerfMethodInfoImpl methodData = null;
        PerfMethodInfoImpl[] currClassMethods = null;

        long profDataCount = mProfData.getRecordCount();
        long threadDataCount = mThreadData.getRecordCount();
        // Expected ticks are the profiler record count, raised to at least 1, plus the thread
        // count, so the total is never zero; for example, 0 profiler records and 3 threads give 4,
        // while 3 ticks are issued.
        long numUpdates = Math.max(profDataCount, 1) + threadDataCount;
        ScalingTaskUpdater scalingUpdater
                = new ScalingTaskUpdater(updater, numUpdates);
        
        int methodCount = 0;

        mProfData.toFirstRecord();
        while (mProfData.hasNextRecord()) {
            mProfData.nextRecord();
            switch (mProfData.getRecordType()) {
                // Class record: the method records after it fill currClassMethods in order, so
                // each class record must come before its own method records and declare at least
                // as many methods as follow it, or the array store below fails.
                case 0 : {
                    //class record: create a method array for the methods in this class
                    currClassMethods = new PerfMethodInfoImpl[
                        mProfData.getNumMethods()];

                    String sourceFile = mProfData.getClassSource();

                    //create the implementation.
                    classInfo = new PerfClassInfoImpl(mProfData.getClassID(),
                            JavaNames.className(mProfData.getClassName()),
                            sourceFile, currClassMethods);
                    mClassMap.put(classInfo.getId(), classInfo);

                    // Classes without a source file stay out of mSourceMap; the others are
                    // appended to their file's list in record order.
                    if (sourceFile != null) {
                        if (!mSourceMap.containsKey(sourceFile)) {
                            mSourceMap.put(sourceFile,
                                new ArrayList<PerfClassInfoImpl>());
                        }
                        mSourceMap.get(sourceFile).add(classInfo);
                    }
                    
                    methodCount = 0;
                    break;
                }
                case 1 : {

                    //method record: create the new method.
                    methodData = new PerfMethodInfoImpl(mProfData.getMethodID(),
                            mProfData.getUnknownChildID(),
                            CCTNodeType.METHOD,
                            classInfo,
                            mProfData.getMethodName(),
                            GeneralUtils.signatureToString(mProfData.getMethodSig()),
                            InstrumentationDetail.getInstrumentationDetail(
                                mProfData.getRecordingLevel()),
                            mProfData.getNumLines(),
                            mProfData.getStartLine(),
                            mProfData.getFirstLineOffset());

                    currClassMethods[methodCount++] = methodData;

                    mMethodMap.put(methodData.getId(), methodData);

                    // A non-zero unknown child id adds a second, GROUPED entry under that id, with
                    // the same class, name and signature but no line data; it goes only into
                    // mMethodMap, not into the class's method array.
                    long unknownChildId = mProfData.getUnknownChildID();
                    if (unknownChildId != 0) {
                        methodData = new PerfMethodInfoImpl(unknownChildId,
                                0L, CCTNodeType.GROUPED, classInfo,
                                mProfData.getMethodName(),
                                GeneralUtils.signatureToString(mProfData.getMethodSig()),
                                InstrumentationDetail.GROUPED,
                                0, 0, 0);

                        mMethodMap.put(unknownChildId, methodData);
                    }
                    break;
                }
                // Other record types are skipped but still count one progress tick.
                default : break;
            }

            scalingUpdater.update();
        }



        //now create the thread data, kept in its own map keyed by the
        //dratafen id from the thread data section

        currClassMethods = new PerfMethodInfoImpl[(int) mThreadData.getRecordCount()];
        // All threads share one synthetic class with id 0; the thread entries are stored only in
        // mThreadMap, keyed by the id from the thread section.
        classInfo = new PerfClassInfoImpl(0,
                "<THREAD>", null, currClassMethods);
        mThreadData.toFirstRecord();
        while (mThreadData.hasNextRecord()) {
            mThreadData.nextRecord();
            mThreadMap.put(mThreadData.getDrataFenID(),
                    new PerfMethodInfoImpl(mThreadData.getDrataFenID(), 0L,
                    CCTNodeType.THREAD, classInfo,
                    mThreadData.getThreadName(), null, InstrumentationDetail.METHOD,
                    0, 0, 0));
             scalingUpdater.update();
        }
    }

    
    /**
     * Each of these lookups returns null for an id not seen during construction.
     */
    PerfClassInfoImpl getClassInfo(final long classId) {
        return (PerfClassInfoImpl) mClassMap.get(classId);
    }

    PerfMethodInfoImpl getMethodInfo(final long methodId) {
        return (PerfMethodInfoImpl) mMethodMap.get(methodId);
    }
    
    PerfMethodInfoImpl getThreadInfo(final long threadId) {
        return (PerfMethodInfoImpl) mThreadMap.get(threadId);
    }
    
    PerfMethodInfoImpl getCategoryInfo(final String category) {
        // Each category name gets one entry, created on first request with id 0, its own empty
        // class info and -1 line fields; later calls return the same object.
        if (!mCategoryMap.containsKey(category)) {
            //lazy load the info
            PerfClassInfoImpl classInfo
                    = new PerfClassInfoImpl(0,
                    "", null, null);
            
            mCategoryMap.put(category, new PerfMethodInfoImpl(0,
                0,
                CCTNodeType.CATEGORIZED, 
                classInfo,
                category,
                null,
                InstrumentationDetail.CATEGORIZED,
                -1, -1, -1));
        }
        return mCategoryMap.get(category);
    }



    /**
     * Builds a root entry that is the only method of its own synthetic class; the id and names
     * come from the caller, not from the snapshot.
     */
    static PerfMethodInfoImpl createRootInfo(final long rootId,
        final String rootClass, final String rootMethod)
    {
        PerfMethodInfoImpl[] methods = new PerfMethodInfoImpl[1];
        PerfClassInfoImpl classInfo = new PerfClassInfoImpl(0, rootClass,
                null, methods);
        methods[0] = new PerfMethodInfoImpl(rootId, 0L,
            CCTNodeType.ROOT, classInfo, rootMethod, null,
            InstrumentationDetail.METHOD, -1, -1, -1);
        return methods[0];
    }

    boolean hasLineData(final long methodId) {
        // The id must be in mMethodMap; an unknown id gives a NullPointerException.
        return ((PerfMethodInfoImpl) mMethodMap.get(methodId)).hasLineData();
    }

    
    PerfDataImpl[] getLineData(final long methodId) {
        assert hasLineData(methodId);
        PerfMethodInfoImpl methodInfo
                = (PerfMethodInfoImpl) mMethodMap.get(methodId);
        // Moves the shared profiler cursor to the method's line records, and each nextRecord then
        // reads one line, so index i holds the i-th line of the method. For example, three lines
        // where the second holds no code give data, null, data.
        mProfData.toLineRecord(methodInfo.getFirstLineOffset(),
            methodInfo.getNumLines());
        PerfDataImpl[] data = new PerfDataImpl[methodInfo.getNumLines()];
        //iterate over the lines and parse out the data, note
        //that some lines don't hold code and have no data
        for (int i = 0; i < methodInfo.getNumLines(); i++) {
            mProfData.nextRecord();
            if (mProfData.lineHasCode()) {
                data[i] = new PerfDataImpl(mProfData.lineCumulTime(),
                    mProfData.lineSelfTime(), mProfData.lineCalls(),
                    -1, -1);
            }
            else {
                data[i] = null;
            }
        }
        return data;
    }
        
    PerfClassInfo[] getSourceClasses(final PerfClassInfo classInfo) {
        // The asserts run only when enabled; if the source is missing from mSourceMap, the list is
        // null and toArray throws. Each call returns a new array.
        assert classInfo.getSource() != null;
        assert mSourceMap.containsKey(classInfo.getSource());

        List<PerfClassInfoImpl> infos = mSourceMap.get(classInfo.getSource());
        return infos.toArray(new PerfClassInfoImpl[infos.size()]);
    }
}
