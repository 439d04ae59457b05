package com.dratafen.datasource.session.prof;

import com.dratafen.datasource.session.SnapshotSessionException;

/**
 * Type codes 1 to 5 are defined here. The factory also throws this class with -1 for legacy import
 * failures, which matches none of them.
 */
public class ProfSnapshotSessionException
        extends SnapshotSessionException {

    // prof specific SnapshotSessionExceptions
    /** when: in snapshot session open/init. what: unable to open snapshot container */
    public static final int CONTAINER_OPEN = 0x01;
    public static final int CONTAINER_SAVE = 0x02;
    public static final int CONTAINER_CLOSE = 0x03;
    /** when: after snapshot successfully opened, accessing data. what: error reading data */
    public static final int SECTION_ACCESS = 0x04;
    /**
     * Used when the execution log cannot be read. The session is forced closed before this is
     * thrown.
     */
    public static final int EXECUTION_LOG = 0x05;

    /**
     * Callers pass messages with {0} style placeholders, and params supplies the values in order.
     */
    public ProfSnapshotSessionException(int type, String message,
                                        Object[] params) {
        super(type, message, params);

    }

    public ProfSnapshotSessionException(int type, String message,
                                        Object[] params, Throwable rootCause) {
        super(type, message, params, rootCause);
    }
}
