package com.dratafen.datasource.container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Provides an InputStream with a new Container
 *
 * The sections of the source Container are re-encoded with
 * deflate compression as the stream is read.
 */
public class ContainerInputStream extends InputStream {

  /**
   * Section data is compressed until at least this many output bytes are staged, so each fill
   * yields roughly one chunk of that size.
   */
  private static final int BUFFER_SIZE = 8192;

  private Container mContainer;
  private Iterator<SectionHeader> mSections;
  private SharedBufferOutputStream mDest;
  private ContainerOutputStream mContainerDest;
  private SharedBufferInputStream mSrc;
  private boolean mWroteHeader;
  private boolean mWroteFooter;
  private SectionInputStream mCurrentSection;
  private DeflaterOutputStream mDeflater;

  /**
   * Data flows from the section stream through the DeflaterOutputStream, mContainerDest and mDest,
   * and each finished chunk is exposed through mSrc. Callers reach this through
   * ContainerFactory.containerInputStream.
   */
  ContainerInputStream(Container container) {
    mContainer = container;
    mSrc = new SharedBufferInputStream(new byte[0]);
    mDest = new SharedBufferOutputStream(BUFFER_SIZE);
    mContainerDest = new ContainerOutputStream(mDest);
    mSections = mContainer.getSectionHeaders();
    mWroteHeader = false;
    mWroteFooter = false;
  }

  /**
   * Reads a single byte of the Container
   *
   * @return int representation of the data
   * @throws IOException
   * @see InputStream#read()
   */
  @Override
  public int read() throws IOException {
    // fill() runs only once the previous chunk is drained, because it reuses the array mSrc reads
    // from. After the footer, fill stages nothing and read returns -1.
    if (mSrc.available() == 0) {
      fill();
    }
    int read = mSrc.read();
    return read;
  }

  /**
   * Reads bytes from the Container into the buffer
   *
   * @param b buffer for bytes
   * @return number of bytes added to the buffer
   * @throws IOException
   * @see InputStream#read(byte[])
   */
  @Override
  public int read(byte[] b) throws IOException {
    if (mSrc.available() == 0) {
      fill();
    }
    int read = mSrc.read(b);
    return read;
  }

  /**
   * Fills the buffer with up to len bytes starting at off
   *
   * @param b buffer to fill
   * @param off offset start for buffer
   * @param len maximum number of bytes to read
   * @return number of bytes added to the buffer
   * @throws IOException
   * @see InputStream#read(byte[],int,int)
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (mSrc.available() == 0) {
      fill();
    }
    int read = mSrc.read(b, off, len);
    return read;
  }

  /**
   * Determines how many more bytes can be read without risking blocking on I/O.
   *
   * More bytes might be available because this implementation buffers
   * the data
   *
   * @return number of bytes available for reading.
   * @throws IOException
   * @see InputStream#available()
   */
  @Override
  public int available() throws IOException {
    return mSrc.available();
  }

  /**
   * Closes this input stream and releases any system resources associated with the stream
   *
   * @throws IOException
   * @see InputStream#close()
   */
  @Override
  public void close() throws IOException {
    super.close();
  }

  /**
   * The skip method is not supported.
   *
   * @throws UnsupportedOperationException always
   * @see InputStream#skip(long)
   */
  @Override
  public long skip(long n) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * The mark method is not supported.
   *
   * @throws UnsupportedOperationException always
   * @see InputStream#mark(int)
   */
  @Override
  public synchronized void mark(int readlimit) {
    throw new UnsupportedOperationException();
  }

  /**
   * The reset method is not supported.
   *
   * @throws UnsupportedOperationException always
   * @see InputStream#reset()
   */
  @Override
  public synchronized void reset() throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Cannot be supported.
   *
   * @return false
   * @see InputStream#markSupported()
   */
  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * Stages the next chunk in this order: the container header, then for each section its header
   * followed by compressed data chunks, then the footer. Each call stages at most one of these.
   */
  private void fill() throws IOException {
    if (!mWroteHeader) {
      writeHeader();
      return;
    }

    if (mCurrentSection != null) {
      writeSection();
      if (mSrc.available() != 0) {
        return;
      }
    }

    if (mSections.hasNext()) {
      SectionHeader sh = mSections.next();
      try {
        mCurrentSection = mContainer.getSectionInputStream(sh.getName(), sh.getVersion());
      } catch (ContainerException c) {
        throw new IOException(c);
      }
      // A fresh deflater per section writes through mContainerDest, so the size and checksum
      // recorded for the section cover the compressed bytes.
      mDeflater = new DeflaterOutputStream(mContainerDest, new Deflater(Deflater.BEST_SPEED));
      writeSectionHeader();
      return;
    }

    if (!mWroteFooter) {
      writeFooter();
    }
  }

  private void writeHeader() throws IOException {
    mDest.reset();
    Header h = mContainer.getHeader();

    mContainerDest.writeHeader(
            h.getContainerFlags(),
            h.getProductID(),
            h.getProductFlags(),
            h.getStartTime(),
            h.getSnapshotTime(),
            h.getSnapshotSequence(),
            h.getProgramName());
    mContainerDest.flush();
    mWroteHeader = true;
    byte[] bytes = mDest.getBytes();
    int count = mDest.size();
    mSrc.reset(bytes, 0, count);
  }

  private void writeSectionHeader() throws IOException {
    mDest.reset();
    // flags value 1 marks the section as deflate-compressed
    mContainerDest.startSection(mCurrentSection.getName(), mCurrentSection.getVersion(), 1);
    byte[] bytes = mDest.getBytes();
    int count = mDest.size();
    mSrc.reset(bytes, 0, count);
  }

  private void writeSection() throws IOException {
    mDest.reset();

    // Stops once the compressed output reaches BUFFER_SIZE or the section ends. finish() pushes
    // out the rest of that section's compressed data.
    while (mDest.size() < BUFFER_SIZE) {
      int read = mCurrentSection.read();
      if (read == -1) {
        mDeflater.finish();
        mCurrentSection = null;
        break;
      }
      mDeflater.write(read);
    }
    // flushing both.
    mDeflater.flush();
    mContainerDest.flush();

    byte[] bytes = mDest.getBytes();
    int count = mDest.size();
    mSrc.reset(bytes, 0, count);
  }

  private void writeFooter() throws IOException {
    mDest.reset();
    // Closing mContainerDest writes the section headers and footer into mDest.
    // ByteArrayOutputStream.close() has no effect, so the bytes stay readable.
    mContainerDest.close();
    mContainerDest.flush();

    mWroteFooter = true;
    byte[] bytes = mDest.getBytes();
    int count = mDest.size();
    mSrc.reset(bytes, 0, count);
  }

  private static class SharedBufferOutputStream extends ByteArrayOutputStream {

    public SharedBufferOutputStream(int size) {
      super(size);
    }

    /**
     * Returns the live internal array without copying. It is valid only up to size() and only
     * until the next reset or write.
     */
    public byte[] getBytes() {
      return buf;
    }

    public int remaining() {
      return buf.length - count;
    }
  }

  private static class SharedBufferInputStream extends ByteArrayInputStream {

    public SharedBufferInputStream(byte[] buf) {
      super(buf);
    }

    /**
     * Points the stream at a new array range without copying. For example, offset 0 and length 5
     * expose buffer[0..4].
     */
    public void reset(byte[] buffer, int offset, int length) {
      pos = offset;
      count = offset + length;
      buf = buffer;
    }
  }
}
