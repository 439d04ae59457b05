package com.dratafen.datasource.session.md;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.sections.md.HprofSnapshotBuilder;
import com.dratafen.datasource.sections.md.SectionFactory;
import com.dratafen.datasource.session.SnapshotSession;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionFactory;
import com.dratafen.datasource.session.md.impl.MDSessionImpl;
import com.dratafen.datasource.session.md.impl.MDSnapshotSessionException;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.Task;
import com.dratafen.datasource.util.TaskUpdate;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Factory for creating container sessions.
 */
public class MDSnapshotSessionFactory {

	/**
	 * Creates an memory leak session session for the specified file. 
	 * Sections only need to be generated if asked for.  This method should be only used
	 * with mdsession files.
	 */
	public static MDSnapshotSession createSession(String snapshot) throws SnapshotSessionException
	{
        // No temp directory is given. The cast assumes the snapshot factory returns an
        // MDSnapshotSession, which holds for mdsession files; any other session type fails with a
        // ClassCastException.
        return (MDSnapshotSession)SnapshotSessionFactory.getSnapshotSession(snapshot, null);
	}

    /**
     * Creates an mem share session for the specified mdsession file with a specified temporary directory. 
     * Sections only need to be generated if asked for.  This method should be only used
     * with mdsession files.
     */
    public static MDSnapshotSession createMDSnapshotSession(String snapshot, String tempDirectory)
        throws SnapshotSessionException
    {
        // Same as createSession, but uses the caller's temp directory.
        return (MDSnapshotSession)SnapshotSessionFactory.getSnapshotSession(snapshot, tempDirectory);
    }

	/**
	 * Efficient method for taking an existing container and using it in a container session.
	 */
	public static MDSnapshotSession getSnapshotSession(Container container,
            String tempDirectory, boolean deleteOnExit) throws SnapshotSessionException {
        // Wraps the open container directly instead of reopening a file. deleteOnExit is passed
        // through unchanged.
        return new MDSessionImpl(container, tempDirectory, deleteOnExit);
    }
	
	public static SnapshotSession.SnapshotInfo getSnapshotInfo(String snapshot)
		throws SnapshotSessionException {
		// Opens a full session only to read its info. The info is returned after the session is
		// closed, so it must not depend on the open session.
		MDSnapshotSession session = createSession(snapshot);
		SnapshotSession.SnapshotInfo info = session.getSnapshotInfo();
		session.closeAsIs();
		return info;
	}

    /**
     * Do the work of creating a snapshot from a textDump that was generated
     * by ibm. The textDump file is stored in the newSnapshot file, when task is
     * complete.
     */
    private static void createSessionFromTextDump(String textDump, String newSnapshot, String tempDir, TaskUpdate task) throws SnapshotSessionException {
        // Starts as null so the catch blocks close the container only if it was built.
        Container c = null;
        try {

			// create a new, empty container
            long currentTime = new Date().getTime();
            // Converts milliseconds to nanoseconds, e.g. 1,500 ms becomes 1,500,000,000 ns.
            long nanoTime = currentTime * 1000000L;
        	c = ContainerFactory.buildEmptyContainer(
                    new File(newSnapshot), 0, 8, 32, nanoTime, 0L, 1, textDump);
            SectionFactory sf = new SectionFactory(c);
            sf.heapGraphFromTextDump(textDump, task);
            // Reserves 100 updates for closing, on top of the 1000 set by the task for parsing;
            // together they make the task maximum of 1100.
            task.setExpectedUpdates(100);
            c.close(false, tempDir);
            task.finishExpectedUpdates();
        } catch (RuntimeException r) {
        	// Closing is attempted and its errors are ignored so the original failure is the one
        	// reported.
        	if(c != null)
        		try{ c.close(false, tempDir); }catch(Exception eIgnore){}
            // Removes the partly written snapshot so no unusable file is left behind.
            File created = new File(newSnapshot);
            if(created.exists())
            	created.delete();
            // A non-empty message is passed through as the {0} argument. A null or empty one falls
            // back to the localized import error text.
            if (r.getMessage() != null && !r.getMessage().equals("")) {
                throw new MDSnapshotSessionException(-1,
                    "{0}", new Object[]{r.getMessage()}, r);
            } else {
                throw new MDSnapshotSessionException(-1,
                    Resources.instance().getMessage("ibm_text_import_err_msg"), new Object[0], r);
            }
        } catch (Exception e) {
        	if(c != null)
        		try{ c.close(false, tempDir); }catch(Exception eIgnore){}
            File created = new File(newSnapshot);
            if(created.exists())
            	created.delete();
            throw new MDSnapshotSessionException(-1,
                Resources.instance().getMessage("ibm_text_import_err_msg"), new Object[0], e);
        }
        // A cancelled import returns normally without an exception, but its output file is
        // deleted.
        if(task.cancelled()) {
            File created = new File(newSnapshot);
            if(created.exists())
            	created.delete();
        }
    }


    /**
     * Creates a ibm text dump task that imports the specified textDump and
     * stores it in the newSnapshot. 
     */
    public static Task newTextDumpTask(String textDump, String newSnapshot, String tempDir) {
        return new TextDumpTask(textDump, newSnapshot, tempDir);
    }

	/**
	 * This class implementation provides a method for importing a ibm text dump into
	 * a tptpsnapshot file format.
	 */
    private static class TextDumpTask extends AbstractTask {
            
        private final String mTextDump;
        private final String mNewSnapshot;
        private final String mTempDir;

        public TextDumpTask(String textDump, String newSnapshot, String tempDir) {
            super(true); // cancellable
            mTextDump = textDump;
            mNewSnapshot = newSnapshot;
            mTempDir = tempDir;
        }
        
        public void process() throws Exception {
            reset();
            // 1000 expected updates cover parsing and 100 more cover closing, for a total of 1100.
            this.setMax(1100);
            this.setExpectedUpdates(1000);
            createSessionFromTextDump(mTextDump, mNewSnapshot, mTempDir, this);
        	// Reached after a cancel as well, so callers must check cancelled() to know whether a
        	// snapshot was written.
        	setComplete();
        }
    }

    /**
     * Creates a portable heap dump task that imports the specified heap 
     * dump and stores it in the newSnapshot. 
     */
    public static Task newPortableHeapDumpTask(String pHeapDump, String newSnapshot, String tempDir) {
        return new PortableHeapDumpTask(pHeapDump, newSnapshot, tempDir);
    }

	/**
	 * This class implementation provides a method for importing a portable heap dump into
	 * a tptpsnapshot file format.
	 */
    private static class PortableHeapDumpTask extends AbstractTask {
            
        private final String mPortableHeapDump;
        private final String mNewSnapshot;
        private final String mTempDir;

        public PortableHeapDumpTask(String pHeapDump, String newSnapshot, String tempDir) {
            super(true); // cancellable
            mPortableHeapDump = pHeapDump;
            mNewSnapshot = newSnapshot;
            mTempDir = tempDir;
        }
        
        public void process() throws Exception {
            reset();
            // 1000 expected updates cover parsing and 100 more cover closing, for a total of 1100.
            this.setMax(1100);
            this.setExpectedUpdates(1000);
            createSessionFromPortableHeapDump(mPortableHeapDump, mNewSnapshot, mTempDir, this);
        	setComplete();
        }
    }


    /**
     * Do the work of creating a snapshot from a portable java heap dump. 
     * The dump file is stored in the newSnapshot file, when task is complete.
     */
    private static void createSessionFromPortableHeapDump(String pHeapDump, String newSnapshot, String tempDir, TaskUpdate task) throws MDSnapshotSessionException {
        Container c = null;
        try {

			// create a new, empty container
            long currentTime = new Date().getTime();
            // Converts milliseconds to nanoseconds, e.g. 1,500 ms becomes 1,500,000,000 ns.
            long nanoTime = currentTime * 1000000L;
        	c = ContainerFactory.buildEmptyContainer(
                    new File(newSnapshot), 0, 8, 32, nanoTime, 0L, 1, pHeapDump);
            SectionFactory sf = new SectionFactory(c);
            sf.heapGraphFromPortableHeapDump(pHeapDump, task);
            // Reserves the last 100 of the 1100 updates for closing the container.
            task.setExpectedUpdates(100);
            c.close(false, tempDir);
            task.finishExpectedUpdates();
        } catch (RuntimeException r) {
        	// Closing is attempted and its errors are ignored so the original failure is the one
        	// reported.
        	if(c != null)
        		try{ c.close(false, tempDir); }catch(Exception eIgnore){}
            // Removes the partly written snapshot so no unusable file is left behind.
            File created = new File(newSnapshot);
            if(created.exists())
            	created.delete();
            // A non-empty message is passed through as the {0} argument. A null or empty one falls
            // back to the localized import error text.
            if (r.getMessage() != null && !r.getMessage().equals("")) {
                throw new MDSnapshotSessionException(-1,
                    "{0}", new Object[]{r.getMessage()}, r);
            } else {
                throw new MDSnapshotSessionException(-1,
                    Resources.instance().getMessage("ibm_phd_import_err_msg"), new Object[0], r);
            }
        } catch (Exception e) {
        	if(c != null)
        		try{ c.close(false, tempDir); }catch(Exception eIgnore){}
            File created = new File(newSnapshot);
            if(created.exists())
            	created.delete();
            throw new MDSnapshotSessionException(-1,
                Resources.instance().getMessage("ibm_phd_import_err_msg"), new Object[0], e);
        }
        // A cancelled import returns normally without an exception, but its output file is
        // deleted.
        if(task.cancelled()) {
            File created = new File(newSnapshot);
            if(created.exists())
            	created.delete();
        }
    }


    /**
     * Creates a hprof dump task that imports the specified hprofDump and
     * potentially stores it into 0 or more snapshot(s). As snapshots are created,
     * they will be appended to the snapshotNames list.
     */
    public static Task newHprofDumpTask(String hprofDump, String snapshotPrefix, String snapshotDir, List snapshotNames) {
        return new HprofDumpTask(hprofDump, snapshotPrefix, snapshotDir, snapshotNames);
    }

	/**
	 * This class implementation provides a method for importing a hprofDump into
	 * N tptpsnapshot file(s).
	 */
    private static class HprofDumpTask extends AbstractTask {
            
        private final String mHprofDump;
        private final String mSnapshotPrefix;
        private final String mSnapshotDir;
        private final List mSnapshotNames;

        public HprofDumpTask(String hprofDump, String snapshotPrefix, String snapshotDir, List snapshotNames) {
            super(true); // cancellable
            mHprofDump = hprofDump;
            mSnapshotPrefix = snapshotPrefix;
            mSnapshotDir = snapshotDir;
            mSnapshotNames = snapshotNames;
        }
        
        public void process() throws Exception {
            // Names are added only when a list came back and the task was not cancelled; the
            // caller's list is left untouched otherwise.
            List created = createSessionFromHprofDump(mHprofDump, mSnapshotPrefix, mSnapshotDir, this);
            if(created != null && !cancelled())
            	mSnapshotNames.addAll(created);
        	setComplete();
        }
    }
    
    /**
     * Creates one or more session files from the specified dump. This task does not have
     * an observable TaskUpdate.
     * 
     * @param hprofDump the dump file to generate sessions from.
     * @param snapshotPrefix the prefix for the snapshotNames that should be created.
     * @return a list of generated snapshotNames, if there were no errors generating the snapshotNames.
     * @exception MDSnapshotSessionException if there was an issue creating the session.
     * 
     * @see HprofDumpTask
     */
    public static List createSessionFromHprofDump(String hprofDump, String snapshotPrefix) throws MDSnapshotSessionException {
    	// No directory and no progress task are given.
    	return createSessionFromHprofDump(hprofDump, snapshotPrefix, null, null);
    }

    /**
     * Creates one or more session files from the specified dump. This task does not have
     * an observable TaskUpdate.
     * 
     * @param hprofDump the dump file to generate sessions from.
     * @param snapshotDir the directory where the snapshots will be stored.
     * @param snapshotPrefix the prefix for the snapshotNames that should be created.
     * @return a list of generated snapshotNames, if there were no errors generating the snapshotNames.
     * @exception MDSnapshotSessionException if there was an issue creating the session.
     * 
     * @see HprofDumpTask
     */
    public static List createSessionFromHprofDump(String hprofDump, String snapshotPrefix, String snapshotDir) throws MDSnapshotSessionException {
    	return createSessionFromHprofDump(hprofDump, snapshotPrefix, snapshotDir, null);
    }

    /**
     * task may be null, so every progress call below is guarded.
     */
    private static List createSessionFromHprofDump(String hprofDump, String snapshotPrefix, String snapshotDir, TaskUpdate task)
        throws MDSnapshotSessionException {

    	if(task != null) {
    		// The maximum equals the expected updates, so the snapshot builder owns the whole
    		// progress range.
    		task.setMax(100);
    		task.setExpectedUpdates(100);
    	}
        try {
            List snapshots = HprofSnapshotBuilder.makeSnapshots(hprofDump, snapshotPrefix, snapshotDir, null, task);
    		if(task != null)
    			task.finishExpectedUpdates();
    		return snapshots;
        } catch (RuntimeException r) {
        	// Progress is finished before throwing so an observer does not stay short of the
        	// maximum.
        	if(task != null)
        		task.finishExpectedUpdates();
            // A non-empty message is passed through as the {0} argument. A null or empty one falls
            // back to the localized hprof error text.
            if (r.getMessage() != null && !r.getMessage().equals("")) {
                throw new MDSnapshotSessionException(-1,
                    "{0}", new Object[]{r.getMessage()}, r);
            } else {
                throw new MDSnapshotSessionException(-1,
                    Resources.instance().getMessage("hprof_import_err_msg"), new Object[0], r);
            }
        } catch (Exception e) {
        	if(task != null)
        		task.finishExpectedUpdates();
            throw new MDSnapshotSessionException(-1,
                Resources.instance().getMessage("hprof_import_err_msg"), new Object[0], e);
        }
    }
}
