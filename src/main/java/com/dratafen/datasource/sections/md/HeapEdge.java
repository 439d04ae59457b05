/*
 * Immutable edge between two heap records that carries its kind, a field or element index, and
 * whether the index follows JVMTI numbering; the package constructor narrows an int kind to a byte
 * and sets the JVMTI flag to false.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.Hashing;

public class HeapEdge {
  private final long mFrom;
  private final long mTo;
  private final byte mKind;
  private final int mIndex;
  private final boolean mJvmtiIndexing;

  public HeapEdge(long from, long to, byte kind, int index, boolean useJvmtiIndexing) {
    mKind = kind;
    mIndex = index;
    mJvmtiIndexing = useJvmtiIndexing;
    mFrom = from;
    mTo = to;
  }

  HeapEdge(long from, long to, int kind, int index) {
    this(from, to, (byte) kind, index, false);
  }

  public long from() {
    return mFrom;
  }

  public long to() {
    return mTo;
  }

  public byte getKind() {
    return mKind;
  }

  public int getIndex() {
    return mIndex;
  }

  public boolean isJvmtiIndex() {
    return mJvmtiIndexing;
  }

  public boolean equals(Object o) {
    HeapEdge e = (HeapEdge) o;
    return (mFrom == e.mFrom) && (mTo == e.mTo) && (mKind == e.mKind) &&
            (mIndex == e.mIndex) && (mJvmtiIndexing == e.mJvmtiIndexing);
  }

  /**
   * Hashes only from, to and index; edges that differ only in kind or JVMTI flag share a hash, and
   * equals still tells them apart.
   */
  public int hashCode() {
    int hash = Hashing.oneAtATime(mFrom);
    hash = Hashing.oneAtATime(hash + mTo);
    hash = Hashing.oneAtATime(hash + mIndex);
    return hash;
  }
}
