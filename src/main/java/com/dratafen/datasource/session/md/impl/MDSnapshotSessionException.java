package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.SnapshotSessionException;

/** Exception thrown by the default <code>MDSnapshotSession</code> implementation.
 *  <p>
 *  There are three basic types of exceptions thrown by this implementation:
 *  <ul>
 *      <li>Exceptions thrown while opening a snapshot session while processing an existing container.</li>
 *      <li>Exceptions thrown while processing the base data when creating the initial session.</li>
 *      <li>Exceptions thrown while processing the advanced data (heap dumps, et al) after the initial session was created.</li>
 *  </ul>
 *  </p>
 *
 *  @see <code>SnapshotSessionException</code>
 */
public class MDSnapshotSessionException extends SnapshotSessionException {
    /** Something went wrong while opening or closing the container. */
    public final static int CONTAINER_OPEN = 5;
    /** Something went wrong while finishing up the container prior to closing it. */
    public final static int CONTAINER_SAVE = 10;
    /** Something went wrong while closing up the container. */
    public final static int CONTAINER_CLOSE = 15;
    /** Something went wrong compressing the container's files. */
    public final static int CONTAINER_COMPRESS = 20;
    /** Something went wrong decompressing the container's files. */
    public final static int CONTAINER_DECOMPRESS = 25;

    /** Something went wrong while processing the base data when creating the initial session. */
    public final static int BASIC_SESSION_DATA = 30;
    /** Something went wrong while processing the heap data when creating the initial session. */
    public final static int HEAP_SESSION_DATA = 35;
    /** Something went wrong while processing the trace data when creating the initial session. */
    public final static int TRACE_SESSION_DATA = 40;
    /** Something went wrong while processing the use case data when creating the initial session. */
    public final static int USECASE_SESSION_DATA = 45;
    /** Something went wrong while processing the GM data when creating the initial session. */
    public final static int GM_SESSION_DATA = 50;

    /** Something went wrong while processing the filtering data after the initial session was created. */
    public final static int FILTERING_DATA = 55;
    /** Something went wrong while processing the execution log data after the initial session was created. */
    public final static int EXECUTION_LOG_DATA = 60;
    /** Something went wrong while processing the console output data after the initial session was created. */
    public final static int READ_CONSOLE_DATA = 65;
    /** Something went wrong while writing the console output data after the initial session was created. */
    public final static int WRITE_CONSOLE_DATA = 70;

    /** The snapshot container seems to be corrupted. */
    public final static int SANITY_CHECK = 100;

    /**
     *  Constructor.
     *
     *  @param id The ID of the exception being thrown.
     *  @param msgPatt The message pattern associated with the exception.
     *  @param args The arguments to use with the message pattern to create a messsage string.
     */
    public MDSnapshotSessionException(int id, String msgPatt, Object[] args) {
        // The id is not checked against the constants. In this class, codes 5 to 25 cover the
        // container, 30 to 50 cover building the initial session, 55 to 70 cover later processing,
        // and 100 marks a failed sanity check.
        this(id, msgPatt, args, null);
    }

    /**
     *  Constructor.
     *
     *  @param id The ID of the exception being thrown.
     *  @param msgPatt The message pattern associated with the exception.
     *  @param args The arguments to use with the message pattern to create a messsage string.
     *  @param t The throwable which caused this exception (may be <code>null</code>).
     */
    public MDSnapshotSessionException(int id, String msgPatt, Object[] args, Throwable t) {
        // The pattern and args go unchanged to the superclass. The callers in this package use
        // {0}-style placeholders with one arg per index; for example, "Unable to open {0}: {1}"
        // takes two args.
        super(id, msgPatt, args, t);
    }
}
