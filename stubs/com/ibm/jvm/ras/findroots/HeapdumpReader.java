/*
 * A small stand-in written for this project for IBM's findroots reader
 * (com.ibm.jvm.ras), which no registry serves. Only what
 * PortableHeapDumpGraphBuilder uses: it reads a portable heap dump (PHD)
 * file and calls the listener once per record.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.LongEnumeration;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Reads a portable heap dump. The constructor reads the header; parse() reads
 * the records up to the end of the dump. All values are big-endian.
 */
public class HeapdumpReader {
    private static final String MAGIC = "portable heap dump"; //$NON-NLS-1$

    private static final int FLAG_64BIT = 1;
    private static final int FLAG_ALL_HASHED = 2;
    private static final int FLAG_J9 = 4;

    private final DataInputStream mIn;
    private int mVersion;
    private boolean m64Bit;
    private boolean mJ9;
    private boolean mAllHashed;
    private int mShift;

    /** Address of the previous record; record addresses are gaps from it. */
    private long mLastAddress;

    /** Class addresses of recent objects, used by short object records. */
    private final long[] mClassCache = new long[4];
    private int mNextCacheSlot;

    /** One reusable enumeration for the references of the current record. */
    private final Refs mRefs = new Refs();

    public HeapdumpReader(String file) throws IOException {
        mIn = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            readHeader();
        } catch (IOException e) {
            mIn.close();
            throw e;
        }
    }

    private void readHeader() throws IOException {
        if (!MAGIC.equals(mIn.readUTF()))
            throw new IOException("Not a portable heap dump"); //$NON-NLS-1$
        mVersion = mIn.readInt();
        if (mVersion < 4 || mVersion > 6)
            throw new IOException("Unsupported portable heap dump version " + mVersion); //$NON-NLS-1$
        int flags = mIn.readInt();
        m64Bit = (flags & FLAG_64BIT) != 0;
        mAllHashed = (flags & FLAG_ALL_HASHED) != 0;
        mJ9 = (flags & FLAG_J9) != 0;
        mShift = (mVersion == 5 || mJ9) ? 2 : 3;

        if (mIn.readUnsignedByte() != 1)
            throw new IOException("Missing start of header"); //$NON-NLS-1$
        for (int tag = mIn.readUnsignedByte(); tag != 2; tag = mIn.readUnsignedByte()) {
            switch (tag) {
            case 1:     // totals
            case 3:     // randoms
                mIn.readInt();
                mIn.readInt();
                break;
            case 4:     // full version
                mIn.readUTF();
                break;
            default:
                throw new IOException("Unknown header tag " + tag); //$NON-NLS-1$
            }
        }
        if (mIn.readUnsignedByte() != 2)
            throw new IOException("Missing start of dump"); //$NON-NLS-1$
    }

    public boolean is64Bit() {
        return m64Bit;
    }

    /**
     * Reads every record up to the end of the dump, calling the listener for
     * each, then closes the file.
     */
    public void parse(PortableHeapDumpListener listener) throws IOException {
        try {
            for (;;) {
                int tag = mIn.readUnsignedByte();
                if ((tag & 0x80) != 0) {            // short object
                    long cls = mClassCache[(tag >> 5) & 3];
                    long address = nextAddress((tag >> 2) & 1);
                    int hash = readHash(false);
                    readRefs(address, (tag >> 3) & 3, tag & 3, false);
                    object(listener, address, cls, 0, hash);
                } else if ((tag & 0x40) != 0) {     // medium object
                    long address = nextAddress((tag >> 2) & 1);
                    long cls = cacheClass(readWord());
                    int hash = readHash(false);
                    readRefs(address, (tag >> 3) & 7, tag & 3, false);
                    object(listener, address, cls, 0, hash);
                } else if ((tag & 0x20) != 0) {     // primitive array
                    int size = tag & 3;
                    long address = nextAddress(size);
                    int length = (int) readUnsigned(size);
                    int hash = readHash(false);
                    if (mVersion >= 6)
                        mIn.readInt();              // instance size / 4
                    listener.primitiveArrayDump(address, (tag >> 2) & 7, length, 0, hash);
                } else {
                    switch (tag) {
                    case 3:                         // end of dump
                        return;
                    case 4: {                       // long object
                        int flags = mIn.readUnsignedByte();
                        long address = nextAddress(flags >> 6);
                        long cls = cacheClass(readWord());
                        int hash = readHash((flags & 2) != 0);
                        readRefs(address, mIn.readInt(), (flags >> 4) & 3, false);
                        object(listener, address, cls, flags, hash);
                        break;
                    }
                    case 5:                         // object array
                    case 8: {                       // object array with length
                        int flags = mIn.readUnsignedByte();
                        long address = nextAddress(flags >> 6);
                        long cls = readWord();
                        int hash = readHash((flags & 2) != 0);
                        int count = mIn.readInt();
                        readRefs(address, count, (flags >> 4) & 3, true);
                        int length = tag == 8 ? mIn.readInt() : count;
                        if (mVersion >= 6)
                            mIn.readInt();          // instance size / 4
                        listener.objectArrayDump(address, cls, flags, hash, mRefs, length);
                        break;
                    }
                    case 6: {                       // class
                        int flags = mIn.readUnsignedByte();
                        long address = nextAddress(flags >> 6);
                        int instanceSize = mIn.readInt();
                        int hash = readHash((flags & 8) != 0);
                        long superAddress = readWord();
                        String name = mIn.readUTF();
                        readRefs(address, mIn.readInt(), (flags >> 4) & 3, false);
                        listener.classDump(address, superAddress, name, instanceSize, flags, hash, mRefs);
                        break;
                    }
                    case 7: {                       // long primitive array
                        int flags = mIn.readUnsignedByte();
                        long address;
                        int length;
                        if ((flags & 0x10) != 0) {
                            address = nextAddress(m64Bit ? 3 : 2);
                            length = (int) readWord();
                        } else {
                            address = nextAddress(0);
                            length = mIn.readUnsignedByte();
                        }
                        int hash = readHash((flags & 2) != 0);
                        if (mVersion >= 6)
                            mIn.readInt();          // instance size / 4
                        listener.primitiveArrayDump(address, (flags >> 5) & 7, length, flags, hash);
                        break;
                    }
                    default:
                        throw new IOException("Unknown record tag " + tag); //$NON-NLS-1$
                    }
                }
            }
        } finally {
            mIn.close();
        }
    }

    private void object(PortableHeapDumpListener listener, long address,
            long cls, int flags, int hash) {
        if (mJ9)
            mRefs.dropFirstIf(cls);     // J9 lists the class as first reference
        listener.objectDump(address, cls, flags, hash, mRefs);
    }

    private long cacheClass(long cls) {
        mClassCache[mNextCacheSlot] = cls;
        mNextCacheSlot = (mNextCacheSlot + 1) & 3;
        return cls;
    }

    /** Reads a gap of the given size code and moves to the next address. */
    private long nextAddress(int sizeCode) throws IOException {
        mLastAddress = mask(mLastAddress + (readSigned(sizeCode) << mShift));
        return mLastAddress;
    }

    private void readRefs(long address, int count, int sizeCode,
            boolean reversed) throws IOException {
        if (count < 0)
            throw new IOException("Negative reference count"); //$NON-NLS-1$
        long[] values = mRefs.reset(count);
        for (int i = 0; i < count; i++) {
            values[reversed ? count - 1 - i : i] =
                    mask(address + (readSigned(sizeCode) << mShift));
        }
    }

    private int readHash(boolean recordHashed) throws IOException {
        if (mJ9 && mAllHashed)
            return mIn.readShort();
        return recordHashed ? mIn.readInt() : 0;
    }

    private long readWord() throws IOException {
        return m64Bit ? mIn.readLong() : mIn.readInt() & 0xffffffffL;
    }

    /** Size codes 0, 1, 2, 3 = byte, short, int, long. */
    private long readSigned(int sizeCode) throws IOException {
        switch (sizeCode) {
        case 0:
            return mIn.readByte();
        case 1:
            return mIn.readShort();
        case 2:
            return mIn.readInt();
        default:
            return mIn.readLong();
        }
    }

    private long readUnsigned(int sizeCode) throws IOException {
        switch (sizeCode) {
        case 0:
            return mIn.readUnsignedByte();
        case 1:
            return mIn.readUnsignedShort();
        case 2:
            return mIn.readInt() & 0xffffffffL;
        default:
            return mIn.readLong();
        }
    }

    private long mask(long address) {
        return m64Bit ? address : address & 0xffffffffL;
    }

    /** The references of one record. */
    private static final class Refs implements LongEnumeration {
        private long[] mValues = new long[16];
        private int mCount;
        private int mNext;

        long[] reset(int count) {
            if (count > mValues.length)
                mValues = new long[Math.max(count, mValues.length * 2)];
            mCount = count;
            mNext = 0;
            return mValues;
        }

        void dropFirstIf(long value) {
            if (mCount > 0 && mValues[0] == value)
                System.arraycopy(mValues, 1, mValues, 0, --mCount);
        }

        public boolean hasMoreElements() {
            return mNext < mCount;
        }

        public Long nextElement() {
            return Long.valueOf(nextLong());
        }

        public long nextLong() {
            if (mNext >= mCount)
                throw new NoSuchElementException();
            return mValues[mNext++];
        }

        public boolean hasNumberOfElements() {
            return true;
        }

        public int numberOfElements() {
            return mCount;
        }
    }
}
