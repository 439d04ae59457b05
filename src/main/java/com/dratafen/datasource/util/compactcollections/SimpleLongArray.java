/*
 * Stores one plain long per index behind ILongArray, with no bit packing, shift or masking.
 */
package com.dratafen.datasource.util.compactcollections;

public class SimpleLongArray implements ILongArray {
	private long[] mArray;

	public SimpleLongArray(int size) {
		mArray = new long[size];
	}

	@Override
	public long get(int index) {
		// Bounds checking is left to Java's array indexing exceptions.
		return mArray[index];
	}

	@Override
	public void put(int index, long value) {
		mArray[index] = value;
	}

	@Override
	public int getLength() {
		return mArray.length;
	}

	@Override
	public ILongArray createEmptyArray(int size) {
		return new SimpleLongArray(size);
	}
}
