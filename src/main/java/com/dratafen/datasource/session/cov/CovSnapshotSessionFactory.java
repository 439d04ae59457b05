package com.dratafen.datasource.session.cov;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.sections.cov.CovSnapshotImporter;
import com.dratafen.datasource.sections.cov.SectionFactory;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Provide access to a <code>CovSnapshotSession</code>
 * 
 */
public class CovSnapshotSessionFactory
{

    /**
     * Get a <code>CoverageSnapshotSession</code> from a snapshot file.
     * @param sfile path to snapshot file
     * @return <code>SnapshotSession</code> from a snapshot file
     * @throws SnapshotSessionException indicates failure to read snapshot file
     */
    public static CovSnapshotSession getSnapshotSession(String sfile) throws SnapshotSessionException
    {
        // Uses a null temp directory. The cast throws ClassCastException if the file yields a
        // session that is not a coverage session.
        return (CovSnapshotSession)SnapshotSessionFactory.getSnapshotSession(sfile, null);
    }

    /**
     * Get a <code>CoverageSnapshotSession</code> from a snapshot file with access to temporary space from the specified directory.
     * @param sfile path to snapshot file
     * @param tmpDir the directory in which the snapshot may be unpacked (if desired).
     * @return <code>SnapshotSession</code> from a snapshot file
     * @throws SnapshotSessionException indicates failure to read snapshot file
     */
    public static CovSnapshotSession getSnapshotSession(String sfile, String tmpDir) throws SnapshotSessionException
    {
        // The same cast applies. A non-coverage snapshot fails here rather than in the caller.
        return (CovSnapshotSession)SnapshotSessionFactory.getSnapshotSession(sfile, tmpDir);
    }

    /**
     * Get a snapshot session and explicitly access the underlying <code>Container</code>.
     * @param container container for underlying snapshot file
     * @param tmpDir directory to use for temporary space for disk-backed session. Use null to specify default temp dir.
     * @param deleteOnExit whether to delete the container's file on exit
     * @return coverage snapshot session for the container
     */
    public static CovSnapshotSession getSnapshotSession(Container container, String tmpDir, boolean deleteOnExit) throws SnapshotSessionException 
    {     
        // Wraps the given container directly, without going through SnapshotSessionFactory.
        return new CovSnapshotSessionImpl(container, tmpDir, deleteOnExit);
    }

    /**
     * Get the snapshot info about a given snapshot file.
     * @param sfile snapshot from which to retrieve info
     * @return Info about given coverage snapshot file
     * @throws SnapshotSessionException indicates failure to read data from file
     */
    public static CovSnapshotSession.CovSnapshotInfo getSnapshotInfo(String sfile) throws SnapshotSessionException
    {
        CovSnapshotSession ss = CovSnapshotSessionFactory.getSnapshotSession(sfile);
        // The info is taken before the session is closed. Its coverage flags were fixed when the
        // session was built, so they do not depend on the session staying open.
        CovSnapshotSession.CovSnapshotInfo si = ss.getSnapshotInfo();
        ss.closeAsIs();
       
        return si;
    }

    /**
     * Create a snapshot
     * @param sfile the snapshot file to create (will be overwritten if exists)
     * @param info some information about the contents of this snapshot. A snapshot creator
     * must provide accurate version information, sequence number, snapshot time, and start
     * time. If the start time is unavailable, provide -1.
     * @param cdata coverage data for session
     * @throws SnapshotSessionException indicates failure to create snapshot
     */
    public static void createSnapshot(String sfile, CovSnapshotSession.CovSnapshotInfo info, ClassData[] cdata)
        throws SnapshotSessionException
    {
        // Stores the execution log carried by info itself and uses no temp directory.
        createSnapshot(sfile, info, cdata, info.getExecutionLog(), null);
    }

    /**
     * Create a snapshot with the given execution log.
     * @param sfile the snapshot file to create (deleted again on failure)
     * @param info information about the contents of this snapshot
     * @param cdata coverage data for session
     * @param execLog execution log to store in the snapshot
     * @param tmpDir temporary directory used when closing the container
     * @throws SnapshotSessionException indicates failure to create snapshot
     */
    public static void createSnapshot(String sfile, 
                                      CovSnapshotSession.CovSnapshotInfo info, 
                                      ClassData[] cdata, 
                                      Properties execLog,
                                      String tmpDir) 
        throws SnapshotSessionException
    {
        Container c = null;

        // Header flag bits: 1 is line data, 2 is condition data, 4 is abstract methods. For
        // example, line and condition data give 3. importLegacySnapshot builds the same bits and
        // must stay in step.
        int productFlags = 0;
        if (info.hasLineData()) {
            productFlags |= 1;
        }
        if (info.hasConditionData()) {
            productFlags |= 2;
        }
        if (info.hasAbstractMethods()) {
            productFlags |= 4;
        }

        try {
            c = ContainerFactory.buildEmptyContainer(new File(sfile), 
                                                     0,
                                                     2,
                                                     productFlags,
                                                     info.getProgramStartTime(), 
                                                     info.getSnapshotTime(),
                                                     info.getSequenceNumber(),
                                                     info.getProgramName());
            SectionFactory sf = new SectionFactory(c);
            sf.build(cdata, execLog);
            c.close(false, tmpDir);
        } catch (Throwable t) {
            if (c != null) {
                try { c.close(false, tmpDir); } catch (Exception eIgnore) {}
            }
            // The file is deleted on any failure, so no half-written snapshot is left at sfile.
            File created = new File(sfile);
            if (created.exists()) {
                created.delete();
            }
            // Type -1 matches none of the constants in CovSnapshotSessionException.
            throw new CovSnapshotSessionException(-1,
                                                  "Unable to create snapshot",
                                                  new Object[] {},
                                                  t);
        }
    }

    /**
     * Import a legacy snapshot into a new snapshot.
     * @param oldSnapshot Path to existing legacy snapshot to import
     * @param outFile Path to new snapshot to create (will be overwritten if exists)
     * @throws SnapshotSessionException indicates failure to import snapshot
     */
    public static void importLegacySnapshot(File oldSnapshot, File outFile)
        throws SnapshotSessionException
    {
        CovSnapshotImporter importer;
        try {
            importer = new CovSnapshotImporter(oldSnapshot.getAbsolutePath());
        } catch (SnapshotException e) {
            throw new CovSnapshotSessionException(-1,
                                                  "Unable to read coverage data from snapshot {0}",
                                                  new Object[] { oldSnapshot },
                                                  e);
        } catch (IOException e) {
            throw new CovSnapshotSessionException(-1,
                                                  "Unable to read information from snapshot {0}",
                                                  new Object[] { oldSnapshot },
                                                  e);
        }
            
        ClassData[] classData;
        Properties execLog;
            
        try {            
            // The flags, times and name below are queried after finishWithFile. The importer must
            // therefore still answer them once the file is finished with.
            classData = importer.getClassData();
            execLog = importer.getExecutionLog();
            importer.finishWithFile();
        } catch (Exception e) {
            throw new CovSnapshotSessionException(-1,
                                                  "Unable to import snapshot data from {0}",
                                                  new Object[] { oldSnapshot },
                                                  e);
        }

        // Same bit assignment as createSnapshot. The order of the ORs does not matter.
        int productFlags = 0;
        if (importer.hasAbstractMethods()) {
            productFlags |= 4;
        }
        if (importer.hasLineData()) {
            productFlags |= 1;
        }                 
        if (importer.hasConditions()) {
            productFlags |= 2;
        }
        
        long startTime = importer.getStartTime();
        long snapTime = importer.getSnapshotTime();
        String pname = importer.getProgramName();
        // Imported snapshots get 0 in the slot where createSnapshot passes the sequence number.
        int version = 0;
        
        // create the new snapshot...
        
        Container c = null;
        
        try {
            c = ContainerFactory.buildEmptyContainer(outFile,
                                                     0,
                                                     2,
                                                     productFlags,
                                                     startTime,
                                                     snapTime,
                                                     version,
                                                     pname);

            SectionFactory sf = new SectionFactory(c);
            sf.build(classData, execLog);
            // Uses the no-argument close, since there is no temp directory for imports.
            c.close();
        } catch (Throwable t) {
            if (c != null) {
                try { 
                    c.close(); 
                } catch (Exception eIgnore) {
                }
            }
            File created = outFile;
            if (created.exists()) {
                created.delete();
            }
            throw new CovSnapshotSessionException(-1,
                                                  "Unable to create snapshot",
                                                  new Object[] {},
                                                  t);
        }
    }
}
