/*
 * Maps a long key to an int hash code for hashing.
 */
package com.dratafen.datasource.util.compactcollections;

public interface JPLongHashingStrategy {
	public int computeHashCode(long key);
}
