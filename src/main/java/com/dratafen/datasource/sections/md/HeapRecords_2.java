package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ContainerOutputStream;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This class reads the instance dumps records.
 * Not guaranteed to be thread safe
 */
public class HeapRecords_2 extends HeapRecordsImpl{
  /**
   * Not guaranteed to be thread safe: the reader keeps the current record's fields in shared
   * members.
   */
  public HeapRecords_2(ReadableSection section,
                    AbstractSectionFactory asf){
    super(section, asf);
  }

  /**
   * Read heap root record
   */
  protected void readHeapRootRecord(){

    // Root records carry no class or size, so both are zeroed to keep the previous record's values
    // out.
    mRfrSize = 0;
    mRfrClass = 0;

    mRootKind = mSection.getByte();
    mRfrID = mSection.getV8();

    // The single reference entry starts right after the ID, and its offset goes to the listener
    // rather than being parsed here.
    long refSet = mSection.getOffset();
    // A heap root carries exactly one reference (see writeHeapRoot), so no count is stored for it.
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
    // The reference count follows the length, matching writeObjectRefCount called after
    // writeArrayRfr.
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
    // Fixed widths of 32 bytes per instance and 14 per ref: 10 instances and 100 refs give 320 +
    // 1400 = 1720.
    return (numInstances*(8*4)) + //records
           (numrefs*(1+1+4+8));      //refs
  }
/**
 * Writes record count
 * @param wr
 * @param numRecords
 */
  static void writeRecordCount(WritableSection wr, long numRecords){
    // The count goes at offset 0, so it can be filled in after the records are written.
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

    // Every reference gets the same offset byte, and the index is its position in refs.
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
   * Write record count to outputstream
   * @param c
   * @param recordCount
   * @throws IOException
   */
  static void writeRecordCount(ContainerOutputStream c, long recordCount) throws IOException {
    // A stream cannot go back, so this must be written before any record.
    c.putLong(recordCount);
  }

  /**
   * Write object rfr recordto outputstream
   * @param c
   * @param rfrID
   * @param rfrClass
   * @param rfrSize
   * @throws IOException
   */
  static void writeObjectRfr(ContainerOutputStream c, long rfrID, long rfrClass, long rfrSize) throws IOException {
    // No ref count is written here; writeObjectRefCount and one writeObjectRef per ref must
    // follow.
    c.write(2);
    c.putV8(rfrID);
    c.putV8(rfrClass);
    c.putV8(rfrSize);
  }

  /**
   * Writes array rfr record to outputstream
   * @param c
   * @param rfrID
   * @param rfrClass
   * @param rfrSize
   * @param arrayLen
   * @throws IOException
   */
  static void writeArrayRfr(ContainerOutputStream c, long rfrID, long rfrClass, long rfrSize,long arrayLen) throws IOException {
     c.write(4);
     c.putV8(rfrID);
     c.putV8(rfrClass);
     c.putV8(rfrSize);
     c.putV8(arrayLen);
  }

  /**
   * Write object refcount to outputstream
   * @param c
   * @param numRefs
   * @throws IOException
   */
  static void writeObjectRefCount(ContainerOutputStream c, int numRefs) throws IOException {
    c.putInt(numRefs);
  }

  /**
   * Writes object reference to outputstream
   * @param c
   * @param kind
   * @param index
   * @param dstId
   * @throws IOException
   */
  static void writeObjectRef(ContainerOutputStream c, int kind, int index, long dstId) throws IOException {
    // A zero destination ID is caught only when assertions are enabled.
    assert(dstId != 0);
    c.write(kind);
    c.putInt(index);
    c.putV8(dstId);
  }

  /**
   * Write heap root record to outputstream
   * @param c
   * @param kind
   * @param rfrId
   * @param dstId
   * @throws IOException
   */
  static void writeHeapRoot(ContainerOutputStream c, int kind, long rfrId, long dstId) throws IOException {
    // The one reference is written inline after the ID with no count, because the reader assumes
    // exactly one.
    c.write(0);
    c.write(kind);
    c.putV8(rfrId);
    c.write(27);//offset byte
    c.putInt(-1);//index(as this is single ref this should be -1)
    c.putV8(dstId);
  }

  static void writeStackRoot(ContainerOutputStream c, int kind, long traceId, long rfrId, long dstId) throws IOException {
    c.write(1);
    c.write(kind);
    c.putV8(rfrId);
    // The trace ID comes after the ID, which is the order readStackRootRecord expects.
    c.putU4(traceId);
    c.write(27);//offset byte
    c.putInt(-1);//index(as this is single ref this should be -1)
    c.putV8(dstId);
  }

  static void writeEOFRecord(ContainerOutputStream c) throws IOException {
    c.write(3);
  }
}
