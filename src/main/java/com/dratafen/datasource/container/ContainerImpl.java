package com.dratafen.datasource.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Container backed by a single file on disk.
 */
public class ContainerImpl implements Container {

    // Fully qualified file name for the Container
    private String mContainerName;
    // File object.
    private File mContainerFile;
    // The file header information.
    private final Header mHeader;
    // SectionAccess object.
    private SectionAccessImpl mSectionAccess;

    /**
     * Constructs a Container from the given <code>File</code> object.
     *
     * @param file the <code>File</code> to base the Container on.
     * @throws ContainerException if any error occurs reading the header or footer.
     */
    ContainerImpl(File file) throws ContainerException {
        // The absolute path becomes the name, so a relative File still yields a fully qualified
        // name.
        this(file.getAbsolutePath(), file);
    }

    /**
     * Constructs a Container from the given <code>String</code> as a
     * fully qualified file name.
     *
     * @param name fully qualified file name of the Container.
     * @throws ContainerException if any error occurs reading the header or footer.
     */
    ContainerImpl(String name) throws ContainerException {
        this(name, new File(name));
    }

    /**
     * Container constructor that takes both the fully qualified file name
     * as a <code>String</code> to identify the Container, and the actual
     * <code>File</code>.
     *
     * @param name fully qualified file name of the Container.
     * @param file the actual <code>File</code> to use.
     * @throws ContainerException if any error occurs reading the header or footer.
     */
    private ContainerImpl(String name, File file) throws ContainerException {
        mContainerName = name;
        mContainerFile = file;
        // Runs before opening, so a missing, unreadable or unwritable file fails with its own code
        // instead of a stream error.
        fileChecks();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(mContainerFile);
        } catch (FileNotFoundException fnfe) {
            // Reached when opening fails even though the checks passed; reports the same code as a
            // missing file.
            throw new ContainerException(10,
                                         "Unable to locate file {0}", new Object[]{mContainerName});
        }
        try {
            // Only the header is read here. Footer and sections are left to the section access,
            // created on demand.
            mHeader = new Header(fin);
            fin.close();
        } catch (IOException ioe) {
            throw new ContainerException(ioe);
        } finally {
            try {
                // Closes again in finally so the stream is also released when reading the Header
                // fails. Errors from this close are ignored.
                fin.close();
            } catch (IOException e) {
            }
        }
        // Null means no section access yet; getSectionAccess creates it on first use.
        mSectionAccess = null;
    }

    /**
     * A Convenience method to perform necessary file access checks on the
     * Container's underlying file.
     *
     * @throws ContainerException if the it can't read or write from the underlying file.
     */
    private void fileChecks() throws ContainerException {
        if (!mContainerFile.exists()) {
            throw new ContainerException(10,
                                         "Unable to locate file {0}", new Object[]{mContainerName});
        }
        if (!mContainerFile.canRead()) {
            throw new ContainerException(12,
                                         "Unable to read from file {0} - check user permissions.",
                                         new Object[]{mContainerName});
        }
        if (!mContainerFile.canWrite()) {
            throw new ContainerException(13,
                                         "Unable to write to file {0} - check user permissions.",
                                         new Object[]{mContainerName});
        }
    }

    /**
     * Returns the fully qualified file name of the Container.
     *
     * @return the fully qualified file name of the Container.
     */
    public String getContainerName() {
        return mContainerName;
    }

    /**
     * Sets the fully qualified file name of the Container.
     *
     * @param name the new fully qualified file name.
     * @throws ContainerException if the it can't read or write from the underlying file.
     */
    void setContainerName(String name) throws ContainerException {
        mContainerName = name;
        mContainerFile = new File(mContainerName);
        // Name and file are replaced before the checks run, so on failure this object already
        // refers to the new name.
        fileChecks();
    }

    /**
     * Returns the <code>Header</code> object for this Container.
     *
     * @return the <code>Header</code> object for this Container.
     */
    public Header getHeader() {
        return mHeader;
    }

    /**
     * Returns an object used to access this Container's <code>Section</code>s.
     *
     * @return an object used to access this Container's <code>Section</code>s.
     * @throws ContainerException if there is any error instantiating the
     *                            <code>SectionAccess</code> object.
     */
    public SectionAccess getSectionAccess(String fileNamePrefix)
            throws ContainerException {
        // The instance is cached, so only the first call's prefix is used and later prefixes have
        // no effect.
        if (mSectionAccess == null) {
            mSectionAccess = new SectionAccessImpl(mContainerFile, fileNamePrefix);

        }
        return mSectionAccess;
    }

    /**
     * Closes this Container, flushing any unsaved changes to the Container's file.
     */
    public void close() throws ContainerException {
        // Passing the current compression state keeps the file's format, so no section access is
        // created if none exists yet.
        close(mHeader.isFileCompressed(), null);
    }

    /**
     * Closes this Container, flushing any unsaved changes to the Container's file.
     *
     * @param compress when set to true, <code>close()</code> will save temporary data
     *                 after compressing and when set to false will expand sections.
     */
    public void close(boolean compress, String fileNamePrefix)
            throws ContainerException {
        // A change of format forces the section access into existence, so flush and save run even
        // if no section was opened. The save itself still happens only when wasModified reports
        // true.
        if (mHeader.isFileCompressed() != compress) {
            // ensure the section access exists
            getSectionAccess(fileNamePrefix);
        }
        if (mSectionAccess != null) {
            mSectionAccess.flush();
            if (mSectionAccess.wasModified()) {
                ContainerUtils.saveContainerAs(mSectionAccess.getFile(), getContainerName(),
                                               compress);
            }
            try {
                // Closed only after saving, because saveContainerAs reads from the section access
                // file.
                mSectionAccess.close();
            } catch (IOException ioe) {
                throw new ContainerException(ioe);
            }
        }
    }

    /**
     * Cleans up this instance's resources, releasing any locks on files.
     *
     * @throws ContainerException if there is any error in this process.
     */
    public void cleanup() throws ContainerException {
        // Unlike close, this releases resources without flushing or saving.
        if (mSectionAccess != null) {
            try {
                mSectionAccess.close();
            } catch (IOException ioe) {
                throw new ContainerException(ioe);
            }
        }
    }

    /**
     * Runs a consistency check on this Container's sections.
     *
     * @param fileNamePrefix prefix to be used for temporary file creation.
     */
    void check(String fileNamePrefix) throws ContainerException {
        if (mSectionAccess == null) {
            // getSectionAccess assigns the field, so it is non-null on the next line.
            getSectionAccess(fileNamePrefix);
        }
        mSectionAccess.check();
    }

    /**
     * Print the data to output stream with some formatting information.
     *
     * @param ostream stream to write dump data to.
     */
    public void dump(OutputStream ostream)
            throws ContainerException {
        final StringBuffer message = new StringBuffer();
        message.append("File: ");
        message.append(mContainerName);
        message.append(ContainerConstants.LINE_SEPARATOR);
        message.append("Length: ");
        message.append(mContainerFile.length());
        message.append(ContainerConstants.LINE_SEPARATOR);
        try {
            // Encoded with the platform default charset.
            ostream.write(message.toString().getBytes());
        } catch (IOException e) {
            // Failures on the dump stream are rethrown unchecked, not as ContainerException.
            throw new RuntimeException(e);
        }

        mHeader.dump(ostream);
        if (mSectionAccess == null) {
            try {
                ostream.write(new StringBuffer()
                                      .append("Attempting to determine footer sanity...")
                                      .append(ContainerConstants.LINE_SEPARATOR).toString().getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Null is passed as the temporary file prefix.
            getSectionAccess(null);
        }
        mSectionAccess.dump(ostream);
    }

}
