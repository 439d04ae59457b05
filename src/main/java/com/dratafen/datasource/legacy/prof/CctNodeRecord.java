package com.dratafen.datasource.legacy.prof;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Cct Node Record contains information on a single node in the CCT
 * (Calling Context Tree).
 **/

public class CctNodeRecord extends GenericSnapshotRecord {
  public static  final byte HIGH_DETAIL = 0x01;
  public static  final byte MEDIUM_DETAIL = 0x02;
  public static  final byte LOW_DETAIL = 0x03;
  public static  final byte CUT_OFF = 0x04;
  public static  final byte OLD_VERSION_TAG = 42;

  private int nodeId;
  private long selfTime;
  private long cumulativeTime;
  private long selfMem;
  private long cumulativeMem;
  private int methodId;
  private int parentNode;
  private int firstBornNode;
  private int siblingNode;
  private int numCalls;
  private byte focusCounter;
  private byte recursive;
  private byte tag;

  /**
   * 2^23 is the top bit of a 24-bit field; the int form of expand treats any value at or above it
   * as flagged.
   */
  private static final int MAX3BYTE = (1 << 23);
  /**
   * 2^47 is the top bit of a 48-bit field; the long form of expand treats any value at or above it
   * as flagged.
   */
  private static final long MAX6BYTE = ((long)1 << 47);
  private static final int SNAPSHOT_SCALE_FACTOR = 1000;

  /**
   * Returns the length of this record in bytes.
   * @return the length of this record in bytes
   **/
  public static long getRecordSize() {
    // CctNodeSection divides byte offsets by this size to number nodes, so it must equal the bytes
    // the stream constructor consumes.
    return 36;
  }

  /**
   * Construct a new record by reading the values from a snapshot stream.
   * @param nodeId the id of the node
   * @param stream the stream to read the data from
   * @exception IOException if a stream error occurred
   **/
  public CctNodeRecord(int nodeId, SnapshotDataInput stream)
	throws IOException {
    super(stream);
    this.nodeId = nodeId;
    // Fields are read in their fixed on-stream order, so moving one read shifts every field after
    // it. The time and memory values pass through expand to undo the snapshot's scaling.
    selfTime = expand(stream.readLongShortLast());
    cumulativeTime = expand(stream.readLongShortFirst());
    selfMem = expand(stream.readIntByteLast());
    cumulativeMem = expand(stream.readIntByteFirst()); 
    methodId = stream.readIntByteLast();
    parentNode = stream.readIntByteFirst();   
    firstBornNode = stream.readIntByteLast();
    siblingNode = stream.readIntByteFirst();
    numCalls = stream.readIntByteLast();
    // The last three fields are single bytes and are kept unscaled.
    focusCounter = stream.readByte();
    recursive = stream.readByte();
    tag = stream.readByte();
  }

  /**
   * Construct a new record.
   * @param nodeId the id of the node
   * @param selfTime the values of the self time
   **/
  public CctNodeRecord(int nodeId, long selfTime, long culmulativeTime,
                       int selfMem, int culmulativeMem, int methodId,
                       int parentNode, int firstBornNode, int siblingNode,
                       int numCalls, byte recursive, byte tag) {
    // Values are stored exactly as given, with no expand step. The focus counter is always 1 here.
    this.nodeId = nodeId;
    this.selfTime = selfTime;
    this.cumulativeTime = culmulativeTime;
    this.selfMem = selfMem;
    this.cumulativeMem = culmulativeMem;
    this.methodId = methodId;
    this.parentNode = parentNode;
    this.firstBornNode = firstBornNode;
    this.siblingNode = siblingNode;
    this.numCalls = numCalls;
    this.focusCounter = 1;
    this.recursive = recursive;
    this.tag = tag;
  }
  

  /**
   * Returns the name of this record.
   * @return the name of this record.
   **/
  public String getName() {
    return "CCT Node";
  }

  protected long readAheadBytes(SnapshotDataInput stream) {
    return 0;
  }


  /**
   * Returns the headings and values for the fields in this record.
   * @return the headings and values for the fields in this record
   **/
  public Iterator getFields() {
    // Fields are listed in the same order as they are read from the stream.
    ArrayList ar = new ArrayList();

    ar.add(new GenericSnapshotField("NodeId",Integer.valueOf(nodeId)));
    ar.add(new GenericSnapshotField("SelfTime",Long.valueOf(selfTime))); 
    ar.add(new GenericSnapshotField("CumulativeTime",Long.valueOf(cumulativeTime))); 
    ar.add(new GenericSnapshotField("SelfMemory",Long.valueOf(selfMem)))
      ; 
    ar.add(new GenericSnapshotField("CumulativeMemory",Long.valueOf(cumulativeMem)))
      ;
    ar.add(new GenericSnapshotField("MethodId",Integer.valueOf(methodId)));
    ar.add(new GenericSnapshotField("ParentNode",Integer.valueOf(parentNode)));
    ar.add(new GenericSnapshotField("FirstBornNode",Integer.valueOf(firstBornNode)));
    ar.add(new GenericSnapshotField("SiblingNode",Integer.valueOf(siblingNode)));
    ar.add(new GenericSnapshotField("NumCalls",Integer.valueOf(numCalls)));
    ar.add(new GenericSnapshotField("FocusCounter",Byte.valueOf(focusCounter))); 
    ar.add(new GenericSnapshotField("Recursive",Byte.valueOf(recursive)));
    ar.add(new GenericSnapshotField("Tag",Byte.valueOf(tag)));

    return ar.iterator();
  }

  /**
   * Returns the cct node id for this record.
   * @return the cct node id for this record.
   * */
  public int getNodeId() {
    return nodeId;
  }


  /**
   * Returns the self time value for this record.
   * @return the self time value for this record
   **/
  public long getSelfTime() {
    return selfTime;
  }

   /**
   * Returns the cumulative time value for this record.
   * @return the cumulative time value for this record
   **/
  public long getCumulativeTime() {
    return cumulativeTime;
  }

  /**
   * Returns the self memory value for this record.
   * @return the self memory value for this record
   **/
  public long getSelfMem() {
    return selfMem;
  }

  /**
   * Returns the cumulative memory value for this record.
   * @return the cumulative memory value for this record
   **/
  public long getCumulativeMem() {
    return cumulativeMem;
  }


  /**
   * Returns the method id for this record
   * @return the method id for this record.
   * */
  public int getMethodId() {
    return methodId;
  }


  /**
   * Returns the parent node value for this record.
   * @return the parent node value for this record
   **/
  public int getParentNode() {
    return parentNode;
  }

  /**
   * Returns the first born node value for this record.
   * @return the first born node value for this record
   **/
  public int getFirstBornNode() {
    return firstBornNode;
  }

  /**
   * Returns the sibling node value for this record.
   * @return the sibling node value for this record
   **/
  public int getSiblingNode() {
    return siblingNode;
  }


  /**
   * Returns the number of calls for this record.
   * @return the number of calls for this record
   **/
  public int getNumCalls() {
    return numCalls;
  }

  /**
   * Returns the focus counter for this record.
   * @return the focus counter for this record
   **/
  public byte getFocusCounter() {
    return focusCounter;
  }

  /**
   * Returns the recursive field of this record.
   * @return the recursive field of this record
   **/
  public byte getRecursive() {
    return recursive;
  }

  /**
   * Returns the tag field of this record.
   * @return the tag field of this record
   **/
  public byte getTag() {
    return tag;
  }


  // Values with the top bit set are stored scaled down by SNAPSHOT_SCALE_FACTOR.
  private static long expand(long value) {
    if( value >= MAX6BYTE) {
      // A flagged value drops bit 47 and is scaled back up; for example, (1L << 47) | 12 gives 12
      // * 1000 = 12000. Values below 2^47 are returned unchanged.
      value &= ~(1L << 47); // MSB
      assert value < MAX6BYTE;
      value *= SNAPSHOT_SCALE_FACTOR;
    } 
    return value;
  }

  private static long expand(int value) {
    if (value >= MAX3BYTE) {
      // All 24 bits set is a sentinel that becomes -1 rather than a scaled value. Negative ints
      // fail the test above and pass through unchanged.
      if (value == 0x00FFFFFF) {
        value = -1;
      } else {
        value &= 0x007FFFFF; // MSB
        // The cast to long comes before the multiply because 0x7FFFFF * 1000 = 8,388,607,000 would
        // overflow an int.
        return (long) value * SNAPSHOT_SCALE_FACTOR;
      }
    }
    return value;
  }
}
