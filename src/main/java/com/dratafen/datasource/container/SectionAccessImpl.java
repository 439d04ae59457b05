/*
 * Opens a snapshot container by copying its header and its body, inflated when the header says it
 * is compressed, into a temporary file, then serves reads and edits of named, versioned sections
 * from that copy through a paged view. The copy holds the header, then section data, then a table
 * of 60-byte section headers, then the 16 bytes that createSection reserves after the table. The
 * constructor validates that table against the footer's offsets and checksum. Create, commit and
 * remove operations rewrite the table and footer after each change, and close writes the footer
 * back and deletes the copy. Every method shares the paged file's current position, so each write
 * first positions it with toOffset.
 */
package com.dratafen.datasource.container;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

/**
 *  This supports values as large as 32 bit positive integer.
 *
 */
public class SectionAccessImpl
    implements ContainerConstants, SectionAccess
{
    /**
     * All data is stored within this file.
     */
    private File mFile;
    /**
     * Opened read-write on the temporary copy, because headers and footer are written back in
     * place; all later I/O goes through mPagedFile, which wraps it.
     */
    private RandomAccessFile mRAF;
    private PagedFile mPagedFile;
    private Header mHeader;
    /**
     * In-memory list of SectionHeader objects in table order; every table rewrite on disk is
     * produced from this list, so it must stay in step with the file.
     */
    private ArrayList mSectionHeaders;

    private Footer mFooter;
    /**
     * Set by removeSection so that wasModified reports a change even when no remaining header was
     * committed.
     */
    private boolean mRemoved;

    /**
     * Each stage that fails closes whatever it opened and deletes the temporary copy before
     * rethrowing, so a failed open leaves no open handle on it; a truncated input gets its own
     * error code 5 and message.
     */
    SectionAccessImpl( File file, String tempDir )
        throws ContainerException
    {
        try {
            mFile = setupPagedFile( file, tempDir );
        }
        catch( EOFException eofe ) {
            // mFile is assigned only when setupPagedFile returns, so it is still null here, and
            // the temporary file created inside is left to its deleteOnExit registration.
            if ( mFile != null ) {
                mFile.delete();
            }

            String msg = "Unable to open snapshot \"{0}\" " +
                " - if copied from elsewhere, the file may have been " +
                "truncated ({1}).";
            Object[] args = new Object[] { file.getName(), eofe.getMessage() };
            throw new ContainerException( 5, msg, args, eofe );
        }
        catch( IOException ioe ) {
            if ( mFile != null ) {
                mFile.delete();
            }

            throw new ContainerException( ioe );
        }

        try {
            mRAF = new RandomAccessFile( mFile, "rw" );
        }
        catch( FileNotFoundException fnfe ) {
            if ( mRAF != null ) {
                try { mRAF.close(); } catch ( IOException ignore ) { }
            }
            if ( mFile != null ) {
                mFile.delete();
            }

            throw new ContainerException( fnfe );
        }
            
        try {
            mPagedFile = new PagedFile( mRAF );
            mFooter = new Footer( mPagedFile );

            // readSectionHeaders throws ContainerException for a bad table offset, size or
            // checksum; that case is caught below so the copy is still cleaned up.
            readSectionHeaders();
        }
        catch( IOException ioe ) {
            if ( mPagedFile != null ) {
                try { mPagedFile.close(); } catch ( IOException ignore ) { }
            }
            if ( mRAF != null ) {
                try { mRAF.close(); } catch ( IOException ignore ) { }
            }
            if ( mFile != null ) {
                mFile.delete();
            }

            throw new ContainerException( ioe );
        }
        catch( ContainerException ce ) {
            if ( mPagedFile != null ) {
                try { mPagedFile.close(); } catch ( IOException ignore ) { }
            }
            if ( mRAF != null ) {
                try { mRAF.close(); } catch ( IOException ignore ) { }
            }
            if ( mFile != null ) {
                mFile.delete();
            }

            throw ce;
        }
    }

    /**
     * Returns the temporary copy, whose header has the compressed flag cleared and whose remaining
     * bytes are the plain body; mHeader is set here as a side effect.
     */
    private File setupPagedFile( File file, String tempDir )
        throws ContainerException, IOException
    {
        // Unpack the snapshot into a temporary file.
        FileInputStream fis = null;
        FileOutputStream fos = null;

        File tmpFile = File.createTempFile( "jpsnap", ".tmp",
                                            tempDir == null ? null 
                                                            : new File(tempDir) );
        // Backstop so the copy is removed at JVM exit even if close is never reached.
        tmpFile.deleteOnExit();

        InputStream in = null;

        try {
            // Read in header, write to new file, and unzip the remainder.
            fis = new FileInputStream( file );

            mHeader = new Header( fis );

            // A fresh stream is skipped past exactly getSize() bytes, so the body copy starts
            // right after the header however far Header's constructor read the first stream.
            fis = new FileInputStream( file );
            fis.skip( mHeader.getSize() );

            fos = new FileOutputStream( tmpFile );

            boolean compressed = mHeader.isFileCompressed();
            // The flag is cleared before the header is written so that the copy's header describes
            // the uncompressed bytes that follow it.
            mHeader.setFileCompressed( false );
                
            mHeader.write( fos );

            in = compressed ? new InflaterInputStream( fis )
                            : new BufferedInputStream( fis );
                        
            byte[] buffer = new byte[65536];

            // Copies in 64 KB chunks until read returns -1; a truncated compressed body surfaces
            // here as EOFException, which the constructor reports as a truncated snapshot.
            for ( int i = in.read( buffer );  i != -1;  i = in.read(buffer) ) {
                fos.write( buffer, 0, i );
            }

            return tmpFile;
        }
        finally {
            if ( fos != null ) {
                fos.close();
            }
            // Closing the wrapper also closes the FileInputStream it wraps; fis is closed directly
            // only when no wrapper was built.
            if ( in != null ) {
                in.close();
            }
            else if ( fis != null ) {
                fis.close();
            }
        }
    }

    /**
     * Rebuilds mSectionHeaders from the table that lies between the footer's section-headers
     * offset and its footer offset.
     */
    private void readSectionHeaders()
        throws ContainerException
    {
        mSectionHeaders = new ArrayList();

        long length = mFooter.getFooterOffset() - mFooter.getSectionHeadersOffset();

        // The table length must be non-negative, small enough for one byte array, and a whole
        // number of 60-byte entries; for example, offsets 1000 and 1180 give 180, which is three
        // headers.
        if ( length < 0  
             ||  length >= Integer.MAX_VALUE 
             ||  (length % 60) != 0 ) {
            throw new ContainerException(40,
                                         "Invalid section header offset {0} specified in footer.",
                                         new Object[] { new Long(mFooter.getSectionHeadersOffset()) } );
        }

        long addr = mFooter.getSectionHeadersOffset();

        // Check the section headers against the footer's checksum.
        if ( length > 0 ) {
            byte[] buffer = new byte[ (int) length ];

            mPagedFile.toOffset( addr );
            mPagedFile.get( buffer );
            // The whole table is read as one block and checked against the footer's checksum
            // before any entry is parsed; an empty table is not checked.
            if ( ContainerUtils.checksum( buffer )
                 !=  mFooter.getSectionsHeaderChecksum() ) {
                throw new ContainerException( 35,
                                              "Footer checksum failed - snapshot cannot be read.",
                                              new Object[0] );
            }
        }

        addr = mFooter.getSectionHeadersOffset();

        // One SectionHeader is read every 60 bytes; in the 1000 to 1180 example these are at 1000,
        // 1060 and 1120.
        while ( addr < mFooter.getFooterOffset() ) {
            SectionHeader sh = new SectionHeader( mPagedFile, addr );
            mSectionHeaders.add( sh );

            addr += 60;
        }

        // The number of headers read must match the header area length.
        if ( (int) (
                length / 60) != mSectionHeaders.size() ) {
            throw new ContainerException( 25,
                                          "Unable to read snapshot - invalid length for section headers: {0}",
                                          new Object[] { new Long(length) } );
        }
    }

    /**
     * Writes the footer back, closes the paged file and its RandomAccessFile, then deletes the
     * copy; the object cannot be used afterwards because its fields are nulled.
     */
    void close()
        throws IOException
    {
        // Called before the footer is written, so the footer written at its offset below reflects
        // this call.
        mFooter.deleteSectionHeaders();  

        mPagedFile.toOffset( mFooter.getFooterOffset() );
        mFooter.write( mPagedFile );

        mPagedFile.close();
        mPagedFile = null;
        mRAF.close();
        mRAF = null;

        if ( !mFile.delete() ) {
            // Retry once after a collection, otherwise delete on exit.
            System.gc();
            try { Thread.sleep( 100 ); } catch ( InterruptedException ignored ) { }

            // If the second attempt also fails, deletion is deferred to JVM exit rather than
            // reported as an error.
            if ( !mFile.delete() ) {
                mFile.deleteOnExit();
            }
        }
        mFile = null;

        mSectionHeaders = null;
        mFooter = null;
    }

    /* package */ boolean wasModified()
    {
        // A removal counts as a change even if no remaining section reports wasCommitted.
        if ( mRemoved ) {
            return true;
        }

        SectionHeader[] ch = getSectionHeaders();
        for ( int i = 0 ; i < ch.length ; i++ ) {
            if ( ch[i].wasCommitted() ) {
                return true;
            }
        }
        return false;
    }

    /* package */ File getFile()
    {
        return mFile;
    }

    /* package */ void flush()
    {
        mPagedFile.flush();
    }

    /** Obtain the header */
    public Header getHeader()
    {
        return mHeader;
    }

    /**
     * The header is written through the paged file at once, so the flag change reaches the copy
     * without waiting for close.
     */
    public void setProductFlag( long productFlagValue )
        throws ContainerException
    {
        mHeader.setProductFlag( productFlagValue );
        try {
            mHeader.write( mPagedFile );
        }
        catch( IOException ioe ) {
            throw new ContainerException( ioe );
        }
    }

    public void clearProductFlag( long productFlagValue )
        throws ContainerException
    {
        mHeader.clearProductFlag( productFlagValue );
        try {
            mHeader.write( mPagedFile );
        }
        catch( IOException ioe ) {
            throw new ContainerException( ioe );
        }
    }

    /**
     * Replace the current header information with the provided header.
     * <p>
     * Note that the header size has to match the previous header.
     * 
     */
    private void updateHeader( Header header )
        throws ContainerException
    {
        // Section data begins right after the header, so a header of a different size would
        // overwrite section bytes or leave a gap; the size check refuses it.
        if ( header.getSize() != mHeader.getSize() ) {
            throw new IllegalArgumentException( "Header size does not match" );
        }

        mHeader = header;
        try {
            mHeader.write( mPagedFile );
        }
        catch( IOException ioe ) {
            throw new ContainerException( ioe );
        }
    }

    public SectionHeader[] getSectionHeaders()
    {
        // Returns a new array, so later additions or removals in the list do not show up in an
        // array already handed out.
        return (SectionHeader[]) mSectionHeaders.toArray(
                            new SectionHeader[ mSectionHeaders.size() ] );
    }

    private SectionHeader getSectionHeader( String name, int version )
    {
        // Linear search that returns the first header matching both name and version, or null when
        // none matches.
        for ( int i = 0 ;  i < mSectionHeaders.size() ; i++ ) {
            if ( ((SectionHeader) mSectionHeaders.get(i)).getName().equals( name ) 
                 && 
                 ((SectionHeader) mSectionHeaders.get(i)).getVersion() == version ) {
                return (SectionHeader) mSectionHeaders.get(i);
            }
        }

        return null;
    }

    public boolean containsSection( String name, int version )
    {
        return getSectionHeader( name, version ) != null;
    }

    public WritableSection getSection( String name, int version )
    {
        // sh is used without a null check, so callers must first confirm the section exists with
        // containsSection.
        SectionHeader sh = getSectionHeader( name, version );

        return new SectionImpl( mPagedFile, 
                                name, version, 
                                sh.getSectionOffset(), 
                                sh.getSectionSize() );
    }

    /**
     * A missing section is a no-op; otherwise the shortened table is rewritten starting 60 bytes
     * later, so it still ends where the footer begins. The removed section's data bytes stay in
     * the file. Example: a table at 1000 with three entries becomes two entries at 1060 to 1180.
     */
    public void removeSection( String name, int version )
        throws ContainerException
    {
        SectionHeader sh = getSectionHeader( name, version );
        if ( sh == null ) {
            return;
        }

        mSectionHeaders.remove( sh );

        // Update Footer with location of SectionHeaders
        long move = 60;
        long addr = mFooter.getSectionHeadersOffset() + move;

        mFooter.setSectionsHeaderOffset( addr );
        mPagedFile.toOffset( addr );
        try {
            for ( Iterator si = mSectionHeaders.iterator(); si.hasNext() ; ) {
                sh = (SectionHeader) si.next();
                sh.write( mPagedFile );
            }

            mFooter.write( mPagedFile );
        }
        catch ( IOException ioe ) {
            throw new ContainerException( ioe );
        }

        // Recorded before the flush so wasModified sees the removal.
        mRemoved = true;
        mPagedFile.flush();
    }

    public WritableSection createSection( String name, int version )
    {
        // We should use one of the other createSection methods
        return null;
    }

    /**
     * Places the new section's data where the table used to start, grows the file by the length
     * plus one header, and rewrites the table and footer after the new data.
     */
    public void createSection( String name, int version, long length ) 
        throws ContainerException
    {
        try
        {
            // Lengths above Integer.MAX_VALUE are refused with code 50, because section contents
            // are limited to what fits in one array.
            if ( length > Integer.MAX_VALUE ) {
                // We limit the maximum length to the maximum
                // size of an array.
                String msg = "Cannot create section {0} of length {1} - exceeds 2GB.";

                throw new ContainerException( 50,
                                              msg,
                                              new Object[] { name, new Long(length) } );
            }

            if ( containsSection( name, version ) ) {
                // We do not allow duplicate sections - this tool can only
                // create them - not replace them.
                throw new ContainerException( 20,
                                              "Unable to add section {0}, version {1}",
                                              new Object[] { name, new Integer( version ) } );
            }

            long addr = mFooter.getSectionHeadersOffset();
            // The new section's data starts at the old table offset, which is the old end of the
            // section data.
            SectionHeader sh = new SectionHeader( name, addr,
                                                  length, 0, version, 0 );

            // Grow the file at the header offset by "length" plus one header.
            mPagedFile.toOffset( addr );
            // The extra 60 bytes hold the new table entry; the growth is made at the old table
            // position.
            mPagedFile.growBy( length + 60 );

            // Zero out the start of the new area.
            mPagedFile.toOffset( addr );
            // The old table and footer bytes (the old entry count times 60, plus 16) now lie
            // inside the new section's data area, so they are cleared to zeros.
            mPagedFile.put( new byte[ mSectionHeaders.size()*60 
                                      + 16 ] );

            // Add the Section Header to our list.
            mSectionHeaders.add( sh );

            // Update Footer with location of SectionHeaders
            addr = mPagedFile.size() - 16
                    - mSectionHeaders.size() * 60;

            // Example: after growth the file has S bytes and holds three headers, so the table
            // starts at S - 16 - 180, which is S - 196.
            mFooter.setSectionsHeaderOffset( addr );

            // Write the SectionHeaders below the sections data.
            mPagedFile.toOffset( addr );
            for ( Iterator si = mSectionHeaders.iterator(); si.hasNext() ; ) {
                sh = (SectionHeader) si.next();
                sh.write( mPagedFile );
            }

            // Now update the footer
            mFooter.write( mPagedFile );
        }
        catch( IOException ioe ) {
            throw new ContainerException( ioe );
        }
    }

    /**
     * Matches on the name and version that the section itself reports.
     */
    private SectionHeader getSectionHeader( SectionImpl section )
    {
        for ( Iterator i = mSectionHeaders.iterator(); i.hasNext(); ) {
            SectionHeader sh = (SectionHeader) i.next();
            if ( sh.getName().equals( section.getName() )
                 &&  sh.getVersion() == section.getVersion() ) {
                return sh;
            }
        }

        return null;
    }

    /**
     * Shrinks a section to the bytes actually used, then records its checksum. Only a section that
     * no other section starts after can shrink, because the file is cut and the table offset moves
     * down by the unused amount. Example: allocated 1000, used 600, table at 5000 gives truncateBy
     * 400 and a new table offset of 4600.
     */
    public void commitSection( WritableSection section, long size )
        throws ContainerException
    {
        SectionImpl si = (SectionImpl) section;

        // A section cannot be committed larger than its allocated size.
        if ( size > si.size() ) {
            throw new ContainerException( 55,
                                          "Section {0} exceeds expected length of {1}",
                                          new Object[] { si.getName(), new Long(si.size()) } );
        }

        SectionHeader sh = getSectionHeader( si );

        // We only shrink the final section on disk
        Iterator it = mSectionHeaders.iterator();
        SectionHeader header;
        while( it.hasNext() ) {
            header = (SectionHeader) it.next();

            if ( header.getSectionOffset() <= sh.getSectionOffset() ) {
                // Sections at or before ours do not prevent the resize.
                continue;
            }

            // Any other header with a later offset means this section is not last on disk, so it
            // cannot be resized.
            throw new ContainerException( 55,
                                          "Section {0} cannot be resized.",
                                          new Object[] { si.getName() } );
        }

        long truncateBy = (si.size() - size);

        // We can shrink the section.
        si.setSize( size );
        // The in-memory section and its header are both updated, so the table rewrite in the
        // following commit records the new size.
        sh.setSize( size );

        long offset = mFooter.getSectionHeadersOffset() - truncateBy;
        mFooter.setSectionsHeaderOffset( offset );

        try {
            mPagedFile.shrinkBy( truncateBy );
        }
        catch ( IOException ioe ) {
            throw new ContainerException( ioe );
        }

        // Delegates to the plain commit, which computes the checksum over the shortened section
        // and rewrites the table at the moved offset.
        commitSection( section );
    }

    /**
     * Computes the section's checksum, then rewrites every table entry in list order from the
     * table offset, followed by the footer; only the matching entry's checksum changes.
     */
    public void commitSection( WritableSection section )
        throws ContainerException
    {
        SectionImpl si = (SectionImpl) section;

        int checksum = ContainerUtils.checksum( si );

        mPagedFile.toOffset( mFooter.getSectionHeadersOffset() );

        for ( Iterator i = mSectionHeaders.iterator(); i.hasNext(); ) {
            SectionHeader sh = (SectionHeader) i.next();

            if ( sh.getName().equals( si.getName() )
                 &&  sh.getVersion() == si.getVersion() ) {
                sh.setChecksum( checksum );
            }

            try {
                // Every entry is written, not only the matching one, so the sequential writes
                // leave the paged file positioned at the footer.
                sh.write( mPagedFile );
            }
            catch ( IOException ioe ) {
                throw new ContainerException( ioe );
            }
        }

        try {
            mFooter.write( mPagedFile );
        }
        catch ( IOException ioe ) {
            throw new ContainerException( ioe );
        }

        // Flushed so the committed checksum and footer are pushed through the paged file before
        // the call returns.
        mPagedFile.flush();
    }

    /**
     * Writes the footer's dump, a section count line and each header's dump to out.
     */
    void dump( OutputStream out ) 
    {
        mFooter.dump( out );

        StringBuffer buf = new StringBuffer();
        buf.append( "Number of sections: " );
        buf.append( mSectionHeaders.size() );
        buf.append(LINE_SEPARATOR );
        try {
            // Uses the platform default charset; an IOException is wrapped as unchecked because
            // the method declares none.
            out.write( buf.toString().getBytes() );
        }
        catch ( IOException ioe ) {
            throw new RuntimeException( ioe );
        }

        for ( Iterator i = mSectionHeaders.iterator(); i.hasNext(); ) {
            SectionHeader sh = (SectionHeader) i.next();

            sh.dump( out );
        }
    }

    /**
     * Pairwise comparison, so the cost grows with the square of the section count; any violation
     * stops at the first bad section.
     */
    void check()
        throws ContainerException
    {
        // Each section must lie between header and footer, overlap no other
        // section and match its checksum.
        for ( Iterator i = mSectionHeaders.iterator(); i.hasNext(); ) {
            SectionHeader sh = (SectionHeader) i.next();

            // A section must start at or after the header's end and end at or before the table
            // offset.
            if ( sh.getSectionOffset() < mHeader.getSize()
                 ||
                 (sh.getSectionOffset() + sh.getSectionSize()) 
                    > mFooter.getSectionHeadersOffset() ) {
                throw new ContainerException( 55,
                                              "Section {0} overlaps header or footer.",
                                              new Object[] { sh.getName() } );
            }

            for ( Iterator j = mSectionHeaders.iterator(); j.hasNext(); ) {
                SectionHeader sh2 = (SectionHeader) j.next();

                if ( sh == sh2 ) {
                    // we don't check against ourselves.
                    continue;
                }

                long start1 = sh.getSectionOffset();
                long end1 = start1 + sh.getSectionSize();
                long start2 = sh2.getSectionOffset();
                long end2 = start2 + sh2.getSectionSize();

                // Ranges are half-open, so [100, 200) and [200, 300) touch but do not overlap.
                if ( start1 < end2 && end1 > start2 ) {
                    throw new ContainerException( 55,
                                                  "Section {0} overlaps with {1}.",
                                                  new Object[] { sh.getName(), sh2.getName() } );
                }
            }

            SectionImpl si = new SectionImpl( mPagedFile, 
                                              sh.getName(), sh.getVersion(),
                                              sh.getSectionOffset(),
                                              sh.getSectionSize() );

            // Recomputes the checksum from the section bytes in the file and compares it with the
            // stored one, so sections that were never committed and still hold checksum 0 can fail
            // here.
            if ( sh.getChecksum() != ContainerUtils.checksum( si ) ) {
                throw new ContainerException( 45,
                                              "Section {0} {1} checksum failed.",
                                              new Object[] { sh.getName(), sh.getVersion() + "" } );
            }
        }
    }
}
