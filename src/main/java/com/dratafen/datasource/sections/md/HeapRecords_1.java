/*
 * Reads the first record layout. Each root and array reader asserts false, so with assertions on
 * only object and EOF records parse. With assertions off, those readers skip the record's fields
 * without calling the listener. The dump methods print nothing beyond the header line from
 * dumpRecord.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;

import java.io.PrintStream;

public class HeapRecords_1 extends HeapRecordsImpl { 

    public HeapRecords_1(ReadableSection section, AbstractSectionFactory asf) {
        super(section, asf);
    }

    @Override
    protected void readHeapRootRecord() { 
        assert false: "Intermediate internal snapshot format";
        mRootKind = mSection.getByte();
        mSection.getV8();
    }

    @Override
    protected void readStackRootRecord() { 
        assert false: "Intermediate internal snapshot format";
        mRootKind = mSection.getByte();
        mSection.getV8();
        mSection.getU4();
    }

    @Override
    protected void readArrayRecord() { 
        assert false: "Intermediate internal snapshot format";
        mRootKind = 0; 
        mSection.getV8();
        mSection.getV8();
        mSection.getV8();
        mSection.getV8();
        // Setting the reference count lets nextRecord skip the array's entries.
        mRemainingRefs = mSection.getInt();
    }

    @Override
    protected void dumpHeapRoot(PrintStream out) {
    }

    @Override
    protected void dumpStackRoot(PrintStream out) {
    }

    @Override
    protected void dumpArrayRef(PrintStream out) {
    }

}
