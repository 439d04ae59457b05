package com.dratafen.datasource.container;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

/**
 * Factory for Container objects
 *
 * A temporary file will be created whenever decompression is needed
 * during an operation that requires access to the file. That
 * file is marked for deletion when the VM exits.
 */
public class ContainerFactory {
  private static final Logger log = Logger.getLogger("snapshot");

  /**
   * Opens the file as a Container
   *
   * @param fileName filename of the file to open
   * @return the Container representation of the file
   * @throws ContainerException if there is an error opening or reading the file
   */
  public static Container containerFromFile(String fileName) throws ContainerException {
    return containerFromFile(new File(fileName));
  }

  /**
   * Opens the file as a Container
   *
   * @param file the File to open
   * @return the Container representation of the file
   * @throws ContainerException if there is an error opening or reading the file
   */
  public static Container containerFromFile(File file) throws ContainerException {
    // A compressed container is rebuilt into a temporary file, and the Container is opened on that
    // copy instead of the given file. The copy is removed only when the VM exits.
    if (Container.isContainerCompressed(file)) {
      try {
        File temp = rebuildContainer(file, null);
        temp.deleteOnExit();
        file = temp;
      } catch (IOException ioe) {
        throw new ContainerException(ioe);
      }
    }
    return new Container(file, null);
  }

  /**
   * Opens an InputStream over the Container, rebuilding the Container file if necessary
   *
   * @param file the File to open
   * @return a stream producing the Container represented by the given file
   * @throws ContainerException if there is an attempt to read an invalid Container
   * @see Container#isContainerCompressed(File)
   * @see #rebuildContainer(File, File)
   * @see #decompress(File, File)
   */
  public static ContainerInputStream containerInputStream(File file) throws ContainerException {
    Container container = ContainerFactory.containerFromFile(file);
    return new ContainerInputStream(container);
  }

  /**
   * Determines if a file is a supported container
   *
   * @param fileName the name of the file
   * @return true if the file is a supported Container
   * @see Container#isSupportable(File)
   */
  public static boolean isSupportedContainer(String fileName) {
    return Container.isSupportable(new File(fileName));
  }

  /**
   * Converts an old Container to a new one
   * <p>
   * This operation assumes that the caller has already ensured that the file needs to be rebuilt as a new Container.
   * </p>
   *
   * @param src the old Container to be rebuilt
   * @param tempDir temporary directory for holding the new Container
   * @return the file that must be retained in order to access the new Container, to be cleaned up by the caller
   * @throws ContainerException if there is an error reading or writing the Container
   * @throws IOException if unable to create temporary files
   * @see Container#isContainerCompressed(File)
   */
  public static File rebuildContainer(File src, File tempDir) throws ContainerException, IOException {
    // The caller must have checked that the file needs rebuilding. A null tempDir sends the
    // intermediate files to the default temporary directory.
    File temp = decompress(src, tempDir);
    Container container = new Container(temp, tempDir);
    Map<SectionHeader.ID,SectionImpl> reinject = Collections.emptyMap();
    File newContainer = container.rebuildContainer(reinject, reinject);
    // The decompressed file is needed only to produce the rebuilt one, so its Container is closed
    // before the result is returned.
    container.close(); // release temp
    return newContainer;
  }

  /**
   * Copies the container into a new temp file and clears the compressed flag in the copied header.
   * The payload is inflated when the source header marks it compressed and copied unchanged
   * otherwise.
   */
  private static File decompress(File containerFile, File tempDir)
          throws ContainerException, IOException {

    FileInputStream fin = null;
    FileOutputStream fos = null;

    // The "jpsnap" prefix and ".tmp" suffix are what clearTempFiles matches.
    File outputFile = File.createTempFile("jpsnap", ".tmp", tempDir);
    outputFile.deleteOnExit();

    InputStream is = null;
    try {
      // read the header, then reopen and skip past it
      fin = new FileInputStream(containerFile);
      Header header = new Header(fin);

      // Reopening gives a stream at offset zero, whatever the Header constructor consumed, so the
      // payload starts exactly getSize() bytes in.
      fin.close();
      fin = new FileInputStream(containerFile);

      int skip = header.getSize();
      for (; skip > 0; ) {
        skip -= fin.skip(header.getSize());
      }

      fos = new FileOutputStream(outputFile);
      boolean wasCompressed = header.isFileCompressed();
      // Cleared before writing so the copy's header describes the inflated payload that follows
      // it.
      header.setFileCompressed(false);
      header.write(fos);

      if (wasCompressed) {
        is = new InflaterInputStream(fin);
      } else {
        is = new BufferedInputStream(fin);
      }

      byte[] buffer = new byte[0x10000];

      int readCount;
      while ((readCount = is.read(buffer)) != -1) {
        fos.write(buffer, 0, readCount);
      }
    } finally {
      if (fos != null) {
        fos.close();
      }
      // Closing the wrapping stream also closes fin, so fin is closed directly only when no
      // wrapper was created.
      if (is != null) {
        is.close();
      } else if (fin != null) {
        fin.close();
      }
    }

    return outputFile;
  }

  /**
   * Build a new, empty Container in the given file
   *
   * @param file the filename of the new Container, will be overwritten if it exists
   * @param containerFlags flags, as per Header
   * @param productID the product identifier
   * @param productFlags flags as per Header
   * @param startTime unixtime the VM started
   * @param snapshotTime unixtime for this snapshot
   * @param snapshotSequence this snapshots sequence
   * @param programName the name of the program
   * @return the newly created Container
   * @throws ContainerException if there is an error reading or writing to the file
   */
  public static Container buildEmptyContainer(File file,
          int containerFlags,
          int productID,
          int productFlags,
          long startTime,
          long snapshotTime,
          int snapshotSequence,
          String programName)
          throws ContainerException {

    // An existing file must be writable. A missing file is created by RandomAccessFile.
    if (file.exists() && !file.canWrite()) {
      throw new ContainerException(13, "Unable to write to file {0}", new Object[]{file.getName()});
    }
    try {
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      // Truncates so that leftover bytes of an existing file do not follow the new footer.
      raf.setLength(0);

      Header header = new Header(containerFlags, productID,
              productFlags,
              startTime,
              snapshotTime,
              snapshotSequence,
              programName);
      header.write(raf);
      // The footer sits right after the header, and its section-header offset equals its own
      // offset, so the container has no sections.
      Footer footer = new Footer(raf.getFilePointer());
      footer.write(raf);
      raf.close();
    } catch (IOException e) {
      throw new ContainerException(70, "Unable to create snapshot: {0}", new Object[]{e.getMessage()});
    }
    return containerFromFile(file);
  }

  /**
   * Clears temporary files prefixed with jpsnap and suffixed with .tmp
   * that are older than a given date. This method fails silently.
   *
   * @param tempDirName name of temporary directory
   * @param olderThan comparison time
   */
  public static void clearTempFiles(String tempDirName, final long olderThan) {
    File tempDir;
    try {
      // The throwaway file only reveals which directory createTempFile resolves to, so a null name
      // yields the default temporary directory.
      File tempFile = File.createTempFile("jpsnap", ".tmp",
              (tempDirName == null) ? null : new File(tempDirName));
      tempFile.deleteOnExit();
      tempDir = tempFile.getParentFile();
      tempFile.delete();
    } catch (IOException ioe) {
      log.info("Unable to determine temporary directory: " + tempDirName);
      return;
    }

    File[] tempFiles = tempDir.listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        return name.startsWith("jpsnap") && name.endsWith(".tmp");
      }
    });

    // listFiles returns null when the path is not a directory or cannot be read.
    if (tempFiles == null) {
      return;
    }

    for (File tmp : tempFiles) {
      // olderThan is compared with lastModified in milliseconds since the epoch. Failed deletes
      // are ignored.
      if (tmp.canWrite() && tmp.canRead()
              && tmp.lastModified() < olderThan) {
        tmp.delete();
      }
    }
  }
}
