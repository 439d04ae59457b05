package com.dratafen.datasource.util;

import com.dratafen.datasource.util.compactcollections.JPLongHashingStrategy;

import gnu.trove.TIntHashingStrategy;
import gnu.trove.TLongHashingStrategy;

/**
 * Methods for calculating hash codes.
 */
public class Hashing
{
    /**
     * Returns a hash for a 64-bit value.
     * @param value Value.
     * @return The hash.
     */
    public static int oneAtATime(long value)
    {
        int hash = 0;
        // Feeds the 8 bytes low byte first; i << 3 gives shifts of 0, 8, …, 56.
        for (int i = 0; i < 8; ++i) {
            // The mask keeps only the low byte after the cast, so the sign of value does not leak
            // into x.
            int x = ((int) (value >> (i << 3))) & 0xFF;
            hash += x;
            hash += (hash << 10);
            hash ^= (hash >> 6);
        }

        // Final mixing spreads the last bytes' influence across all output bits.
        hash += (hash << 3);
        hash ^= (hash >> 11);
        hash += (hash << 15);
        return hash;
    }

    /**
     * Returns a hash for a 32-bit value.
     * @param value Value.
     * @return The hash.
     */
    public static int oneAtATime(int value)
    {
        int hash = 0;
        // Same mixing as the 64-bit version, applied to the 4 bytes of value.
        for (int i = 0; i < 4; ++i) {
            int x = (value >> (i << 3)) & 0xFF;
            hash += x;
            hash += (hash << 10);
            hash ^= (hash >> 6);
        }

        hash += (hash << 3);
        hash ^= (hash >> 11);
        hash += (hash << 15);
        return hash;
    }

    /**
     * Returns a Trove hashing strategy for a 64-bit value.
     * @return The strategy.
     */
    public static TLongHashingStrategy longHashingStrategy() {
        // All three strategies use the same mixing, so a given value hashes alike in every
        // collection that uses them.
        return new TLongHashingStrategy() {
            public int computeHashCode(long l) { return oneAtATime(l); }
        };
    }

    /**
     * Returns a Trove hashing strategy for a 32-bit value.
     * @return The strategy.
     */
    public static TIntHashingStrategy intHashingStrategy() {
        return new TIntHashingStrategy() {
            public int computeHashCode(int i) { return oneAtATime(i); }
        };
    }

    /**
     * Returns a collection strategy
     * for storing 64-bit values.
     * @return The strategy.
     */
    public static JPLongHashingStrategy jpLongHashingStrategy() {
        return new JPLongHashingStrategy() {
            public int computeHashCode(long l) { return oneAtATime(l); }
        };
    }
}
