package com.dratafen.datasource.session;

import java.util.Properties;

/**
 * A session provides access to the data in a snapshot.
 */
public interface SnapshotSession
{
    /**
     * These are header-level facts shared by all products. SnapshotSessionFactory.getSnapshotInfo
     * closes the session before returning this object, so the values must stay readable
     * afterwards; SnapshotSessionImpl.Info does this by copying the header fields when it is
     * constructed. getExecutionLog may return null, and hasExecutionLog also returns false for an
     * empty log.
     */
    interface SnapshotInfo
    {
        /**Program name from snapshot file header.*/
        String getProgramName();

        /**Program start time (that generated this snapshot) from snapshot file header.*/
        long getProgramStartTime();

        /**Snapshot time from header.*/
        long getSnapshotTime();

        /**Snapshot sequence number for a given run.*/
        int getSequenceNumber();

        /**Whether the snapshot has an execution log.*/
        boolean hasExecutionLog();

        /**Return the execution log.*/
        Properties getExecutionLog();

        /**Whether this snapshot was imported from a legacy format.*/
        boolean wasImported();
    }


    /**
     * Perform an internal consistency check. This method should verify that all information within the session is
     * self-consistent.
     */
    void sanityCheck() throws SnapshotSessionException;

    /**Whether this snapshot was imported from a legacy format.*/
    boolean wasImported() throws SnapshotSessionException;

    /**Access session information only, info shared across all snapshot formats*/
    SnapshotInfo getSnapshotInfo();

    /**Get the execution log, with data about the platform that ran the profile.*/
    Properties getExecutionLog() throws SnapshotSessionException;


    /**
     * Return the content for the console section, or null if none exists. The return value is a complete copy; a filter
     * SnapshotSession can freely change it without the unfortunate results.
     */
    byte[] getConsoleSection() throws SnapshotSessionException;

    /**
     * Set the content for the console section, replacing any pre-existing values. The input value is copied to a
     * session-owned location; the caller may change it freely after invoking this method.
     */
    void setConsoleSection(byte[] value) throws SnapshotSessionException;

    /**
     * Save a snapshot as a file with a new name. The name name is assigned to the newly generated snapshot.
     * setConsoleSection() should be called before saving to ensure a desired value
     */
    void saveAs(String fileName) throws SnapshotSessionException;

    /**
     * Explicitly close the container and release all resources. The session is no longer usable after this method is
     * called. The session should not be written after invoking this method. This method does not attempt to cleanly
     * resolve pending I/O operations.
     */
    void close() throws SnapshotSessionException;

    /**
     * Like close, but the container keeps its current compression state.
     */
    void closeAsIs() throws SnapshotSessionException;
}
