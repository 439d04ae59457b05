package com.dratafen.datasource.legacy.prof;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.LineTableEndRecord;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

/**
 * The Line Data Section contains information on executed lines. It is made up
 * of a number of ProfilerLineDataRecords and a LineTableEndRecord.
 * @see ProfilerLineDataRecord
 * @see LineTableEndRecord
 **/
public class ProfilerLineDataSection extends GenericSnapshotSection {
  /** The Line Data Section Type. **/
  public static final int SECTION_TYPE = 0x02;
  /** The Line Data Section Name. **/
  public static final String SECTION_NAME = "Line Info";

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
  public ProfilerLineDataSection(GenericSnapshot snapshot, SnapshotSectionHeader header) {
    super(snapshot,header);
  }


  /**
   * Returns the next record from the given stream. As we don't know what kind
   * of record we're looking at, the type of the next record must be detected
   * before parsing and creating the relevant record object.
   * @param stream the snapshot stream to read from
   * @return the next record from the stream
   * @exception SnapshotException if an error occurred in the snapshot format
   * @exception IOException if an error occurs whilst iterating through records
   **/
  protected SnapshotRecord getNextRecord(SnapshotDataInput stream)
	throws SnapshotException, IOException {
    if (stream.available() <= 0) return null;
    // A one-byte id precedes each record and is consumed here, so each record constructor starts
    // just after it.
    byte id = stream.readByte();
    switch (id) {
      // The record ids must be distinct for the switch to compile.
      case ProfilerLineDataRecord.id: return new ProfilerLineDataRecord(stream);
      case LineTableEndRecord.id: return new LineTableEndRecord(stream);
      // Any other id ends parsing with an exception rather than skipping bytes, since the length
      // of an unknown record cannot be known.
      default: throw new SnapshotException(stream,"ProfilerLineDataSection.Exception.InvalidRecord");
    }
  }


}
