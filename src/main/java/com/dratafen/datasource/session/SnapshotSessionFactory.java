/*
 * Opens snapshot files as SnapshotSession objects. getSnapshotSession first checks whether the
 * file is a supported container. If it is not, the legacy coverage or profiler file is converted
 * into a temporary container file, which is opened instead. sessionFromContainer then picks a
 * product-specific session factory from the header's product ID. When the dratafen.snapshot.log
 * system property is set, it replaces the session with a LogPassThrough proxy. getSnapshotInfo
 * reuses the same dispatch only to read header information, then closes the session with
 * closeAsIs.
 */
package com.dratafen.datasource.session;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.session.cov.CovSnapshotSession;
import com.dratafen.datasource.session.cov.CovSnapshotSessionFactory;
import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.session.md.MDSnapshotSessionFactory;
import com.dratafen.datasource.session.perf.PerfSnapshotSession;
import com.dratafen.datasource.session.perf.PerfSnapshotSessionFactory;
import com.dratafen.datasource.util.LogPassThrough;

import java.io.File;
import java.io.IOException;

public class SnapshotSessionFactory
{
    /**
     * Get a session for a snapshot.
     */
    public static SnapshotSession getSnapshotSession(final String fileName, final String tempDir) throws SnapshotSessionException
    {
        // Stays null unless a legacy import produced a temporary file. Whether it is non-null
        // later decides the imported flag passed to the session.
        File temp = null;
        Container container;

        try
        {
            if (!ContainerFactory.isSupportedContainer(fileName))
            {
                // The converted temporary file, not the original, becomes the container.
                temp = importLegacySnapshot(new File(fileName), tempDir);
                container = ContainerFactory.containerFromFile(temp);
            }
            else
            {
                container = ContainerFactory.containerFromFile(fileName);
            }
        }
        catch (ContainerException c)
        {
            throw new SnapshotSessionException(SnapshotSessionException.CONTAINER_OPEN, "{0}", new Object[]{c.getMessage()}, c);
        }
        catch (IOException ioe)
        {
            // On an I/O failure the temporary file is removed at once instead of waiting for JVM
            // exit; the generic catch below does the same.
            if (temp != null)
            {
                temp.delete();
            }
            throw new SnapshotSessionException(SnapshotSessionException.CONTAINER_OPEN,
                "Unable to open snapshot - {0}", new Object[]{ioe.getMessage()}, ioe);
        }
        catch (Exception e)
        {
            if (temp != null)
            {
                temp.delete();
            }
            throw new SnapshotSessionException(SnapshotSessionException.CONTAINER_OPEN,
                "Unable to open snapshot - {0}", new Object[]{e.getMessage()}, e);
        }

        // temp != null is passed as the deleteOnExit argument. In SnapshotSessionImpl this value
        // becomes what wasImported reports.
        return sessionFromContainer(container, temp != null, tempDir);
    }

    public static SnapshotSession.SnapshotInfo getSnapshotInfo(final String fileName) throws SnapshotSessionException
    {
        // Legacy formats yield null instead of being imported. Compressed containers also yield
        // null, after the container is closed.
        if (!ContainerFactory.isSupportedContainer(fileName))
        {
            return null;
        }

        Container container;

        try
        {
            container = ContainerFactory.containerFromFile(fileName);
            if (container.getHeader().isFileCompressed())
            {
                container.close();
                return null;
            }
        }
        catch (ContainerException c)
        {
            throw new SnapshotSessionException(SnapshotSessionException.CONTAINER_OPEN, "{0}", new Object[]{c.getMessage()}, c);
        }
        // Uses no temporary directory and marks the session as not imported. The info is taken
        // before the session is closed with closeAsIs.
        SnapshotSession session = sessionFromContainer(container, false, null);
        SnapshotSession.SnapshotInfo info = session.getSnapshotInfo();
        session.closeAsIs();
        return info;
    }

    private static SnapshotSession sessionFromContainer(final Container container, boolean deleteOnExit, final String tempDir)
        throws SnapshotSessionException
    {
        SnapshotSession session;
        // Read on every call. When it is non-null, each branch wraps the session using this value
        // together with that product's session interface class.
        final String log = System.getProperty("dratafen.snapshot.log");

        // Product IDs: 1 = Profiler, 2 = Coverage, 4 and 8 = Memory Debugger
        switch (container.getHeader().getProductID())
        {
            case 1:
                session = PerfSnapshotSessionFactory.getSnapshotSession(container, tempDir, deleteOnExit);
                if (log != null)
                {
                    // The proxy is cast back to SnapshotSession, so the method returns the same
                    // type whether logging is on or off.
                    session = (SnapshotSession)new LogPassThrough(
                        log, session, PerfSnapshotSession.class)
                        .proxy();
                }
                break;
            case 2:
                session = CovSnapshotSessionFactory.getSnapshotSession(container, tempDir, deleteOnExit);
                if (log != null)
                {
                    session = (SnapshotSession)new LogPassThrough(
                        log, session, CovSnapshotSession.class)
                        .proxy();
                }
                break;
            case 4:
            case 8:
                session = MDSnapshotSessionFactory.getSnapshotSession(container, tempDir, deleteOnExit);
                if (log != null)
                {
                    session = (SnapshotSession)new LogPassThrough(
                        log, session, MDSnapshotSession.class)
                        .proxy();
                }
                break;
            default:
                // Any other product ID is rejected with CONTAINER_OPEN and an empty argument
                // array.
                throw new SnapshotSessionException(SnapshotSessionException.CONTAINER_OPEN, "Unrecognized snapshot format.",
                    new Object[0]);
        }
        return session;
    }

    /**
     * Import a legacy snapshot and return a new container with all the converted data.
     */
    private static File importLegacySnapshot(final File src, final String tempDir) throws IOException, SnapshotSessionException
    {
        // createTempFile uses the system default temporary directory when tempDir is null.
        // deleteOnExit removes the file at normal JVM exit if nothing deletes it earlier.
        File temp = File.createTempFile(
            "jpsnap", ".tmp", tempDir == null ? null : new File(tempDir)
        );
        temp.deleteOnExit();

        // Extension matching ignores case. For example, Run.JPP becomes run.jpp and goes to the
        // profiler importer.
        final String name = src.getName().toLowerCase();

        if (name.endsWith(".jpc"))
        {
            CovSnapshotSessionFactory.importLegacySnapshot(src, temp);
        }
        else if (name.endsWith(".jpp"))
        {
            PerfSnapshotSessionFactory.importLegacySnapshot(src, temp);
        }
        else if (name.endsWith(".jph"))
        {
            // The temporary file is deleted before this format is rejected, so no empty file is
            // left behind.
            temp.delete();
            throw new SnapshotSessionException(SnapshotSessionException.CONTAINER_OPEN,
                "Snapshot {0} is not supported with this version.", new Object[]{src.getAbsolutePath()});
        }
        else
        {
            // For an unrecognised extension no import happens: the temporary file is discarded and
            // null is returned.
            temp.delete();
            temp = null;
        }
        return temp;
    }
}
