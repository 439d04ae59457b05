/*
 * Presents a file of up to 8 GiB as one seekable stream of typed values by mapping it in fixed
 * power-of-two blocks, each a MappedByteBuffer stored in mBuffers by block number. A single
 * cursor, made of mBufferNum and the position inside mBuffer, is moved by toOffset. Blocks are
 * mapped lazily by swapIn, and once mMaxLiveBuffers are live, randomly chosen blocks are dropped
 * in batches. Relative reads and writes use the current buffer directly. When a value crosses a
 * block end, they fall back to copying its bytes through mStraddler with get or put, which step
 * across blocks via normalize. growBy and shrinkBy resize the channel, drop the mappings the
 * change affects, and keep mFileSize in step with the channel.
 */
package com.dratafen.datasource.container;

import com.klg.commonconsole.logging.JPLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Exposes a random access file as a MappedByteBuffer. The complexity of dealing
 * with files way too large for 32 bit address space is here.
 *
 */
public final class PagedFile {
    /** The logger to use */
    private static final Logger log = Logger.getLogger(JPLogger.SNAPSHOT
	    .getName());

    /**
     * Upper bound on file size, 2^33 bytes. It also fixes the size of the block table, e.g. 2048
     * slots for 4 MiB blocks.
     */
    private static final long MAX_FILE_LENGTH = 8589934592L;

    /**
     * Number of tries swapIn and shrinkBy make at mapping or truncating before giving up; each
     * failed try requests a GC and sleeps 50 ms.
     */
    private static final int MAX_DIRECT_BUFFER_ALLOC_ATTEMPTS = 32;

    /**
     * From this attempt number onward, swapIn drops one more mapped block before each retry.
     */
    private static final int PAGE_NUKE_THRESHOLD = 16;

    /**
     * Default for the dratafen.snapshot.pagefree property: the percentage of mMaxLiveBuffers
     * released per round when the cap is reached.
     */
    private static final int PAGE_NUKE_PERCENTAGE = 10;

    /**
     * Returned by findBuffer when no block is mapped.
     */
    private static final int INVALID_BUFFER = -1;

    /**
     * Widest value mStraddler must hold, shared by double and long accessors.
     */
    private static final int SIZEOF_DOUBLE = 8;

    private FileChannel mChannel;

    private long mFileSize;

    private final Random mRandom = new Random();

    /**
     * Bytes per block, a power of two of at least 1 MiB, so an offset splits into block number and
     * in-block position by shift and mask.
     */
    private final long mBlockLength;

    /**
     * Equals mBlockLength - 1; offset & mBlockMask gives the position inside a block.
     */
    private final int mBlockMask;

    /**
     * log2 of mBlockLength; offset >> mBlockShift gives the block number, e.g. 22 for 4 MiB
     * blocks.
     */
    private final int mBlockShift;

    /**
     * Applied to every newly mapped block in swapIn and to mStraddler by endian.
     */
    private ByteOrder mOrder = ByteOrder.BIG_ENDIAN;

    /**
     * Cap on simultaneously mapped blocks; checkBuffers evicts when mLivebuffers reaches it.
     */
    private int mMaxLiveBuffers;

    /**
     * Kept equal to the number of non-null entries in mBuffers by swapIn, freeBuffer, growBy and
     * shrinkBy.
     */
    private int mLivebuffers = 0;

    /**
     * Length of mBuffers: enough blocks to cover MAX_FILE_LENGTH.
     */
    private int mNumBuffers;

    /**
     * Blocks released per eviction round; checked to lie between 1 and mMaxLiveBuffers.
     */
    private int mFreeBufferCount;

    /**
     * Block number of the cursor; mBuffer is this block's mapping.
     */
    private int mBufferNum = INVALID_BUFFER;

    /**
     * Its position is the cursor's offset inside the block. freeBuffer sets it to null, so
     * anything that may evict must set it again before use.
     */
    private MappedByteBuffer mBuffer = null;

    /**
     * Buffer used to circumvent boundaries of buffer. Guaranteed to be at least
     * size of a double.
     */
    private final ByteBuffer mStraddler = ByteBuffer.allocate(SIZEOF_DOUBLE);

    /**
     * Indexed by block number; null means the block is not mapped.
     */
    private MappedByteBuffer[] mBuffers = null;

    /**
     * Returns the absolute number of right shifts necessary to shift out all
     * but the rightmost trailing bits.
     */
    private static int numTrailingZeros(final long pBlockSize) {
	int c = 0;
	long l = pBlockSize;

	// Zero returns 0 instead of looping forever. For a power of two the count equals its log2,
	// e.g. 4194304 gives 22.
	if (l != 0) {
	    while ((l & 1) == 0) {
		c++;
		l >>= 1;
	    }
	}
	return c;
    }

    /**
     * Checks that the number specified is exponent of two - used for the block
     * length specified.
     */
    private static boolean isValidBlockLength(long l) {
	// Halves the value until it reaches 1 or an odd bit appears, e.g. 6 → 3 fails while 8 → 4 → 2
	// → 1 passes. Zero and negatives fail.
	while (l > 0) {
	    if (l == 1) {
		return true;
	    }
	    if ((l & 1) != 0) {
		return false;
	    }
	    l >>= 1;
	}
	return false;
    }

    /**
     * Constructor.
     * 
     * @param pFile
     *            java.io.RandomAccessFile
     * @exception IOException -
     *                Thrown if the file cannot be accessed.
     */
    public PagedFile(RandomAccessFile pFile) throws IOException {
	mChannel = pFile.getChannel();
	mFileSize = mChannel.size();

	int defaultBlock;
	// Larger files get smaller default blocks: over 1.5 GiB gives 1 MiB, over 1 GiB gives 2 MiB,
	// otherwise 4 MiB.
	if (mFileSize > 1.5 * (0x40000000L)) { // > 1.5Gb
	    defaultBlock = 1;
	} else {
	    if (mFileSize > 1024L * 1024L * 1024L) { // 1Gb
		defaultBlock = 2;
	    } else {
		defaultBlock = 4;
	    }
	}

	// The dratafen.snapshot.block system property, in MiB, overrides the default.
	int block = Integer.getInteger("dratafen.snapshot.block", defaultBlock).intValue();
	// The product is computed in int before widening, so 2048 overflows to a negative value and
	// 4096 to zero; both are then rejected by the power-of-two check.
	mBlockLength = block * 1024 * 1024;
	if (!isValidBlockLength(mBlockLength))
	    throw new IllegalArgumentException(
		    "Block length must be exponent of two. Found: " + block);

	// With no heap limit or a limit under 1400 MiB, 512 MiB of mappings are allowed, e.g. 128
	// blocks of 4 MiB; otherwise half of the maximum heap is allowed.
	long max = Runtime.getRuntime().maxMemory();
	if (max == Long.MAX_VALUE) {
	    mMaxLiveBuffers = (int) (512L * 1024 * 1024 / mBlockLength);
	} else {
	    if (max < 1400L * 1024 * 1024) {
		mMaxLiveBuffers = (int) (512L * 1024 * 1024 / mBlockLength);
	    } else {
		mMaxLiveBuffers = (int) ((max / 2) / mBlockLength);
	    }
	}

	// The dratafen.snapshot.size property overrides the cap: "large" allows 512 MiB of blocks and
	// "huge" allows 1 GiB; other values leave the cap unchanged.
	String size = System.getProperty("dratafen.snapshot.size");
	if (size != null) {
	    if (size.equals("large")) {
		mMaxLiveBuffers = (int) (512L * 1024 * 1024 / mBlockLength);
	    } else {
		if (size.equals("huge")) {
		    mMaxLiveBuffers = (int) (1024L * 1024 * 1024 / mBlockLength);
		}
	    }
	}

	int percent = Integer.getInteger("dratafen.snapshot.pagefree",
		PAGE_NUKE_PERCENTAGE).intValue();

	// Percentage of the cap, truncated: e.g. 10% of 128 gives 12.
	mFreeBufferCount = (int) (percent * 0.01 * mMaxLiveBuffers);

	// Each release round must free at least one block and no more than the cap, so a small cap
	// with a low percentage fails here.
	if (mFreeBufferCount < 1 || mFreeBufferCount > mMaxLiveBuffers) {
	    throw new IllegalArgumentException("Value for "
		    + "\"dratafen.snapshot.free\" must be between 1 and 100");
	}

	// Derived only after the power-of-two check, so mask and shift split offsets exactly.
	mBlockMask = (int) (mBlockLength - 1);
	mBlockShift = numTrailingZeros(mBlockLength);
	// Ceiling division. MAX_FILE_LENGTH is a multiple of every accepted block size, e.g. 8 GiB / 4
	// MiB = 2048.
	mNumBuffers = (int) ((MAX_FILE_LENGTH + mBlockLength - 1) / mBlockLength);
	mBuffers = new MappedByteBuffer[mNumBuffers];
	// Maps the first block and sets mBuffer before any accessor runs.
	toOffset(0);
    }

    /**
     * Finds a mapped buffer, starting the search at a random index and
     * wrapping around. Returns INVALID_BUFFER if no buffer is mapped.
     */
    private int findBuffer() {
	// A random start spreads evictions over the table rather than always taking the
	// lowest-numbered block.
	int j = mRandom.nextInt(mBuffers.length);

	for (int i = j; i < mBuffers.length; i++) {
	    if (mBuffers[i] != null) {
		return i;
	    }
	}

	// Wraps around to cover indices below the start; index j is checked a second time with no
	// effect.
	for (int i = 0; i <= j; i++) {
	    if (mBuffers[i] != null) {
		return i;
	    }
	}

	return INVALID_BUFFER;
    }

    /**
     * Evicts one randomly chosen block by dropping its reference, which leaves unmapping to the
     * garbage collector. It throws if no block is mapped while an eviction is requested.
     */
    private void freeBuffer() {
	int index = findBuffer();

	if (index < 0 || index >= mNumBuffers) {
	    String msg = "Inconsistent buffer state - " + index
		    + " buffers found of " + mLivebuffers + ". Max = "
		    + mMaxLiveBuffers + ".";

	    log.severe(msg);

	    throw new RuntimeException(msg);
	}

	mBuffers[index] = null;
	mLivebuffers--;

	// The evicted block may be the cursor's own, so the current reference is cleared; swapIn sets
	// it again after mapping.
	mBuffer = null;
    }

    /**
     * Runs before every mapping. At the cap it releases mFreeBufferCount blocks per round until
     * below it, e.g. a cap of 128 with 12 per round leaves 116 live.
     */
    private void checkBuffers() {
	while (mLivebuffers >= mMaxLiveBuffers) {
	    for (int i = 0; i < mFreeBufferCount; i++) {
		freeBuffer();
	    }
	}
    }

    /**
     * Map the <tt>num</tt>th fixed-size block of bytes from this file into
     * memory.
     * 
     * @param num
     *            The fixed-size block to map, counting from zero.
     * @exception RuntimeException
     *                if an error occurs.
     */
    private void swapIn(final int num) {
	checkBuffers();

	// Index of the block holding the end of file; that block may be partial or empty.
	int last = (int) (mFileSize >> mBlockShift);
	if (num > last) {
	    throw new RuntimeException("Invalid buffer - beyond end of file.");
	}

	// Only the final block is shorter, e.g. 10,000,000 bytes with 4 MiB blocks gives last = 2 and
	// len = 10,000,000 - 8,388,608 = 1,611,392.
	int len = (num == last) ? (int) (mFileSize - num * mBlockLength)
		: (int) mBlockLength;

	boolean success = false;
	int attempts = 0;
	while (!success) {
	    try {
		// On the final attempt success is set before mapping, so the loop ends whether or not the
		// map works; the null check after the loop reports the failure.
		if (++attempts >= MAX_DIRECT_BUFFER_ALLOC_ATTEMPTS) {
		    success = true;
		}

		// From attempt 16, each retry first releases one more mapping.
		if (attempts >= PAGE_NUKE_THRESHOLD && mLivebuffers > 0) {
		    freeBuffer();
		}

		// Maps read-write from the block's absolute start and applies the current byte order.
		MappedByteBuffer b = mChannel.map(FileChannel.MapMode.READ_WRITE,
			num * mBlockLength, len);
		b.order(mOrder);
		mBuffer = b;
		mBuffers[num] = b;
		mLivebuffers++;
		success = true;
	    } catch (IOException e) {
		log
			.info("Attempt " + attempts
				+ " to map buffer failed. Going to gc()"
				+ " and try again "
				+ (MAX_DIRECT_BUFFER_ALLOC_ATTEMPTS - attempts)
				+ " times.");
		// Requests a collection so dropped mappings can be released, then waits 50 ms before the
		// next try.
		System.gc();

		try {
		    Thread.currentThread().sleep(50);
		} catch (InterruptedException e2) {
		}
	    }
	}
	// mBuffer is null on entry from toOffset and after any eviction, so null here means no attempt
	// mapped the block.
	if (mBuffer == null) {
	    String msg = "Failed to map section after maximum of " + attempts
		    + ".";

	    log.severe(msg);

	    throw new RuntimeException(msg);
	}

	if (attempts > 1) {
	    log.info("Successfully mapped buffer on attempt " + attempts + ".");
	}
    }

    /**
     * Forces pending changes of every live block to the file.
     */
    public void flush() {
	for (int i = 0; i < mNumBuffers; i++) {
	    if (mBuffers[i] != null) {
		mBuffers[i].force();
	    }
	}
    }

    /**
     * Flushes and unmaps memory mapped file and closes file.
     */
    public void close() throws IOException {
	flush();
	// Releases the references to every mapping before the channel is closed.
	mBuffers = null;
	mChannel.close();
    }

    /**
     * Seek to new offset.
     * 
     * @param offset -
     *                the offset to position at.
     * @exception IllegalArgumentException -
     *                thrown if offset is &gt; size.
     */
    public void toOffset(long offset) {
	long off = offset;

	// Offsets outside 0 to MAX_FILE_LENGTH - 1 are rejected, except exactly MAX_FILE_LENGTH.
	if (offset >= MAX_FILE_LENGTH || offset < 0) {
	    // The end of a maximal file puts the cursor at the end of the last table block, position
	    // mBlockLength, because MAX_FILE_LENGTH is a block multiple.
	    if (offset == MAX_FILE_LENGTH) {
		mBufferNum = mNumBuffers - 1;
		if ((MAX_FILE_LENGTH & mBlockMask) == 0) {
		    off = mBlockLength;
		} else {
		    off = offset & mBlockMask;
		}
	    } else {
		throw new IllegalArgumentException("Offset (" + offset
			+ ") greater than size of file " + mFileSize);
	    }
	} else {
	    // An offset equal to the file size is allowed and means end of file, e.g. 10,000,000 with
	    // 4 MiB blocks gives block 2 and position 1,611,392.
	    if (offset <= mFileSize) {
		mBufferNum = (int) (off >> mBlockShift);
		off &= mBlockMask;
	    } else {
		throw new IllegalArgumentException("Offset (" + offset
			+ ") greater than size of file " + mFileSize);
	    }
	}

	// Reuses the mapping if one exists, otherwise maps the block, which may evict others.
	mBuffer = mBuffers[mBufferNum];
	if (mBuffer == null) {
	    swapIn(mBufferNum);
	}
	// The position fits in an int because it is at most mBlockLength.
	mBuffer.position((int) off);
    }

    /**
     * Inverse of toOffset: block start plus in-block position.
     */
    public long getOffset() {
	return mBufferNum * mBlockLength + mBuffer.position();
    }

    /**
     * Resize file by shrinking file on disk and remapping checking current file
     * position and leaving file position at the end of the file.
     * 
     * @param offset -
     *                to shrink.
     * @exception IOException -
     *                thrown if the file cannot be truncated.
     */
    public void shrinkBy(long offset) throws IOException, ContainerException {
	assert offset > 0 : "Expecting to shrink by value: " + offset;

	long newSize = mFileSize - offset;
	assert newSize >= 0 : "Invalid resize; IOException will follow: "
		+ newSize;

	int lastBufferNum = (int) (mFileSize >> mBlockShift);
	int newLastBufferNum = (int) (newSize >> mBlockShift);

	// Every mapping is forced and dropped before truncating, so no mapping covers the removed
	// region and mLivebuffers returns to zero.
	for (int i = 0; i < mBuffers.length; i ++) {
	    if (mBuffers[i] != null) {
		mBuffers[i].force();
		if (mBuffer == mBuffers[i]) {
		    mBuffer = null;
		}
		mBuffers[i] = null;
		mLivebuffers--;
	    }
	}

	assert mLivebuffers == 0 : " Buffers: " + mLivebuffers;

	// Truncation is retried up to MAX_DIRECT_BUFFER_ALLOC_ATTEMPTS times, with a GC and a 50 ms
	// pause between tries; the last failure is rethrown.
	boolean success = false;
	int attempts = 0;
	while (!success) {
	    try {
		// success is set first and cleared in the catch, so one clean truncate ends the loop.
		success = true;
		attempts++;
		mChannel.truncate(newSize);
	    } catch (IOException e) {
		if (attempts >= MAX_DIRECT_BUFFER_ALLOC_ATTEMPTS) {
		    // We're done.
		    throw e;
		}
		if (attempts > 1) {
		    log.info("Attempt " + attempts + " "
			    + "to unmap buffers failed. Going to gc()"
			    + " and try again "
			    + (MAX_DIRECT_BUFFER_ALLOC_ATTEMPTS - attempts)
			    + " times.");
		}
		System.gc();

		success = false;

		try {
		    Thread.currentThread().sleep(50);
		} catch (InterruptedException e2) {
		}
	    }
	}

	// The size is re-read from the channel, and the cursor ends at the new end of file, which maps
	// the new last block.
	mFileSize = mChannel.size();
	mChannel.position(mFileSize);

	toOffset(mFileSize);
    }

    /**
     * Grows file by the requested amount. All new bytes are set to zero.
     * 
     * @param additional -
     *                additional space
     * @exception IOException -
     *                thrown if file cannot be grown.
     */
    public void growBy(long additional) throws IOException, ContainerException {
	// Growth past MAX_FILE_LENGTH is rejected before the file is touched.
	if (mFileSize + additional > MAX_FILE_LENGTH) {
	    throw new ContainerException(0, "Exceeded max file size of "
		    + MAX_FILE_LENGTH + ".", new Object[0]);
	}

	// The block holding the old end was mapped only up to the old size, so it is forced and
	// dropped to be mapped again at its new length.
	int bufNum = (int) (mFileSize >> mBlockShift);

	if (mBuffers[bufNum] != null) {
	    mBuffers[bufNum].force();
	    mBuffers[bufNum] = null;
	    mLivebuffers--;
	}

	// Appends at the old end of file.
	mChannel.position(mFileSize);

	// A freshly allocated heap buffer is zero-filled, so every write appends zero bytes.
	ByteBuffer b = ByteBuffer.allocate(64 * 1024);
	b.limit(64 * 1024);
	long written = 0;
	while (written < additional) {
	    // The last chunk is trimmed to what is still needed, e.g. growing by 100,000 writes 65,536
	    // and then 34,464 bytes.
	    b.limit((int) Math.min(64 * 1024, additional - written));
	    written += mChannel.write(b);
	    // rewind returns the position to 0 for the next write; the limit is set again at the top
	    // of the loop.
	    b.rewind();
	}
	mFileSize = mChannel.size();
	// If the cursor sat in the dropped block, that stale buffer still holds its position, so
	// toOffset maps the block again at the same offset. Other live blocks stay mapped.
	if (mBufferNum == bufNum) {
	    toOffset(getOffset());
	}
    }

    /**
     * Determine how many bytes can be read from current file position.
     */
    public long remaining() {
	return mFileSize - getOffset();
    }

    /**
     * Return the total size of data in file.
     * 
     */
    public long size() {
	return mFileSize;
    }

    /**
     * This method will read a section of the file and return it as a byte array
     * seeking back to the original position when finished.
     * 
     * @param offset -
     *                Where to begin reading.
     * @param size -
     *                number of bytes to read.
     */
    public byte[] subsection(long offset, int size) {
	byte[] result = new byte[size];

	// The cursor is saved and restored in finally, even when the read throws.
	long mark = getOffset();

	try {
	    toOffset(offset);
	    get(result, 0, size);
	} finally {
	    toOffset(mark);
	}

	return result;
    }

    /** All ByteBuffers created on this file will map to this endian style. */
    private void endian(ByteOrder pNewOrder) {
	// swapIn gives newly mapped blocks mOrder. Live blocks and mStraddler are switched here so
	// straddling values decode the same way.
	mOrder = pNewOrder;
	mStraddler.order(mOrder);
	for (int i = 0; i < mNumBuffers; i++) {
	    if (mBuffers[i] != null) {
		mBuffers[i].order(mOrder);
	    }
	}
    }

    /**
     * Set byte order to little endian mode. All ByteBuffer's which are derived
     * from file will have this order.
     * 
     */
    public void littleEndian() {
	endian(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Set byte order to big endian mode. All ByteBuffers which are derived from
     * file will have this order.
     * 
     */
    public void bigEndian() {
	endian(ByteOrder.BIG_ENDIAN);
    }

    private void normalize() {
	// Turns the current block and position back into an absolute offset; reaching or passing the
	// end of file is an error.
	long absPos = mBufferNum * mBlockLength + mBuffer.position();
	if (absPos >= mFileSize)
	    throw new RuntimeException(
		    "Attempting to visit invalid offset: " + absPos);
	// Re-seeking moves a cursor at a block's end to position 0 of the next block, e.g. block 2 at
	// 4,194,304 becomes block 3 at 0. Otherwise the block stays the same.
	toOffset(absPos);
    }

    public byte[] get(byte[] dst) {
	return get(dst, 0, dst.length);
    }

    public byte[] get(byte[] dst, int off, int len) {
	// Both the rest of the file and the room in dst past off must cover len.
	if (len > remaining())
	    throw new IllegalArgumentException(
		    "Buffer overrun - length > remaining");
	if (len > dst.length - off)
	    throw new IllegalArgumentException(
		    "Buffer overrun - length > dst - offset");

	// Block of the last byte to copy. The shift binds after the arithmetic, so this is (offset +
	// len - 1) >> mBlockShift.
	int end = (int) (getOffset() + len - 1 >> mBlockShift);
	for (int rem = 0; rem < len;) {
	    normalize();

	    // Copies the rest of the current block, or only what is left when this is the last block.
	    // E.g. 10 bytes from offset 4,194,300 with 4 MiB blocks copy 4 and then 6 bytes.
	    int amount = mBufferNum == end ? len - rem : mBuffer.remaining();
	    mBuffer.get(dst, off + rem, amount);

	    rem += amount;
	}
	return dst;
    }

    public void put(byte[] src) {
	put(src, 0, src.length);
    }

    public void put(byte[] src, int off, int len) {
	if (len > remaining())
	    throw new IllegalArgumentException(
		    "Buffer overrun - length > remaining");
	if (len > src.length - off)
	    throw new IllegalArgumentException(
		    "Buffer overrun - length > src - offset");

	// Same block split as in get, writing instead of reading.
	int end = (int) (getOffset() + len - 1 >> mBlockShift);
	for (int rem = 0; rem < len;) {
	    normalize();

	    int amount = mBufferNum == end ? len - rem : mBuffer.remaining();
	    mBuffer.put(src, off + rem, amount);

	    rem += amount;
	}
    }

    public byte getByte() {
	try {
	    return mBuffer.get();
	} catch (BufferUnderflowException e) {
	    // A relative read at a block's end underflows. normalize moves to the next block for a
	    // retry, or throws at end of file.
	    normalize();
	    return mBuffer.get();
	}
    }

    public byte getByte(long pos) {
	// Reads in place without moving the cursor when pos lies in the current block.
	if (pos >> mBlockShift == mBufferNum)
	    return mBuffer.get((int) (pos & mBlockMask));

	// Otherwise seeks, reads and restores the cursor, which can map or evict blocks.
	long mark = getOffset();
	toOffset(pos);
	try {

	    return mBuffer.get();
	} finally {
	    toOffset(mark);
	}
    }

    public void putByte(byte value) {
	try {
	    mBuffer.put(value);
	} catch (BufferOverflowException e) {
	    // At a block's end the cursor is first moved to the next block.
	    normalize();
	    mBuffer.put(value);
	}
    }

    public void putByte(long pos, byte value) {
	if (pos >> mBlockShift == mBufferNum) {
	    mBuffer.put((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mBuffer.put(value);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    /**
     * A char crossing a block end underflows. Its two bytes are then gathered into mStraddler by
     * get, which also advances the cursor past them, and decoded in mStraddler's order.
     */
    public char getChar() {
	try {
	    return mBuffer.getChar();
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array(), 0, 2);
	    return mStraddler.getChar(0);
	}
    }

    public char getChar(long pos) {
	// The fast path needs both the first and the last byte in the current block.
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 1) >> mBlockShift == mBufferNum)
	    return mBuffer.getChar((int) (pos & mBlockMask));

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array(), 0, 2);
	    return mStraddler.getChar(0);
	} finally {
	    toOffset(mark);
	}
    }

    public void putChar(char value) {
	try {
	    mBuffer.putChar(value);
	} catch (BufferOverflowException e) {
	    // Encodes into mStraddler and lets put split the two bytes across the block end.
	    mStraddler.putChar(0, value);
	    put(mStraddler.array(), 0, 2);
	}
    }

    public void putChar(long pos, char value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 1) >> mBlockShift == mBufferNum) {
	    mBuffer.putChar((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putChar(0, value);

		put(mStraddler.array(), 0, 2);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public double getDouble() {
	try {
	    return mBuffer.getDouble();
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array());
	}
	// Reached only after the straddling read, which fills all eight bytes of mStraddler.
	return mStraddler.getDouble(0);
    }

    public double getDouble(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + (SIZEOF_DOUBLE - 1)) >> mBlockShift == mBufferNum)
	    return mBuffer.getDouble((int) (pos & mBlockMask));

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array());
	    return mStraddler.getDouble(0);
	} finally {
	    toOffset(mark);
	}
    }

    public void putDouble(double value) {
	try {
	    mBuffer.putDouble(value);
	} catch (BufferOverflowException e) {
	    mStraddler.putDouble(0, value);
	    put(mStraddler.array());
	}
    }

    public void putDouble(long pos, double value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + (SIZEOF_DOUBLE - 1)) >> mBlockShift == mBufferNum) {
	    mBuffer.putDouble((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putDouble(0, value);
		put(mStraddler.array());
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public float getFloat() {
	try {
	    return mBuffer.getFloat();
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array(), 0, 4);
	}
	return mStraddler.getFloat(0);
    }

    public float getFloat(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 3) >> mBlockShift == mBufferNum)
	    return mBuffer.getFloat((int) (pos & mBlockMask));

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array(), 0, 4);
	    return mStraddler.getFloat(0);
	} finally {
	    toOffset(mark);
	}
    }

    public void putFloat(float value) {
	try {
	    mBuffer.putFloat(value);
	} catch (BufferOverflowException e) {
	    mStraddler.putFloat(0, value);
	    put(mStraddler.array(), 0, 4);
	}
    }

    public void putFloat(long pos, float value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 3) >> mBlockShift == mBufferNum) {
	    mBuffer.putFloat((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putFloat(0, value);

		put(mStraddler.array(), 0, 4);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public int getInt() {
	try {
	    return mBuffer.getInt();
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array(), 0, 4);
	    return mStraddler.getInt(0);
	}
    }

    public int getInt(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 3) >> mBlockShift == mBufferNum)
	    return mBuffer.getInt((int) (pos & mBlockMask));

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array(), 0, 4);
	    return mStraddler.getInt(0);
	} finally {
	    toOffset(mark);
	}
    }

    public void putInt(int value) {
	try {
	    mBuffer.putInt(value);
	} catch (BufferOverflowException e) {
	    mStraddler.putInt(0, value);
	    put(mStraddler.array(), 0, 4);
	}
    }

    public void putInt(long pos, int value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 3) >> mBlockShift == mBufferNum) {
	    mBuffer.putInt((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putInt(0, value);

		put(mStraddler.array(), 0, 4);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public short getShort() {
	try {
	    return mBuffer.getShort();
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array(), 0, 2);
	    return mStraddler.getShort(0);
	}
    }

    public short getShort(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 1) >> mBlockShift == mBufferNum) {
	    return mBuffer.getShort((int) (pos & mBlockMask));
	}

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array(), 0, 2);
	    return mStraddler.getShort(0);
	} finally {
	    toOffset(mark);
	}
    }

    public void putShort(short value) {
	try {
	    mBuffer.putShort(value);
	} catch (BufferOverflowException e) {
	    mStraddler.putShort(0, value);
	    put(mStraddler.array(), 0, 2);
	}
    }

    public void putShort(long pos, short value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 1) >> mBlockShift == mBufferNum) {
	    mBuffer.putShort((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putShort(0, value);

		put(mStraddler.array(), 0, 2);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public long getLong() {
	try {
	    return mBuffer.getLong();
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array());
	}
	return mStraddler.getLong(0);
    }

    public long getLong(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + (SIZEOF_DOUBLE - 1)) >> mBlockShift == mBufferNum)
	    return mBuffer.getLong((int) (pos & mBlockMask));

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array());
	    return mStraddler.getLong(0);
	} finally {
	    toOffset(mark);
	}
    }

    public void putLong(long value) {
	try {
	    mBuffer.putLong(value);
	} catch (BufferOverflowException e) {
	    mStraddler.putLong(0, value);
	    put(mStraddler.array());
	}
    }

    public void putLong(long pos, long value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + (SIZEOF_DOUBLE - 1)) >> mBlockShift == mBufferNum) {
	    mBuffer.putLong((int) (pos & mBlockMask), value);
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putLong(0, value);
		put(mStraddler.array());
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public int getU2() {
	try {
	    // Masks to 0..65535, e.g. bytes FF FE in big-endian give short -2 and the result 65534.
	    return mBuffer.getShort() & 0xFFFF;
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array(), 0, 2);
	    return mStraddler.getShort(0) & 0xFFFF;
	}
    }

    public int getU2(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 1) >> mBlockShift == mBufferNum)
	    return mBuffer.getShort((int) (pos & mBlockMask)) & 0xFFFF;

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array(), 0, 2);
	    return mStraddler.getShort(0) & 0xFFFF;
	} finally {
	    toOffset(mark);
	}
    }

    public void putU2(int value) {
	try {
	    // Only the low 16 bits of value are written.
	    mBuffer.putChar((char) (value & 0xFFFF));
	} catch (BufferOverflowException e) {
	    mStraddler.putChar(0, (char) (value & 0xFFFF));
	    put(mStraddler.array(), 0, 2);
	}
    }

    public void putU2(long pos, int value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 1) >> mBlockShift == mBufferNum) {
	    mBuffer.putChar((int) (pos & mBlockMask), (char) (value & 0xFFFF));
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putChar(0, (char) (value & 0xFFFF));

		put(mStraddler.array(), 0, 2);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    public long getU4() {
	try {
	    // Masks to 0..4,294,967,295 so values with the top bit set stay positive.
	    return mBuffer.getInt() & 0xFFFFFFFFL;
	} catch (BufferUnderflowException e) {
	    get(mStraddler.array(), 0, 4);
	    return mStraddler.getInt(0) & 0xFFFFFFFFL;
	}
    }

    public long getU4(long pos) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 3) >> mBlockShift == mBufferNum)
	    return mBuffer.getInt((int) (pos & mBlockMask)) & 0xFFFFFFFFL;

	long mark = getOffset();
	toOffset(pos);
	try {
	    get(mStraddler.array(), 0, 4);
	    return mStraddler.getInt(0) & 0xFFFFFFFFL;
	} finally {
	    toOffset(mark);
	}
    }

    public void putU4(long value) {
	try {
	    mBuffer.putInt((int) (value & 0xFFFFFFFFL));
	} catch (BufferOverflowException e) {
	    mStraddler.putInt(0, (int) (value & 0xFFFFFFFFL));
	    put(mStraddler.array(), 0, 4);
	}
    }

    public void putU4(long pos, long value) {
	if (pos >> mBlockShift == mBufferNum
		&& (pos + 3) >> mBlockShift == mBufferNum) {
	    mBuffer.putInt((int) (pos & mBlockMask), (int) (value & 0xFFFFFFFFL));
	} else {
	    long mark = getOffset();
	    toOffset(pos);
	    try {
		mStraddler.putInt(0, (int) (value & 0xFFFFFFFFL));
		put(mStraddler.array(), 0, 4);
	    } finally {
		toOffset(mark);
	    }
	}
    }

    /**
     * Computes the encoded size of a V8 value. The first byte holds the sign
     * bit (0x10) and, in its upper three bits, the number of data bytes
     * following minus one; the magnitude follows with the most significant
     * byte first.
     * 
     * @return the length in bytes of the V8 structure
     */
    public static int getV8Length(long v8) {

	// The magnitude carries a separate sign flag, so negatives are measured by their absolute
	// value; Long.MIN_VALUE has no positive counterpart and is handled apart.
	if (v8 < 0) {
	    if (v8 == Long.MIN_VALUE)
		return 2;
	    v8 = -v8;
	}

	int nbits = (64 - Long.numberOfLeadingZeros(v8));

	if (nbits == 0) {
	    return 2;
	}

	// One header byte plus (nbits >> 3) + 1 magnitude bytes, e.g. 127 (7 bits) needs 2 bytes, 255
	// (8 bits) needs 3, and Long.MAX_VALUE (63 bits) needs 9.
	return ((nbits >> 3) + 2);
    }

    public int getV8LengthAtOffset(long offset) {
	// Reads only the header byte, whose top three bits hold the magnitude byte count minus one.
	return (2 + ((0xFF & getByte(offset)) >>> 5));
    }

    public long getV8() {
	byte b = getByte();

	// b is sign-extended before >>>, but the mask with 7 keeps only the header's top three bits.
	int rem = 1 + (7 & (b >>> 5));

	// Starts from the header's low four bits, which putV8 writes as zero, then adds magnitude
	// bytes most significant first.
	long l = b & 15;
	while (rem-- > 0)
	    l = l << 8 | 0xFF & getByte();

	// Bit 16 is the sign flag, and a flagged zero magnitude yields Long.MIN_VALUE. E.g. header
	// 0x30 then 01 2C gives rem 2, magnitude 300 and result -300.
	if ((b & 16) != 0) {
	    if (l == 0)
		l = Long.MIN_VALUE;
	    else
		l = -l;
	}
	return l;
    }

    /**
     * Decodes the same layout through absolute getByte, so the cursor is left where it was.
     */
    public long getV8(long offset) {
	long pos = offset;

	byte b = getByte(pos++);

	int rem = 1 + (7 & (b >>> 5));

	long l = b & 15;
	while (rem-- > 0) {
	    l = l << 8 | 0xFF & getByte(pos++);
	}

	if ((b & 16) != 0) {
	    if (l == 0)
		l = Long.MIN_VALUE;
	    else
		l = -l;
	}
	return l;
    }

    public void putV8(long v8) {
	int shift;
	byte flag = 0;

	if (v8 < 0) {
	    // Long.MIN_VALUE cannot be negated, so it is written as the short 0x1000, two bytes as
	    // getV8Length reports.
	    if (v8 == Long.MIN_VALUE) {
		putShort((short) 0x1000);
		return;
	    }

	    v8 = -v8;
	    flag = 16;
	}

	int nbits = (64 - Long.numberOfLeadingZeros(v8));

	if (nbits == 0) {
	    shift = 0;
	} else {
	    // shift is the magnitude byte count minus one, stored in the header's top three bits. E.g.
	    // 300 has 9 bits, so shift is 1, the header is 0x20 (0x30 if negative), then bytes 01 2C
	    // follow.
	    shift = nbits >> 3;
	}

	putByte((byte) (flag | (shift << 5)));

	// Writes shift + 1 bytes most significant first; the byte cast keeps the low eight bits of
	// each shifted value.
	for (; shift >= 0; shift--) {
	    putByte((byte) (v8 >>> (shift << 3)));
	}
    }

    /**
     * Same layout as the relative putV8, written through absolute putByte so the cursor is left
     * unchanged.
     */
    public void putV8(long offset, long v8) {
	byte flag = 0;
	int shift;

	if (v8 < 0) {
	    if (v8 == Long.MIN_VALUE) {
		putShort(offset, (short) 0x1000);
		return;
	    }
	    v8 = -v8;
	    flag = 16;
	}

	int nbits = (64 - Long.numberOfLeadingZeros(v8));

	if (nbits == 0) {
	    shift = 0;
	} else {
	    shift = nbits >> 3;
	}

	byte b = (byte) (flag | (shift << 5));

	long pos = offset;

	putByte(pos++, b);

	for (; shift >= 0; shift--) {
	    long shifted = (v8 >>> (shift << 3));
	    putByte(pos++, (byte) shifted);
	}
    }

    /**
     * Rewrites a V8 value into a slot of a given total length instead of its minimal one, padding
     * the magnitude with leading zero bytes. E.g. length 4 and value 5 give header 0x40 then 00 00
     * 05. length must lie from 2 to 9 so the count fits the header's three bits, and only the low
     * length - 1 bytes of the magnitude are written.
     */
    public void updateNullV8(long offset, long value, final int length) {
	byte flag = 0;
	final int shift = length - 2;

	if (value < 0) {
	    if (value == Long.MIN_VALUE) {
		putShort(offset, (short) 0x1000);
		return;
	    }

	    value = -value;
	    flag = 16;
	}

	byte b = (byte) (flag | (shift << 5));

	long pos = offset;

	putByte(pos++, b);

	for (int mark = shift; mark >= 0; mark--) {
	    long shifted = (value >>> (mark << 3));
	    putByte(pos++, (byte) shifted);
	}
    }

    /**
     * An ID length of 4 reads an unsigned 32-bit value; any other length reads eight bytes.
     */
    public long getID(int idLength) {
	return idLength == 4 ? getU4() : getLong();
    }

    public long getID(long offset, int idLength) {
	return idLength == 4 ? getU4(offset) : getLong(offset);
    }

     public void putID(final long pValue, final int pIdLength) {
	 if (pIdLength == 4) {
	     // The int cast keeps the low 32 bits, which putU4 writes unsigned.
	     putU4((int) pValue);
	 } else {
	     putLong(pValue);
	 }
     }

    public void putID(final long pOffset, final long pValue, final int pIdLength) {
	if (pIdLength == 4) {
	    putU4(pOffset, (int) pValue);
	} else {
	    putLong(pOffset, pValue);
	}
    }

}
