/*
 * Answers reference, referrer and retained-size queries over a stored heap graph. HeapGraphMap_2
 * gives each ID's ref and referrer counts and offsets, which the ref, referrer and record readers
 * use to fetch entries and instance sizes. The size query runs in three passes: a walk of
 * everything reachable from the given IDs, then pruning of objects referred to from outside that
 * set, then a sum over what remains.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongIterator;

public class HeapGraph implements HeapGraphInterface {
  private final HeapGraphMap_2 mMap;
  private final HeapRecordInterface mRecords;
  private final HeapRefInterface mRefs;
  private final HeapRfrInterface mRfrs;

  HeapGraph(HeapGraphMap_2 map, HeapRecordInterface records, HeapRefInterface refs, HeapRfrInterface rfrs) {
    mMap = map;
    mRecords = records;
    mRefs = refs;
    mRfrs = rfrs;
  }

  public boolean reachable(long id) {
    return mMap.contains(id);
  }

  public int getRefCount(long id) {
    return mMap.getRefCountIfKnown(id);
  }

  /**
   * Points the ref reader at this ID's entries, then reads exactly the count the map gives.
   */
  public long[] getRefIDs(long id) {
    assert mMap.contains(id);
    long[] refs = new long[mMap.getRefCount(id)];
    mRefs.toRefs(id, mMap.getRefOffset(id), refs.length);
    for (int i = 0; i < refs.length; i++) {
      refs[i] = mRefs.nextRef();
    }
    return refs;
  }

  public HeapEdge[] getRefs(long id) {
    assert mMap.contains(id);
    return mRefs.getRefs(id, mMap.getRefOffset(id), mMap.getRefCount(id));
  }

  public long[] getRfrIDs(long id) {
    assert mMap.contains(id);
    long[] rfrs = new long[mMap.getRfrCount(id)];
    mRfrs.toRfrs(mMap.getRfrOffset(id), rfrs.length);
    for (int i = 0; i < rfrs.length; i++) {
      rfrs[i] = mRfrs.nextRfr();
    }
    return rfrs;
  }


  public long getRfrID(long id, int index) {
    assert mMap.contains(id);
    assert index >= 0 && index < mMap.getRfrCount(id) :
        "Invalid index: " + index + "; expecting 0.." + mMap.getRfrCount(id);
    return mRfrs.getRfr(mMap.getRfrOffset(id), index);
  }

  public HeapEdge[] getRfrs(long id) {
    assert mMap.contains(id);
    HeapEdge[] rfrs = mRfrs.getRfrs(id, mMap.getRfrOffset(id), mMap.getRfrCount(id));
    // rfrs carry the field indexes of the refs they were built from: JVMTI ones only from HeapRefs_1
    if (!(mRefs instanceof HeapRefs_1)) {
      for (int i = 0; i < rfrs.length; i++) {
        // Rebuilt edges point at the queried ID and carry false for the JVMTI flag.
        rfrs[i] = new HeapEdge(rfrs[i].from(), id, rfrs[i].getKind(), rfrs[i].getIndex(), false);
      }
    }
    return rfrs;
  }

  public int getRfrCount(long id) {
    return mMap.getRfrCountIfKnown(id);
  }

  /**
   * Iterative depth-first walk over refs from the given IDs that adds each distinct ID's instance
   * size once and leaves visited filled for the caller. Progress fires when visited's size is a
   * multiple of counter: with 1500 spaces and 50 expected updates, 1000 / 50 gives 20.
   * Cancellation returns 0.
   */
  private long getCumulativeSize(long[] ids, TLongHashSet visited, TaskUpdate updater) {
    TLongArrayList toVisit = new TLongArrayList();
    int expected = updater.getExpectedUpdates();
    int maxPossibleVisited = (int) ((double) mMap.getNumSpaces() / 1.5);
    int counter = Math.max(1, maxPossibleVisited / expected);

    toVisit.add(ids);
    long size = 0;
    while (toVisit.size() > 0) {
      if ((visited.size() % counter) == 0) {
        updater.update();
      }
      long id = toVisit.remove(toVisit.size() - 1);
      if (!visited.contains(id)) {
        size += mRecords.getInstanceSize(id);
        visited.add(id);
        int refCount = mMap.getRefCount(id);
        long refOffset = mMap.getRefOffset(id);
        mRefs.toRefs(id, refOffset, refCount);
        while (mRefs.hasNextRef()) {
          if (updater.cancelled()) {
            return 0;
          }
          long refID = mRefs.nextRef();
          toVisit.add(refID);
        }
      }
    }
    return size;
  }

  /**
   * Loops over a snapshot because the pool shrinks inside the loop. A member with any referrer
   * outside both the pool and the originals is reachable from elsewhere, so it and everything it
   * reaches in the pool is removed.
   */
  private void removeExternallyReachable(TLongHashSet pool, TLongHashSet originals, TaskUpdate updater) {
    int expected = updater.getExpectedUpdates();
    expected = Math.max(1, expected);
    int max = pool.size();
    int counter = Math.max(1, max / expected);
    long[] members = pool.toArray();
    for (int i = 0; i < members.length; i++) {
      if ((i % counter) == 0) {
        updater.update();
      }
      long member = members[i];
      if (pool.contains(member)) {
        int rfrCount = mMap.getRfrCount(member);
        long offset = mMap.getRfrOffset(member);
        long[] rfrs = mRfrs.getRfrIDs(offset, rfrCount);
        for (long rfr : rfrs) {
          if (updater.cancelled()) {
            return;
          }
          if (!originals.contains(rfr)) {
            if (!pool.contains(rfr)) {
              removeFromPool(member, pool, updater);
            }
          }
        }
      }
    }
  }

  /**
   * Depth-first removal; only IDs actually removed have their refs followed, so the walk stops at
   * IDs outside the pool or already removed.
   */
  private void removeFromPool(long id, TLongHashSet pool, TaskUpdate updater) {
    TLongArrayList toRemove = new TLongArrayList();
    toRemove.add(id);
    int expected = updater.getExpectedUpdates();
    expected = Math.max(1, expected);
    int max = pool.size();
    int counter = Math.max(1, max / expected);
    int i = 0;
    while (toRemove.size() > 0) {
      id = toRemove.remove(toRemove.size() - 1);
      if (updater.cancelled()) {
        return;
      }
      if (pool.remove(id)) {
        i++;
        if ((i % counter) == 0) {
          updater.update();
        }
        int refCount = mMap.getRefCount(id);
        long refOffset = mMap.getRefOffset(id);
        mRefs.toRefs(id, refOffset, refCount);
        while (mRefs.hasNextRef()) {
          if (updater.cancelled()) {
            return;
          }
          toRemove.add(mRefs.nextRef());
        }
      }
    }
  }

  public AggregateSizeInfo getCumulativeSizes(long[] ids, TaskUpdate updater) {
    int expected = updater.getExpectedUpdates();
    assert expected >= 100 : "Insufficient space to divide task evenly.";
    // Updates are split 50/40/10 across the three passes; with 200 expected, that is 100, 80 and
    // 20.
    int cumulUpdates = Math.max(1, (int) ((double) expected * 0.5));
    int reachabilityUpdates = Math.max(1, (int) ((double) expected * 0.4));
    int remainingUpdates = Math.max(1, (int) ((double) expected * 0.1));

    TLongHashSet visited = new TLongHashSet(Hashing.longHashingStrategy());
    updater.setExpectedUpdates(cumulUpdates);
    long cumulSize = getCumulativeSize(ids, visited, updater);
    // The count is taken before the originals are subtracted, so it includes them; the set then
    // becomes the pool of other reachable objects.
    long cumulCount = visited.size();
    visited.removeAll(ids);
    updater.finishExpectedUpdates();

    updater.setExpectedUpdates(reachabilityUpdates);
    removeExternallyReachable(visited, new TLongHashSet(ids, Hashing.longHashingStrategy()), updater);
    updater.finishExpectedUpdates();

    updater.setExpectedUpdates(remainingUpdates);
    int max = visited.size() + ids.length;
    // One counter spans both sum loops, and i carries over from the first loop into the second.
    int counter = Math.max(1, max / remainingUpdates);
    TLongIterator iter = visited.iterator();
    long remainingSize = 0;
    int i = 0;
    while (iter.hasNext()) {
      i++;
      if ((i % counter) == 0) {
        updater.update();
      }
      remainingSize += mRecords.getInstanceSize(iter.next());
    }
    long originalSize = 0;
    for (long id : ids) {
      if ((i++ % counter) == 0) {
        updater.update();
      }
      originalSize += mRecords.getInstanceSize(id);
    }
    // What stays in the pool is reachable only through the originals, so their sizes plus its
    // sizes give the size they keep alive.
    long keepAliveSize = originalSize + remainingSize;
    long keepAliveCount = visited.size() + ids.length;

    // A cancelled task reports all zeros.
    return updater.cancelled() ? new AggregateSizeInfo(0, 0, 0, 0, 0, 0) :
        new AggregateSizeInfo(ids.length, originalSize, cumulCount, cumulSize, keepAliveCount, keepAliveSize);
  }

  /**
   * Requires the referrer reader to be a HeapRfrs_2; any other implementation fails the cast.
   */
  public int getMaxRfrIndex() {
    long rfrCount = ((HeapRfrs_2)mRfrs).getRecordCount();
    assert rfrCount < Integer.MAX_VALUE;
    return (int) rfrCount;
  }

  /**
   * Finds the edge's position among its target's referrers by equality, then turns that position
   * into a global referrer index; the edge must be one of those referrers.
   */
  public int getRfrIndex(HeapEdge edge) {
    HeapEdge[] edges = getRfrs(edge.to());
    int found = 0;
    for (HeapEdge e : edges) {
      if (e.equals(edge)) {
        break;
      }
      found++;
    }
    assert edge.equals(edges[found]);
    return getRfrIndex(edge.to(), found);
  }

  /**
   * The global index is the record number of the ID's first referrer slot plus index: a first slot
   * at record 40 and an index of 2 give 42.
   */
  public int getRfrIndex(long id, int index) {
    assert mMap.contains(id) : "Invalid id: 0x" + Long.toHexString(id);
    assert mMap.getRfrCount(id) >= index : "Invalid index for id 0x" + Long.toHexString(id) +
        "; looking for index " + index + "; count is " + mMap.getRfrCount(id);
    long rfrOffset = mMap.getRfrOffset(id);
    assert rfrOffset > 0 : "Invalid referrer offset: 0x" + Long.toHexString(rfrOffset) + " for instance 0x" + Long.toHexString(id) + " with count of: " +
      mMap.getRfrCount(id);
    return mRfrs.getRecordNumber(rfrOffset) + index;
  }
}
