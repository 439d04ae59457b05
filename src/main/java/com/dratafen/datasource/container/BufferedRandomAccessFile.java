/*
 * Gives byte- and primitive-level random access to a file through fixed blocks obtained from a
 * pluggable block cache, keeping one current block buffer whose start offset plus buffer position
 * forms the logical file cursor. Relative accessors try the current buffer first and fall back to
 * an 8-byte scratch buffer plus the block-walking getBytes/putBytes when a value crosses a block
 * boundary. Offset-taking accessors read or write at an absolute position and then restore the
 * cursor. Writes begin on whatever buffer the cache returned and switch to a writable copy on the
 * first ReadOnlyBufferException. The class also packs longs into a variable-length "v8" format
 * with a three-bit length header and a sign flag.
 */
package com.dratafen.datasource.container;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class BufferedRandomAccessFile {
    private FileChannel   mChannel; // The FileChannel we operate on.
    private long          mBlockOffset; // The offset of the block that is currently loaded in mBuffer
    private ByteBuffer    mBuffer;  // The ByteBuffer for mBlockOffset.
    private BlockCache    mBlockCache; // The block cache used for mapping the file into memory

    private static final int SIZEOF_DOUBLE = Double.SIZE / Byte.SIZE;
    /**
     * Scratch buffer sized for the widest primitive, reused by every accessor whose value
     * straddles two blocks. Its contents never carry meaning between calls. ByteBuffer.allocate
     * gives the default big-endian order, so straddled values are encoded and decoded in that
     * order.
     */
    private final ByteBuffer mStraddler = ByteBuffer.allocate(SIZEOF_DOUBLE);

    static {
        // Chooses the BlockCache implementation once per class load from the
        // "dratafen.block.cache" system property, defaulting to HashBlockCache. An unknown class
        // name makes class initialisation fail, so no instance can be built.
        final String className = System.getProperty("dratafen.block.cache", HashBlockCache.class.getName());
        try {
            BLOCK_CACHE = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Assigned in the static block above. Java allows that assignment before this declaration
     * because it is a plain simple-name assignment.
     */
    private static final Class BLOCK_CACHE;

    /**
     * Creates a new BufferedRandomAccessFile operating on the given channel.
     */
    public BufferedRandomAccessFile(final FileChannel channel) {
        mChannel = channel;
        mBlockCache = BlockCache.create(BLOCK_CACHE, channel);
        // getOffset and every accessor need a loaded buffer. mBlockOffset starts at -1 so that
        // toOffset(0) always sees a different block and fetches block 0 from the cache.
        dropBuffers();
        toOffset(0);
    }

    /**
     * Forgets every cached block and the current buffer. mBlockOffset of -1 can never equal a real
     * block start, which forces the next toOffset to reload. Until then mBuffer is null, so
     * getOffset and the accessors cannot be used.
     */
    private void dropBuffers() {
        mBlockCache.clear();
        mBuffer = null;
        mBlockOffset = -1;
    }

    /**
     * Setting the logical length of a stream.  This identifies the actual
     * end of the stream.
     */
    void setLength(final long newLength) throws IOException {
        // Pending writes are flushed and cached blocks dropped before the channel size changes, so
        // no buffer keeps a view of the old length.
        flush();
        dropBuffers();

        // Three outcomes: shrink by truncating, grow by zero-padding, or do nothing when the
        // length already matches. Both branches are checked by the size test below.
        if (newLength < size()) {
            mChannel.truncate(newLength);
        }
        else if (newLength > size()) {
            // pad the file with zero bytes up to the new length.
            final long toWrite = newLength - mChannel.size();
            mChannel.position(mChannel.size());
            
            // An InputStream whose read() always returns 0 never reaches end of stream, so
            // transferFrom can draw exactly toWrite zero bytes from it.
            final ReadableByteChannel zero =
                    Channels.newChannel(new InputStream() {
                        public int read() {
                            return 0;
                        } });

            // Writes the zeros at the old end of file. For example, growing a 100-byte file to 160
            // asks for 60 bytes at position 100. transferFrom may move fewer bytes than requested,
            // and the size check below turns any shortfall into an IOException.
            mChannel.transferFrom(zero, mChannel.size(), toWrite);
        }

        // This check also covers the shrink branch, in case truncate leaves a size other than
        // newLength.
        if (mChannel.size() != newLength) {
            throw new IOException("Unable to set size to " + newLength);
        }

        // re-sync the system position
        toOffset(0);
    }

    /**
     * Transfer the data from this BufferedRandomAccessFile to the given
     * outputstream.  Uses NIO optimizations.
     */
    void transferTo(OutputStream dest) throws IOException {
        // Flushes first so the bytes sent reflect every buffered change. The whole file from
        // offset 0 is sent, and this object's own cursor is not moved.
        flush();
        mChannel.transferTo(0, mChannel.size(),
                            Channels.newChannel(dest));
    }

    /**
     * get an inputstream for reading the data in this file.  This forces
     * the position to be 0.
     */
    InputStream asInputStream() throws IOException
    {
        // sync to disk.
        flush();
        // Moves both cursors to the start: this object's block cursor and the channel's own
        // position, which the returned stream reads from and advances. Later channel-level reads
        // see that advanced position.
        toOffset(0);
        mChannel.position(0);
        return Channels.newInputStream(mChannel);
    }
    
    void setReadOnly() {
        // nothing really.
    }
    
    /**
     * Swaps the current read-only buffer for a writable one covering the same block. Callers run
     * this only after a ReadOnlyBufferException, or just before a write, and then repeat the write
     * on the new buffer.
     */
    private void makeWritable() {
        if (mBuffer.isReadOnly()) {
            mBuffer = mBlockCache.getWritable(mBlockOffset);
        }
    }

    /**
     * Set the file pointer to the given offset within the file.
     *
     * @param offset The new offset in the file.  must be >= 0L
     */
    public void toOffset(final long offset) {
        // Splits the absolute offset into the start of its block and the index inside that block.
        // A block is fetched from the cache only when the block start changes, so moving within
        // the current block costs nothing.
        final long blockOffset = BlockCache.blockOffset(offset);
        final int bufferOffset = BlockCache.bufferOffset(offset);

        // mBlockOffset is updated only after get succeeds. On failure the old buffer and offset
        // stay consistent, and the IOException surfaces as an unchecked RuntimeException.
        if (blockOffset != mBlockOffset) {
            try {
                mBuffer = mBlockCache.get(blockOffset);
                mBlockOffset = blockOffset;                    
            }
            catch (IOException ioe) {
                // something bad happened, just throw this to the user :(
                throw new RuntimeException(ioe);
            }
        }

        // Always runs, even when the block is unchanged, so the new offset takes effect.
        mBuffer.position(bufferOffset);
    }

    /** returns the current offset in the file. */
    public long getOffset() { return mBlockOffset + mBuffer.position(); }

    /** flush all changes to disk. */
    public void flush()  throws IOException {
        // The cursor is captured before the cache flush and restored by toOffset afterwards,
        // because the flush may replace the buffers it holds. After dropBuffers, mBlockOffset is
        // -1, and the >= 0 test skips the restore, so flushing an emptied object does not reload a
        // block.
        final long currentPosition = getOffset();
        mBlockCache.flush();

        if (currentPosition >= (long)0) {
            toOffset(currentPosition);
        }
    }

    /** flush and close the file. */
    public void close() throws IOException {
        flush();
        dropBuffers();
        mChannel.close();
    }

    /**
     * True when the offset lies in the currently loaded block, so its byte can be read directly by
     * index.
     */
    private final boolean inCurrentBuffer(long offset) {
        return BlockCache.blockOffset(offset) == mBlockOffset;
    }
    /**
     * Checks the first byte and the byte n further on. Callers pass a primitive's width minus one,
     * so a 4-byte int at offset x qualifies only if x and x+3 share the current block.
     */
    private final boolean inCurrentBuffer(long offset, int n) {
        return BlockCache.blockOffset(offset) == mBlockOffset
                && BlockCache.blockOffset(offset + n) == mBlockOffset;
    }

    /** returns the number of bytes remaining in the file */
    public long remaining() {
        try {
            // Bytes from the cursor to the current end of the channel. getBytes and putBytes use
            // it to reject transfers past the end, so writes never extend the file.
            return mChannel.size() - getOffset();
        }
        catch (IOException e) {
            // can't communicate this! so just convert to RuntimeException
            throw new RuntimeException(e);
        }
    }

    /** returns the size of the file. */
    public long size() {
        try {
            return mChannel.size();
        }
        catch (IOException e) {
            throw new RuntimeException(e); // just in case an IO exception is thrown
        }
    }

    /**
     * make sure the buffer specified actually has capacity.  if not, this will
     * find the appropriate buffer.
     */
    private void normalize() {
        // Re-resolves the cursor through toOffset. When a relative get or put has left the
        // position at the buffer's limit, this moves to the start of the next block; otherwise it
        // stays put.
        assert mBlockOffset >= 0;
        final long newOffset = mBlockOffset + mBuffer.position();
        toOffset(newOffset);
    }

    /**
     * Reads length bytes at an absolute offset without disturbing the cursor. The finally block
     * restores the old position even when getBytes throws, for example when the range passes the
     * end of the file.
     */
    public byte[] subsection(final long offset, final int length) {
        final byte[] bytes = new byte[length];
        final long oldPosition = getOffset();

        try {
            toOffset(offset);
            getBytes(bytes, 0, length);
        }
        finally {
            toOffset(oldPosition);
        }

        return bytes;
    }

    /**
     * get & put bytes into the file. this affects the files position.
     */
    public byte[] getBytes(final byte[] dst) {
        return getBytes(dst, 0, dst.length);
    }

    /**
     * get & put bytes into the file. this affects the files position.
     */
    public byte[] getBytes(final byte[] dst, final int offset, final int length) {
        // Both checks run before anything is copied, so a rejected call leaves the cursor unmoved
        // and dst untouched.
        if (length > remaining()) {
            throw new IllegalArgumentException("Buffer overrun - length > remaining");
        }

        if (length > dst.length - offset) {
            throw new IllegalArgumentException("Buffer overrun - length > dst - offset");
        }

        int toWrite;
        // Block holding the last byte to copy. Every block before it is drained to its end; the
        // last one supplies only what is still needed. A zero length makes no passes through the
        // loop.
        final long lastBlock = BlockCache.blockOffset(getOffset() + length - 1);

        for (int written = 0; written < length; ) {
            normalize();

            // Worked example, assuming 4096-byte blocks: cursor 4090 and length 10 give lastBlock
            // 4096. The first pass copies the 6 bytes left in block 0, then normalize steps into
            // block 4096, which is the last block and supplies the final 4.
            if (mBlockOffset == lastBlock) {
                toWrite = (length - written);
            }
            else {
                toWrite = mBuffer.remaining();
            }

            // The relative get advances the buffer position. The next pass's normalize therefore
            // sees the block end and moves on.
            mBuffer.get(dst, offset + written, toWrite);
            written += toWrite;
        }

        return dst;
    }

    public void putBytes(final byte[] src) {
        putBytes(src, 0, src.length);
    }

    public void putBytes(final byte[] src, final int offset, final int length) {
        if (length > remaining()) {
            throw new IllegalArgumentException("Buffer overrun - length > remaining");
        }

        if (length > src.length - offset) {
            throw new IllegalArgumentException("Buffer overrun - length > src - offset");
        }

        int toWrite;

        // Same block walk as getBytes, in the write direction. Bytes are only overwritten inside
        // the existing file, because the remaining() check above rejects any write past the end.
        final long lastpage = BlockCache.blockOffset(getOffset() + length - 1);

        for (int written = 0; written < length; ) {
            normalize();

            if (mBlockOffset == lastpage) {
                toWrite = length - written;
            }
            else {
                toWrite = mBuffer.remaining();
            }

            // A read-only buffer throws before any byte is stored, so after makeWritable the same
            // chunk is written again, starting from the same source index.
            try {
                mBuffer.put(src, offset + written, toWrite);
            }
            catch (ReadOnlyBufferException r) {
                makeWritable();
                mBuffer.put(src, offset + written, toWrite);
            }

            written += toWrite;
        }
    }

    /* --- Byte --- */
    /**
     * get & put values into the file. this affects the files position.
     */
    public byte getByte() {
        // The relative get throws BufferUnderflowException when the cursor is at the end of the
        // current block. normalize then loads the next block, and the read is retried there.
        try {
            return mBuffer.get();
        }
        catch (BufferUnderflowException e) {
            normalize();
            return mBuffer.get();
        }
    }

    public byte getByte(long offset) {
        // A fast path reads by index in the current block without moving the cursor. Otherwise the
        // method jumps to the offset, reads one byte, and restores the old position in finally.
        if (inCurrentBuffer(offset)) {
            return mBuffer.get(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);

            try {
                final byte rval = mBuffer.get();
                return rval;
            }
            finally
            {
                toOffset(oldPosition);
            }
        }
    }

    public void putByte(byte b) {
        try {
            // Two failures are recovered the same way. A read-only buffer, or a cursor at the
            // block end, leads to re-resolving the position, making that block writable, and
            // retrying. The retry is not itself guarded.
            mBuffer.put(b);
        }
        catch (ReadOnlyBufferException e) {
            normalize();
            makeWritable();
            mBuffer.put(b);
        }
        catch (BufferOverflowException e) {
            normalize();
            makeWritable();
            mBuffer.put(b);
        }
    }

    public void putByte(long offset, byte b) {
        // Inside the current block the byte is written by index, so the cursor is untouched.
        // Elsewhere the method moves to the offset, makes that block writable up front, writes,
        // and then returns to the old position.
        if (inCurrentBuffer(offset)) {
            final int location = BlockCache.bufferOffset(offset);
            try {
                mBuffer.put(location, b);
            }
            catch (ReadOnlyBufferException r) {
                makeWritable();
                mBuffer.put(location, b);
            }
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            makeWritable();

            try {
                mBuffer.put(b);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /** --- Char --- **/
    public char getChar() {
        // If the buffer has fewer than 2 bytes left, the relative getChar throws without moving.
        // The two bytes are then fetched across the block boundary into the scratch buffer and
        // decoded from there.
        try {
            return mBuffer.getChar();
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array(), 0, 2);
            return mStraddler.getChar(0);
        }
    }

    public char getChar(long offset) {
        // The span check covers offset and offset+1. A char that starts in this block but ends in
        // the next one takes the slower path through getBytes.
        if (inCurrentBuffer(offset, 1)) {
            return mBuffer.getChar(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array(), 0, 2);
                return mStraddler.getChar(0);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    public void putChar(char c) {
        // Read-only is handled first, because a read-only buffer rejects the put before checking
        // space. Only the writable retry can then report overflow. Either overflow path encodes
        // the char into the scratch buffer and lets putBytes split the 2 bytes across blocks.
        try {
            mBuffer.putChar(c);
        }
        catch (ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putChar(c);
            }
            catch (BufferOverflowException b) {
                mStraddler.putChar(0, c);
                putBytes(mStraddler.array(), 0, 2);
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putChar(0, c);
            putBytes(mStraddler.array(), 0, 2);
        }
    }

    public void putChar(long offset, char c) {
        // Writes by index when both bytes lie in the current block. Otherwise it encodes into the
        // scratch buffer and uses putBytes at the target, which handles read-only blocks itself;
        // the cursor is restored afterwards.
        if (inCurrentBuffer(offset, 1)) {
            final int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putChar(location, c);
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putChar(location, c);
            }
        }
        else{
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putChar(0, c);
                putBytes(mStraddler.array(), 0, 2);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- Double --- */
    public double getDouble() {
        // Same straddle fallback as getChar. getBytes with no length reads the scratch buffer's
        // full 8 bytes, which is exactly a double.
        try {
            return mBuffer.getDouble();
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array());
            return mStraddler.getDouble(0);
        }
    }

    public double getDouble(long offset) {
        // SIZEOF_DOUBLE-1 is 7, so both the first and eighth byte must be in the loaded block for
        // the indexed read.
        if (inCurrentBuffer(offset, SIZEOF_DOUBLE-1)) {
            return mBuffer.getDouble(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array());
                return mStraddler.getDouble(0);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /**
     * Same two-stage recovery as putChar. A read-only failure comes first, then a possible
     * overflow on the writable copy; either overflow writes all 8 scratch bytes through putBytes.
     */
    public void putDouble(double d) {
        try {
            mBuffer.putDouble(d);
        }
        catch (ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putDouble(d);
            }
            catch (BufferOverflowException b) {
                mStraddler.putDouble(0, d);
                putBytes(mStraddler.array());
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putDouble(0, d);
            putBytes(mStraddler.array());
        }
    }

    public void putDouble(long offset, double d) {
        // Uses the 8-byte span check, the indexed put with a read-only retry, or a scratch-buffer
        // write at the target with the cursor restored.
        if (inCurrentBuffer(offset, SIZEOF_DOUBLE-1)) {
            final int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putDouble(location, d);
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putDouble(location, d);
            }
        }
        else{
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putDouble(0, d);
                putBytes(mStraddler.array());
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- Float --- */
    public float getFloat() {
        // A 4-byte value, so the fallback copies 4 bytes into the scratch buffer and decodes them.
        try {
            return mBuffer.getFloat();
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array(), 0, 4);
            return mStraddler.getFloat(0);
        }
    }

    public float getFloat(long offset) {
        // A span of 3 covers bytes offset through offset+3.
        if (inCurrentBuffer(offset, 3)) {
            return mBuffer.getFloat(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array(), 0, 4);
                return mStraddler.getFloat(0);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /**
     * Same read-only, then overflow, ordering as putChar, applied to 4 bytes.
     */
    public void putFloat(float f) {
        try {
            mBuffer.putFloat(f);
        }
        catch (ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putFloat(f);
            }
            catch (BufferOverflowException b) {
                mStraddler.putFloat(0, f);
                putBytes(mStraddler.array(), 0, 4);
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putFloat(0, f);
            putBytes(mStraddler.array(), 0, 4);
        }
    }

    public void putFloat(long offset, float f) {
        // Indexed write when all four bytes are in the current block; otherwise a scratch-buffer
        // write at the target, followed by a cursor restore.
        if (inCurrentBuffer(offset, 3)) {
            final int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putFloat(location, f);
            }
            catch(ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putFloat(location, f);
            }
        }
        else{
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putFloat(0, f);
                putBytes(mStraddler.array(), 0, 4);                
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- Int --- */
    public int getInt() {
        // The fallback reads 4 bytes across the boundary and decodes them from the scratch buffer.
        try {
            return mBuffer.getInt();
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array(), 0, 4);
            return mStraddler.getInt(0);
        }
    }

    public int getInt(long offset) {
        // A 4-byte span check, then either an indexed read or a jump, a straddled read, and a
        // restore.
        if (inCurrentBuffer(offset, 3)) {
            return mBuffer.getInt(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array(), 0, 4);
                return mStraddler.getInt(0);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    public void putInt(int i) {
        try {
            // The outer try catches overflow from the first putInt. The inner handler catches
            // overflow from the retry after makeWritable. Both end in the same 4-byte scratch
            // write.
            try {
                mBuffer.putInt(i);
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                try {
                    mBuffer.putInt(i);
                }
                catch (BufferOverflowException b) {
                    mStraddler.putInt(0, i);
                    putBytes(mStraddler.array(), 0, 4);
                }
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putInt(0, i);
            putBytes(mStraddler.array(), 0, 4);
        }
    }

    public void putInt(long offset, int i) {
        // Indexed write with a read-only retry inside the block. Otherwise the value is encoded to
        // scratch and written at the target through putBytes.
        if (inCurrentBuffer(offset, 3)) {
            final int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putInt(location, i);
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putInt(location, i);
            }
        }
        else{
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putInt(0, i);
                putBytes(mStraddler.array(), 0, 4);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- short --- */
    public short getShort() {
        // A 2-byte read with the same boundary fallback as getChar.
        try {
            return mBuffer.getShort();
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array(), 0, 2);
            return mStraddler.getShort(0);
        }
    }

    public short getShort(long offset) {
        // Both bytes must be in the current block for the indexed read.
        if (inCurrentBuffer(offset, 1)) {
            return mBuffer.getShort(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array(), 0, 2);
                return mStraddler.getShort(0);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /**
     * Read-only is recovered first; an overflow from either attempt writes the 2 scratch bytes
     * across the boundary.
     */
    public void putShort(short s)
    {
        try{
            mBuffer.putShort(s);
        }
        catch (ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putShort(s);
            }
            catch (BufferOverflowException b) {
                mStraddler.putShort(0, s);
                putBytes(mStraddler.array(), 0, 2);
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putShort(0, s);
            putBytes(mStraddler.array(), 0, 2);
        }
    }

    public void putShort(long offset, short s) {
        // Indexed write with a read-only retry, or a scratch write at the target with the cursor
        // restored.
        if (inCurrentBuffer(offset, 1)) {
            final int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putShort(location, s);
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putShort(location, s);
            }
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putShort(0, s);
                putBytes(mStraddler.array(), 0, 2);                
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- long --- */
    public long getLong() {
        // Uses the full 8-byte scratch buffer, like getDouble.
        try {
            return mBuffer.getLong();
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array());
            return mStraddler.getLong(0);
        }
    }

    public long getLong(long offset) {
        // SIZEOF_DOUBLE-1 is reused as the span because a long is also 8 bytes wide.
        if (inCurrentBuffer(offset, SIZEOF_DOUBLE-1)) {
            return mBuffer.getLong(BlockCache.bufferOffset(offset));
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array());
                return mStraddler.getLong(0);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /**
     * Same recovery order as putDouble, with all 8 scratch bytes written on overflow.
     */
    public void putLong(long l) {
        try {
            mBuffer.putLong(l);
        }
        catch(ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putLong(l);
            }
            catch (BufferOverflowException b) {
                mStraddler.putLong(0, l);
                putBytes(mStraddler.array());
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putLong(0, l);
            putBytes(mStraddler.array());
        }
    }

    public void putLong(long offset, long l) {
        // An 8-byte span check, then either an indexed put or a scratch write at the target.
        if (inCurrentBuffer(offset, SIZEOF_DOUBLE-1)) {
            final int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putLong(location, l);
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putLong(location, l);
            }
        }
        else{
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putLong(0, l);
                putBytes(mStraddler.array());
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- unsigned short ("u2") --- */
    public int getU2() {
        try {
            // Reads a signed short and masks it with 0xffff to widen it without sign extension.
            // For example, stored bytes ff fe give -2 as a short, which becomes 65534.
            return mBuffer.getShort() & 0xffff;
        }
        catch (BufferUnderflowException e) {
            getBytes(mStraddler.array(), 0, 2);
            return mStraddler.getShort(0) & 0xffff;
        }
    }

    public int getU2(long offset) {
        // An indexed read when both bytes are in the current block; otherwise a straddled read.
        // The result is masked to 0..65535 either way.
        if (inCurrentBuffer(offset, 1)) {
            return mBuffer.getShort(BlockCache.bufferOffset(offset)) & 0xffff;
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array(), 0, 2);
                return mStraddler.getShort(0) & 0xffff;
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    public void putU2(int u2) {
        try {
            // Only the low 16 bits of u2 are stored. For example, 70000 masks to 4464. putChar is
            // used because char is the unsigned 16-bit type.
            mBuffer.putChar((char)(u2 & 0xffff));
        }
        catch (ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putChar((char)(u2 & 0xffff));
            }
            catch (BufferOverflowException b) {
                mStraddler.putChar(0, (char)(u2 & 0xffff));
                putBytes(mStraddler.array(), 0, 2);
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putChar(0, (char)(u2 & 0xffff));
            putBytes(mStraddler.array(), 0, 2);
        }
    }

    public void putU2(long offset, int u2) {
        // Same masking as putU2, written at an absolute offset with the cursor left unchanged.
        if (inCurrentBuffer(offset, 1)) {
            int location = BlockCache.bufferOffset(offset);

            try {
                mBuffer.putChar(location, (char)(u2 & 0xffff));
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putChar(location, (char)(u2 & 0xffff));
            }
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);

            try {
                mStraddler.putChar(0, (char)(u2 & 0xffff));
                putBytes(mStraddler.array(), 0, 2);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- unsigned int ("u4") */
    public long getU4() {
        try {
            // The long mask 0xffffffffL keeps the int's 32 bits as an unsigned value. For example,
            // stored bytes ff ff ff ff read as 4294967295, not -1.
            return mBuffer.getInt() & 0xffffffffL;
        }
        catch(BufferUnderflowException e) {
            getBytes(mStraddler.array(), 0, 4);
            return mStraddler.getInt(0) & 0xffffffffL;
        }
    }

    public long getU4(long offset) {
        // A 4-byte span check, then an indexed or straddled read, both masked to an unsigned
        // 32-bit range.
        if (inCurrentBuffer(offset, 3)) {
            return mBuffer.getInt(BlockCache.bufferOffset(offset)) & 0xffffffffL;
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                getBytes(mStraddler.array(), 0, 4);
                return mStraddler.getInt(0) & 0xffffffffL;
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    public void putU4(long u4) {
        try
        {
            // Masks to the low 32 bits and narrows to int, so values from 2^31 up to 2^32-1 are
            // stored as their two's-complement int bit patterns.
            mBuffer.putInt((int)(u4 & 0xffffffffL));
        }
        catch (ReadOnlyBufferException e) {
            makeWritable();
            try {
                mBuffer.putInt((int)(u4 & 0xffffffffL));
            }
            catch (BufferOverflowException b) {
                mStraddler.putInt(0, (int)(u4 & 0xffffffffL));
                putBytes(mStraddler.array(), 0, 4);
            }
        }
        catch (BufferOverflowException e) {
            mStraddler.putInt(0, (int)(u4 & 0xffffffffL));
            putBytes(mStraddler.array(), 0, 4);
        }
    }

    public void putU4(long offset, long u4) {
        // Absolute form of putU4 with the same 32-bit masking.
        if (inCurrentBuffer(offset, 3)) {
            int location = BlockCache.bufferOffset(offset);
            try {
                mBuffer.putInt(location, (int)(u4 & 0xffffffffL));
            }
            catch (ReadOnlyBufferException e) {
                makeWritable();
                mBuffer.putInt(location, (int)(u4 & 0xffffffffL));
            }
        }
        else {
            final long oldPosition = getOffset();

            toOffset(offset);
            try {
                mStraddler.putInt(0, (int)(u4 & 0xffffffffL));
                putBytes(mStraddler.array(), 0, 4);
            }
            finally {
                toOffset(oldPosition);
            }
        }
    }

    /* --- variable length byte (v8) ---      */

    /**
     * Returns the number of bytes that a value will take up as a v8.
     */
    public static int getV8Length(long value) {
        // Counts total encoded bytes: one header byte plus numBits>>3 plus one value bytes. For
        // example, 300 has 9 significant bits, giving (9>>3)+2 = 3. Zero gives 2.
        int length;
        if (value < 0) {
            // the minimum value is not supported for the v8 type because Math.abs(MIN_VAL) == MIN_VAL;
            if (value == Long.MIN_VALUE) {
                // Matches the 2-byte form that putV8 writes for Long.MIN_VALUE.
                return 2;
            }
            // Only magnitude matters, because the sign is carried by a header bit.
            value = -value;
        }
        final int numBits = (Long.SIZE - Long.numberOfLeadingZeros(value));
        if (numBits == 0) {
            length = 2;
        } else { // 1 header byte plus (numBits / 8) + 1 value bytes.
            length = (numBits >> 3) + 2;
        }
        return length;
    }

    /**determine the length of the value at the given offset. */
    public int getV8LengthAtOffset(long offset) {
        // The header's top three bits hold the count of value bytes minus one. Adding the header
        // byte and that extra byte gives the total. The byte is masked to 0xff so that >>> works
        // on the unsigned value. For example, header 0x20 gives 2 + 1 = 3.
        return 2 + (((getByte(offset) & 0xff) >>> 5));
    }

    /** Get a long value that was stored previously using the v8 format. */
    public long getV8() {
        // Header layout: bits 7-5 give the value-byte count minus one, and bit 4 is the sign flag.
        final byte start = getByte();

        // determine the length of the value
        int length = (start >>> 5 & 0x07);
        length += 1;

        // The low four header bits seed the value, so they become the highest bits after the
        // shifts below. putV8 leaves them zero.
        long value = start & 0x0f;

        // build up the value from the most-significant byte,
        // to the least significant
        while (length-- > 0) {
            // Worked example: bytes 20 01 2c give length 2, and the value becomes (0<<8|1)<<8|0x2c
            // = 300.
            value = (value << 8) | (getByte() & 0xff);
        }

        // is it negative?
        final boolean negative = (start & 0x10) != 0;
        if (negative) {
            // A negative flag with magnitude 0 decodes as Long.MIN_VALUE, which is how the special
            // 2-byte encoding from putV8 is read back.
            if (value == 0) { // handle this case explicitly.
                value = Long.MIN_VALUE;
            }
            else {
                value = -value;
            }
        }

        return value;
    }

    public long getV8(long offset) {
        // Same decoding as getV8, but each byte comes from an absolute offset through
        // getByte(offset), so the cursor is not moved.
        byte start = getByte(offset++);

        // determine length of the value
        int length = ((start >>> 5) & 0x07);
        length += 1;

        // pull the part of the value from the start.
        long value = start & 0x0f;

        // pull the individual bytes from the stream, build up the value.
        while (length-- > 0) {
            value = (value << 8) | (getByte(offset++) & 0xff);
        }

        // is it negative?
        final boolean negative = (start & 0x10) != 0;
        if (negative) {
            if (value == 0) {
                value = Long.MIN_VALUE;
            }
            else {
                value = -value;
            }
        }

        return value;
    }


    /**
     * Writes sign and length in a header byte, then the magnitude big-endian in numBits>>3 plus
     * one bytes. For example, -300 gives header 0x30 followed by 01 2c.
     */
    public void putV8(long value) {
        int length;
        byte start = 0;
        
        // grab the sign bit, and convert to positive for easier manipulation.
        if (value < 0) {
            // -Long.MIN_VALUE overflows back to itself, so the value is written as the short
            // 0x1000. With big-endian order that is header 0x10 (negative, one value byte) and a
            // zero byte, which getV8 turns back into MIN_VALUE.
            if (value == Long.MIN_VALUE) {
                // the minimum value is not supported for the v8 type because Math.abs(MIN_VALUE) == MIN_VALUE;
                putShort((short)(16 << 8));
                return;
            }

            value = -value;
            start |= 0x10;
        }

        // compute # of bits in value, convert to # of
        // bytes to store that value in.
        final int numBits = Long.SIZE - Long.numberOfLeadingZeros(value);
        // Zero still takes one value byte, because the loop below runs for length 0 as well.
        if (numBits == 0) {
            length = 0;
        }
        else {
            // For example, 255 has 8 bits, so length is 1 and two value bytes 00 ff are written.
            // The loop writes length+1 bytes.
            length = numBits >> 3;
        }

        // and (length - 2) in the header
        start |= ((length) << 5);

        // store the header
        putByte(start);

        // store the value bytes, most significant first
        while (length >= 0) {
            // The unsigned shift picks out byte number length, counting from the least
            // significant. The byte cast then keeps just those 8 bits.
            long toWrite = value >>> (length << 3);
            putByte((byte)toWrite);
            --length;
        }
    }

    /**
     * Absolute-offset twin of putV8. Each byte goes through putByte(offset++, ...), so the cursor
     * is left where it was.
     */
    public void putV8(long offset, long value) {
        int length;
        byte start = 0;

        // grab the sign bit, and convert to positive for easier manipulation.
        if (value < 0) {
            if (value == Long.MIN_VALUE) {
                // the minimum value is not supported for the v8 type.
                putShort(offset, (short)(16 << 8));
                return;
            }
            value = -value;
            start |= 0x10;
        }

        // compute # of bits in value, convert to # of
        // bytes to store that value in.
        final int numBits = Long.SIZE - Long.numberOfLeadingZeros(value);
        if (numBits == 0) {
            length = 0;
        }
        else {
            length = numBits >>  3;
        }

        // and (length - 2) in the header
        start |= ((length) << 5);
        // The header goes at offset, and the value bytes follow at successive offsets.
        putByte(offset++, start);

        // store the value bytes starting with the most significant
        while (length >= 0) {
            long toWrite = value >>> (length << 3);
            putByte(offset++, (byte)toWrite);
            --length;
        }
    }

    /**
     * Overwrites the v8 value at the cursor with zero, keeping its encoded size unchanged. The
     * header is rewritten with the same length bits and the sign bit cleared, and each value byte
     * is zeroed. The cursor ends just past the value.
     */
    public void updateWithNullV8() {
        int length;
        byte start = 0;

        // The value-byte count minus one is read from the existing header without moving the
        // cursor. That is the same quantity putV8 stores in bits 7-5.
        length = getV8LengthAtOffset(getOffset()) - 2;

        // and (length - 2) in the header.
        start |= ((length ) << 5);
        putByte(start);

        // overwrite the value bytes with zeros
        while (length >= 0) {
            // Writes length+1 zero bytes, matching the number of value bytes the original header
            // declared.
            putByte((byte)0);
            --length;
        }
    }

    /**
     * An ID size of 4 reads an unsigned 32-bit value; any other size reads a signed 8-byte long.
     */
    private long getID(final int idSize) {
        if (idSize == 4) {
            return getU4();
        }
        else {
            return getLong();
        }
    }
    private long getID(final long offset, final int idSize) {
        if (idSize == 4) {
            return getU4(offset);
        }
        else {
            return getLong(offset);
        }
    }
    /**
     * In the 4-byte case only the low 32 bits of id are stored, via putU4's masking.
     */
    private void putID(final long id, final int idSize) {
        if (idSize == 4) {
            putU4((int)id);
        }
        else {
            putLong(id);
        }
    }

    private void putID(final long offset, final long id, final int idSize) {
        if (idSize == 4) {
            putU4(offset, (int)id);
        }
        else {
            putLong(offset, id);
        }
    }

    // id size in bytes, 4 by default.
    private int mIDSize = 4;
    /**
     * Switches every later getID/putID call to 8-byte IDs. The field starts at 4.
     */
    public void setLongIDSize() {
        mIDSize = 8;
    }

    public void setU4IDSize() {
        mIDSize = 4;
    }

    /**
     * The public ID accessors pass the current mIDSize to the private overloads, so changing the
     * size between a write and its read changes how many bytes are read.
     */
    public long getID(final long offset) {
        return getID(offset, mIDSize);
    }
    public long getID() {
        return getID(mIDSize);
    }
    public void putID(final long offset, final long id) {
        putID(offset, id, mIDSize);
    }
    public void putID(final long id) {
        putID(id, mIDSize);        
    }
}
