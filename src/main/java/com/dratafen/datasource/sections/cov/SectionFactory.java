/*
 * Opens a container as a Coverage snapshot and builds one from collected class data. The
 * constructor rejects other product ids, reads three request flags from the header and makes sure
 * a strings section exists for non-empty containers. build writes classes, their methods and
 * per-line condition and switch data into an in-memory coverage data section through the static
 * writers of CoverageData_1, collecting names into a deduplicated string table as it goes. The
 * string table is then committed, followed by the coverage data and the execution log. The records
 * must be written in the same order in which CoverageData_1.nextRecord infers their types.
 */
package com.dratafen.datasource.sections.cov;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.container.SectionOutputStream;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.datasource.session.cov.ConditionData;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.session.cov.SwitchData;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TObjectLongHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class SectionFactory extends AbstractSectionFactory {
    /**
     * Product flag bits in the container header, tested with checkProductFlag.
     */
    public static final long FLAG_LINE_DATA_REQUESTED = 1;

    public static final long FLAG_CONDITION_DATA_REQUESTED = 1 << 1;

    public static final long FLAG_ABSTRACT_METHODS_REQUESTED = 1 << 2;

    private final boolean mLineDataRequested;

    private final boolean mConditionDataRequested;

    private final boolean mAbstractMethodsRequested;

    public SectionFactory(Container container) throws SectionException {
        super(container);
        Header header = container.getHeader();
        int productID = header.getProductID();
        // product id 2 identifies a Coverage snapshot
        if (productID != 2) {
            throw new SectionException("File not recognized as a Coverage snapshot(" + productID + ").");
        }
        mLineDataRequested = header.checkProductFlag(FLAG_LINE_DATA_REQUESTED);
        mConditionDataRequested = header.checkProductFlag(FLAG_CONDITION_DATA_REQUESTED);
        mAbstractMethodsRequested = header.checkProductFlag(FLAG_ABSTRACT_METHODS_REQUESTED);
        // Strings_1 is required because coverage records refer to names only by offset.
        if (!emptyContainer()) guaranteeSection(Strings_1.class);
    }

    public void buildAll() {

    }

    public void buildAll(TaskUpdate task) {

    }

    protected void buildSection(Class sectionClass) throws SectionException {

    }

    public void removeGeneratedSections() {

    }

    /**
     * Returns this class's own package, which holds the section classes of this format.
     */
    protected String getBasePackage() {
        return getClass().getPackage().getName();
    }

    public boolean requestedLineData() {
        return mLineDataRequested;
    }

    public boolean requestedConditionData() {
        return mConditionDataRequested;
    }

    public boolean requestedAbstractMethods() {
        return mAbstractMethodsRequested;
    }

    /**
     * Builds the body of the strings section: each distinct string is appended once as its bytes
     * plus a zero terminator, and its offset is the buffer size just before the append.
     */
    private static final class StringMap {
        private TObjectLongHashMap mMap;

        private ByteArrayOutputStream mOutput;

        StringMap() {
            mMap = new TObjectLongHashMap();
            mOutput = new ByteArrayOutputStream();
            // offset 0 holds an empty string
            mOutput.write(0);
        }

        /**
         * Example: the first new string "Foo" gets offset 1 (after the leading zero) and fills
         * bytes 1 to 4, so the next new string gets offset 5; asking for "Foo" again returns 1 and
         * writes nothing. getBytes uses the platform default charset, so offsets count encoded
         * bytes, not characters.
         */
        public long getOffset(String value) {
            if (mMap.contains(value)) {
                return mMap.get(value);
            } else {
                long offset = mOutput.size();
                try {
                    mOutput.write(value.getBytes());
                    mOutput.write(0);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                mMap.put(value, offset);
                return offset;
            }
        }

        public long getLength() {
            try {
                mOutput.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return mOutput.size();
        }

        /**
         * Writes the whole buffer from the start of the section, so the section must have been
         * sized with getLength.
         */
        public void write(WritableSection s) {
            s.toOffset(0);
            s.putBytes(mOutput.toByteArray());
        }
    }

    /**
     * Writes one line record per line index, followed directly by that line's condition records
     * and then its switch records. conds[i] and switches[i] are the head of a chain for line i, or
     * null when the line has none.
     */
    private void writeLineData(DataOutputStream os, MethodData m) {
        ConditionData[] conds = null;
        if (m.hasConditions()) {
            conds = m.getConditions();
        }
        SwitchData[] switches = null;
        if (m.hasSwitches()) {
            switches = m.getSwitchData();
        }
        int numLines = m.getNumLines();
        for (int i = 0; i < numLines; i++) {
            ConditionData cd = (conds != null) ? conds[i] : null;
            SwitchData sd = (switches != null) ? switches[i] : null;
            // These flags must agree with the counts passed to writeLine, since the reader reads
            // counts only for flags that are set.
            byte lineFlags = 0;
            if (m.lineHasCode(i)) {
                lineFlags |= CoverageData_1.LINE_EXECUTABLE;
            }
            if (m.lineInCatchBlock(i)) {
                lineFlags |= CoverageData_1.LINE_CATCH_BLOCK;
            }
            if (cd != null) {
                lineFlags |= CoverageData_1.LINE_HAS_CONDITIONS;
            }
            if (sd != null) {
                lineFlags |= CoverageData_1.LINE_HAS_SWITCHES;
            }
            // The count is remaining() plus one for the head. It must equal the number of records
            // the loops below write, because the reader uses it to know how many condition or
            // switch records to read.
            CoverageData_1.writeLine(os, lineFlags, m.lineHit(i),
                    (cd == null) ? 0 : (conds[i].remaining() + 1),
                    (sd == null) ? 0 : (switches[i].remaining() + 1)
            );
            // write each condition on this line
            while (cd != null) {
                CoverageData_1.writeCondition(os, (byte) cd.getOpcode(), cd.wasTrueHit(), cd.wasFalseHit());
                cd = cd.next();
            }
            // write each switch on this line
            while (sd != null) {
                CoverageData_1.writeSwitch(os, sd.wasDefaultHit(), sd.getCaseValues(), sd.getCaseHits());
                sd = sd.next();
            }
        }
    }

    /**
     * A method's line records follow it only when the method has line data. levelOfDetail is
     * written as the collected byte, and the reader uses that byte to decide whether lines follow,
     * so the two must agree.
     */
    private void writeMethodData(DataOutputStream os, StringMap strings, MethodData[] methods) { for (int i = 0; i < methods.length; i++) {
        MethodData m = methods[i];
        CoverageData_1.writeMethod(os, m.getID(),
                strings.getOffset(m.getName()),
                strings.getOffset(m.getSig()),
                new byte[] {CoverageData_1.METHOD_BYTECODE_CHECKSUM, CoverageData_1.METHOD_LINE_CHECKSUM},
                new long[] {m.getMethodChecksum(), m.getLineChecksum()},
                m.getNumLines(),
                m.getStartLine(),
                (byte) m.levelOfDetail(),
                m.wasHit()
        );
        // if line data was collected for this method, write it out now
        if (m.hasLineData()) {
            writeLineData(os, m);
        }
    }
    }

    /**
     * Writes each class record with its method count and puts that class's methods right after it;
     * the reader uses the count to know how many of the following records are methods.
     */
    private void writeClassData(DataOutputStream os, StringMap strings, ClassData[] cds) { for (int i = 0; i < cds.length; i++) {
        ClassData c = cds[i];
        MethodData[] methods = c.getMethods();
        CoverageData_1.writeClass(os, c.getID(),
                strings.getOffset(c.getName()),
                strings.getOffset(c.getSrcFile()),
                methods.length
        );
        writeMethodData(os, strings, methods);
    }
    }

    /**
     * An OutputStream that only counts the bytes written to it and discards the data.
     */
    static class CountingOutputStream extends OutputStream {
        /**
         * Number of bytes written.
         */
        private int count;

        CountingOutputStream() {
            count = 0;
        }

        /**
         * Write one byte to the stream.
         */
        public void write(int b) throws IOException {
            count++;
        }

        /**
         * @return number of bytes written since creation.
         */
        public int getNumBytes() {
            return count;
        }
    }

    /**
     * Builds the string, coverage data and execution log sections from an array of classes with method/line data
     * and the execution log.
     *
     * @param cds    an array of Coverage ClassData objects
     * @param execLog the execution log properties
     * @throws ContainerException
     */
    public void build(ClassData[] cds, Properties execLog) throws ContainerException {
        // The coverage data is buffered in memory because its size must be known before the
        // container section is created.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);

        StringMap strings = new StringMap();

        CoverageData_1.writeSectionHeader(os);

        writeClassData(os, strings, cds);
        try {
            os.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The strings section can only be created now: string offsets are assigned while the class
        // data is written, so its length is known only afterwards.
        WritableSection wr = newContainerSection(Strings_1.class, strings.getLength());
        strings.write(wr);
        commitContainerSection(wr);

        wr = newContainerSection(CoverageData_1.class, bos.size());
        wr.putBytes(bos.toByteArray());
        commitContainerSection(wr);

        // The execution log is written as Properties text through a stream section; an IOException
        // is rethrown as ContainerException.
        SectionOutputStream sos = newSectionOutputStream(ExecutionLog_1.class);
        try {
            execLog.store(sos, null);
            commitContainerSection(sos);
        } catch (IOException e) {
            throw new ContainerException(e);
        }
    }

    /**
     * Header-only versions of the flag checks, usable without building a factory.
     */
    public static boolean requestedLineData(Header h) {
        return h.checkProductFlag(FLAG_LINE_DATA_REQUESTED);
    }

    public static boolean requestedConditionData(Header h) {
        return h.checkProductFlag(FLAG_CONDITION_DATA_REQUESTED);
    }

    public static boolean requestedAbstractMethods(Header h) {
        return h.checkProductFlag(FLAG_ABSTRACT_METHODS_REQUESTED);
    }
}
