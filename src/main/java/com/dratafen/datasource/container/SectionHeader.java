package com.dratafen.datasource.container;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Keeps information about a section
 */
class SectionHeader implements ContainerConstants
{
    static final int SIZE = 60;  // 32 + 8 + 8 + 4 + 4 + 4

    /**
     * The section name is an ASCII string that is null (0 byte) padded and is no longer than 32 bytes.
     */
    private static final int NAME_SIZE = 32;

    private final byte[] mName;

    /**
     * The 64-bit offset value is the location of this section from the beginning of the file in bytes.
     */
    private final long mOffset;

    /**
     * The 8-byte size field (signed long value) identifies the number of bytes in the section.
     */
    private long mSize;

    /**
     * The flags for this section
     */
    final private int mFlags;

    /**
     * The 4-byte version (signed integer value) identifies the format of this section.
     */
    private final int mVersion;

    private boolean mCommitted;
    private int mChecksum;

    static final byte FLAG_COMPRESSED = 1;

    /**
     * The name is encoded with the platform default charset and zero-padded to 32 bytes. A name of
     * exactly 32 bytes is accepted with no terminating zero; longer names throw.
     */
    SectionHeader(String name, long offset, long size, int flags, int version, int checksum)
    {
        byte[] nameBytes = name.getBytes();

        mName = new byte[NAME_SIZE];

        if(nameBytes.length > mName.length)
        {
            throw new RuntimeException("Section name is too long: (" + mName.length + " bytes): " + name);
        }

        System.arraycopy(nameBytes, 0, mName, 0, nameBytes.length);
        mOffset = offset;
        mSize = size;
        mFlags = flags;
        mVersion = version;
        mCommitted = false;
        mChecksum = checksum;
    }

    /**
     * Reads the same 60-byte layout that write produces. mCommitted keeps its default of false,
     * because it is never stored.
     */
    SectionHeader(DataInputStream in) throws ContainerException
    {
        mName = new byte[NAME_SIZE];

        try
        {
            in.readFully(mName);
            mOffset = in.readLong();
            mSize = in.readLong();
            mFlags = in.readInt();
            mVersion = in.readInt();
            mChecksum = in.readInt();
        }
        catch(IOException ioe)
        {
            throw new ContainerException(ioe);
        }
    }

    /**
     * Used to create a section header file object representing a section in a file <CODE>raf</CODE> starting at offset
     * <CODE>headerOffset</CODE>.
     *
     */
    SectionHeader(RandomAccessFile raf, long headerOffset) throws ContainerException
    {
        byte[] nameBytes = new byte[NAME_SIZE];
        // Holds the 28 bytes after the name: offset, size, flags, version and checksum.
        byte[] remainingHeader = new byte[SIZE - NAME_SIZE];

        try
        {
            // Seek to the correct offset and read the name and the size header
            raf.seek(headerOffset);
            raf.read(nameBytes);
            mName = nameBytes;
            raf.read(remainingHeader);

            // Now parse out the bytes from our section header
            DataInputStream dsi = new DataInputStream(new ByteArrayInputStream(remainingHeader));

            mOffset = dsi.readLong();
            mSize = dsi.readLong();
            mFlags = dsi.readInt();
            mVersion = dsi.readInt();
            mChecksum = dsi.readInt();
        }
        catch(IOException ioe)
        {
            throw new ContainerException(ioe);
        }

        mCommitted = false;  // The commit flag is not stored in the file
    }

    /**
     * Writes the section header to the given stream.
     */
    void write(OutputStream out) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(out);

        // All 32 name bytes are written, padding included, so every section header occupies
        // exactly SIZE bytes.
        dos.write(mName, 0, mName.length);
        dos.writeLong(mOffset);
        dos.writeLong(mSize);
        dos.writeInt(mFlags);
        dos.writeInt(mVersion);
        dos.writeInt(mChecksum);
    }

    /**
     * Get the name of the Section without the trailing 0 bytes
     */
    String getName()
    {
        int count;
        // The name ends at the first zero byte, or after all 32 bytes if there is no zero.
        for(count = 0; count < mName.length && mName[count] != (byte)0; ++count);
        return new String(mName, 0, count);
    }

    int getVersion()
    {
        return mVersion;
    }

    long getOffset()
    {
        return mOffset;
    }

    long getLength()
    {
        return mSize;
    }

    int getChecksum()
    {
        return mChecksum;
    }

    boolean isCompressed()
    {
        return (mFlags & FLAG_COMPRESSED) == FLAG_COMPRESSED;
    }

    boolean wasCommitted()
    {
        return mCommitted;
    }

    /**
     * Setting a checksum is the only thing that marks the header committed.
     */
    void setChecksum(int checksum)
    {
        mCommitted = true;
        mChecksum = checksum;
    }

    void setSize(long size)
    {
        mSize = size;
    }

    void dump(OutputStream os)
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("SECTION NAME: ");
        buffer.append(getName());
        buffer.append(LINE_SEPARATOR);
        buffer.append("Section version: ");
        buffer.append(getVersion());
        buffer.append(LINE_SEPARATOR);
        buffer.append("Section offset: ");
        buffer.append(getOffset());
        buffer.append(LINE_SEPARATOR);
        buffer.append("Section size: ");
        buffer.append(getLength());
        buffer.append(LINE_SEPARATOR);
        buffer.append("Offset + Size: ");
        buffer.append(getOffset() + getLength());
        buffer.append(LINE_SEPARATOR);
        buffer.append("Flags: ");
        buffer.append(mFlags);
        buffer.append(LINE_SEPARATOR);
        buffer.append("Checksum: ");
        buffer.append(mChecksum);
        buffer.append(LINE_SEPARATOR);

        buffer.append(LINE_SEPARATOR);

        try
        {
            os.write(buffer.toString().getBytes());
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    ID getID()
    {
        return new ID(getName(), mVersion);
    }

    static ID getID(String name, int version)
    {
        return new ID(name, version);
    }

    /**
     * Key built from a section's name and version. equals and hashCode both combine the two, so
     * equal IDs hash alike.
     */
    static class ID
    {
        private final String mName;
        private final int mVersion;

        private ID(String name, int version)
        {
            mName = name;
            mVersion = version;
        }

        String getName()
        {
            return mName;
        }

        int getVersion()
        {
            return mVersion;
        }

        @Override
        public boolean equals(Object o)
        {
            ID id = (ID)o;
            return mVersion == id.mVersion && mName.equals(id.mName);
        }

        @Override
        public int hashCode()
        {
            return mName.hashCode() + mVersion;
        }
    }
}
