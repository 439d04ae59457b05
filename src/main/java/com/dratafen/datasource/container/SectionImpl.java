/*
 * Represents one named, versioned section that reads and writes through a buffered file channel.
 * Sections start writable and uncommitted. commit switches the underlying file to read-only,
 * remove only sets a flag, and close also deletes the backing file when one was given.
 */
package com.dratafen.datasource.container;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * The SectionImpl class allows you to read and write data to sections of a snapshot.
 */
public class SectionImpl extends BufferedRandomAccessFile implements WritableSection
{
    private final String mName;
    private final int mVersion;
    private final File mFile;

    private boolean mCommitted;
    private boolean mRemoved;

    SectionImpl(String name, int version, FileChannel channel, File file)
    {
        super(channel);

        if(name == null)
        {
            // A null name or a version of zero or less is rejected.
            throw new IllegalArgumentException();
        }

        if(version <= 0)
        {
            throw new IllegalArgumentException();
        }

        mName = name;
        mVersion = version;
        mFile = file;
        mCommitted = false;
        mRemoved = false;
    }

    SectionImpl(String name, int version, FileChannel channel)
    {
        // With no backing file, close deletes nothing.
        this(name, version, channel, null);
    }

    public String getName()
    {
        return mName;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public void commit()
    {
        // Read-only is set before the flag, so a section reported as committed accepts no further
        // writes.
        setReadOnly();
        mCommitted = true;
    }

    public boolean committed()
    {
        return mCommitted;
    }

    public void remove()
    {
        mRemoved = true;
    }

    public boolean removed()
    {
        return mRemoved;
    }

    public void close() throws IOException
    {
        super.close();

        if(mFile != null && mFile.exists())
        {
            // Clean up the backing file
            mFile.delete();
        }
    }
}
