package com.dratafen.datasource.util.compactcollections;

// not thread safe!
public class JPLongArrayList {
	private CompactLongArray mArray;
	// track end of list
	private int mEnd;
	// tunable parameters
	private float mGrowthFactor;

	/**
	 * Default growth factor doubles capacity on each resize.
	 */
	public JPLongArrayList(CompactLongArray array) {
		this(array, 2.0f);
	}

	public JPLongArrayList(CompactLongArray array, float growthFactor) {
		mArray = array;
		mGrowthFactor = growthFactor;
		mEnd = 0; // starting size
	}

	/**
	 * Appends an element to the end of the list.
	 * 
	 * @param value
	 */
	public void add(long value) {
		// Growth is driven by put throwing IndexOutOfBoundsException once mEnd reaches the
		// capacity.
		try {
			mArray.put(mEnd, value);
		} catch (IndexOutOfBoundsException e) {
			resize();
			mArray.put(mEnd, value);
		}
		mEnd++;
	}

	/**
	 * Sets an element at an existing position in the list.
	 * 
	 * @param offset
	 * @param value
	 */
	public void set(int offset, long value) {
		if (offset < 0 || offset >= size()) {
			throw new IndexOutOfBoundsException();
		}
		mArray.put(offset, value);
	}

	/**
	 * Gets an element from an existing position in the list.
	 * 
	 * @param offset
	 * @return the element at the given position
	 */
	public long get(int offset) {
		if (offset < 0 || offset >= size()) {
			throw new IndexOutOfBoundsException();
		}
		return mArray.get(offset);
	}

	/**
	 * Gets the current size of the list.
	 */
	public int size() {
		return mEnd;
	}

	/**
	 * Copying raw ints keeps every entry in place because the new array has the same width and
	 * mask; the extra ints stay zero.
	 */
	private void resize() {
		// calc new size
		int newSize = (int) (mGrowthFactor * mArray.getLength());

		// create new array
		CompactLongArray newArray = (CompactLongArray) mArray.createEmptyArray(newSize);

		// copy original array to new array
		System.arraycopy(mArray.getArray(), 0, newArray.getArray(), 0, mArray.getArray().length);

		// replace original array with new array. The original can now be GCd.
		mArray = newArray;
	}
}
