package com.dratafen.datasource.container;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that reads some simple but common compound objects
 * used in snapshot data files.
 *
 * @see #readU2
 * @see #readU4
 * @see #readV8
 */
public class SnapshotInputStream extends DataInputStream
{
    public SnapshotInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Read an unsigned short.
     * @return Unsigned short from stream
     * @throws IOException if there is a stream problem
     */
    public int readU2() throws IOException
    {
        // The mask gives 0..65535 instead of a sign-extended short.
        return 0xFFFF & readShort();
    }

    /**
     * Read an unsigned int.
     * @return Unsigned int from stream
     * @throws IOException if there is a stream problem
     */
    public long readU4() throws IOException
    {
        // The mask gives 0..4294967295 instead of a sign-extended int.
        return 0xFFFFFFFFL & readInt();
    }

    /**
     * Read a variable length long.
     * @return Variable length long from stream
     * @throws IOException if there is a stream problem
     */
    public long readV8() throws IOException
    {
        // The first byte holds, from high to low bits: 3 bits of extra byte count minus one (1..8
        // extra bytes), 1 sign bit, and the top 4 value bits. That makes 2 to 9 bytes in total.
        // For example, 0x20 0x01 0x2C gives 2 extra bytes and the value 0x012C = 300.
        byte start = readByte();

        int length = (7 & (start >>> 5)) + 1;
        long value = (15 & start);

        while(length-- > 0)
        {
            value = (value << 8) | (0xFF & readByte());
        }

        final boolean negative = (start & (1 << 4)) != 0;

        if(negative)
        {
            if(value == 0)
            {
                // A negative zero encodes Long.MIN_VALUE, whose magnitude cannot be held as a
                // positive long.
                value = 0x8000000000000000L;
            }
            else
            {
                value = -value;
            }
        }

        return value;
    }
}
