/*
 * Loads pairs of a DrataFen ID and a JVMPI object ID into a hash map keyed by the JVMPI ID, and
 * answers which DrataFen ID an object has. The DrataFen width is 8 bytes when the factory reports
 * wide IDs and 4 otherwise, while the JVMPI width follows the section's native ID size, so the
 * constructor picks one of three read loops. add inserts further pairs after loading.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;

public class JVMPIObjectMap_1 extends JVMPIMap {
    public JVMPIObjectMap_1(ReadableSection readableSection, AbstractSectionFactory factory) throws SectionException {
        // The value width is the DrataFen width, and the key width resolves to the native ID size.
        super(readableSection, ((SectionFactory)factory).hasWideIDs() ? 8 : 4, USE_ID_SIZE);       
        /* DrataFen IDs are long when the factory has wide IDs, u4 otherwise;
         * JVMPI IDs follow the native ID size.
         */
        boolean useLongDrataFenIDs = ((SectionFactory)factory).hasWideIDs();
        readableSection.toOffset(DATA_START_OFFSET);
        // The XOR is true only when the two widths differ. getID reads only the native width, so
        // each ID is then read at its own explicit width.
        if(useLongDrataFenIDs ^ hasLongNativeIDs()) {
            // sizes differ: read each with its own width
            if(!useLongDrataFenIDs) {
                while(readableSection.remaining() > 0) {
                    long dratafenID = readableSection.getU4();
                    // In this branch DrataFen IDs are u4 and native JVMPI IDs are 8 bytes.
                    long jvmpiID = readableSection.getLong();
                    super.put(jvmpiID, dratafenID);
                }
            }
            else {                                
                while(readableSection.remaining() > 0) {
                    long dratafenID = readableSection.getLong();
                    long jvmpiID = readableSection.getU4();
                    super.put(jvmpiID, dratafenID);
                }                
            }
        }
        else {
            // same size: both are read as native IDs
            while(readableSection.remaining() > 0) {
                long dratafenID = readableSection.getID();
                long jvmpiID = readableSection.getID();
                super.put(jvmpiID, dratafenID);
            }
        }
    }
    protected String getKeyName() {
        return "JVMPI Object ID";
    }
    protected String getValueName() {
        return "DrataFen ID";
    }
    public void add(long jvmpiID, long dratafenID) {
        super.put(jvmpiID, dratafenID);
    }
    public long getDrataFenID(long jvmpiID) {
        return super.lookup(jvmpiID);
    }
    public long getDrataFenID(int jvmpiID) {
        return super.lookup(jvmpiID);
    }

}
