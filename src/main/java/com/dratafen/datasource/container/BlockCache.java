package com.dratafen.datasource.container;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Caching mechanism for on-disk blocks.  Maintains a reference to a
 * {@link java.nio.channels.FileChannel} to support read and write
 * operations.  Also exposes the block size to clients via
 * {@link #BLOCK_SIZE} and the <tt>*Offset</tt>() methods.
 */
abstract class BlockCache
{
    static final long BLOCK_SIZE;

    static
    {
        // The block size can be overridden through a system property. A bad value throws here,
        // which surfaces as ExceptionInInitializerError on first use of the class.
        BLOCK_SIZE = Long.getLong("dratafen.snapshot.blocksize", 4096);

        if (BLOCK_SIZE <= 0)
            throw new IllegalArgumentException("Block size must be positive: " + BLOCK_SIZE);

        if (Long.bitCount(BLOCK_SIZE) != 1)
            throw new IllegalArgumentException("Block size must be power of two: " + BLOCK_SIZE);
    }

    static final long BLOCK_MASK;
    static final int BLOCK_SHIFT;
    static
    {
        BLOCK_MASK = BLOCK_SIZE - 1;
        // BLOCK_SHIFT is log2 of the size. For 4096, the mask is 0xFFF and ~mask has 12 trailing
        // zeros, so the shift is 12.
        BLOCK_SHIFT = Long.numberOfTrailingZeros(~BLOCK_MASK);
    }

    // Applies mask to offset to isolate to possibly shared block.
    static long blockOffset(long offset)
    {
        // For example, with 4096-byte blocks, offset 0x1234 maps to block 0x1000 and buffer offset
        // 0x234.
        return offset & ~BLOCK_MASK;
    }

    // Applies mask to offset to isolate block-relative item offset
    static int bufferOffset(long offset)
    {
        return (int) (offset & BLOCK_MASK);
    }

    // Static factory method for concrete block cache instances
    static BlockCache create(Class type, FileChannel channel)
    {
        // The match is by exact class identity, so subclasses or any other type raise
        // IllegalArgumentException.
        if (type == SoftBlockCache.class)
            return new SoftBlockCache(channel);
        else if (type == HashBlockCache.class)
            return new HashBlockCache(channel);
        else if (type == SequentialBlockCache.class)
            return new SequentialBlockCache(channel);
        else
            throw new IllegalArgumentException(type.getName());
    }

    private final FileChannel mChannel;

    protected BlockCache(FileChannel channel)
    {
        mChannel = channel;
    }

    // Returns readonly version of cached buffer
    abstract ByteBuffer get(long offset) throws IOException;

    // Returns writable version of cached buffer
    abstract ByteBuffer getWritable(long offset);

    // Flushes currently loaded blocks
    abstract void flush() throws IOException;

    // Discards currently loaded blocks
    abstract void clear();

    // Creates a block read from the block-aligned offset
    protected Block createBlock(long offset)
        throws IOException
    {
        // The alignment asserts only run when assertions are enabled.
        assert blockOffset(offset) == offset : "Invalid block offset: " + Long.toHexString(offset);
        return new Block(mChannel, offset, (int) BLOCK_SIZE);
    }

    // Refills an existing block from the block-aligned offset
    protected void reuseBlock(long offset, Block block)
        throws IOException
    {
        assert blockOffset(offset) == offset : "Invalid block offset: " + Long.toHexString(offset);
        block.fill(mChannel, offset);
    }

    // Writes the buffer to the channel at the block-aligned offset.
    protected void write(long offset, ByteBuffer buffer)
        throws IOException
    {
        assert blockOffset(offset) == offset : "Invalid block offset: " + Long.toHexString(offset);
        // The channel position is shared, so a position-then-write pair must not interleave with
        // other channel use.
        mChannel.position(offset);
        // The check compares against limit, so the buffer must start at position 0 for a complete
        // write to pass.
        if (mChannel.write(buffer) != buffer.limit())
            throw new IOException("Channel write didn't reach limit.");
    }
}
