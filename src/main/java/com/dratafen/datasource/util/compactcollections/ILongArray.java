/*
 * Indexed long storage contract, where createEmptyArray makes a same-kind array of a new size.
 */
package com.dratafen.datasource.util.compactcollections;

public interface ILongArray {
	long get(int index);

	void put(int index, long value);

	int getLength();

	ILongArray createEmptyArray(int size);
}
