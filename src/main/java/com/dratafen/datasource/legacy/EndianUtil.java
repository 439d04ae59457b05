/*
 * Reverses the byte order of integral values by masking each byte and shifting it into its
 * mirrored position. The float and double versions throw UnsupportedOperationException.
 */
package com.dratafen.datasource.legacy;

public class EndianUtil {
	public static long swap(long v) {
		// h holds the upper word. The sign that >> carries in is masked off with 0xFF after the
		// shift, so 0x1122334455667788 becomes 0x8877665544332211.
		long h = v >> 32; // upper 32 bit
		return ((v & 0xFF000000L) << 8) | ((v & 0xFF0000L) << 24)
				| ((v & 0xFF00L) << 40) | ((v & 0xFFL) << 56)
				| (((h & 0xFF000000L) >> 24) & 0xFFL) | (h & 0xFF0000L) >> 8
				| ((h & 0xFF00L) << 8) | (h & 0xFFL) << 24;
	}

	public static int swap(int v) {
		return ((v & 0xFF000000) >> 24 & 0xFF) | ((v & 0xFF0000) >> 8)
				| ((v & 0xFF00) << 8) | ((v & 0xFF) << 24);
	}

	public static short swap(short v) {
		return (short) (((v & 0xFF00) >> 8 & 0xFF) | ((v & 0xFF) << 8));
	}

	/**
	 * Treats l as a 32-bit unsigned value held in a long: only the low four bytes are swapped and
	 * the result is never negative, e.g. 0xFEDCBA98 becomes 0x98BADCFE.
	 */
	public static long swapUnsignedInt(long l) {
		return ((l & 0xFF000000L) >> 24 & 0xFF) | (l & 0xFF0000L) >> 8
				| ((l & 0xFF00L) << 8) | ((l & 0xFFL) << 24);
	}

	public static int swapUnsignedShort(int i) {
		return ((i & 0xFF00) >> 8) | ((i & 0xFF) << 8);
	}

	/**
	 * A single byte has nothing to swap, so the input is returned as is.
	 */
	public static int swapUnsignedByte(int i) {
		return i;
	}

	public static float swap(float v) {
		throw new UnsupportedOperationException();
	}

	public static double swap(double v) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Computes swaps of fixed sample values, discards the results and exits with status 1.
	 */
	public static final void main(String args[]) {
		long nl = 0xABCDEF8912345678L;
		long pl = 0x12345678ABCDEF89L;
		long ui = 0xFEDCBA98L;

		int ni = 0xFEDCBA98;
		int pi = 0x12345678;
		int us = 0xFEDC;

		short ns = (short) 0x89ab;
		short ps = (short) 0x1234;

		long l = swap(nl);
		l = swap(pl);

		l = swapUnsignedInt(ui);

		int i = swap(ni);
		i = swap(pi);

		i = swapUnsignedShort(us);

		short s = swap(ns);
		s = swap(ps);
		
		System.exit(1);
	}	
}
