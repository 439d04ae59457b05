/*
 * Checks that a container holds a supported snapshot, reads its product flags once, and makes sure
 * each section those flags imply is present. Afterwards it builds derived index sections (record
 * maps, reference and referrer tables, per-class record views) from whichever heap section version
 * exists, and hands out reader views over them. Every derived section follows the same pattern:
 * ask a builder for the byte length, allocate with newContainerSection, write, then
 * commitContainerSection. Long jobs split a TaskUpdate's expected-update count into stage shares,
 * setting each share before a stage and finishing it after. A cancelled build removes all
 * generated sections before the cancellation propagates. Text and portable heap dumps can also be
 * imported into a fresh set of sections.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.TaskUpdate;

public class SectionFactory extends AbstractSectionFactory
{
	/**
	 * Each flag is a distinct bit tested against the header's product flags, so several can be
	 * OR-ed into one mask as removeUseCaseSections does.
	 */
	public static final long FLAG_WIDE_DRATAFEN_IDS = 0x1;
	
	private static final long FLAG_USE_CASE_DATA    = 0x2;
	private static final long FLAG_GARBAGE_MONITOR_DATA = 0x4;
	public static final int FLAG_HEAP_DUMP_DATA      = 0x8;
	private static final long FLAG_TRACE_DATA = 0x10;
	public static final int FLAG_IMPORTED_HEAP_DUMP_DATA      = 0x20;
	
	/**
	 * These six fields keep the flag values read in the constructor. Later setProductFlag or
	 * clearProductFlag calls on the header do not change them.
	 */
	private final boolean mHasWideIDs;
	private final boolean mHasUseCase;
	private final boolean mHasGMData;
	private final boolean mHasHeapDump;
	private final boolean mHasTraceData;
	private final boolean mHasTextDump;
	
	public SectionFactory(Container container)
		throws SectionException
	{
		super(container);
		
		Header h = container.getHeader();
	
		// Only MemoryDebugger product IDs are accepted
		int productID = h.getProductID();
		// Only product IDs 8 and 4 pass. Any other value, for example 5, throws with the ID in the
		// message before any flag is read.
		if(productID != 8 &&
			productID != 4) {
			throw new SectionException("File not recognized as a MemoryDebugger snapshot (" + productID + ").");	
		}
		
		// All final fields are assigned before the empty-container return, because Java requires
		// every final field to be definitely assigned on each constructor path.
		mHasWideIDs = h.checkProductFlag(FLAG_WIDE_DRATAFEN_IDS);
		mHasGMData = h.checkProductFlag(FLAG_GARBAGE_MONITOR_DATA);
		mHasHeapDump = h.checkProductFlag(FLAG_HEAP_DUMP_DATA);
		mHasUseCase = h.checkProductFlag(FLAG_USE_CASE_DATA);
		mHasTraceData = h.checkProductFlag(FLAG_TRACE_DATA);
		mHasTextDump = h.checkProductFlag(FLAG_IMPORTED_HEAP_DUMP_DATA);
		
		// An empty container gets no section requirements at all, so a freshly created container
		// can be wrapped and then filled by the import methods.
		if(emptyContainer()) {
			return;
		}
		
		if(mHasGMData) {
			guaranteeSection(GarbageMonitorData_1.class);
		}
		
		if(mHasHeapDump) {
			// Only the JVMPI heap layout gets its companion sections guaranteed here. When the
			// JVMPI dump is absent, the JVMTI and HeapGraph checks add no further requirements.
			if(hasSection(JVMPIHeapDump_1.class)) {
				guaranteeSection(JVMPIHeapDump_1.class);
				guaranteeSection(JVMPIClassMap_1.class);
				guaranteeSection(JVMPIMethodMap_1.class);
				guaranteeSection(JVMPIObjectMap_1.class);
			} else if(hasSection(JVMTIHeapDump_1.class)) {
			} else if(hasSection(HeapGraph_1.class)) {
			}
		}
		
		if(mHasUseCase) {
			// The newer use-case layout, AllocatedInstances_1 together with ClassData_2, needs
			// nothing more. Otherwise the older set is guaranteed, and either ArrayData version
			// satisfies the array requirement.
			if(hasSection(AllocatedInstances_1.class) &&
				hasSection(ClassData_2.class)) {
			} else {
				guaranteeSection(AllocatedArrays_1.class);
				if(!hasSection(ArrayData_1.class)
					&& !hasSection(ArrayData_2.class)) {
					guaranteeSection(ArrayData_1.class);
				}
				guaranteeSection(AllocatedObjects_1.class);
				guaranteeSection(ClassData_1.class);
			}
		}
		
		if(mHasTraceData) {
			guaranteeSection(AllocationTraces_1.class);
		}
		
		// Any one of the three class-info versions is enough. ClassInfo_1 is demanded only when
		// none is present.
		if(!hasSection(ClassInfo_1.class) &&
			!hasSection(ClassInfo_2.class) &&
			!hasSection(SimpleClassInfo_1.class)) {
			guaranteeSection(ClassInfo_1.class);
		}
		
		// For an imported text dump, the class table may be SimpleClassInfo_1 unless ClassInfo_2
		// already exists, and Strings_1 is still required.
		if(!mHasTextDump) {
			guaranteeSection(Strings_1.class);
		} else {
			if(!emptyContainer()) {
				if(!hasSection(ClassInfo_2.class)) {
					guaranteeSection(SimpleClassInfo_1.class);
				}
				guaranteeSection(Strings_1.class);
			}
		}
	}
	
	/**
	 * Acts only when both the heap-dump and use-case flags were set at construction. Generated
	 * indexes are dropped first, then the use-case, garbage-monitor and trace sections, then their
	 * three flag bits.
	 */
	public void removeUseCaseSections()
		throws SectionException
	{
		if(!mHasHeapDump || !mHasUseCase)
			return;
		
		removeGeneratedSections();
		removeSection(AllocatedArrays_1.class);
		removeSection(AllocatedInstances_1.class);
		removeSection(AllocatedObjects_1.class);
		removeSection(ArrayData_1.class);
		removeSection(ArrayData_2.class);
		removeSection(ClassData_1.class);
		removeSection(ClassData_2.class);
		removeSection(GarbageMonitorData_1.class);
		removeSection(AllocationTraces_1.class);
		
		try {
			// The mask is 0x2 | 0x4 | 0x10 = 0x16, so all three bits are cleared in a single
			// header update.
			clearProductFlag(FLAG_USE_CASE_DATA | 
									 FLAG_GARBAGE_MONITOR_DATA |
									 FLAG_TRACE_DATA);
		} catch(ContainerException ex) {
			throw new SectionException(ex);
		}
	}
	
	public void removeHeapSections()
		throws SectionException
	{
		// Uses the same guard as removeUseCaseSections, so heap sections are removed only when
		// use-case data is also flagged.
		if(!mHasHeapDump || !mHasUseCase)
			return;
		
		// This must run before the JVMPI dump is removed, because removeGeneratedSections tests
		// for JVMPIHeapDump_1 to decide whether HeapRecords_3 counts as generated.
		removeGeneratedSections();
		removeSection(JVMPIClassMap_1.class);
		removeSection(JVMPIHeapDump_1.class);
		removeSection(JVMPIMethodMap_1.class);
		removeSection(JVMPIObjectMap_1.class);
		removeSection(JVMTIHeapDump_1.class);
		
		try {
			clearProductFlag(FLAG_HEAP_DUMP_DATA);
		} catch(ContainerException ex) {
			throw new SectionException(ex);
		}
	}
	
	/**
	 * Removes every section the build methods derive, after which requiresBuilding returns true.
	 * HeapRecords_3 is derived only when a JVMPI dump exists; without one it is the source heap
	 * and cannot be rebuilt.
	 */
	public void removeGeneratedSections()
		throws SectionException
	{
		removeSection(HeapGraph_1.class);
		removeSection(HeapGraphMap_1.class);
		removeSection(HeapGraphMap_2.class);
		if(hasSection(JVMPIHeapDump_1.class)) {
			// Only remove records section for JVMPI
			removeSection(HeapRecords_3.class);
		}
		removeSection(HeapRefs_1.class);
		removeSection(HeapRfrs_1.class);
		removeSection(HeapRfrs_2.class);
		removeSection(RecordsByClass_1.class);
		removeSection(RecordsByClassIndex_1.class);
		removeSection(ConsoleSection_1.class);   
	}
	
	/**
	 * Returns false only when both RecordsByClass_1 and HeapRfrs_2 exist. These are the final
	 * outputs of buildAll's two stages, so a missing one means more work is needed.
	 */
	public boolean requiresBuilding()
	{
		if(hasSection(RecordsByClass_1.class) && 
			hasSection(HeapRfrs_2.class)) {
			return false;
		}
		
		return true;
	}
	
	public void buildAll()
		throws SectionException
	{
		// A null task means no progress is reported anywhere in the build chain.
		buildAll((TaskUpdate)null);
	}
	
	public void buildAll(TaskUpdate task)
		throws SectionException
	{
		// Only heap-dump or imported-dump snapshots have anything to build. Other snapshots just
		// finish the task's expected updates.
		if(mHasHeapDump || mHasTextDump) {
			
			// Stage one builds the per-class record views and, along the way, any missing map and
			// referrer sections.
			if(!hasSection(RecordsByClass_1.class)) {
				try {
					buildRecordIndexes(task);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				} catch(AbstractTask.TaskCancelled tc) {
					// Partial output is removed before the cancellation is rethrown, so a later
					// requiresBuilding call sees the build as not done.
					removeGeneratedSections();
					throw tc;
				}
			}
			
			// Stage two handles a container that still has the older HeapRfrs_1 but no HeapRfrs_2,
			// converting it into the newer referrer format.
			if(hasSection(HeapRfrs_1.class) && !hasSection(HeapRfrs_2.class)) {
				try {
					if(hasSection(JVMTIHeapDump_1.class)) {
						jvmtiProcessing(getLargestIDHint(), task);
					} else {
						HeapRecords heap;
						
						// Picks the newest heap records version, in the order 4, 3, 2, 1. Having
						// none of them while HeapRfrs_1 exists is treated as an impossible state.
						if(hasSection(HeapRecords_4.class)) {
							heap = (HeapRecords) getSection(HeapRecords_4.class);
						} else if(hasSection(HeapRecords_3.class)) {
							heap = (HeapRecords) getSection(HeapRecords_3.class);
						} else if(hasSection(HeapRecords_2.class)) {
							heap = (HeapRecords) getSection(HeapRecords_2.class);
						} else if(hasSection(HeapRecords_1.class)) {
							heap = (HeapRecords) getSection(HeapRecords_1.class);
						} else {
							throw new IllegalStateException();
						}

						heapRecordsProcessing(heap, task);
					}
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				} catch(AbstractTask.TaskCancelled tc) {
					removeGeneratedSections();
					throw tc;
				}
			}
		}
		
		if(task != null) {
			// Any share left unfinished is completed, so the caller's progress reaches its end
			// even when no stage ran.
			task.finishExpectedUpdates();
		}
	}
	
	protected final String getBasePackage()
	{
		// Uses the runtime class, so a subclass in another package reports its own package.
		return getClass().getPackage().getName();
	}
	
	protected void buildSection(Class sectionClass)
		throws SectionException
	{
		// Some sections can never be built - they will only exist if present
		if(sectionClass.equals(HeapRfrs_1.class)) {
			// Requesting HeapRfrs_1 is a caller error, so it raises IllegalArgumentException
			// rather than SectionException.
			throw new IllegalArgumentException(HeapRfrs_1.class.getName());
		}
		
		// Both record-by-class sections are produced together by one buildRecordIndexes call, so
		// asking for either builds both.
		if(sectionClass.equals(RecordsByClassIndex_1.class) ||
			sectionClass.equals(RecordsByClass_1.class)) {
			try {
				buildRecordIndexes(null);
			} catch(ContainerException ex) {
				throw new SectionException(ex);
			}
		} else if(sectionClass.equals(HeapGraph_1.class) ||
					 (sectionClass.equals(HeapGraphMap_2.class) &&
					  (hasSection(HeapGraph_1.class) || hasSection(JVMPIHeapDump_1.class)))) {
			
			try {   
				// When an old HeapGraphMap_1 sits beside an existing HeapGraph_1, only the map is
				// converted. Otherwise both the graph and its map are built from the JVMPI
				// sections.
				if(hasSection(HeapGraphMap_1.class) &&
					hasSection(HeapGraph_1.class)) {
					upgradeFromMetropolis();
				} else {
					buildHeapGraph();
				}
			} catch(ContainerException ex) {
				throw new SectionException(ex);
			}
		} else if(sectionClass.equals(HeapRecords_3.class)) {
			try {
				buildHeapRecords_3(null);
			} catch(ContainerException ex) {
				throw new SectionException(ex);
			}
		} else if(sectionClass.equals(HeapRefs_1.class) ||
					 sectionClass.equals(HeapRfrs_2.class)) { 
			// Heap record versions are tried in the order 2, 3, 4, 1 here. With none present, the
			// JVMTI dump is assumed to be the source.
			if(hasSection(HeapRecords_2.class)) {
				try {
					HeapRecords_2 heap = (HeapRecords_2) getSection(HeapRecords_2.class);
					
					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_3.class)) {
				try {
					HeapRecords_3 heap = (HeapRecords_3) getSection(HeapRecords_3.class);
					
					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_4.class)) {
				try {
					HeapRecords_4 heap = (HeapRecords_4) getSection(HeapRecords_4.class);

					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_1.class)) {
				try {
					HeapRecords_1 heap = (HeapRecords_1) getSection(HeapRecords_1.class);
					
					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else {
				try {
					long largestIDHint = getLargestIDHint();
					jvmtiProcessing(largestIDHint, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			}
		} else if(sectionClass.equals(HeapGraphMap_2.class)) { 
			
			// For a map request without a graph, the JVMTI dump comes first, then record versions
			// 4, 3, 2, 1. The last resort builds HeapRecords_3 from JVMPI sections.
			if(hasSection(JVMTIHeapDump_1.class)) {
				try {
					long largestIDHint = getLargestIDHint();
					jvmtiProcessing(largestIDHint, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_4.class)) {
				try {
					HeapRecords_4 heap = (HeapRecords_4) getSection(HeapRecords_4.class);

					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_3.class)) {
				try {
					HeapRecords_3 heap = (HeapRecords_3) getSection(HeapRecords_3.class);
					
					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_2.class)) {
				try {
					HeapRecords_2 heap = (HeapRecords_2) getSection(HeapRecords_2.class);
					
					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else if(hasSection(HeapRecords_1.class)) {
				try {
					HeapRecords_1 heap = (HeapRecords_1) getSection(HeapRecords_1.class);
					
					heapRecordsProcessing(heap, null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			} else {
				try {
					buildHeapRecords_3(null);
				} catch(ContainerException ex) {
					throw new SectionException(ex);
				}
			}
		} else {
			throw new SectionException("Unbuildable section: " + sectionClass.getName());
		}
	}
	
	private void buildRecordIndexes(TaskUpdate task)
		throws SectionException, ContainerException
	{
		// The four shares stay zero without a task and are used only when one is given.
		int heapBuilderUpdates = 0;
		int rbcCalculationUpdates = 0;
		int rbcCommitUpdates = 0;
		int rbciCommitUpdates = 0;

		if(task != null) {
			int expected = task.getExpectedUpdates();
			assert(expected >= 1000) : "Insufficient space to divide task evenly.";

			// The shares are truncated products of the task's budget. For example, expected 1000
			// gives 850, 130, 150 and 50. The assertion keeps the smallest share well above zero,
			// but it is checked only when assertions are enabled.
			heapBuilderUpdates = (int) (expected * 0.85);
			rbcCalculationUpdates = (int) (expected * 0.13);
			rbcCommitUpdates = (int) (expected * 0.15);
			rbciCommitUpdates = (int) (expected * 0.05);
			
			task.setExpectedUpdates(heapBuilderUpdates);
		}
		
		long largestIDHint = getLargestIDHint();

		if(hasSection(JVMPIHeapDump_1.class)) {
			// HeapRecords_3 is rebuilt when it is missing, and also when a HeapGraph_1 exists. The
			// heap stage's 850 updates then split into 170 for building records and 680 for
			// referrer processing.
			if(!hasSection(HeapRecords_3.class) || hasSection(HeapGraph_1.class)) {
				if(task != null) {
					task.setExpectedUpdates((int)(0.2 * heapBuilderUpdates));
				}

				buildHeapRecords_3(task);
				if(task != null) {
					task.finishExpectedUpdates();
					task.setExpectedUpdates((int)(0.8 * heapBuilderUpdates));
				}
				
				if(!hasSection(HeapRfrs_2.class)) {
					HeapRecords_3 heap = (HeapRecords_3) getSection(HeapRecords_3.class);
					
					heapRecordsProcessing(heap, task);
				}
			}
		} else if(hasSection(JVMTIHeapDump_1.class)) {
			
			// The JVMTI path is skipped once HeapRefs_1 exists, since jvmtiProcessing writes refs,
			// referrers and map together.
			if(!hasSection(HeapRefs_1.class)) {
				jvmtiProcessing(largestIDHint, task);
			} 
		} else if(hasSection(HeapRecords_4.class)) {
			if(!hasSection(HeapRfrs_2.class)) {
				HeapRecords_4 heap = (HeapRecords_4) getSection(HeapRecords_4.class);
				
				heapRecordsProcessing(heap, task);
			}
		} else if(hasSection(HeapRecords_3.class)) {
			if(!hasSection(HeapRfrs_2.class)) {
				HeapRecords_3 heap = (HeapRecords_3) getSection(HeapRecords_3.class);
				
				heapRecordsProcessing(heap, task);
			}
		} else if(hasSection(HeapRecords_2.class)) {
			if(!hasSection(HeapRfrs_2.class)) {
				HeapRecords_2 heap = (HeapRecords_2) getSection(HeapRecords_2.class);

				heapRecordsProcessing(heap, task);
			}
		} else if(hasSection(HeapRecords_1.class)) {
			if(!hasSection(HeapRfrs_2.class)) {
				HeapRecords_1 heap = (HeapRecords_1) getSection(HeapRecords_1.class);
				
				heapRecordsProcessing(heap, task);
			}
		}

		if(task != null) {
			task.finishExpectedUpdates();
			task.setExpectedUpdates(rbcCalculationUpdates);
		}

		RecordsByClassBuilder rb;
		// The record-by-class builder reads from the same source precedence that getRecords uses,
		// with HeapGraph_1 first.
		if(hasSection(HeapGraph_1.class)) {
			HeapGraph_1 hg = (HeapGraph_1) getSection(HeapGraph_1.class);
			
			rb = new RecordsByClassBuilder(hg, largestIDHint, task);
		} else if(hasSection(JVMTIHeapDump_1.class)) {
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			JVMTIHeapDump_1 heap = (JVMTIHeapDump_1) getSection(JVMTIHeapDump_1.class);
			
			rb = new RecordsByClassBuilder(map, heap, largestIDHint, task);
		} else if(hasSection(HeapRecords_4.class)) {
			HeapRecords_4 heap = (HeapRecords_4) getSection(HeapRecords_4.class);
			
			rb = new RecordsByClassBuilder(heap, largestIDHint, task);
		} else if(hasSection(HeapRecords_3.class)) {
			HeapRecords_3 heap = (HeapRecords_3) getSection(HeapRecords_3.class);
			
			rb = new RecordsByClassBuilder(heap, largestIDHint, task);
		} else if(hasSection(HeapRecords_2.class)) {
			HeapRecords_2 heap = (HeapRecords_2) getSection(HeapRecords_2.class);
			
			rb = new RecordsByClassBuilder(heap, largestIDHint, task);
		} else if(hasSection(HeapRecords_1.class)) {
			HeapRecords_1 heap = (HeapRecords_1) getSection(HeapRecords_1.class);
			
			rb = new RecordsByClassBuilder(heap, largestIDHint, task);
		} else {
			throw new SectionException("Unable to build record indexes - no heap found.");
		}
		
		// Both sizes are taken before allocation because newContainerSection needs each section's
		// full length up front.
		long viewSize = rb.getInstanceViewSize();
		long indexSize = rb.getInstanceViewIndexSize();

		if(task != null) {
			task.finishExpectedUpdates();
			task.setExpectedUpdates(rbcCommitUpdates);
		}

		// RecordsByClass_1 is written and committed before the index, so buildAll can treat its
		// presence as proof that stage one has run.
		WritableSection section = newContainerSection(RecordsByClass_1.class, viewSize);
		rb.writeInstanceView(section, task);
		commitContainerSection(section);
		
		if(task != null) {
			task.finishExpectedUpdates();
			task.setExpectedUpdates(rbciCommitUpdates);
		}
		
		section = newContainerSection(RecordsByClassIndex_1.class, indexSize);
		rb.writeInstanceViewIndex(section, task);
		commitContainerSection(section);

		if(task != null) {
			task.finishExpectedUpdates();
		}
	}

	private void jvmtiProcessing(long largestIDHint, TaskUpdate task)
		throws SectionException, ContainerException
	{
		JVMTIHeapDump_1 heap = (JVMTIHeapDump_1) getSection(JVMTIHeapDump_1.class);
		
		// Rough initial estimates from the section size, refined after the first pass
		long size = heap.getSectionSize();
		// For example, a 1,000,000-byte dump starts with estimates of 100,000 records and 500,000
		// references.
		long totalRecords = size / 10;

		long refCount = size / 2;
		long refsSize = HeapRefs_1.getSectionLength(refCount);
		long rfrsSize = HeapRfrs_2.getSectionLength(refCount);
		
		if(hasSection(HeapRfrs_1.class)) {
			// The existing HeapRfrs_1 section determines the size of the new rfrs section
			
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			// Referrer offsets in the existing map are refreshed before the new referrer table is
			// written. The map is committed afterwards because its section changed.
			map.updateRfrOffsets();
						
			HeapRfrs_1 rfrs = (HeapRfrs_1) getSection(HeapRfrs_1.class);
			long numRfrs = rfrs.getRecordCount();
			
			WritableSection newRfrs = newContainerSection(HeapRfrs_2.class, HeapRfrs_2.getSectionLength(numRfrs));			
			// This conversion passes a null task, so it reports no progress even when the caller
			// supplied one.
			new JVMTIProcessing(heap, null, totalRecords, refsSize, rfrsSize, largestIDHint).
				writeRfrs(newRfrs, map);
			commitContainerSection(newRfrs);
			commitContainerSection(map.getSection());
		} else {
			JVMTIProcessing worker = new JVMTIProcessing(heap, task, totalRecords, 
				refsSize, rfrsSize, largestIDHint);
			
			// The first pass counts records and references. The section sizes below are then
			// recomputed from real counts instead of the size-based estimates.
			worker.firstPass();

			long numRecords = worker.getNumRecords();
			totalRecords = worker.getTotalRecords();
			refCount = worker.getRefCount();
			refsSize = HeapRefs_1.getSectionLength(refCount);
			rfrsSize = HeapRfrs_2.getSectionLength(refCount);
			worker.setTaskEstimates(totalRecords, refsSize, rfrsSize);
			
			size = HeapGraphMap_2.getSectionLength(numRecords);
			WritableSection mapSection = newContainerSection(HeapGraphMap_2.class, size);
			worker.writeHeapGraphMap(mapSection);
			// The freshly written map is wrapped so writeRefs and writeRfrs can resolve record
			// offsets through it. Its own section is committed last, after both tables that depend
			// on it.
			HeapGraphMap_2 map = new HeapGraphMap_2(mapSection);

			WritableSection refs = newContainerSection(HeapRefs_1.class, refsSize);
			worker.writeRefs(refs, map);
			commitContainerSection(refs);
			
			WritableSection rfrs = newContainerSection(HeapRfrs_2.class, rfrsSize);
			worker.writeRfrs(rfrs, map);
			commitContainerSection(rfrs);
			
			commitContainerSection(mapSection);
		}
	}
	
	private long getLargestIDHint()
		throws SectionException
	{
		// Long.MAX_VALUE stands in when no ReservedIDs_1 exists. Otherwise the bound is just past
		// the reserved range, for example first 1000 with 500 reserved gives 1500.
		long largestIDHint = Long.MAX_VALUE;
		
		if(hasSection(ReservedIDs_1.class)) {
			ReservedIDs_1 rids = (ReservedIDs_1) getSection(ReservedIDs_1.class);
			
			largestIDHint = rids.getFirstReserved() + rids.getNumReserved();
		}
		
		return largestIDHint;
	}
	
	private void heapRecordsProcessing(HeapRecords heap, TaskUpdate task)
		throws SectionException, ContainerException
	{
		long numRecords = heap.getRecordCount();

		// Initial estimate: half as many references as records
		long estRefCount = numRecords/2;

		long size = HeapRfrs_2.getSectionLength(estRefCount);
		
		HeapGraphMap_2 map;
		HeapRecordProcessing worker = new HeapRecordProcessing(heap, task, size);
		// Without a map, one is allocated for every record and filled by the first pass, and the
		// referrer size comes from the counted references. With an existing map, the size instead
		// comes from HeapRfrs_1, so that section is expected alongside the map.
		if(!hasSection(HeapGraphMap_2.class)) {
			size = HeapGraphMap_2.getSectionLength(numRecords);
			WritableSection mapSection = newContainerSection(HeapGraphMap_2.class, size);

			worker.firstPass(mapSection);
			map = new HeapGraphMap_2(mapSection);

			size = HeapRfrs_2.getSectionLength(worker.getRefCount());
			worker.setTaskEstimates(size);
			worker.updateRfrInfo(map);
		} else {
			map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			map.updateRfrOffsets();
						
			HeapRfrs_1 rfrs = (HeapRfrs_1) getSection(HeapRfrs_1.class);
			size = HeapRfrs_2.getSectionLength(rfrs.getRecordCount());
		} 

		WritableSection rfrs = newContainerSection(HeapRfrs_2.class, size);
		worker.writeRfrs(rfrs, map);
		commitContainerSection(rfrs);
		// The heap records section is committed as well, along with the referrer table and the
		// map.
		commitContainerSection(heap.getWritableSection());
		commitContainerSection(map.getSection());
		
	}
	
	private void buildHeapGraph()
		throws SectionException, ContainerException
	{
		// Building the graph needs the class table and all three JVMPI sections. The builder
		// indexes first so that both output sizes are known before allocation.
		ClassInfo classInfo = getClassInfo();
					
		JVMPIHeapDump_1 heapDump = (JVMPIHeapDump_1) getSection(JVMPIHeapDump_1.class);
		JVMPIObjectMap_1 objectMap = (JVMPIObjectMap_1) getSection(JVMPIObjectMap_1.class);
		JVMPIClassMap_1 classMap = (JVMPIClassMap_1) getSection(JVMPIClassMap_1.class);
		
		HeapGraphBuilder hgf = new HeapGraphBuilder();
		hgf.buildGraphIndex(classInfo, heapDump, objectMap, classMap);
		
		long mapSize = hgf.getHeapGraphRecordMapSize();
		// The record map is committed before the graph itself.
		WritableSection section = newContainerSection(HeapGraphMap_2.class, mapSize);
		hgf.writeHeapGraphRecordMap(section);
		commitContainerSection(section);
		
		long graphSize = hgf.getHeapGraphSize();
		section = newContainerSection(HeapGraph_1.class, graphSize);
		hgf.writeHeapGraph(section, classInfo, heapDump, objectMap, classMap);						
		commitContainerSection(section);
	}
	
	private void buildHeapRecords_3(TaskUpdate task)
		throws SectionException, ContainerException
	{
		ClassInfo classInfo = getClassInfo();
					
		JVMPIHeapDump_1 heapDump = (JVMPIHeapDump_1) getSection(JVMPIHeapDump_1.class);
		JVMPIObjectMap_1 objectMap = (JVMPIObjectMap_1) getSection(JVMPIObjectMap_1.class);
		JVMPIClassMap_1 classMap = (JVMPIClassMap_1) getSection(JVMPIClassMap_1.class);
		
		// Converts the JVMPI dump into the HeapRecords_3 format, which the rest of the factory
		// treats like any other record version.
		JVMPIHeapRecordBuilder hgf = new JVMPIHeapRecordBuilder(heapDump, task);
		hgf.buildIndex(classInfo, objectMap, classMap);
		
		long mapSize = hgf.getHeapRecordsSectionLength();
		WritableSection section = newContainerSection(HeapRecords_3.class, mapSize);
		hgf.writeHeapRecords(section);
		commitContainerSection(section);
	}
		
	private void upgradeFromMetropolis()
		throws SectionException, ContainerException
	{
		HeapGraphMap_1 map = (HeapGraphMap_1) getSection(HeapGraphMap_1.class);
		
		// The new map gets one entry per record of the old map, and its hash is written directly
		// from the old offset map.
		long size = HeapGraphMap_2.getSectionLength(map.getRecordCount());
		WritableSection section = newContainerSection(HeapGraphMap_2.class, size);

		HeapGraphMap_2.writeHash(section, map.getOffsetMap());
		commitContainerSection(section);
	}
	
	/**
	* @return The ArrayData section, the instantiation of the most recent version available.
	 */
	public ArrayData getArrayData()
		throws SectionException
	{
		
		// ArrayData_2 is preferred over ArrayData_1, and the call fails when neither is present.
		if(hasSection(ArrayData_2.class)) {
			return (ArrayData) getSection(ArrayData_2.class);
		} else if(hasSection(ArrayData_1.class)) {
			return (ArrayData) getSection(ArrayData_1.class);
		}
		
		throw new SectionException("ArrayData not available.");
	}
	
	/**
	* @return The ClassInfo section, the instantiation of the most recent version available.
	 */
	public ClassInfo getClassInfo()
		throws SectionException
	{
		
		// ClassInfo_2 is preferred over ClassInfo_1. SimpleClassInfo_1 is never returned here.
		if(hasSection(ClassInfo_2.class)) {
			return (ClassInfo) getSection(ClassInfo_2.class);
		} else if(hasSection(ClassInfo_1.class)) {
			return (ClassInfo) getSection(ClassInfo_1.class);
		}
		
		throw new SectionException("ClassInfo not available");
	}
	
	public HeapGraphInterface getGraph()
		throws SectionException
	{

		// Sources are checked in the same order as getRecords, so the graph and the record view it
		// wraps come from one heap source. Every branch other than the first also needs HeapRfrs_2
		// and HeapGraphMap_2.
		if(hasSection(HeapGraph_1.class)) {
			HeapGraph_1 graph = (HeapGraph_1) getSection(HeapGraph_1.class);

			return graph.getHeapGraphInterface((HeapGraphMap_2) getSection(HeapGraphMap_2.class));
		}

		if(hasSection(JVMTIHeapDump_1.class)) {
			HeapRefs_1 refs = (HeapRefs_1) getSection(HeapRefs_1.class);
			HeapRfrs_2 rfrs = (HeapRfrs_2) getSection(HeapRfrs_2.class);
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);

			return new HeapGraph(map, getRecords(), refs, rfrs);
		}

		if(hasSection(HeapRecords_4.class)) {
			HeapRecords_4 heapRecords = (HeapRecords_4) getSection(HeapRecords_4.class);
			HeapRfrs_2 rfrs = (HeapRfrs_2) getSection(HeapRfrs_2.class);
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);

			return new HeapGraph(map, getRecords(), heapRecords, rfrs);
		}

		// A JVMPI dump without HeapRecords_3 still takes this branch. buildSection above knows how
		// to produce HeapRecords_3 from the JVMPI sections.
		if(hasSection(JVMPIHeapDump_1.class) || hasSection(HeapRecords_3.class)) {
			HeapRecords_3 heapRecords = (HeapRecords_3) getSection(HeapRecords_3.class);
			HeapRfrs_2 rfrs = (HeapRfrs_2) getSection(HeapRfrs_2.class);
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);

			return new HeapGraph(map, getRecords(), heapRecords, rfrs);
		}

		if(hasSection(HeapRecords_2.class)) {
			HeapRecords_2 heapRecords = (HeapRecords_2) getSection(HeapRecords_2.class);
			HeapRfrs_2 rfrs = (HeapRfrs_2) getSection(HeapRfrs_2.class);
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);

			return new HeapGraph(map, getRecords(), heapRecords, rfrs);
		}

		if(hasSection(HeapRecords_1.class)) {
			HeapRecords_1 heapRecords = (HeapRecords_1) getSection(HeapRecords_1.class);
			HeapRfrs_2 rfrs = (HeapRfrs_2) getSection(HeapRfrs_2.class);
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);

			return new HeapGraph(map, getRecords(), heapRecords, rfrs);
		}

		throw new SectionException("Insufficient sections to provide graph.");
	}
	
	public HeapRecordInterface getRecords()
		throws SectionException
	{
		// A prebuilt HeapGraph_1 wins over every raw source. All other branches pair a source with
		// HeapGraphMap_2, which maps records to their offsets.
		if(hasSection(HeapGraph_1.class)) {
			HeapGraph_1 graph = (HeapGraph_1) getSection(HeapGraph_1.class);
			
			return graph.getHeapRecordInterface((HeapGraphMap_2) getSection(HeapGraphMap_2.class));
		}			
		
		if(hasSection(JVMTIHeapDump_1.class)) {
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			JVMTIHeapDump_1 heap = (JVMTIHeapDump_1) getSection(JVMTIHeapDump_1.class);

			return new JVMTIHeapDumpAccess(map, heap);
		}
		
		if(hasSection(HeapRecords_4.class)) {
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			HeapRecords_4 heap = (HeapRecords_4) getSection(HeapRecords_4.class);

			return new HeapRecordAccess(map, heap);
		}
		
		if(hasSection(HeapRecords_3.class) || hasSection(JVMPIHeapDump_1.class)) {
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			HeapRecords_3 heap = (HeapRecords_3) getSection(HeapRecords_3.class);

			return new HeapRecordAccess(map, heap);
		}
		
		if(hasSection(HeapRecords_2.class)) {
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			HeapRecords_2 heap = (HeapRecords_2) getSection(HeapRecords_2.class);

			return new HeapRecordAccess(map, heap);
		}
		
		if(hasSection(HeapRecords_1.class)) {
			HeapGraphMap_2 map = (HeapGraphMap_2) getSection(HeapGraphMap_2.class);
			HeapRecords_1 heap = (HeapRecords_1) getSection(HeapRecords_1.class);

			return new HeapRecordAccess(map, heap);
		}

		throw new SectionException("Insufficient sections to provide record data.");
	}
	
	boolean hasWideIDs()
	{
		// Returns the flag as read by the constructor, so setProductFlag calls made later by the
		// import methods are not reflected.
		return mHasWideIDs;
	}
	
	public static boolean hasUseCase(Header h)
	{
		// These static checks read the header without constructing a factory, so no product ID
		// check is made.
		return h.checkProductFlag(FLAG_USE_CASE_DATA);
	}
	
	public static boolean hasGMData(Header h)
	{
		return h.checkProductFlag(FLAG_GARBAGE_MONITOR_DATA);
	}
	
	public static boolean hasHeapDump(Header h)
	{
		return h.checkProductFlag(FLAG_HEAP_DUMP_DATA);
	}
	
	public static boolean hasTraceData(Header h)
	{
		return h.checkProductFlag(FLAG_TRACE_DATA);
	}
	
	public static boolean hasTextDump(Header h)
	{
		return h.checkProductFlag(FLAG_IMPORTED_HEAP_DUMP_DATA);
	}
	
	public void heapGraphFromTextDump(String textDump, TaskUpdate task)
		throws SectionException, ContainerException
	{
		TextGraphBuilder gb = new TextGraphBuilder(textDump);
		
		// The task is dereferenced at once, so this import needs a non-null TaskUpdate. For
		// expected 1000, the shares come out as 300, 500, 100, 50, 40 and 10.
		int expected = task.getExpectedUpdates();
		assert(expected >= 1000) : "Insufficient space to divide task evenly.";
	
		int firstIndexUpdates = (int) (expected * 0.3);
		int heapRecordsUpdates = (int) (expected * 0.5);
		int heapRecordsCommitUpdates = (int) (expected * 0.1);
		int stringsUpdates = (int) (expected * 0.05);
		int classesUpdates = (int) (expected * 0.04);
		int idUpdates = (int) (expected * 0.01);

		task.setExpectedUpdates(firstIndexUpdates);
		gb.index(task);

		// The wide-ID flag is set unconditionally for text imports, unlike portable dumps, which
		// set it only for 64-bit heaps.
		setProductFlag(FLAG_WIDE_DRATAFEN_IDS);

		long size = gb.getTextDumpSectionLength();
		WritableSection section = newContainerSection(ImportedHeapDumpInfo_1.class, size);
		gb.writeTextDumpSection(section);
		commitContainerSection(section);

		task.finishExpectedUpdates();
		task.setExpectedUpdates(heapRecordsUpdates);

		size = gb.getHeapRecordSectionLength();
		section = newContainerSection(HeapRecords_4.class, size);
		// The writer reports how many bytes it actually used, and only that many are committed
		// from the allocated length.
		long written = gb.writeHeapRecords(task, section);

		task.finishExpectedUpdates();
		task.setExpectedUpdates(heapRecordsCommitUpdates);

		commitContainerSection(section, written);

		task.finishExpectedUpdates();
		task.setExpectedUpdates(stringsUpdates);
		
		size = gb.getStringSectionLength();
		// Strings_1 is committed before the class section, because writeClassSection receives it
		// through getSection.
		section = newContainerSection(Strings_1.class, size);
		gb.writeStringSection(section);
		commitContainerSection(section);
		
		task.finishExpectedUpdates();
		task.setExpectedUpdates(classesUpdates);
		
		size = gb.getClassSectionLength();
		section = newContainerSection(SimpleClassInfo_1.class, size);
		gb.writeClassSection(section, (Strings_1) getSection(Strings_1.class));
		commitContainerSection(section);
		
		task.finishExpectedUpdates();
		task.setExpectedUpdates(idUpdates);
		
		size = gb.getReservedIDsSectionLength();
		// ReservedIDs_1 is written last. getLargestIDHint later reads it to bound object IDs
		// during index building.
		section = newContainerSection(ReservedIDs_1.class, size);
		gb.writeReservedIDsSection(section);
		commitContainerSection(section);

		task.finishExpectedUpdates();		
	}
	
	public void heapGraphFromPortableHeapDump(String pHeapDump, TaskUpdate task)
		throws SectionException, ContainerException
	{
		PortableHeapDumpGraphBuilder gb = new PortableHeapDumpGraphBuilder(pHeapDump);

		// The task must be non-null, and the stage shares, order and commits match
		// heapGraphFromTextDump.
		int expected = task.getExpectedUpdates();
		assert(expected >= 1000) : "Insufficient space to divide task evenly.";

		int firstIndexUpdates = (int) (expected * 0.3);
		int heapRecordsUpdates = (int) (expected * 0.5);
		int heapRecordsCommitUpdates = (int) (expected * 0.1);
		int stringsUpdates = (int) (expected * 0.05);
		int classesUpdates = (int) (expected * 0.04);
		int idUpdates = (int) (expected * 0.01);

		task.setExpectedUpdates(firstIndexUpdates);
		gb.index(task);
		
		// Only a 64-bit heap dump sets the wide-ID flag.
		if(gb.is64Bit()) {
			setProductFlag(FLAG_WIDE_DRATAFEN_IDS);
		}

		long size = gb.getHeapDumpSectionLength();
		WritableSection section = newContainerSection(ImportedHeapDumpInfo_1.class, size);
		gb.writeHeapDumpSection(section);
		commitContainerSection(section);
		
		task.finishExpectedUpdates();
		task.setExpectedUpdates(heapRecordsUpdates);

		size = gb.getHeapRecordsSectionLength();
		section = newContainerSection(HeapRecords_4.class, size);
		// As with text imports, only the bytes actually written are committed for HeapRecords_4.
		long written = gb.writeHeapRecords(task, section);

		task.finishExpectedUpdates();
		task.setExpectedUpdates(heapRecordsCommitUpdates);

		commitContainerSection(section, written);

		task.finishExpectedUpdates();
		task.setExpectedUpdates(stringsUpdates);
		
		size = gb.getStringSectionLength();
		section = newContainerSection(Strings_1.class, size);
		gb.writeStringSection(section);
		commitContainerSection(section);
		
		task.finishExpectedUpdates();
		task.setExpectedUpdates(classesUpdates);
		
		size = gb.getClassSectionLength();
		section = newContainerSection(SimpleClassInfo_1.class, size);
		gb.writeClassSection(section, (Strings_1) getSection(Strings_1.class));
		commitContainerSection(section);
		
		task.finishExpectedUpdates();
		task.setExpectedUpdates(idUpdates);
		
		size = gb.getReservedIDsSectionLength();
		section = newContainerSection(ReservedIDs_1.class, size);
		gb.writeReservedIDsSection(section);
		commitContainerSection(section);

		task.finishExpectedUpdates();			
	}
}
