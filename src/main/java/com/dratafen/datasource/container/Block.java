package com.dratafen.datasource.container;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * On-disk block representation.  Both writable and readonly
 * {@link java.nio.ByteBuffer} wrappings of the same bytes are cached
 * in the instance, along with the file offset the block was read from.
 */
class Block
{
    private long mOffset;
    private byte[] mBytes;
    private ByteBuffer mWritable;
    private ByteBuffer mReadable;

    // Constructs initial block from a channel
    Block(FileChannel channel, long offset, int size) throws IOException
    {
        mOffset = offset;
        mBytes = new byte[size];
        mWritable = ByteBuffer.wrap(mBytes);
        // The read-only view shares the bytes but keeps its own position and limit, so the limit
        // is copied by hand after each fill.
        mReadable = mWritable.asReadOnlyBuffer();

        fill(channel, mOffset);
    }

    // Fills this buffer from channel
    void fill(FileChannel channel, long offset) throws IOException
    {
        mOffset = offset;

        channel.position(mOffset);
        // The limit is restored to capacity so that an earlier short read does not cap this one.
        mWritable.limit(mWritable.capacity());
        mWritable.rewind();

        // A short read is recorded in the limit.
        int read = channel.read(mWritable);
        // At end of file the block holds no bytes, so both views get a limit of 0.
        if (read == -1)
        {
            // Model end of file in limit
            mWritable.limit(0);
        }
        else if (read != mWritable.capacity())
        {
            mWritable.limit(read);
        }
        mReadable.limit(mWritable.limit());
    }

    // Constructs a block wrapping an existing writable buffer.
    Block(long offset, ByteBuffer writable)
    {
        reset(offset, writable);
    }

    // Reuses this block with an externally supplied buffer.
    void reset(long offset, ByteBuffer writable)
    {
        mOffset = offset;
        // array() needs a writable buffer backed by an accessible array, otherwise it throws.
        mBytes = writable.array();
        mWritable = writable;
        mReadable = mWritable.asReadOnlyBuffer();
    }

    // Replaces the contents with a new array of the given size
    // and clears the offset.
    private void reset(int size)
    {
        // An offset of -1 means the block is not tied to any file position.
        mOffset = -1;
        mBytes = new byte[size];
        mWritable = ByteBuffer.wrap(mBytes);
        mReadable = mWritable.asReadOnlyBuffer();
    }

    // Replaces the contents with a new array of the current size
    void reset()
    {
        reset(mBytes.length);
    }

    // Returns offset of the contained block
    long getOffset() { return mOffset; }

    // Returns writable buffer positioned where the readable
    // buffer was last left.
    ByteBuffer asReadWrite()
    {
        // Aligning positions lets a caller switch from reading to writing at the same spot.
        mWritable.position(mReadable.position());
        return mWritable;
    }

    ByteBuffer asReadOnly()
    {
        return mReadable;
    }

    // Invalidates this instance by setting offset of
    // contained block to -1.
    void invalidate()
    {
        mOffset = -1;
    }
}
