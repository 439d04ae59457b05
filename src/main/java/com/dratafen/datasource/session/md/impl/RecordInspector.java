/*
 * Collects instance data for classes from three sources (heap snapshot sections, use-case
 * allocation sections and garbage-monitor sections) and answers per-record questions about class,
 * type, size, allocation time and trace. The per-record answers go through one provider picked in
 * the constructor: with a heap record interface, heap data answers and use-case details are
 * layered on top; without one, only the stored use-case data exists. Loading use-case data walks
 * class and array sections, keeps only IDs that exist, registers each kept record through
 * addInstanceInfo, and stores per-class live IDs with dead counts and bytes. Class IDs from the
 * heap and use-case maps are merged into one set, which walkInstancesByClass joins per class for a
 * listener.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.AllocatedArrays_1;
import com.dratafen.datasource.sections.md.AllocatedInstances_1;
import com.dratafen.datasource.sections.md.AllocatedObjects_1;
import com.dratafen.datasource.sections.md.ArrayData;
import com.dratafen.datasource.sections.md.ClassData_1;
import com.dratafen.datasource.sections.md.ClassData_2;
import com.dratafen.datasource.sections.md.GarbageMonitorData_1;
import com.dratafen.datasource.sections.md.HeapRecordInterface;
import com.dratafen.datasource.sections.md.RecordsByClassIndex_1;
import com.dratafen.datasource.sections.md.RecordsByClass_1;
import com.dratafen.datasource.session.md.trace.TraceElement;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongIterator;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds heap, use-case and garbage-monitor data side by side. The add methods fill them, and the
 * query and walk methods read from them afterwards.
 */
class RecordInspector {
	private final ClassInspector mClasses;
	/**
	 * Null when there is no heap snapshot. The provider choice and exists() both branch on this.
	 */
	private final HeapRecordInterface mRecords;

	private final HeapMembers mHeapMembers;
	private final UseCaseMembers mUseCaseMembers;
	private final GarbageMembers mGarbageMembers;

	private final RecordInfoProvider mRecordInfoProvider;
	private final TraceInspector mTraceInspector;
	/**
	 * Union of the class keys of the heap and use-case maps, taken after each add; garbage-monitor
	 * classes are not added. Being a set, keys seen by both sources count once.
	 */
	private final TLongHashSet mKnownClassIDs;

	/**
	 * The provider is fixed here for the object's lifetime: HeapResolver when a record interface
	 * is given, UseCaseResolver when it is null.
	 */
	RecordInspector(final ClassInspector classInspector, final TraceInspector traceInspector, final HeapRecordInterface rec) {
		mClasses = classInspector;
		mTraceInspector = traceInspector;
		mRecords = rec;
		if (mRecords == null) {
			mRecordInfoProvider = new UseCaseResolver();
		} else {
			mRecordInfoProvider = new HeapResolver();
		}
		mHeapMembers = new HeapMembers();
		mUseCaseMembers = new UseCaseMembers();
		mGarbageMembers = new GarbageMembers();
		mKnownClassIDs = new TLongHashSet(Hashing.longHashingStrategy());
	}

	ClassInspector getClassInspector() {
		return mClasses;
	}
	/**
	 * Adds every key of the heap map to the known set, including keys from earlier calls; the set
	 * absorbs repeats.
	 */
	void addHeapData(final RecordsByClassIndex_1 rbce, final RecordsByClass_1 rbc) {
		mHeapMembers.add(mClasses, rbce, rbc);
		mKnownClassIDs.addAll(mHeapMembers.mMembersByClass.keys());
	}

	void addUseCaseMembers(final ClassData_2 cd2, final AllocatedInstances_1 ai, final TaskUpdate updater) {
		mUseCaseMembers.add(cd2, ai, updater);
		mKnownClassIDs.addAll(mUseCaseMembers.mClassMap.keys());
	}

	void addUseCaseMembers(final ClassData_1 cd, final AllocatedObjects_1 ao, final ArrayData ad, final AllocatedArrays_1 aa, final TaskUpdate updater) {
		mUseCaseMembers.add(cd, ao, ad, aa, updater);
		mKnownClassIDs.addAll(mUseCaseMembers.mClassMap.keys());
	}

	void addGarbageData(final GarbageMonitorData_1 gmd) {
		mGarbageMembers.add(gmd);
	}

	TraceInspector getTraceInspector() {
		return mTraceInspector;
	}

	boolean hasUseCase() {
		return mUseCaseMembers.size() > 0;
	}

	boolean hasHeap() {
		return mHeapMembers.size() > 0;
	}

	boolean hasGMData() {
		return mGarbageMembers.size() > 0;
	}

	/**
	 * These queries hand off to whichever provider the constructor picked, so results differ by
	 * mode (for example, getArrayLength is -1 for every ID without a heap).
	 */
	long getRecordClassID(final long recordID) {
		return mRecordInfoProvider.getClassID(recordID);
	}

	long getRecordSize(final long recordID) {
		return mRecordInfoProvider.getInstanceSize(recordID);
	}

	int getRecordType(final long recordID) {
		return mRecordInfoProvider.getType(recordID);
	}

	long getRecordAllocationTime(final long recordID) {
		return mRecordInfoProvider.getAllocTime(recordID);
	}

	TraceElement[] getRecordTrace(final long recordID) {
		return mRecordInfoProvider.getAllocTrace(recordID);
	}

	int getArrayLength(final long recordID) {
		return mRecordInfoProvider.getArrayLength(recordID);
	}

	/**
	 * Goes straight to the record interface rather than the provider, so it and
	 * getRecordFrameNumber need a non-null record interface.
	 */
	long getRecordThreadID(final long rootID) {
		return mRecords.getThreadID(rootID);
	}

	long getRecordFrameNumber(final long rootID) {
		return mRecords.getStackDepth(rootID);
	}

	boolean inUseCase(final long instance) {
		return mRecordInfoProvider.inUseCase(instance);
	}

	/**
	 * Per-record lookup strategy. addInstanceInfo stores use-case details, and the getters read
	 * them back, alone or combined with heap data.
	 */
	private abstract class RecordInfoProvider {
		abstract long getClassID(final long id);

		abstract int getType(final long id);

		abstract int getArrayLength(final long id);

		abstract long getInstanceSize(final long id);

		abstract long getAllocTime(final long id);

		abstract TraceElement[] getAllocTrace(final long id);

		abstract boolean inUseCase(final long id);

		abstract void addInstanceInfo(final long id, final long classID, final long size, final long traceOffset, final long allocTime);

	}

	/**
	 * Shared entry for every use-case record. A zero class ID trips the assertion when assertions
	 * are enabled, and otherwise the record is dropped. A nonzero trace offset is exchanged for
	 * the ID returned by the trace inspector. Zero stays zero and later makes getAllocTrace return
	 * null.
	 */
	private void addInstanceInfo(final long dratafenID, final long classID, final long size, long traceOffset, final long allocTime) {
		assert classID != 0l;
		if (classID == 0l) {
			return;
		}
		if (traceOffset != 0l) {
			traceOffset = mTraceInspector.addTrace(classID, traceOffset);
		}
		mRecordInfoProvider.addInstanceInfo(dratafenID, classID, size, traceOffset, allocTime);
	}

	/**
	 * Use-case details for heap mode; no class is kept because the heap supplies it.
	 */
	private static class UseCaseData {
		private final long mSize;
		private final long mTime;
		private final long mTrace;

		UseCaseData(final long size, final long time, final long trace) {
			mSize = size;
			mTime = time;
			mTrace = trace;
                }

		long getSize() {
			return mSize;
                }

		long getTime() {
			return mTime;
                }

		long getTraceID() {
			return mTrace;
                }
        }

	/**
	 * Answers from the heap records, filling in use-case size, time and trace where
	 * addInstanceInfo stored them.
	 */
	private class HeapResolver extends RecordInfoProvider {
		private final TLongObjectHashMap<UseCaseData> mData;

		HeapResolver() {
			mData = new TLongObjectHashMap<UseCaseData>(Hashing.longHashingStrategy());
		}

		@Override
		long getClassID(final long id) {
			// Types 32 and 33 use the record's own class, or the unknown class when that is zero.
			// Type 34 maps a nonzero class to its array class, and a zero class falls back to the
			// class for the type. Any other type uses the class registered for the type. The
			// assertion expects each path to produce a nonzero ID.
			final int type = mRecords.getRecordType(id);
			long classID;
			switch (type) {
				case 32:
				case 33:
					classID = mRecords.getInstanceClass(id);
					if (classID == 0) {
						classID = mClasses.getUnknownClassID();
					}
					break;
				case 34:
					classID = mRecords.getInstanceClass(id);
					if (classID == 0l) {
						classID = mClasses.getClassIDForType(type);
					} else {
						classID = mClasses.getArrayClassID(classID);
					}
					break;
				default:
					classID = mClasses.getClassIDForType(type);
			}
			assert classID != 0l;
			return classID;
		}

		@Override
		int getType(final long id) {
			// Types 36 to 41, 48 and 49 are all reported as 35. Type 33 is replaced by its class's
			// type when the class is known, then falls through into the type 34 break with no
			// return. Every other value, 34 included, is returned unchanged.
			int type = mRecords.getRecordType(id);
			switch (type) {
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 48:
				case 49:
					return 35;
				case 33:
					final long classID = mRecords.getInstanceClass(id);
					if (mClasses.isKnownClass(classID)) {
						type = mClasses.getType(classID);
					}
				case 34:
					break;
			}
			return type;
		}

		@Override
		int getArrayLength(final long id) {
			return mRecords.getArrayLength(id);
		}

		@Override
		long getInstanceSize(final long id) {
			final int type = mRecords.getRecordType(id);
			// A type 33 record always takes its size from the heap. Any other type prefers the
			// size stored by addInstanceInfo and otherwise asks the heap.
			if (type == 33) {
				return mRecords.getInstanceSize(id);
			} else {
				if (mData.contains(id)) {
					return mData.get(id).getSize();
				}
				return mRecords.getInstanceSize(id);
			}
		}

		@Override
		long getAllocTime(final long id) {
			// Records with no use-case entry report allocation time 0.
			final UseCaseData u = mData.get(id);
			return u == null ? 0l : u.getTime();
		}

		@Override
		TraceElement[] getAllocTrace(final long id) {
			final UseCaseData u = mData.get(id);
			if (u == null) {
				return null;
			}
			if (u.getTraceID() == 0l) {
				return null;
			}
			return mTraceInspector.getTrace(u.getTraceID());
		}

		@Override
		boolean inUseCase(final long id) {
			return mData.contains(id);
		}

		@Override
		void addInstanceInfo(final long id, final long clazz, final long size, final long trace, final long time) {
			// The class argument is dropped because getClassID reads it from the heap. A second
			// call for the same ID replaces the earlier entry.
			mData.put(id, new UseCaseData(size, time, trace));
		}
	}

	/**
	 * Use-case details for the mode without a heap; it carries the class because nothing else can
	 * supply it.
	 */
	private static class FullUseCaseData {
		private final long mClass;
		private final long mSize;
		private final long mTime;
		private final long mTrace;

		FullUseCaseData(final long clazz, final long size, final long time, final long trace) {
			mClass = clazz;
			mSize = size;
			mTime = time;
			mTrace = trace;
                }

		long getClassID() {
			return mClass;
                }

		long getSize() {
			return mSize;
                }

		long getTime() {
			return mTime;
                }

		long getTraceID() {
			return mTrace;
                }
        }

	/**
	 * Answers only from what addInstanceInfo stored, so IDs never added give 0, null or a failure,
	 * depending on the getter.
	 */
	private class UseCaseResolver extends RecordInfoProvider {
		private final TLongObjectHashMap<FullUseCaseData> mData;

		UseCaseResolver() {
			mData = new TLongObjectHashMap<FullUseCaseData>(Hashing.longHashingStrategy());
		}

		@Override
		long getClassID(final long id) {
			final FullUseCaseData u = mData.get(id);
			// Returns 0 for an unregistered ID. resolveUseCaseObjectArrays takes that 0 to mean
			// that no class is known for the array.
			return u == null ? 0l : u.getClassID();
		}

		@Override
		int getType(final long id) {
			final long classID = getClassID(id);
			// The type comes from the class, so unregistered IDs get whatever the class inspector
			// returns for class 0.
			return mClasses.getExternalTypeForClass(classID);
		}

		@Override
		int getArrayLength(final long id) {
			// No array lengths exist without heap data, so -1 is returned for every ID.
			return -1;
		}

		@Override
		long getInstanceSize(final long id) {
			// The ID must have been added; there is no null check here, unlike the other getters.
			// A stored size of 0 falls back to the class's instance size, so 0 with class size 24
			// gives 24.
			final FullUseCaseData u = mData.get(id);
			long size = u.getSize();
			if (size == 0l) {
				final long classID = u.getClassID();
				size = mClasses.getInstanceSize(classID);
			}
			return size;
		}

		@Override
		long getAllocTime(final long id) {
			final FullUseCaseData u = mData.get(id);
			return u == null ? 0l : u.getTime();
		}

		@Override
		TraceElement[] getAllocTrace(final long id) {
			final FullUseCaseData u = mData.get(id);
			if (u == null) {
				return null;
			}
			if (u.getTraceID() == 0l) {
				return null;
			}
			return mTraceInspector.getTrace(u.getTraceID());
		}

		@Override
		boolean inUseCase(final long id) {
			return mData.contains(id);
		}

		@Override
		void addInstanceInfo(final long id, final long clazz, final long size, final long trace, final long time) {
			mData.put(id, new FullUseCaseData(clazz, size, time, trace));
		}
        }

	/**
	 * A view onto a run of the records-by-class section; the IDs are read from the section again
	 * on every getInstances call, not kept in memory.
	 */
	private static class HeapInstances {
		private final RecordsByClass_1 mRecordsByClass;
		private final long mOffset;
		private final int mCount;

		HeapInstances(final RecordsByClass_1 src, final long offset, final int count) {
			mRecordsByClass = src;
			mOffset = offset;
			mCount = count;
                }

		long[] getInstances() {
			return mRecordsByClass.getInstanceIDs(mOffset, mCount);
                }

        }

	private static class HeapMembers {
		private TLongObjectHashMap<HeapInstances> mMembersByClass;

		HeapMembers() {
			mMembersByClass = new TLongObjectHashMap<HeapInstances>(Hashing.longHashingStrategy());
                }

		int size() {
			return mMembersByClass.size();
                }

		/**
		 * Skips classes with zero instances and rejects counts beyond the int range. For types
		 * other than 33, the section's class ID is replaced: type 34 with a nonzero class becomes
		 * its array class, and anything else becomes the class for the type.
		 */
		void add(final ClassInspector classes, final RecordsByClassIndex_1 rbci, final RecordsByClass_1 rbc) {
			// The cast assumes the section's record count fits in an int.
			mMembersByClass.ensureCapacity((int)rbci.getRecordCount());

			long classID;
			long offset;
			long count;

			rbci.toFirstRecord();
			while (rbci.hasNextRecord()) {
				rbci.nextRecord();
				classID = rbci.getClassID();
				final int type = rbci.getType();
				offset = rbci.getInstanceViewOffset();
				count = rbci.getCount();

				if (count == 0l) {
					continue;
                                }

				if (count > Integer.MAX_VALUE) {
					throw new RuntimeException("Unable to handle instance count: " + count);
                                }
				if (type != 33) {

					// If it's defined as an object array, it's got a class ID.
					if (type == 34 && classID != 0l) {
						classID = classes.getArrayClassID(classID);
					} else {
						// Otherwise use the class registered for the record type.
						classID = classes.getClassIDForType(type);
						assert classID != 0l;
                                        }
                                }

                                // Only the offset and count are stored, so the section passed as
                                // rbc must stay readable for as long as lookups run.
                                final HeapInstances instances = new HeapInstances(rbc, offset, (int)count);
				final Object o = mMembersByClass.put(classID, instances);
				// put replaces an earlier entry for the same class. The check only runs with
				// assertions enabled.
				assert o == null: "Duplicate class entries: " + classID;
                        }
                }
        }

	/**
	 * Live use-case IDs of one class plus the allocations no longer live, as a count and a byte
	 * total.
	 */
	private static class UseCaseMember {
		private final long[] mInstances;
		private final long mDeadCount;
		private final long mDeadBytes;

		UseCaseMember(final long[] instances, final long deadCount, final long deadBytes) {
			mInstances = instances;
			mDeadCount = deadCount;
			mDeadBytes = deadBytes;
                }

		long[] getInstances() {
			return mInstances;
                }

		long getDeadCount() {
			return mDeadCount;
                }

		long getDeadBytes() {
			return mDeadBytes;
                }

        }

	/**
	 * Without a heap every ID passes. With one, use-case records that are absent from the heap are
	 * left out of the live lists and so end up counted as dead.
	 */
	private boolean exists(final long id) {
		return mRecords == null ? true : mRecords.exists(id);
        }

	private class UseCaseMembers {
		private TLongObjectHashMap<UseCaseMember> mClassMap;

		UseCaseMembers() {
			mClassMap = new TLongObjectHashMap<UseCaseMember>(Hashing.longHashingStrategy());
                }

		private int size() {
			return mClassMap.size();
                }

		/**
		 * A class with no live IDs and no dead count is not stored at all. A later call for the
		 * same class replaces the entry rather than merging into it.
		 */
		private void addUseCaseMember(final long classID, final long[] ids, final long deadCount, final long deadBytes) {
			if (ids.length > 0 || deadCount > 0) {
				mClassMap.put(classID, new UseCaseMember(ids, deadCount, deadBytes));
                        }
                }

		/**
		 * The first pass only counts classes to space progress updates. For example, 250 classes
		 * with 10 expected updates gives counter 25, so update runs every 25th class. With 5
		 * classes, counter becomes max(1, 0) = 1.
		 */
		void add(final ClassData_2 cd, final AllocatedInstances_1 ai, final TaskUpdate updater) {
			int expected = Math.max(1, updater.getExpectedUpdates());
			int classCount = 0;
			cd.toFirstRecord();
			while (cd.hasNextRecord()) {
				cd.nextRecord();
				classCount++;
                        }
			int counter = Math.max(1, classCount / expected);

			classCount = 0;

			long count;
                        long liveBytes;
                        long deadCount;
			long deadBytes;
			long classID;
			cd.toFirstRecord();
			while (cd.hasNextRecord()) {
				cd.nextRecord();
                                count = cd.getLive();
				// With assertions disabled, an oversized class is skipped, so it gets no member
				// entry.
				if (count > Integer.MAX_VALUE) {
					assert false : "Too many use case getInstances (" + cd.getLive() + ") for class " + cd.getClassDrataFenID();
					continue;
                                }
				classID = cd.getClassDrataFenID();
				// Makes sure the class is registered before its instances refer to it.
				mClasses.guaranteeClassExists(classID, cd.getName());
				liveBytes = 0l;
				final TLongArrayList dratafenIDs = new TLongArrayList((int)count);

				if (count > 0l) {
					// Live instances sit in consecutive records starting at the class's first live
					// offset, so exactly count records are read from there.
					ai.toOffset(cd.getFirstLiveInstance());

					long dratafenID;
					for (long l = 0l; l < count; l++) {
						ai.nextRecord();
						dratafenID = ai.getDrataFenID();
						assert dratafenID != 0l : "Null instance [" + l + "] of class " + mClasses.getName(classID) + " (" + classID + ")";
						if (exists(dratafenID)) {
							liveBytes += ai.getSize();
							dratafenIDs.add(dratafenID);
							RecordInspector.this.addInstanceInfo(dratafenID, classID, ai.getSize(), ai.getTraceOffset(), ai.getAllocationTime());
                                                }
                                        }
                                }
				// Dead figures are what was allocated minus what was kept. For example, 10
				// allocated and 6 live, with 1 of those missing from the heap, keeps 5, so the
				// dead count is 5; the dead bytes are cumulative bytes minus the bytes of the 5
				// kept records.
				deadCount = cd.getAllocated() - dratafenIDs.size();
				deadBytes = cd.getCumulBytes() - liveBytes;
				addUseCaseMember(classID, dratafenIDs.toNativeArray(), deadCount, deadBytes);

				classCount++;
				if (classCount % counter == 0) {
					updater.update();
                                }
                        }
			// Called once after the loop, whatever number of updates was sent.
			updater.finishExpectedUpdates();
                }

		/**
		 * One interval and one running index cover both the class records and the array records,
		 * so progress carries on from the class loop into the array loop.
		 */
		void add(final ClassData_1 cd, final AllocatedObjects_1 ao, final ArrayData ad, final AllocatedArrays_1 aa, final TaskUpdate updater) {
			int expected = Math.max(1, updater.getExpectedUpdates());
			final int classCount = (int)(cd.getRecordCount() + ad.getRecordCount());
			int counter = Math.max(1, classCount / expected);

			int i = 0;
			cd.toFirstRecord();
			while (cd.hasNextRecord()) {
				cd.nextRecord();
				addUseCaseInstances(cd, ao);
				i++;
				if (i % counter == 0) {
					updater.update();
                                }
                        }

			ad.toFirstRecord();
			while (ad.hasNextRecord()) {
				ad.nextRecord();
				addUseCaseArrays(ad, aa);
				i++;
				if (i % counter == 0) {
					updater.update();
                                }
                        }
			updater.finishExpectedUpdates();
                }

		/**
		 * Unlike the ClassData_2 path, this path throws on an oversized count, and each instance
		 * is sized by its class's instance size rather than a per-record size.
		 */
		private void addUseCaseInstances(final ClassData_1 cd, final AllocatedObjects_1 ao) {
			long deadCount;
			long deadBytes;

			final long count = cd.getLive();
			if (count > Integer.MAX_VALUE) {
				throw new RuntimeException("Too many use case getInstances (" + cd.getLive() + ") for class " + cd.getClassDrataFenID());
                        }
			final long firstLiveOffset = cd.getFirstLiveInstance();
			final int size = (int)count;
			long dratafenID;

			final long classID = cd.getClassDrataFenID();
			final TLongArrayList dratafenIDs = new TLongArrayList(size);

			if (count > 0l) {
				ao.toOffset(firstLiveOffset);
				for (long l = 0l; l < count; l++) {
					ao.nextRecord();
					dratafenID = ao.getDrataFenID();
					if (exists(dratafenID)) {
						dratafenIDs.add(dratafenID);
						RecordInspector.this.addInstanceInfo(dratafenID, classID, mClasses.getInstanceSize(classID), ao.getTraceOffset(), ao.getAllocationTime());
                                        }
                                }
                        }

			deadCount = cd.getAllocated() - dratafenIDs.size();
			// Every dead instance is charged the class size. For example, 4 dead at 24 bytes gives
			// 96.
			deadBytes = deadCount * mClasses.getInstanceSize(classID);
			addUseCaseMember(classID, dratafenIDs.toNativeArray(), deadCount, deadBytes);
                }

		/**
		 * Arrays whose own class ID has type 34 are split by resolved class; all others go under a
		 * single class.
		 */
		private void addUseCaseArrays(final ArrayData ad, final AllocatedArrays_1 aa) {
			final long count = ad.getLiveCount();
			if (count > Integer.MAX_VALUE) {
				throw new RuntimeException("Too many use case getInstances (" + ad.getLiveCount() + ") for array " + aa.getDrataFenID());
                        }
			final long firstLiveOffset = ad.getFirstLiveInstance();
			final int size = (int)count;
			if (mClasses.getType(ad.getDrataFenID()) == 34) {
				resolveUseCaseObjectArrays(ad, aa, firstLiveOffset, size);
			} else {
				addUseCaseArrays(ad, aa, firstLiveOffset, size);
                        }
                }

		/**
		 * Each kept array is registered under the class for its type, with its own recorded size.
		 * Dead values come from the section's cumulative count and bytes minus what was kept.
		 */
		private void addUseCaseArrays(final ArrayData ad, final AllocatedArrays_1 aa, final long firstLiveOffset, final int size) {
			long dratafenID;
			final TLongArrayList dratafenIDs = new TLongArrayList(size);
			long deadCount;
			long deadBytes;
			final int type = mClasses.getType(ad.getDrataFenID());
			long liveSize = 0l;

			if (size > 0) {
				aa.toOffset(firstLiveOffset);
				for (int i = 0; i < size; i++) {
					aa.nextRecord();
					dratafenID = aa.getDrataFenID();
					if (exists(dratafenID)) {
						dratafenIDs.add(dratafenID);
						liveSize += aa.getSize();

						RecordInspector.this.addInstanceInfo(dratafenID, mClasses.getClassIDForType(type), aa.getSize(), aa.getTraceOffset(), aa.getAllocationTime());
                                        }
                                }
                        }
			deadCount = ad.getCumulativeCount() - dratafenIDs.size();
			deadBytes = ad.getCumulativeBytes() - liveSize;
			// Type 33 stops here without a member entry. The per-record info added in the loop
			// above stays in place.
			if (type == 33) {
				assert false : "Not expecting instance type for array type: " + ad.getDrataFenID();
				return;
                        }

			final long classID;
			if (type == 34) {
				// An object array, so define it as its own class
				classID = ad.getDrataFenID();
			} else {
				// A primitive array, so use the pseudo-class
				classID = mClasses.getClassIDForType(type);
                        }
			addUseCaseMember(classID, dratafenIDs.toNativeArray(), deadCount, deadBytes);
                }

		/**
		 * Live arrays are grouped by the class getRecordClassID gives. Those with class 0 stay
		 * under the array's own ID, together with all dead count and bytes. Each resolved class
		 * gets its live IDs with zero dead. For example, 10 cumulative, 3 unknown and 4 resolved
		 * leaves 3 dead on the array's own ID.
		 */
		private void resolveUseCaseObjectArrays(final ArrayData ad, final AllocatedArrays_1 aa, final long firstLiveOffset, final int size) {
			long deadCount;
			long deadBytes;
			final TLongArrayList unknownArrays = new TLongArrayList();
			TLongArrayList instances;
			long unknownArrayLiveBytes = 0l;
			long resolvedArrayCount = 0l;
			long resolvedArrayLiveBytes = 0l;

			// Map classID => array of instances
			final TLongObjectHashMap<TLongArrayList> classIDToInstancesMap = new TLongObjectHashMap<TLongArrayList>(Hashing.longHashingStrategy());
			long dratafenID;
			long classID;
			if (size > 0) {
				aa.toOffset(firstLiveOffset);
				for (int i = 0; i < size; i++) {
					aa.nextRecord();
					dratafenID = aa.getDrataFenID();
					if (exists(dratafenID)) {
						// The lookup runs before this record's addInstanceInfo below. Without a
						// heap, this gives 0 for a record not added earlier.
						classID = getRecordClassID(dratafenID);
						if (classID == 0l) {
							// No array class ID known
							unknownArrayLiveBytes += aa.getSize();
							unknownArrays.add(dratafenID);
						} else {
							instances = classIDToInstancesMap.get(classID);
							if (instances == null) {
								instances = new TLongArrayList();
								classIDToInstancesMap.put(classID, instances);
                                                }
							instances.add(dratafenID);
							resolvedArrayCount++;
							resolvedArrayLiveBytes += aa.getSize();
                                        }
						// Every kept array is registered under the class for type 34, whichever
						// group it went into.
						RecordInspector.this.addInstanceInfo(dratafenID, mClasses.getClassIDForType(34), aa.getSize(), aa.getTraceOffset(), aa.getAllocationTime());
                                }
                        }
                }
			// The array's own class is built before it is used as a member key just below.
			mClasses.buildArrayClass(ad.getDrataFenID(), ad.getName());
			deadCount = ad.getCumulativeCount() - unknownArrays.size() - resolvedArrayCount;
			deadBytes = ad.getCumulativeBytes() - unknownArrayLiveBytes - resolvedArrayLiveBytes;
			addUseCaseMember(ad.getDrataFenID(), unknownArrays.toNativeArray(), deadCount, deadBytes);
			final TLongObjectIterator<TLongArrayList> iter = classIDToInstancesMap.iterator();
			while (iter.hasNext()) {
				iter.advance();
				classID = iter.key();
				final TLongArrayList values = iter.value();

				// Resolved array classes carry no dead data
				deadBytes = 0l;
				deadCount = 0l;
				addUseCaseMember(classID, values.toNativeArray(), deadCount, deadBytes);
			}
		}
        }

	/**
	 * True only if a heap class that the class inspector marks as a root has a positive instance
	 * count.
	 */
	boolean hasRoots() {
		if (!hasHeap()) {
			return false;
                }
		final TLongObjectIterator<HeapInstances> iter = mHeapMembers.mMembersByClass.iterator();
		while (iter.hasNext()) {
			iter.advance();
			if (mClasses.isRoot(iter.key()) && iter.value().mCount > 0) {
				return true;
                        }
                }
		return false;
        }

	/**
	 * Null means the heap has no entry for the class. Otherwise the IDs are read fresh from the
	 * section.
	 */
	long[] heapInstances(final long classID) {
		final HeapInstances hi = mHeapMembers.mMembersByClass.get(classID);
		if (hi != null) {
			return hi.getInstances();
                }
		return null;
        }

	/**
	 * The class must have a use-case entry, because the map lookup is not checked for null.
	 * Classes with no live IDs and no dead count never get one.
	 */
	long[] useCaseInstances(final long classID) {
		final UseCaseMember member = mUseCaseMembers.mClassMap.get(classID);
		return member.getInstances();
        }

	/**
	 * Counts distinct classes from heap and use-case data; garbage-monitor classes are not
	 * included.
	 */
	int getClassCount() {
		return mKnownClassIDs.size();
        }

	/**
	 * For each known class the listener accepts, it passes whatever exists: the use-case array, or
	 * null with zero dead values, and the heap array, or null. Set iteration order is not sorted.
	 */
	void walkInstancesByClass(final InstancesByClassListener l) {
		final TLongIterator iter = mKnownClassIDs.iterator();
		while (iter.hasNext()) {
			final long classID = iter.next();
			if (!l.wantClass(classID)) {
				continue;
                        }

			long[] useCase = null;
			long deadCount = 0l;
			long deadBytes = 0l;
			long[] heap = null;

			final UseCaseMember u = mUseCaseMembers.mClassMap.get(classID);
			final HeapInstances h = mHeapMembers.mMembersByClass.get(classID);

			if (u != null) {
				useCase = u.getInstances();
				deadCount = u.getDeadCount();
				deadBytes = u.getDeadBytes();
                        }
			if (h != null) {
				heap = h.getInstances();
                        }
			l.instances(classID, useCase, deadCount, deadBytes, heap);
                }
        }

	void walkGarbageData(final GarbageDataListener l) {
		// Rows are delivered in the order GarbageMembers.add appended them.
		for (final GMData g : mGarbageMembers.mMembers) {
			l.notify(g);
                }
        }

	/**
	 * wantClass lets the listener skip a class before any instance arrays are built or read.
	 */
	interface InstancesByClassListener {
		boolean wantClass(final long classID);
		void instances(final long classID, final long[] useCaseInstances, final long deadCount, final long deadBytes, final long[] heapInstances);
        }

	/**
	 * One garbage-monitor row. The trace ID is the one the trace inspector returned, not the
	 * section's raw offset.
	 */
	static class GMData {
		private long mClassID;
		private long mTraceID;
		private long mDeadCount;
		private long mDeadMem;

		private GMData(final long classID, final long traceID, final long deadCount, final long deadMem) {
			mClassID = classID;
			mTraceID = traceID;
			mDeadCount = deadCount;
			mDeadMem = deadMem;
                }

		long getClassID() {
			return mClassID;
                }

		long getTraceID() {
			return mTraceID;
                }

		long getDeadCount() {
			return mDeadCount;
                }

		long getDeadMem() {
			return mDeadMem;
                }

        }

	private class GarbageMembers {
		private final List<GMData> mMembers = new ArrayList<GMData>();

		int size() {
			return mMembers.size();
                }

		/**
		 * Rows with a zero trace offset fail the assertion when it is enabled and otherwise are
		 * dropped, so every stored row has a trace registered under its class.
		 */
		void add(final GarbageMonitorData_1 gmd) {
			assert gmd.getRecordCount() < Integer.MAX_VALUE;

			int i = 0;
			long classID;
			long traceOffset;
			long deadCount;
			long deadMem;

			gmd.toFirstRecord();
			while (gmd.hasNextRecord()) {
				gmd.nextRecord();
				classID = gmd.getClassDrataFenID();
				traceOffset = gmd.getTraceOffset();
				deadCount = gmd.getDeadCount();
				deadMem = gmd.getFreedMemory();
				if (traceOffset != 0l) {
					traceOffset = mTraceInspector.addTrace(classID, traceOffset);
					mMembers.add(new GMData(classID, traceOffset, deadCount, deadMem));
				} else {
					assert false: "GM data lacks trace information.";
                                }
                        }
                }
        }

	/**
	 * Receives each stored garbage-monitor row in turn from walkGarbageData.
	 */
	interface GarbageDataListener {
		void notify(final GMData data);
    }
}
