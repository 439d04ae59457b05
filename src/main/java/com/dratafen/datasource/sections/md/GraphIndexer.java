/*
 * Makes one walk over a JVMPI heap dump to count each record's outgoing references and each
 * object's referrers, then lays out byte offsets for a heap graph file. Construction drives the
 * walk: NodeTally receives every dump callback, appends each record's dratafen ID and ref count to
 * two parallel lists, and tallies referrers under JVMPI IDs. The constructor then rekeys those
 * tallies by dratafen ID. Call generateOffsets after construction; until then getGeneratedOffsets
 * returns null and getHeapGraphSize returns 0.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.Hashing;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongIntIterator;
import gnu.trove.TLongLongHashMap;

class GraphIndexer {
  // initial population
  private TLongArrayList mDrataFenIDs;
  private TIntArrayList mRefCounts;
  /**
   * Referrer tallies keyed by JVMPI ID; filled only during the walk and set to null once rekeyed.
   */
  private TLongIntHashMap mJvmpiRfrCounts;

  // cooked data
  private TLongIntHashMap mDrataFenRfrCounts;
  private long mHeapGraphSize;

  private TLongLongHashMap mOffsetMap;

  GraphIndexer(ClassInfo classInfo, JVMPIHeapDump_1 heapDump,
               JVMPIObjectMap_1 objectMap, JVMPIClassMap_1 classMap) {
    // Records live in int-indexed lists, so more than Integer.MAX_VALUE records are refused.
    if (objectMap.getRecordCount() > Integer.MAX_VALUE) {
      throw new RuntimeException("Unable to index more than max int: " + objectMap.getRecordCount());
    } else {
      int numRecords = (int) objectMap.getRecordCount();
      mDrataFenIDs = new TLongArrayList();
      mRefCounts = new TIntArrayList();
      mJvmpiRfrCounts = new TLongIntHashMap(numRecords, Hashing.longHashingStrategy());

      // The NodeTally constructor walks the whole dump, so the record lists and JVMPI tallies are
      // complete when it returns.
      new NodeTally(heapDump, classInfo, objectMap, classMap);

      mDrataFenRfrCounts = new TLongIntHashMap(mJvmpiRfrCounts.size(), Hashing.longHashingStrategy());
      TLongIntIterator iter = mJvmpiRfrCounts.iterator();
      while (iter.hasNext()) {
        iter.advance();
        long jvmpiID = iter.key();
        long classOffset = classMap.getClassOffset(jvmpiID);
        long dratafenID;
        if (classOffset != 0) {
          classInfo.toClassRecord(classOffset);
          dratafenID = classInfo.getClassDrataFenID();
        } else {
          dratafenID = objectMap.getDrataFenID(jvmpiID);
        }
        // A JVMPI ID that neither map knows resolves to 0, and its tally is dropped.
        if (dratafenID == 0) {
          continue;
        }
        // Two JVMPI IDs resolving to one dratafen ID would make its count ambiguous, so indexing
        // aborts.
        if (mDrataFenRfrCounts.contains(dratafenID)) {
          throw new RuntimeException("Index contains two referrer counts for ID: " + dratafenID +
            ", " + mDrataFenRfrCounts.get(dratafenID) + "/" + iter.value());
        }
        mDrataFenRfrCounts.put(dratafenID, iter.value());
      }
      mJvmpiRfrCounts = null;
    }
  }

  long getRecordCount() {
    return mDrataFenIDs.size();
  }

  long getDrataFenID(long index) {
    return mDrataFenIDs.get((int) index);
  }

  int getRefCount(long index) {
    return mRefCounts.get((int) index);
  }

  /**
   * Records that nobody refers to are absent from the map, and Trove's get yields 0 for them.
   */
  int getRfrCount(long index) {
    return mDrataFenRfrCounts.get(getDrataFenID(index));
  }

  public long getHeapGraphSize() {
    return mHeapGraphSize;
  }

  public TLongLongHashMap getGeneratedOffsets() {
    return mOffsetMap;
  }

  /**
   * Gives each record, in list order, a start offset and keeps the running end as mHeapGraphSize.
   */
  public void generateOffsets() {
    int count = mDrataFenIDs.size();
    mOffsetMap = new TLongLongHashMap(count, Hashing.longHashingStrategy());
    // records start at offset 8; each takes 32 bytes plus 4 per ref and referrer
    long offset = 8L;
    for (int i = 0; i < count; i++) {
      long dratafenID = mDrataFenIDs.get(i);
      int refCount = mRefCounts.get(i);
      int rfrCount = mDrataFenRfrCounts.get(dratafenID);
      mOffsetMap.put(dratafenID, offset);
      // For example, a record at offset 8 with 3 refs and 2 referrers takes 32 + 5 * 4 = 52 bytes,
      // so the next record starts at 60.
      offset += 32 + ((refCount + rfrCount) * 4);
    }
    mHeapGraphSize = offset;
  }

  /**
   * Keeps the two lists in step; an ID of 0 is rejected because 0 means unresolved.
   */
  private void addRecord(long dratafenID, int refCount) {
    if (dratafenID == 0) {
      throw new RuntimeException("Invalid dratafen ID");
    }
    mDrataFenIDs.add(dratafenID);
    mRefCounts.add(refCount);
  }

  /**
   * increment fails when the key is absent, and the count then starts at 1; an ID of 0 is a null
   * reference and is not counted.
   */
  private void addObjectReferrer(long jvmpiID) {
    if ((jvmpiID != 0) && !mJvmpiRfrCounts.increment(jvmpiID)) {
      mJvmpiRfrCounts.put(jvmpiID, 1);
    }
  }

  /**
   * Dump listener that feeds the outer lists and tallies; every callback except offsetNotifier
   * adds exactly one record.
   */
  private class NodeTally implements JVMPIHeapDumpListener {
    private JVMPIHeapDump_1 mHeapDump;
    private JVMPIObjectMap_1 mObjectMap;
    private JVMPIClassMap_1 mClassMap;
    private ClassInfo mClassInfo;

    private NodeTally(JVMPIHeapDump_1 heapDump, ClassInfo classInfo, JVMPIObjectMap_1 objectMap,
                      JVMPIClassMap_1 classMap) {
      mHeapDump = heapDump;
      mClassInfo = classInfo;
      mObjectMap = objectMap;
      mClassMap = classMap;
      mHeapDump.walkDump(this);
    }

    /**
     * Unlike GraphFiller's version, an object with no dratafen ID gets the dump's next free one
     * here, and it is stored in the object map so later lookups agree.
     */
    private long resolveDrataFenID(long jvmpiID) {
      long classOffset = mClassMap.getClassOffset(jvmpiID);
      long dratafenID;
      if (classOffset != 0) {
        mClassInfo.toClassRecord(classOffset);
        dratafenID = mClassInfo.getClassDrataFenID();
      } else {
        dratafenID = mObjectMap.getDrataFenID(jvmpiID);
        if (dratafenID == 0) {
          dratafenID = mHeapDump.nextAvailableDrataFenID();
          mObjectMap.add(jvmpiID, dratafenID);
        }
      }
      return dratafenID;
    }

    public void offsetNotifier(long offset) {}

    /**
     * Each root callback makes a synthetic record with a fresh ID and one reference to the rooted
     * object, so an object rooted twice gets two referrers.
     */
    public void unknown(long jvmpiID) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void jniGlobal(long jvmpiID, long jniGlobalRef) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void jniLocal(long jvmpiID, long threadID, int frameNum) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void javaFrame(long jvmpiID, long threadID, int frameNum) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void nativeStack(long jvmpiID, long threadID) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void stickyClass(long jvmpiID) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void threadBlock(long jvmpiID, long threadID) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void monitorUsed(long jvmpiID) {
      addRecord(mHeapDump.nextAvailableDrataFenID(), 1);
      addObjectReferrer(jvmpiID);
    }

    public void classDump(long jvmpiClassID, long jvmpiSuperClassID, TLongArrayList interfaces,
                          TLongArrayList constantPool, long classLoaderObjID, long signersObjID,
                          long protectionDomainObjID, long stringObjForClassName, long instanceSize,
                          TLongArrayList staticFieldIDs) {
      long classOffset = mClassMap.getClassOffset(jvmpiClassID);
      mClassInfo.toClassRecord(classOffset);
      long classDrataFenID = mClassInfo.getClassDrataFenID();
      // The class map and class info must agree on the class's ID, and resolveDrataFenID returns
      // the class record ID whenever the class map has an offset.
      if (resolveDrataFenID(jvmpiClassID) != classDrataFenID) {
        throw new RuntimeException("Invalid class IDs: " + classDrataFenID + "/" + resolveDrataFenID(jvmpiClassID));
      }

      int length = staticFieldIDs.size();
      // A class record's references are its static field values, and each one counts as a referrer
      // of its target.
      addRecord(classDrataFenID, length);
      for (int i = 0; i < length; i++) {
        addObjectReferrer(staticFieldIDs.get(i));
      }
    }

    /**
     * Instance and object-array records hold one reference per field or element, and each non-zero
     * value counts as a referrer of its target.
     */
    public void instanceDump(long jvmpiID, long jvmpiClassID, TLongArrayList jvmpiFieldIDs) {
      long dratafenID = resolveDrataFenID(jvmpiID);
      int length = jvmpiFieldIDs.size();
      addRecord(dratafenID, length);
      for (int i = 0; i < length; i++) {
        addObjectReferrer(jvmpiFieldIDs.get(i));
      }
    }

    public void objArrayDump(long jvmpiID, long jvmpiClassID, TLongArrayList elements) {
      long dratafenID = resolveDrataFenID(jvmpiID);
      int length = elements.size();
      addRecord(dratafenID, length);
      for (int i = 0; i < length; i++) {
        addObjectReferrer(elements.get(i));
      }
    }

    /**
     * Primitive arrays hold no references, so they get a record with a ref count of 0 and tally
     * nothing.
     */
    public void booleanArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void byteArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void charArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void shortArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void intArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void longArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void floatArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }

    public void doubleArrayDump(long jvmpiID, int numElements) {
      addRecord(resolveDrataFenID(jvmpiID), 0);
    }
  }
}
