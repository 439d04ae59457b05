package com.dratafen.datasource.container;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A cache of blocks responsible for reading from a container file.
 */
class SequentialBlockCache extends CopyOnWrite
{
    private static final int PAGE_COUNT =
        Integer.getInteger("dratafen.block.space", 4096);

    private static final int PAGE_DUMP;

    static
    {
        if(PAGE_COUNT <= 0)
        {
            throw new IllegalArgumentException("Invalid page count: " + PAGE_COUNT);
        }

        // The default is one fifth of PAGE_COUNT; with 4096 pages that is 819. The value must lie
        // in 1..PAGE_COUNT.
        PAGE_DUMP =
            Integer.getInteger("dratafen.page.buffer", PAGE_COUNT / 5);

        if(PAGE_DUMP <= 0 || PAGE_DUMP > PAGE_COUNT)
        {
            throw new IllegalArgumentException("Invalid page dump threshold: " + PAGE_DUMP);
        }
    }

    private SparseArray<Block> mBlocks = new SparseArray<Block>(10);
    private Block mBlock = null;
    private int mLowestIndex;

    public SequentialBlockCache(FileChannel channel)
    {
        super(channel);
    }

    /**
     * Clears cached blocks from mLowestIndex upward until PAGE_DUMP of them are removed. It
     * returns the last cleared index, which becomes the new lowest index. This is called only when
     * count >= PAGE_COUNT >= PAGE_DUMP, and get() keeps mLowestIndex at or below every cached
     * index, so enough blocks are found.
     */
    private int cleanse()
    {
        int size = mBlocks.size();
        int removed = 0;

        for(int i = mLowestIndex; i < size; ++i)
        {
            Block b = mBlocks.set(i, null);
            if(b != null && ++removed >= PAGE_DUMP)
            {
                return i;  // Return the index of the last removed block
            }
        }

        assert false;

        // Unreachable
        return 0;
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

        // Evicting before the insert keeps the cache at or below PAGE_COUNT blocks.
        if(mBlocks.count() >= PAGE_COUNT)
        {
            mLowestIndex = cleanse();
        }

        // Index of the page in the cache
        int location = getIndex(offset);

        // A page below the lowest index may be cached again,
        // so the lowest index has to be lowered here
        if(location < mLowestIndex)
        {
            // Lowering the lowest index keeps every cached block at or above it, which cleanse
            // relies on.
            mLowestIndex = location;
        }

        mBlock = mBlocks.get(location);

        if(mBlock == null)
        {
            // Block is not cached so we have to read it
            mBlock = createBlock(offset);
            mBlocks.set(location, mBlock);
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
        // A block handed out as writable leaves the cache, and the dirty set holds its buffer
        // until cleaned.
        mBlocks.set(getIndex(offset), null);

        return writable;
    }

    @Override
    protected void cleaned(long offset, ByteBuffer buffer)
    {
        int location = getIndex(offset);
        // A cleaned buffer returns to the cache at its own index as a fresh block.
        Block b = new Block(offset, buffer);

        // Put the buffer in the cache
        mBlocks.set(location, b);
    }

    @Override
    void clear()
    {
        super.clear();
        mBlocks.clear();
        mBlock = null;
    }
}
