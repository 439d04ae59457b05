/*
 * Holds one heap reference as a one-byte kind, an int index and a long ref. It also carries a flag
 * saying whether the index follows JVMTI indexing, and all four values are read back through
 * getters.
 */
package com.dratafen.datasource.sections.md;

public class HeapRef {
    byte mKind;
    int mIndex;
    long mRef;

    boolean mJvmtiIndexing = false;

    /**
     * Casts the kind to a byte, so 200 becomes -56. The JVMTI flag defaults to false.
     */
    HeapRef(int kind, int index, long ref) {
        this((byte) kind, index, ref, false);
    }

    HeapRef(byte kind, int index, long ref, boolean useJvmtiIndex) {
        this.mKind = kind;
        this.mIndex = index;
        this.mRef = ref;
        this.mJvmtiIndexing = useJvmtiIndex;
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

    public long getRef() {
        return mRef;
    }
}
