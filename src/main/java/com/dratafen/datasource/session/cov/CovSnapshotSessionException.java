package com.dratafen.datasource.session.cov;

import com.dratafen.datasource.session.SnapshotSessionException;

/**
 * Indicates failure to read a coverage snapshot file. 
 * 
 */
public class CovSnapshotSessionException extends SnapshotSessionException
{
    /**
     * Exception while opening container
     */
    public static final int CONTAINER_OPEN = 1;

    /**
     * Exception while saving container
     */
    public static final int CONTAINER_SAVE = 2;

    /**
     * Exception while closing container
     */
    public static final int CONTAINER_CLOSE = 3;

    /**
     * Exception while accessing sections
     */
    public static final int SECTION_ACCESS = 4;

    /**
     * Exception while reading/writing execution log
     */
    public static final int EXECUTION_LOG = 5;

    /**
     * Exception during sanity checking.
     */
    public static final int SANITY_CHECK = 6;

    /**
     * Exception while fetching exeuction log data.
     */
    public static final int EXECUTION_LOG_DATA = 7;

    /**
     * Exception while reading console data.
     */
    public static final int READ_CONSOLE_DATA = 8;

    /**
     * Exception while writing console data.
     */
    public static final int WRITE_CONSOLE_DATA = 9;

    /**
     * Construct with Message
     * @param msg message
     * @param tokens array of tokens to be inserted into message
     */
    public CovSnapshotSessionException(int type, String msg, Object[] tokens)
    {
        // The type is passed through unchanged. It is one of the constants above, or -1, which the
        // factory uses for creation and import failures. Tokens fill the placeholders such as {0}
        // in msg.
        super(type, msg, tokens);
    }

    /**
     * Construct with message and RootCause
     * @param msg message
     * @param tokens array of tokens to be inserted into message
     * @param rootCause the root cause of this exception
     */
    public CovSnapshotSessionException(int type, String msg, Object[] tokens, Throwable rootCause)
    {
        // Same as above, with rootCause kept so callers can reach the underlying failure.
        super(type, msg, tokens, rootCause);
    }
}
