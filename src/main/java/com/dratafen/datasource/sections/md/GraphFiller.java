/*
 * Base for heap-dump listeners that fill a heap graph: it holds the graph map, class info, dump,
 * object and class maps and target graph that a subclass passes in, and turns JVMPI IDs into
 * dratafen IDs.
 */
package com.dratafen.datasource.sections.md;

abstract class GraphFiller implements JVMPIHeapDumpListener, JVMPIConstants {
  protected HeapGraphMap_2 mMap;
  protected ClassInfo mClassInfo;
  protected JVMPIHeapDump_1 mJvmpiDump;
  private JVMPIObjectMap_1 mObjectMap;
  private JVMPIClassMap_1 mClassMap;
  protected HeapGraph_1 mGraph;

  protected GraphFiller(HeapGraphMap_2 map, ClassInfo classInfo,
                        JVMPIHeapDump_1 jvmpiDump, JVMPIObjectMap_1 objectMap,
                        JVMPIClassMap_1 classMap, HeapGraph_1 heapGraph) {
    mMap = map;
    mClassInfo = classInfo;
    mJvmpiDump = jvmpiDump;
    mObjectMap = objectMap;
    mClassMap = classMap;
    mGraph = heapGraph;
  }

  protected long getClassInfoOffset(long jvmpiID) {
    return mClassMap.getClassOffset(jvmpiID);
  }

  /**
   * Class IDs come first: if the class map has an offset, the ID is read from that class record;
   * otherwise the object map's ID is used. A JVMPI ID of 0 maps to 0.
   */
  protected long resolveDrataFenID(long jvmpiID) {
    if (jvmpiID == 0) {
      return 0;
    }
    long classOffset = mClassMap.getClassOffset(jvmpiID);
    long dratafenID;
    if (classOffset != 0) {
      mClassInfo.toClassRecord(classOffset);
      dratafenID = mClassInfo.getClassDrataFenID();
    } else {
      dratafenID = mObjectMap.getDrataFenID(jvmpiID);
    }
    return dratafenID;
  }
}
