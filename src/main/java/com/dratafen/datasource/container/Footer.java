/*
 * Models the 16-byte record at the end of a container file: the offset of the section-header
 * table, an Adler-32 checksum of that table and a magic number, all big-endian. One constructor
 * reads and checks it from the file's tail, and the others hold values for writing. Writing either
 * recomputes the checksum from table bytes already in the file or emits the stored one.
 */
package com.dratafen.datasource.container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.Adler32;

/**
 * Footer of a snapshot file.
 *
 */
class Footer implements ContainerConstants {

  /**
   * 8-byte table offset plus 4-byte checksum plus 4-byte magic.
   */
  public static final int FOOTER_SIZE = 16;

  private long mSectionsOffset;
  private long mFooterOffset;

  private int mSectionsHeaderChecksum;

  Footer(RandomAccessFile raf) throws ContainerException {
    byte[] footerBytes = new byte[FOOTER_SIZE];
    try {
      // The footer is assumed to fill the file's last 16 bytes; a file shorter than that gives a
      // negative seek, which fails with an IOException.
      mFooterOffset = raf.length() - FOOTER_SIZE;
      raf.seek(mFooterOffset);
      raf.readFully(footerBytes);
    } catch (IOException ioe) {
      throw new ContainerException(ioe);
    }
    readFooterBytes(footerBytes);
  }

  Footer(long footerOffset, long sectionOffset, int checksum) {
    mFooterOffset = footerOffset;
    mSectionsOffset = sectionOffset;
    mSectionsHeaderChecksum = checksum;
  }

  Footer(long footerOffset) {
    // A table offset equal to the footer offset means an empty table, so containsSectionHeaders
    // returns false.
    this(footerOffset, footerOffset, 0);
  }

  private void readFooterBytes(byte[] footerBytes) throws ContainerException {
    DataInputStream dsi = new DataInputStream(new ByteArrayInputStream(footerBytes));
    int magic;
    try {
      mSectionsOffset = dsi.readLong();
      mSectionsHeaderChecksum = dsi.readInt();
      magic = dsi.readInt();
    } catch (IOException ioe) {
      throw new ContainerException(ioe);
    }
    // A mismatch means the tail is not a footer; the message points to truncation and the value
    // read is passed as its argument.
    if (magic != MAGIC_NUMBER) {
      throw new ContainerException(ContainerException.BAD_FOOTER_MAGIC, "Unable to open snapshot - if copied from elsewhere, the file may have been truncated.", new Object[]{magic});
    }
  }

  long getFooterOffset() {
    return mFooterOffset;
  }

  long getSectionHeadersOffset() {
    return mSectionsOffset;
  }

  int getSectionsHeaderChecksum() {
    return mSectionsHeaderChecksum;
  }

  void setSectionsHeaderOffset(long offset) {
    mSectionsOffset = offset;
  }

  /**
   * @return true if section headers lie between the section header offset and the footer
   */
  boolean containsSectionHeaders() {
    return mSectionsOffset != mFooterOffset;
  }

  /**
   * Called after deleting section headers
   */
  void deleteSectionHeaders() {
    mSectionsOffset = mFooterOffset;
  }

  private byte[] getFooterBytes(byte[] sectionHeaders) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bytes);
    Adler32 checksum = new Adler32();

    checksum.update(sectionHeaders);
    mSectionsHeaderChecksum = (int) checksum.getValue();

    dos.writeLong(mSectionsOffset);
    dos.writeInt(mSectionsHeaderChecksum);
    dos.writeInt(MAGIC_NUMBER);
    dos.flush();

    return bytes.toByteArray();
  }

  void write(RandomAccessFile raf) throws IOException {
    // The current file pointer becomes the footer position, and the table is taken to run from
    // mSectionsOffset up to it; that span must fit in an int.
    mFooterOffset = raf.getFilePointer();
    byte[] sectionHeaders = new byte[(int) (mFooterOffset - mSectionsOffset)];

    raf.seek(mSectionsOffset);
    raf.readFully(sectionHeaders);

    // Re-reading the table moved the pointer, so it is moved back before the footer is written.
    raf.seek(mFooterOffset);
    raf.write(getFooterBytes(sectionHeaders));
  }

  /**
   * Unlike the file version, this writes the stored checksum as is, so the caller must already
   * have set it.
   */
  void write(DataOutputStream dos) throws IOException {
    dos.writeLong(mSectionsOffset);
    dos.writeInt(mSectionsHeaderChecksum);
    dos.writeInt(MAGIC_NUMBER);
    dos.flush();
  }

  void dump(OutputStream os) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("FOOTER");
    buffer.append(LINE_SEPARATOR);
    buffer.append("Expected footer location: ");
    buffer.append(getFooterOffset());
    buffer.append(LINE_SEPARATOR);
    buffer.append("SectionHeader offset: ");
    buffer.append(getSectionHeadersOffset());
    buffer.append(LINE_SEPARATOR);
    buffer.append("SectionHeader checksum: ");
    buffer.append(getSectionsHeaderChecksum());
    buffer.append(LINE_SEPARATOR);
    try {
      os.write(buffer.toString().getBytes());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
