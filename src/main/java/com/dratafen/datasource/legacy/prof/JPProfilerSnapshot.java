package com.dratafen.datasource.legacy.prof;

import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotReader;
import com.dratafen.datasource.legacy.SnapshotSection;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

/**
 * The main JProfiler Snapshot class.
 * @see SnapshotSection
 **/
public class JPProfilerSnapshot
  extends GenericSnapshot {

  /**
   * Constructs a new Snapshot from the given reader.
   * @param stream the snapshot stream to read from
   * @exception SnapshotException if an error occurred in the snapshot format
   * @exception IOException if an error occurs whilst iterating through sections
   **/
  public JPProfilerSnapshot(SnapshotReader stream)
	throws SnapshotException, IOException {
    super(stream);
  }


  /**
   * Creates a new section from a given section type & header.
   * @param header the header for this section
   **/
  protected SnapshotSection newSection(SnapshotSectionHeader header) {
    // Only line data (0x02) and CCT node (0x03) sections get their own classes here; any other
    // type goes to the generic handling. The section type constants must stay distinct for the
    // switch to compile.
    switch (header.getType()) {
      case ProfilerLineDataSection.SECTION_TYPE: return new ProfilerLineDataSection(this,header);
      case CctNodeSection.SECTION_TYPE: return new CctNodeSection(this,header);
      default: return super.newSection(header);
    }
  }
}
