/*
 * Groups live instance IDs by class from several optional record sections and replays those groups
 * to listeners. The constructor first prepares the ClassInspector. It then turns on each grouping
 * whose sections are all non-null: the world grouping, which reads the records-by-class index and
 * its instance view on demand; the use-case grouping, which is collected eagerly into
 * UseCaseMembers; and garbage-monitor data, whose traces are registered with the TraceInspector.
 * The walk methods ask the listener wantClass before fetching any IDs for classInstances. The
 * ClassInspector and RecordInspector are shared state, filled in during construction and read
 * again during walks.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.AllocatedArrays_1;
import com.dratafen.datasource.sections.md.AllocatedInstances_1;
import com.dratafen.datasource.sections.md.AllocatedObjects_1;
import com.dratafen.datasource.sections.md.ArrayData;
import com.dratafen.datasource.sections.md.ClassData_1;
import com.dratafen.datasource.sections.md.ClassData_2;
import com.dratafen.datasource.sections.md.GarbageMonitorData_1;
import com.dratafen.datasource.sections.md.RecordsByClassIndex_1;
import com.dratafen.datasource.sections.md.RecordsByClass_1;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.ArrayList;

public class Groupings {

    /**
     * Shared with the caller and updated in place: the constructor and UseCaseMembers add classes,
     * array classes, field counts and sizes here, and the walks read instance sizes and
     * type-to-class mappings back.
     */
    private ClassInspector mClassInspector;
    /**
     * Shared with the caller: reachability decides which instances are kept, and each kept
     * use-case instance is registered here through addInstanceInfo.
     */
    private RecordInspector mRecordInspector;

    // Used for the world case
    private RecordsByClassIndex_1 mRecordsByClassIndex;
    private RecordsByClass_1 mRecordsByClass;
    private GarbageMonitorData_1 mGMD;

    /**
     * Set only by the constructor; walkWorldByClass and walkUseCaseByClass throw a
     * RuntimeException when their flag is false.
     */
    private boolean mHasWorld;
    private boolean mHasUseCase;
    private boolean mHasGarbageMonitorData;

    /**
     * Stays null unless one of the two complete sets of use-case sections was passed in.
     */
    private UseCaseMembers mUseCaseMembers;

    public Groupings(ClassInspector classInspector,
                     RecordInspector recordInspector,
                     TraceInspector traceInspector,
                     ClassData_2 classData2, AllocatedInstances_1 instances,
                     ClassData_1 classData1, AllocatedObjects_1 objects,
                     ArrayData arrayData, AllocatedArrays_1 arrays,
                     RecordsByClassIndex_1 recordsByClassIndex, RecordsByClass_1 recordsByClass,
                     GarbageMonitorData_1 gmd) {
        mClassInspector = classInspector;
        mRecordInspector = recordInspector;
        // Runs before any grouping is built, so the lookups and guarantee calls made while
        // building groups see these roots and array classes.
        mClassInspector.buildRoots(); // Builds root information
        mClassInspector.buildArrayClasses(); // Builds array class stubs already known about - to ensure existence

        // Heap grouping
        if (recordsByClassIndex != null && recordsByClass != null) {
            // Both the index and the instance view are needed; if either is null the world
            // grouping stays off.
            mHasWorld = true;
            mRecordsByClassIndex = recordsByClassIndex;
            mRecordsByClass = recordsByClass;
            // Update ClassInspector to include missing info from this model
            fixClassInfo(mClassInspector, recordInspector, mRecordsByClassIndex, mRecordsByClass);
        }
        // Use case grouping
        if (classData2 != null && instances != null) {
            // The ClassData_2 sections take precedence; the ClassData_1 and array sections are
            // used only when these are not both present.
            mHasUseCase = true;
            mUseCaseMembers = new UseCaseMembers(classData2, instances);
        }
        else if (classData1 != null && objects != null && arrayData != null && arrays != null) {
            mHasUseCase = true;
            // The cursor is shared, so it is rewound before the scan; UseCaseMembers rewinds it
            // again for its own pass.
            arrayData.toFirstRecord();
            while (arrayData.hasNextRecord()) {
                arrayData.nextRecord();
                // Registers a class for each array record before UseCaseMembers runs, because
                // addUseCaseArrays calls getType on these same array IDs.
                mClassInspector.buildArrayClass(arrayData.getDrataFenID(), arrayData.getName());
            }
            mUseCaseMembers = new UseCaseMembers(classData1, objects, arrayData, arrays);
        }
        // Garbage monitor data
        if (gmd != null) {
            mHasGarbageMonitorData = true;
            mGMD = gmd;
            // Throws if any record has a zero trace offset, which aborts construction.
            addGMTraces(traceInspector, mGMD);
        }
    }

    /**
     * Updates the ClassInspector with any information in the recordsByClassIndex that is missing.
     */
    private void fixClassInfo(ClassInspector classInspector, RecordInspector recordInspector,
                              final RecordsByClassIndex_1 recordsByClassIndex, RecordsByClass_1 recordsByClass) {
        // Makes ClassInspector agree with the world index, one index entry at a time. For a type
        // 33 entry with instances, only the first instance in the view is sampled. If that
        // instance is reachable, its reference count and instance size become the class's field
        // count and size. For example, count 3 at view offset 100 samples only the ID at offset
        // 100. If that instance is unreachable, the class is left unchanged even when later
        // instances are reachable.
        recordsByClassIndex.toFirstRecord();
        while (recordsByClassIndex.hasNextRecord()) {
            recordsByClassIndex.nextRecord();
            final long classID = recordsByClassIndex.getClassID();
            final int type = recordsByClassIndex.getType();
            final long instanceCount = recordsByClassIndex.getCount();
            final long instanceViewOffset = recordsByClassIndex.getInstanceViewOffset();
            if (type == 33) {
                if (instanceCount > 0) {
                    long firstInstanceID = recordsByClass.getInstanceID(instanceViewOffset);
                    if (recordInspector.isReachable(firstInstanceID)) {
                        final int fieldCount = recordInspector.getReferenceCount(firstInstanceID);
                        classInspector.guaranteeClassExists(classID);
                        classInspector.guaranteeFieldCount(classID, fieldCount);
                        classInspector.guaranteeInstanceSize(classID, recordInspector.getInstanceSize(firstInstanceID));
                    }
                }
            }
            else if (type == 34) {
                // A zero class ID gets no array class here; walkWorldByClass sends such entries to
                // its lookup-by-type branch.
                if (classID != 0) {
                    classInspector.buildArrayClassForBaseClass(classID);
                }
            }
        }
    }

    /**
     * Walks every garbage-monitor record in order and registers each trace offset with the
     * TraceInspector.
     */
    private void addGMTraces(TraceInspector traceInspector, GarbageMonitorData_1 gmData) {
        gmData.toFirstRecord();
        while (gmData.hasNextRecord()) {
            gmData.nextRecord();
            final long trace = gmData.getTraceOffset();
            // A zero offset throws, so one bad record fails the whole constructor instead of being
            // skipped.
            if (trace == 0) {
                throw new RuntimeException("Invalid GC Trace: " + trace);
            }
            traceInspector.addTrace(gmData.getTraceOffset());
        }
    }

    /**
     * Makes one pass over the index, producing at most one classInstances call per entry. The
     * listener is asked wantClass first, so instance IDs are read from the view only for wanted
     * classes. The class ID passed on depends on the entry type: type 33 keeps the index class ID,
     * type 34 with a nonzero ID maps it through getArrayClassID, and every other entry maps its
     * type through getClassIDForType.
     */
    void walkWorldByClass(InstanceByClassListener listener) {
        if (!mHasWorld) {
            throw new RuntimeException("Heap grouping not available");
        }
        mRecordsByClassIndex.toFirstRecord();
        while (mRecordsByClassIndex.hasNextRecord()) {
            mRecordsByClassIndex.nextRecord();
            final long classID = mRecordsByClassIndex.getClassID();
            final int type = mRecordsByClassIndex.getType();
            final long instanceCount = mRecordsByClassIndex.getCount();
            final long instanceViewOffset = mRecordsByClassIndex.getInstanceViewOffset();
            if (instanceCount == 0) {
                // Empty entries never reach the listener, not even wantClass.
                continue; // Skip empty entries
            }
            // getInstanceIDs takes an int count, so larger counts throw instead of being truncated
            // by the cast.
            if (instanceCount > Integer.MAX_VALUE) {
                throw new RuntimeException("Unable to handle instance count: " + instanceCount);
            }
            if (type == 33) {
                if (!listener.wantClass(classID)) {
                    continue;
                }
                long[] instances = mRecordsByClass.getInstanceIDs(instanceViewOffset, (int) instanceCount);
                // Type 33 entries are the only world groups given a real instance size; the array
                // branches pass 0.
                long instanceSize = mClassInspector.getInstanceSize(classID);
                listener.classInstances(classID, instanceSize, instances);
            }
            else if (type == 34 && classID != 0) {
                // This must be an array of objects - but what type?
                final long arrayClassID = mClassInspector.getArrayClassID(classID);
                // wantClass is asked about the mapped array class ID, not the base class ID stored
                // in the index.
                if (!listener.wantClass(arrayClassID)) {
                    continue;
                }
                long[] instances = mRecordsByClass.getInstanceIDs(instanceViewOffset, (int) instanceCount);
                listener.classInstances(arrayClassID, 0, instances);
            }
            else {
                // Array of primitive types, or of objects with unknown base class - we need to lookup ID by type
                final long arrayClassID = mClassInspector.getClassIDForType(type);
                // Checked only when assertions are enabled; otherwise a zero ID is passed on to
                // the listener.
                assert arrayClassID != 0;                
                if (!listener.wantClass(arrayClassID)) {
                    continue;
                }
                long[] instances = mRecordsByClass.getInstanceIDs(instanceViewOffset, (int) instanceCount);
                listener.classInstances(arrayClassID, 0, instances);
            }
        }
    }

    /**
     * Visits the lists UseCaseMembers built, in three passes: class groups, object-array groups,
     * then type groups. In each pass, index i of the ID list matches index i of its instance list.
     * Unlike the world walk, the stored arrays are handed over directly, so every walk receives
     * the same long[] objects.
     */
    void walkUseCaseByClass(InstanceByClassListener listener) {
        if (!mHasUseCase) {
            throw new RuntimeException("Use case grouping not available");
        }
        int count = mUseCaseMembers.mClasses.size();
        for (int i = 0; i < count; i++) {
            final long classID = mUseCaseMembers.mClasses.get(i);            
            if (listener.wantClass(classID)) {
                // The size is looked up at walk time, so it reflects any later changes to the
                // ClassInspector.
                final long instanceSize = mClassInspector.getInstanceSize(classID);
                listener.classInstances(classID, instanceSize, (long[]) mUseCaseMembers.mClassInstances.get(i));
            }
        }
        count = mUseCaseMembers.mArrays.size();
        for (int i = 0; i < count; i++) {
            final long classID = mUseCaseMembers.mArrays.get(i);
            if (listener.wantClass(classID)) {
                listener.classInstances(classID, 0, (long[]) mUseCaseMembers.mArrayInstances.get(i));
            }
        }
        count = mUseCaseMembers.mTypes.size();
        for (int i = 0; i < count; i++) {
            final int type = mUseCaseMembers.mTypes.get(i);
            // Type groups store only the type code, which is turned into a class ID on every walk.
            final long classID = mClassInspector.getClassIDForType(type);
            assert classID != 0;
            if (listener.wantClass(classID)) {
                listener.classInstances(classID, 0, (long[]) mUseCaseMembers.mTypeInstances.get(i));
            }
        }
    }

    /**
     * Emits one gmRow per record in section order, passing the freed memory as the size argument.
     * It does not check mHasGarbageMonitorData.
     */
    void walkGarbageMonitorData(GarbageMonitorListener listener) {
        mGMD.toFirstRecord();
        while (mGMD.hasNextRecord()) {
            mGMD.nextRecord();
            listener.gmRow(mGMD.getClassDrataFenID(), mGMD.getTraceOffset(),
                    mGMD.getDeadCount(), mGMD.getFreedMemory(), mGMD.getLiveCount());
        }
    }

    /**
     * For each candidate group, wantClass is called first, and classInstances follows only if it
     * returns true.
     */
    interface InstanceByClassListener {
        /**
         * @return true if interested in this class, the instance size is zero for arrays and types
         */
        boolean wantClass(long classID);

        /**
         * instanceSize is the class's size for class groups and 0 for array and type groups.
         * instances holds only IDs that were reachable when the groups were built.
         */
        void classInstances(long classID, long instanceSize, long[] instances);
    }

    interface GarbageMonitorListener {
        void gmRow(long classID, long trace, long deadCount, long size, long liveCount);
    }

    /**
     * Holds three pairs of parallel lists: class IDs with instance arrays, array class IDs with
     * instance arrays, and type codes with instance arrays. An entry is added only when at least
     * one reachable instance was found, so no stored array is ever empty.
     */
    private class UseCaseMembers {
        // Keep track of classes, arrays of objects and arrays of primitive types separately
        private TLongArrayList mClasses = new TLongArrayList();
        private ArrayList mClassInstances = new ArrayList(); // long[]
        private TLongArrayList mArrays = new TLongArrayList();
        private ArrayList mArrayInstances = new ArrayList(); // long[]
        private TIntArrayList mTypes = new TIntArrayList();
        ArrayList mTypeInstances = new ArrayList(); // long[]

        /**
         * Makes one pass over the ClassData_2 records, reading each record's live instances from
         * the AllocatedInstances_1 section.
         */
        private UseCaseMembers(ClassData_2 classData2, AllocatedInstances_1 instances) {
            classData2.toFirstRecord();
            while (classData2.hasNextRecord()) {
                classData2.nextRecord();
                addUseCaseInstances(classData2, instances);
            }
        }

        private void addUseCaseInstances(ClassData_2 classData, AllocatedInstances_1 instances) {
            // liveCount is cast to int below, so larger counts throw first.
            if (classData.getLive() > Integer.MAX_VALUE) {
                throw new RuntimeException("Too many use case instances (" + classData.getLive() +
                        ") for class " + classData.getClassDrataFenID());
            }
            final long firstInstance = classData.getFirstLiveInstance();
            final long classDrataFenID = classData.getClassDrataFenID();

            // Runs before the zero-count check, so classes with no live instances are still
            // registered, by name.
            mClassInspector.guaranteeClassExists(classDrataFenID, classData.getName());

            int liveCount = (int) classData.getLive();
            if (liveCount == 0) {
                return; // Nothing to do
            }
            TLongArrayList instancesList = new TLongArrayList(liveCount);

            // The liveCount records after firstInstance are read one after another; unreachable
            // ones still move the cursor forward.
            instances.toOffset(firstInstance);
            for (long i = 0; i < liveCount; i += 1) {
                instances.nextRecord();
                long liveInstance = instances.getDrataFenID();
                assert liveInstance != 0 : "Null instance [" + i +
                        "] of class " + mClassInspector.getName(classDrataFenID) + " (" + classDrataFenID + ")";
                if (mRecordInspector.isReachable(liveInstance)) {
                    instancesList.add(liveInstance);
                    // Registers each kept instance with its own recorded size from the instances
                    // section.
                    mRecordInspector.addInstanceInfo(liveInstance, classDrataFenID,
                            instances.getSize(),
                            instances.getTraceOffset(), instances.getAllocationTime());
                }
            }
            if (instancesList.size() > 0) {
                mClasses.add(classDrataFenID);
                mClassInstances.add(instancesList.toNativeArray());
            }
        }

        /**
         * Collects class instances first, then array instances, each in one rewound pass over its
         * section.
         */
        private UseCaseMembers(ClassData_1 classData1, AllocatedObjects_1 objects,
                               ArrayData arrayData, AllocatedArrays_1 arrays) {
            classData1.toFirstRecord();
            while (classData1.hasNextRecord()) {
                classData1.nextRecord();
                addUseCaseInstances(classData1, objects);
            }
            arrayData.toFirstRecord();
            while (arrayData.hasNextRecord()) {
                arrayData.nextRecord();
                addUseCaseArrays(arrayData, arrays);
            }
        }

        /**
         * Unlike the ClassData_2 variant, a zero first-instance offset also returns early, the
         * class is not registered when it has no instances, and instance sizes come from the
         * ClassInspector instead of each record.
         */
        private void addUseCaseInstances(ClassData_1 classData, AllocatedObjects_1 objects) {
            if (classData.getLive() > Integer.MAX_VALUE) {
                throw new RuntimeException("Too many use case instances (" + classData.getLive() +
                        ") for class " + classData.getClassDrataFenID());
            }
            final long firstInstance = classData.getFirstLiveInstance();
            int liveCount = (int) classData.getLive();
            if (firstInstance == 0 || liveCount == 0) {
                return; // Nothing to do (classes can have no instances)
            }
            final long classDrataFenID = classData.getClassDrataFenID();
            TLongArrayList instancesList = new TLongArrayList(liveCount);

            objects.toOffset(firstInstance);
            for (long i = 0; i < liveCount; i += 1) {
                objects.nextRecord();
                long liveInstance = objects.getDrataFenID();
                if (mRecordInspector.isReachable(liveInstance)) {
                    instancesList.add(liveInstance);
                    mRecordInspector.addInstanceInfo(liveInstance, classDrataFenID,
                            mClassInspector.getInstanceSize(classDrataFenID),
                            objects.getTraceOffset(), objects.getAllocationTime());
                }
            }
            if (instancesList.size() > 0) {
                mClasses.add(classDrataFenID);
                mClassInstances.add(instancesList.toNativeArray());
            }
        }

        /**
         * Checks that the live count fits in an int, skips arrays with no instances, then sends
         * type 34 arrays to per-element-type resolution and all others to the grouping by type.
         */
        private void addUseCaseArrays(ArrayData arrayData, AllocatedArrays_1 arrays) {
            if (arrayData.getLiveCount() > Integer.MAX_VALUE) {
                throw new RuntimeException("Too many use case instances (" + arrayData.getLiveCount() +
                        ") for array " + arrays.getDrataFenID());
            }
            final long firstInstance = arrayData.getFirstLiveInstance();
            int liveCount = (int) arrayData.getLiveCount();
            if (firstInstance == 0 || liveCount == 0) {
                return; // Nothing to do (array types can have no instances)
            }
            if (mClassInspector.getType(arrayData.getDrataFenID()) == 34) {
                resolveUseCaseObjectArrays(arrayData, arrays, firstInstance, liveCount);
            }
            else {
                addUseCaseArrays(arrayData, arrays, firstInstance, liveCount);
            }
        }

        /**
         * Collects reachable array instances and registers each one with the class returned by
         * getClassIDForType for the array's type. The group is then stored by that type code.
         */
        private void addUseCaseArrays(ArrayData arrayData, AllocatedArrays_1 arrays, long firstInstance, int liveCount) {
            TLongArrayList instancesList = new TLongArrayList(liveCount);
            arrays.toOffset(firstInstance);
            // Only include reachable instances
            final int type = mClassInspector.getType(arrayData.getDrataFenID());
            for (int i = 0; i < liveCount; i += 1) {
                arrays.nextRecord();
                long liveInstance = arrays.getDrataFenID();
                if (mRecordInspector.isReachable(liveInstance)) {
                    instancesList.add(liveInstance);
                    mRecordInspector.addInstanceInfo(liveInstance, mClassInspector.getClassIDForType(type), arrays.getSize(),
                            arrays.getTraceOffset(), arrays.getAllocationTime());
                }
            }
            if (instancesList.size() > 0) {
                int instanceType = type;
                // The throw happens after the instances were already registered with the
                // RecordInspector.
                if (instanceType == 33) {
                    // This isn't an array
                    throw new RuntimeException("Not expecting instance type for array type: " + arrayData.getDrataFenID());
                }
                else if (instanceType == 34) {
                    mArrays.add(arrayData.getDrataFenID());
                    mArrayInstances.add(instancesList.toNativeArray());
                }
                else {
                    // Groups are keyed by type code; walkUseCaseByClass maps each code to a class
                    // ID.
                    final int classCode = type;
                    mTypes.add(classCode);
                    mTypeInstances.add(instancesList.toNativeArray());
                }
            }
        }

        /**
         * Splits object arrays by the class the RecordInspector already has for each reachable
         * instance. For example, with 5 live arrays where 1 is unreachable, 2 have class A, 1 has
         * class B and 1 has class 0, the result is three groups: A with 2, B with 1, and the
         * array's own ID with 1.
         */
        private void resolveUseCaseObjectArrays(final ArrayData arrayData, AllocatedArrays_1 arrays,
                                                final long firstInstance, final int liveCount) {
            // Note that Object arrays can appear in different forms
            // 1. An array whose base type is known (use base type)
            // 2. An array whose base type is not known but whose instance type is (use instance type, require analysis)
            //  - An array whose array of objects have different base types (1 part but 2 require analysis)
            arrays.toOffset(firstInstance);
            // Extract the base type for the array, possibly via the base type(s) of the elements
            TLongObjectHashMap baseTypeMap = new TLongObjectHashMap(Hashing.longHashingStrategy());
            TLongArrayList unknownBaseTypes = new TLongArrayList();
            for (int i = 0; i < liveCount; i++) {
                arrays.nextRecord();
                long instance = arrays.getDrataFenID();
                if (mRecordInspector.isReachable(instance)) {
                    // This is read before addInstanceInfo below registers the instance, so it
                    // reflects what was recorded earlier.
                    final long baseType = mRecordInspector.getClassID(instance);
                    if (baseType == 0) {
                        unknownBaseTypes.add(instance);
                    }
                    else {
                        TLongArrayList instanceList = (TLongArrayList) baseTypeMap.get(baseType);
                        if (instanceList == null) {
                            instanceList = new TLongArrayList();
                            baseTypeMap.put(baseType, instanceList);
                        }
                        instanceList.add(instance);
                    }
                    // Add instance info to RecordInspector
                    mRecordInspector.addInstanceInfo(instance, mClassInspector.getClassIDForType(34),
                            arrays.getSize(),
                            arrays.getTraceOffset(), arrays.getAllocationTime());
                }
            }
            if (unknownBaseTypes.size() > 0) {
                // Instances with no known class are grouped under the array record's own ID, so a
                // class is built for it first.
                mClassInspector.buildArrayClass(arrayData.getDrataFenID(), arrayData.getName());
                mArrays.add(arrayData.getDrataFenID());
                mArrayInstances.add(unknownBaseTypes.toNativeArray());
            }
            // Now extract the arrays with identified element types
            for (TLongObjectIterator i = baseTypeMap.iterator(); i.hasNext();) {
                i.advance();
                long baseType = i.key();
                TLongArrayList instanceList = (TLongArrayList) i.value();
                // The instance's class ID is stored directly as the group key, with no array-class
                // mapping.
                mArrays.add(baseType);
                mArrayInstances.add(instanceList.toNativeArray());
            }
        }
    }
}
