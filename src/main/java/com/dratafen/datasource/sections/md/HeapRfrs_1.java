/*
 * Reads a section that is a flat array of 8-byte rfr values with no header. Values can be read
 * record by record through the section cursor, as a run of count values starting at an offset, or
 * singly by index from a base offset.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;

import java.io.PrintStream;

public class HeapRfrs_1 extends RecordBasedSection {

	private final ReadableSection mSection;
	private long mRfr;

	public HeapRfrs_1(ReadableSection section, AbstractSectionFactory asf) {
		mSection = section;
	}

	public long getRecordCount() {
		return mSection.size() / 8;
	}

	public void toFirstRecord() {
		mSection.toOffset(0);
	}

	public boolean hasNextRecord() {
		return (mSection.remaining() > 0);
	}

	public long getRfr() {
		return mRfr;
	}

	public long getRfr(long baseOffset, int index) {
		// index * 8L widens to long before the add, so large indices cannot overflow int; for
		// example, base 16 and index 3 read the long at offset 40.
		return mSection.getLong(baseOffset + index * 8L);
	}

	public long[] get(long offset, int count) {
		long[] rfrs = new long[count];
		mSection.toOffset(offset);
		for (int i = 0; i < rfrs.length; i++) {
			rfrs[i] = mSection.getLong();
		}
		return rfrs;
	}

	public void nextRecord() {
		mRfr = mSection.getLong();
	}

	public void dumpRecord(PrintStream out) {
		out.println(hexString(mRfr) + "/" + mRfr);
	}

	static long getSectionLength(long numRfrs) {
		return numRfrs * 8;
	}
}
