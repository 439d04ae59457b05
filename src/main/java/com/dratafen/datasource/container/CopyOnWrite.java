package com.dratafen.datasource.container;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Keeps modified blocks of a file in memory until they are
 * flushed back to the file.
 *
 */
abstract class CopyOnWrite extends BlockCache {

  private static final long FLUSH_THRESHOLD;

  static {
    // The property value is in MB, with a default of 64, giving 67,108,864 bytes.
    long flushMB = Long.getLong("dratafen.snapshot.flush.mb", 64);
    FLUSH_THRESHOLD = flushMB * 1024 * 1024;
    // A negative property value is rejected at class load, which surfaces as
    // ExceptionInInitializerError. Zero makes dirty() flush whenever any block is pending.
    if (FLUSH_THRESHOLD < 0) {
      throw new IllegalArgumentException("Threshold must be positive: " + FLUSH_THRESHOLD);
    }
  }
  private SparseArray<ByteBuffer> mDirtyBuffers = new SparseArray<ByteBuffer>(10);

  CopyOnWrite(FileChannel channel) {
    super(channel);
  }

  /**
   * Computes the block index for the given offset
   *
   * @param offset the offset within the file
   */
  protected static int getIndex(long offset) {
    // getOffset(getIndex(x)) is x rounded down to the start of its block.
    return (int) (offset >> BlockCache.BLOCK_SHIFT);
  }

  /**
   * Computes the offset for the given block index
   *
   * @param index
   * @return the offset of the first byte of the block
   */
  protected static long getOffset(int index) {
    return (((long) index) << BLOCK_SHIFT);
  }

  /**
   * Makes buffer available for looking up unflushed buffers
   *
   * @param buffer writable buffer
   */
  protected final void dirty(long offset, ByteBuffer buffer) {
    assert (!buffer.isReadOnly());
    // The check runs before the new block is added, so up to one block beyond the threshold can be
    // held. IOException is rethrown unchecked because dirty declares none.
    if (mDirtyBuffers.count() * BlockCache.BLOCK_SIZE > FLUSH_THRESHOLD) {
      try {
        flush();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    mDirtyBuffers.set(getIndex(offset), buffer);
  }

  protected final ByteBuffer lookup(long offset) {
    return mDirtyBuffers.get(getIndex(offset));
  }

  /**
   * Called after the given buffer has been written back during a flush.
   *
   * @param offset the file offset of the block
   * @param buffer the cleaned block
   */
  protected abstract void cleaned(long offset, ByteBuffer buffer);

  @Override
  final void flush() throws IOException {
    for (int i = 0; i < mDirtyBuffers.size(); i++) {
      ByteBuffer b = mDirtyBuffers.get(i);
      if (b != null) {
        int current = b.position();
        // The whole block is written from position 0, and the caller's position is restored
        // afterwards.
        b.position(0);
        long offset = getOffset(i);
        write(offset, b);
        b.position(current);
        cleaned(offset, b);
      }
    }
    // Cleared only after every write succeeds. An exception leaves all entries, including the
    // blocks already written, marked dirty.
    mDirtyBuffers.clear();
  }

  @Override
  void clear() {
    // Drops pending blocks without writing them.
    mDirtyBuffers.clear();
  }
}
