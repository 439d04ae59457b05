package com.dratafen.datasource.util.compactcollections;

/**
 * Packs fixed-width entries back to back in an int array, first bit at the high end of each int;
 * one entry may span two or more ints.
 */
public class CompactLongArray implements ILongArray {
	private int[] mArray;
	// no. of bits
	private int mBits;
	// length of array
	private int mSize;
	// constant bits to automatically add and check during get/put
	private int mShift;
	private long mMask;
	private long mValue;

	// construct a compact array which will contain the given number of entries,
	// given the desired number of bits per entry (e.g. to store 8 bit values,
	// bits should be set to 8).
	public CompactLongArray(int size, int bits) {
		this(size, bits, 0);
	}

	public CompactLongArray(int size, int bits, int shift) {
		mSize = size;
		mBits = bits;
		mShift = shift;
		// Example: bits 8, shift 2 gives mask 0x3FC, the bit range stored per entry.
		mMask = 0xFFFFFFFFFFFFFFFFL >>> (64 - mBits) << mShift;
		mValue = 0;
		mArray = createArray(mSize, mBits);
	}

	public CompactLongArray(int size, long mask) {
		this(size, mask, 0);
	}

	public CompactLongArray(int size, long mask, long value) {
		mSize = size;
		mBits = Long.bitCount(mask);
		// The shift is the mask's trailing zeros and the width its set-bit count; mask 0x3FC gives
		// shift 2, width 8.
		mShift = Long.numberOfTrailingZeros(mask);
		mMask = mask;
		mValue = value;
		mArray = createArray(mSize, mBits);
	}

	public static long getMaskFromMaxValue(long value) {
		// Example: 200 has 56 leading zeros, giving 0xFF. For 0 the shift of 64 is taken as 0 by
		// Java, so all bits are set.
		return 0xFFFFFFFFFFFFFFFFL >>> Long.numberOfLeadingZeros(value);
	}

	/**
	 * This routine always returns a long value, as even the maximum-width value
	 * is left shifted by bitShift. This may not be ideal behavior.
	 */
	@Override
	public long get(int index) {
		if (index < 0 || index >= mSize) {
			throw new IndexOutOfBoundsException();
		}

		// calc bit offsets within array.
		long firstBit = index * (long) mBits;
		int intOffs = (int) (firstBit / 32);
		// Example: index 5, width 7 gives bit 35, so int 1 at bit 3.
		int bitOffs = (int) (firstBit - intOffs * 32);
		// gather value bits from left to right
		long value = 0;
		int bitsLeft = mBits;
		// One pass per int the entry touches, collecting the higher-order bits first.
		while (bitsLeft > 0) {
			// get the maximum no. of bits to copy in this int
			// (handle overflow if required)
			int bits = (32 - bitOffs);
			bits = (bitsLeft > bits) ? bits : bitsLeft;

			// create a bit-mask selecting these bits within the current int
			int bitsVal = 32 - bits;
			int bitsValLeft = bitsVal - bitOffs;
			// The int mask is widened to long and limited to 32 bits, so sign extension of the
			// stored int never reaches the result.
			long mask = (-1 >>> bitsVal << bitsValLeft) & 0xFFFFFFFFL;
			value = value << bits | (((mArray[intOffs++] & mask) >>> bitsValLeft));

			// adjust remaining bits to get, and update offsets
			bitsLeft -= bits;
			bitOffs = 0;
		}

		// Restores the shift and fills every bit outside the mask from mValue.
		return (value << mShift) | (mValue & ~mMask);
	}

	@Override
	public void put(int index, long value) {
		if (index < 0 || index >= mSize) {
			throw new IndexOutOfBoundsException();
		}

		// Bits below the shift are dropped; bits above the width are cut off by the per-int masks.
		value >>>= mShift;

		// calc bit offsets within array.
		long firstBit = index * (long) mBits;
		int intOffs = (int) (firstBit / 32);
		int bitOffs = (int) (firstBit - intOffs * 32);
		// get max. bits that can be copied into this int
		int bitsLeft = mBits;
		while (bitsLeft > 0) {
			// get the maximum no. of bits to copy in this iteration
			// (handle overflow if required)
			int bits = (32 - bitOffs);
			bits = (bitsLeft > bits) ? bits : bitsLeft;

			// remove these bits from the bit total
			bitsLeft -= bits;

			// create bitmask for these bits
			int bitsVal = (32 - bits);
			int bitsMask = -1 >>> bitsVal;

			// created shifted positional bitmask
			int bitsPosMask = bitsMask << (bitsVal - bitOffs);

			// shift new value into position, and mask unused bits value
			int bitsValue = ((int) (value >>> bitsLeft) & bitsMask) << (bitsVal - bitOffs);

			// mask old data, OR with shifted value
			mArray[intOffs] = (mArray[intOffs] & ~bitsPosMask) | bitsValue;
			intOffs += 1;

			// update offsets
			bitOffs = 0;
		}
	}

	@Override
	public int getLength() {
		return mSize;
	}

	@Override
	public ILongArray createEmptyArray(int size) {
		// Keeps mask and constant value, but none of the entries.
		return new CompactLongArray(size, mMask, mValue);
	}

	private static int[] createArray(int size, int bits) {
		// calc no. of bits given size and bit-width, then divide by
		// 32 to get the required size of the underlying int array.
		long totalBits = size * (long) bits;
		// Rounds up to whole ints: 10 entries of 7 bits is 70 bits, so 3 ints.
		long tempSize = (totalBits + 31) / 32;
		return new int[(int) tempSize];
	}

	private void dump() {
		int i;

		for (i = 0; i < mArray.length; i++) {
			System.out.println(Utils.toBinaryString(mArray[i], 32));
		}

		System.out.println();
	}

	/**
	 * Self-test: args are entry count and bit width; exits with status 1 on the first mismatch.
	 */
	public static void main(String[] args) throws NumberFormatException {
		int size = Integer.parseInt(args[0]);
		int j, bits = Integer.parseInt(args[1]), max = (1 << bits);
		int a, b;

		CompactLongArray array = new CompactLongArray(size, bits);

		for (j = 0; j < size; j++) {
			array.put(j, j % max);
		}
		array.dump();

		for (j = 0; j < size; j++) {
			a = j % max;
			b = (int) array.get(j);
			if (b != a) {
				System.out.println(j + ": expected " + a + " ("
				        + Utils.toBinaryString(a, bits) + "), got " + b
				        + " (" + Utils.toBinaryString(b, bits) + ")");
				System.exit(1);
			}
		}

		System.out.println("Test 1 passed.\n");

		// test with constant shift
		array = new CompactLongArray(size, bits, 2);

		for (j = 0; j < size; j++) {
			array.put(j, (j << 2) & (0xFFFFFFFF >>> (32 - bits)));
		}
		array.dump();

		for (j = 0; j < size; j++) {
			a = (j << 2) & (0xFFFFFFFF >>> (32 - bits));
			b = (int) array.get(j);
			if (b != a) {
				System.out.println(j + ": expected " + a + " ("
				        + Utils.toBinaryString(a, bits) + "), got " + b
				        + " (" + Utils.toBinaryString(b, bits) + ")");
				System.exit(1);
			}
		}

		System.out.println("Test 2 passed.\n");
	}

	/**
	 * Package-private so JPLongArrayList can copy the raw ints when growing.
	 */
	int[] getArray() {
		return mArray;
	}
}
