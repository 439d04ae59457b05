package com.dratafen.datasource.util.compactcollections;

import java.util.NoSuchElementException;

/**
 * Visits occupied slots in index order; curr is -1 before the first advance.
 */
public class JPLongLongIterator {
	private JPLongLongHashMap mMap;
	int curr;

	public JPLongLongIterator(JPLongLongHashMap map) {
		mMap = map;
		curr = -1;
	}

	public void advance() {
		curr = nextIndex(curr);
		if (curr < 0) {
			throw new NoSuchElementException();
		}
	}

	public boolean hasNext() {
		return nextIndex(curr) >= 0;
	}

	public long key() {
		return mMap.mKeyArray.get(curr);
	}

	// removes the current key; advances only if the current slot became free
	public void removeAndAdvance() {
		mMap.remove(key());
		// When remove pulled a later entry into this slot, curr stays put so that entry becomes
		// the current one.
		if (key() == JPLongLongHashMap.FREE && hasNext()) {
			advance();
		}
	}

	public long setValue(long value) {
		long oldValue = mMap.mValueArray.get(curr);
		mMap.mValueArray.put(curr, value);
		return oldValue;
	}

	public long value() {
		return mMap.mValueArray.get(curr);
	}

	/**
	 * Returns the next occupied index after idx, or -1 if none.
	 */
	private int nextIndex(int idx) {
		idx++;

		// move ahead until we hit a non-null (i.e. there is a value there)
		while (idx < mMap.mKeyArray.getLength() && mMap.mKeyArray.get(idx) == JPLongLongHashMap.FREE) {
			idx++;
		}

		// hit the end?
		return (idx >= mMap.mKeyArray.getLength()) ? -1 : idx;
	}
}
