/*
 * Builds, in one constructor, the inspectors a snapshot session reads from. It asks a
 * SectionFactory for class, heap, trace, use case and garbage monitor sections, then feeds them
 * into ClassInspector, TraceInspector, RecordInspector and GraphInspector in a fixed order,
 * reporting progress to a TaskUpdate along the way. Sections whose info flag is false stay null,
 * and the steps guarded by null checks then do nothing. After construction the inspectors are read
 * through accessors. Two naming helpers turn heap record ids and edges into display strings, using
 * class names from the class inspector and record class ids from the record inspector.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.md.AllocatedArrays_1;
import com.dratafen.datasource.sections.md.AllocatedInstances_1;
import com.dratafen.datasource.sections.md.AllocatedObjects_1;
import com.dratafen.datasource.sections.md.AllocationTraces_1;
import com.dratafen.datasource.sections.md.ArrayData;
import com.dratafen.datasource.sections.md.ClassData_1;
import com.dratafen.datasource.sections.md.ClassData_2;
import com.dratafen.datasource.sections.md.ClassInfo;
import com.dratafen.datasource.sections.md.ConstructorCallInfo_1;
import com.dratafen.datasource.sections.md.GarbageMonitorData_1;
import com.dratafen.datasource.sections.md.HeapEdge;
import com.dratafen.datasource.sections.md.HeapGraphInterface;
import com.dratafen.datasource.sections.md.HeapRecordInterface;
import com.dratafen.datasource.sections.md.RecordsByClassIndex_1;
import com.dratafen.datasource.sections.md.RecordsByClass_1;
import com.dratafen.datasource.sections.md.SectionFactory;
import com.dratafen.datasource.sections.md.SimpleClassInfo_1;
import com.dratafen.datasource.util.TaskUpdate;

/**
 * Holds the session lock and three inspectors; the trace inspector has no field of its own and is
 * reached through the record inspector.
 */
class InstanceAccess {

    /**
     * Supplied by the caller and only handed back by getSessionLock; nothing in this class
     * synchronizes on it.
     */
    private final Object mSessionLock;
    private final RecordInspector mRecords;
    private final ClassInspector mClasses;
    private final GraphInspector mGraph;

    /**
     * Each stage wraps its failure in an MDSnapshotSessionException with its own code: 30 for
     * class info, 35 for heap, 40 for traces, 45 for use case, 50 for garbage monitor and 55 for
     * building the inspectors. The updater's expected count is read once, then reset for each
     * phase so the caller's total is split across them.
     */
    InstanceAccess(Object sessionLock, SectionFactory sectionFactory, MDSnapshotSessionImpl.MDInfo info, TaskUpdate updater) throws MDSnapshotSessionException {
        SimpleClassInfo_1 simpleClassInfo = null;
        ClassInfo classInfo = null;
        ClassData_1 classData1 = null;
        AllocatedObjects_1 allocatedObjects = null;
        ClassData_2 classData2 = null;
        AllocatedInstances_1 allocatedInstances = null;
        AllocatedArrays_1 allocatedArrays = null;
        RecordsByClassIndex_1 recordsByClassIndex = null;
        RecordsByClass_1 recordsByClass = null;
        AllocationTraces_1 allocationTraces = null;
        GarbageMonitorData_1 garbageMonitorData = null;
        HeapGraphInterface heapGraph = null;
        HeapRecordInterface heapRecords = null;
        ArrayData ad = null;

        mSessionLock = sessionLock;

        // If the sections must be built first, building takes 84% of the task.
        // The rest is divided in the following manner:
        // - 5% for each of the four section retrievals [phase I] (20% in total)
        // - 10% building class inspector [phase II]
        // - 5% building trace inspector [phase III]
        // - 5% fixing class info [phase IV]
        // - 5% grouping heap data [phase V]
        // - 50% grouping use case data [phase VI]
        // - 5% grouping garbage monitor data [phase VII]

        int universalUpdates = 0;
        // Worked split: with 2000 expected updates and building required, universalUpdates is
        // (int)(2000*0.84)=1680 and sessionUpdates is 320. Without building, all 2000 go to the
        // session phases.
        int sessionUpdates = 0;
        int iUpdates = 0;
        int iiUpdates = 0;
        int iiiUpdates = 0;
        int ivUpdates = 0;
        int vUpdates = 0;
        int viUpdates = 0;
        int viiUpdates = 0;

        {
            int lExpectedUpdates = updater.getExpectedUpdates();
            // Asserts only run when enabled in the JVM, so a smaller count passes unchecked in
            // normal runs and simply yields small or zero phase slices.
            assert lExpectedUpdates >= 1200 : "Insufficient space to divide task evenly.";
            
            if (sectionFactory.requiresBuilding()) {
                universalUpdates = (int) (lExpectedUpdates * 0.84);
                sessionUpdates = lExpectedUpdates - universalUpdates;
            } else {
                sessionUpdates = lExpectedUpdates;
            }
        }


        try {
            {
                if (sectionFactory.requiresBuilding()) {
                    updater.setExpectedUpdates(universalUpdates);
                    // Building uses the universalUpdates slice before any session phase starts,
                    // and finishExpectedUpdates closes that slice.
                    sectionFactory.buildAll(updater);
                    updater.finishExpectedUpdates();
                }
                
                // Only one of simpleClassInfo and classInfo is assigned here, and which one is set
                // decides how the ClassInspector is built in phase II.
                if (sectionFactory.hasSection(SimpleClassInfo_1.class)) {
                    simpleClassInfo = (SimpleClassInfo_1) sectionFactory.getSection(SimpleClassInfo_1.class);
                }
                else {
                    classInfo = sectionFactory.getClassInfo();
                }

                iUpdates = (int) (sessionUpdates * 0.05);
                iiUpdates = (int) (sessionUpdates * 0.1);
                iiiUpdates = (int) (sessionUpdates * 0.05);
                ivUpdates = (int) (sessionUpdates * 0.05);
                vUpdates = (int) (sessionUpdates * 0.05);
                viUpdates = (int) (sessionUpdates * 0.5);
                viiUpdates = (int) (sessionUpdates * 0.05);
            }
        }
        catch (SectionException e) {
            throw new MDSnapshotSessionException(30, "Unable to read class information from {0}", new Object[] {info.getContainerName()}, e);

        }
        catch (Exception e) {
            throw new MDSnapshotSessionException(30, "Unable to read class information from {0}", new Object[] {info.getContainerName()}, e);
        }

        // Phase I: each of the four retrievals is bracketed by its own set/finish pair. The finish
        // runs even when the info flag is false, so progress still advances past a skipped
        // section.
        updater.setExpectedUpdates(iUpdates);

        // retrieve heap data        
        if (info.hasHeapDump()) {
            try {
                // All four heap sections are fetched together, and a failure in any of them aborts
                // the constructor with code 35.
                heapGraph = sectionFactory.getGraph();
                heapRecords = sectionFactory.getRecords();
                recordsByClassIndex = (RecordsByClassIndex_1)sectionFactory.getSection(RecordsByClassIndex_1.class);
                recordsByClass = (RecordsByClass_1)sectionFactory.getSection(RecordsByClass_1.class);
            }
            catch (SectionException e) {
                throw new MDSnapshotSessionException(35, "Unable to read heap information from {0}", new Object[] {info.getContainerName()}, e);
            }
            catch (Exception e) {
                throw new MDSnapshotSessionException(35, "Unable to read heap information from {0}", new Object[] {info.getContainerName()}, e);
            }
        }
        updater.finishExpectedUpdates();

        updater.setExpectedUpdates(iUpdates);

        // retrieve trace data
        if (info.hasTraces()) {
            try {
                allocationTraces = (AllocationTraces_1)sectionFactory.getSection(AllocationTraces_1.class);
            }
            catch (SectionException e) {
                throw new MDSnapshotSessionException(40, "Unable to read trace information from {0}", new Object[] {info.getContainerName()}, e);
            }
            catch (Exception e) {
                throw new MDSnapshotSessionException(40, "Unable to read trace information from {0}", new Object[] {info.getContainerName()}, e);
            }
        }
        updater.finishExpectedUpdates();

        updater.setExpectedUpdates(iUpdates);

        // retrieve use case data
        if (info.hasUseCase()) {
            try {
                // Use case data comes in one of two layouts: ClassData_2 with
                // AllocatedInstances_1, or ClassData_1 with AllocatedObjects_1, ArrayData and
                // AllocatedArrays_1. Phase VI checks that the full set for one layout is non-null.
                if (sectionFactory.hasSection(ClassData_2.class)) {
                    classData2 = (ClassData_2)sectionFactory.getSection(ClassData_2.class);
                    allocatedInstances = (AllocatedInstances_1)sectionFactory.getSection(AllocatedInstances_1.class);
                }
                else {
                    classData1 = (ClassData_1)sectionFactory.getSection(ClassData_1.class);
                    allocatedObjects = (AllocatedObjects_1)sectionFactory.getSection(AllocatedObjects_1.class);
                    ad = sectionFactory.getArrayData();
                    allocatedArrays = (AllocatedArrays_1)sectionFactory.getSection(AllocatedArrays_1.class);
                }
            }
            catch (SectionException e) {
                throw new MDSnapshotSessionException(45, "Unable to read use case information from {0}", new Object[] {info.getContainerName()}, e);
            }
            catch (Exception e) {
                throw new MDSnapshotSessionException(45, "Unable to read use case information from {0}", new Object[] {info.getContainerName()}, e);
            }
        }
        updater.finishExpectedUpdates();

        updater.setExpectedUpdates(iUpdates);

        // retrieve garbage monitor data
        if (info.hasDeadClassTraces()) {
            try {
                garbageMonitorData = (GarbageMonitorData_1)sectionFactory.getSection(GarbageMonitorData_1.class);
            }
            catch (SectionException e) {
                throw new MDSnapshotSessionException(50, "Unable to garbage monitor information from {0}", new Object[] {info.getContainerName()}, e);
            }
            catch (Exception e) {
                throw new MDSnapshotSessionException(50, "Unable to garbage monitor information from {0}", new Object[] {info.getContainerName()}, e);
            }
        }
        updater.finishExpectedUpdates();
        
        // Phases II to VII share this try, so an exception from any inspector step becomes code
        // 55. The phase VII finishExpectedUpdates sits after the try.
        try {
            updater.setExpectedUpdates(iiUpdates);
            if (simpleClassInfo != null) {
                this.mClasses = new ClassInspector(simpleClassInfo);
            }
            else {
                // ConstructorCallInfo_1 is optional: when it is absent or fails to load, the
                // failure is swallowed and the ClassInspector is built with a null cci.
                ConstructorCallInfo_1 cci = null;
                try {
                    if (sectionFactory.hasSection(ConstructorCallInfo_1.class)) {
                        cci = (ConstructorCallInfo_1)sectionFactory.getSection(ConstructorCallInfo_1.class);
                    }
                }
                catch (Exception e) {
                    cci = null;
                }
                this.mClasses = new ClassInspector(classInfo, cci);
            }
            updater.finishExpectedUpdates();

            updater.setExpectedUpdates(iiiUpdates);
            // TraceInspector and RecordInspector both take mClasses, so the class inspector must
            // exist first. heapRecords, allocationTraces and heapGraph are still null here when
            // the snapshot lacks that data.
            TraceInspector ti = new TraceInspector(mClasses, allocationTraces);
            this.mRecords = new RecordInspector(mClasses, ti, heapRecords);
            this.mGraph = new GraphInspector(heapGraph);
            updater.finishExpectedUpdates();

            updater.setExpectedUpdates(ivUpdates);
            // Class fixing runs before heap and use case data are grouped into the record
            // inspector. The heap pass needs both record sections; the ArrayData pass only happens
            // in the ClassData_1 layout.
            if (recordsByClassIndex != null && recordsByClass != null) {
                fixClassInfo(mClasses, mRecords, mGraph, recordsByClassIndex, recordsByClass);
            }
            if (ad != null) {
                fixClassInfo(mClasses, ad);
            }
            updater.finishExpectedUpdates();

            updater.setExpectedUpdates(vUpdates);
            if (recordsByClassIndex != null && recordsByClass != null) {
                this.mRecords.addHeapData(recordsByClassIndex, recordsByClass);
            }
            updater.finishExpectedUpdates();

            updater.setExpectedUpdates(viUpdates);
            // The ClassData_2 layout is tried first. The ClassData_1 path needs all four of its
            // sections, otherwise no use case members are added. Both calls pass the updater, so
            // progress inside phase VI is reported by the record inspector.
            if (classData2 != null && allocatedInstances != null) {
                this.mRecords.addUseCaseMembers(classData2, allocatedInstances, updater);
            }
            else
            if (classData1 != null && allocatedObjects != null && ad != null && allocatedArrays != null) {
                this.mRecords.addUseCaseMembers(classData1, allocatedObjects, ad, allocatedArrays, updater);
            }
            updater.finishExpectedUpdates();

            updater.setExpectedUpdates(viiUpdates);
            if (garbageMonitorData != null) {
                this.mRecords.addGarbageData(garbageMonitorData);
            }
        }
        catch (Exception e) {
            throw new MDSnapshotSessionException(55, "Unable to provide data for basic views. Snapshot integrity is questionable (file {0}).", new Object[] {info.getContainerName()}, e);
        }
        updater.finishExpectedUpdates();
    }

    /**
     * Cursor-style walk: toFirstRecord must precede the hasNextRecord/nextRecord loop, and each
     * getter reads the entry the cursor currently sits on.
     */
    private void fixClassInfo(ClassInspector ci, RecordInspector ri, 
            GraphInspector gi, RecordsByClassIndex_1 recordsByClassIndex, RecordsByClass_1 recordsByClass) {

        recordsByClassIndex.toFirstRecord();
        while (recordsByClassIndex.hasNextRecord()) {
            recordsByClassIndex.nextRecord();

            // makes sure every class seen in the heap exists and has a field count and instance size
            // covering its first instance; builds array classes for array records

            long dratafenClassID = recordsByClassIndex.getClassID();
            int type = recordsByClassIndex.getType();
            long count = recordsByClassIndex.getCount();
            long offset = recordsByClassIndex.getInstanceViewOffset();
            // For type 33, only the first instance is inspected. Its id, read from recordsByClass
            // at the entry's offset, gives a graph reference count used as the field count and a
            // record size used as the instance size. Entries with count 0 have no instance and are
            // skipped.
            if (type == 33) {
                if (count > 0) {
                    long id = recordsByClass.getInstanceID(offset);
                    int rc = gi.getRefCount(id);
                    ci.guaranteeClassExists(dratafenClassID);
                    ci.guaranteeFieldCount(dratafenClassID, rc);
                    ci.guaranteeInstanceSize(dratafenClassID, ri.getRecordSize(id));
                }
            }
            else
            if (type == 34) {
                // A class id of 0 is skipped; any other id gets an array class built with it as
                // base class.
                if (dratafenClassID != 0) {
                    ci.buildArrayClassForBaseClass(dratafenClassID);
                }
            }
        }
    }

    /**
     * Builds one array class per ArrayData record from its id and name, using the same cursor
     * pattern as the heap pass.
     */
    private void fixClassInfo(ClassInspector ci, ArrayData ad) {
        ad.toFirstRecord();
        while (ad.hasNextRecord()) {
            ad.nextRecord();
            long dratafenClassID = ad.getDrataFenID();
            String name = ad.getName();
            ci.buildArrayClass(dratafenClassID, name);
        }
    }

    final Object getSessionLock() {
        return this.mSessionLock;
    }

    final RecordInspector records() {
        return this.mRecords;
    }

    final ClassInspector classes() {
        return this.mClasses;
    }

    /**
     * The TraceInspector created in the constructor is only reachable through mRecords.
     */
    final TraceInspector traces() {
        return this.mRecords.getTraceInspector();
    }

    final GraphInspector graph() {
        return this.mGraph;
    }

    /**
     * An id that is itself a known class is named "<class> " plus its name. Any other id is named
     * by its record's class plus the hex id; for example, id 255 of a class named Foo gives "Foo
     * 0Xff", because Long.toHexString yields lower case. The class lookup above runs in both
     * cases.
     */
    String getRecordName(long id) {
        long clazz = this.mRecords.getRecordClassID(id);
        StringBuffer buf = new StringBuffer();
        if (this.mClasses.isKnownClass(id)) {
            buf.append("<class> ");
            buf.append(this.mClasses.getName(id));
        }
        else {
            buf.append(this.mClasses.getName(clazz));
            buf.append(" 0X");
            buf.append(Long.toHexString(id));
        }
        return buf.toString();
    }

    String getEdgeName(HeapEdge edge) {
        // Unpacks the edge and delegates; the switch below picks the label from the edge kind.
        return getEdgeName(edge.from(), edge.to(), edge.getKind(), edge.getIndex(), edge.isJvmtiIndex());
    }

    /**
     * Kinds 0x0 to 0xa get fixed labels or names looked up in the class inspector. Any other kind
     * is named by getNameForType on the record type of from.
     */
    private String getEdgeName(long from, long to, int type, int index, boolean jvmti) {
        String name;
        long classID;
        switch (type) {
            case 0x0:
                name = "<unknown reference>"; 
                break;

            case 0x1:
                if (classes().isKnownClass(to)) {
                    name = "<class> " + classes().getName(to);
                }
                else {
                    name = "<class>";
                }
                break;

            // The field is resolved in the source record's class, by JVMTI index or by instance
            // field index depending on the edge's flag.
            case 0x2:
                classID = records().getRecordClassID(from);
                if (jvmti) {
                    name = classes().getJvmtiIndexedFieldName(classID, index);
                }
                else {
                    name = classes().getInstanceFieldName(classID, index);
                }
                break;

            // The element index is spliced into the first bracket pair of the class name, so
            // "int[]" with index 3 gives "int[3]" and "int[][]" gives "int[3][]". A name with no
            // '[' past its first character gets " [3]" appended instead.
            case 0x3:
                classID = records().getRecordClassID(from);
                String className = classes().getName(classID);
                int arrayIndex = className.indexOf('[');
                if (arrayIndex > 0) {
                    StringBuffer buf = new StringBuffer(className.length()+5);
                    buf.append(className, 0, arrayIndex+1);
                    buf.append(index);
                    arrayIndex = className.indexOf(']', arrayIndex);
                    // When no ']' follows the '[', the bracket is closed by hand.
                    if (arrayIndex > 0) {
                        buf.append(className, arrayIndex, className.length());
                    }
                    else {
                        buf.append("]");
                    }
                    name = buf.toString();
                }
                else {
                    classID = records().getRecordClassID(from);
                    name = classes().getName(classID) + " [" + index + "]";
                }
                break;

            case 0x4: 
                name = "<class loader>"; 
                break;

            case 0x5:
                name = "<signers>"; 
                break;

            case 0x6: 
                name = "<protection domain>"; 
                break;

            case 0x7:
                if (classes().isKnownClass(to)) {
                    name = "<interface> " + classes().getName(to);
                }
                else {
                    name = "<interface>";
                }
                break;

            // Here from is itself the class id, so no record lookup is made before resolving the
            // field.
            case 0x8:
                if (jvmti) {
                    name = classes().getJvmtiIndexedFieldName(from, index);
                }
                else {
                    name = classes().getStaticFieldName(from, index);
                }
                break;

            case 0x9: 
                name = "<constant pool [" + index + "]>"; 
                break;

            case 0xa: 
                name = "<superclass>"; 
                break;

            default:
                int rootType = records().getRecordType(from);
                name = classes().getNameForType(rootType);
                break;
        }
        return name;
    }
}
