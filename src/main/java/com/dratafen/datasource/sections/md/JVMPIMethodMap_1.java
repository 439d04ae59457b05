/*
 * Loads records of a u4 offset followed by a native-width method ID into the JVMPIMap hash map,
 * keyed by ID, and returns the offset stored for a method ID. Both overloads reject ID zero
 * through the base lookup, and the int form treats its argument as unsigned.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;

/** Map of JVMPI method IDs to ClassInfo_1 offset values. */
public class JVMPIMethodMap_1 extends JVMPIMap {
    public JVMPIMethodMap_1(ReadableSection readableSection, AbstractSectionFactory factory) throws SectionException {
        super(readableSection, DATA_START_OFFSET, USE_ID_SIZE);
        readableSection.toOffset(DATA_START_OFFSET);
        while(readableSection.remaining() > 0) {
            long offset = readableSection.getU4();
            long id = readableSection.getID();
            super.put(id, offset);
        }
    }
    protected String getKeyName() {
        return "JVMPI Method ID";
    }
    protected String getValueName() {
        return "ClassInfo_1 Offset";
    }
    public long getMethodOffset(long jvmpiID) {
        return super.lookup(jvmpiID);
    }
    public long getMethodOffset(int jvmpiID) {
        return super.lookup(jvmpiID);
    }
}
