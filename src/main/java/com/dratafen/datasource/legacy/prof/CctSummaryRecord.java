/*
 * Holds the summary record that opens a CCT node section: a status, two node counts and a padding
 * word, read from a snapshot stream or built directly, and shown as labelled fields. The node
 * section subtracts this record's size from the stream position when it numbers the node records
 * that follow.
 */
package com.dratafen.datasource.legacy.prof;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CctSummaryRecord extends GenericSnapshotRecord {
  private int status;
  private int numnodes1;
  private int numnodes2;
  private int pad;

  public static long getRecordSize() {
    // CctNodeSection subtracts this when deriving node ids, so a node record starting at byte 52
    // gets id (52 - 16) / 36 = 1.
    return 16;
  }
  
  public CctSummaryRecord(SnapshotDataInput stream)
	throws IOException {
	super(stream);
    // The four ints are read in stored order, so reordering these reads would shift every value.
    status = stream.readInt();
    numnodes1 = stream.readInt();
    numnodes2 = stream.readInt();
    pad = stream.readInt();
  }

  public CctSummaryRecord(int status, int numnodes) {
    this.status = status;
    this.numnodes1 = numnodes;
    // Both counts get the same value, and getNumNodes returns only the first.
    this.numnodes2 = numnodes;
    this.pad = 0;
  }

  public String getName() {
    return "CCT summary";
  }

  public Iterator getFields() {
    ArrayList ar = new ArrayList();

    ar.add(new GenericSnapshotField("MethodID",Integer.valueOf(status)));
    ar.add(new GenericSnapshotField("NumNodes",Integer.valueOf(numnodes1)));
    ar.add(new GenericSnapshotField("NumNodes2",Integer.valueOf(numnodes2)));
    ar.add(new GenericSnapshotField("Pad",Integer.valueOf(pad)));
    return ar.iterator();
  }


  public int getStatus() {
    return this.status;
  }

  public int getNumNodes() {
    return this.numnodes1;
  }

}
