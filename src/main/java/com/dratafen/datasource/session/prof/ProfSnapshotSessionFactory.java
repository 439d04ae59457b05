/*
 * Opens profiler snapshots as ProfSnapshotSession objects. A path that ContainerFactory does not
 * accept as a container is treated as a legacy snapshot: it is imported into a temporary container
 * file, and the session is told to delete that file on exit. The import builds an empty container
 * from the importer's header values and lets SectionFactory fill its sections. Failures from
 * opening, I/O or importing are rethrown as ProfSnapshotSessionException.
 */
package com.dratafen.datasource.session.prof;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.sections.prof.ProfSnapshotImporter;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.session.SnapshotSession;
import com.dratafen.datasource.session.SnapshotSessionException;

import java.io.File;
import java.io.IOException;

public class ProfSnapshotSessionFactory {

    public static ProfSnapshotSession getSnapshotSession(String fileName)
            throws SnapshotSessionException {
        // A null temp directory lets File.createTempFile use the system default temporary
        // directory.
        return getSnapshotSession(fileName, null);
    }

    public static ProfSnapshotSession getSnapshotSession(String fileName,
                                                         String tempDirName)
            throws SnapshotSessionException {
        // SnapshotSessionFactory opens profiler snapshots as PerfSnapshotSession,
        // so the container (a legacy snapshot imported first) is opened here
        File temp = null;
        try {
            // Only unrecognised files go through the import, so existing containers are opened in
            // place and temp stays null.
            if (!ContainerFactory.isSupportedContainer(fileName)) {
                temp = File.createTempFile("jpsnap", ".tmp",
                        tempDirName == null ? null : new File(tempDirName));
                // The import result is a scratch copy, so it is removed when the JVM exits as well
                // as by the session.
                temp.deleteOnExit();
                importLegacySnapshot(new File(fileName), temp);
                // From here on fileName points at the imported container, not at the caller's
                // legacy file.
                fileName = temp.getPath();
            }
            // The deletion flag is true only when a temp file was created above.
            return getSnapshotSession(ContainerFactory.containerFromFile(fileName),
                    tempDirName, temp != null);
        } catch (ContainerException e) {
            // The container's own message becomes the only formatting parameter, so the text
            // passes through unchanged.
            throw new ProfSnapshotSessionException(ProfSnapshotSessionException.CONTAINER_OPEN,
                    "{0}", new Object[]{e.getMessage()}, e);
        } catch (IOException e) {
            throw new ProfSnapshotSessionException(ProfSnapshotSessionException.CONTAINER_OPEN,
                    "Unable to open snapshot - {0}", new Object[]{e.getMessage()}, e);
        }
    }

    public static ProfSnapshotSession getSnapshotSession(Container container,
                                                         String tempDirName,
                                                         boolean delOnExit)
            throws SnapshotSessionException {
        // The constructor opens every prof section and reads the timer section. A container
        // missing those sections fails here rather than on a later query.
        return new ProfSnapshotSessionImpl(container, tempDirName, delOnExit);
    }


    /**
     * static call to get information about the snapshot.  fileName specifies the snapshot file.
     * <pre>
     *   try {
     *      SnapshotSession.SnapshotInfo info = getSnapshotInfo(args[0]);
     *      // to support cpu time vs elapsed we'll query the snapshot to see if that option is available
     *      assertTrue(info.wasImported() || ((ProfSnapshotSession.ProfSnapshotInfo)info).hasCPUTime());
     *   } catch (SnapshotSessionException se) {
     *      System.out.println("snapshot access failed " + se.getMessage());
     *   }
     * </pre>
     */
    public static SnapshotSession.SnapshotInfo getSnapshotInfo(String fileName)
            throws SnapshotSessionException {
        // A full session is opened, including any legacy import, just to read the header and timer
        // info.
        ProfSnapshotSession session = getSnapshotSession(fileName);

        SnapshotSession.SnapshotInfo info = session.getSnapshotInfo();
        // ProfInfo is filled in while the session is built, so the returned info is read before
        // this close.
        session.closeAsIs();

        return info;
    }


    /**
     * import legacy profiler snapshot.
     *
     * @param oldSnapshot the legacy snapshot to read.
     * @param outputFile  where the imported snapshot will be written.
     * @throws SnapshotSessionException if the import fails.
     */
    public static void importLegacySnapshot(final File oldSnapshot,
                                            final File outputFile)
            throws SnapshotSessionException {

        ProfSnapshotImporter importer;
        try {
            // Both failure kinds are wrapped with type -1, which matches none of the named
            // exception codes.
            importer = new ProfSnapshotImporter(oldSnapshot.getAbsolutePath());
        } catch (SnapshotException e) {
            throw new ProfSnapshotSessionException(-1,
                    "Unable to read profiling data from snapshot {0}",
                    new Object[]{oldSnapshot}, e);
        } catch (IOException e) {
            throw new ProfSnapshotSessionException(-1,
                    "Unable to read information from snapshot {0}",
                    new Object[]{oldSnapshot}, e);
        }


        // product flags: 1 = object tracking, 2 = deadlock detection
        int productFlags = 0;
        if (importer.hasObjectTracking())
            productFlags |= 1;
        if (importer.hasDeadlockDetection())
            productFlags |= 2;

        long startTime = importer.getStartTime();
        long snapshotTime = importer.getSnapshotTime();
        String programName = importer.getProgramName();
        int sequence = 0;

        Container c = null;
        try {
            // The header takes the importer's start time, snapshot time and program name, with
            // sequence 0.
            c = ContainerFactory.buildEmptyContainer(outputFile,
                    0,
                    1,
                    productFlags,
                    startTime,
                    snapshotTime,
                    sequence,
                    programName);

            SectionFactory sf = new SectionFactory(c);
            sf.build(importer);
            // The container is closed only after SectionFactory has written every section from the
            // importer. finishWithFile runs only when the build succeeds.
            c.close();
            importer.finishWithFile();
        } catch (Throwable t) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception eIgnore) {
                }
            }

            throw new ProfSnapshotSessionException(-1,
                    "Unable to create snapshot", new Object[0], t);

        }
    }
}
