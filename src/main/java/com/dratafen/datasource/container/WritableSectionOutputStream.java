/*
 * Adapts a WritableSection to OutputStream; each write forwards straight to the section's putBytes
 * or putByte with no buffering.
 */
package com.dratafen.datasource.container;

import java.io.IOException;
import java.io.OutputStream;

public class WritableSectionOutputStream extends OutputStream
{
    private WritableSection section;

    public WritableSectionOutputStream( WritableSection section )
    {
        this.section = section;
    }

    public void write( byte[] b, int off, int len ) 
        throws IOException
    {
        // Rejects negative offsets or lengths and ranges that run past the end of the array before
        // anything is passed to the section.
        if ( (len < 0) || (off < 0) || (off+len) > b.length ) {
            throw new IndexOutOfBoundsException();
        }

        section.putBytes( b, off, len );
    }

    public void write( byte[] b ) 
        throws IOException
    {
        write( b, 0, b.length );
    }

    public void write( int b ) 
        throws IOException
    {
        // Only the low 8 bits of b are kept, as OutputStream.write(int) requires.
        section.putByte( (byte) b );
    }
}
