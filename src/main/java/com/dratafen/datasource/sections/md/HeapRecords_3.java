package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;

import java.io.PrintStream;

/**
 * This class reads the instance dumps records.
 * Not guaranteed to be thread safe
 */
public class HeapRecords_3 extends HeapRecordsImpl{
  public HeapRecords_3(ReadableSection section,
                    AbstractSectionFactory asf){
    super(section, asf);
  }

  /**
   * Read heap root record
   */
  protected void readHeapRootRecord(){

    mRfrSize = 0;
    mRfrClass = 0;

    mRootKind = mSection.getByte();
    mRfrID = mSection.getV8();

    long refSet = mSection.getOffset();
    // A heap root carries exactly one reference, so no count is stored, and the entry starts at
    // refSet.
    mRemainingRefs = 1;
    mListener.heapRootRef(mRecordOffset, mRfrID, refSet);
  }

  /**
   * Read stack root record
   */
  protected void readStackRootRecord(){

    mRfrSize = 0;
    mRfrClass = 0;
    mRootKind = mSection.getByte();
    mRfrID = mSection.getV8();

    // The trace ID sits between the ID and the reference, in the order writeStackRoot writes it.
    long traceId = mSection.getU4();

    long refSet = mSection.getOffset();
    mRemainingRefs = 1;
    mListener.stackRootRef(mRecordOffset, mRfrID, traceId, refSet);
  }

  /**
   * Read array record
   */
  protected void readArrayRecord(){

    // Arrays are not roots, so the kind is cleared to keep an earlier root's kind from lingering.
    mRootKind = (byte)0;
    mRfrID = mSection.getV8();
    mRfrClass = mSection.getV8();
    mRfrSize = mSection.getV8();
    mArrayLen = (int)mSection.getV8();
    // The reference count follows the length, matching writeObjectRefCount after writeArrayRfr.
    int numRefs = mSection.getInt();
    long refSet = mSection.getOffset();
    mRemainingRefs = numRefs;

    mListener.objectRef(mRecordOffset, mRfrID, mRfrClass, mRfrSize, refSet, numRefs);
  }

  /**
   * Prints the heap root record for debugging
   * @param ps
   */
  protected void dumpHeapRoot(PrintStream ps){
    ps.println("Heap root dump: " + hexString(mRfrID));
    ps.println("\tKind: " + hexString(mRootKind));
    dumpRefs(ps);
  }

  /**
   * Prints the stack root record for debugging
   * @param ps
   */
  protected void dumpStackRoot(PrintStream ps) {
    ps.println("Stack root dump: " + hexString(mRfrID));
    ps.println("\tKind: " + hexString(mRootKind));
    dumpRefs(ps);
  }

  /**
   * Prints the array record for debugging
   * @param ps
   */
  protected void dumpArrayRef(PrintStream ps){
    ps.println("Array dump: " + hexString(mRfrID));
    ps.println("\tClass: " + hexString(mRfrClass));
    ps.println("\tSize: " + hexString(mRfrSize) + "/" + mRfrSize);
    ps.println("\tLength: " + hexString(mArrayLen) + "/" + mArrayLen);
    ps.println("\tRef count: " + mRemainingRefs);
    dumpRefs(ps);
  }

/*

    Writers code
    These methods are static

*/

/**
 * calculates section length from section props
 * @param numInstances
 * @param numrefs
 * @return
 */
  static long getSectionLength(long numInstances, long numrefs){
    // Fixed widths: 10 instances and 100 refs give 10*32 + 100*14 = 1720 bytes.
    return (numInstances*(8*4)) + //records
           (numrefs*(1+1+4+8));      //refs
  }

  // length calculation using the given id size; 0 means the maximum V8 length
  static long getSectionLength(long numObjects, long numrefs,
	long numArrays, long numHeapRoots, long numStackRoots, int idsize){
	  // A zero size is taken as 9 bytes per ID.
	  if (idsize==0) idsize = 9;
    // Sums tag, IDs and count per object, with kind and index (5 bytes) plus an ID per ref; with
    // idsize 4, one object with two refs gives 17 + 18 + 1 + 8 = 44. Roots count only tag, kind,
    // ID and the trace ID, so their single ref must be in numrefs.
    return (numObjects*(1+idsize*3+4)) + //records
           (numrefs*(5+idsize))      //refs
           +(numArrays*idsize)
           +(numStackRoots*(2+idsize+4))
		   +(numHeapRoots*(2+idsize))
		   +1 //EOF record
		   +8;
  }

/**
 * Writes record count
 * @param wr
 * @param numRecords
 */
  static void writeRecordCount(WritableSection wr, long numRecords){
    // The count goes at offset 0, so it can be patched in once the records are written.
    wr.putLong(0, numRecords);
  }

  /**
   * Writes record to section
   * @param wr
   * @param recordKind
   * @param rfrID
   * @param rfrClass
   * @param rfrSize
   * @param offset
   * @param refs
   */
  static void writeRecord(WritableSection wr, byte recordKind, long rfrID, long rfrClass,
                          long rfrSize, byte offset, long[] refs){

    wr.putByte(recordKind);
    wr.putV8(rfrID);
    wr.putV8(rfrClass);
    wr.putV8(rfrSize);
    wr.putInt(refs.length);

    for(int i=0;i<refs.length;i++){
      wr.putByte(offset);
      wr.putInt(i);
      wr.putV8(refs[i]);
    }
  }

/**
 * Write EOF record
 * @param wr
 */
  static void writeEOFRecord(WritableSection wr){
    wr.putByte((byte)3);
  }

    /**
   * Write object rfr record to section
   * @param ws
   * @param rfrID
   * @param rfrClass
   * @param rfrSize
   */
  static void writeObjectRfr(WritableSection ws, long rfrID, long rfrClass, long rfrSize)  {
	// The ref count is not included; writeObjectRefCount and that many writeObjectRef calls must
	// follow.
	ws.putByte((byte)2);
    ws.putV8(rfrID);
    ws.putV8(rfrClass);
    ws.putV8(rfrSize);
  }

  /**
   * Writes array rfr record to section
   * @param ws
   * @param type
   * @param rfrID
   * @param rfrClass
   * @param rfrSize
   * @param arrayLen
   */
  static void writeArrayRfr(WritableSection ws, int type, long rfrID, long rfrClass, long rfrSize,long arrayLen) {
	 // The tag comes from the caller, unlike writeObjectRfr, which always writes 2.
	 ws.putByte((byte)type);
     ws.putV8(rfrID);
     ws.putV8(rfrClass);
     ws.putV8(rfrSize);
     ws.putV8(arrayLen);
  }

  /**
   * Write object refcount to section
   * @param ws
   * @param numRefs
   */
  static void writeObjectRefCount(WritableSection ws, int numRefs) {
    ws.putInt(numRefs);
  }

  /**
   * Writes object reference to section
   * @param ws
   * @param kind
   * @param index
   * @param dstId
   */
  static void writeObjectRef(WritableSection ws, byte kind, int index, long dstId) {
    // A zero destination ID is caught only when assertions are enabled.
    assert(dstId != 0);
    ws.putByte(kind);
    ws.putInt(index);
	ws.putV8(dstId);
  }

/**
 * Write stack root record to section
 * @param ws
 * @param kind
 * @param traceId
 * @param rfrId
 * @param dstId
 */
  static void writeStackRoot(WritableSection ws, byte kind, long traceId, long rfrId, long dstId) {
    // The one reference is written inline with index -1 and no count, because the reader sets the
    // remaining refs to 1.
    ws.putByte((byte)1);
    ws.putByte(kind);
    ws.putV8(rfrId);
    ws.putU4(traceId);
    ws.putByte((byte)27);//offset byte
    ws.putInt(-1);//index(as this is single ref this should be -1)
    ws.putV8(dstId);
  }

/**
 * write heap root item
 * @param ws
 * @param kind
 * @param rfrID
 * @param dstID
 */
  static void writeHeapRoot(WritableSection ws, byte kind, long rfrID, long dstID) {
	ws.putByte((byte)0);
	ws.putByte(kind);
	ws.putV8(rfrID);
	ws.putByte((byte)27);
	ws.putInt(-1);
	ws.putV8(dstID);
  }
}
