package com.dratafen.datasource.legacy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Reads snapshot data big-endian from a stream and counts consumed bytes against an optional size
 * limit.
 */
public class BigEndianSnapshotInput implements SnapshotDataInput {
	DataInputStream dataStream;
	long sizeLimit;
	private long index;
	/**
	 * Added to index only for the position printed by getCurrentScene.
	 */
	private long offset = 0;

	public BigEndianSnapshotInput(InputStream stream) {
		this.dataStream = new DataInputStream(stream);
		// -1 means no limit, and a negative limit passed to the other constructor leaves it that
		// way.
		this.sizeLimit = -1;
		this.index = 0;
	}
	
	public BigEndianSnapshotInput(InputStream stream, long sizeLimit) {
		this(stream);
		if ( sizeLimit >= 0 ) {
			this.sizeLimit = sizeLimit;
		}
	}
	
	/**
	 * Bytes are counted before they are read, so an over-limit read fails without consuming input.
	 * Only a positive limit is checked.
	 */
	private void advance(int len)  throws IOException{
		this.index+= len;
		if ( (sizeLimit > 0) && (this.index > this.sizeLimit) ) {
			throw new IOException("BigEndianSnapshotInput.Exception.EndOfStream");
		}
	}
	/**
	 * Read an unsigned int (32 bit) from the input stream
	 * 
	 * @return 32 bits of an int as an unsigned long
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public long readUnsignedInt() throws IOException {
		int    result;

		result = readInt();
		// Undoes sign extension, so -1 becomes 4294967295.
		return( result & 0xFFFFFFFFL );
	}

	/**
	 * Read a fixed length of string, padding will be removed.
	 * 
	 * @exception SnapshotException
	 * @return the string returned, when length is 0, "" is returned.
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public String readString(int length) throws IOException, SnapshotException {
		if (length < 0)
			throw new SnapshotException(
					"BigEndianSnapshotInput.Exception.InvalidStringLength");

		if (length == 0)
			return ("");

		byte[] b = new byte[length];
		readFully(b);

		// Stops at the first zero byte, but all length bytes are consumed either way.
		int actualLen = 0;
		for (; actualLen < length; actualLen++)
			if (b[actualLen] == (byte) 0)
				break;

		// Decodes with the platform default charset.
		return (new String(b, 0, actualLen));

	}

	/**
	 * Read a date in milliseconds: an unsigned 32 bit value, or, when its top
	 * bit is set, its lower 31 bits followed by another 32 bits. Stored Big
	 * Endian.
	 * 
	 * @exception SnapshotException
	 * @return the date read
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public Date readDate() throws IOException, SnapshotException {
		long time;
		long timeLow;

		time = readUnsignedInt();
		// Tests bit 31 of the first word. For example, 0x80000001 then 0x00000002 gives (1 << 32)
		// | 2 = 4294967298 ms.
		if (0 != (time & 0xffffffff80000000L)) {
			time = (time & 0x7fffffff);
			timeLow = readUnsignedInt();
			time = (time << 32) | timeLow;
		}

		return (new Date(time));
	}

	// ////////////////////////////////////////////////////////////////////////////
	// DataInput's methods
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public void readFully(byte[] b) throws IOException {
		advance(b.length);
		dataStream.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		advance(len);
		dataStream.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		advance(n);
		return dataStream.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException {
		advance(1);
		return dataStream.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		advance(1);
		return dataStream.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		advance(1);
		return dataStream.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		advance(2);
		return dataStream.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		advance(2);
		return dataStream.readUnsignedShort();
	}

	/**
	 * Read a compacted short of 1 or 2 bytes. If the first byte has its top
	 * bit set (and is not 0xFF), a second byte follows and the remaining 15
	 * bits form the value.
	 * 
	 * @return a value as a short
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public short readJPShort() throws IOException {
		short s;
		int b1 = readUnsignedByte();
		// A single byte holds 0..127, and also 0xFF, which returns 255. For example, 0x81 0x23
		// gives 0x0123 = 291.
		if ((b1 & 0x80) == 0 || b1 == 0xFF)
			return (short) b1;

		int b2 = readUnsignedByte();
		s = (short) (((b1 & 0x7F) << 8) | b2);
		return s;
	}

	@Override
	public char readChar() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt() throws IOException {
		advance(4);
		return dataStream.readInt();
	}

	/**
	 * Read a compacted int of 2 or 4 bytes. If the first short has its top
	 * bit set (and is not 0xFFFF), a second short follows and the remaining
	 * 31 bits form the value, high part first.
	 */
	@Override
	public int readJPInt() throws IOException {
		int i, s1 = readUnsignedShort();
		// Same scheme on shorts: 0xFFFF returns 65535, and 0x8001 0x0002 gives 65538.
		if ((s1 & 0x8000) == 0 || s1 == 0xFFFF)
			return i = s1;

		int s2 = readUnsignedShort();
		i = ((s1 & 0x7FFF) << 16) | s2;
		return i;
	}

	@Override
	public long readLong() throws IOException {
		advance(8);
		return dataStream.readLong();
	}

	/**
	 * Read a string preceded by a 2 byte length; padding will be removed.
	 * 
	 * @exception IOException
	 *                Failed to read input or invalid length
	 * @return the Java string read
	 */
	@Override
	public String readJPString() throws IOException {
		// The length is signed. A negative one fails in readString and surfaces here as an
		// IOException with the same message.
		short length = readShort();
		try {
			return readString(length);
		} catch (SnapshotException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Read a string that isn't preceded by a length (i.e. is terminated by a
	 * "\0")
	 * 
	 * @return the string read as a Java string
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public String readString() throws IOException {
		StringBuffer s = new StringBuffer();
		// Each byte becomes one char with no charset. The zero terminator is consumed but not
		// returned.
		byte b = readByte();
		while (b != 0) {
			s.append((char) b);
			b = readByte();
		}

		return (s.toString());
	}

	/**
	 * Convert 6 bytes of data into an unsigned long with the most
	 * significant short first.
	 * 
	 * @return the unsigned value as a long
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public long readLongShortFirst() throws IOException {
		long mostSigShort = readUnsignedShort();
		long leastSigInt = readUnsignedInt();
		// For example, 0x0001 then 0x00000002 gives 0x100000002.
		return (mostSigShort << 32) | leastSigInt;
	}

	/**
	 * Convert 6 bytes of data into an unsigned long with the least
	 * significant int first, followed by the most significant short.
	 * 
	 * @return the unsigned value as a long
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public long readLongShortLast() throws IOException {
		long leastSigInt = readUnsignedInt();
		long mostSigShort = readUnsignedShort();
		// The read order is reversed, but the short is still the high part.
		return (mostSigShort << 32) | leastSigInt;
	}

	/**
	 * Convert 3 bytes of data into an unsigned int with the most
	 * significant byte first.
	 * 
	 * @return the unsigned value as an int
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public int readIntByteFirst() throws IOException {
		int mostSigByte = readUnsignedByte();
		int leastSigShort = readUnsignedShort();
		// For example, 0x01 then 0x0203 gives 0x010203.
		return (mostSigByte << 16) | leastSigShort;
	}

	/**
	 * Convert 3 bytes of data into an unsigned int with the least
	 * significant short first, followed by the most significant byte.
	 * 
	 * @return the unsigned value as an int
	 * @exception IOException
	 *                Failed to read input
	 */
	@Override
	public int readIntByteLast() throws IOException {
		int leastSigShort = readUnsignedShort();
		int mostSigByte = readUnsignedByte();
		return (mostSigByte << 16) | leastSigShort;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// DataInputStream's methods
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public float readFloat() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public double readDouble() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String readLine() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String readUTF() throws IOException {
		throw new UnsupportedOperationException();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// miscellaneous
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public void close() throws IOException {
		dataStream.close();
	}

	/**
	 * These are the sizes in bytes of each type in this encoding.
	 */
	@Override
	public long getByteWidth() {
		return 1;
	}

	@Override
	public long getShortWidth() {
		return 2;
	}

	@Override
	public long getIntWidth() {
		return 4;
	}

	@Override
	public long getLongWidth() {
		return 8;
	}

	@Override
	public long available() {
		// Unlimited input reports Long.MAX_VALUE.
		if (this.sizeLimit < 0)
			return Long.MAX_VALUE;

		return this.sizeLimit - this.index;
	}

	@Override
	public long byteRead() {
		return this.index;
	}

	protected void setStartingOffset(long offset) {
		this.offset = offset;
	}


	private String base = "0x00000000";
	
	/**
	 * Pads to eight hex digits, so 0x1F gives "0x0000001F"; longer values print in full.
	 */
	private String hexString(long hex) {
		String s = Long.toHexString(hex).toUpperCase();
		if (s.length() < base.length() - 2)
			return base.substring(0, base.length() - s.length()) + s;
		else
			return "0x" + s;
	}
	
	/**
	 * get a string representation of the bytes after current mark
	 * 
	 * @param bytes	number of bytes got from the stream after current mark
	 * @return hex text in column format
	 */
	@Override
	public String getCurrentScene(int bytes) {
		// Builds a hex dump for error reports: the position, then the bytes in groups of eight.
		StringBuffer s = new StringBuffer();
		s.append(hexString(this.offset + this.index));
		s.append(':');
		
		byte[] content = new byte[bytes];
		
		try {
			// Reads straight from dataStream and bypasses advance. The bytes leave the stream, but
			// index and the limit do not count them.
			bytes = dataStream.read(content);
		} catch (IOException e) {
			// Nothing is dumped on error, and read also returns -1 at end of stream.
			bytes = -1;
		}
		
		for (int i = 0; i < bytes; i++) {
			if (i%8 == 0) {
				s.append("  ");
			}
			String value = Integer.toHexString(0xFF & content[i]).toUpperCase();
			
			if (value.length() < 2)
				s.append('0');
			
			s.append(value);
			s.append(' ');
		}
		
		return s.toString();
	}
}
