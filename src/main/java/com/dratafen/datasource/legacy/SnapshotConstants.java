/*
 * Shared numeric constants for the legacy snapshot format: a file magic, release and version
 * flags, and section type identifiers.
 */
package com.dratafen.datasource.legacy;

public interface SnapshotConstants {
	
	// version definitions
	
	public static final long DRATAFEN_MAGIC = 0xCABE6DFEL;	/* magic start of file */
	/**
	 * Each release value is a distinct single bit above the low 16 bits, apart from the version
	 * bits below.
	 */
	public static final int VERSION_BETA = 0x00200000;
	public static final int VERSION_REL1 = 0x00400000;
	public static final int VERSION_REL2 = 0x00800000;
	
	/**
	 * Each version value is a distinct low bit, and CURRENT_VERSION is VERSION_52.
	 */
	public static final int VERSION_20 = 0x0001;			/* jp2 */
	public static final int VERSION_28 = 0x0002;			/* jp2.8 */
	public static final int VERSION_35 = 0x0004;			/* jp3.5 */
	public static final int VERSION_52 = 0x0008;			/* jp5.2 */
	public static final int CURRENT_VERSION = VERSION_52;	/* current version */
	
	// section definitions
	
	public static final int CASE_DATA_SECTION = 21; 

	public static final int CONDITION_DATA_SECTION = 19;
	public static final int COV_LINE_DATA_SECTION = 2;
	public static final int METHOD_DATA_SECTION = 15;

	public static final int NO_CONDITION_DATA_SECTION = 22;
	public static final int SWITCH_DATA_SECTION = 20;
	/**
	 * Hex and decimal IDs share one number space: 0x000e is 14, 0x000d is 13 and 0x000a is 10.
	 */
	public static final int FIELD_SYMBOL_SECTION = 0x000e;
	public static final int FIELD_TABLE_SECTION = 0x000d;
	public static final int FRAME_SEQUENCE_SECTION = 0x000a;
	public static final int JPL_SECTION = 18;
	public static final int SYMBOL_TABLE_SECTION = 0x0001;
	public static final int VIEWER_DATA_SECTION = 0x0004;

	// DrataFen Profiler specific
	public static final int EXECUTION_LOG_SECTION = 26;
	public static final int CCT_NODE_SECTION = 3;
	/**
	 * COV_LINE_DATA_SECTION and PROFILER_LINE_DATA_SECTION are both 2, so the ID alone does not
	 * tell which of the two is meant.
	 */
	public static final int PROFILER_LINE_DATA_SECTION = 2;
	
}
