/*
 * Shares session behaviour for the runtime and offline MD sessions around one lazily built
 * SectionFactory over the backing container. prepareSectionFactory creates the factory whenever
 * the field is null, and it then serves the execution log, instance access and section generation.
 * closeSession drops the factory and the InstanceAccess. Instance access is built once through
 * prepareInstanceAccess with progress reporting, and getInstanceAccess expects that to have
 * happened. Most methods synchronize on the session object, and the section-building task takes
 * the same monitor, so building, preparing and closing do not interleave. MDInfo computes the
 * content flags once, at construction.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.md.HeapRecords_1;
import com.dratafen.datasource.sections.md.HeapRecords_2;
import com.dratafen.datasource.sections.md.HeapRecords_3;
import com.dratafen.datasource.sections.md.HeapRecords_4;
import com.dratafen.datasource.sections.md.ImportedHeapDumpInfo_1;
import com.dratafen.datasource.sections.md.JVMPIHeapDump_1;
import com.dratafen.datasource.sections.md.JVMTIHeapDump_1;
import com.dratafen.datasource.sections.md.SectionFactory;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionImpl;
import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Task;
import com.dratafen.datasource.util.TaskUpdate;

import java.io.File;

/** Functionality common to <code>MDRuntimeSession</code> and <code>MDOfflineSession</code> implementations. */
abstract class MDSnapshotSessionImpl extends SnapshotSessionImpl implements MDSnapshotSession {
    //---- Fields ---------------------------------------------------------------

    private final MDInfo mSnapshotInfo;
    /**
     * Null until prepareSectionFactory succeeds and again after closeSession; getExecutionLog,
     * prepareInstanceAccess and the build task read it directly, but only after preparing it.
     */
    private SectionFactory mSF;
    /**
     * Built once by prepareInstanceAccess; null means preparation is still needed, which is what
     * requiresPreparation reports.
     */
    private InstanceAccess mInstanceAccess = null;

    //---- Constructor ----------------------------------------------------------

    /** Constructor.
     *
     *  @param c          The container which backs this session.
     *  @param tmpFileDir The temp file directory for this session.
     *  @param rmTmpDir   Specifies if the <code>tmpFileDir</code> directory should be deleted on exit.
     *
     *  @throws SnapshotSessionException Thrown if any problems arise while opening the session.
     */
    public MDSnapshotSessionImpl(Container c, String tmpFileDir, boolean rmTmpDir)
            throws SnapshotSessionException {
        super(c, tmpFileDir, rmTmpDir);
        // getExecutionLog prepares the section factory as a side effect, so the container is
        // opened here and a failure aborts construction with the wrapped exception; MDInfo then
        // finds the factory already prepared.
        mSnapshotInfo = new MDInfo(this, getExecutionLog());
    }

    /**
     * Every legacy import is refused: the old snapshot's path is reported under CONTAINER_OPEN,
     * and outputFile is never touched.
     */
    protected void importLegacySnapshot(File oldSnapshot, File outputFile)
            throws SnapshotSessionException {
        throw new MDSnapshotSessionException(MDSnapshotSessionException.CONTAINER_OPEN,
                                             "Snapshot {0} is not supported with this version.",
                                             new Object[]{oldSnapshot.getAbsolutePath()});
    }

    // does nothing if the section factory is already prepared
    // the impl will need this prepared for most anything it does
    private synchronized void prepareSectionFactory()
            throws MDSnapshotSessionException {
        // The factory is built at most once while mSF is set; both failure paths mark the session
        // through errorOnProcessing and report CONTAINER_DECOMPRESS, with the cause's message as
        // argument {1}.
        if (mSF == null) {
            try {
                mSF = new SectionFactory(getContainer());
                return;
            } catch (SectionException s) {
                errorOnProcessing();
                throw new MDSnapshotSessionException(MDSnapshotSessionException.CONTAINER_DECOMPRESS,
                                                     "Unable to open {0}: {1}",
                                                     new Object[]{getContainer().getContainerName(), s.getMessage()}, s);
            } catch (Throwable t2) {
                // Any other throwable, errors included, is wrapped the same way, so callers only
                // ever see the checked session exception.
                errorOnProcessing();
                throw new MDSnapshotSessionException(MDSnapshotSessionException.CONTAINER_DECOMPRESS,
                                                     "Unable to open {0} ({1}).",
                                                     new Object[]{getContainer().getContainerName(), t2.getMessage()}, t2);
            }
        }
    }

    @Override
    protected synchronized AbstractSectionFactory getSectionFactory() {
        // This accessor never builds the factory; callers must run prepareSectionFactory first or
        // get an IllegalStateException.
        if (mSF == null) {
            throw new IllegalStateException();
        }
        return mSF;
    }

    @Override
    public synchronized void closeSession()
            throws MDSnapshotSessionException {
        // Only the references are dropped here; a later prepareSectionFactory call would open a
        // fresh factory.
        mInstanceAccess = null;
        mSF = null;
    }

    //---- ExecutionLog Access ----------------------------------------

    @Override
    public synchronized ExecutionLog getExecutionLog()
    throws MDSnapshotSessionException {
        // This call sits outside the try, so a factory failure keeps its CONTAINER_DECOMPRESS id
        // instead of being rewrapped as EXECUTION_LOG_DATA.
        prepareSectionFactory();
        try {
            return mSF.getExecutionLog();
        } catch (SectionException s) {
            errorOnProcessing();
            throw new MDSnapshotSessionException(MDSnapshotSessionException.EXECUTION_LOG_DATA,
                                                 "Unable to access snapshot's execution log.",
                                                 new Object[0], s);
        } catch (Throwable t2) {
            errorOnProcessing();
            throw new MDSnapshotSessionException(MDSnapshotSessionException.EXECUTION_LOG_DATA,
                                                 "Unable to access snapshot's execution log .",
                                                 new Object[0], t2);
        }
    }

    //---- Instance Access Operations ---------------------------------------

    /** Indicates if this snapshot session requires preparation prior to instance access. */
    synchronized boolean requiresPreparation() {
        // True until prepareInstanceAccess has succeeded, and true again after closeSession.
        return (mInstanceAccess == null);
    }

    /** Prepares the instance access for use, reporting progress to <code>update</code>. */
    synchronized void prepareInstanceAccess(TaskUpdate update)
            throws MDSnapshotSessionException {
        // The null check comes first, so a null update is rejected even when access is already
        // prepared.
        if (update == null)
            throw new IllegalArgumentException();
        if (mInstanceAccess == null) {
            prepareSectionFactory();
            try {
                // Only an MDSnapshotSessionException marks the session as failed here; other
                // exceptions from the constructor pass through without errorOnProcessing, and in
                // both cases mInstanceAccess stays null, so a later call tries again.
                mInstanceAccess = new InstanceAccess(this, mSF, mSnapshotInfo, update);
            } catch (MDSnapshotSessionException e) {
                errorOnProcessing();
                throw e;
            }
        }
    }

    synchronized InstanceAccess getInstanceAccess() {
        // A closed session refuses access before any lazy preparation is attempted.
        if (wasClosed()) {
            throw new IllegalStateException();
        }

        if (mInstanceAccess == null) {
            // With assertions enabled, an unprepared call fails here; without them, the fallback
            // below prepares access using a non-cancellable no-op task with a max of 1200 as the
            // progress sink, and any preparation failure becomes an unchecked
            // IllegalStateException.
            assert false : "InstanceAccess should have been prepared.";
            AbstractTask dummyTU = new AbstractTask(false) { public void process() {} };
            dummyTU.setMax(1200);
            try {
                prepareInstanceAccess(dummyTU);
            } catch (MDSnapshotSessionException e) {
                throw new IllegalStateException(e);
            }
        }
        return mInstanceAccess;
    }

    @Override
    public MDSnapshotInfo getSnapshotInfo() {
        return mSnapshotInfo;
    }

    //---- GenerateSectionsProcess Operations ------------------------------------------

    @Override
    public synchronized Task newGenerateSectionsTask() {
        // Returns a new task on each call; nothing is built until the caller runs it.
        return new GenerateSectionsProcess();
    }

    /**
     * Returns the outer session so the inner task can lock the same monitor as the session's
     * synchronized methods.
     */
    private Object self() { return this; }

    // task that builds all sections of the snapshot
    private class GenerateSectionsProcess extends AbstractTask {
        GenerateSectionsProcess() {
            super(true);    // true: cancellation supported
        }

        @Override
        public synchronized void process()
                throws Exception {
            try {
                // Holding the session lock keeps closeSession and instance preparation from
                // running while sections are built; setComplete runs after the lock is released.
                synchronized(self()) {
                    //------ Init and access ----------------------------------
                    reset();             // ensure starting with clean state
                    setMax(1000);      // dummy value just so we don't get a percentage
                    setExpectedUpdates(1000);
                    prepareSectionFactory();        // should have already been done, but this method is safe

                    // buildAll receives this task for progress and cancellation; a TaskCancelled
                    // thrown while building skips setComplete, so the task is left incomplete.
                    mSF.buildAll(this);
                }
                setComplete();
            } catch (TaskCancelled tc) {
                // do nothing
            }
        }
    }

    //---- MDInfo -----------------------------------------------------------------

    /** This class provides access to the snapshot provenance and content information
     *  flags for its snapshot's input container. */
    final static class MDInfo extends SnapshotSessionImpl.Info implements MDSnapshotInfo {
        //---- Fields -------------------------------------------------------------

        private final String mContainerName;
        /**
         * Every flag is fixed at construction; all but mWasImported come from the container header
         * alone.
         */
        private final boolean
                mHasUseCase, mHasGMData, mHasHeapDump,
                mHasTraces, mHasFieldInfo, mHasMethodInfo, mWasImported;

        //---- Constructor --------------------------------------------------------

        private MDInfo(MDSnapshotSessionImpl s, ExecutionLog log) {
            super(s.getContainer().getHeader(), log);
            mContainerName = s.getContainer().getContainerName();
            Header h = s.getContainer().getHeader();
            mHasUseCase = SectionFactory.hasUseCase(h);
            mHasGMData = SectionFactory.hasGMData(h);
            // A binary heap dump and a text dump both count as having a heap dump.
            mHasHeapDump = SectionFactory.hasHeapDump(h) || SectionFactory.hasTextDump(h);
            mHasTraces = SectionFactory.hasTraceData(h);
            // Field info and method info share one rule: present when the header shows a binary
            // heap dump or use-case data, so a text dump alone does not count.
            mHasFieldInfo = (SectionFactory.hasHeapDump(h) || SectionFactory.hasUseCase(h));
            mHasMethodInfo = mHasFieldInfo;

            // Compressed containers are not inspected for sections; wasImported reports false for
            // them.
            if (h.isFileCompressed()) {
                // just assume false to avoid an exception
                mWasImported = false;
            } else {
                // see what layers we have to determine who generated the heap dump information
                boolean wasImported = false;
                SectionFactory sf;
                try {
                    // Normally a no-op, because the session constructor already prepared the
                    // factory; if it fails here, the exception is swallowed and wasImported stays
                    // false.
                    s.prepareSectionFactory();
                    sf = (SectionFactory) s.getSectionFactory();
                } catch (MDSnapshotSessionException e) {
                    mWasImported = wasImported;
                    return;
                }

                // Decision order: an ImportedHeapDumpInfo_1 section means imported; otherwise any
                // HeapRecords version without a JVMPI or JVMTI heap dump section means imported.
                // For example, HeapRecords_3 alone gives true, HeapRecords_3 with JVMTIHeapDump_1
                // gives false, and no heap records at all gives false.
                if (sf.hasSection(ImportedHeapDumpInfo_1.class)) {
                    wasImported = true;
                } else if (sf.hasSection(HeapRecords_4.class) ||
                           sf.hasSection(HeapRecords_3.class) ||
                           sf.hasSection(HeapRecords_2.class) ||
                           sf.hasSection(HeapRecords_1.class)) {
                    if (sf.hasSection(JVMPIHeapDump_1.class) ||
                        sf.hasSection(JVMTIHeapDump_1.class)) {
                        wasImported = false;
                    } else {
                        wasImported = true;
                    }
                }
                mWasImported = wasImported;
            }
        }

        //---- Operations ---------------------------------------------------------

        String getContainerName() {
            return mContainerName;
        }

        @Override
        public boolean hasUseCase() {
            return mHasUseCase;
        }

        @Override
        public boolean hasDeadClassCounts() {
            // Dead class counts are reported whenever use-case data is present.
            return mHasUseCase;
        }

        @Override
        public boolean hasDeadClassTraces() {
            // Dead class traces follow the GM data flag.
            return mHasGMData;
        }

        @Override
        public boolean hasHeapDump() {
            return mHasHeapDump;
        }

        @Override
        public boolean hasTraces() {
            return mHasTraces;
        }

        @Override
        public boolean hasFieldInfo() {
            return mHasFieldInfo;
        }

        @Override
        public boolean hasMethodInfo() {
            return mHasMethodInfo;
        }

        @Override
        public boolean wasImported() {
            return mWasImported;
        }
    }
}
