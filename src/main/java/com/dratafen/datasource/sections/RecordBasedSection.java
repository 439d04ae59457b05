package com.dratafen.datasource.sections;

import java.io.PrintStream;

/**
 * A section made of a sequence of records that can be walked and dumped one
 * record at a time (see <code>AbstractSectionFactory.dumpSectionRecords</code>).
 */
public abstract class RecordBasedSection {

    public abstract long getRecordCount();

    public abstract void toFirstRecord();

    public abstract boolean hasNextRecord();

    public abstract void nextRecord();

    public abstract void dumpRecord(PrintStream out);

    /**
     * Prints what precedes the records: by default the section's class and
     * its record count.
     */
    public void dumpPreamble(PrintStream out) {
        out.println(getClass().getName() + ": " + getRecordCount() + " records");
    }

    protected static String hexString(long l) {
        return SectionByteDumper.hexString(l);
    }

    protected static String hexString(int i) {
        return SectionByteDumper.hexString(i);
    }

    protected static String hexString(byte b) {
        return "0x" + SectionByteDumper.pad(Integer.toHexString(b & 0xff), 2);
    }
}
