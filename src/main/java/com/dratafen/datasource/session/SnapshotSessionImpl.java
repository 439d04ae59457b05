/*
 * Holds the lifecycle shared by snapshot sessions. It owns the container and tracks whether an
 * error occurred and whether the session has been closed. Section access and session-specific
 * shutdown are left to subclasses through getSectionFactory and closeSession. The public
 * operations synchronize on the session and route failures through errorOnProcessing. That sets a
 * flag which makes later setConsoleSection calls do nothing and makes close discard the container
 * instead of writing it. The first construction also starts a single sweep of old temporary
 * container files.
 */
package com.dratafen.datasource.session;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;

import java.util.Properties;

/**
 * Provide an implementation of most SnapshotSession operations. These behaviors could exist in multiple different
 * variants; this class encapsulates nearly all of the generic behavior and allows subclasses to implement a restricted
 * set of features.
 */
public abstract class SnapshotSessionImpl implements SnapshotSession
{
    protected SnapshotSessionImpl(final Container container, String tempDir, final boolean deleteOnExit)
    {
        mContainer = container;
        mTempDir = tempDir;
        mErrorOccurred = false;
        // The deleteOnExit argument carries the factory's imported signal, so wasImported is true
        // for sessions opened from a converted temporary file.
        mWasImported = deleteOnExit;
        mClosed = false;
        // The sweep runs unless dratafen.snapshot.tmp.clear is set to something other than true.
        // The comparison ignores case, so TRUE also clears, while false or no skips it.
        final String clearTempFiles = System.getProperty("dratafen.snapshot.tmp.clear", "true");

        if (clearTempFiles.equalsIgnoreCase("true"))
        {
            clearTempFiles(tempDir);
        }
    }

    protected final Container getContainer()
    {
        return mContainer;
    }

    protected abstract AbstractSectionFactory getSectionFactory() throws SnapshotSessionException;

    protected String getTempDir()
    {
        return mTempDir;
    }

    public abstract Properties getExecutionLog() throws SnapshotSessionException;

    /**
     * Whether the snapshot was imported.
     *
     * @return true if it was imported
     */
    public boolean wasImported()
    {
        return mWasImported;
    }

    /**
     * @see SnapshotSession#getConsoleSection()
     */
    public final synchronized byte[] getConsoleSection() throws SnapshotSessionException
    {
        try
        {
            // Read failures mark the session as failed before being rethrown, so a later close
            // discards the container.
            return getSectionFactory().getConsoleSection();
        }
        catch (SectionException s)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.READ_CONSOLE_DATA, "{0}", new Object[]{s.getMessage()}, s
            );
        }
    }

    /**
     * @see SnapshotSession#setConsoleSection(byte[])
     */
    public final synchronized void setConsoleSection(final byte[] content) throws SnapshotSessionException
    {
        // Once an error has been recorded, writes are dropped without raising, since the data will
        // be discarded on close anyway.
        if (mErrorOccurred)
        {
            return;
        }
        try
        {
            getSectionFactory().setConsoleSection(content);
        }
        catch (SectionException s)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.WRITE_CONSOLE_DATA, "{0}", new Object[]{s.getMessage()}, s
            );
        }
    }

    /**
     * @see SnapshotSession#saveAs(String)
     */
    public final synchronized void saveAs(final String fileName) throws SnapshotSessionException
    {
        try
        {
            // For a ContainerException the message carries the container name. Any other exception
            // also adds the target file name.
            mContainer.saveAs(fileName);
        }
        catch (ContainerException c)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.CONTAINER_SAVE,
                "Unable to save snapshot {0} - {1}",
                new Object[]{mContainer.getContainerName(), c.getMessage()}, c
            );
        }
        catch (Exception e)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.CONTAINER_SAVE,
                "Unable to save snapshot {0} to file {1} - {2}",
                new Object[]{mContainer.getContainerName(), fileName, e.getMessage()}, e
            );
        }
    }

    /**
     * If an error occurs on processing, update the session state. The session should not be written to since the data
     * is not usable at that point. Instead, the next close call will do a shutdown and discard data.
     */
    protected void errorOnProcessing()
    {
        mErrorOccurred = true;
    }

    protected abstract void closeSession() throws SnapshotSessionException;

    private void close(final boolean compress, final String tempDir) throws SnapshotSessionException
    {
        // Checked only when assertions are enabled.
        assert !mClosed;

        try
        {
            // The subclass hook runs first, while the container is still open.
            closeSession();

            // After any earlier failure, the container is cleaned up without being written, as
            // errorOnProcessing describes.
            if (mErrorOccurred)
            {
                mContainer.cleanup();
            }
            else
            {
                mContainer.close(compress, tempDir);
            }
        }
        catch (ContainerException c)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.CONTAINER_CLOSE, "Failed to close {0} gracefully.",
                new Object[]{mContainer.getContainerName()}, c
            );
        }
        catch (Exception e)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.CONTAINER_CLOSE, "Failed to close {0} gracefully.",
                new Object[]{mContainer.getContainerName()}, e
            );
        }
        finally
        {
            // The session counts as closed even when closing failed, so finalize will not attempt
            // another close.
            mClosed = true;
        }
    }

    /**
     * @see SnapshotSession#closeAsIs()
     */
    public final synchronized void closeAsIs() throws SnapshotSessionException
    {
        // Passes the header's current compressed flag as the compress argument, together with a
        // null temporary directory.
        close(mContainer.getHeader().isFileCompressed(), null);
    }

    /**
     * @see SnapshotSession#close()
     */
    public final synchronized void close() throws SnapshotSessionException
    {
        // Always requests compression and uses the temporary directory given at construction.
        close(true, mTempDir);
    }

    protected final synchronized boolean wasClosed()
    {
        return mClosed;
    }

    /**
     * Closes sessions that were never closed explicitly. Any exception thrown from finalize is
     * ignored by the JVM's finalizer.
     */
    public void finalize() throws SnapshotSessionException
    {
        synchronized (this)
        {
            if (!mClosed)
            {
                close();
            }
        }
    }

    /**
     * @see SnapshotSession#sanityCheck()
     */
    public final synchronized void sanityCheck() throws SnapshotSessionException
    {
        try
        {
            // Failures mark the session as errored, so a failed check also makes close discard the
            // container.
            mContainer.check();
        }
        catch (ContainerException c)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.SANITY_CHECK, "Sanity check of {0} failed - {1}",
                new Object[]{mContainer.getContainerName(), c.getMessage()}, c
            );
        }
        catch (Exception e)
        {
            errorOnProcessing();
            throw new SnapshotSessionException(
                SnapshotSessionException.SANITY_CHECK, "Sanity check of {0} failed - {1}",
                new Object[]{mContainer.getContainerName(), e.getMessage()}, e
            );
        }
    }


    /**
     * Captured once, when the class is initialised. The sweep cutoff is measured from this moment,
     * not from when clearTempFiles runs.
     */
    private static final long START_TIME = System.currentTimeMillis();

    /**
     * Guarded by the class lock in clearTempFiles, so the sweep happens at most once per loading
     * of this class.
     */
    private static boolean sClear = true;

    private synchronized static void clearTempFiles(String tempDirName)
    {
        if (sClear)
        {
            sClear = false;
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. For example, with
            // START_TIME at 100,000,000 the cutoff passed is 13,600,000.
            final long oneDay = 1000 * 60 * 60 * 24;
            ContainerFactory.clearTempFiles(tempDirName, START_TIME - oneDay);
        }
    }

    protected static abstract class Info implements SnapshotSession.SnapshotInfo
    {
        /**
         * Header values are read once here. The log reference is kept as given.
         */
        protected Info(Header header, ExecutionLog log)
        {
            mProgramName = header.getProgramName();
            mStartTime = header.getStartTime();
            mSnapshotTime = header.getSnapshotTime();
            mSequence = header.getSnapshotSequence();
            mLog = log;
        }

        /**
         * Program name from snapshot file header.
         */
        public String getProgramName()
        {
            return mProgramName;
        }

        /**
         * Program start time (that generated this snapshot) from snapshot file header.
         */
        public long getProgramStartTime()
        {
            return mStartTime;
        }

        /**
         * Snapshot time from header.
         */
        public long getSnapshotTime()
        {
            return mSnapshotTime;
        }

        /**
         * Snapshot sequence number for a given run.
         */
        public int getSequenceNumber()
        {
            return mSequence;
        }

        /**
         * Whether the snapshot has an execution log.
         */
        public boolean hasExecutionLog()
        {
            // False both for a null log and for a log with no entries.
            return mLog != null && mLog.size() > 0;
        }

        /**
         * Return the execution log.
         */
        public Properties getExecutionLog()
        {
            // ExecutionLog is returned where Properties is declared, so it is a Properties
            // subtype. The stored object itself is returned.
            return mLog;
        }

        /**
         * Whether this snapshot was imported from a legacy format.
         */
        public abstract boolean wasImported();

        private final String mProgramName;
        private final long mStartTime;
        private final long mSnapshotTime;
        private final int mSequence;
        private final ExecutionLog mLog;
    }

    private final Container mContainer;
    private final String mTempDir;
    /**
     * Set by errorOnProcessing and never cleared.
     */
    private boolean mErrorOccurred;
    private final boolean mWasImported;
    /**
     * Set in the finally block of close, and read by finalize and wasClosed.
     */
    private boolean mClosed;
}
