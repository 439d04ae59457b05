/*
 * Loads a table of records, each a u4 offset followed by a native-width ID, into a hash map keyed
 * by that ID, and returns the offset stored for a class ID. The JVMPIMap base rejects key zero on
 * both insert and lookup.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;

/** Map of JVMPI class IDs to ClassInfo_1 offset values. */
public class JVMPIClassMap_1 extends JVMPIMap {
    public JVMPIClassMap_1(ReadableSection readableSection, AbstractSectionFactory factory) throws SectionException {
        // A value width of 4 bytes fits the u4 offsets read below, and the key width follows the
        // native ID size.
        super(readableSection, DATA_START_OFFSET, USE_ID_SIZE);
        readableSection.toOffset(DATA_START_OFFSET);
        while(readableSection.remaining() > 0) {
            long offset = readableSection.getU4();
            long id = readableSection.getID();
            super.put(id, offset);
        }
    }
    protected String getKeyName() {
        return "JVMPI Class ID";
    }
    protected String getValueName() {
        return "ClassInfo_1 Offset";
    }
    public long getClassOffset(long jvmpiID) {
        return super.lookup(jvmpiID);
    }
    public long getClassOffset(int jvmpiID) {
        return super.lookup(jvmpiID);
    }
}
