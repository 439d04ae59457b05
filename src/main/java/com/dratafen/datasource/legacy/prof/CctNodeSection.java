package com.dratafen.datasource.legacy.prof;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

/**
 * The Cct Node Section holds data for the nodes in the
 * CCT (Calling Context Tree). It is made up of a
 * CctSummaryRecord and one or more CctNodeRecords.
 * @see CctSummaryRecord
 * @see CctNodeRecord
 **/
public class CctNodeSection extends GenericSnapshotSection {
  /** The Cct Node Section Type. **/
  public static final int SECTION_TYPE = 0x03;
  /** The Cct Node Section Name. **/
  public static final String SECTION_NAME = "Cct Node";

  /**
   * Creates an initialised section header.
   * @return an initialised section header
   **/
  public static SnapshotSectionHeader createSectionHeader() {
    return new SnapshotSectionHeader(SECTION_NAME, SECTION_TYPE);
  }


  /**
   * Constructs a section where the records may be read from the given snapshot
   * section with the given header.
   * @param snapshot the snapshot to read this section from
   * @param header the header to read data from
   **/
  public CctNodeSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
    super(snapshot,header);
  }


  /**
   * Returns the next record from the given stream. The first record is the
   * summary record; every following record is a node record whose id is
   * derived from its position in the stream.
   * @param stream the snapshot stream to read from
   * @return the next record from the stream
   * @exception SnapshotException if an error occurred in the snapshot format
   * @exception IOException if an error occurs whilst iterating through records
   **/
  protected SnapshotRecord getNextRecord(SnapshotDataInput stream)
	throws SnapshotException, IOException {
    // Null is returned once no bytes remain in the section.
    if (stream.available() <= 0) return null;
    // The summary record always sits at offset 0 of the section, ahead of every node.
    if (stream.byteRead() == 0) {
      return new CctSummaryRecord(stream);
    } else {
      // Ids come from position, not from the stream: (offset - 16) / 36. For example, after the
      // summary and two nodes the offset is 88, so the next id is 2 and the first node is 0. This
      // holds only while each record consumes exactly its getRecordSize bytes.
      int id = (int)((stream.byteRead() - CctSummaryRecord.getRecordSize()) / CctNodeRecord.getRecordSize());
      return new CctNodeRecord(id,stream);
    }
  }
}
