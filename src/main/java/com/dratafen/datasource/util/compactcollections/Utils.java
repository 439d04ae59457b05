/*
 * Formats integers as binary strings, zero-padded on the left to a requested width.
 */
package com.dratafen.datasource.util.compactcollections;

public class Utils {

	public static String toBinaryString(int n, int len) {
		String bits = Integer.toBinaryString(n);
		return printBits(len, bits);
	}

	public static String toBinaryString(long n, int len) {
		String bits = Long.toBinaryString(n);
		return printBits(len, bits);
	}

	/**
	 * Bits already longer than len come back unpadded, and widths above 32 take their padding from
	 * the 64-character string.
	 */
	private static String printBits(int len, String bits) {
		String pad = ((len > 32) ? pad64 : pad32);
		int blen = bits.length();
		if (blen > len) {
			return bits;
		}
		else {
			return pad.substring(0, len - blen) + bits;
		}
	}

	static String pad32 = "00000000000000000000000000000000";
	static String pad64 = "0000000000000000000000000000000000000000000000000000000000000000";
}
