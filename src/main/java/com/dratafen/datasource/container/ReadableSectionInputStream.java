package com.dratafen.datasource.container;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that accesses the contents of a <code>ReadableSection</code>.
 * Simply supply a <code>ReadableSection</code> and then use the <code>InputStream</code> methods
 * as you would normally.
 * <p>
 * This stream is NOT thread-safe.
 *
 */
public class ReadableSectionInputStream extends InputStream {
    // The underlying Section that is being read from.
    private ReadableSection section;

    /**
     * Creates an <code>InputStream</code> that reads from the given <code>ReadableSection</code>.
     *
     * @param section <code>ReadableSection</code> to read from.
     */
    public ReadableSectionInputStream(ReadableSection section) {
        init(section);
    }

    /**
     * Creates an <code>InputStream</code> that reads from to the given <code>ReadableSection</code>
     * at the given offset.
     *
     * @param section <code>ReadableSection</code> to read from.
     * @param offset  the offset to start reading from.
     */
    public ReadableSectionInputStream(ReadableSection section,
                                      long offset) {
        // Moves the shared section's cursor. The stream always reads from that cursor, so anything
        // else moving it changes what this stream reads.
        section.toOffset(offset);
        init(section);
    }

    /**
     * Reads a range of bytes into the given <code>byte[]</code> within the used
     * <code>Section</code>.
     *
     * @param b   <code>byte[]</code> to write into.
     * @param off index to start writing bytes into.
     * @param len number of bytes to read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        // Returns -1 only at the end. A zero-length request with data left returns 0.
        if (section.remaining() == 0) {
            return -1;
        }
        // Clamps to what is left in the section. The cast cannot overflow, because remaining is
        // below len here.
        if (len > section.remaining()) {
            len = (int) section.remaining();
        }
        section.getBytes(b, off, len);
        return len;
    }

    /**
     * Reads bytes into the entire <code>byte[]</code> within the used <code>Section</code>.
     *
     * @param b <code>byte[]</code> to write into.
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads a single byte from the <code>Section</code>, at the current position.
     * Returns -1 if end of <code>Section</code> is reached.
     */
    public int read() throws IOException {
        if (section.remaining() == 0) {
            return -1;
        }
        // The mask maps a signed byte to 0..255 so -1 stays reserved for end of stream; byte -1
        // becomes 255.
        return section.getByte() & 0xFF;
    }

    /**
     * Initialization method for this class.  Must be private.
     */
    private void init(ReadableSection section) {
        this.section = section;
    }

}
