/*
 * Serves fixed blocks of a container file through a direct-mapped, prime-sized table keyed by a
 * hash of the block offset, after first asking the CopyOnWrite base for a dirty copy of that
 * offset. get leaves the block it returned in mBlock, so getWritable must follow a get for the
 * same offset. getWritable hands that block's writable buffer to the base as dirty and forgets the
 * block, and cleaned puts a buffer back into its slot when the base hands it back.
 */
package com.dratafen.datasource.container;

import com.dratafen.datasource.util.Hashing;
import gnu.trove.PrimeFinder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A cache of blocks responsible for reading from a container file.
 */
class HashBlockCache extends CopyOnWrite
{
    /**
     * Read from a system property with a default of 4096 slots; the static check rejects values
     * that are zero or negative when the class loads.
     */
    private static final int CAPACITY =
        Integer.getInteger("dratafen.snapshot.hash.size", 4096);

    static
    {
        // In case someone overrides with a non-positive number
        if(CAPACITY <= 0)
        {
            throw new IllegalArgumentException("Invalid capacity: " + CAPACITY);
        }
    }

    /**
     * Each offset has a single slot, so two offsets that hash to the same slot keep displacing
     * each other.
     */
    private Block[] mBlockCache;
    /**
     * The block served by the last get; null when that get was answered from the dirty section.
     */
    private Block mBlock;

    HashBlockCache(FileChannel channel)
    {
        super(channel);

        mBlockCache = new Block[PrimeFinder.nextPrime(CAPACITY)];
    }

    private int location(long key)
    {
        // Turn off the sign bit
        return (0x7FFFFFFF & Hashing.oneAtATime(key)) % mBlockCache.length;
    }

    ByteBuffer get(long offset) throws IOException
    {
        // First check the dirty section
        ByteBuffer dirty = super.lookup(offset);
        if(dirty != null)
        {
            mBlock = null;
            return dirty;
        }

        int location = location(offset);

        mBlock = mBlockCache[location];
        if(mBlock == null)
        {
            mBlock = createBlock(offset);
            mBlockCache[location] = mBlock;
        }

        // The block points to a different implicit offset
        if(mBlock.getOffset() != offset)
        {
            // A slot hit on another offset re-points the existing block instead of allocating a
            // new one.
            reuseBlock(offset, mBlock);
        }

        return mBlock.asReadOnly();
    }

    @Override
    ByteBuffer getWritable(long offset)
    {
        assert mBlock != null;
        assert mBlock.getOffset() == offset : "Block: " + mBlock.getOffset() + "; " + offset;

        ByteBuffer writable = mBlock.asReadWrite();
        dirty(offset, writable);
        // The slot keeps its block object, and mBlock is cleared so another getWritable without a
        // fresh get trips the assertions.
        mBlock.reset();
        mBlock = null;

        return writable;
    }

    @Override
    protected void cleaned(long offset, ByteBuffer buffer)
    {
        int location = location(offset);
        Block b = mBlockCache[location];
        if(b == null)
        {
            mBlockCache[location] = new Block(offset, buffer);
        }
        else
        {
            b.reset(offset, buffer);
        }
    }

    @Override
    void clear()
    {
        super.clear();

        for(Block b : mBlockCache)
        {
            if(b != null)
            {
                b.invalidate();
            }
        }
    }
}
