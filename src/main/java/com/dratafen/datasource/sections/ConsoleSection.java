/*
 * Stores a console log in a container as one section, laid out as an int length followed by that
 * many bytes. setConsoleSection writes the section and replaces any existing copy.
 * getConsoleSection returns null when the section is absent; otherwise the factory builds it
 * through its reflective getSection. The section presents itself as record-based with zero
 * records, so a record dump prints only the preamble, which is the whole log text.
 */
package com.dratafen.datasource.sections;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public abstract class ConsoleSection extends RecordBasedSection {

    private static final String NAME = "ConsoleSection";
    private static final int VERSION = 1;

    private final ReadableSection mSection;

    protected ConsoleSection(ReadableSection rs) {
        mSection = rs;
    }

    /**
     * Reads the layout setConsoleSection writes: an int length, then that many single bytes. For
     * example, 5 bytes of content occupy 9 bytes in total.
     */
    public final byte[] getBytes() {
        int length = mSection.getInt();
        ByteArrayOutputStream os = new ByteArrayOutputStream(length);
        for(int i = 0; i < length; i++) {
            os.write(mSection.getByte());
        }
        return os.toByteArray();
    }

    /**
     * Returns the console section. If the section is not present, returns
     * <code>null</code>.
     */
    static ConsoleSection getConsoleSection(Container container, AbstractSectionFactory asf) throws SectionException {
        ConsoleSection cs = null;
        if(container.containsSection(NAME, VERSION)) {
            cs =  (ConsoleSection) asf.getSection(asf.getClassForSection(NAME, VERSION));
        }
        return cs;
    }

    /**
     * Sets the console log.
     *
     * @param content the byte representation of the console log to store with
     *  the container.
     * @throws ContainerException if the section cannot be written to the
     *  container.
     */
    static void setConsoleSection(Container container, byte[] content) throws ContainerException {
        // Any existing copy is removed first, so the new content replaces it.
        if(container.containsSection(NAME, VERSION))
            container.removeSection(NAME, VERSION);
        // Allocates the content length plus 4 bytes for the int length prefix.
        WritableSection out = container.createSection(NAME, VERSION, content.length + 4);
        out.putInt(content.length);
        out.putBytes(content);
        container.commitSection(out);
    }

    /**
     * Reports zero records, so the factory's dump loops stop at once and print nothing after the
     * preamble.
     */
    public long getRecordCount() {
        return 0;
    }

    public void toFirstRecord() {
    }

    public boolean hasNextRecord() {
        return false;
    }

    public void nextRecord() {
    }

    public void dumpRecord(PrintStream out) {
    }

    public void dumpPreamble(PrintStream out) {
        out.print(new String(getBytes()));
    }
}
