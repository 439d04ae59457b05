/*
 * Reads a section's data as a SnapshotInputStream that also carries the section's name and
 * version.
 */
package com.dratafen.datasource.container;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SectionInputStream class allows you to read data from sections of a snapshot.
 */
public class SectionInputStream extends SnapshotInputStream
{
    private final String mName;
    private final int mVersion;

    public SectionInputStream(ReadableSection section) throws IOException
    {
        // Any ReadableSection that is not a SectionImpl fails here with a ClassCastException.
        this((SectionImpl)section);
    }

    SectionInputStream(SectionImpl section) throws IOException
    {
        this(section.asInputStream(), section.getName(), section.getVersion());
    }

    SectionInputStream(InputStream in, String name, int version)
    {
        super (in);
        
        mName = name;
        mVersion = version;
    }

    public String getName()
    {
        return mName;
    }

    public int getVersion()
    {
        return mVersion;
    }
}
