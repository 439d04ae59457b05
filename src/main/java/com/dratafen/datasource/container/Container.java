package com.dratafen.datasource.container;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Low-level Snapshot API - gives access to the underlying container file structure.
 *
 * This class is not thread-safe.
 *
 * The following is a method overview for clarification.
 *
 * Constructor - Opens an existing snapshot read-only. Temporary files are created in the
 *   directory specified or in the default temp directory if none is given. The footer and
 *   the section headers are read and checksummed here.
 *
 * getHeader - Returns the Header object read from the top of the file.
 *
 * getNumSections - Returns the number of section headers read when the container was
 *   opened or last saved with saveAs.
 *
 * getSections - Re-reads the section headers from the file and returns a section for each
 *   of them. Sections already built are reused.
 *
 * getSection(name, version) - Returns a section that can be used to read a section from the
 *   snapshot. Throws an IllegalArgumentException when the name and version specified are not
 *   in the snapshot. Sections are cached and the same object is returned on later calls.
 *
 * getSectionHeaders - Returns an iterator for the SectionHeader elements read when the
 *   container was opened or last saved with saveAs.
 *
 * createSection(name, version) - Creates a new section backed by a temporary file and returns
 *   it as a WritableSection. The section is only written to the container on close if
 *   commitSection has been called for it.
 *
 * removeSection(name, version) - Marks a section as removed. The underlying file is rebuilt
 *   without it on close.
 *
 * check - Reads and checksums the footer, the section headers and all the sections. If a
 *   problem is seen a relevant exception is thrown with a description of the cause.
 *
 * saveAs(fileName) - Creates a new container with the sections of the current file and
 *   continues working on the new file.
 *
 * close - Closes all open file resources. If sections were removed or committed the file is
 *   rebuilt and overwritten with the new information. This can be very time consuming on
 *   large snapshots.
 *
 * isSupportable - Returns whether the header of the file can be read.
 *
 * isContainerCompressed - Returns true only if the header of the file can be read and marks
 *   the file as compressed.
 *
 * dump - Writes the Header and the list of section headers to the OutputStream given.
 */
public class Container
{
	private File           mFile;
	private File           mTempDir;
	private RandomAccessFile mRAF;
	private final Header   mHeader;
	private final Collection<SectionHeader>  mSectionHeaders;
	private Map<SectionHeader.ID, SectionImpl> mSections;

	/**
	 * Opens the file read-only and reads the header, footer and section headers at once, so a
	 * corrupt file fails here rather than on first use. A null tempDir means the platform default
	 * temp directory.
	 */
	Container(final File file, final File tempDir) throws ContainerException
	{
		if (file == null)
		{
			throw new IllegalArgumentException();
		}
		mFile = file;
		mTempDir = tempDir;
		
		// Runs before the file is opened, so a missing file, an unreadable file or an unwritable
		// temp directory each gets its own error code.
		fileChecks();

		try
		{
			mRAF = new RandomAccessFile(mFile,"r");
		}
		catch (FileNotFoundException fnfe)
		{
			throw new ContainerException(ContainerException.FILE_NOT_FOUND, 
				                              "Unable to locate file {0}",
				                              new Object[] { mFile.getName() });
		}
		mHeader = new Header(mRAF);
		// not-lazy construction. causes constructor to fail
		// if the collection footer is corrupted.
		mSectionHeaders = getSectionInfo();
		// Cache of built, created and removed sections, keyed by name and version. It starts
		// empty; sections are built on demand.
		mSections = new HashMap<SectionHeader.ID, SectionImpl>(mSectionHeaders.size());
	}
	
	private void fileChecks() throws ContainerException
	{
		if (!mFile.exists())
		{
			throw new ContainerException(ContainerException.FILE_NOT_FOUND,
				                         "Unable to locate file {0}",
				                         new Object[] {mFile.getName()});
		}
		if (!mFile.canRead())
		{
			throw new ContainerException(ContainerException.FILE_CANNOT_BE_READ,
				                         "Unable to read from file {0} - check user permissions.",
				                         new Object[] {mFile.getName()});
		}
		if (mTempDir != null && !mTempDir.canWrite())
		{
			throw new ContainerException(ContainerException.FILE_READ_ONLY,
				                         "Unable to write to temp directory {0} - check user permissions.",
				                         new Object[] {mTempDir.getName()});
		}
	}

	/**
	 * Reads the footer, then checksums the block of section headers that runs from the footer's
	 * section header offset up to the footer itself. The length must be non-negative, must fit in
	 * an int for the byte array, and must be a whole number of 60-byte headers. For example,
	 * offsets 1000 and 1180 give 180 bytes, which is three headers. A zero length yields an empty
	 * collection and skips the checksum.
	 */
	private Collection<SectionHeader> getSectionInfo() throws ContainerException
	{		
		// read footer
		Footer footer = new Footer(mRAF);
		long footerStart = footer.getFooterOffset();
		long sectionHeaderStart = footer.getSectionHeadersOffset();
		long length = footerStart - sectionHeaderStart;
		// section headers are 60 bytes each
		if (length < 0 || length >= Integer.MAX_VALUE ||
		    ((length % 60L) != 0))
		{
			throw new ContainerException(ContainerException.FOOTER_SECTION_HEADER_OFFSET,
				                               "Invalid section header offset {0} specified in footer.",
				                               new Object[] {footer.getSectionHeadersOffset()});
		}
	
		Collection<SectionHeader> sections = new ArrayList<SectionHeader>();	
	
		if (length > 0)
		{
			byte[] bytes = new byte[(int)length];
	
			try 
			{
				mRAF.seek(footer.getSectionHeadersOffset());
				// The whole block must come back in one read; a short read becomes a
				// ContainerException.
				if (mRAF.read(bytes) != bytes.length) 
				{
					throw new IOException();
				}
				ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
				CheckedInputStream cin = new CheckedInputStream(bin, new Adler32());
				DataInputStream din = new DataInputStream(cin);
			
				// The stream chain sits on a byte array, so available() is the number of unread
				// bytes and the loop ends once every header is consumed.
				while (din.available() > 0)
				{
					SectionHeader header = new SectionHeader(din);
					sections.add(header);
				}
				// The footer stores the checksum as an int, so the Adler32 value is compared on
				// its low 32 bits.
				int readChecksum = (int)(0xFFFFFFFFL & cin.getChecksum().getValue());
				int expectedChecksum = footer.getSectionsHeaderChecksum();
				if (readChecksum != expectedChecksum)
				{
					throw new ContainerException(ContainerException.FOOTER_CHECKSUM_FAILED,
					                                   "Footer checksum failed - snapshot cannot be read.",
					                                   new Object[0]);
				}
			} 
			catch (IOException ioe)
			{
				throw new ContainerException(ioe);
			}
		}		
		return sections;	
	
	}

	public String getContainerName()
	{
		return mFile.getName();	
	}
	
	public Header getHeader()
	{
		return mHeader;
	}
	
	public void setProductFlag(final long flag) throws ContainerException
	{
		mHeader.setProductFlag(flag);
	}
	
	public void clearProductFlag(final long flag) throws ContainerException
	{
		mHeader.clearProductFlag(flag);
	}

	public int getNumSections()
	{
		return mSectionHeaders.size();
	}
	
	private SectionHeader getSectionHeader(String name, int version)
	{
		SectionHeader.ID lookup = SectionHeader.getID(name, version);
		for(SectionHeader header : mSectionHeaders)
		{
			if (header.getID().equals(lookup))
			{
				return header;
			}
		}
		return null;
		
	}

	/**
	 * Each call re-reads and re-checksums the section headers from the file. Each section is built
	 * only when it is not already cached.
	 */
	public Collection<ReadableSection> getSections() throws ContainerException
	{
		Collection<SectionHeader> headers = getSectionInfo();
		Collection<ReadableSection> sections = new ArrayList<ReadableSection>(headers.size());
		for(SectionHeader header : headers)
		{
			sections.add(getSection(header));
		}
		return sections;
	}
	
	/**
	 * A null mTempDir makes File.createTempFile use the default temp directory. deleteOnExit
	 * covers files that could not be deleted earlier.
	 */
	private File newTempFile() throws IOException
	{
		File temp = File.createTempFile(ContainerConstants.TEMP_FILE_PREFIX, 
		                                ContainerConstants.TEMP_FILE_EXTENSION,
		                                mTempDir);
		temp.deleteOnExit();
		return temp;
	}

	/**
	 * Copies one section out of the container into a temp file, inflating it if it is stored
	 * compressed. The file name is deleted right after its channel is opened; the open channel
	 * still holds the data.
	 */
	private SectionImpl buildSection(SectionHeader header) throws ContainerException, IOException
	{
		FileChannel src = mRAF.getChannel();
		src.position(header.getOffset());
		File temp = newTempFile();
		FileChannel dest = new RandomAccessFile(temp,"rw").getChannel();
		temp.delete();

		CheckedInputStream check = new CheckedInputStream(Channels.newInputStream(src), new Adler32());
		LimitedInputStream counter = new LimitedInputStream(check, header.getLength());
		InputStream in;
		if (header.isCompressed())
		{
			in = new InflaterInputStream(counter);
		}
		else
		{
			in = counter;
		}
		ReadableByteChannel c = Channels.newChannel(in);
		
		long written = 0;
		// The inflated size is not stored, so copying goes in BLOCK_SIZE steps until transferFrom
		// returns 0. Stored bytes are copied in one transfer of the known length.
		if (header.isCompressed())
		{
			long read = -1;
			while (read != 0)
			{
				read = dest.transferFrom(c, written, BlockCache.BLOCK_SIZE);
				written += read;
			}
		}
		else
		{
			written = dest.transferFrom(c, written, header.getLength());
		}
	
		assert dest.size() == written;

		// the checksum covers the raw bytes read from the container file
		if (check.getChecksum().getValue() != (0xFFFFFFFFL & header.getChecksum()))
		{
			throw new ContainerException(ContainerException.SECTION_CHECKSUM_FAILED,
					                         "Section {0}, version {1} checksum failed.",
					                         new Object[] { header.getName(), header.getVersion() });
		}
		return new SectionImpl(header.getName(), header.getVersion(), dest, temp);
	}
	
	/**
	 * Builds each section at most once; later calls return the cached object, including any writes
	 * made to it.
	 */
	private SectionImpl getSection(SectionHeader header) throws ContainerException
	{
		SectionImpl section = mSections.get(header.getID());
		if (section == null)
		{
			try
			{
				section = buildSection(header);
			}
			catch (IOException ioe)
			{
				throw new ContainerException(ioe);
			}
			mSections.put(header.getID(), section);
		}
		return section;
	}

	/**
	 * Sections created or marked removed in this session stay cached, so they count as present
	 * too.
	 */
	public boolean containsSection(String name, int version)
	{
		if (mSections.containsKey(SectionHeader.getID(name, version)))
		{
			return true;
		}
		if (getSectionHeader(name, version) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A cached section is returned as is and may be writable. A section first loaded from the file
	 * is set read-only.
	 */
	public ReadableSection getSection(String name, int version) throws ContainerException
	{
		SectionHeader.ID id = SectionHeader.getID(name, version);
		if (mSections.containsKey(id))
		{
			return mSections.get(id);
		}
		else
		{
			SectionHeader header = getSectionHeader(name, version);
			if (header == null)
			{
				throw new IllegalArgumentException(name + ", " + version);
			}
			SectionImpl section = getSection(header);
			section.setReadOnly();
			return section;
		}
	}

	/**
	 * Streams straight from the file, outside the cache and without checksum checks. The caller
	 * owns the returned stream and must close it.
	 */
	public SectionInputStream getSectionInputStream(String name, int version) throws ContainerException
	{
		try
		{
			SectionHeader sh = getSectionHeader(name, version);
			FileInputStream fin = new FileInputStream(mFile);
			// The skip must land exactly on the section offset, or the read would start inside
			// another section.
			if (fin.skip(sh.getOffset()) != sh.getOffset())
			{
				throw new IOException("Invalid offset: " + sh.getOffset());
			}
			InputStream in = new LimitedInputStream(new BufferedInputStream(fin), sh.getLength());
			if (sh.isCompressed())
			{
				in = new InflaterInputStream(in);
			}
			return new SectionInputStream(in, name, version);
		}
		catch (IOException ioe)
		{
			throw new ContainerException(ioe);
		}
	}
	
	/**
	 * The stream is not cached; it only becomes part of the container through commitSection.
	 */
	public SectionOutputStream getSectionOutputStream(String name, int version) throws ContainerException
	{
		try
		{
			File temp = newTempFile();
			FileChannel fc = new RandomAccessFile(temp, "rw").getChannel();
			SectionOutputStream out = new SectionOutputStream(name, version, fc, temp);
			temp.delete();
			return out;
		}
		catch (IOException e)
		{
			throw new ContainerException(e);
		}
	}
	/**
	 * Create a section inside a container - the length is set in 
	 * advance to ensure contiguous space
	 */
	public WritableSection createSection(String name, int version, long length) throws ContainerException
	{
		SectionImpl ras = (SectionImpl) createSection(name, version);
		try
		{
			ras.setLength(length);
		}
		catch (IOException ioe)
		{
			throw new ContainerException(ioe);
		}
		mSections.put(SectionHeader.getID(name, version), ras);
		return ras;
	}
	
	/**
	 * The new section replaces any cached section with the same name and version. It is written on
	 * close only if committed.
	 */
	public WritableSection createSection(String name, int version) throws ContainerException
	{
		try
		{
			File temp = newTempFile();
			FileChannel fc = new RandomAccessFile(temp, "rw").getChannel();
			temp.delete();
			SectionImpl section = new SectionImpl(name, version, fc, temp);
			mSections.put(SectionHeader.getID(name, version), section);
			return section;
		}
		catch (IOException ioe)
		{
			throw new ContainerException(ioe);
		}
	}
	
	/**
	 * Wraps the stream's channel and temp file as a cached, committed section. The getSection call
	 * then returns that cached object.
	 */
	public ReadableSection commitSection(SectionOutputStream section) throws ContainerException
	{
		String name = section.getName();
		int version = section.getVersion();
		try
		{
			SectionImpl ras = new SectionImpl(name, version, section.getChannel(), section.getFile());
			mSections.put(SectionHeader.getID(name, version), ras);
			ras.commit();
		}
		catch (IOException ioe)
		{
			throw new ContainerException(ioe);
		}
		return getSection(name, version);
	}
	
	public ReadableSection commitSection(WritableSection wr) throws ContainerException
	{
		SectionImpl section = (SectionImpl) wr;
		section.commit();
		return section;
	}
	
	/**
	 * Loads and checksums the section from the file if it is not cached, so an unknown name or
	 * version throws IllegalArgumentException. The file itself changes only on close or saveAs.
	 */
	public void removeSection(String name, int version)
	throws ContainerException
	{
		SectionImpl ras = (SectionImpl)getSection(name, version);
		ras.remove();
	}
	
	/**
	 * getSections checksums the footer block and every section, so any corruption surfaces as an
	 * exception.
	 */
	public void check() throws ContainerException
	{
		getSections();
	}
	
	/**
	 * Saving to the same pathname returns without writing anything. Committed sections are not
	 * written here; they stay cached and are written when close rebuilds the new file.
	 */
	public void saveAs(String fileName) 
		throws ContainerException, IOException
	{
		File dest = new File(fileName);
		if (mFile.compareTo(dest) == 0)
		{
			return;
		}
		Map<SectionHeader.ID, SectionImpl> empty = Collections.emptyMap();
		Map<SectionHeader.ID, SectionImpl> removed = new HashMap<SectionHeader.ID, SectionImpl>();
		for (Map.Entry<SectionHeader.ID, SectionImpl> entry : mSections.entrySet())
		{
			if (entry.getValue().removed())
			{
				removed.put(entry.getKey(), entry.getValue());
			}
		}
		mFile = rebuildContainer(removed, empty, dest);
		mRAF.close();
		// mSectionHeaders is final, so it is emptied and refilled from the new file instead of
		// being replaced.
		mSectionHeaders.clear();
		mRAF = new RandomAccessFile(mFile,"r");
		mSectionHeaders.addAll(getSectionInfo());
		Iterator<SectionImpl> sections = mSections.values().iterator();
		while (sections.hasNext())
		{
			SectionImpl section = sections.next();
			if (!section.removed())
			{
				continue;
			}
			section.close();
			sections.remove();
		}
	}
	
	/**
	 * With no destination, the rebuild goes to a temp file with the backup suffix in the
	 * container's own directory, so the later rename stays within that directory.
	 */
	File rebuildContainer(Map<SectionHeader.ID, SectionImpl> removed, 
		        Map<SectionHeader.ID, SectionImpl> added)
	throws ContainerException, IOException
	{
		return rebuildContainer(removed, added, null);
	}
	
	/**
	 * Writes the header, then every existing section except those removed or replaced, then the
	 * added sections. Each section ends up deflated: stored-compressed bytes are copied raw, and
	 * uncompressed ones are deflated at BEST_SPEED.
	 */
	private File rebuildContainer(Map<SectionHeader.ID, SectionImpl> removed, 
		        Map<SectionHeader.ID, SectionImpl> added, 
		        File dest)
	throws ContainerException, IOException
	{
		File directory = mFile.getCanonicalFile().getParentFile();
		assert directory.isDirectory();
		if (dest == null)
		{
			dest = File.createTempFile(mFile.getName(), ContainerConstants.BACKUP_FILE_EXTENSION, directory);
		}
		ContainerOutputStream container = new ContainerOutputStream(dest);
		// The header is copied so that clearing the file-compressed flag leaves mHeader unchanged.
		Header containerHeader = new Header(mHeader);
		containerHeader.setFileCompressed(false);
		container.writeHeader(containerHeader.getContainerFlags(),
				              containerHeader.getProductID(),
				              containerHeader.getProductFlags(),
				              containerHeader.getStartTime(),
				              containerHeader.getSnapshotTime(),
				              containerHeader.getSnapshotSequence(),
				              containerHeader.getProgramName());
		// section headers are re-read from the current file
		Collection<SectionHeader> headers = getSectionInfo();
		for(SectionHeader header : headers)
		{
			if (removed.containsKey(header.getID()) ||
					added.containsKey(header.getID()))
			{
				continue;
			}

			container.startSection(header.getName(), header.getVersion(), 1);
			FileChannel c = mRAF.getChannel();
			if (header.isCompressed())
			{
				c.transferTo(header.getOffset(), header.getLength(),
							 Channels.newChannel(container));
				container.flush();
			}
			else
			{
				DeflaterOutputStream deflater = 
					new DeflaterOutputStream(container,
											 new Deflater(Deflater.BEST_SPEED));
				c.transferTo(header.getOffset(), header.getLength(),
							 Channels.newChannel(deflater));
				// finish writes the deflate trailer without closing the container stream, which
				// the following sections still use.
				deflater.finish();
				deflater.flush();
			}
		}
		for(SectionImpl section : added.values())
		{
			container.startSection(section.getName(), section.getVersion(), 1);
			DeflaterOutputStream deflater = 
				new DeflaterOutputStream(container,
									     new Deflater(Deflater.BEST_SPEED));
			section.transferTo(deflater);
			deflater.finish();
		}
		container.close();
		return dest;
	}
	
	/**
	 * Rebuilds the file only when some section was removed or committed. Otherwise the original is
	 * left untouched and only the open files are released.
	 */
	public void close() throws ContainerException
	{
		Map<SectionHeader.ID, SectionImpl> removed = new HashMap<SectionHeader.ID, SectionImpl>();
		Map<SectionHeader.ID, SectionImpl> committed = new HashMap<SectionHeader.ID, SectionImpl>();
		for(WritableSection section : mSections.values())
		{
			SectionImpl ras = (SectionImpl) section;
			if (ras.removed())
			{
				removed.put(SectionHeader.getID(ras.getName(), ras.getVersion()), ras);
			}
			if (ras.committed())
			{
				committed.put(SectionHeader.getID(ras.getName(), ras.getVersion()), ras);
			}
		}
		
		if (removed.size() > 0 || committed.size() > 0)
		{
			File newContainer;
			try
			{
				newContainer = rebuildContainer(removed, committed);
				// The read handle is closed before the original is deleted, because on some
				// platforms an open file cannot be deleted.
				mRAF.close();
			}
			catch (IOException ioe)
			{
				cleanup();
				throw new ContainerException(ioe);
			}
			// If the original cannot be deleted, it is kept and the rebuilt file is dropped at
			// exit, so the changes are lost.
			if (!mFile.delete())
			{
				newContainer.deleteOnExit();
				throw new ContainerException(ContainerException.CLOSE_ERROR,
					                               "Changes to snapshot {0} cannot be saved.",
					                               new Object[] {mFile.getName()});
			}
			
			// By now the original is gone; the changes survive only under the temp name given in
			// the message.
			if (!newContainer.renameTo(mFile))
			{
				throw new ContainerException(ContainerException.CLOSE_ERROR,
					                               "Changes to snapshot {0} were saved to file {1}.",
					                               new Object[] {mFile.getName(), newContainer.getAbsolutePath()});
			}
		}

		cleanup();
	}
	
	/**
	 * Sets the section's final length before it is marked committed.
	 */
	public ReadableSection commitSection(WritableSection wr, long length) throws ContainerException
	{
		SectionImpl section = (SectionImpl)wr;
		try
		{
			section.setLength(length);
		}
		catch (IOException ioe)
		{
			throw new ContainerException(ioe);
		}
		section.commit();
		return section;
	}
	
	public void close(boolean compress, String tempDir) throws ContainerException
	{
		close();
	}
		
	/**
	 * Closes every cached section, then the container file. It stops at the first failure.
	 */
	public void cleanup() throws ContainerException
	{
		for(WritableSection section : mSections.values())
		{
			SectionImpl ras = (SectionImpl)section;
			try
			{
				ras.close();
			} 
			catch (IOException e)
			{
				throw new ContainerException(e);
			}
		}
		try
		{
			mRAF.close();
		} 
		catch (IOException e)
		{
			throw new ContainerException(e);
		}
		
	}

	/**
	 * Uses the header list from open or the last saveAs, not a fresh read. Text is encoded in the
	 * platform default charset, and IOExceptions are rethrown unchecked.
	 */
	public void dump(OutputStream os) throws ContainerException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("File: ");
		buffer.append(mFile.getName());
		buffer.append(ContainerConstants.LINE_SEPARATOR);
		buffer.append("Length: ");
		try
		{
			buffer.append(mRAF.length());
			buffer.append(ContainerConstants.LINE_SEPARATOR);
			buffer.append(ContainerConstants.LINE_SEPARATOR);
			os.write(buffer.toString().getBytes());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		buffer.setLength(0);
		mHeader.dump(os);
		buffer.append(ContainerConstants.LINE_SEPARATOR);
		buffer.append("Number of sections: ");
		buffer.append(mSectionHeaders.size());
		buffer.append(ContainerConstants.LINE_SEPARATOR);
		try
		{
			os.write(buffer.toString().getBytes());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		for(SectionHeader sh : mSectionHeaders)
		{
			sh.dump(os);
		}
	}

	/**
	 * Static method to test whether file is a supportable dratafen container file
	 * @param file container file name
	 * @return true or false
	 */
	static boolean isSupportable(final File file)
	{
		if (file == null)
		{
			throw new IllegalArgumentException();
		}
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			new Header(raf);
			raf.close();
			return (true);
		}
		catch (Exception e)
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException ioe)
				{}
			}

			return (false);
		}

	}
	
	/**
	 * Static method to test whether file is a readable, compressed dratafen container file
	 * @param file container file name
	 * @return true or false
	 */	
	static boolean isContainerCompressed(final File file)
	{
		if (file == null)
		{
			throw new IllegalArgumentException();
		}
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			Header header = new Header(raf);
			raf.close();
			return (header.isFileCompressed());
		}
		catch (Exception e)
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException ioe)
				{}
			}

			return (false);
		}
	}

	/**
	 * Returns the section headers read when the container was opened or
	 * last saved with saveAs. Not public as it lets users foul up containers.
	 * @return iterator over the section headers
	 */
	Iterator<SectionHeader> getSectionHeaders()
	{
		return mSectionHeaders.iterator();
	}
	

	/**
	 * Caps reads at a section's length so the wrapped stream, which runs on past the section, is
	 * never read beyond it. Once the limit is reached, reads return -1.
	 */
	private static class LimitedInputStream extends FilterInputStream
	{
		private long remaining;

		public LimitedInputStream(InputStream in, long length)
		{
			super(in);
			remaining = length;
		}
		
		public int read() throws IOException
		{
			if (remaining <= 0)
			{
				return -1;
			}
			
			int b = super.read();
			--remaining;
			return b;
		}
		
		public int read(byte[] b) throws IOException
		{
			return read(b, 0, b.length);
		}
		
		/**
		 * Reads at most the remaining bytes. For example, with 10 left and a 4096-byte request,
		 * only 10 bytes are read.
		 */
		public int read(byte[] b, int off, int length) throws IOException
		{
			int toRead;
			if (remaining >= length)
			{
				toRead = (int)length; 
			}
			else
			{
				assert remaining <= Integer.MAX_VALUE;
				toRead = (int)remaining;
			}

			if (toRead > 0)
			{
				int read = super.read(b, off, toRead);
				remaining -= read;
				return read;
			}
			else
			{
				return -1;
			}
		}
		
		public boolean markSupported()
		{
			return false;
		}
		
		public void mark()
		{
			throw new UnsupportedOperationException();
		}
	}
}
