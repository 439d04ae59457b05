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
 * Layout: a 4 byte header int, then 13 byte records of kind, index and ref. The refs of one object
 * are a run of consecutive records.
 */
public class HeapRefs_1 extends RecordBasedSection
implements HeapRefInterface {
	/** Size of the leading 4 byte header int. */
	static final int FIRST_RECORD_OFFSET = 4;

	/** 1 byte kind, 4 byte index, 8 byte ref. */
	static final int RECORD_SIZE = 13;

	private final ReadableSection mSection;

	private long mOffset;
	private byte mKind;
	private int mIndex;
	private long mRef;
	private int mRemaining;

	public HeapRefs_1(ReadableSection section, AbstractSectionFactory asf) {
		mSection = section;
	}

	/**
	 * The kind byte of the most recently read reference.
	 * @see HeapEdge
	 */
	public byte getKind() {
		return mKind;
	}

	public int getIndex() {
		return mIndex;
	}

	public long getRef() {
		return mRef;
	}

	public HeapEdge[] getRefs(long from, long offset, int count) {
		HeapEdge[] refs = new HeapEdge[count];
		mSection.toOffset(offset);
		for (int i = 0; i < refs.length; i++) {
			byte kind = mSection.getByte();
			int index = mSection.getInt();
			long ref = mSection.getLong();
			refs[i] = new HeapEdge(from, ref, kind, index, true);
		}
		return refs;
	}

	/**
	 * Only positions the cursor; count limits how many hasNextRef, nextRef and next may consume.
	 */
	public void toRefs(long from, long offset, int count) {
		mSection.toOffset(offset);
		mRemaining = count;
	}

	public boolean hasNextRef() {
		return mRemaining > 0;
	}

	/**
	 * Kind and index must still be read so the cursor lands on the next record. Returns 0 once
	 * count records were consumed.
	 */
	public long nextRef() {
		if (mRemaining > 0) {
			--mRemaining;
			mSection.getByte();
			mSection.getInt();
			return mSection.getLong();
		} else {
			return 0;
		}
	}

	public HeapEdge next(long from) {
		if (mRemaining > 0) {
			--mRemaining;
			// Read the fields in record order: kind, index, ref.
			byte kind = mSection.getByte();
			int index = mSection.getInt();
			return new HeapEdge(from, mSection.getLong(),
					kind, index);
		}
		return null;
	}

	/**
	 * Reads the record at offset right away, so the getters reflect it without a separate
	 * nextRecord call.
	 */
	public void toRecord(long offset) {
		mSection.toOffset(offset);
		nextRecord();
	}

	public long getRecordCount() {
		// Excludes the header; a 30 byte section holds (30 - 4) / 13 = 2 records.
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
		mRef = mSection.getLong();
	}

	public void dumpRecord(PrintStream out) {
		out.println("Offset: " + hexString(mOffset) + "/" + mOffset);
		out.println("\tKind: " + mKind);
		out.println("\tIndex: " + mIndex);
		out.println("\tRef: " + hexString(mRef) + "/" + mRef);
	}

	static long getSectionLength(long refCount) {
		// Inverse of getRecordCount; 3 refs need 4 + 3 * 13 = 43 bytes.
		return FIRST_RECORD_OFFSET + refCount * RECORD_SIZE;
	}

	/** Holds a ref that does not fit into the chunk buffer. */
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

	/** Holds refs for several objects at the same time. */
	static class Chunk {
	    private final long mStartOffset;
	    private final CompactLongArray mCounts;
	    private int mMin;
	    private int mMax;
	    private final int mLast;
	    private final ArrayList mOverflow;
	    private final ByteBuffer mBuffer;

	    /**
	     * Create a chunk object.
	     * @param startOffset the first section offset used by the chunk (inclusive).
	     * @param chunkSize the maximum number of bytes that can be stored (exclusive).
	     * @param maxRefCount the maximum number of direct references from one object.
	     */
	    Chunk(long startOffset, int chunkSize, int maxRefCount) {
	        mStartOffset = startOffset;
	        // One count slot per record width of the chunk.
	        int maxEntries = chunkSize / RECORD_SIZE;
	        mCounts = new CompactLongArray(maxEntries,
	                CompactLongArray.getMaskFromMaxValue(maxRefCount));
	        mOverflow = new ArrayList();
	        mBuffer = ByteBuffer.allocate(chunkSize);
	        mMin = mBuffer.capacity();
	        mLast = mBuffer.capacity() - RECORD_SIZE;
	        mMax = 0;
	    }

	    /** Add a direct ref. */
	    void add(long offset, byte kind, int index, long ref) {
	        assert offset < Integer.MAX_VALUE;
	        // Relative to the chunk start; the cast requires offset < Integer.MAX_VALUE, as
	        // asserted.
	        int startOffset = (int) (offset - mStartOffset);
	        int recordIndex = startOffset / RECORD_SIZE;
	        int count = (int) mCounts.get(recordIndex);
	        mCounts.put(recordIndex, count + 1);
	        // The n-th ref of an object goes n records after its start: relative offset 26 with
	        // count 2 gives 26 + 2 * 13 = 52.
	        int bufferOffset = startOffset + count * RECORD_SIZE;
	        // mLast is the last start that still fits a whole record; chunkSize 130 gives 117.
	        if (bufferOffset > mLast) {
	            // Does not fit into the buffer; kept for spill.
	            mOverflow.add(new Entry(kind, index, ref));
	        } else {
	            // mMin and mMax bound the written range that spill copies.
	            if (bufferOffset < mMin) {
	                mMin = bufferOffset;
	            }
	            if (bufferOffset > mMax) {
	                mMax = bufferOffset;
	            }
	            mBuffer.position(bufferOffset);
	            mBuffer.put(kind);
	            mBuffer.putInt(index);
	            mBuffer.putLong(ref);
	        }
	    }

	    /** Writes the zero header int at the start of the buffer. */
	    void header() {
	        // Forces spill to start at buffer position 0 so the header is written too.
	        mMin = 0;
	        mBuffer.position(0);
	        mBuffer.putInt(0);
	    }

	    /** Writes the buffered and the overflow refs to the section. */
	    void spill(WritableSection section) {
	        section.toOffset(mStartOffset + mMin);
	        mBuffer.position(mMin);
	        if (mMin == 0) {
	            // Copy the header int.
	            int zero = mBuffer.getInt(); assert zero == 0;
	            section.putInt(zero);
	        }
	        // Copies every record slot from mMin to mMax, including untouched slots, which stay
	        // zero from allocation.
	        while (mBuffer.position() <= mMax) {
	            byte kind = mBuffer.get();
	            int index = mBuffer.getInt();
	            long ref = mBuffer.getLong();
	            section.putByte(kind);
	            section.putInt(index);
	            section.putLong(ref);
	        }

	        // Overflow entries follow the last buffered record in the section, in the order they
	        // were added.
	        for (int i = 0; i < mOverflow.size(); ++i) {
	            Entry e = (Entry) mOverflow.get(i);
	            assert e != null;
	            section.putByte(e.mKind);
	            section.putInt(e.mIndex);
	            // The target ref slot must still be zero, or earlier data would be overwritten.
	            assert section.getLong(section.getOffset()) == 0 : "Overwritten refs.";
	            section.putLong(e.mID);
	        }
	    }
	}
}
