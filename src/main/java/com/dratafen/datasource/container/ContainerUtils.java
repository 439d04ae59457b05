package com.dratafen.datasource.container;

import com.klg.commonconsole.logging.JPLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Miscellaneous utility methods for <code>Container</code>s.
 *
 */
public class ContainerUtils implements ContainerConstants {
    /**
     * The logger for this class.
     */
    private static final Logger log = Logger.getLogger(JPLogger.SNAPSHOT.getName());

    /**
     * Generate checksum for a given byte array.
     *
     * @param bytes byte array to generate checksum value for.
     * @return the checksum value.
     */
    static int checksum(byte[] bytes) {
        Adler32 adler = new Adler32();
        adler.update(bytes);
        // Adler32 yields 32 bits in a long, and the cast keeps the low 32, so large values turn
        // negative; for example 0xFFFFFFFF gives -1.
        return (int) adler.getValue();
    }

    /**
     * Generate checksum for a given section.
     *
     * @param section <code>Section</code> to generate checksum for.
     * @return the checksum value.
     */
    static int checksum(ReadableSection section) {
        // Rewinds so the checksum covers the whole section whatever its prior position. The
        // section is left at its end.
        section.toOffset(0);
        ReadableSectionInputStream sectionIn = new ReadableSectionInputStream(section);
        CheckedInputStream cin = new CheckedInputStream(sectionIn,
                                                        new Adler32());
        byte[] buff = new byte[2048];
        int nr = 0;
        try {
            // CheckedInputStream updates the checksum on every read; the loop ends when read
            // returns -1.
            while (nr >= 0) {
                nr = cin.read(buff);
            }
        } catch (IOException ioe) {
        }
        // If an IOException ends the loop early, the checksum covers only the bytes read so far.
        return (int) cin.getChecksum().getValue();
    }

    /**
     * Create an empty container file.
     *
     * @param file                the container file.
     * @param systemId            product system event ID.
     * @param systemVersionMajor  three - part version number. Major number.
     * @param systemVersionMedium three - part version number. Medium number.
     * @param created             creation date/time stamp.
     * @param modified            last modification date/time stamp.
     * @param productFlags        bit mask denoting features of products.
     * @param productName         free-form description of the container file.
     * @return Container and underlying empty (baseline) file.
     * @throws ContainerException on any error.
     */
    public static Container buildEmptyContainer(File file,
                                                int systemId,
                                                int systemVersionMajor,
                                                int systemVersionMedium,
                                                long created,
                                                long modified,
                                                int productFlags,
                                                String productName) throws ContainerException {
        // A file that does not exist yet passes, because RandomAccessFile in "rw" mode creates it.
        if (file.exists() && !file.canWrite()) {
            throw new ContainerException(13,
                                         "Unable to write to file {0}", new Object[]{file.getName()});
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Truncates existing content so no old bytes remain past the new footer.
            raf.setLength(0); // make sure
            // write the header
            Header header = new Header(systemId, systemVersionMajor, systemVersionMedium,
                                       created, modified, productFlags, productName);
            header.write(raf);
            // write empty footer
            Footer footer = new Footer(raf.getFilePointer());
            footer.write(raf);
            raf.close();
        } catch (IOException ioe) {
            throw new ContainerException(70, new StringBuffer()
                    .append("Unable to create snapshot: ").append(ioe.getMessage()).toString(),
                                         new Object[0]);
        }
        // Reopened through the factory so the returned container reads its header back from disk.
        return ContainerFactory.containerFromFile(file);
    }

    /**
     * This method will clear the temporary files created by Container handling.
     *
     * @param dir the directory to list files in (same used when temp files were created)
     *            <em>CAN be null</em>.
     */
    public static void clearTempFiles(String dir) {
        // This method builds a temp file to find the location of the one used
        // originally.  It then proceeds to remove all suitable files from that
        // location.  It will only remove files it can read and write to, and
        // only those whose footer contains no section headers.
        File tempFile = null;
        File tempLocationFile = null;
        try {
            // A throwaway temp file is created and deleted only to learn which directory
            // createTempFile uses. With a null dir that is the default temporary directory.
            tempFile = File.createTempFile("jpsnap", ".tmp", dir == null ? null : new File(dir));
            tempLocationFile = tempFile.getParentFile();
            tempFile.delete();
        } catch (IOException ioe) {
            log.info(new StringBuffer()
                             .append("Unable to determine temporary directory: ").append(dir).toString());
            return;
        }
        File[] tempFilesToRemove = tempLocationFile
                .listFiles(new FilenameFilter() {
                    public boolean accept(File f, String s) {
                        // Matches the same prefix and suffix as the probe, so only files named
                        // like it are considered.
                        return (s.startsWith("jpsnap") && s.endsWith(".tmp"));
                    }
                });

        // listFiles returns null when the directory cannot be listed.
        if (tempFilesToRemove == null) {
            return;
        }

        for (int i = 0; i < tempFilesToRemove.length; i++) {
            if (tempFilesToRemove[i].canWrite() && tempFilesToRemove[i].canRead()) {
                try {
                    RandomAccessFile raf =
                            new RandomAccessFile(tempFilesToRemove[i].getAbsolutePath(), "r");
                    // Files whose footer still lists section headers are kept; only those with
                    // none are deleted.
                    boolean separated = !(new Footer(raf)).containsSectionHeaders();

                    raf.close();

                    if (separated) {
                        tempFilesToRemove[i].delete();
                    }
                } catch (IOException ioe) {
                    log.info(new StringBuffer()
                                     .append("Exception while attempting to remove temp files: ")
                                     .append(ioe.getMessage()).toString());
                } catch (ContainerException ce) {
                    // A failure on one file is logged and the loop moves on to the next.
                    log.info(new StringBuffer()
                                     .append("Exception while attempting to remove temp files: ")
                                     .append(ce.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Perform a Container check.
     *
     * @param container      the Container to check.
     * @param tempFilePrefix prefix for any temporary file creation.
     * @throws ContainerException the Container check failed.
     */
    public static void check(Container container, String tempFilePrefix)
            throws ContainerException {
        ((ContainerImpl) container).check(tempFilePrefix);
    }

    /**
     * Write this Container to a new file, with the given options.
     * <p>
     * <p>
     * Sections are compressed.
     *
     * @param container  the Container to save.
     * @param outputFile fully qualified name of output file.
     * @throws ContainerException if any error occurs in the read/write
     *                            process for this Container.
     */
    public static void saveAs(Container container, String outputFile, String tempFilePrefix)
            throws ContainerException {
        // This path always compresses. The container is then renamed to the output, which runs the
        // file checks again.
        saveAs(container.getSectionAccess(tempFilePrefix), outputFile, true);
        // update to point to the new file
        ((ContainerImpl) container).setContainerName(outputFile);
    }

    /**
     * Write this Container to a new file, with the given options.
     * <p>
     * <p>
     * The section access must have been flushed before this method is
     * called, or old data (with respect to the resulting Container)
     * may be written out which would lead to an inconsistent Container.
     *
     * @param sectionAccess <code>SectionAccess</code> object used
     *                      for Container object from which this save was called.
     * @param outputFile    fully qualified name of output file.
     * @param compress      whether or the sections should be compressed in the given file.
     * @throws ContainerException if any error occurs in the read/write
     *                            process for this Container.
     */
    private static void saveAs(SectionAccess sectionAccess, String outputFile, boolean compress)
            throws ContainerException {
        saveContainerAs(((SectionAccessImpl) sectionAccess).getFile(), outputFile, compress);
    }

    /**
     * Write this Container to a new file, with the given options.
     * <p>
     * <p>
     * The section access must have been flushed before this method is
     * called, or old data (with respect to the resulting Container)
     * may be written out which would lead to an inconsistent Container.
     *
     * @param containerFile the source file to copy from.
     * @param outputFile    fully qualified name of output file.
     * @param compress      whether or the sections should be compressed in the given file.
     * @throws ContainerException if any error occurs in the read/write
     *                            process for this Container.
     */
    static void saveContainerAs(File containerFile, String outputFile, boolean compress)
            throws ContainerException {
        // check if file exists
        File f = new File(outputFile);
        // A missing output file is allowed; FileOutputStream creates it.
        if (f.exists() && !f.canWrite()) {
            throw new ContainerException(13,
                                         "Unable to write to file {0} - check user permissions.",
                                         new Object[]{outputFile});
        }
        // the output must not be the source file (cannot overwrite)
        try {
            // Canonical paths are compared so relative paths or links to the source are also
            // caught. Opening the source for output would truncate it while it is being read.
            if (f.getCanonicalPath().equals(containerFile.getCanonicalPath())) {
                throw new IOException("Unable to overwrite file.");
            }
        } catch (IOException e) {
            throw new ContainerException(e);
        }
        FileInputStream in = null;
        InputStream compressedIn = null;
        InputStream uncompressedIn = null;
        FileOutputStream fout = null;
        OutputStream compressedOut = null;
        OutputStream uncompressedOut = null;
        try {
            // now copy the data following the header into the output file.
            // there's no point in validating the SectionHeaders, as we're
            // writing them all out again anyway.
            in = new FileInputStream(containerFile);
            // The first stream reads only the header, to learn its size and compression flag. A
            // second stream is opened and skipped past the header so the copy starts at the body.
            Header header = new Header(in);
            in.close();
            in = new FileInputStream(containerFile);
            long bytesRead = header.getSize();
            in.skip(bytesRead);
            fout = new FileOutputStream(f);
            boolean fileOriginallyCompressed = header.isFileCompressed();
            // The header is written with the new flag so it describes the body that follows.
            header.setFileCompressed(compress);
            header.write(fout);
            // uncompressed -> compressed
            if (!fileOriginallyCompressed && compress) {
                uncompressedIn = new BufferedInputStream(in);
                // The whole body after the header becomes one deflate stream. BEST_SPEED favours
                // speed over ratio.
                compressedOut = new DeflaterOutputStream(fout, new Deflater(Deflater.BEST_SPEED));
                byte[] buff = new byte[65536];
                int nRead = 0;
                while ((nRead = uncompressedIn.read(buff)) != -1) {
                    compressedOut.write(buff, 0, nRead);
                }
            }/* compressed -> uncompressed*/
            else if (fileOriginallyCompressed && !compress) {
                // The reverse case inflates the body as that single stream.
                compressedIn = new InflaterInputStream(in);
                uncompressedOut = new BufferedOutputStream(fout);
                byte[] buff = new byte[65536];
                int nRead = 0;
                while ((nRead = compressedIn.read(buff)) != -1) {
                    uncompressedOut.write(buff, 0, nRead);
                }
            }/*uncompressed -> uncompressed*/
            else if (!fileOriginallyCompressed && !compress) {
                uncompressedIn = new BufferedInputStream(in);
                uncompressedOut = new BufferedOutputStream(fout);
                byte[] buff = new byte[65536];
                int nRead = 0;
                while ((nRead = uncompressedIn.read(buff)) != -1) {
                    uncompressedOut.write(buff, 0, nRead);
                }
            }/* compressed -> compressed: copied as is */
            else {
                uncompressedIn = new BufferedInputStream(in);
                uncompressedOut = new BufferedOutputStream(fout);
                byte[] buff = new byte[65536];
                int nRead = 0;
                while ((nRead = uncompressedIn.read(buff)) != -1) {
                    uncompressedOut.write(buff, 0, nRead);
                }
            }
            // Closing the outermost stream finishes the deflate data and flushes buffers before
            // the file closes. Closing only fout would drop the deflater's trailing output.
            if (uncompressedOut != null) {
                uncompressedOut.close();
            } else if (compressedOut != null) {
                compressedOut.close();
            }
        } catch (IOException ioe) {
            throw new ContainerException(ioe);
        } finally {
            try {
                if (uncompressedIn != null) {
                    uncompressedIn.close();
                }
                if (compressedIn != null) {
                    compressedIn.close();
                }
                // Repeats the close for paths where an exception skipped the one above. Errors
                // here are only logged.
                if (uncompressedOut != null) {
                    uncompressedOut.close();
                } else if (compressedOut != null) {
                    compressedOut.close();
                } else if (fout != null) {
                    fout.close();
                }
            } catch (IOException ioe) {
                log.info(new StringBuffer()
                                 .append("Exception on closing file streams for copy: ")
                                 .append(ioe.getMessage()).toString());
            }
        }
    }

    /**
     * Dump the Container specific data into the specified output stream with
     * formatting information.
     *
     * @param container the Container to dump.
     * @param ostream   stream to write dump data to.
     * @throws ContainerException if the Container's <code>dump()</code> fails.
     */
    public static void dump(Container container, OutputStream ostream) throws ContainerException {
        ((ContainerImpl) container).dump(ostream);
    }
}
