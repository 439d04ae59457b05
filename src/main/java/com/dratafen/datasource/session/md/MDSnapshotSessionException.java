/*
 * Snapshot session exception that passes a numeric type code, a description, format arguments and
 * an optional cause straight to the base class.
 */
package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.SnapshotSessionException;

public class MDSnapshotSessionException extends SnapshotSessionException {

    /**
     * Type codes step by five inside each group with gaps left between groups, and SANITY_CHECK
     * stands apart at 100.
     */
    public static final int CONTAINER_OPEN = 5;
    public static final int CONTAINER_SAVE = 10;
    public static final int CONTAINER_CLOSE = 15;

    public static final int CONTAINER_COMPRESS = 20;
    public static final int CONTAINER_DECOMPRESS = 25;

    public static final int BASIC_SESSION_DATA = 30;
    public static final int HEAP_SESSION_DATA = 35;

    public static final int TRACE_SESSION_DATA = 40;
    public static final int USECASE_SESSION_DATA = 45;
    public static final int GM_SESSION_DATA = 50;


    public static final int FILTERING_DATA = 55;

    public static final int EXECUTION_LOG_DATA = 60;
    public static final int READ_CONSOLE_DATA = 65;
    public static final int WRITE_CONSOLE_DATA = 70;

    public static final int SANITY_CHECK = 100;

    /**
     * Package-private, so only this package can create it. This form hands the base constructor a
     * null cause.
     */
    MDSnapshotSessionException(int type, String desc, Object[] args) {
        this(type, desc, args, null);
    }

    MDSnapshotSessionException(int type, String desc, Object[] args, Throwable cause) {
        super(type, desc, args, cause);
    }

}
