/*
 * Object slots that grow on demand, with mCount tracking how many slots are non-null; size reports
 * capacity, not that count.
 */
package com.dratafen.datasource.container;

import java.util.Arrays;

class SparseArray<E> {
	private Object[] mElements;
	private int mCount;
	
	SparseArray(int capacity) {
		mElements = new Object[capacity];
		mCount = 0;
	}
	
	private void ensureCapacity(int index) {
		if (index < mElements.length)
			return;
		
		// Growth doubles the requested index, so setting index 10 in a 10-slot array gives 20
		// slots. A get past the end returns null without growing the array.
		mElements = Arrays.copyOf(mElements, index << 1);
	}

	@SuppressWarnings("unchecked")
	public E get(int index) {
		if (index < mElements.length)
			return (E)mElements[index];
		
		return null;
	}
	
	public E set(int index, E obj) {
		ensureCapacity(index);
		E ret = get(index);
		if (ret == null) {
			if (obj != null)
				mCount++;
		} else if (obj == null)
			mCount--;
		mElements[index] = obj;
		return ret;
	}
	
	public int size() {
		return mElements.length;
	}
	
	public int count() {
		return mCount;
	}
	
	public void clear() {
		Arrays.fill(mElements, null);
		mCount = 0;
	}
}
