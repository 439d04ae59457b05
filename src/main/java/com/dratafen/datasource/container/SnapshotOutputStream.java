/*
 * Writes snapshot values big-endian through DataOutputStream. It covers fixed two- and four-byte
 * unsigned values, whose range is checked only by assertions, and a variable-length signed
 * encoding whose header bits share the first byte.
 */
package com.dratafen.datasource.container;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SnapshotOutputStream extends DataOutputStream {
	public SnapshotOutputStream(OutputStream out) {
		super(out);
	}
	
	public void writeU2(int u2) throws IOException {
		assert u2 <= 0xFFFF : "U2 overflow: " + u2;
		writeShort((short)u2);
	}
	
	public void writeU4(long u4) throws IOException {
		assert u4 <= 0xFFFFFFFFL : "U4 overflow: " + u4;
		writeInt((int)u4);
	}
	
	public void writeV8(long value) throws IOException {
		byte buf[] = new byte[9];
		byte sign = 0;
		int curr = buf.length - 1;
		int start = curr;
		
		if (value < 0)  {
			if (value == Long.MIN_VALUE)
				value = 0;
			else
				value = -value;
			sign = 0x10;
		}
		
		while (curr > 0 && value != 0) {
			buf[curr] = (byte)(value & 0xff);
			if (buf[curr] != 0)
				start = curr;
			value >>= 8;
			--curr;
		}
		buf[curr] = 0;
		
		if ((buf[start] & 0xF0) != 0)
			--start;
		
		int len = buf.length - start; 
		if (len < 2) {
			start -= (2 - len);
			len = 2;
		}
		
		// The first byte holds len-2 in bits 5 to 7 and the sign in bit 4, which is why a leading
		// byte with a nonzero high nibble gets a zero byte in front. For example, 300 is written
		// as 01 2C, 0 as 00 00, and Long.MIN_VALUE as 10 00 because its magnitude is taken as
		// zero.
		buf[start] |= (sign | ((len - 2) << 5));
		
		write(buf, start, len);
	}
}
