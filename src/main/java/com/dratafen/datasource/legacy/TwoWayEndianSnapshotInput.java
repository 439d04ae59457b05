/*
 * Extends the big-endian snapshot input with a littleEndian flag. When the flag is set, each
 * multi-byte read is first done big-endian by the superclass and then passed through EndianUtil,
 * so one class serves both byte orders. The flag can change mid-stream, which is how the header
 * reader switches order after reading the magic word.
 */
package com.dratafen.datasource.legacy;

import java.io.IOException;
import java.io.InputStream;

public class TwoWayEndianSnapshotInput extends BigEndianSnapshotInput {
    private boolean littleEndian;

    public TwoWayEndianSnapshotInput(InputStream in, boolean littleEndian) {
        super(in);
        this.littleEndian = littleEndian;
    }

    /**
     * The byteLimit is handed to the superclass; section readers use it to bound reads to one
     * section.
     */
    public TwoWayEndianSnapshotInput(InputStream in, long byteLimit, boolean littleEndian) {
        super(in, byteLimit);
        this.littleEndian = littleEndian;
    }
    
    public short readShort() throws IOException {
        return littleEndian?
                EndianUtil.swap(super.readShort()):
                super.readShort();
    }

    /**
     * Uses swapUnsignedShort on the unsigned int value rather than swap on a short.
     */
    public int readUnsignedShort() throws IOException {
        return littleEndian?
                EndianUtil.swapUnsignedShort(super.readUnsignedShort()):
                super.readUnsignedShort();
    }

    public int readInt() throws IOException {
        return littleEndian?
                EndianUtil.swap(super.readInt()):
                super.readInt();
    }

    public long readLong() throws IOException {
        return littleEndian?
                EndianUtil.swap(super.readLong()):
                super.readLong();
    }

    public float readFloat() throws IOException {
        return littleEndian?
                EndianUtil.swap(super.readFloat()):
                super.readFloat();
    }

    public double readDouble() throws IOException {
        return littleEndian?
                EndianUtil.swap(super.readDouble()):
                super.readDouble();
    }
    
    public boolean isLittleEndian() {
        return littleEndian;
    }

    /**
     * Affects only later reads; values already returned are not reinterpreted.
     */
    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }
}
