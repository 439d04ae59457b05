/*
 * Passes a type code, a message pattern and its arguments, with an optional cause, to the session
 * exception superclass.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.SnapshotSessionException;

/**
 * Exception to be thrown by methods in {@link PerfSnapshotSession} service layer
 */
public class PerfSnapshotSessionException extends SnapshotSessionException
{
    /**
     * Type codes run from 1 to 5, but the factory in this package passes -1 for its import
     * failures, which matches none of them.
     */
    public static final int CONTAINER_OPEN = 1;
    public static final int CONTAINER_SAVE = 2;
    public static final int CONTAINER_CLOSE = 3;
    public static final int SECTION_ACCESS = 4;
    public static final int EXECUTION_LOG = 5;

    public PerfSnapshotSessionException(int type, String pattern, Object[] arguments)
    {
        super(type, pattern, arguments);
    }

    public PerfSnapshotSessionException(int type, String pattern, Object[] arguments, Throwable rootCause)
    {
        super(type, pattern, arguments, rootCause);
    }
}
