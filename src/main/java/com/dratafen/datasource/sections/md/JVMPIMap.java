/*
 * Serves as the base for sections that map JVMPI IDs to values. The constructor reads the ID-size
 * header, checks that the remaining bytes form whole key/value records, and builds an empty hash
 * map of compact arrays sized for them. Subclasses then read their records and fill the map
 * through put, and answer queries through lookup. Iteration for dumping runs through
 * toFirstRecord, hasNextRecord, dumpRecord and nextRecord.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.util.compactcollections.CompactLongArray;
import com.dratafen.datasource.util.compactcollections.JPLongLongHashMap;
import com.dratafen.datasource.util.compactcollections.JPLongLongIterator;
import gnu.trove.PrimeFinder;

import java.io.PrintStream;

abstract class JVMPIMap extends RecordBasedSection {
    private JPLongLongHashMap mMap;
    private int mIndex;
    private JPLongLongIterator mIter;
    private int mNativeIDSize;
    protected static final int DATA_START_OFFSET = 4;
    /* Passing this indicates that the size parameter
     * should be set to mNativeIDSize.
     */
    protected static final int USE_ID_SIZE = -1;
    public int getIDSize() { return mNativeIDSize; }
    /**
     * valueSize and keySize are byte widths. A value of zero or less, such as USE_ID_SIZE, means
     * the section's native ID size.
     */
    protected JVMPIMap(ReadableSection section, int valueSize, int keySize) throws SectionException {
        // Offset 0 holds an int ID size of 4 or 8, which also sets how wide getID reads.
        section.toOffset(0);
        mNativeIDSize = section.getInt();
        if(mNativeIDSize == 8) {
            section.setLongIDSize();
        }
        else if(mNativeIDSize == 4) {
            section.setU4IDSize();
        }
        else {
            throw new RuntimeException("Invalid ID Size.");
        }
        keySize = keySize > 0 ? keySize : mNativeIDSize;
        valueSize = valueSize > 0 ? valueSize: mNativeIDSize;
        // After the 4-byte header, the remaining bytes divide into fixed records: with 8-byte keys
        // and 4-byte values, 1200 bytes give 100 records.
        long numRecords = section.remaining() / (keySize + valueSize);
        if(numRecords > Integer.MAX_VALUE) {
            throw new SectionException("Too many records: " +  numRecords);
        }
        // A leftover partial record is rejected, so subclasses can loop until remaining reaches 0.
        if(section.remaining() % (keySize + valueSize) != 0) {
            throw new SectionException("Invalid map size (key/value of size " + keySize + "/" + valueSize + "): " + section.remaining());
        }
        /* Size the tables for a load factor of 0.75. */
        int loadSize = PrimeFinder.nextPrime((int)(numRecords*4 / 3));
        // Capacity comes from PrimeFinder.nextPrime applied to four thirds of the record count
        // (133 for 100 records). Keys and values are stored in keySize*8 and valueSize*8 bits.
        CompactLongArray keys =new CompactLongArray(loadSize, keySize * 8, 0);
        CompactLongArray values = new CompactLongArray(loadSize, valueSize * 8, 0);
        mMap = new JPLongLongHashMap(keys, values);
    }
    protected boolean hasLongNativeIDs() { return (mNativeIDSize == 8); }
    public long getRecordCount() { return mMap.size(); }
    /**
     * Must be called before hasNextRecord or dumpRecord, which use the iterator it creates. mIndex
     * only numbers the printed lines.
     */
    public void toFirstRecord() { mIndex=0;mIter = mMap.iterator(); }
    public boolean hasNextRecord() { return mIter.hasNext(); }
    public void nextRecord() { ++mIndex;mIter.advance(); }
    public void dumpPreamble(PrintStream out) {
        out.println("Map dump: " + getClass().getName());
    }
    public void dumpRecord(PrintStream out) {
        out.println("[" + mIndex + "] " + getKeyName() + ": " + hexString(mIter.key()) + "/" + mIter.key());
        out.println("[" + mIndex + "]" + getValueName() + ": " + hexString(mIter.value()) + "/" + mIter.value());
    }
    /* Descriptive names for presentation. */
    protected abstract String getKeyName();
    protected abstract String getValueName();

    protected void put(long key, long value) {
        /* Zero is not a valid key. */
        if(key == 0) throw new RuntimeException("Invalid key/value pair - zero associated with value " + value);
        mMap.put(key, value);
    }
    protected void put(int key, long value) {
        /* Zero is not a valid key. */
        if(key == 0) throw new RuntimeException("Invalid key/value pair - zero associated with value " + value);
        // The int key is widened as unsigned, so -1 becomes 4294967295 rather than -1L.
        mMap.put(0xffffffffL & key, value);
    }
    protected void put(long key, int value) {
        /* Zero is not a valid key. */
        if(key == 0) throw new RuntimeException("Invalid key/value pair - zero associated with value " + value);
        mMap.put(key, 0xffffffffL & value);
    }
    protected void put(int key, int value) {
        /* Zero is not a valid key. */
        if(key == 0) throw new RuntimeException("Invalid key/value pair - zero associated with value " + value);
        mMap.put(0xffffffffL & key, 0xffffffffL & value);
    }
    protected long lookup(long key) {
        /* Zero is not a valid key. */
        if(key == 0) throw new RuntimeException("Unable to lookup key zero");
        return mMap.get(key);
    }
    protected long lookup(int key) {
        /* Zero is not a valid key. */
        if(key == 0) throw new RuntimeException("Unable to lookup key zero");
        // The key is masked the same way as in the int put, so an int key finds an entry stored
        // under its unsigned long value.
        return mMap.get(0xffffffffL & key);
    }

}
