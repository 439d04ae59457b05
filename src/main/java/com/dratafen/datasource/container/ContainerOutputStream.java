/*
 * Writes a container as a stream: a header followed by a version string, then sections each
 * preceded by a marker, then a table of section headers and a footer. Every byte, whether from the
 * raw write methods or the typed put methods, passes through this class's write methods, which
 * keep a running byte offset and an Adler-32 checksum. Sections and the header table are located
 * and verified by those two values. The header must be written first, sections are opened with
 * startSection, and close finishes the last section and appends the table and footer.
 */
package com.dratafen.datasource.container;

import com.dratafen.datasource.util.Resources;
import com.dratafen.util.Version;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * Simplifies production of multi-section Container files
 *
 */
public class ContainerOutputStream extends OutputStream {

  /**
   * Destination for all bytes; write to it only through this class's write methods, or the offsets
   * and checksums recorded for sections drift.
   */
  private OutputStream mOut;
  /**
   * Wraps this object rather than mOut, so typed writes are counted in mOffset and mChecksum.
   */
  private DataOutputStream mDataOut;
  /**
   * Reset at each section start and before the header table, so it covers only the current
   * section's bytes or only the table.
   */
  private Adler32 mChecksum = new Adler32();
  private ArrayList<SectionInfo> mSections = new ArrayList<SectionInfo>();
  private long mOffset;
  private boolean mHeader;
  private boolean mClosed;

  /**
   * Construct a ContainerOutputStream from any OutputStream
   *
   * @param out destination stream
   */
  public ContainerOutputStream(OutputStream out) {
    mOut = out;
    mDataOut = new DataOutputStream(this);
  }

  /**
   * Construct a ContainerOutputStream from a File
   *
   * @param file File location for stream
   * @throws IOException
   */
  public ContainerOutputStream(File file) throws IOException {
    mOut = new BufferedOutputStream(new FileOutputStream(file));
    mDataOut = new DataOutputStream(this);
  }

  /**
   * Construct a ContainerOutputStream from a filename
   *
   * @param filename name of file to stream to
   * @throws IOException
   */
  public ContainerOutputStream(String filename) throws IOException {
    this(new File(filename));
  }

  /**
   * Write the Container header to the stream.
   *
   * @throws IOException if a header has already been written
   */
  public void writeHeader(int containerFlags, int productID,
          long productFlags,
          long startTime,
          long snapshotTime,
          int snapshotSequence,
          String programName)
          throws IOException {
    if (mHeader) {
      throw new IOException(Resources.instance().getMessage("container_dup_header_msg"));
    }

    Header header = new Header(containerFlags,
            productID,
            productFlags,
            startTime,
            snapshotTime,
            snapshotSequence,
            programName);
    // Set before the write, so a header write that fails part way still blocks a second header.
    mHeader = true;
    header.write(this);
    writeVersionInfo();
  }

  /**
   * Closes the current section, if any, and starts a new one.
   */
  public void startSection(String name, int version, int flags) throws IOException {
    // Requires a header and an open stream; the previous section's size and checksum are recorded
    // before the next marker is written, so the marker is not counted in that section.
    checkValid();
    closeSection();
    writeSectionMarker(name);

    // The start offset is taken after the marker, so a section's size and checksum cover only its
    // payload.
    mSections.add(new SectionInfo(name, version, flags, mOffset));
    mOut.flush();
    mChecksum.reset();
  }

  /**
   * Closes the last section and writes the section headers and the footer.
   */
  @Override
  public void close() throws IOException {
    // A second close does nothing, but close before any header throws via checkValid.
    if (mClosed) {
      return;
    }
    checkValid();
    mClosed = true;
    closeSection();

    // An empty name writes a terminating marker with 32 zero name bytes after the last section.
    writeSectionMarker(null);
    mOut.flush(); // make sure the terminating section header is updated
    // Resetting here makes the checksum cover only the section-header table written next.
    mChecksum.reset();

    long sectionOffset = mOffset;
    for (SectionInfo si : mSections) {
      SectionHeader sh = new SectionHeader(si.getName(),
              si.getStartOffset(), si.getSize(),
              si.getFlags(), si.getVersion(),
              si.getChecksum());
      sh.write(this);
    }
    mOut.flush();
    int shCheck = (int) mChecksum.getValue();

    long fOffset = mOffset;
    Footer foot = new Footer(fOffset, sectionOffset, shCheck);
    // mDataOut routes through this stream, so the footer bytes also advance mOffset, though the
    // table checksum was already taken.
    foot.write(mDataOut);
    mOut.flush();
    mOut.close();
  }

  @Override
  public void flush() throws IOException {
    mOut.flush();
  }

  @Override
  public void write(byte[] b) throws IOException {
    mOut.write(b);
    mChecksum.update(b, 0, b.length);
    mOffset += b.length;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    mOut.write(b, off, len);
    mChecksum.update(b, off, len);
    mOffset += len;
  }

  @Override
  public void write(int b) throws IOException {
    mOut.write(b);
    mChecksum.update(b);
    mOffset++;
  }

  public void putByte(byte b) throws IOException {
    write(b);
  }

  public void putChar(char c) throws IOException {
    mDataOut.writeChar(c);
  }

  public void putDouble(double d) throws IOException {
    mDataOut.writeDouble(d);
  }

  public void putFloat(float f) throws IOException {
    mDataOut.writeFloat(f);
  }

  public void putInt(int i) throws IOException {
    mDataOut.writeInt(i);
  }

  public void putShort(short s) throws IOException {
    mDataOut.writeShort(s);
  }

  public void putLong(long l) throws IOException {
    mDataOut.writeLong(l);
  }

  /**
   * The assertion runs only when assertions are enabled; otherwise writeShort keeps the low 16
   * bits, just as putU4 keeps the low 32.
   */
  public void putU2(int u2) throws IOException {
    assert u2 <= 0xFFFF : "U2 overflow: " + u2;
    mDataOut.writeShort(u2);
  }

  public void putU4(long u4) throws IOException {
    assert u4 <= 0xFFFFFFFFL : "U4 overflow: " + u4;
    mDataOut.writeInt((int) u4);
  }

  /**
   * A wide id takes 8 bytes, a narrow one 4 bytes holding its low 32 bits.
   */
  public void putID(long id, boolean isWide) throws IOException {
    if (isWide) {
      mDataOut.writeLong(id);
    } else {
      assert id <= 0xFFFFFFFFL : "ID overflow: " + id;
      mDataOut.writeInt((int) id);
    }
  }

  /**
   * Writes a long value (between Long.MIN_VALUE and Long.MAX_VALUE) to
   * the stream using a variable number of bytes.
   * 
   * @param value
   * @throws java.io.IOException
   */
  public void putV8(long value) throws IOException {

    // The magnitude is built right-aligned in a 9-byte buffer; the first written byte carries len
    // minus 2 in bits 5 to 7, the sign in bit 4 and the top nibble of the magnitude in bits 0 to
    // 3. For example 5 gives 00 05, -5 gives 10 05 and 0x1234 gives 20 12 34.
    byte[] buf = new byte[9];
    int curr = buf.length - 1;
    int start = curr;

    byte sign = 0;
    if (value < 0) {
      sign = (byte) 0x10;
      if (value == Long.MIN_VALUE) {
        // Negating Long.MIN_VALUE overflows, so it is written as a negative zero.
        value = 0;
      } else {
        value = -value;
      }
    }

    // Stores bytes from the least significant end; start tracks the highest non-zero byte, so a
    // zero value leaves start at the last slot.
    while (curr > 0 && value != 0L) {
      buf[curr] = (byte) (value & 0xFF);
      if (buf[curr] != 0) {
        start = curr;
      }
      value >>= 8;
      curr--;
    }
    buf[curr] = 0;
    // If the top byte's high nibble is in use, one more leading byte is needed to hold the length
    // and sign bits.
    if ((buf[start] & 0xF0) != 0) {
      --start;
    }

    int len = buf.length - start;

    // At least two bytes are always written, so 0 comes out as 00 00.
    if (len < 2) {
      start -= (2 - len);
      len = 2;
    }

    buf[start] |= (sign | ((len - 2) << 5));
    write(buf, start, len);
  }

  public void putBytes(byte[] bytes) throws IOException {
    write(bytes);
  }

  public void putBytes(byte[] bytes, int offset, int length) throws IOException {
    write(bytes, offset, length);
  }

  public long getFilePointer() {
    return mOffset;
  }

  /**
   * @return the number of bytes written since the start of the current section
   */
  public long getSectionOffset() {
    // Throws IndexOutOfBoundsException if no section has been started.
    SectionInfo section = mSections.get(mSections.size() - 1);
    return mOffset - section.getStartOffset();
  }

  private void checkValid() throws IOException {
    if (!mHeader) {
      throw new IOException(Resources.instance().getMessage("container_no_header_msg"));
    }
    if (mClosed) {
      throw new IOException(Resources.instance().getMessage("container_closed_msg"));
    }
  }

  private void closeSection() throws IOException {
    // With no section started there is nothing to record; header bytes belong to no section.
    int curr = mSections.size();
    if (curr > 0) {
      SectionInfo section = mSections.get(curr - 1);
      section.setSize(mOffset - section.getStartOffset());
      section.setChecksum(mChecksum.getValue());
    }
  }

  private void writeVersionInfo() throws IOException {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n");
    buffer.append(Version.PRODUCT);
    buffer.append(" ").append(Version.FULL);
    buffer.append(" ").append(Version.YEAR);
    buffer.append(" ").append(Version.BUILD);
    buffer.append("\n");
    mDataOut.writeUTF(buffer.toString());
  }

  private void writeSectionMarker(String name) throws IOException {
    mDataOut.writeLong(ContainerConstants.SECTION_MARKER);

    if (name == null) {
      name = "";
    }
    try {
      // The name field is fixed at 32 bytes: shorter names are zero-padded, longer ones keep only
      // their first 32 bytes.
      int len = 32;
      byte[] buf = name.getBytes("UTF-8");
      if (buf.length < len) {
        byte[] copy = new byte[len];
        System.arraycopy(buf, 0, copy, 0, buf.length);
        buf = copy;
      }
      write(buf, 0, 32);
    } catch (UnsupportedEncodingException e) {
      assert false : "JVM is required to support UTF-8";
    }
  }

  private static class SectionInfo {

    private String mName;
    private long mStartOffset;
    private long mSize;
    private int mFlags;
    private int mVersion;
    private int mChecksum;

    /**
     * Size and checksum stay zero until closeSection fills them when the next section starts or
     * the stream closes.
     */
    SectionInfo(String name, int version, int flags, long start) {
      mName = name;
      mStartOffset = start;
      mFlags = flags;
      mVersion = version;
    }

    String getName() {
      return mName;
    }

    long getStartOffset() {
      return mStartOffset;
    }

    long getSize() {
      return mSize;
    }

    int getFlags() {
      return mFlags;
    }

    int getVersion() {
      return mVersion;
    }

    int getChecksum() {
      return mChecksum;
    }

    void setSize(long size) {
      mSize = size;
    }

    void setChecksum(long checksum) {
      mChecksum = (int) checksum;
    }
  }
}
