/*
 * Writes a section's data through a buffered stream over a file channel and keeps the section's
 * name, version, channel and optional file for later use.
 */
package com.dratafen.datasource.container;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * The SectionOutputStream class allows you to write data to sections of a snapshot.
 */
public class SectionOutputStream extends SnapshotOutputStream
{
    private final String mName;
    private final int mVersion;
    private final File mFile;
    private final FileChannel mChannel;

    SectionOutputStream(String name, int version, FileChannel channel, File file)
    {
        // The buffer sits between this stream and the channel, so bytes reach the channel only
        // when it flushes.
        super(new BufferedOutputStream(Channels.newOutputStream(channel)));

        mName = name;
        mVersion = version;
        mFile = file;
        mChannel = channel;
    }

    SectionOutputStream(String name, int version, FileChannel channel)
    {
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

    public FileChannel getChannel() throws IOException
    {
        // Make sure all of the data is written down
        flush();

        return mChannel;
    }

    public File getFile()
    {
        return mFile;
    }
}
