/*
 * Serves queries over one memory snapshot container. It lazily opens a section factory over the
 * container and reads the class, heap, trace, use-case and garbage-monitor sections that the
 * snapshot header says are present. It wires those sections into class, trace and record
 * inspectors and a counts-and-caching layer. Filter-dependent queries go through that layer with a
 * Selection built by createFilter, while record, trace and class lookups go straight to the
 * inspectors. Synchronized query methods and the section-building task share the session monitor,
 * and closeSession drops all derived state so the next filter query rebuilds it.
 */
package com.dratafen.datasource.session.md;

import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.md.AggregateSizeInfo;
import com.dratafen.datasource.sections.md.AllocatedArrays_1;
import com.dratafen.datasource.sections.md.AllocatedInstances_1;
import com.dratafen.datasource.sections.md.AllocatedObjects_1;
import com.dratafen.datasource.sections.md.AllocationTraces_1;
import com.dratafen.datasource.sections.md.ArrayData;
import com.dratafen.datasource.sections.md.ClassData_1;
import com.dratafen.datasource.sections.md.ClassData_2;
import com.dratafen.datasource.sections.md.ClassInfo;
import com.dratafen.datasource.sections.md.ExecutionLog_1;
import com.dratafen.datasource.sections.md.GarbageMonitorData_1;
import com.dratafen.datasource.sections.md.HeapGraphInterface;
import com.dratafen.datasource.sections.md.HeapRecordInterface;
import com.dratafen.datasource.sections.md.RecordsByClassIndex_1;
import com.dratafen.datasource.sections.md.RecordsByClass_1;
import com.dratafen.datasource.sections.md.SectionFactory;
import com.dratafen.datasource.sections.md.SimpleClassInfo_1;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionImpl;
import com.dratafen.datasource.session.md.impl.ClassInspector;
import com.dratafen.datasource.session.md.impl.CountsAndCaching;
import com.dratafen.datasource.session.md.impl.Groupings;
import com.dratafen.datasource.session.md.impl.RecordInspector;
import com.dratafen.datasource.session.md.impl.TraceInspector;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Task;

import java.io.File;
import java.util.Properties;

/**
 * Record, trace, class and filter-dependent queries read inspector fields that only
 * prepareForFiltering sets. Preparation runs on the first call to createFilter, getClassCount or
 * getAllocatingMethodCount, so one of those has to come before the other queries.
 */
public class MDSnapshotSessionImpl extends SnapshotSessionImpl implements MDSnapshotSession
{
  /**
   * Opened lazily by getSectionFactory and reset to null by closeSession. It stays null after a
   * failed open, so the next call tries to open it again.
   */
  private SectionFactory mSF;
  /**
   * Built in a field initializer, which runs after the superclass constructor returns, so
   * getContainer() is already usable here. It is final and is not cleared by closeSession, so
   * feature checks still answer after a close.
   */
  private final MDSnapshotInfo mSnapshotInfo=new MDSnapshotInfo(getContainer().getHeader());
  /**
   * Becomes true only as the last step of a successful prepareForFiltering. Any failure leaves it
   * false, so the next filter query repeats the whole preparation.
   */
  private boolean mReadyForFiltering=false;

  /**
   * Built last, from the three inspectors and a Groupings; every filter-dependent query and
   * getRootRecordIDs delegates to it.
   */
  private CountsAndCaching        mCountsAndCaching;
  /**
   * The inspectors are built in the order class, trace, record, because each later one takes the
   * earlier ones as constructor arguments.
   */
  private ClassInspector          mClassInspector;
  private TraceInspector          mTraceInspector;
  private RecordInspector         mRecordInspector;


  MDSnapshotSessionImpl(String pContainerName) throws SnapshotSessionException
  {
    // Passes null as the temporary directory to the two-argument constructor.
    this(pContainerName,null);
  }

  MDSnapshotSessionImpl(String pContainerName,
                        String pTempDir) throws SnapshotSessionException
  {
    super(pContainerName, pTempDir);
  }

  /**
   * Rejects every legacy snapshot: it always throws, with the file's absolute path as the message
   * argument.
   */
  protected void importLegacySnapshot(File pSnapshotFile,
                                      File pTempDir) throws SnapshotSessionException
  {
    throw(new MDSnapshotSessionException(5,
                                         "Snapshot {0} is not supported with this version.",
                                         new Object[] {pSnapshotFile.getAbsolutePath()}));
  }

  /**
   * Clears derived state only; mSnapshotInfo is kept. Because mReadyForFiltering drops to false
   * and mSF to null, the next filter query reopens the section factory and rebuilds every
   * inspector.
   */
  public synchronized void closeSession() throws MDSnapshotSessionException
  {
    mReadyForFiltering=false;
    mCountsAndCaching=null;
    mClassInspector=null;
    mTraceInspector=null;
    mRecordInspector=null;
    mSF=null;
  }

  /**
   * On first use, opens the factory over the container's section access in the temp directory;
   * later calls return the cached instance. All three catch branches mark processing as failed and
   * rethrow with the same code, and the catch-all also wraps unchecked errors, so callers only see
   * MDSnapshotSessionException.
   */
  protected AbstractSectionFactory getSectionFactory() throws MDSnapshotSessionException
  {
    if(mSF==null)
    {
      try
      {
        mSF=new SectionFactory(getContainer().getSectionAccess(getTempDir()));
      }
      catch(SectionException e)
      {
        // Failure is recorded before the exception is thrown, the same pattern that every read
        // stage below follows.
        errorOnProcessing();
        throw(new MDSnapshotSessionException(25,
                                          "Unable to open {0}: {1}",
                                          new Object[] {getContainer().getContainerName(),e.getMessage()},e));
      }
      catch(ContainerException e)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(25,
                                             "Unable to open {0}: {1}",
                                             new Object[] {getContainer().getContainerName(),e.getMessage()},e));
      }
      catch(Throwable t)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(25,
                                          "Unable to open {0} ({1}).",
                                          new Object[] {getContainer().getContainerName(),t.getMessage()},t));
      }
    }
    return(mSF);
  }

  /**
   * Reads sections in five guarded stages (class info, heap, traces, use case, garbage monitor),
   * each with its own error code and message, and then builds the object graph. A stage whose
   * header flag is off is skipped and its locals stay null. For example, traces reaches
   * TraceInspector as null when hasTraces() is false.
   */
  private void prepareForFiltering() throws MDSnapshotSessionException
  {
    // Called for its side effect of setting mSF, which the rest of this method reads directly.
    getSectionFactory();

    SimpleClassInfo_1 classInfo=null;
    ClassInfo oldClassInfo=null;
    try
    {
      // Prefers the SimpleClassInfo_1 section and falls back to the factory's getClassInfo only
      // when that section is absent, so only one of classInfo and oldClassInfo is assigned.
      if(mSF.hasSection(SimpleClassInfo_1.class))
      {
        classInfo=(SimpleClassInfo_1)mSF.getSection(SimpleClassInfo_1.class);
      }
      else
      {
        oldClassInfo=mSF.getClassInfo();
      }
    }
    catch(SectionException e)
    {
      errorOnProcessing();
      throw(new MDSnapshotSessionException(30,
                                           "Unable to read class information from {0}",
                                           new Object[] {getContainer().getContainerName()},e));
    }
    catch(Throwable t)
    {
      errorOnProcessing();
      throw(new MDSnapshotSessionException(30,
                                           "Unable to read class information from {0}",
                                           new Object[] {getContainer().getContainerName()},t));
    }

    HeapGraphInterface graph=null;
    HeapRecordInterface records=null;
    RecordsByClassIndex_1 recordsIdx=null;
    RecordsByClass_1 recordsByClass=null;
    // Heap sections are read only when the header reports a heap or text dump. All four are
    // fetched in one try block, so if any one of them throws, the whole heap stage fails.
    if(mSnapshotInfo.hasHeapDump())
    {
      try
      {
        graph=mSF.getGraph();
        records=mSF.getRecords();
        recordsIdx=(RecordsByClassIndex_1)mSF.getSection(RecordsByClassIndex_1.class);
        recordsByClass=(RecordsByClass_1)mSF.getSection(RecordsByClass_1.class);
      }
      catch(SectionException e)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(35,
                                             "Unable to read heap information from {0}",
                                             new Object[] {getContainer().getContainerName()},e));
      }
      catch(Throwable t)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(35,
                                             "Unable to read heap information from {0}",
                                             new Object[] {getContainer().getContainerName()},t));
      }
    }

    AllocationTraces_1 traces=null;
    // Read only when the header reports trace data; otherwise TraceInspector receives a null
    // traces argument.
    if(mSnapshotInfo.hasTraces())
    {
      try
      {
        traces=(AllocationTraces_1)mSF.getSection(AllocationTraces_1.class);
      }
      catch(SectionException e)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(40,
                                             "Unable to read trace information from {0}",
                                             new Object[] {getContainer().getContainerName()},e));
      }
      catch(Throwable t)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(40,
                                             "Unable to read trace information from {0}",
                                             new Object[] {getContainer().getContainerName()},t));
      }
    }

    ClassData_1 classData=null;
    AllocatedObjects_1 allocObjData=null;
    ArrayData arrayData=null;
    AllocatedArrays_1 allocArrayData=null;
    ClassData_2 classData2=null;
    AllocatedInstances_1 allocInstData=null;
    // There are two section layouts. If ClassData_2 is present, only it and AllocatedInstances_1
    // are read; otherwise the four older sections are read. The locals of the unused layout stay
    // null, and both sets are passed to Groupings.
    if(mSnapshotInfo.hasUseCase())
    {
      try
      {
        if(mSF.hasSection(ClassData_2.class))
        {
          classData2=(ClassData_2)mSF.getSection(ClassData_2.class);
          allocInstData=(AllocatedInstances_1)mSF.getSection(AllocatedInstances_1.class);
        }
        else
        {
          classData=(ClassData_1)mSF.getSection(ClassData_1.class);
          allocObjData=(AllocatedObjects_1)mSF.getSection(AllocatedObjects_1.class);
          arrayData=mSF.getArrayData();
          allocArrayData=(AllocatedArrays_1)mSF.getSection(AllocatedArrays_1.class);
        }
      }
      catch(SectionException e)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(45,
                                             "Unable to read use case information from {0}",
                                             new Object[] {getContainer().getContainerName()},e));
      }
      catch(Throwable t)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(45,
                                             "Unable to read use case information from {0}",
                                             new Object[] {getContainer().getContainerName()},t));
      }
    }

    GarbageMonitorData_1 gmData=null;
    // Read only when the header reports garbage monitor data; otherwise Groupings receives a null
    // gmData.
    if(mSnapshotInfo.hasGarbageMonitorData())
    {
      try
      {
        gmData=(GarbageMonitorData_1)mSF.getSection(GarbageMonitorData_1.class);
      }
      catch(SectionException e)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(50,
                                             "Unable to garbage monitor information from {0}",
                                             new Object[] {getContainer().getContainerName()},e));
      }
      catch(Throwable t)
      {
        errorOnProcessing();
        throw(new MDSnapshotSessionException(50,
                                             "Unable to garbage monitor information from {0}",
                                             new Object[] {getContainer().getContainerName()},t));
      }
    }

    // Construction order matters: TraceInspector takes the class inspector, RecordInspector takes
    // both, and Groupings and CountsAndCaching take everything built before them.
    try
    {
      // Uses whichever class info the first stage produced.
      if(classInfo!=null)
      {
        mClassInspector=new ClassInspector(classInfo);
      }
      else
      {
        mClassInspector=new ClassInspector(oldClassInfo);
      }
      mTraceInspector=new TraceInspector(mClassInspector,traces);
      mRecordInspector=new RecordInspector(mClassInspector,mTraceInspector,graph,records);
      Groupings groupings=new Groupings(mClassInspector,mRecordInspector,mTraceInspector,
                                        classData2,allocInstData,
                                        classData,allocObjData,arrayData,allocArrayData,
                                        recordsIdx,recordsByClass,gmData);
      mCountsAndCaching=new CountsAndCaching(mClassInspector,groupings,mRecordInspector,mTraceInspector);
    }
    catch(Throwable t)
    {
      // Any failure while building, including unchecked errors, is reported as questionable
      // snapshot integrity. Fields assigned before the failure keep their values, but
      // mReadyForFiltering stays false.
      errorOnProcessing();
      throw(new MDSnapshotSessionException(55,
                                           "Unable to provide data for basic views. Snapshot integrity is questionable (file {0}).",
                                           new Object[] {getContainer().getContainerName()},t));
    }

    // Set only after every field above is assigned, so a true flag means all filter-dependent
    // state is present.
    mReadyForFiltering=true;
  }

  /**
   * Needs only the section factory, not the filtering preparation. The section is returned
   * directly as the Properties result. A snapshot without an execution log yields a new empty
   * Properties rather than null.
   */
  public synchronized Properties getExecutionLog() throws MDSnapshotSessionException
  {
    getSectionFactory();
    try
    {
      if(mSF.hasSection(ExecutionLog_1.class))
      {
        return((ExecutionLog_1)mSF.getSection(ExecutionLog_1.class));
      }
      else
      {
        return(new Properties());
      }
    }
    catch(SectionException e)
    {
      errorOnProcessing();
      throw(new MDSnapshotSessionException(60,
                                           "Unable to access snapshot's execution log.",
                                           new Object[0],e));
    }
    catch(Throwable t)
    {
      errorOnProcessing();
      throw(new MDSnapshotSessionException(60,
                                           "Unable to access snapshot's execution log .",
                                           new Object[0],t));
    }
  }

  // Group IDs: 1 = use case, 100 = all classes, 110 = heap dump
  private boolean validGroupID(int pGID)
  {
    // Called only inside assert statements, so it runs only when assertions are enabled.
    switch(pGID)
    {
      case 100:
      case 110:
      case 1:
        return(true);
    }
    return(false);
  }

  /**
   * Accepts set types 1 through 6 and nothing else; it is called only from the assertion in
   * supportsSet.
   */
  private boolean validSetType(int pSet)
  {
    switch(pSet)
    {
      case 6:
      case 2:
      case 5:
      case 1:
      case 3:
      case 4:
        return(true);
    }
    return(false);
  }

  private boolean validRecordType(int pType)
  {
    // Called only from the assertion in getRecordType; it accepts the listed type codes and
    // rejects every other value.
    switch(pType)
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 32:
      case 33:
      case 34:
      case 35:
      case 0xff:
                                     return(true);
    }
    return(false);
  }

  // Filter-dependent
  public synchronized int getAllocatingMethodCount() throws MDSnapshotSessionException
  {
    // Preparation runs before the feature checks, so even a snapshot without use case data or
    // traces goes through it and can throw here.
    if(!mReadyForFiltering)
    {
      prepareForFiltering();
    }
    // Both use case data and traces are required. For example, a snapshot with traces but no use
    // case data reports 0 methods.
    if(!mSnapshotInfo.hasUseCase())
    {
      return(0);
    }
    if(!mSnapshotInfo.hasTraces())
    {
      return(0);
    }
    return(mTraceInspector.getMethodCount());
  }

  // Filter-dependent
  public synchronized int getClassCount(int pGID) throws MDSnapshotSessionException
  {
    // With assertions disabled, an unknown ID falls through supportsGroup's switch to false, and
    // this method returns 0.
    assert(validGroupID(pGID));
    if(!mReadyForFiltering)
    {
      prepareForFiltering();
    }
    // An unsupported group yields 0 instead of an exception, for example group 1 on a snapshot
    // without use case data.
    if(!supportsGroup(pGID))
    {
      return(0);
    }
    switch(pGID)
    {
      case 1:
        return(mCountsAndCaching.getUseCaseClassCount());

      // Both heap-related groups report the same world class count.
      case 100:
      case 110:
        return(mCountsAndCaching.getWorldClassCount());
    }
    return(0);
  }

  /**
   * Main entry point for building a Selection. The later filter-dependent queries take the
   * returned Selection and read mCountsAndCaching, which exists only after this method or another
   * preparing call has run.
   */
  public synchronized Selection createFilter(int pSet,
                                             int pGID,
                                             ClassMatcher pCM,
                                             TraceMatcher pTM) throws MDSnapshotSessionException 
  {
    // These asserts check availability, not just validity: a valid but unsupported set such as 3
    // fails here when assertions are enabled.
    assert(supportsSet(pSet)):"Set not supported: " + pSet; 
    assert(supportsGroup(pGID)):"Group not supported: " + pGID;
    if(!mReadyForFiltering)
    {
      prepareForFiltering();
    }
    return(mCountsAndCaching.createFilter(pSet,pGID,pCM,pTM));
  }

  public synchronized Selection createFilter(int pSet,
                                             int pGID,
                                             ClassMatcher pCM) throws MDSnapshotSessionException
  {
    // Class-only filter: passes a null trace matcher to the full overload.
    return(createFilter(pSet,pGID,pCM,null));
  }

  public synchronized Selection createFilter(int pSet,
                                             int pGID,
                                             TraceMatcher pTM) throws MDSnapshotSessionException
  {
    // Trace-only filter: passes a null class matcher to the full overload.
    return(createFilter(pSet,pGID,null,pTM));
  }

  /**
   * Zero serves as the null ID throughout. This returns true at the first zero and false for an
   * empty array, and it is used only in assertions on returned ID arrays.
   */
  private boolean hasZeroValues(long[] pValues)
  {
    for(int i=0;i<pValues.length;i++)
    {
      if(pValues[i]==0)
      {
        return(true);
      }
    }
    return(false);
  }

  // Filter-dependent
  public synchronized long[] getRowIDs(Selection pFilter)
  {
    // Reads mCountsAndCaching without preparing first, so pFilter is expected to come from
    // createFilter on this same session, with no closeSession in between.
    long[] ids=mCountsAndCaching.getClassIDs(pFilter);
    assert(!hasZeroValues(ids)):"Returning NULL Class ID";
    return(ids);
  }

  // Filter-dependent
  public synchronized long[] getMethodIDs(Selection pFilter,long pClassID)
  {
    long[] ids=mCountsAndCaching.getMethodIDs(pFilter,pClassID);
    assert(!hasZeroValues(ids)):"Returning NULL Method ID for class " + pClassID;
    return(ids);
  }

  // Filter-dependent
  public synchronized long[] getGarbageMonitorIDs(Selection pFilter)
  {
    long[] ids=mCountsAndCaching.getGMIDs(pFilter);
    assert(!hasZeroValues(ids)):"Returning NULL Garbage Monitor ID";
    return(ids);
  }

  // Filter-dependent
  public synchronized long getTotalLiveCount(Selection pFilter)
  {
    return(mCountsAndCaching.getTotalLiveCount(pFilter));
  }

  // Filter-dependent
  public synchronized long getTotalLiveBytes(Selection pFilter)
  {
    return(mCountsAndCaching.getTotalLiveBytes(pFilter));
  }

  // Filter-dependent
  public synchronized long getTotalDeadCount(Selection pFilter)
  {
    return(mCountsAndCaching.getTotalDeadCount(pFilter));
  }

  // Filter-dependent
  public synchronized long getTotalFreedMemory(Selection pFilter)
  {
    return(mCountsAndCaching.getTotalFreedMemory(pFilter));
  }

  // Filter-dependent
  public synchronized long getClassID(Selection pFilter,long pGMID)
  {
    // A garbage monitor ID must be nonzero and must map to a nonzero class ID; both checks run
    // only with assertions enabled.
    assert(pGMID!=0):"Found NULL GM ID as input.";
    long id=mCountsAndCaching.getClassID(pFilter,pGMID);
    assert(id!=0):"Found invalid class ID for GM ID " + pGMID;
    return(id);
  }

  // Filter-dependent
  public synchronized long[] getTraceIDs(Selection pFilter,long pGMID)
  {
    assert(pGMID!=0):"Found NULL GM ID as input.";
    long[] traceIDs=mCountsAndCaching.getTraceIDs(pFilter,pGMID);
    assert(!hasZeroValues(traceIDs)):"Invalid trace IDs for GM ID " + pGMID;
    return(traceIDs);
  }

  // Filter-dependent
  public synchronized long getTraceCount(Selection pFilter,long pGMID,long pTraceID)
  {
    // Both the garbage monitor ID and the trace ID must be nonzero.
    assert(pGMID!=0):"Found NULL GM ID as input.";
    assert(pTraceID!=0):"Found NULL Trace ID as input.";
    return(mCountsAndCaching.getTraceCount(pFilter,pGMID,pTraceID));
  }

  // Filter-dependent
  public synchronized long getDeadCount(Selection pFilter,long pGMID)
  {
    assert(pGMID!=0):"Found NULL GM ID as input.";
    return(mCountsAndCaching.getDeadCount(pFilter,pGMID));
  }

  // Filter-dependent
  public synchronized long getFreedMemory(Selection pFilter,long pGMID)
  {
    assert(pGMID!=0):"Found NULL GM ID as input.";
    return(mCountsAndCaching.getFreedMemory(pFilter,pGMID));
  }

  // Filter-dependent
  public synchronized long getLiveCount(Selection pFilter,long pID)
  {
    assert(pID!=0):"Found NULL ID as input.";
    return(mCountsAndCaching.getLiveCount(pFilter,pID));
  }

  // Filter-dependent
  public synchronized long getLiveBytes(Selection pFilter,long pID)
  {
    assert(pID!=0):"Found NULL ID as input.";
    return(mCountsAndCaching.getLiveBytes(pFilter,pID));
  }

  // Filter-dependent
  public synchronized long getCumulLiveCount(Selection pFilter,long pID)
  {
    assert(pID!=0):"Found NULL ID as input.";
    return(mCountsAndCaching.getCumulLiveCount(pFilter,pID));
  }

  // Filter-dependent
  public synchronized long getCumulLiveBytes(Selection pFilter,long pID)
  {
    assert(pID!=0):"Found NULL ID as input.";
    return(mCountsAndCaching.getCumulLiveBytes(pFilter,pID));
  }

  // Filter-dependent
  public synchronized long[] getRecordIDs(Selection pFilter,long pNodeID)
  {
    assert(pNodeID!=0):"Found NULL ID as input.";
    long[] nodeIDs=mCountsAndCaching.getRecordIDs(pFilter,pNodeID);
    assert(!hasZeroValues(nodeIDs)):"Returning NULL record ID.";
    return(nodeIDs);
  }

  // Not filter-dependent
  public synchronized long getRecordClassID(long pNodeID)
  {
    // Record lookups bypass mReadyForFiltering and use mRecordInspector directly, so preparation
    // must already have happened. Reachability is checked only under assertions.
    assert(mRecordInspector.isReachable(pNodeID)):pNodeID + " was not found in graph.";
    long cid=mRecordInspector.getClassID(pNodeID);
    assert(!(cid==0)):"Returning NULL class ID.";
    return(cid);
  }

  // Not filter-dependent
  public synchronized long getRecordSize(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getInstanceSize(pRecordID));
  }

  // Not filter-dependent
  public synchronized int getRecordType(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    int type=mRecordInspector.getType(pRecordID);
    assert(validRecordType(type)):"Found invalid type (" + type + ") for " + pRecordID;
    return(type);
  }

  // Not filter-dependent
  public synchronized long getRecordAllocationTime(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getAllocationTime(pRecordID));
  }

  // Not filter-dependent
  public synchronized long getRecordTraceID(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getAllocationTrace(pRecordID));
  }


  // Not filter-dependent
  public synchronized ReferenceInfo getRecordReferences(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getReferences(pRecordID));
  }

  // Not filter-dependent
  public synchronized int getArrayLength(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getArrayLength(pRecordID));
  }

  // Not filter-dependent
  public synchronized int getRecordReferenceCount(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    // This method also checks reachability at run time. With assertions disabled, an unreachable
    // ID returns 0 instead of being passed to the inspector.
    if(mRecordInspector.isReachable(pRecordID))
    {
      return(mRecordInspector.getReferenceCount(pRecordID));
    }
    else
    {
      return(0);
    }
  }

  // Not filter-dependent
  public synchronized long[] getRecordReferrers(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    long[] referrers=mRecordInspector.getReferrers(pRecordID);
    assert(!hasZeroValues(referrers));
    return(referrers);
  }

  // Not filter-dependent
  public synchronized int getRecordReferrerCount(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getReferrerCount(pRecordID));
  }

  // Not filter-dependent
  public synchronized long getRecordThreadID(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    long tid=mRecordInspector.getThreadID(pRecordID);
    // A zero thread ID counts as invalid output under assertions.
    assert(!(tid==0)):"Returning NULL thread ID.";
    return(tid);
  }

  // Not filter-dependent
  public synchronized long getRecordFrameNumber(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getFrameNumber(pRecordID));
  }

  // Not filter-dependent
  public synchronized String getRecordMethodName(long pRecordID,int pFrame)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getRecordMethodName(pRecordID,pFrame));
  }

  // Not filter-dependent
  public synchronized SubGraph getPathsToRoot(long pRecordID)
  {
    assert(mRecordInspector.isReachable(pRecordID)):pRecordID + " was not found in graph.";
    return(mRecordInspector.getPathsToRoot(pRecordID));
  }

  public synchronized long[] getRootRecordIDs()
  {
    // Takes no Selection but still reads mCountsAndCaching, so it also needs preparation to have
    // run.
    long[] roots=mCountsAndCaching.getRootRecordIDs();
    assert(!hasZeroValues(roots)):"Returning NULL root value.";
    return(roots);
  }

  // Not filter-dependent
  public synchronized SizeInfo getSizeInfo(final long pNodeID)
  {
    assert(mRecordInspector.isReachable(pNodeID)):pNodeID + " was not found in graph.";
    // pNodeID is final so the anonymous SizeInfo can capture it. The result object holds one
    // aggregate computed for that node.
    return(new SizeInfo()
    {
      // Evaluated when the object is constructed, while this synchronized method still holds the
      // session lock. The two getters below only read the stored aggregate.
      AggregateSizeInfo mASI=mRecordInspector.getAggregateSizeInfo(pNodeID);
      public long getCumulativeSize()
      {
        return(mASI.getCumulativeSize());
      }
      public long getKeepAliveSize()
      {
        return(mASI.getKeepAliveSize());
      }
    });
  }

  /**
   * Not synchronized, so it does not wait for the session monitor held by a running synchronized
   * call such as getSizeInfo. It can reach the record inspector while that call is in progress.
   */
  public void cancelSizeCalculations()
  {
    mRecordInspector.cancelCumulativeSize();
  }

  // Not filter-dependent
  public synchronized long[] getTraceFrames(long pTraceID)
  {
    assert(pTraceID!=0):"Looking up NULL Trace ID."; 
    // Resolves a trace ID to frame IDs, which getTraceFrameMethodID and getTraceFrameLine then
    // resolve further.
    long[] frames=mTraceInspector.getTraceElements(pTraceID);
    assert(!hasZeroValues(frames)):"Returning NULL Trace Frame.";
    return(frames);
  }

  // Not filter-dependent
  public synchronized long getTraceFrameMethodID(long pFrameID)
  {
    assert(pFrameID!=0):"Looking up NULL Trace Frame.";
    long methodID=mTraceInspector.getMethodID(pFrameID);
    assert(!(methodID==0)):"Returning NULL method.";
    return(methodID);
  }

  // Not filter-dependent
  public synchronized int getTraceFrameLine(long pFrameID)
  {
    assert(pFrameID!=0):"Looking up NULL Trace Frame.";
    return(mTraceInspector.getMethodLine(pFrameID));
  }

  // Not filter-dependent
  public synchronized boolean compareTraces(long pTraceID1,long pTraceID2)
  {
    // Both IDs must be nonzero; the comparison itself is done by the trace inspector.
    assert(!(pTraceID1==0) && !(pTraceID2==0)):"Invalid traces: " + pTraceID1 + "/" + pTraceID2;
    return(mTraceInspector.compareTraces(pTraceID1,pTraceID2));
  }

  // Not filter-dependent
  public boolean isKnownClass(long pClassID)
  {
    // Not synchronized; the class lookups below call it inside their assertions.
    assert(pClassID!=0):"Checking whether NULL (never valid) is a known class.";
    return(mClassInspector.isKnownClass(pClassID));
  }

  // Not filter-dependent
  public synchronized String getPackageName(long pClassID)
  {
    return(mClassInspector.getPackage(pClassID));
  }

  public synchronized long getPackageID(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getPackageID(pClassID));
  }

  // Not filter-dependent
  public synchronized String getClassName(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getName(pClassID));
  }

  // Not filter-dependent
  public synchronized String getClassSourceFile(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getSourceFile(pClassID));
  }

  // Not filter-dependent
  public synchronized long getSuperClassID(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getSuperClassID(pClassID));
  }

  // Not filter-dependent
  public synchronized long getInstanceSize(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getInstanceSize(pClassID));
  }

  // Not filter-dependent
  public synchronized int getStaticFieldCount(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getStaticFieldCount(pClassID));
  }

  // Not filter-dependent
  public synchronized int getInstanceFieldCount(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    return(mClassInspector.getInstanceFieldCount(pClassID));
  }

  // Not filter-dependent
  public synchronized long[] getMethodIDs(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    long[] ids=mClassInspector.getMethodIDs(pClassID);
    assert(!hasZeroValues(ids)):"Returning NULL method for class: " + pClassID;
    return(ids);
  }

  // Not filter-dependent
  public synchronized long[] getStaticFieldIDs(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    long[] ids=mClassInspector.getStaticFieldIDs(pClassID);
    assert(!hasZeroValues(ids)):"Returning NULL static field for class: " + pClassID;
    return(ids);
  }

  // Not filter-dependent
  public synchronized long[] getInstanceFieldIDs(long pClassID)
  {
    assert(isKnownClass(pClassID)):"Class not known: " + pClassID;
    long[] ids=mClassInspector.getInstanceFieldIDs(pClassID);
    assert(!hasZeroValues(ids)):"Returning NULL instance field for class: " + pClassID;
    return(ids);
  }

  // Not filter-dependent
  public synchronized String getMethodName(long pMethodID)
  {
    assert(mClassInspector.isKnownMethod(pMethodID)):"Method not known: " + pMethodID;
    return(mClassInspector.getMethodName(pMethodID));
  }

  // Not filter-dependent
  public synchronized String getMethodSignature(long pMethodID)
  {
    assert(mClassInspector.isKnownMethod(pMethodID)):"Method not known: " + pMethodID;
    return(mClassInspector.getMethodSignature(pMethodID));
  }

  // Not filter-dependent
  public synchronized int getMethodStartLine(long pMethodID)
  {
    assert(mClassInspector.isKnownMethod(pMethodID)):"Method not known: " + pMethodID;
    return(mClassInspector.getMethodStartLine(pMethodID));
  }

  // Not filter-dependent
  public synchronized int getMethodEndLine(long pMethodID)
  {
    assert(mClassInspector.isKnownMethod(pMethodID)):"Method not known: " + pMethodID;
    return(mClassInspector.getMethodEndLine(pMethodID));
  }

  // Not filter-dependent
  public synchronized long getMethodClassID(long pMethodID)
  {
    assert(mClassInspector.isKnownMethod(pMethodID)):"Method not known: " + pMethodID;
    long rc=mClassInspector.getMethodClass(pMethodID);
    // The owning class returned for a method must itself be a known class, which ties method
    // metadata back to class metadata.
    assert(isKnownClass(rc)):"Returning unknown class: " + rc;
    return(rc);
  }

  // Not filter-dependent
  public synchronized String getFieldName(long pFieldID)
  {
    assert(mClassInspector.isKnownField(pFieldID)):"Field not known: " + pFieldID;
    return(mClassInspector.getFieldName(pFieldID));
  }

  // Not filter-dependent
  public synchronized String getFieldSignature(long pFieldID)
  {
    assert(mClassInspector.isKnownField(pFieldID)):"Field not known: " + pFieldID;
    return(mClassInspector.getFieldSignature(pFieldID));
  }

  // -----
  // Session Information
  // -----

  // Not filter-dependent
  public MDSnapshotSession.SnapshotInfo getSnapshotInfo()
  {
    // Answers before and after preparation and after closeSession, since it comes from header data
    // captured at construction.
    return(mSnapshotInfo);
  }

  // -----
  // Feature availability
  // -----

  // Not filter-dependent
  public boolean supportsGroup(int pGID)
  {
    // Groups 100 and 110 both require the heap-dump flag; group 1 requires use case data.
    assert(validGroupID(pGID)):"Invalid Group ID: " + pGID;
    switch(pGID)
    {
      case 1:
        return(mSnapshotInfo.hasUseCase());

      case 100:
        return(mSnapshotInfo.hasHeapDump());

      case 110:
        return(mSnapshotInfo.hasHeapDump());
    }
    return(false);
  }

  // Not filter-dependent
  public boolean supportsSet(int pSet)
  {
    assert(validSetType(pSet)):"Invalid set: " + pSet;
    switch(pSet)
    {
      // Set 1 needs heap or use case data, sets 2, 5 and 6 need traces, and set 4 needs garbage
      // monitor data. Set 3 is never supported, whatever the snapshot holds.
      case 1:
        return(mSnapshotInfo.hasHeapDump() || mSnapshotInfo.hasUseCase());

      case 2:
      case 5:
      case 6:
        return(mSnapshotInfo.hasTraces());

      case 3:
        return(false);

      case 4:
        return(mSnapshotInfo.hasGarbageMonitorData());
    }
    return(false);
  }

  // Not filter-dependent
  public boolean supportsReferences()
  {
    // References, referrers, paths to root, root queries and size calculations all depend only on
    // the heap-dump flag, which a text dump also sets.
    return(mSnapshotInfo.hasHeapDump());
  }

  // Not filter-dependent
  public boolean supportsReferrers()
  {
    return(mSnapshotInfo.hasHeapDump());
  }

  // Not filter-dependent
  public boolean supportsPathToRoot()
  {
    return(mSnapshotInfo.hasHeapDump());
  }

  // Not filter-dependent
  public boolean supportsRootRecordQuery()
  {
    return(mSnapshotInfo.hasHeapDump());
  }

  // Not filter-dependent
  public boolean hasMethodInfo()
  {
    return(mSnapshotInfo.hasMethodInfo());
  }

  // Not filter-dependent
  public boolean hasFieldInfo()
  {
    return(mSnapshotInfo.hasFieldInfo());
  }

  // Not filter-dependent
  public boolean supportsSizeCalculations()
  {
    return(mSnapshotInfo.hasHeapDump());
  }

  // -----
  // Asynchronous tasks
  // -----
  public Task newGenerateSectionsTask()
  {
    // Returns a new task on each call; sections are built only when that task's process method
    // runs.
    return(new GenerateSectionsTask());
  }

  // -----
  // ------------------------------------------------------------------------------
  // -----
  // Inner classes
  // -----

  private MDSnapshotSessionImpl self()
  {
    // Lets the inner task name the outer session as its lock, since inside the inner class this
    // refers to the task.
    return(this);
  }

  private class GenerateSectionsTask extends AbstractTask
  {
    public GenerateSectionsTask()
    {
      super(false);
    }

    public void process() throws Exception
    {
      // Locks the same monitor as the synchronized session methods, so section building does not
      // overlap with any synchronized query.
      synchronized(self())
      {
        // getSectionFactory may open the factory here if it is not already open; the task passes
        // itself to buildAll.
        getSectionFactory().buildAll(this);
      }
    }
  }

  /**
   * Immutable record of header flags and identity values, read once at construction so that
   * feature checks need no further container access.
   */
  private static final class MDSnapshotInfo implements MDSnapshotSession.SnapshotInfo
  {
    private final boolean   mHasUseCase;
    private final boolean   mHasGMData;
    private final boolean   mHasHeapDump;
    private final boolean   mHasTraces;
    private final boolean   mHasFieldInfo;
    private final boolean   mHasMethodInfo;
    private final String    mProgramName;
    private final long      mProgramStartTime;
    private final long      mSnapshotTime;
    private final int       mSequenceNumber;

    private MDSnapshotInfo(Header pH)
    {
      mHasUseCase=SectionFactory.hasUseCase(pH);
      mHasGMData=SectionFactory.hasGMData(pH);
      // A text dump counts as a heap dump here, but the field-info flag below checks only the real
      // heap dump. A snapshot with only a text dump therefore reports hasHeapDump true and
      // hasFieldInfo false.
      mHasHeapDump=SectionFactory.hasHeapDump(pH) || SectionFactory.hasTextDump(pH);
      mHasTraces=SectionFactory.hasTraceData(pH);
      // Field info is available with a heap dump or with use case data
      mHasFieldInfo=SectionFactory.hasHeapDump(pH) || SectionFactory.hasUseCase(pH);
      // Method info is available under the same conditions as field info
      mHasMethodInfo=mHasFieldInfo;
      // Program name, start time, snapshot time and sequence number are copied straight from the
      // header.
      mProgramName=pH.getProgramName();
      mProgramStartTime=pH.getStartTime();
      mSnapshotTime=pH.getSnapshotTime();
      mSequenceNumber=pH.getSnapshotSequence();
    }

    public boolean hasUseCase()
    {
      return(mHasUseCase);
    }

    public boolean hasGarbageMonitorData()
    {
      return(mHasGMData);
    }

    public boolean hasHeapDump()
    {
      return(mHasHeapDump);
    }

    public boolean hasTraces()
    {
      return(mHasTraces);
    }

    public boolean hasFieldInfo()
    {
      return(mHasFieldInfo);
    }

    public boolean hasMethodInfo()
    {
      return(mHasMethodInfo);
    }

    public String getProgramName()
    {
      return(mProgramName);
    }

    public long getProgramStartTime()
    {
      return(mProgramStartTime);
    }

    public long getSnapshotTime()
    {
      return(mSnapshotTime);
    }

    public int getSequenceNumber()
    {
      return(mSequenceNumber);
    }
  }
}
