package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongObjectHashMap;

import java.io.PrintStream;

/**
 * A call tree stored as fixed-size records that can be modified in place.
 */
public class ScratchCCT_1 extends RecordBasedSection {
  private final WritableSection mSection;

  // Node types
  public static final byte METHOD_NODE = 0;

  public static final byte ROOT_NODE = 3;

  public static final byte RECURSIVE_NODE = 1;

  public static final byte THREAD_NODE = 2;

  public static final byte GROUPED_NODE = 4;

  /**
   * States for Encapsulation detail as requested in the info header.
   */
  public static final int ENC_DETAIL_NONE = 2;

  public static final int ENC_DETAIL_GROUPED = 4;

  public static final int ENC_DETAIL_FULL = 8;

  // Flags stored in the console flags field
  private static final byte FLAG_PRUNED = 0x02;

  private static final byte FLAG_START_NODE = 0x04;

  private static final byte FLAG_DIRTY = 0x08;

  private static final byte FLAG_MERGED = 0x10;

  private static final byte FLAG_REMOVED = 0x20;

  private static final byte FLAG_MOVED = 0x40;

  // Fields for finding the start of the records (this is after the preamble)
  static final int ENC_DETAIL_OFFSET = 8;

  static final int FIRST_RECORD_OFFSET = 24;

  // Fixed offsets for the fields within each record.
  private static final int FLAGS_OFFSET = 0; // 1B [ROOT|RECURSIVE|THREAD|GROUPED]

  private static final int STATE_FLAGS_OFFSET = 1; // 1B [EMPTY|PRUNED|START|DIRTY]

  private static final int JPROBEID_OFFSET = 2;// 4B

  private static final int PARENT_OFFSET = 6;// 4B

  private static final int FIRST_CHILD_OFFSET = 10;// 4B

  private static final int SIBLING_OFFSET = 14;// 4B

  private static final int NUM_CALLS_OFFSET = 18;// 8B

  private static final int NUM_CATCHES_OFFSET = 26;// 8B

  private static final int NUM_EXCEPTIONEXITS_OFFSET = 34;// 8B

  private static final int TIMER_OFFSETS = 42; // 8B per cumulative timer

  // Variable offsets in the record
  private final int mRecordSize;

  private final int mSelfTimersOffset; // == TIMER_OFFSETS + 8 * number of timers

  private final int mCumulObjsOffset; // -1 without object tracking

  private final int mSelfObjsOffset; // -1 without object tracking

  // Fields from the preamble
  private final long mNumRecords;

  private final boolean mHasObjects;

  private long mEncDetailRequested;

  private long mEncDetailMinimum;

  // fields to track records as we iterate.
  private long mRecordOffset;

  private byte mNodeType;

  private byte mConsoleFlags;

  private long mDrataFenID;

  private long mParentOffset;

  private long mFirstChildOffset;

  private long mSiblingOffset;

  private long mNumCalls;

  private long mNumCatches;

  private long mNumExceptionExits;

  private final long[] mCumulTimes;

  private final long[] mSelfTimes;

  private long mCumulObjs;// only read with object tracking
  private long mSelfObjs;// only read with object tracking

  // Maps normal method IDs to the ID given to their grouped encapsulated children.
  private TLongLongHashMap mNormalMethods = null;

  // Ctor
  public ScratchCCT_1(WritableSection wr, AbstractSectionFactory asf)
  throws SectionException {
    TimerData_1 timerData = (TimerData_1) asf.getSection(TimerData_1.class);
    int numTimers = (int) timerData.getRecordCount();
    mCumulTimes = new long[numTimers];
    mSelfTimes = new long[numTimers];
    SectionFactory sf = (SectionFactory) asf;
    mRecordSize = getRecordSize(sf);
    mSelfTimersOffset = TIMER_OFFSETS + (numTimers * 8);
    mHasObjects = sf.hasObjectTracking();
    if (mHasObjects) {
      // Object fields follow the self timers. Without object tracking their offsets stay -1 and
      // must not be used.
      mCumulObjsOffset = mSelfTimersOffset + (numTimers * 8);
      mSelfObjsOffset = mCumulObjsOffset + 8;
    } else {
      mCumulObjsOffset = -1;
      mSelfObjsOffset = -1;
    }

    mSection = wr;
    // Preamble layout: the record count is at 0, requested and minimum encapsulation detail are at
    // 8 and 16, and records start at 24.
    mSection.toOffset(0);
    long numRecords = mSection.getLong();
    mSection.toOffset(ENC_DETAIL_OFFSET);
    mEncDetailRequested = mSection.getLong();
    mEncDetailMinimum = mSection.getLong();
    if (numRecords == 0) {
      // A stored count of 0 means the count is derived from the size. For example, a 236-byte
      // section with 106-byte records gives (236 - 24) / 106 = 2.
      mNumRecords = (mSection.size() - FIRST_RECORD_OFFSET) / mRecordSize;
    } else {
      mNumRecords = numRecords;
    }
  }

  public ScratchCCT_1(ReadableSection r, AbstractSectionFactory asf)
  throws SectionException {
    // The readable section must also be a WritableSection, or the cast throws ClassCastException.
    this((WritableSection)r, asf);
  }

  // Setters (used for in-place modification)
  // Many setters take an offset to the record because often
  // the user is accessing the record by some other means than iteration

  /**
   * Package visiblity so the tool can use this section interface
   * directly.
   * @param offset Where to move the write pointer.
   */
  void toOffset(long offset) {
    assert validOffset(offset);
    mSection.toOffset(offset);
  }

  /**
   * Package visiblity so the tool can use this section interface
   * directly.
   * @param numRecords
   * @throws SectionException
   */
  void writeRecordCount(long numRecords) throws SectionException {
    // The count can only be rewritten with the value already known from the preamble or from the
    // section size.
    if (numRecords != mNumRecords) {
      throw new SectionException("Invalid record count: " + numRecords + "; expecting: " + mNumRecords);
    }
    mSection.toOffset(0);
    mSection.putLong(numRecords);
  }

  void writeEncapsulationDetail(long requested, long minimum)
  throws SectionException {
    mEncDetailRequested = requested;
    mEncDetailMinimum = minimum;
    mSection.toOffset(ENC_DETAIL_OFFSET);
    mSection.putLong(requested);
    mSection.putLong(minimum);
  }

  void writeRecord(byte flags,
                   long dratafenID, long parent, long child, long sibling,
                   long calls, long catches, long exceptionExits,
                   long[] cumul, long objs) {
    assert (cumul.length == mSelfTimes.length);
    assert (parent != 0 || flags == ROOT_NODE);
    // Writes at the current position, which must be the record's start, and leaves the position at
    // the next record. State flags and self fields start at zero until calculateSelfValues fills
    // them.
    long save = mSection.getOffset();
    mSection.toOffset(ENC_DETAIL_OFFSET);
    mSection.toOffset(save);
    mSection.putByte(flags);    // FLAGS_OFFSET
    mSection.putByte((byte) 0); // STATE_FLAGS_OFFSET
    mSection.putU4(dratafenID);   // JPROBEID_OFFSET
    mSection.putU4(parent);     // PARENT_OFFSET
    mSection.putU4(child);      // FIRST_CHILD_OFFSET
    mSection.putU4(sibling);    // SIBLING_OFFSET
    mSection.putLong(calls);// NUM_CALLS_OFFSET
    mSection.putLong(catches);// NUM_CATCHES_OFFSET
    mSection.putLong(exceptionExits);// NUM_EXCEPTIONEXITS_OFFSET
    for (int i = 0; i < cumul.length; i++) {
      mSection.putLong(cumul[i]); //CUMUL_TIMES_OFFSET/TIMER_OFFSETS
    }
    for (int i = 0; i < cumul.length; i++) {
      mSection.putLong(0);// place holder for self timers
    }
    if (mHasObjects) {
      mSection.putLong(objs);
      mSection.putLong(0); //place holder for self objects
    }
  }

  private void setCumulTimes(long offset, long[] values) {
    // The position is saved and restored so these setters can be used during a nextRecord
    // iteration.
    long current = mSection.getOffset();
    mSection.toOffset(offset + TIMER_OFFSETS);
    for (int i = 0; i < values.length; i++) {
      mSection.putLong(values[i]);
    }
    mSection.toOffset(current);
  }

  private void setSelfTimes(long offset, long[] values) {
    long current = mSection.getOffset();
    mSection.toOffset(offset + mSelfTimersOffset);
    for (int i = 0; i < values.length; i++) {
      mSection.putLong(values[i]);
    }
    mSection.toOffset(current);
  }

  private void setSelfObjs(long offset, long value) {
    mSection.putLong(offset + mSelfObjsOffset, value);
  }

  private void setCumulObjs(long offset, long value) {
    mSection.putLong(offset + mCumulObjsOffset, value);
  }

  private void setNumCalls(long offset, long value) {
    mSection.putLong(offset + NUM_CALLS_OFFSET, value);
  }

  /**
   * Cached offset of the root node; 0 until it has been looked up.
   */
  long mRoot = 0;

  private void initRoot() {
    if (mRoot != 0) {
      return;
    }
    // 0 means "not looked up yet", which works because no record starts at 0. The search starts at
    // the first record that is not removed and climbs parent links to the ROOT_NODE. The result is
    // cached until mRoot is reset to 0.
    mRoot = FIRST_RECORD_OFFSET;
    // Skip removed records, then climb to the root node.
    while ((getStateFlags(mRoot) & FLAG_REMOVED) != 0) {
      mRoot += mRecordSize;
    }
    while (getNodeType(mRoot) != ROOT_NODE) {
      mRoot = getParentOffset(mRoot);
    }
  }

  void setRootCumulValues() {
    long[] rootTimes = new long[mCumulTimes.length];
    long[] childTimes = new long[mCumulTimes.length];
    long rootObjs = 0;
    // The root's cumulative values become the sum of its children's cumulative values; the root's
    // own self values are not added.
    for (long child = getFirstChildOffset(getRootOffset());
         child != 0;
         child = getSiblingOffset(child)) {
      // get the cumulative time from the child's node
      getCumulTimes(child, childTimes);
      for (int i = 0; i < rootTimes.length; i++) {
        rootTimes[i] += childTimes[i];
      }
      if (mHasObjects) {
        rootObjs += getCumulObjs(child);
      }
    }
    setCumulTimes(getRootOffset(), rootTimes);
    if (mHasObjects) {
      setCumulObjs(getRootOffset(), rootObjs);
    }
  }

  private boolean checkSelfValuesAreZero() {
    for (int i = 0; i < mSelfTimes.length; i++) {
      if (mSelfTimes[i] != 0) {
        return false;
      }
    }
    if (mHasObjects && (mSelfObjs != 0)) {
      return false;
    }
    return true;
  }

  /**
   * This method assumes that cumulative values are present at all nodes
   * and that no self time values are present at all.
   * The self values of every node that is not removed are set.
   * <p/>
   * This method should be used only immediately after the parser has loaded
   * a file.  Do not call this method unless every node in the tree has
   * its time information properly loaded.
   */
  void calculateSelfValues() throws SectionException {
    // Self equals cumul minus the sum of the children's cumul. For example, cumul 100 with
    // children at 30 and 50 gives self 20. The work happens in the iteration copy mCumulTimes, so
    // after each record that array holds self values. A negative result throws, and records
    // already processed keep their written self values.
    toFirstRecord();
    long[] childCumul = new long[mCumulTimes.length];
    while (hasNextRecord()) {
      nextRecord();
      if ((mConsoleFlags & FLAG_REMOVED) != 0) {
        continue;
      }
      // The self fields must still hold the zeros written by writeRecord, so this runs only once
      // per load.
      assert (checkSelfValuesAreZero());
      for (long child = mFirstChildOffset;
           child != 0;
           child = getSiblingOffset(child)) {
        // get the cumulative time from the child's node
        getCumulTimes(child, childCumul);
        for (int i = 0; i < mCumulTimes.length; i++) {
          mCumulTimes[i] -= childCumul[i];
          if (mCumulTimes[i] < 0) {
            throw new SectionException("negative time values not permitted.");
          }
        }

        if (mHasObjects) {
          mCumulObjs -= getCumulObjs(child);
          if (mCumulObjs < 0) {
            throw new SectionException("negative obj values not permitted.");
          }
        }
      }
      setSelfTimes(mRecordOffset, mCumulTimes);
      if (mHasObjects) {
        setSelfObjs(mRecordOffset, mCumulObjs);
      }
    }
  }

  // Encapsulation

  private boolean isEncapsulated(long nodeOffset) {
    assert(mNormalMethods != null);
    assert(validOffset(nodeOffset));
    // A node counts as encapsulated when its id is not a key of the normal-method map.
    return !mNormalMethods.containsKey(getDrataFenID(nodeOffset));
  }

  private long getUnknownChildID(long nodeOffset) {
    assert(mNormalMethods != null);
    assert(mNormalMethods.containsKey(getDrataFenID(nodeOffset)));
    assert(validOffset(nodeOffset));
    return mNormalMethods.get(getDrataFenID(nodeOffset));
  }

  void groupEncapsulated(long nodeOffset) {
    assert(mNormalMethods != null);
    assert(mEncDetailRequested > mEncDetailMinimum);
    assert(validOffset(nodeOffset));
    assert((getStateFlags(nodeOffset) & FLAG_REMOVED) == 0);

    // Eliminate duplicate children after all the encapsulated are
    // removed.
    if (getNodeType(nodeOffset) != ROOT_NODE) {
      // The root's own child list is left unchanged; grouping starts at the level below it.
      groupEncapsulatedChildren(nodeOffset);
      eliminateDuplicateChildren(nodeOffset);
    }
    long child = getFirstChildOffset(nodeOffset);
    groupEncapsulatedI(child);
  }

  private void groupEncapsulatedI(long nodeOffset) {
    TLongArrayList toVisit = new TLongArrayList();
    while (nodeOffset != 0) {
      toVisit.add(nodeOffset);
      nodeOffset = getSiblingOffset(nodeOffset);
    }
    while (toVisit.size() > 0) {
      // An explicit stack is used instead of recursion. A node's children are pushed only after
      // its own child list has been grouped and deduplicated, so removed siblings are never
      // visited.
      nodeOffset = toVisit.remove(toVisit.size() - 1);
      groupEncapsulatedChildren(nodeOffset);
      eliminateDuplicateChildren(nodeOffset);
      for (long child = getFirstChildOffset(nodeOffset);
           child != 0;
           child = getSiblingOffset(child)) {
        toVisit.add(child);
      }
    }
  }

  void hideEncapsulated(long nodeOffset) {
    assert(mNormalMethods != null);
    assert(mEncDetailRequested > mEncDetailMinimum);
    assert(validOffset(nodeOffset));
    assert((getStateFlags(nodeOffset) & FLAG_REMOVED) == 0);

    // Eliminate duplicate children after all the encapsulated are
    // removed.
    if (getNodeType(nodeOffset) != ROOT_NODE) {
      hideEncapsulatedChildren(nodeOffset);
      eliminateDuplicateChildren(nodeOffset);
    }
    long child = getFirstChildOffset(nodeOffset);
    hideEncapsulatedI(child);
  }

  private void hideEncapsulatedI(long nodeOffset) {
    TLongArrayList toVisit = new TLongArrayList();
    while (nodeOffset != 0) {
      toVisit.add(nodeOffset);
      nodeOffset = getSiblingOffset(nodeOffset);
    }
    while (toVisit.size() > 0) {
      nodeOffset = toVisit.remove(toVisit.size() - 1);
      hideEncapsulatedChildren(nodeOffset);
      eliminateDuplicateChildren(nodeOffset);
      for (long child = getFirstChildOffset(nodeOffset);
           child != 0;
           child = getSiblingOffset(child)) {
        toVisit.add(child);
      }
    }
  }

  /**
   * Does not handle grandchildren as this method assumes that the children are already
   * being handled.  Caller must also call eliminateDupllicateChildren after calling this
   * method.
   *
   * @param parentOffset @see #groupEncapsulated
   */
  private void groupEncapsulatedChildren(long parentOffset) {
    long firstEncapsulatedOffset = getFirstChildOffset(parentOffset);
    if (firstEncapsulatedOffset == 0) {
      return;
    }

    // Find the first encapsulated child offset
    while (firstEncapsulatedOffset != 0 &&
      !isEncapsulated(firstEncapsulatedOffset)) {
      firstEncapsulatedOffset = getSiblingOffset(firstEncapsulatedOffset);
    }
    if (firstEncapsulatedOffset == 0) {
      return;
    }

    // Found the first encapsulated child.  Now look for the remaining
    // encapsulated children by traversing each of the sibling offsets.
    long unknownChildID = getUnknownChildID(parentOffset);
    // The first encapsulated child becomes the group: it takes the id mapped from the parent's id
    // and becomes a GROUPED_NODE. Later encapsulated siblings are merged into it, with cumulative
    // and self values added. The new id can equal another child's id, which is why
    // eliminateDuplicateChildren must follow.
    setDrataFenID(firstEncapsulatedOffset, unknownChildID);
    setFlags(firstEncapsulatedOffset, GROUPED_NODE);

    long prev = firstEncapsulatedOffset;
    for (long curr = getSiblingOffset(prev);
         curr != 0;
         curr = getSiblingOffset(curr)) {
      if (isEncapsulated(curr)) {
        mergeNodes(firstEncapsulatedOffset, curr, true, true);
        setSiblingOffset(prev, getSiblingOffset(curr));
        setStateFlags(curr, FLAG_REMOVED);
        // Resetting curr to prev makes the loop step read prev's new sibling, which is the node
        // after the removed one.
        curr = prev;
      }
      prev = curr;
    }
  }

  private void hideEncapsulatedChildren(long parentOffset) {
    long firstChild = getFirstChildOffset(parentOffset);
    if (firstChild == 0) {
      return;
    }

    // Because we will eliminate the node before we iterate to its sibling,
    // make sure we first handle all of the siblings that are at the beginning
    // of the list.

    while (firstChild != 0 && isEncapsulated(firstChild)) {
      // Both merge flags are false, so only the hidden child's children move. They are appended to
      // the end of this parent's list, so the scan below reaches them and hides them too if they
      // are encapsulated. The parent's values are not changed.
      mergeNodes(parentOffset, firstChild, false, false);
      setStateFlags(firstChild, FLAG_REMOVED);
      firstChild = getSiblingOffset(firstChild);
      setChildOffset(parentOffset, firstChild);
    }

    if (firstChild == 0) {
      return;
    }
    long prev = firstChild;
    for (long curr = getSiblingOffset(prev);
         curr != 0;
         curr = getSiblingOffset(curr)) {
      if (isEncapsulated(curr)) {
        mergeNodes(parentOffset, curr, false, false);
        // mergeNodes must run before the unlink. If curr is last, its children are linked right
        // after it, and getSiblingOffset(curr) then returns them.
        setSiblingOffset(prev, getSiblingOffset(curr));
        setStateFlags(curr, FLAG_REMOVED);
        curr = prev;
      }
      prev = curr;
    }
  }

  /**
   * Eliminates all child nodes which carry the same name.
   * Merges the metrics and reorganizes the tree as appropriate.
   *
   * @param parentOffset Identifies the parent of the children to look for duplicates.
   */
  private void eliminateDuplicateChildren(long parentOffset) {

    long child = getFirstChildOffset(parentOffset);
    if (child == 0) {
      return;
    }


    // Maps each id to the first sibling carrying it, and later siblings with that id are merged
    // into that one. The survivor's combined children are deduplicated when the traversal reaches
    // it.
    TLongLongHashMap seen = new TLongLongHashMap(Hashing.longHashingStrategy());
    seen.put(getDrataFenID(child), child);
    long prev = child;
    for (long curr = getSiblingOffset(prev);
         curr != 0;
         curr = getSiblingOffset(curr)) {
      long jpID = getDrataFenID(curr);
      if (seen.containsKey(jpID)) {
        mergeNodes(seen.get(jpID), curr, true, true);
        setSiblingOffset(prev, getSiblingOffset(curr));
        setStateFlags(curr, FLAG_REMOVED);
        // As above, the loop step continues with the node after the removed one.
        curr = prev;
      } else {
        seen.put(jpID, curr);
      }
      prev = curr;
    }
  }

  /**
   * @param target     The 'surviving' node.
   * @param source     The 'old', about-to-be eliminated node.
   * @param mergeCumul Whether the call info and cumulative values are to be merged.
   * @param mergeSelf  Whether the self values are to be merged.
   */
  private void mergeNodes(long target, long source, boolean mergeCumul, boolean mergeSelf) {
    // The target is marked FLAG_MERGED even when no values are merged.
    setStateFlags(target, FLAG_MERGED);
    // Merge the cumulative time and call info
    if (mergeCumul || mergeSelf) {
      // Fields are written sequentially from NUM_CALLS_OFFSET in record order: calls, catches,
      // exception exits, cumulative timers, self timers, cumulative objects, self objects. A part
      // that is not merged must still be skipped with reads so that later fields land at their
      // offsets. Each target value is read before it is overwritten.
      long saved = mSection.getOffset();
      mSection.toOffset(target + NUM_CALLS_OFFSET);
      if (mergeCumul) {
        mSection.putLong(getNumCalls(target) + getNumCalls(source));
        mSection.putLong(getNumCatches(target) + getNumCatches(source));
        mSection.putLong(getNumExceptionExits(target) + getNumExceptionExits(source));
        long[] sourceTimes = new long[mCumulTimes.length];
        long[] targetTimes = new long[mCumulTimes.length];
        getCumulTimes(source, sourceTimes);
        getCumulTimes(target, targetTimes);
        for (int i = 0; i < targetTimes.length; i++) {
          mSection.putLong(targetTimes[i] + sourceTimes[i]);
        }
      } else {
        mSection.getLong();
        mSection.getLong();
        mSection.getLong();
        for (int i = 0; i < mCumulTimes.length; i++) {
          mSection.getLong(); // just advance
        }
      }
      if (mergeSelf) {
        long[] sourceTimes = new long[mSelfTimes.length];
        long[] targetTimes = new long[mSelfTimes.length];
        getSelfTimes(source, sourceTimes);
        getSelfTimes(target, targetTimes);
        for (int i = 0; i < targetTimes.length; i++) {
          mSection.putLong(targetTimes[i] + sourceTimes[i]);
        }
      } else {
        for (int i = 0; i < mCumulTimes.length; i++) {
          mSection.getLong(); // just advance
        }
      }
      if (mHasObjects && mergeCumul) {
        mSection.putLong(getCumulObjs(target) + getCumulObjs(source));
      } else {
        mSection.getLong();
      }
      if (mHasObjects && mergeSelf) {
        mSection.putLong(getSelfObjs(target) + getSelfObjs(source));
      }
      mSection.toOffset(saved);
    }

    // The source's children are appended after the target's children and reparented. The source
    // keeps its own links, so the caller must unlink it and mark it removed.
    long firstChildOfSource = getFirstChildOffset(source);
    if (firstChildOfSource == 0) {
      return;
    }
    long lastChildOfTarget = getFirstChildOffset(target);
    if (lastChildOfTarget == 0) {
      setChildOffset(target, firstChildOfSource);
      while (firstChildOfSource != 0) {
        setParentOffset(firstChildOfSource, target);
        firstChildOfSource = getSiblingOffset(firstChildOfSource);
      }
      return;
    }

    // Put the source's children as the last children of the target.
    long next = 0;
    while ((next = getSiblingOffset(lastChildOfTarget)) != 0) {
      lastChildOfTarget = next;
    }
    setSiblingOffset(lastChildOfTarget, firstChildOfSource);
    while (firstChildOfSource != 0) {
      setParentOffset(firstChildOfSource, target);
      firstChildOfSource = getSiblingOffset(firstChildOfSource);
    }
  }

  /**
   * Collapse recursion by converting the method into a recursive node.  This node
   * will capture the cumulative timing information associated with the method.  The
   * recursion node will be the sole child.
   */
  public void collapseRecursion() {
    RecursionHandler recursionHandler = new RecursionHandler();
    recursionHandler.collapseRecursion(getRootOffset());
  }

  // Pruning interface
  private void setConsoleFlags(long nodeOffset, byte flags) {
    assert (validOffset(nodeOffset));
    mSection.putByte((nodeOffset + STATE_FLAGS_OFFSET), flags);
  }

  private void setDirty(long nodeOffset, boolean value) {
    assert (validOffset(nodeOffset));
    if (value) {
      setStateFlags(nodeOffset, FLAG_DIRTY);
    } else {
      clearStateFlags(nodeOffset, FLAG_DIRTY);
    }
  }

  private void setPruned(long nodeOffset, boolean value) {
    assert (validOffset(nodeOffset));
    if (value) {
      setStateFlags(nodeOffset, FLAG_PRUNED);
    } else {
      clearStateFlags(nodeOffset, FLAG_PRUNED);
    }
  }

  private void setStateFlags(long nodeOffset, byte flags) {
    assert (validOffset(nodeOffset));
    // ORs into the existing flags, because setConsoleFlags overwrites the whole byte.
    flags |= getStateFlags(nodeOffset);
    setConsoleFlags(nodeOffset, flags);
  }

  private void clearStateFlags(long nodeOffset, byte flags) {
    assert (validOffset(nodeOffset));
    flags = (byte) (getStateFlags(nodeOffset) & ~flags);
    setConsoleFlags(nodeOffset, flags);
  }

  private void setDrataFenID(long nodeOffset, long newID) {
    assert (validOffset(nodeOffset));
    mSection.putU4(nodeOffset + JPROBEID_OFFSET, newID);
  }

  private void setParentOffset(long nodeOffset, long newParentOffset) {
    assert (validOffset(nodeOffset));
    mSection.putU4(nodeOffset + PARENT_OFFSET, newParentOffset);
  }

  private void setChildOffset(long nodeOffset, long newChildOffset) {
    assert (validOffset(nodeOffset));
    mSection.putU4(nodeOffset + FIRST_CHILD_OFFSET, newChildOffset);
  }

  private void setSiblingOffset(long nodeOffset, long newSiblingOffset) {
    assert (validOffset(nodeOffset));
    mSection.putU4(nodeOffset + SIBLING_OFFSET, newSiblingOffset);
  }

  private void setFlags(long nodeOffset, byte newFlag) {
    assert (validOffset(nodeOffset));
    mSection.putByte(nodeOffset + FLAGS_OFFSET, newFlag);
  }

  // Modification

  /**
   * Update the call tree in such a way that threads are removed.
   * Removing threads means reducing the cumulative values of the root
   * node by the self values of the thread nodes and making the threads'
   * children direct children of the root node.
   */
  public void removeThreads() {
    long root = getRootOffset();
    assert (getNodeType(root) == ROOT_NODE);
    long thread = getFirstChildOffset(root);
    // Assumes the root's first child is a thread.
    assert (getNodeType(thread) == THREAD_NODE);

    // access the root node and modify it.
    setDirty(root, true);
    // The root's child list is rebuilt from the threads' children. The thread nodes are unlinked
    // but not marked removed.
    setChildOffset(root, 0);

    // init an array of cumulative timers so we can add/subtract time
    // from the root node's cumul fields without having to keep referring to it.
    long[] rootCumulTimes = new long[mCumulTimes.length];
    long rootCumulObjs = 0;
    if (mHasObjects) {
      rootCumulObjs = getCumulObjs(root);
    }
    getCumulTimes(root, rootCumulTimes);
    long[] selfThreadTimes = new long[mSelfTimes.length];
    while (thread != 0) {
      getSelfTimes(thread, selfThreadTimes);
      for (int i = 0; i < selfThreadTimes.length; i++) {
        // The root's cumulative values lose each thread's self value. For example, root 100 with
        // thread self values 5 and 3 becomes 92.
        rootCumulTimes[i] -= selfThreadTimes[i];
      }

      if (mHasObjects) {
        long selfObjs = getSelfObjs(thread);
        rootCumulObjs -= selfObjs;
      }

      // Add the thread's subtree to the root node's subtree as
      // siblings.  The thread's cumulative self time and objects are eliminated.
      long child = getFirstChildOffset(thread);
      if (child != 0) {
        setDirty(child, true);
        setParentOffset(child, root);
        long sibling = child;
        while (getSiblingOffset(sibling) != 0) {
          sibling = getSiblingOffset(sibling);
          setDirty(sibling, true);
          setParentOffset(sibling, root);
        }
        // put this list before the parent's children.
        long firstRootChild = getFirstChildOffset(root);
        // Each thread's children go in front of the list built so far, so the last thread's
        // children come first. The first block ends with sibling 0 because the root's list was
        // emptied above.
        setChildOffset(root, child);
        // keep the current sibling, assign it to the end of the list.
        setDirty(sibling, true);
        setSiblingOffset(sibling, firstRootChild);
      }
      setDirty(thread, true);
      thread = getSiblingOffset(thread);
    }
    // write the new cumulative timer values into the root node.
    setCumulTimes(root, rootCumulTimes);
    if (mHasObjects) {
      setCumulObjs(root, rootCumulObjs);
    }
  }

  /**
   * Maintains an isolated tree.
   *
   * @param nodeOffsets an array of isolate points.
   */
  public void setStartPoints(long[] nodeOffsets) throws SectionException {
    nodeOffsets = removeNodesThatMessUpPruneIsolate(nodeOffsets);
    TLongHashSet nodesToKeep = new TLongHashSet(nodeOffsets, Hashing.longHashingStrategy());
    // Nodes to prune is a union of any siblings that are not on the way
    // to the other start points.
    TLongHashSet nodesToPrune = new TLongHashSet();
    // A few variables for re-calculating cumulative metrics
    long[] extraTimes = new long[mCumulTimes.length];
    long[] tempTimes = new long[mCumulTimes.length];
    long extraObjs = 0;
    for (int i = 0; i < nodeOffsets.length; i++) {
      long current = nodeOffsets[i];
      int type = getNodeType(current);
      // Keep any root nodes (in case the user traces all threads).
      if (type == THREAD_NODE || type == ROOT_NODE) {
        nodesToKeep.add(current);
        continue;
      }
      // The call tree may have multiple branches leading to this node.  We need
      // to save this node and re-parent it directly below the nearest thread
      // or root node.
      //
      // Read up the parent chain until we have found either a thread
      // or the root node.
      long parent = current;
      int parentType = type;
      do {
        parent = getParentOffset(parent);
        parentType = getNodeType(parent);
      } while (parentType != THREAD_NODE && parentType != ROOT_NODE);
      // save the node at the end of the parent chain.
      nodesToKeep.add(parent);
      // detach the node from its current parent.
      pruneOffsets(new long[]{current});
      // The node itself stays in the tree.
      setPruned(current, false);
      // pruneOffsets removed the node's cumulative values from every ancestor and cleared its
      // parent link. The node is now relinked as the first child of the thread or root found
      // above, and its values are added back from there upward. As a result, only the ancestors in
      // between lose them: with thread 100, A 60 and start node 20, A becomes 40 and the thread
      // stays 100.
      setStateFlags(current, FLAG_START_NODE);
      // prepend the node to the parent's call chain.
      setSiblingOffset(current, getFirstChildOffset(parent));
      setChildOffset(parent, current);
      setParentOffset(current, parent);
      getCumulTimes(current, extraTimes);
      if (mHasObjects) {
        extraObjs = getCumulObjs(current);
      }
      while (parent != 0) {
        getCumulTimes(parent, tempTimes);
        for (int j = 0; j < tempTimes.length; j++) {
          tempTimes[j] += extraTimes[j];
        }
        setCumulTimes(parent, tempTimes);
        if (mHasObjects) {
          setCumulObjs(parent, extraObjs + getCumulObjs(parent));
        }
        parent = getParentOffset(parent);
      }

      // At this point, the current hierarchy up to the root and down below the node
      // is clean.  Stale siblings are pointed to by any siblings
      long sibling = getSiblingOffset(current);
      // Siblings under the new parent that are not kept are collected here and pruned at the end,
      // after all start points have been moved.
      while (sibling != 0) {
        // If the sibling is not a node we want to keep, prune it.
        if (!nodesToKeep.contains(sibling)) {
          nodesToPrune.add(sibling);
        }
        sibling = getSiblingOffset(sibling);
      }
    }
    long root = getRootOffset();
    // When the root is not kept, its children that lead to no start point are pruned as well.
    if (!nodesToKeep.contains(root)) {
      // prune any bad root nodes.
      long child = getFirstChildOffset(root);
      while (child != 0) {
        if (!nodesToKeep.contains(child)) {
          nodesToPrune.add(child);
        }
        child = getSiblingOffset(child);
      }
    }
    setDirty(root, true);
    // An exception here will be a programming error.
    pruneOffsets(nodesToPrune.toArray());
  }

  /**
   * Implements a minimal feature set of TreeModel's prune method - removing
   * any nodes provided in a list. This method does no safety checking.  It assumes
   * that any checking has already been done by the caller.
   *
   * @param nodeOffsets Array of offsets to prune from the tree.  Does not check
   *                    for duplicates.
   */
  private void pruneOffsets(long[] nodeOffsets) throws SectionException {
    for (int i = 0; i < nodeOffsets.length; i++) {
      long nodeOffset = nodeOffsets[i];
      // Entries should be distinct and not descendants of one another; prune and setStartPoints
      // filter them first. An already pruned entry or a 0 entry returns from the method, so the
      // entries after it are not processed.
      assert (validOffset(nodeOffset));
      // These may be null values after a previous mergeDuplateChildren
      // operation.  Don't error out but instead just return as this
      // section may be a grandchild.
      if (isPruned(nodeOffset)) {
        assert (false); // the caller messed up somehow, most likely. Tell the developer so they know...
        return;
      }
      if (nodeOffset == 0) {
        return;
      }
      if (nodeOffset == getRootOffset()) {
        throw new SectionException("Unable to remove root node (" + nodeOffset + ") from call tree.");
      }
      setDirty(nodeOffset, true);
      setPruned(nodeOffset, true);
      // Subtract our 'live' times from the parent nodes until we have deducted all or found the root.
      long[] toSubtract = new long[mSelfTimes.length];
      long[] from = new long[mSelfTimes.length];
      // The node's cumulative values are subtracted from each ancestor up to the root. A negative
      // result throws, leaving the ancestors below it already updated.
      getCumulTimes(nodeOffset, toSubtract);
      long objs = (mHasObjects) ? getCumulObjs(nodeOffset) : 0;

      long parent = getParentOffset(nodeOffset);
      while (parent != 0) {
        getCumulTimes(parent, from);
        for (int j = 0; j < from.length; j++) {
          from[j] -= toSubtract[j];
          // Do a sanity check on time values to make sure they're not negative.
          if (from[j] < 0) {
            throw new SectionException("negative times not permitted.");
          }
        }
        // If this parent is pruned, someone messed up the data structures pretty bad.
        // There's no way the prune() caller should be allowed to try to prune
        // the root node, because one of its children is an ancestor of the node being pruned
        // (this would make the model contain cycles).
        if (isPruned(parent)) {
          throw new SectionException("Invalid state - already pruned node " + parent);
        }
        setDirty(parent, true);
        setCumulTimes(parent, from);
        if (mHasObjects) {
          long scratchObjs = getCumulObjs(parent);
          scratchObjs -= objs;
          if (scratchObjs < 0) {
            throw new SectionException("Negative object counts not permitted.");
          }
          setCumulObjs(parent, scratchObjs);
        }
        parent = getParentOffset(parent);
      }
      // Unlinks the node from its parent's child list, which must contain it.
      parent = getParentOffset(nodeOffset);
      long child = getFirstChildOffset(parent);
      if (child == nodeOffset) {
        setDirty(parent, true);
        setChildOffset(parent, getSiblingOffset(nodeOffset));
      } else {
        long prev = child;
        while (child != nodeOffset) {
          prev = child;
          child = getSiblingOffset(child);
        }
        setDirty(prev, true);
        setSiblingOffset(prev, getSiblingOffset(nodeOffset));
      }
      // isolate the node so we don't wrongly try to use it.
      setParentOffset(nodeOffset, 0);
    }
    // validSiblings walks every record from the first one. With assertions enabled, the section
    // position ends past the last record.
    assert (validSiblings());
  }

  public void prune(long[] nodeOffsets) throws SectionException {
    nodeOffsets = removeNodesThatMessUpPruneIsolate(nodeOffsets);
    pruneOffsets(nodeOffsets);
  }

  private long[] removeNodesThatMessUpPruneIsolate(long[] nodeOffsets) {
    // Drop any nodes that are descendants of other specified nodes.
    TLongHashSet nodes = new TLongHashSet(nodeOffsets, Hashing.longHashingStrategy());
    // Drops any offset that has an ancestor also in the list, and any whose parent chain does not
    // end at the root, such as a node already detached by pruning. For example, {A, B} with B a
    // grandchild of A gives {A}. Duplicates collapse, and the result follows hash-set order, not
    // input order.
    for (int i = 0; i < nodeOffsets.length; i++) {
      long parent = getParentOffset(nodeOffsets[i]);
      long prev = nodeOffsets[i];
      while (parent != 0) {
        if (nodes.contains(parent)) {
          nodes.remove(nodeOffsets[i]);
          break;
        }
        prev = parent;
        parent = getParentOffset(parent);
      }
      // We also have to make sure that every node either got removed above,
      // or else is connected to the root node.
      if (prev != getRootOffset()) {
        nodes.remove(nodeOffsets[i]);
      }
    }
    // make an array of the valid items so we make only 1 call to prune.
    return nodes.toArray();
  }

  // Getters
  public long getEncapsulationDetailRequested() {
    return mEncDetailRequested;
  }

  public long getEncapsulationDetailMinimum() {
    return mEncDetailMinimum;
  }

  public long getRecordOffset() {
    return mRecordOffset;
  }

  public long getDrataFenID(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getU4(nodeOffset + JPROBEID_OFFSET);
  }

  /**
   * This getter does not assert the offset validity because
   * it may be the caller's way of determining if there is
   * a node at that particular offset or not.
   *
   * @param nodeOffset
   * @return ScratchCCT_1#METHOD_NODE, etc. Node types
   */
  public int getNodeType(long nodeOffset) {
    return mSection.getByte(nodeOffset + FLAGS_OFFSET);
  }

  public boolean isPruned(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return (getStateFlags(nodeOffset) & FLAG_PRUNED) != 0;
  }

  public boolean isStartNode(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return (getStateFlags(nodeOffset) & FLAG_START_NODE) != 0;
  }

  boolean isDirty(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return (getStateFlags(nodeOffset) & FLAG_DIRTY) != 0;
  }

  public long getParentOffset(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getU4(nodeOffset + PARENT_OFFSET);
  }

  public long getFirstChildOffset(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getU4(nodeOffset + FIRST_CHILD_OFFSET);
  }

  /**
   * @param nodeOffset identifies the node to query for its sibling offset.
   * @return offset of sibling or 0 if there is no sibling.
   */
  public long getSiblingOffset(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getU4(nodeOffset + SIBLING_OFFSET);
  }

  public long getNumCalls(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getLong(nodeOffset + NUM_CALLS_OFFSET);
  }

  public long getNumCatches(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getLong(nodeOffset + NUM_CATCHES_OFFSET);
  }

  public long getNumExceptionExits(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getLong(nodeOffset + NUM_EXCEPTIONEXITS_OFFSET);
  }

  public long getCumulObjs(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getLong(nodeOffset + mCumulObjsOffset);
  }

  public long getSelfObjs(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getLong(nodeOffset + mSelfObjsOffset);
  }

  public long getRootOffset() {
    initRoot();
    return mRoot;
  }

  /**
   * The caller can re-use the array if the caller passes the same
   * array in over and over again.  The array must have one entry per timer.
   *
   * @param nodeOffset The start node in the file.
   * @param dest       An array of longs to store values in.
   */
  public void getCumulTimes(long nodeOffset, long[] dest) {
    assert (validOffset(nodeOffset));
    assert(dest.length == mSelfTimes.length);
    long current = mSection.getOffset();
    mSection.toOffset(nodeOffset + TIMER_OFFSETS);
    for (int i = 0; i < dest.length; i++) {
      dest[i] = mSection.getLong();
    }
    mSection.toOffset(current);
  }

  public void getSelfTimes(long nodeOffset, long[] dest) {
    assert (validOffset(nodeOffset));
    assert(dest.length == mSelfTimes.length);
    long current = mSection.getOffset();
    mSection.toOffset(nodeOffset + mSelfTimersOffset);
    for (int i = 0; i < dest.length; i++) {
      dest[i] = mSection.getLong();
    }
    mSection.toOffset(current);
  }

  private byte getStateFlags(long nodeOffset) {
    assert (validOffset(nodeOffset));
    return mSection.getByte((nodeOffset + STATE_FLAGS_OFFSET));
  }

  // Iteration state
  @Override
  public long getRecordCount() {
    return mNumRecords;
  }

  @Override
  public void toFirstRecord() {
    mSection.toOffset(FIRST_RECORD_OFFSET);
  }

  @Override
  public boolean hasNextRecord() {
    // Iteration runs to the section end, so the section must end exactly after the last record.
    // Removed records are still returned; callers check isRemoved.
    return mSection.remaining() > 0;
  }

  @Override
  public void nextRecord() {
    // Fields are read in record layout order. writeRecord, mergeNodes and getRecordSize use the
    // same order and must change along with this.
    mRecordOffset = mSection.getOffset();
    mNodeType = mSection.getByte();
    mConsoleFlags = mSection.getByte();
    mDrataFenID = mSection.getU4();
    mParentOffset = mSection.getU4();
    mFirstChildOffset = mSection.getU4();
    mSiblingOffset = mSection.getU4();
    mNumCalls = mSection.getLong();
    mNumCatches = mSection.getLong();
    mNumExceptionExits = mSection.getLong();
    for (int i = 0; i < mCumulTimes.length; i++) {
      mCumulTimes[i] = mSection.getLong();
    }
    for (int i = 0; i < mSelfTimes.length; i++) {
      mSelfTimes[i] = mSection.getLong();
    }
    if (mHasObjects) {
      mCumulObjs = mSection.getLong();
      mSelfObjs = mSection.getLong();
    }
  }

  public boolean isRemoved() {
    // Reflects the record last read by nextRecord.
    return (mConsoleFlags & FLAG_REMOVED) != 0;
  }

  //Debugging
  private boolean validChildRelationships() {
    toFirstRecord();
    while (hasNextRecord()) {
      nextRecord();
      long parent = mRecordOffset;
      // Recursive nodes are skipped because their child link points to an ancestor.
      if(mNodeType == RECURSIVE_NODE) {
        continue;
      }
      for (long child = mFirstChildOffset;
           child != 0; child = getSiblingOffset(child)) {
        long foundParent = getParentOffset(child);
        assert (foundParent == parent);
      }
    }
    return true;
  }

  private boolean validSiblings() {
    toFirstRecord();
    TLongHashSet siblings = new TLongHashSet(Hashing.longHashingStrategy());
    while (hasNextRecord()) {
      nextRecord();
      siblings.clear();
      long sibling = mSiblingOffset;
      while (sibling != 0) {
        assert(!siblings.contains(sibling));
        siblings.add(sibling);
        sibling = getSiblingOffset(sibling);
      }
    }
    return true;
  }

  private boolean validOffset(long offset) {
    // 0 is accepted because links use 0 for "none". Any other offset must be below the section
    // size and on a record boundary; with 106-byte records that is 24, 130, 236 and so on.
    return (offset < mSection.size()) &&
    (offset == 0 || ((offset - FIRST_RECORD_OFFSET) % mRecordSize) == 0);
  }

  @Override
  public void dumpPreamble(PrintStream out) {
    // Runs the consistency checks instead of printing. They only report failures with assertions
    // enabled, and they leave the section position at the end.
    validSiblings();
    validChildRelationships();
  }

  @Override
  public void dumpRecord(PrintStream out) {
    out.println("Offset: " + hexString(mRecordOffset));
    String flags;
    if (mNodeType == METHOD_NODE) {
      flags = "method";
    } else if (mNodeType == RECURSIVE_NODE) {
      flags = "recursive";
    } else if (mNodeType == ROOT_NODE) {
      flags = "root";
    } else if (mNodeType == THREAD_NODE) {
      flags = "thread";
    } else if (mNodeType == GROUPED_NODE) {
      flags = "grouped";
    } else {
      flags = "unknown";
    }
    out.println("Flags: " + hexString(mNodeType) + " (" + flags + ")");
    out.println("Console flags: " + hexString(mConsoleFlags));
    out.println("DrataFenID: " + hexString(mDrataFenID) + "/" + mDrataFenID);
    out.println("Parent offset: " + hexString(mParentOffset));
    out.println("First child offset: " + hexString(mFirstChildOffset));
    out.println("Sibling offset: " + hexString(mSiblingOffset));
    out.println("Num calls: " + mNumCalls);
    out.println("Num catches: " + mNumCatches);
    out.println("Num exits by exception: " + mNumExceptionExits);
    out.println("Timers:");
    for (int i = 0; i < mCumulTimes.length; i++) {
      out.println("\tcumul[" + i + "]: " + mCumulTimes[i]);
    }
    for (int i = 0; i < mSelfTimes.length; i++) {
      out.println("\tself[" + i + "]: " + mSelfTimes[i]);
    }
    if (mHasObjects) {
      out.println("Cumul objects: " + mCumulObjs);
      out.println("Self objects: " + mSelfObjs);
    }
    assert (validOffset(mRecordOffset));
    assert (validOffset(mParentOffset));
    assert (validOffset(mFirstChildOffset));
    assert (validOffset(mSiblingOffset));
  }

  // other stuff

  /**
   * Size in bytes of one record for the factory's timer and object tracking settings.
   */
  static int getRecordSize(SectionFactory sf) throws SectionException {
    TimerData_1 timerData = (TimerData_1) sf.getSection(TimerData_1.class);
    int numTimers = (int) timerData.getRecordCount();
    int totalTimers = numTimers * 2;
    // The fixed part ends after the exception exits, at 42 bytes. Each timer adds a cumulative
    // long and a self long, and object tracking adds two more longs. For example, 3 timers with
    // objects gives 42 + 48 + 16 = 106 bytes.
    int recordSize = NUM_EXCEPTIONEXITS_OFFSET + 8;
    recordSize += (totalTimers * 8);
    if (sf.hasObjectTracking()) {
      recordSize += 16;
    }
    return recordSize;
  }

  // optimization
  void setNormalMethodIDs(TLongLongHashMap normalMethods) {
    // Keys are normal method ids, and values are the id given to their grouped encapsulated
    // children. This must be set before groupEncapsulated or hideEncapsulated.
    mNormalMethods = normalMethods;
  }

  /**
   * For a recussive sequence of method jprobeids, collapse down to just the first occurance
   * of the method id followed by a recursive node.
   */
  private class RecursionHandler {
    /**
     * frameStack is the effective parent chain of the collapsed tree. A recursive call pushes its
     * earlier frame instead of itself.
     */
    private TLongArrayList frameStack;

    private TLongIntHashMap recentlyVisitedMethods;

    private long root;

    // Scratch
    long[] mIDCumulTimes = new long[mCumulTimes.length];

    long[] mIDSelfTimes = new long[mSelfTimes.length];

    long[] mCurrCumulTimes = new long[mCumulTimes.length];

    long[] mCurrSelfTimes = new long[mSelfTimes.length];

    long[] mParentTimes = new long[mCumulTimes.length];

    long[] cumulTimes = new long[mCumulTimes.length];

    public RecursionHandler() {
      recentlyVisitedMethods = new TLongIntHashMap(Hashing.longHashingStrategy());
    }

    public void collapseRecursion(long nodeOffset) {
      long branchMarker = 0;
      // A traversal stack that contains the nodes of interest
      TLongArrayList toEnter = new TLongArrayList();
      // parallel stack of toEnter to know the natural order of the sibling pointers.
      TLongArrayList toExit = new TLongArrayList();
      frameStack = new TLongArrayList();
      recentlyVisitedMethods.clear();

      root = nodeOffset;
      nodeOffset = getFirstChildOffset(root);
      doEnterRoot(root);
      // start organizing the tree
      addToEnter(nodeOffset, toEnter, toExit, 0);
      long[] selfTimes = new long[mCumulTimes.length];
      while (toEnter.size() > 0) {
        nodeOffset = toEnter.remove(toEnter.size() - 1);
        toExit.add(nodeOffset);
        long selfObjs = 0;
        getSelfTimes(nodeOffset, selfTimes);
        if (mHasObjects) {
          selfObjs = getSelfObjs(nodeOffset);
        }
        // The first-child link is read before doEnter because doEnter can turn this node into a
        // recursive node and overwrite its child link with an ancestor. The saved link still
        // reaches the original children, which are then entered under the earlier frame.
        long child = getFirstChildOffset(nodeOffset);
        doEnter(nodeOffset, selfTimes, selfObjs);
        // A leaf is a node with no children, or whose first child was already moved. toEnter pops
        // the most recently pushed sibling first, so siblings are entered in reverse list order.
        if (child == 0 || (getStateFlags(child) & FLAG_MOVED) != 0) {
          while (toExit.size() > 0) {
            nodeOffset = toExit.remove(toExit.size() - 1);
            if (nodeOffset == branchMarker) {
              break;
            }
            doExit(nodeOffset, selfTimes, selfObjs);
          }
        } else {
          addToEnter(child, toEnter, toExit, branchMarker);
        }
      }
      doExitRoot(root);
    } // collapseRecursion

    private void doEnter(long id, long[] selfTimes, long selfObjs) {
      // get the cumulative time and objects from the id.
      getCumulTimes(id, cumulTimes);
      long cumulObjs = 0;
      if (mHasObjects) {
        cumulObjs = getCumulObjs(id);
      }
      // Trove's increment returns false when the key is absent, so a first visit stores 1. The map
      // counts how often each method id is on the current path.
      if (!recentlyVisitedMethods.increment(getDrataFenID(id))) {
        recentlyVisitedMethods.put(getDrataFenID(id), 1);
      }
      long recursiveParent = findRecursiveParent(id);
      // the recursive parent is either the same node, or else it is another
      // node with the same DrataFenID in the current stack by definition of the
      // findRecursiveParent() method.
      assert (recursiveParent == 0 || getRecentDrataFenID(recursiveParent) == getRecentDrataFenID(id));
      // Look at the parent node, not being concerned if it is an end node. (?)
      long parent = frameStack.getQuick(frameStack.size() - 1);
      assert (getNodeType(parent) != RECURSIVE_NODE);
      long curr = getMatchingChild(id, recursiveParent);
      assert (getRecentDrataFenID(curr) == getRecentDrataFenID(id));
      // curr is the recursive node.
      if (recursiveParent != 0) {
        // remove the self time from the id since this is a recursive id
        for (int i = 0; i < cumulTimes.length; i++) {
          // For a recursive call, the time spent in its children (cumul minus self) leaves this
          // path, because those children are folded under the earlier frame. Only the self part
          // goes into the recursive node. For example, with cumul 50 and self 10, the recursive
          // node gains 10 and each ancestor between here and the recursive parent loses 40.
          cumulTimes[i] -= selfTimes[i];
        }
        if (mHasObjects) {
          cumulObjs -= selfObjs;
        }
        // add the id's self times to the current recursive node.
        getCumulTimes(curr, mCurrCumulTimes);
        for (int i = 0; i < mCurrCumulTimes.length; i++) {
          mCurrCumulTimes[i] += selfTimes[i];
        }
        setCumulTimes(curr, mCurrCumulTimes);
        // The recursive node's cumulative values start at zero (see getMatchingChild) and only
        // ever receive self values, so self is kept equal to cumulative.
        setSelfTimes(curr, mCurrCumulTimes);
        if (mHasObjects) {
          long objCount = getCumulObjs(curr) + selfObjs;
          setCumulObjs(curr, objCount);
          setSelfObjs(curr, objCount);
        }
        // The recursive parent and the nodes above it keep their totals, since the moved children
        // end up below the recursive parent again.
        while (parent != 0 && parent != recursiveParent) {
          getCumulTimes(parent, mParentTimes);
          for (int i = 0; i < mParentTimes.length; i++) {
            mParentTimes[i] -= cumulTimes[i];
          }
          setCumulTimes(parent, mParentTimes);
          if (mHasObjects) {
            long parentObjs = getCumulObjs(parent);
            setCumulObjs(parent, parentObjs - cumulObjs);
          }
          parent = getParentOffset(parent);
        }
      } else if (id != curr) {
        // ID and the current node are the same method.  They are locally non-recursive.
        // However, if both an ancestor and a sibling of this node match this node's
        // DrataFen id, then both the ancestor and the sibling will map into the existing node.
        // They should all be treated as a set.
        getCumulTimes(id, mIDCumulTimes);
        getSelfTimes(id, mIDSelfTimes);
        getCumulTimes(curr, mCurrCumulTimes);
        getSelfTimes(curr, mCurrSelfTimes);
        for (int i = 0; i < mCurrCumulTimes.length; i++) {
          mCurrCumulTimes[i] += mIDCumulTimes[i];
          mCurrSelfTimes[i] += mIDSelfTimes[i];
        }
        setCumulTimes(curr, mCurrCumulTimes);
        setSelfTimes(curr, mCurrSelfTimes);
        if (mHasObjects) {
          long idCumulObjs = getCumulObjs(id);
          long idSelfObjs = getSelfObjs(id);
          long currCumulObjs = getCumulObjs(curr);
          long currSelfObjs = getSelfObjs(curr);
          setCumulObjs(curr, currCumulObjs + idCumulObjs);
          setSelfObjs(curr, currSelfObjs + idSelfObjs);
        }
      }
      if (id != curr) {
        // Sum the calls.  If the 'id' is distinct from the 'curr', then we have to consolidate
        // call info.
        long idCalls = getNumCalls(id);
        long currCalls = getNumCalls(curr);
        setNumCalls(curr, currCalls + idCalls);
        // cumulative and self times copied above.
      }
      if (recursiveParent != 0) {
        // Pushing the recursive parent rather than the recursive node makes the children of this
        // call attach under the earlier frame, which is what collapses the recursion.
        frameStack.add(recursiveParent);
      } else {
        frameStack.add(curr);
      }
    }

    private void doExit(long id, long[] selfTimes, long selfObjs) {
      // Pops the frame pushed by the matching doEnter. The id's path count drops, and the id
      // leaves the map when the count reaches 0.
      long removed = frameStack.remove(frameStack.size() - 1);
      assert (getRecentDrataFenID(id) == getRecentDrataFenID(removed));
      // This could be a recursive parent or it could be any other node.
      // flush from the recently visited methods stack
      long methodID = getRecentDrataFenID(id);
      int count = recentlyVisitedMethods.get(methodID);
      if (--count == 0) {
        recentlyVisitedMethods.remove(methodID);
      } else {
        recentlyVisitedMethods.put(methodID, count);
      }
    }

    private void doEnterRoot(long id) {
      frameStack.add(id);
    }

    private void doExitRoot(long id) {
      frameStack.remove(frameStack.size() - 1);
    }

    private void addToEnter(long child, TLongArrayList toEnter, TLongArrayList toExit, long branchMarker) {
      // When adding sibling nodes, stop if the node has been moved.
      while (child != 0 && (getStateFlags(child) & FLAG_MOVED) == 0) {
        toEnter.add(child);
        child = getSiblingOffset(child);
        toExit.add(branchMarker);
      }
      // toExit gets one 0 marker per sibling and the last one is dropped, so n siblings leave n-1
      // markers. At a leaf, nodes are exited back to the nearest marker, which means a sibling is
      // still pending. After the last sibling, the exits continue into the parent. 0 works as the
      // marker because no record starts at offset 0.
      if (toExit.size() > 0 && toExit.getQuick(toExit.size() - 1) == branchMarker) {
        toExit.remove(toExit.size() - 1);
      }
    }

    private void orphan(long id) {
      long oldParent = getParentOffset(id);
      // A recursive parent's child link is the upward link, so there is no child list to edit.
      if (getNodeType(oldParent) != RECURSIVE_NODE) {
        // adjust the old parent's children
        long childOfOldParent = getFirstChildOffset(oldParent);
        assert (childOfOldParent != 0);
        if (childOfOldParent == id) {
          childOfOldParent = getSiblingOffset(childOfOldParent);
          setChildOffset(oldParent, childOfOldParent);
        } else {
          long prev = childOfOldParent;
          childOfOldParent = getSiblingOffset(childOfOldParent);
          while (childOfOldParent != id) {
            prev = childOfOldParent;
            childOfOldParent = getSiblingOffset(childOfOldParent);
            assert (childOfOldParent != 0);
          }
          childOfOldParent = getSiblingOffset(childOfOldParent);
          setSiblingOffset(prev, childOfOldParent);
          setSiblingOffset(id, 0);
        }
      }
    }

    private void reparent(long newParent, long id) {
      // A node already under newParent is not marked as moved.
      if (getParentOffset(id) == newParent) {
        return;
      }
      // The mark is set before any unlinking. It keeps the traversal from entering this node a
      // second time through its new parent's list.
      setStateFlags(id, FLAG_MOVED); // mark this node invalid as it has been moved now
      orphan(id);
      long child = getFirstChildOffset(newParent);
      if (child == 0) {
        setChildOffset(newParent, id);
      } else {
        long next = 0;
        while ((next = getSiblingOffset(child)) != 0) {
          child = next;
        }
        setSiblingOffset(child, id);
      }
      setSiblingOffset(id, 0);
      setParentOffset(id, newParent);
    }

    private long getMatchingChild(long id, long recursiveParent) {
      if (frameStack.size() == 0) {
        return 0;
      }
      long method = getRecentDrataFenID(id);

      long parentID = frameStack.getQuick(frameStack.size() - 1);
      assert (getNodeType(parentID) != RECURSIVE_NODE);

      // With a recursive parent, only an existing RECURSIVE_NODE child with the same id is reused.
      // A plain call of the same method under this parent is not taken as the recursion marker.
      long child = findChildOffset(parentID, method, (recursiveParent != 0));
      if (child != 0) {
        if (child != id) {
          // The node is folded into the existing child: it is marked removed and unlinked, and
          // doEnter adds its values and calls to that child.
          setStateFlags(id, FLAG_REMOVED); // mark this node as useless as it is an orphan
          orphan(id);
        }
        return child;
      } else {
        reparent(parentID, id);
        if (recursiveParent != 0) {
          setFlags(id, RECURSIVE_NODE);
          // A newly made recursive node starts with zero cumulative values.
          setCumulTimes(id, new long[mCumulTimes.length]);
          if (mHasObjects) {
            setCumulObjs(id, 0);
          }
          // A recursive node's child link points up to the earlier frame of the same method, not
          // to any children. validChildRelationships and orphan skip recursive nodes for this
          // reason.
          setChildOffset(id, recursiveParent);
        }
        return id;
      }
    }

    private long findRecursiveParent(long id) {
      if (frameStack.size() == 0) {
        return 0;
      }
      if (getNodeType(id) == GROUPED_NODE) {
        return 0;
      }
      long method = getRecentDrataFenID(id);
      int count = recentlyVisitedMethods.get(getDrataFenID(id));
      // A count of 1 means this is the only occurrence on the path, so there is no earlier frame
      // to fold into.
      if (count <= 1) {
        return 0;
      }
      long parentID = frameStack.getQuick(frameStack.size() - 1);
      assert (getNodeType(parentID) != RECURSIVE_NODE);
      // Climbs real parent links from the effective parent. The result is 0 if no ancestor carries
      // the same id.
      while (parentID != 0 && method != getRecentDrataFenID(parentID)) {
        parentID = getParentOffset(parentID);
        assert (getNodeType(parentID) != RECURSIVE_NODE);
      }
      return parentID;
    }

    private long findChildOffset(long id, long dratafenID, boolean recursive) {
      long childOffset = getFirstChildOffset(id);
      while (childOffset != 0) {
        if (dratafenID == getDrataFenID(childOffset)) {
          // When looking for a recursive match, only a child that is
          // already a recursive node counts.
          if (!recursive || (getNodeType(childOffset) == RECURSIVE_NODE)) {
            break;
          }
        }
        childOffset = getSiblingOffset(childOffset);
      }
      assert (childOffset == 0 || dratafenID == getDrataFenID(childOffset));
      return childOffset;
    }

    private long getRecentDrataFenID(long id) {
      if (id == root) {
        return 0;
      }
      return getDrataFenID(id);
    }
  }   // RecursionHandler class

  /**
   * Given a hash map of (methodID, arrraylist) pairs, find any node in the call tree
   * that has this dratafen ID.  The methodID is keyed to a list to which found nodes
   * are to be added.
   * @param methodIDToOffsetsMap
   */
  public void findNodesForMethodIDs(TLongObjectHashMap<TLongArrayList> methodIDToOffsetsMap) {
    TLongArrayList toVisit = new TLongArrayList();

    // A depth first traversal of every node, checking to see if it maps to any of the method ids.
    long nodeOffset = getRootOffset();
    // Starts from the root and its siblings. Only linked nodes are reached, so removed and pruned
    // records are not reported, and ids without a list in the map are ignored.
    while(nodeOffset != 0) {
      toVisit.add(nodeOffset);
      nodeOffset = getSiblingOffset(nodeOffset);
    }
    while(toVisit.size() > 0) {
      nodeOffset = toVisit.remove(toVisit.size()-1);
      long methodID = getDrataFenID(nodeOffset);
      TLongArrayList nodes = methodIDToOffsetsMap.get(methodID);
      if(nodes != null) {
        nodes.add(nodeOffset);
      }
      // add all children
      for(long child = getFirstChildOffset(nodeOffset); child != 0; child = getSiblingOffset(child)) {
        toVisit.add(child);
      }
    }
  }
}
