/*
 * Opens coverage data held in a Container as a read-only session, built on the base snapshot
 * session. Construction reads the header and execution log into a fixed CovInfo. The section
 * factory and the class data are created lazily on first use, kept in fields, and cleared by
 * closeSession. getClassData reads each record of the CoverageData_1 section through
 * populateClassData and returns copies of the cached array. Every failure path calls
 * errorOnProcessing, then throws a CovSnapshotSessionException carrying one of that class's type
 * codes.
 */
package com.dratafen.datasource.session.cov;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.cov.CoverageData_1;
import com.dratafen.datasource.sections.cov.SectionFactory;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionImpl;
import com.dratafen.datasource.session.cov.impl.ClassDataImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides all essential runtime-scoped state for accessing coverage data from a Container.
 * 
 */
public class CovSnapshotSessionImpl extends SnapshotSessionImpl implements CovSnapshotSession{
    
    /**
     * Immutable information about a coverage session
     */
    private final CovSnapshotInfo mSnapshotInfo;

    /**
     * The section factory associated with this session
     */
    private SectionFactory mSF;

    /**
     * The ClassData associated with this snapshot.
     */
    private ClassDataImpl[] mClassData;
    
    CovSnapshotSessionImpl(Container c,
                           String workDir,
                           boolean deleteOnExit)
        throws SnapshotSessionException 
    {
        super(c, workDir, deleteOnExit);
        
        // The base constructor must run first so getContainer works here. The getExecutionLog call
        // itself builds mSF through getSectionFactory.
        mSnapshotInfo = new CovInfo(getContainer().getHeader(), getExecutionLog());
        // the section factory is created again lazily on next use
        mSF = null;
    }

    /**
     * Get the SectionFactory associated with the container and session
     * @return SectionFactory associated with container
     */
    protected AbstractSectionFactory getSectionFactory()
        throws SnapshotSessionException
    {
        // The factory is built at most once until closeSession clears it. A SectionException is
        // wrapped with type SECTION_ACCESS.
        if (mSF == null) {
            try {
                mSF = new SectionFactory(getContainer());
            } catch (SectionException e) {
                errorOnProcessing();
                throw new CovSnapshotSessionException(CovSnapshotSessionException.SECTION_ACCESS,
                                                      "Unable to access sections.",
                                                      new Object[] {},
                                                      e);
            }
        }
        return mSF;
    }

    /**
     * Get the immutable snapshot info for this coverage snapshot file
     * @return immutable snapshot info for this coverage snapshot file
     */
    public CovSnapshotInfo getSnapshotInfo()
    {
        return mSnapshotInfo;
    }    

    /**
     * Get the immutable execution log information for this container
     * @return immutable execution log information for this container
     */
    public ExecutionLog getExecutionLog()
        throws SnapshotSessionException
    {
        try {
            getSectionFactory(); // forces initting mSF with contents of current snapshot.
            // mSF is non-null here because getSectionFactory either assigned it or threw.
            return mSF.getExecutionLog();
        } catch (SectionException se) {
            errorOnProcessing();
            throw new CovSnapshotSessionException(CovSnapshotSessionException.EXECUTION_LOG_DATA,
                                                  "Unable to access execution log -- see root cause.",
                                                  new Object[] {},
                                                  se);
        } catch (Throwable t) {
            // Any other failure, runtime errors included, gets the same EXECUTION_LOG_DATA
            // wrapping as a SectionException, so callers see a single exception type.
            errorOnProcessing();
            throw new CovSnapshotSessionException(CovSnapshotSessionException.EXECUTION_LOG_DATA,
                                                  "Unable to access execution log -- see root cause.",
                                                  new Object[] {},
                                                  t);
        }
    }    

    /**
     * Perform session-specific cleanup prior to closure.
     */
    protected void closeSession() throws SnapshotSessionException
    {
        // Clearing both caches drops the section objects. getSectionFactory and getClassData try
        // to rebuild them if they are called again.
        mSF = null;
        mClassData = null;
    }

    private void populateClassData() throws SectionException,
                                            SnapshotSessionException
    {
        List list = new ArrayList();
        
        CoverageData_1 data = (CoverageData_1)getSectionFactory().getSection(CoverageData_1.class);
        // The cursor is reset to the start. nextRecord then advances before each read, so each
        // ClassDataImpl is built from the record just reached.
        data.toFirstRecord();
        
        while (data.hasNextRecord()) {
            data.nextRecord();
            // Every record in this section is expected to be a class record of type 1. This is
            // checked only when assertions are enabled.
            assert data.getRecordType() == 1;
            list.add(new ClassDataImpl(data));
        }
        
        // toArray fills the presized array. With no records, mClassData becomes an empty array
        // rather than null, so the section is not read again.
        mClassData = new ClassDataImpl[list.size()];
        mClassData = (ClassDataImpl[])list.toArray(mClassData);
    }
    
    /**
     * Get the ClassInfo data
     * @return the ClassInfo data present in the snapshot
     */
    public ClassData[] getClassData() throws CovSnapshotSessionException
    {
        // A null value means the data was never read or was cleared by closeSession.
        if (mClassData == null) {
            try {
                populateClassData();
            } catch (SnapshotSessionException e) {
                errorOnProcessing();
                throw new CovSnapshotSessionException(CovSnapshotSessionException.SECTION_ACCESS,
                                                      "Unable to read coverage information from {0}",
                                                      new Object[] { getContainer().getContainerName() },
                                                      e);
            } catch (Throwable t) {
                errorOnProcessing();
                throw new CovSnapshotSessionException(CovSnapshotSessionException.SECTION_ACCESS,
                                                      "Unable to read coverage information from {0}.",
                                                      new Object[] { getContainer().getContainerName() },
                                                      t);
            }
        }
        
        // Callers get their own array, so replacing its slots leaves the cache intact, but the
        // elements are shared. For example, with three classes, each call returns a new three-slot
        // array pointing at the same three ClassDataImpl objects.
        ClassData[] vals = new ClassData[mClassData.length];
        System.arraycopy(mClassData, 0, vals, 0, mClassData.length);
        
        return vals;  
    }

    /**
     * Implementation of CoverageSnapshot info
     */
    static private class CovInfo extends SnapshotSessionImpl.Info
                                 implements CovSnapshotInfo
    {
        private final boolean mHasLines;
        private final boolean mHasConds;
        private final boolean mHasAbstracts;

        private CovInfo(Header h, ExecutionLog xlog)
        {
            super(h, xlog);
            mHasConds = SectionFactory.requestedConditionData(h);
            // Condition data implies line data. If the header requests conditions but not lines,
            // mHasConds is true, so mHasLines is true as well.
            mHasLines = SectionFactory.requestedLineData(h) || mHasConds;
            mHasAbstracts = SectionFactory.requestedAbstractMethods(h);
        }

        public boolean hasLineData()
        {
            return mHasLines;
        }

        public boolean hasConditionData()
        {
             return mHasConds;
        }

        public boolean hasAbstractMethods()
        {
            return mHasAbstracts;
        }

        public boolean wasImported()
        {
            // Sessions opened through this class always report that they were not imported.
            return false;
        }
    }
}
