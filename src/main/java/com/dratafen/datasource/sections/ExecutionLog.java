package com.dratafen.datasource.sections;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.SectionInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>This is an extension of a <code>java.util.Properties</code> object.
 * Unmodifiable instances of <code>ExecutionLog</code> are constructed via
 * <code>SectionInputStream</code>s. After all of the information is first
 * loaded via a stream, the executionlog will be unmutated. Mutation attempts
 * are unsupported and will throw a runtime exception.</p>
 *
 * @see com.dratafen.datasource.container.SectionInputStream
 * @see java.util.Properties
 */
public class ExecutionLog extends Properties {

    private static final String NAME = "ExecutionLog";
    private static final int VERSION = 1;

    /**
     * super.load is called because this class overrides load to throw. The stream is closed only
     * when loading succeeds.
     */
    public ExecutionLog(SectionInputStream in) throws SectionException {
        try {
            super.load(in);
            in.close();
        } catch(IOException ioe) {
            throw new SectionException("Unable to read execution log bytes.", ioe);
        }
    }

    public ExecutionLog(ReadableSection rs) throws SectionException {
        long longSize = rs.size();
        // Sizes above Integer.MAX_VALUE are rejected before any bytes are read.
        if(longSize > Integer.MAX_VALUE) throw new RuntimeException("Execution log is too large.");
        try {
            super.load(new SectionInputStream(rs));
        } catch(IOException ioe) {
            throw new SectionException("Unable to read execution log bytes.", ioe);
        }
    }

    /**
     * Builds an empty log, used when the container has no ExecutionLog section.
     */
    private ExecutionLog() {
    }

    /**
     * Unsupported -- execution logs are read-only.
     */
    public synchronized void load(InputStream is) {
        // Overridden so that a loaded log cannot be reloaded from outside.
        throw new RuntimeException("Unsupported operation.");
    }

    /**
     * Unsupported -- execution logs are read-only.
     */
    synchronized public Object setProperty(String key, String value) {
        // Overridden so that properties cannot be added or changed through this method.
        throw new RuntimeException("Execution log is read-only.");
    }

    /**
     * Never returns null: a missing section gives an empty log.
     */
    static ExecutionLog get(Container container) throws ContainerException, SectionException {
        if(container.containsSection(NAME, VERSION)) {
            return new ExecutionLog(container.getSectionInputStream(NAME, VERSION));
        } else {
            return new ExecutionLog();
        }
    }
}
