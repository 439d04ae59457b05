/*
 * Opens Perf snapshot sessions and converts legacy snapshots into new snapshot files. Opening by
 * file name delegates to the generic snapshot session factory and casts the result, so that
 * factory must return a PerfSnapshotSession for the file. Opening over an existing container
 * builds the Perf implementation directly. Legacy import reads the old file through an importer,
 * copies its feature flags, times and program name into a newly built empty container, then has a
 * section factory fill it from the importer.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.sections.prof.ProfSnapshotImporter;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.session.SnapshotSession;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionFactory;
import com.dratafen.datasource.session.perf.impl.PerfSnapshotSessionImpl;

import java.io.File;
import java.io.IOException;

/**
 * Factory for PerfSnapshotSession objects
 */
public class PerfSnapshotSessionFactory
{
    /**
     * Construct an active SnapshotSession from the snapshot of the given file
     */
    public static PerfSnapshotSession getSnapshotSession(String fileName) throws SnapshotSessionException
    {
        // Same as the two-argument overload with a null temp directory name.
        return (PerfSnapshotSession) SnapshotSessionFactory.getSnapshotSession(fileName, null);
    }

    /**
     * Construct an active SnapshotSession from the snapshot of the given file
     */
    public static PerfSnapshotSession getSnapshotSession(String fileName, String tempDirName) throws SnapshotSessionException
    {
        return (PerfSnapshotSession) SnapshotSessionFactory.getSnapshotSession(fileName, tempDirName);
    }

    /**
     * Construct a SnapshotSession on an existing snapshot container
     */
    public static PerfSnapshotSession getSnapshotSession(Container existingContainer, String tempDirName, boolean autoDelete) throws SnapshotSessionException
    {
        return new PerfSnapshotSessionImpl(existingContainer, tempDirName, autoDelete);
    }

    /**
     * Opens a full session just to read its info, then closes it with closeAsIs before returning
     * the info object.
     */
    public static SnapshotSession.SnapshotInfo getSnapshotInfo(String fileName) throws SnapshotSessionException
    {
        PerfSnapshotSession snapshotSession = getSnapshotSession(fileName);
        SnapshotSession.SnapshotInfo info = snapshotSession.getSnapshotInfo();
        snapshotSession.closeAsIs();
        return info;
    }

    /** Import legacy snapshot into a new snapshot file */
    public static void importLegacySnapshot(File oldSnapshot, File outputFile) throws SnapshotSessionException {

        ProfSnapshotImporter converter;
        try {
            converter = new ProfSnapshotImporter(oldSnapshot.getAbsolutePath());
        } catch (SnapshotException e) {
            // SnapshotException and IOException from the importer get different messages, each
            // with type -1 and the old file as the pattern argument.
            throw new PerfSnapshotSessionException(-1, "Unable to read profiling data from snapshot {0}",
                    new Object[]{oldSnapshot}, e);
        } catch (IOException e) {
            throw new PerfSnapshotSessionException(-1, "Unable to read information from snapshot {0}",
                    new Object[]{oldSnapshot}, e);
        }
        // Value 1 marks object tracking and 2 marks deadlock detection, so a legacy snapshot with
        // both gives 3.
        int productFlags = 0;
        if (converter.hasObjectTracking())
            productFlags |= 1;
        if (converter.hasDeadlockDetection())
            productFlags |= 2;
        long origCreationTime = converter.getStartTime();
        long origSnapshotTime = converter.getSnapshotTime();
        String applicationName = converter.getProgramName();
        int containerFlags = 0;
        Container c = null;
        try {
            // Creation time, snapshot time and program name carry over from the legacy file, and
            // containerFlags stays 0.
            c = ContainerFactory.buildEmptyContainer(outputFile, containerFlags, 1, productFlags, origCreationTime, origSnapshotTime, 0, applicationName);
            SectionFactory sf = new SectionFactory(c);
            sf.build(converter);
            // The container is closed once the sections are built, and finishWithFile runs only
            // after that close returns.
            c.close();

            // Finished successfully
            converter.finishWithFile();
        } catch (Throwable e) {
            // c is still null if buildEmptyContainer itself threw, so there is nothing to close.
            if (c != null) {
                try {
                    // A failure on this close is dropped so the original failure stays the
                    // reported cause.
                    c.close();
                } catch (Exception e1) {
                    // ignore
                }
            }
            throw new PerfSnapshotSessionException(-1, "Unable to create snapshot", new Object[]{}, e);
        }
    }
}
