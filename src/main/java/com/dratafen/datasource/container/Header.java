package com.dratafen.datasource.container;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.zip.Adler32;

/**
 * Class containing information about the container.
 */
public class Header implements ContainerConstants
{
    /**
     * 4 magic + 4 version + 8 + 8 unused + 8 mangle + 4 flags + 4 version + 4 product ID + 8
     * product flags + 8 start + 8 snapshot + 4 sequence + 2 name length + 4 checksum = 78 bytes,
     * excluding the name bytes.
     */
    private static final int FIXED_HEADER_SIZE = 78;
    private static final int MAX_HEADER_SIZE = 65614;  // 2^16 (maximum # characters) + 78 for fixed fields.
    private static final byte FLAG_COMPRESSED = 1;

    private int mMagic;
    private int mContainerVersion;
    private long mMangleNumber;
    private int mContainerFlags;
    private int mDrataFenVersion;
    private int mProductID;
    private long mProductFlags;
    private long mStartTime;
    private long mSnapshotTime;
    private int mSnapshotSequence;
    private String mProgramName;
    private int mChecksum;

    /**
     * Create a Header from a random access file.
     * @param raf input random access file.
     */
    Header(RandomAccessFile raf) throws ContainerException
    {
        this(Channels.newInputStream(raf.getChannel()));
    }

    Header(InputStream in) throws ContainerException
    {
        // The buffer is as large as the mark limit, so the mark set at the magic stays valid
        // across the longest possible header.
        DataInputStream din = new DataInputStream(new BufferedInputStream(in,MAX_HEADER_SIZE));
        try
        {
            readHeaderBytes(din);
        }
        catch(IOException e)
        {
            throw new ContainerException(e);
        }
    }

    private void readHeaderBytes(DataInputStream in) throws ContainerException, IOException
    {
        // Marks the start so reset() can rewind and re-read the raw bytes that the checksum
        // covers.
        in.mark(MAX_HEADER_SIZE);
        mMagic = in.readInt();

        if(mMagic != MAGIC_NUMBER)
        {
            // A LITTLE_ENDIAN_MAGIC value gets its own error, separate from an arbitrary mismatch.
            if(mMagic == LITTLE_ENDIAN_MAGIC)
            {
                throw new ContainerException(ContainerException.UNSUPPORTED_CONTAINER,
                                             "Snapshot may have been created using an earlier version of DrataFen and is not supported.",
                                             new Object[0]);
            }
            else
            {
                throw new ContainerException(ContainerException.BAD_HEADER_MAGIC,
                                             "Unable to open snapshot - if it was copied from another location, please try transfering it" +
                                             " as a binary file.",
                                             new Object[0]);
            }
        }

        mContainerVersion = in.readInt();

        // Only these two container versions are accepted. Any other value fails before the rest of
        // the header is parsed.
        if(mContainerVersion != PRE_GATEWAY_CONTAINER_VERSION && mContainerVersion != GATEWAY_CONTAINER_VERSION)
        {
            throw new ContainerException(ContainerException.UNSUPPORTED_CONTAINER,
                                         "Snapshot may have been created using an earlier version of DrataFen - version {0} is not supported.",
                                         new Object[]{mContainerVersion});
        }

        // Unused
        in.readLong();

        // Unused
        in.readLong();

        mMangleNumber = in.readLong();
        mContainerFlags = in.readInt();
        mDrataFenVersion = in.readInt();
        mProductID = in.readInt();
        mProductFlags = in.readLong();
        mStartTime = in.readLong();
        mSnapshotTime = in.readLong();
        mSnapshotSequence = in.readInt();

        // The name length is a 2-byte unsigned count, so the name runs from 0 to 65535 bytes.
        int nameLength = (int)(in.readChar() & 0xFFFF);
        byte[] name = new byte[nameLength];

        for(int ii = 0; ii < nameLength; ++ii)
        {
            name[ii] = in.readByte();
        }

        mProgramName = new String(name);

        // The checksum covers every byte before the checksum field: 78 - 4 + name length. For
        // example, a 10-byte name gives 84 bytes.
        byte[] headerBytes = new byte[FIXED_HEADER_SIZE - 4 + nameLength];

        // The checksum must be read before reset(), which rewinds the stream to the magic number.
        mChecksum = in.readInt();
        in.reset();

        if(in.read(headerBytes) != headerBytes.length)
        {
            throw new ContainerException(ContainerException.HEADER_CHECKSUM_FAILED,
                                         "Snapshot appears to be truncated - if it was copied from another location, please ensure it is " +
                                         "same size as original.",
                                         new Object[0]);
        }

        // The stored checksum is compared with the Adler32 of the bytes just re-read. Any
        // corrupted field, including the name, fails here.
        if(mChecksum != checksum(headerBytes))
        {
            throw new ContainerException(ContainerException.HEADER_CHECKSUM_FAILED,
                                         "Unable to open snapshot - if it was copied from another location, please try transfering it as" +
                                         " a binary file.",
                                         new Object[0]);
        }
    }

    /**
     * Copies the flags, product, times and name, but the constructor below sets magic, version and
     * mangle number fresh. A header read at PRE_GATEWAY_CONTAINER_VERSION is therefore written out
     * as GATEWAY_CONTAINER_VERSION.
     */
    Header(Header header)
    {
        this(header.getContainerFlags(),
             header.getProductID(),
             header.getProductFlags(),
             header.getStartTime(),
             header.getSnapshotTime(),
             header.getSnapshotSequence(),
             header.getProgramName());
    }

    /**
     * New headers always carry the current constants. The checksum stays 0 until
     * generateHeaderBytes computes it.
     */
    Header(int containerFlags,
           int productID,
           long productFlags,
           long startTime,
           long snapshotTime,
           int snapshotSequence,
           String programName)
    {
        mMagic = MAGIC_NUMBER;
        mContainerVersion = GATEWAY_CONTAINER_VERSION;
        mMangleNumber = MANGLE_NUMBER;
        mContainerFlags = containerFlags;
        mDrataFenVersion = DRATAFEN_VERSION_INT;
        mProductID = productID;
        mProductFlags = productFlags;
        mStartTime = startTime;
        mSnapshotTime = snapshotTime;
        mSnapshotSequence = snapshotSequence;
        mProgramName = programName;
        mChecksum = 0;
    }

    int getSize()
    {
        // Uses the same getBytes() encoding as generateHeaderBytes, so the size matches the bytes
        // actually written.
        return FIXED_HEADER_SIZE + mProgramName.getBytes().length;
    }

    /**
     * Checks to see if the data section of the file is compressed.
     * @return boolean indicating if the file is compressed
     */
    public boolean isFileCompressed()
    {
        return (mContainerFlags & FLAG_COMPRESSED) == FLAG_COMPRESSED;
    }

    /**
     * Set the compressed flag on the file flags
     * @param value True if compression should be enabled, false otherwise
     */
    void setFileCompressed(boolean value)
    {
        // Only the FLAG_COMPRESSED bit changes; all other container flag bits are kept.
        mContainerFlags = value ? mContainerFlags | FLAG_COMPRESSED : mContainerFlags & ~FLAG_COMPRESSED;
    }

    /**
     * Get the container flags
     * @return The container flags
     */
    int getContainerFlags()
    {
        return mContainerFlags;
    }

    /**
     * Returns DrataFen version as an int.
     * @return int version of the DrataFen program that created the snapshot
     */
    public int getDrataFenVersion()
    {
        return mDrataFenVersion;
    }

    /**
     * 1 for profiler, 2 for coverage
     * @return int indicating product ID
     */
    public int getProductID()
    {
        return mProductID;
    }

    /**
     * Returning the raw product flags.
     * Should only be used internally.
     * @return long -- the raw product flags.  You should probably not use this method
     */
    long getProductFlags()
    {
        return mProductFlags;
    }

    /**
     * Checks a certain product flag
     * @param productFlag The product flag being tested
     * @return boolean indicating whether the specified flag is currently true
     */
    public boolean checkProductFlag(long productFlag)
    {
        return (getProductFlags() & productFlag) != 0;
    }

    /**
     * Return the start time.
     * @return the start time
     */
    public long getStartTime()
    {
        return mStartTime;
    }

    public long getSnapshotTime()
    {
        return mSnapshotTime;
    }

    public int getSnapshotSequence()
    {
        return mSnapshotSequence;
    }

    public String getProgramName()
    {
        return mProgramName;
    }

    /**
     * Add the given flag to the list of product flags
     * @param flag The flag to be set
     */
    public void setProductFlag(long flag)
    {
        mProductFlags |= flag;
    }

    /**
     * Clear the given flag so it is not present
     * @param flag The flag to remove
     */
    public void clearProductFlag(long flag)
    {
        mProductFlags &= ~flag;
    }

    /**
     * Generate the container header bytes, including the checksum.
     * @return the header bytes
     * @throws IOException if an I/O error occurs.
     */
    private byte[] generateHeaderBytes() throws IOException
    {
        // Field order and widths must match readHeaderBytes exactly, or the checksum and every
        // later field are misread.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Write magic number
        dos.writeInt(mMagic);

        // Write the container version
        dos.writeInt(mContainerVersion);

        // Unused
        dos.writeLong(0);

        // Unused
        dos.writeLong(0);

        // Write mangle number
        dos.writeLong(mMangleNumber);

        // Write container flags
        dos.writeInt(mContainerFlags);

        // DrataFen version
        dos.writeInt(mDrataFenVersion);

        // Write product ID
        dos.writeInt(mProductID);

        // Write product Flags
        dos.writeLong(mProductFlags);

        // Write start time
        dos.writeLong(mStartTime);

        // Write snapshot time
        dos.writeLong(mSnapshotTime);

        // Write snapshot #
        dos.writeInt(mSnapshotSequence);

        // Write out the program name to the file
        byte[] nameBytes = mProgramName.getBytes();
        // The name length is written as 2 bytes, matching the readChar on the read side.
        dos.writeChar((char)(nameBytes.length & 0xFFFF));
        dos.write(nameBytes);
        // Flushing before toByteArray ensures the checksum sees every byte up to the end of the
        // name.
        dos.flush();

        // Checksum
        mChecksum = checksum(bos.toByteArray());

        // Write checksum
        dos.writeInt(mChecksum);
        dos.flush();

        return bos.toByteArray();
    }

    void write(RandomAccessFile raf) throws IOException
    {
        byte[] bytes = generateHeaderBytes();
        // The header always starts at file offset 0.
        raf.seek(0L);
        raf.write(bytes);
    }

    void write(OutputStream os) throws IOException
    {
        byte[] bytes = generateHeaderBytes();
        os.write(bytes);
        os.flush();
    }

    /**
     * Outputs debug details about the header to the given stream.
     */
    void dump(OutputStream os)
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("HEADER");
        buffer.append(LINE_SEPARATOR);
        buffer.append("Container version: ");
        buffer.append(mContainerVersion);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Mangle number: ");
        buffer.append(mMangleNumber);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Container Flags: ");
        buffer.append(mContainerFlags);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Compressed is set: ");
        buffer.append(isFileCompressed());
        buffer.append(LINE_SEPARATOR);
        buffer.append("DrataFen Version: ");
        buffer.append(mDrataFenVersion);
        buffer.append(LINE_SEPARATOR);

        String product;
        if (getProductID() == 2)
        {
            product = "coverage";
        }
        else if (getProductID() == 1)
        {
            product = "profile";
        }
        else if (getProductID() == 4)
        {
            product = "met heap";
        }
        else if (getProductID() == 8)
        {
            product = "heap";
        }
        else if (getProductID() == 4)
        {
            product = "metropolis heap";
        }
        else
        {
            product = "unknown";
        }

        buffer.append("Product ID: ");
        buffer.append(getProductID());
        buffer.append(" (");
        buffer.append(product);
        buffer.append(")");
        buffer.append(LINE_SEPARATOR);
        buffer.append("Product Flags: ");
        buffer.append(mProductFlags);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Start time: ");
        buffer.append(mStartTime);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Snapshot time: ");
        buffer.append(mSnapshotTime);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Snapshot sequence: ");
        buffer.append(mSnapshotSequence);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Program Name length: ");
        buffer.append(mProgramName.getBytes().length);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Program Name: ");
        buffer.append(mProgramName);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Checksum: ");
        buffer.append(mChecksum);
        buffer.append(LINE_SEPARATOR);

        try
        {
            os.write(buffer.toString().getBytes());
        }
        catch(IOException e)
        {
            // The IOException is wrapped in an unchecked exception so dump needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Calculates the Adler32 checksum of the provided byte array
     * @param bytes The bytes
     * @return The checksum
     */
    private static int checksum(byte[] bytes)
    {
        // Adler32 yields 32 bits in a long. The int cast keeps those bits, so a stored checksum
        // may be negative, and it is compared as an int when read.
        Adler32 checksum = new Adler32();
        checksum.update(bytes);
        return (int) checksum.getValue();
    }
}
