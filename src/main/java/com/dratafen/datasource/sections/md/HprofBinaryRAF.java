/*
 * Reads big-endian primitives, IDs and strings from a RandomAccessFile through a byte buffer that
 * holds one window of the file. mFilePointer is the logical position. Each read refills the window
 * through setBuffer if needed, pulls bytes with getByte, then seeks to the end of the value so
 * that the file pointer and the logical position match again. setIDSize must be called before
 * readID, since mID is only assigned there.
 */
package com.dratafen.datasource.sections.md;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * Wraps RandomAccessFile to provide a binary buffered reader.
 *
 */
class HprofBinaryRAF {

	private RandomAccessFile mRAF;
	/**
	 * Buffer size in bytes, taken from the named system property, or 1024 if it is unset.
	 */
	private static final int LEN = Integer.getInteger("com.dratafen.datasource.sections.md.HprofBinaryRAF.buffer",
			1024).intValue();
	private final byte[] mBuffer = new byte[LEN];
	/** Virtual position of the next byte to be read. */
	private long mFilePointer = 0;

	/**
	 * Buffer window state: mStart is the file offset of mBuffer[0], mLen is the byte count last
	 * read into it (-1 at end of file), and mOffset is the next index to read, with -1 meaning no
	 * window yet.
	 */
	private long mStart = -1;
	private int mOffset = -1;
	private int mLen = -1;

	private static interface IDReader {

		public long readID() throws IOException;

	}

	private class ID8Reader implements IDReader {

		public long readID() throws IOException {
			return readLong();
		}
	}

	private class ID4Reader implements IDReader {

		public long readID() throws IOException {
			return readUnsignedInt();
		}
	}

	private class IDSizeReader implements IDReader {

		private final int mIDSize;

		IDSizeReader(int size) {
			mIDSize = size;
		}

		/**
		 * Assembles mIDSize bytes, most significant first; for example, size 2 with bytes 0x01 and
		 * 0x02 gives 0x0102.
		 */
		public long readID() throws IOException {
			long id = 0;

			int n = mIDSize;
			long next = getFilePointer() + n;
			while (n-- > 0) {
				int ch = getByte();
				if (ch < 0) {
					eof();
				}
				id = (id << 8) | ch;
			}
			seek(next);

			return id;
		}
	}

	HprofBinaryRAF(RandomAccessFile raf) {
		mRAF = raf;
	}

	public void setIDSize(int size) {
		switch (size) {
		case 4:
			mID = new ID4Reader();
			break;
		case 8:
			mID = new ID8Reader();
			break;
		default:
			mID = new IDSizeReader(size);
			break;
		}
	}

	public void seek(long offset) throws IOException {
		mRAF.seek(offset);
		mFilePointer = offset;
		// Keeps mOffset in step only when the target lies inside the window; otherwise the next
		// setBuffer call refills from the new position.
		if (mStart >= 0 && mFilePointer >= mStart && mFilePointer < mStart + mLen) {
			mOffset = (int) (mFilePointer - mStart);
		}
	}

	public long getFilePointer() throws IOException {
		assert mRAF.getFilePointer() == mFilePointer;
		return mFilePointer;
	}

	private void setBuffer() throws IOException {
		// Read the next buffer if we have to.
		if (mStart < 0 || mFilePointer < mStart || mFilePointer >= mStart + mLen) {
			assert mRAF.getFilePointer() == mFilePointer;
			mRAF.seek(mFilePointer);
			mStart = mFilePointer;
			mLen = mRAF.read(mBuffer);
			mOffset = 0;
		}
	}

	public int read() throws IOException {
		setBuffer();

		// Read from buffer.
		long next = mFilePointer + 1;
		int b = getByte();
		seek(next);
		return b;
	}

	public boolean readBoolean() throws IOException {
		int b = read();
		if (b < 0) {
			eof();
		}
		return b != 0;
	}

	public byte readByte() throws IOException {
		int b = read();
		if (b < 0) {
			eof();
		}
		return (byte) b;
	}

	public int readUnsignedByte() throws IOException {
		int b = read();
		if (b < 0) {
			eof();
		}
		return b;
	}

	private int getByte() throws IOException {
		// Moves to the next branch when the window is used up; returns -1 only when the last fill
		// read nothing, that is, at end of file.
		if (mOffset < mLen) {
			return mBuffer[mOffset++] & 0xFF;
		} else if (mLen > 0) {
			// Continue after the buffer that is less than full.
			seek(mStart + mLen);
			setBuffer();
			return getByte();
		} else if (mOffset < 0) {
			// No buffer in use.
			setBuffer();
			return getByte();
		}
		return -1;
	}

	public int readUnsignedShort() throws IOException {
		setBuffer();

		long next = mFilePointer + 2;
		int b1 = getByte();
		int b2 = getByte();
		// A -1 from either getByte makes the OR negative, so one test catches end of file for both
		// bytes.
		if ((b1 | b2) < 0) {
			eof();
		}
		seek(next);
		return (b1 << 8) | b2;
	}

	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public int readInt() throws IOException {
		setBuffer();

		long next = mFilePointer + 4;
		int b1 = getByte();
		int b2 = getByte();
		int b3 = getByte();
		int b4 = getByte();
		if ((b1 | b2 | b3 | b4) < 0) {
			eof();
		}
		seek(next);
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	public long readUnsignedInt() throws IOException {
		return (readInt() & 0xFFFFFFFFL);
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public long readLong() throws IOException {
		// The low half goes through readUnsignedInt so that its sign bit is not spread over the
		// high 32 bits.
		return (((long) readInt()) << 32) | readUnsignedInt();
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	private IDReader mID;

	public long readID() throws IOException {
		return mID.readID();
	}

	private String makeUTFString(byte[] bytes) {
		String str = null;
		try {
			str = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : "UTF-8 charset must be supported.";
		}
		return str;
	}

	public String readUTF() throws IOException {
		// Read a c-string.
		setBuffer();

		long start = mFilePointer;
		ByteArrayOutputStream out = new ByteArrayOutputStream(200);
		int b;
		// Stops at the zero terminator; the seek below skips that byte, so the next read starts
		// after the string.
		for (b = getByte(); b > 0; b = getByte()) {
			out.write(b);
		}
		if (b < 0) {
			eof();
		}

		byte[] bytes = out.toByteArray();
		seek(start + bytes.length + 1);

		return makeUTFString(bytes);
	}

	public String readUTF(int len) throws IOException {
		// This version is good when there is no zero terminator.
		setBuffer();

		long next = mFilePointer + len;
		byte[] buf = new byte[len];
		for (int i = 0; i < buf.length; i++) {
			int b = getByte();
			if (b < 0) {
				eof();
			}
			buf[i] = (byte) b;
		}
		seek(next);

		return makeUTFString(buf);
	}

	/**
	 * Moving to the end of the file first makes later reads see end of file rather than resume in
	 * the middle of a value.
	 */
	private void eof() throws IOException {
		// Return to the end of the file
		// for subsequent read calls.
		seek(mRAF.length());
		throw new EOFException();
	}

}
