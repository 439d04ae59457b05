/*
 * Builds one contiguous bit mask that spans from the lowest to the highest set bit across all
 * nonzero values added.
 */
package com.dratafen.datasource.util.compactcollections;

public class LongCommonBits {
	int minlz = 64, mintz = 64;
	long mask = 0xFFFFFFFFFFFFFFFFL;
	long common = 0;

	public LongCommonBits() {

	}

	public void addBits(long value) {
		if (value == 0) {
			return;
		}

		long diff = common ^ (value & mask);

		int lz = Long.numberOfLeadingZeros(diff);
		if (lz < minlz) {
			minlz = lz;
		}

		int tz = Long.numberOfTrailingZeros(diff);
		if (tz < mintz) {
			mintz = tz;
		}

		// Example: adding 6 gives minlz 61 and mintz 1, so commonBits returns 0b110.
		mask = ~(0xFFFFFFFFFFFFFFFFL >>> (minlz + mintz)
				<< mintz);
		common &= mask;
	}

	public long commonBits() {
		return ~mask;
	}
}
