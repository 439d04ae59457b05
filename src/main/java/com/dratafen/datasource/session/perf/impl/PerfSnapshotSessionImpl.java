/*
 * Serves a profiler snapshot as a session: it opens the container's sections through a lazily
 * created section factory, reports snapshot facts such as CPU-time and deadlock availability, and
 * turns call-structure requests into builders. prepareCCTAccess loads profiler and
 * call-context-tree data once into a CCTAccess bundle, and readers of that bundle lock the session
 * object itself, the same monitor prepareCCTAccess and getCCTAccess hold. Call-structure edits
 * need the shared CCTSession from getCallStructConfig; each takes the CCTSession out of the
 * previous builder and wraps the operation it returns in a new CCTBuilderImpl. Section failures go
 * through errorOnProcessing and are rethrown as PerfSnapshotSessionException with a numeric code
 * and the container name.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.sections.prof.TimerData_1;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionImpl;
import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.perf.PerfDataObject;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.PerfSnapshotSession;
import com.dratafen.datasource.session.perf.PerfSnapshotSessionException;
import com.dratafen.datasource.session.perf.PerfViewConfig;
import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.enums.EncapsulationDetail;
import com.dratafen.datasource.session.perf.enums.TimerType;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.TaskUpdate;

/**
 * Impl for a perf session. A regular snapshot session, with a cctdata view and a getLineData method.
 *
 */
public class PerfSnapshotSessionImpl extends SnapshotSessionImpl implements PerfSnapshotSession {

    //Section factory
    private SectionFactory mSF;

    //CCT data access
    public CCTAccess mCCTAccess;

    //Cct session.
    private CCTSession mCCTSession;

    //Snapshot session info
    private PerfSnapshotInfo mSnapshotInfo =
        new PerfInfo(this, getExecutionLog());

    /**
     * The mSnapshotInfo initializer runs right after the super call returns, so constructing this
     * session already creates the section factory, reads the execution log and scans the timer
     * section; a failure there escapes from this constructor as a PerfSnapshotSessionException.
     */
    public PerfSnapshotSessionImpl(final Container instrumentedClasses,
        String tempDirectory, boolean deleteOnExit)
            throws SnapshotSessionException
    {
        super(instrumentedClasses, tempDirectory, deleteOnExit);
    }

    
    //Close the session.
    protected void closeSession()
        throws SnapshotSessionException
    {
        // After this, isPrepared reports false and the next getSectionFactory call builds a new
        // factory; mCCTSession and mSnapshotInfo keep their values.
        mCCTAccess = null;
        mSF = null;
    }


    
    //See interface.
    public ExecutionLog getExecutionLog()
        throws SnapshotSessionException
    {
        //make sure the section factory exists, then get the log
        try {
            // Either kind of failure is reported through errorOnProcessing and rethrown with code
            // 5, keeping the original exception as the cause.
            getSectionFactory();
            return mSF.getExecutionLog();
        }
        catch (SectionException s) {
            errorOnProcessing();
            throw new PerfSnapshotSessionException(
                    5,
                    "Unable to access execution log from {0}.",
                    new Object[] {getContainer().getContainerName()}, s);
        }
        catch (SnapshotSessionException s) {
            errorOnProcessing();
            throw new PerfSnapshotSessionException(
                    5,
                    "Unable to access execution log from {0}.",
                    new Object[] {getContainer().getContainerName()}, s);
        }
    }




    /**
     * Creates the factory on first use and keeps it until closeSession clears it; callers cast the
     * result to SectionFactory, which is the type createSectionFactory builds.
     */
    protected AbstractSectionFactory getSectionFactory()
        throws PerfSnapshotSessionException
    {
        if (mSF == null) {
            mSF = createSectionFactory();
        }
        return mSF;
    }




    //See interface.
    public CallStructBuilder explode(CallStructBuilder prevTask,
        DataObject node)
    {
        // prevTask must be a CCTBuilderImpl whose view config is a CCTSession, or the casts throw
        // ClassCastException; every call-structure edit below follows this pattern and returns a
        // new builder around the operation the config produces.
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.explodeOperation(node));
    }

    //See interface.
    public PerfViewConfig getCallStructConfig(final Categories cats) {
        // Only the first call creates the shared CCTSession, with the categories passed then;
        // later calls return that same object whatever cats is.
        if (mCCTSession == null) {
            mCCTSession = new CCTSession(this, null, cats);
        }
        return mCCTSession;
    }

    //See interface.
    public PerfSnapshotInfo getSnapshotInfo() {
        return mSnapshotInfo;
    }

    //See interface.
    public CallStructBuilder initialCallStruct(CallStructConfig config) {
        
        // Starts from mCCTSession rather than the config argument, so getCallStructConfig must
        // have run first; while mCCTSession is still null this throws NullPointerException.
        return new CCTBuilderImpl(this, mCCTSession.initOperation());
    }

    //See interface.
    public CallStructBuilder resetCallStruct() {
        // Like initialCallStruct, this needs mCCTSession to exist and asks it for a reset
        // operation instead of building on a previous builder.
        return new CCTBuilderImpl(this, mCCTSession.resetOperation());
    }

    //See interface.
    public CallStructBuilder isolate(CallStructBuilder prevTask,
        DataObject node)
    {
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.isolateOperation(node));
    }
    
    //See interface.
    public CallStructBuilder prune(CallStructBuilder prevTask,
        DataObject node)
    {
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.pruneOperation(node));
    }
    

    
    //See interface.
    public CallStructBuilder showThreads(CallStructBuilder prevTask,
        boolean showThreads)
    {
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this,
                config.showThreadsOperation(showThreads));
    }


    //See interface.
    public CallStructBuilder showTopGraphMethods(CallStructBuilder prevTask,
        int numMethods, PerfData.Criteria criteria)
    {
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        // The comparator orders graph nodes by the value that criteria selects, and the operation
        // receives it together with the requested count numMethods.
        CCTGraphFactory.CCTGraphNodeDataValueComparator comp =
                new CCTGraphFactory.CCTGraphNodeDataValueComparator(criteria);
        return new CCTBuilderImpl(this,
                config.numTopGraphNodesOperation(comp, numMethods));
    }


    //See interface.
    public ViewBuilder getMethodDetailView(CallStructConfig config,
        PerfDataObject node)
    {
        //get the graph node
        CCTGraphNode graphNode = getGraphNode(mCCTSession, node);
        // The graph node is looked up in the shared mCCTSession, so this also needs
        // getCallStructConfig to have run first.
        return new DetailBuilderImpl(this, graphNode);
    }
    
    //Get the CCTGraph node representing the method in a particular view
    public CCTGraphNode getGraphNode(PerfViewConfig session, PerfDataObject node) {
        // session must be a CCTSession; a null session gives a NullPointerException when
        // getGraphNode is called on it.
        return ((CCTSession) session).getGraphNode(node);
    }
    
    private SectionFactory createSectionFactory()
        throws PerfSnapshotSessionException
    {
        try {
            // A failure to open the container's sections is reported and rethrown with code 4 and
            // the container name.
            return new SectionFactory(getContainer());
        }
        catch (SectionException s) {
            errorOnProcessing();
            throw new PerfSnapshotSessionException(
                    4,
                    "Unable to access profiler data from {0}.",
                    new Object[] {getContainer().getContainerName()}, s);
        }
    }
    

    /**
     * A cct access object to be used for reading cct specific data, 
     * using synchronization primitives.
     *
     */
    public class CCTAccess {
        /**
         * prepareSession passes the session itself as this lock, so holding it also excludes the
         * synchronized prepareCCTAccess and getCCTAccess; all three references stay fixed for the
         * bundle's life.
         */
        private final Object mSessionLock;
        private final ProfilerDataInspector mProfilerDataInspector;
        private final CCTInspector mCCTInspector;


        private CCTAccess(final Object sessionLock, final ProfilerDataInspector inspector,
                final CCTInspector cctInspector)
        {
            mSessionLock = sessionLock;
            mProfilerDataInspector = inspector;
            mCCTInspector = cctInspector;
        }


        public final Object getSessionLock() { return mSessionLock; }
        final ProfilerDataInspector getProfilerDataInspector() {
            return mProfilerDataInspector;
        }
        public final CCTInspector getCCTInspector() { return mCCTInspector; }
    };

    
    /**
     * Synchronized on the session, so concurrent callers load the data at most once while
     * mCCTAccess is set; a call after preparation returns without touching updater.
     */
    synchronized void prepareCCTAccess(final TaskUpdate updater)
        throws PerfSnapshotSessionException
    {
        if (mCCTAccess == null) {
            mCCTAccess = prepareSession(updater);
            assert mCCTAccess != null;
        }
    }


    synchronized CCTAccess getCCTAccess() { return mCCTAccess; }

    private CCTAccess prepareSession(final TaskUpdate updater)
        throws PerfSnapshotSessionException
    {
        // Splits the caller's progress budget between the two loads: the profiler data gets half,
        // rounded down, and the CCT data the remainder. For example, 101 expected updates give 50
        // to the profiler pass and 51 to the CCT pass.
        int origExpectedUpdates = updater.getExpectedUpdates();
        int expectedUpdates = origExpectedUpdates / 2;
        updater.setExpectedUpdates(expectedUpdates);
        
        //get the section factory
        SectionFactory sectionFactory = (SectionFactory) getSectionFactory();

        //load the profiler data
        ProfilerDataInspector profInspector = null;
        try {
            profInspector = new ProfilerDataInspector(sectionFactory, updater);
        }
        catch (SectionException s) {
            errorOnProcessing();
            throw new PerfSnapshotSessionException(
                    4,
                    "Unable to read profiler data from {0}.",
                    new Object[] {getContainer().getContainerName()}, s);
        }
        
        // Closes the profiler share of progress before setting the CCT share, so the CCT load
        // reports against its own count.
        updater.finishExpectedUpdates();
        updater.setExpectedUpdates(origExpectedUpdates - expectedUpdates);
        
        //load the cct data        
        CCTInspector cctInspector = null;
        try {
            // A failure here is reported and rethrown with code 4; nothing is stored, so a later
            // prepareCCTAccess call runs both loads again.
            cctInspector = new CCTInspector(sectionFactory, updater);
        }
        catch (SectionException s) {
            errorOnProcessing();
            throw new PerfSnapshotSessionException(
                    4,
                    "Unable to read call context tree data from {0}.",
                    new Object[] {getContainer().getContainerName()}, s);
        }

        //create the cct access
        CCTAccess perfData = new CCTAccess(this, profInspector, cctInspector);

        return perfData;

    }
    

    
    /**
     * Built once while the session is constructed: the deadlock flag comes from the container
     * header and the CPU-time flag from a scan of the timer section.
     */
    private class PerfInfo extends SnapshotSessionImpl.Info
        implements PerfSnapshotInfo
    {
        private final boolean mDeadLock;
        private final boolean mHasCPUTime;

        public PerfInfo(final PerfSnapshotSessionImpl session,
            final ExecutionLog log)
            throws SnapshotSessionException
        {
            super(session.getContainer().getHeader(), log);
            
            Header h = session.getContainer().getHeader();
            
            //determine whether has deadlock data
            mDeadLock = SectionFactory.hasDeadlockDetection(h);

            //the timer data tells whether the snapshot has cpu time
            TimerData_1 timerData;
            // This may be the first call that creates the section factory; its failure is rethrown
            // with code 1, and an unreadable timer section with code 4. The hasSection check runs
            // only when assertions are enabled.
            try {
                SectionFactory sf
                        = (SectionFactory) session.getSectionFactory();
                assert sf.hasSection(TimerData_1.class);

                timerData = (TimerData_1) sf.getSection(TimerData_1.class);
            }
            catch (PerfSnapshotSessionException p) {
                PerfSnapshotSessionImpl.this.errorOnProcessing();
                throw new PerfSnapshotSessionException(
                        1,
                        "Unable to access section factory for {0}.",
                        new Object[] {PerfSnapshotSessionImpl.this.getContainer().getContainerName()}, p);
            }
            catch (SectionException s) {
                PerfSnapshotSessionImpl.this.errorOnProcessing();
                throw new PerfSnapshotSessionException(
                        4,
                        "Unable to access timer or cct section from {0}.",
                        new Object[] {PerfSnapshotSessionImpl.this.getContainer().getContainerName()}, s);
            }
            
            // Stops at the first timer record of CPU type; with no such record, including an empty
            // section, mHasCPUTime stays false.
            boolean hasCPUTime = false;
            timerData.toFirstRecord();
            while (timerData.hasNextRecord()) {
                timerData.nextRecord();
                if (timerData.getTimerType()
                        == TimerType.CPU.getSectionValue())
                {
                    hasCPUTime = true;
                    break;
                }
            }
            mHasCPUTime = hasCPUTime;
        }
        
        public boolean hasCPUTime() { return mHasCPUTime; }


        public boolean hasDeadlockData() { return mDeadLock; }


        //This session was not imported.
        public boolean wasImported() { return false; }
    }
    

    //see interface
    public PerfData[] getLineData(final PerfMethodInfo methodInfo) {
        // The assert runs only with assertions enabled; otherwise an unprepared session throws
        // NullPointerException on mCCTAccess. Locking the session makes this wait for a running
        // prepareCCTAccess and keeps it from interleaving with other readers of the shared
        // profiler cursor. Entries for lines without code are null.
        assert isPrepared();
        synchronized (mCCTAccess.getSessionLock()) {
            return mCCTAccess.getProfilerDataInspector().getLineData(
                    methodInfo.getId());
        }
    }

    //see interface.
    public PerfClassInfo[] getSourceClasses(final PerfClassInfo classInfo) {
        // Returns every class recorded with the same source file as classInfo, its own entry
        // included; classInfo must have a source file from this snapshot.
        assert isPrepared();
        synchronized (mCCTAccess.getSessionLock()) {
            return mCCTAccess.getProfilerDataInspector().getSourceClasses(
                    classInfo);
        }
    }


    //see interface.
    public EncapsulationDetail getEncapsulationDetailRequested() {
        // Delegates to the CCT inspector under the same session lock as the other readers.
        assert isPrepared();
        synchronized (mCCTAccess.getSessionLock()) {
            return mCCTAccess.getCCTInspector().getEncapsulationDetailRequested();
        }
    }
    
    //see interface.
    public EncapsulationDetail getEncapsulationDetailMinimum() {
        assert isPrepared();
        synchronized (mCCTAccess.getSessionLock()) {
            return mCCTAccess.getCCTInspector().getEncapsulationDetailMinimum();
        }
    }

    /**
     * True from a successful prepareCCTAccess until closeSession clears the access bundle.
     */
    public boolean isPrepared() { return mCCTAccess != null; }

    public CallStructBuilder hide(final CallStructBuilder prevTask,
            final DataObject node) {
        
        // Same cast rules as explode: prevTask must be a CCTBuilderImpl from this session.
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.hideNodeOperation(node));
    }
    
    
    //See interface.
    public CallStructBuilder hideChildren(final CallStructBuilder prevTask,
            final DataObject node) {
        
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.hideChildrenOperation(node));
    }
    
    
    //See interface.
    public CallStructBuilder hideParents(final CallStructBuilder prevTask,
            final DataObject node) {
        
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.hideParentsOperation(node));
    }
    
    
    //See interface.
    public CallStructBuilder showChildren(final CallStructBuilder prevTask,
            final DataObject node) {
        
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.showChildrenOperation(node));
    }
    
    
    //See interface.
    public CallStructBuilder showParents(final CallStructBuilder prevTask,
            final DataObject node) {
        
        CCTSession config = (CCTSession) ((CCTBuilderImpl) prevTask).getViewConfig();
        return new CCTBuilderImpl(this, config.showParentsOperation(node));
    }
}
