package com.dratafen.datasource.legacy;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;

/**
 * Extends DataInput with snapshot forms: compacted ints and shorts, padded strings, and split
 * longs and ints.
 */
public interface SnapshotDataInput extends DataInput {
	
	/**
	 * Read an unsigned int (32 bit) from the input stream
	 * 
	 * @return 32 bits of an int as an unsigned long
	 * @exception IOException
	 *                Failed to read input
	 */
	public long readUnsignedInt() throws IOException;

	/**
	 * Read a date in milliseconds.
	 * 
	 * @exception SnapshotException
	 * @return the date read
	 * @exception IOException
	 *                Failed to read input
	 */
	public Date readDate() throws IOException, SnapshotException;
	
	/**
	 * Read an int that may be compacted to save space.
	 * 
	 * @return the value as an int
	 * @exception IOException
	 *                Failed to read input
	 */
	public int readJPInt() throws IOException;

	/**
	 * Read a short that may be compacted to save space.
	 * 
	 * @return a value as a short
	 * @exception IOException
	 *                Failed to read input
	 */
	public short readJPShort() throws IOException;
	
	/**
	 * Read a fixed length of string, padding will be removed.
	 * 
	 * @return the string returned, when length is 0, "" is returned.
	 * @exception IOException
	 *                Failed to read input
	 * @exception SnapshotException
	 */
	public String readString(int length) throws IOException, SnapshotException;

	/**
	 * Read a string preceded by its length.
	 * 
	 * @return the Java string read
	 * @exception IOException
	 *                Failed to read input
	 */
	public String readJPString() throws IOException;

	/**
	 * Read a string that isn't preceded by a length (i.e. is terminated by a
	 * "\0")
	 * 
	 * @return the string read as a Java string
	 * @exception IOException
	 *                Failed to read input
	 */
	public String readString() throws IOException;

	/**
	 * Read an unsigned long from a short followed by an int, the most
	 * significant short first.
	 */
	public long readLongShortFirst() throws IOException;

	/**
	 * Read an unsigned long from an int followed by a short, the least
	 * significant int first.
	 */
	public long readLongShortLast() throws IOException;

	/**
	 * Read an unsigned int from a byte followed by a short, the most
	 * significant byte first.
	 */
	public int readIntByteFirst() throws IOException;

	/**
	 * Read an unsigned int from a short followed by a byte, the least
	 * significant short first.
	 */
	public int readIntByteLast() throws IOException;

	/**
	 * The number of bytes left before the size limit.
	 */
	public long available();
	
	/**
	 * The number of bytes consumed so far.
	 */
	public long byteRead();
	
	public void close() throws IOException;
	
	/**
	 * The size in bytes of each type in this input's encoding.
	 */
	public long getByteWidth();
	
	public long getShortWidth();
	
	public long getIntWidth();
	
	public long getLongWidth();
	
	/**
	 * A hex dump of the next bytes, which SnapshotException uses as failure context; taking it may
	 * consume those bytes.
	 */
	public String getCurrentScene(int bytes);
}
