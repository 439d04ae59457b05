package com.dratafen.datasource.sections.md;

/**
 * Reads the rfrs of one object, stored as a run of count records starting at offset.
 */
public interface HeapRfrInterface {

	public HeapEdge[] getRfrs(long to, long offset, int count);

	public long[] getRfrIDs(long offset, int count);

	public long getRfr(long offset, int index);


	public void toRfrs(long offset, int count);

	public boolean hasNextRfr();

	/**
	 * Gets the next rfr, or 0 if there are no more.
	 */
	public long nextRfr();


	/**
	 * Gets the next rfr, or null if there are no more.
	 */
	public HeapEdge next(long to);


	public int getRecordNumber(long offset);

}
