package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.util.compactcollections.CompactLongArray;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Same 13 byte record layout as HeapRefs_1, but the stored id is the edge source and the given
 * object is the target.
 */
public class HeapRfrs_2 extends RecordBasedSection
implements HeapRfrInterface {
	/** Size of the leading 4 byte header int. */
	static final int FIRST_RECORD_OFFSET = 4;

	/** 1 byte kind, 4 byte index, 8 byte ref. */
	static final int RECORD_SIZE = 13;

	private final ReadableSection mSection;

	private long mOffset;
	private byte mKind;
	private int mIndex;
	private long mRfr;
	private int mRemaining;

	public HeapRfrs_2(ReadableSection section, AbstractSectionFactory asf) {
		mSection = section;
	}

	/** The kind byte of the most recently read rfr. @see HeapEdge */
	public byte getKind() {
		return mKind;
	}

	public int getIndex() {
		return mIndex;
	}

	public long getRfr() {
		return mRfr;
	}

	/**
	 * Positions at offset to iterate over count rfrs.
	 */
	public void toRfrs(long offset, int count) {
		mSection.toOffset(offset);
		mRemaining = count;
	}

	public int getRecordNumber(long offset) {
		// Offsets must fall on record starts: 30 gives (30 - 4) / 13 = 2.
		assert (offset - FIRST_RECORD_OFFSET) % RECORD_SIZE == 0 : "Invalid offset: " + offset;
		assert offset < Integer.MAX_VALUE;
		// Casting is covered by the assert above; the result is the zero based record number.
		return ((int) offset - FIRST_RECORD_OFFSET) / RECORD_SIZE;
	}

	public boolean hasNextRfr() {
		return mRemaining > 0;
	}

	/**
	 * Gets the next rfr, or 0 if there are no more.
	 */
	public long nextRfr() {
		// Skips kind and index to reach the rfr. Returns 0 once count records were consumed.
		if (mRemaining > 0) {
			--mRemaining;
			mSection.getByte();
			mSection.getInt();
			return mSection.getLong();
		} else {
			return 0;
		}
	}

	public HeapEdge next(long to) {
		if (mRemaining > 0) {
			--mRemaining;
			// Read the fields in record order: kind, index, rfr.
			byte kind = mSection.getByte();
			int index = mSection.getInt();
			// The stored id is passed as the source and `to` as the target.
			return new HeapEdge(mSection.getLong(), to,
					kind, index);
		}
		return null;
	}

	public long getRecordCount() {
		return (mSection.size() - FIRST_RECORD_OFFSET) / RECORD_SIZE;
	}

	public void toFirstRecord() {
		mSection.toOffset(FIRST_RECORD_OFFSET);
	}

	public boolean hasNextRecord() {
		return (mSection.remaining() > 0);
	}

	public void nextRecord() {
		mOffset = mSection.getOffset();
		mKind = mSection.getByte();
		mIndex = mSection.getInt();
		mRfr = mSection.getLong();
	}

	public long getRfr(long baseOffset, int index) {
		// The rfr long sits 5 bytes into record i: base 4 and index 2 give 4 + 26 + 5 = 35.
		long offset = baseOffset + index * RECORD_SIZE;
		offset += 1; // skip kind
		offset += 4; // skip index
		return mSection.getLong(offset);
	}

	public HeapEdge[] getRfrs(long to, long offset, int count) {
		HeapEdge[] rfrs = new HeapEdge[count];
		mSection.toOffset(offset);
		for (int i = 0; i < rfrs.length; i++) {
			byte kind = mSection.getByte();
			int index = mSection.getInt();
			long rfr = mSection.getLong();
			rfrs[i] = new HeapEdge(rfr, to, kind, index, true);
			// Cross-checks the sequential read against random access by index.
			assert rfr == getRfr(offset, i);
		}
		return rfrs;
	}

	public long[] getRfrIDs(long offset, int count) {
		long[] rfrs = new long[count];
		mSection.toOffset(offset);
		for (int i = 0; i < rfrs.length; i++) {
			mSection.getByte();
			mSection.getInt();
			rfrs[i] = mSection.getLong();
		}
		return rfrs;
	}

	public void dumpRecord(PrintStream out) {
		out.println("Offset: " + hexString(mOffset) + "/" + mOffset);
		out.println("\tKind: " + mKind);
		out.println("\tIndex: " + mIndex);
		out.println("\tRfr: " + hexString(mRfr) + "/" + mRfr);
	}

	static long getSectionLength(long numRfrs) {
		return FIRST_RECORD_OFFSET + numRfrs * RECORD_SIZE;
	}

	/** Holds an rfr that does not fit into the chunk buffer. */
	private static class Entry {
		private final long mID;
		private final int mIndex;
		private final byte mKind;

		Entry(byte kind, int index, long id) {
			mKind = kind;
			mIndex = index;
			mID = id;
		}
	}

	/** Storage for rfrs of some objects. */
	static class Chunk {
		private final long mStartOffset;
		private final CompactLongArray mCounts;
		private int mMin;
		private int mMax;
		private final int mLast;
		private final ArrayList mOverflow;
		private final ByteBuffer mBuffer;

		/**
		 * Starts the chunk.
		 * @param startOffset the first offset for which data shall be collected.
		 * @param chunkSize the maximum number of bytes that can be collected, starting at startOffset.
		 * @param maxRefCount the highest possible (but not actual) count of direct refs to a single object.
		 */
		Chunk(long startOffset, int chunkSize, int maxRefCount) {
			mStartOffset = startOffset;
			// The extra slot covers relative offsets in the last partial record width.
			int maxEntries = chunkSize / RECORD_SIZE + 1;
			mCounts = new CompactLongArray(maxEntries,
					CompactLongArray.getMaskFromMaxValue(maxRefCount));
			mOverflow = new ArrayList();
			mBuffer = ByteBuffer.allocate(chunkSize);
			mMin = mBuffer.capacity();
			mLast = mBuffer.capacity() - RECORD_SIZE;
			mMax = 0;
		}

		void add(long offset, byte kind, int index, long rfr) {
			assert offset < Integer.MAX_VALUE;
			// Records never start inside the 4 byte header.
			assert offset >= FIRST_RECORD_OFFSET : "Invalid offset " +  offset;
			int startOffset = (int) (offset - mStartOffset);
			int recordIndex = startOffset / RECORD_SIZE;
			int count = (int) mCounts.get(recordIndex);
			mCounts.put(recordIndex, count + 1);
			// The n-th rfr of an object lands n records after its start offset.
			int bufferOffset = startOffset + count * RECORD_SIZE;
			// Records that would cross the buffer end go to the overflow list and are written
			// after the buffered records.
			if (bufferOffset > mLast) {
				// Does not fit into the buffer; kept for spill.
				mOverflow.add(new Entry(kind, index, rfr));
			} else {
				if (bufferOffset < mMin) {
					mMin = bufferOffset;
				}
				if (bufferOffset > mMax) {
					mMax = bufferOffset;
				}
				mBuffer.position(bufferOffset);
				mBuffer.put(kind);
				mBuffer.putInt(index);
				mBuffer.putLong(rfr);
			}
		}

		/** Writes the zero header int at the start of the buffer. */
		void header() {
			// Forces spill to begin at buffer position 0 so the header int is written.
			mMin = 0;
			mBuffer.position(0);
			mBuffer.putInt(0);
		}

		void spill(WritableSection section) {
			section.toOffset(mStartOffset + mMin);
			mBuffer.position(mMin);
			if (mMin == 0) {
				// Copy the header int.
				int zero = mBuffer.getInt(); assert zero == 0;
				section.putInt(zero);
			}
			// Slots between mMin and mMax that were never filled are copied as zeros.
			while (mBuffer.position() <= mMax) {
				byte kind = mBuffer.get();
				int index = mBuffer.getInt();
				long rfr = mBuffer.getLong();
				section.putByte(kind);
				section.putInt(index);
				section.putLong(rfr);
			}
			for (int i = 0; i < mOverflow.size(); ++i) {
				Entry e = (Entry) mOverflow.get(i);
				assert e != null;
				section.putByte(e.mKind);
				section.putInt(e.mIndex);
				// The rfr slot must still be zero before an overflow entry is written.
				assert section.getLong(section.getOffset()) == 0 : "Overwritten rfrs.";
				section.putLong(e.mID);
			}
		}
	}
}
