package com.dratafen.datasource.legacy.prof;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Line Data Record contains information on a single line's execution status.
 * A number of boolean flags are used to determine which of the last 5 parameters
 * are valid.
 **/
public class ProfilerLineDataRecord
  extends GenericSnapshotRecord {

  /**
   * Bit masks tested against the flag byte. OBJECTS_ALLOC covers bits 7 to 31, but a flag read
   * from the stream is 0 to 255, so there it can only match 0x80.
   */
  public static final int NUM_CALLS        = 0x00000001;
  public static final int SELF_TIME        = 0x00000002;
  public static final int CHILDRENS_TIME   = 0x00000004;
  public static final int SELF_MEMORY      = 0x00000008;
  public static final int CHILDRENS_MEMORY = 0x00000010;
  public static final int SELF_CLOCKTIME   = 0x00000040;
  public static final int OBJECTS_ALLOC    = 0xFFFFFF80;


  /** Id for the representation of this record type in the snapshot stream.**/
  public final static byte id = 0x1e;

  private int methodId;
  private short lineIndex;
  private int flag;
  private int numCalls;
  private long selfTime;
  private long childrenTime;
  private int selfObject;
  private int childrenObject;


  /**
   * Construct a new record by reading the values from a snapshot stream.
   * @param stream the stream to read the data from
   * @exception SnapshotException if a stream error occurred
   **/
  public ProfilerLineDataRecord(SnapshotDataInput stream)
	throws IOException, SnapshotException {
    super(stream);
    methodId = stream.readJPInt();
    lineIndex = stream.readJPShort();

    // The flag is read unsigned, so it is 0 to 255 and never sign-extends into the OBJECTS_ALLOC
    // bits.
    flag = stream.readUnsignedByte();

    // The optional fields follow in a fixed order (calls, self time, children time, then the
    // object pair). Each is present only when its bit is set, and an absent field is left as 0.
    if ((flag & NUM_CALLS) != 0) {
      numCalls = stream.readJPInt();
    } else {
      numCalls = 0;
    }

    if ((flag & SELF_TIME) != 0) {
      // The time is stored as a date and kept as that date's millisecond value.
      selfTime = stream.readDate().getTime();
    } else {
      selfTime = 0;
    }

    if ((flag & CHILDRENS_TIME) != 0) {
      childrenTime = stream.readDate().getTime();
    } else {
      childrenTime = 0;
    }

    // This literal equals OBJECTS_ALLOC. Both object counts are read together or not at all.
    if ((flag & 0xFFFFFF80) != 0) {
      selfObject = stream.readJPInt();
      childrenObject = stream.readJPInt();
    } else {
      selfObject = 0;
      childrenObject = 0;
    }
  }

  public ProfilerLineDataRecord(int methodId, short lineIndex, int numCalls, long selfTime,
                                long childrenTime, int selfObject, int childrenObject) {
    this.methodId = methodId;
    this.lineIndex = lineIndex;
    // A record built here claims calls, both times and the object pair. Because OBJECTS_ALLOC sets
    // the high bits, the flag is negative: 0xFFFFFF87 is -121. The memory bits are not set.
    this.flag = OBJECTS_ALLOC | NUM_CALLS | SELF_TIME | CHILDRENS_TIME;
    this.numCalls = numCalls;
    this.selfTime = selfTime;
    this.childrenTime = childrenTime;
    this.selfObject = selfObject;
    this.childrenObject = childrenObject;
  }


  /**
   * Returns the name of this record.
   * @return the name of this record.
   **/
  public String getName() {
    return "Line data";
  }


  /**
   * Returns the headings and values for the fields in this record.
   * @return the headings and values for the fields in this record
   **/
  public Iterator getFields() {
    ArrayList ar = new ArrayList();

    ar.add(new GenericSnapshotField("MethodID",Integer.valueOf(methodId)));
    ar.add(new GenericSnapshotField("LineIndex",Short.valueOf(lineIndex)));
    ar.add(new GenericSnapshotField("Flag",Integer.valueOf(flag)));
    ar.add(new GenericSnapshotField("NumCalls",Integer.valueOf(numCalls)));
    ar.add(new GenericSnapshotField("SelfTime",Long.valueOf(selfTime)));
    ar.add(new GenericSnapshotField("ChildrenTime",Long.valueOf(childrenTime)));
    ar.add(new GenericSnapshotField("SelfObject",Integer.valueOf(selfObject)));
    ar.add(new GenericSnapshotField("ChildrenObject",Integer.valueOf(childrenObject)));

    return ar.iterator();
  }


  /**
   * Returns the method id that this information is for.
   * @return the method id that this information is for
   **/
  public int getMethodId() {
    return methodId;
  }

  /**
   * Returns the line index that this information is for.
   * @return the line index that this information is for
   **/
  public short getLineIndex() {
    return lineIndex;
  }

  /**
   * Returns the flag value that controls what information is available.
   * @return the flag value that controls what information is available
   **/
  public int getFlag() {
    return flag;
  }

  /**
   * Returns the number of times this line has been executed.
   * @return the number of times this line has been executed
   **/
  public int getNumCalls() {
    return numCalls;
  }

  /**
   * Returns the time spent in-between measurement points. This could include
   * time spent executing this line of code, or any method called before the
   * next measurement point.
   * @return the time spent in-between measurement points
   **/
  public long getSelfTime() {
    return selfTime;
  }

  /**
   * Returns the time spent between measurement points which is not in
   * <code>selfTime</code>.
   * @return the time spent between measurement points which is not in
   * <code>selfTime</code>
   **/
  public long getChildrenTime() {
    return childrenTime;
  }

  /**
   * Returns the memory allocated by this method between measurement points.
   * @return the memory allocated by this method between measurement points
   **/
  public int getSelfObject() {
    return selfObject;
  }

  /**
   * Returns the children object value for this record.
   * @return the children object value for this record
   **/
  public int getChildrenObject() {
    return childrenObject;
  }

  public void setMethodId(int methodId) {
    this.methodId = methodId;
  }
  
  public void setLineIndex(short lineIndex) {
    this.lineIndex = lineIndex;
  }
  
  /**
   * This changes only the flag; the optional field values are left as they are.
   */
  public void setFlag(int flag) {
    this.flag = flag;
  }
  
  public void setNumCalls(int numCalls) {
    this.numCalls = numCalls;
  }
  
  public void setSelfTime(long selfTime) {
    this.selfTime = selfTime;
  }
  
  public void setChildrenTime(long childrenTime) {
    this.childrenTime = childrenTime;
  }
  
  public void setSelfObject(int selfObject) {
    this.selfObject = selfObject;
  }
  
  public void setChildrenObject(int childrenObject) {
    this.childrenObject = childrenObject;
  }

}
