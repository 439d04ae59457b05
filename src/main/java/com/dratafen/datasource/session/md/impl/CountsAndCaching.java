/*
 * Builds filtered, per-row views over a heap profile and answers count and byte queries on them.
 * createFilter maps a (set, group) pair to one of four selection kinds. Each kind compiles the
 * class and trace matchers into ID sets in the shared FilteredInstances constructor. It then fills
 * its tables during a single walk of the Groupings data made from its own constructor. The public
 * getters take the returned Selection, cast it back to the kind they need, and read rows by ID.
 * Every selection reads the same four inspectors held by the enclosing instance, so they must be
 * ready before createFilter is called.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.MDSession.ClassMatcher;
import com.dratafen.datasource.session.md.MDSession.Selection;
import com.dratafen.datasource.session.md.MDSession.TraceMatcher;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongObjectHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CountsAndCaching {
    private ClassInspector mClassInspector;
    private Groupings mGroupings;
    private RecordInspector mRecordInspector;
    private TraceInspector mTraceInspector;

    public CountsAndCaching(ClassInspector classInspector, Groupings grouping, RecordInspector recordInspector, TraceInspector traceInspector) {
	mClassInspector = classInspector;
	mGroupings = grouping;
	mRecordInspector = recordInspector;
	mTraceInspector = traceInspector;
    }

    /**
     * Works for every selection kind, but the meaning of a row ID differs: a class ID for the
     * by-class views, a package, class or method ID for CumulUseCaseByAllocation, and a 1-based
     * position for GMInfo.
     */
    public long[] getClassIDs(Selection sel) {
	return ((FilteredInstances) sel).getRowIDs();
    }

    public long[] getMethodIDs(Selection sel, long rowID) {
	return null;
    }

    /**
     * GMInfo keeps its own live total from garbage-monitor rows; every other kind must be a
     * SelectionByClass, or the cast throws ClassCastException.
     */
    public long getTotalLiveCount(Selection sel) {
	if (sel instanceof GMInfo) {
	    return ((GMInfo) sel).getTotalLiveCount();
	} else {
	    return ((SelectionByClass) sel).getTotalCount();
	}
    }

    public long getTotalLiveBytes(Selection sel) {
	return ((SelectionByClass) sel).getTotalBytes();
    }

    public long getTotalDeadCount(Selection sel) {
	return ((GMInfo) sel).getTotalDeadCount();
    }

    public long getTotalFreedMemory(Selection sel) {
	return ((GMInfo) sel).getTotalFreedMemory();
    }

    /**
     * Same dispatch as getTotalLiveCount, but per row; the rowID must come from getClassIDs or
     * getGMIDs on the same selection.
     */
    public long getLiveCount(Selection sel, long rowID) {
	if (sel instanceof GMInfo) {
	    return ((GMInfo) sel).getLiveCount(rowID);
	} else {
	    return ((SelectionByClass) sel).getCount(rowID);
	}
    }

    public long getClassID(Selection sel, long rowID) {
	return ((GMInfo) sel).getClassID(rowID);
    }

    public long[] getTraceIDs(Selection sel, long rowID) {
	return ((GMInfo) sel).getTraceIDs(rowID);
    }

    public long getTraceCount(Selection sel, long rowID, long traceID) {
	return ((GMInfo) sel).getTraceCount(rowID, traceID);
    }

    public long getDeadCount(Selection sel, long rowID) {
	return ((GMInfo) sel).getDeadCount(rowID);
    }

    public long getFreedMemory(Selection sel, long rowID) {
	return ((GMInfo) sel).getFreedMemory(rowID);
    }

    public long getLiveBytes(Selection sel, long rowID) {
	return ((SelectionByClass) sel).getBytes(rowID);
    }

    /**
     * Only a selection made for group 1 with set 2, 5 or 6 supports cumulative values; rowID must
     * be one of its keys, because a missing row makes the CumulData lookup null.
     */
    public long getCumulLiveCount(Selection sel, long rowID) {
	return ((CumulUseCaseByAllocation) sel).getCumulCount(rowID);
    }

    public long getCumulLiveBytes(Selection sel, long rowID) {
	return ((CumulUseCaseByAllocation) sel).getCumulBytes(rowID);
    }

    public long[] getRecordIDs(Selection sel, long rowID) {
	return ((SelectionByClass) sel).getRecordIDs(rowID);
    }

    public long[] getRootRecordIDs() {
	TLongArrayList rootRecordIDs = new TLongArrayList();
	mGroupings.walkWorldByClass(new Groupings.InstanceByClassListener() {
		public boolean wantClass(long classID) {
		    return mClassInspector.isRoot(classID);
		}
		public void classInstances(long classID, long unitBytes,
			long[] recordIds) { }
	    });
	return rootRecordIDs.toNativeArray();
    }

    /**
     * Returns 1, 2, ..., n, where n is the number of distinct (class, allocating method) pairs the
     * walk kept.
     */
    public long[] getGMIDs(Selection sel) {
	return ((GMInfo) sel).getRowIDs();
    }

    /**
     * Any null or catch-all pattern makes the whole result null, which callers read as "no class
     * filter". For example, ["java.*", "*"] yields null, because "*" converts to ".*" and
     * convertToRegex returns null for it.
     */
    private static String[] regexFromClasses(ClassMatcher classMatchers) {
	if (classMatchers == null || classMatchers.size() == 0) {
	    return null;
	}
	String[] rv = new String[classMatchers.size()];
	for (int i = 0; i < classMatchers.size(); i++) {
	    String pattern = classMatchers.getClassPattern(i);
	    if (pattern == null) {
		return null;
	    }
	    rv[i] = convertToRegex(pattern);
	    if (rv[i] == null) {
		return null;
	    }
	}

	return rv;
    }

    /**
     * Same rules as the ClassMatcher overload, but it reads the class half of each trace pattern.
     */
    private static String[] regexFromClasses(TraceMatcher traceMatchers) {
	if (traceMatchers == null || traceMatchers.size() == 0) {
	    return null;
	}
	String[] rv = new String[traceMatchers.size()];
	for (int i = 0; i < traceMatchers.size(); i++) {
	    String pattern = traceMatchers.getClassPattern(i);
	    if (pattern == null) {
		return null;
	    }
	    rv[i] = convertToRegex(pattern);
	    if (rv[i] == null) {
		return null;
	    }
	}
	return rv;
    }

    /**
     * Reads the method half of each trace pattern; a null result means the method part does not
     * restrict anything.
     */
    private static String[] regexFromMethods(TraceMatcher traceMatchers) {
	if (traceMatchers == null || traceMatchers.size() == 0) {
	    return null;
	}
	String[] rv = new String[traceMatchers.size()];
	for (int i = 0; i < traceMatchers.size(); i++) {
	    String pattern = traceMatchers.getMethodPattern(i);
	    if (pattern == null) {
		return null;
	    }
	    rv[i] = convertToRegex(pattern);
	    if (rv[i] == null) {
		return null;
	    }
	}
	return rv;
    }

    /**
     * Turns the wildcard syntax into a regex, returning null for patterns that would match
     * everything. Tracing "java.util.*" gives java\.util\..* with no end anchor. A leading '.'
     * switches to single-segment mode, so ".Foo*" gives Foo[^.]*$, where the star cannot cross a
     * dot and the match is anchored at the end.
     */
    private static String convertToRegex(String pattern) {
	// Checking for the empty string here keeps in[0] below from throwing on an empty pattern.
	if (pattern.equals("*.*") || pattern.equals("")) {
	    return null;
	}
	char[] in = pattern.toCharArray();
	StringBuffer rv = new StringBuffer();
	int startAt = 0;
	String star = ".*";
	String endsWith = "";
	if (in[0] == '.') {
	    startAt = 1;
	    star = "[^.]*";
	    endsWith = "$";
	}
	for (int i = startAt; i < in.length; i++) {
	    switch(in[i]) {
		// Characters with special meaning in regexes (other than *,
		// which has special meaning with respect to the pattern syntax.)
		case '.':
		case '[':
		case ']':
		case '{':
		case '}':
		case '$':
		case '\\':
		    // The escape cases fall through into default on purpose, so the backslash is followed
		    // by the character itself.
		    rv.append('\\');
		default:
		    rv.append(in[i]);
		    break;
		case '*':
		    rv.append(star);
		    break;
	    }
	}
	rv.append(endsWith);
	String s = rv.toString();
	// A pattern that was only "*" (or "." followed by nothing) would match anything, so it is
	// treated like no pattern.
	if (s.equals(".*")) return null;
	return s;
    }

    /**
     * Group 100 and group 110 differ only in whether root classes are kept, and both accept only
     * set 1. Group 1 sends sets 2, 5 and 6 to the cumulative view, set 1 to the plain use-case
     * view, and set 4 to the garbage-monitor view. Any other pair throws a RuntimeException.
     */
    public Selection createFilter(int set, int group, ClassMatcher classMatcher,
	    TraceMatcher traceMatcher) {
	// group 100: world, 110: world including roots, 1: use case
	if (group == 100) {
	    if (set == 1) {
		final boolean includeRoots = false;
		return new AllSelectionByClass(classMatcher, traceMatcher, includeRoots);
	    } else {
		throw new RuntimeException("Set unsupported for world: " + set);
	    }
	} else if (group == 110) {
	    if (set == 1) {
		final boolean includeRoots = true;
		return new AllSelectionByClass(classMatcher, traceMatcher, includeRoots);
	    } else {
		throw new RuntimeException("Set unsupported for world: " + set);
	    }
	} else if (group == 1) {
	    if (set == 6 || set == 2
		    || set == 5) {
		return new CumulUseCaseByAllocation(set, classMatcher, traceMatcher);
	    } else if (set == 1) {
		return new UseCaseSelectionByClass(classMatcher, traceMatcher);
	    } else if (set == 4) {
		return new GMInfo(classMatcher, traceMatcher);
	    }
	    throw new RuntimeException("Set unsupported for use case" + set);
	} else {
	    throw new RuntimeException("Unsupported grouping: " + group);
	}
    }

    /**
     * Base for all selections; all matcher compilation happens in the constructor, so each
     * subclass can call the isInteresting helpers while it walks the data.
     */
    private abstract class FilteredInstances implements Selection {
	protected final int mSetType;
	protected final int mGroup;
	private ClassMatcher mClassIncludes;
	private TraceMatcher mTraceIncludes;
	private TLongHashSet mInterestingClassIDs;
	// We remain agnostic about whether it's a method ID or a trace ID.
	// The selection that uses this values knows.
	private TLongHashSet mInterestingTraceIDs;
	private TLongHashSet mInterestingMethodIDs;

	private FilteredInstances(int setType, int group, ClassMatcher classIncludes,
		TraceMatcher traceIncludes) {
	    mSetType = setType;
	    mGroup = group;
	    mClassIncludes = classIncludes;
	    mTraceIncludes = traceIncludes;
	    // A null regex array leaves mInterestingClassIDs null, and isInterestingClass then accepts
	    // every class.
	    String classRegexes[] = regexFromClasses(mClassIncludes);
	    if (classRegexes == null) {
		mInterestingClassIDs = null;
	    } else {
		mInterestingClassIDs = new TLongHashSet(
			mClassInspector.matchClasses(classRegexes),
			Hashing.longHashingStrategy());
	    }
	    String traceClassRegexes[] = regexFromClasses(mTraceIncludes);
	    String traceMethodRegexes[] = regexFromMethods(mTraceIncludes);
	    // The trace filter stays off when neither half of the trace pattern restricts anything, or
	    // when the profile has no traces. Otherwise the matchMethods, matchClasses or matchTraces
	    // call is chosen by which halves are present.
	    if (traceClassRegexes == null && traceMethodRegexes == null ||
		    !mTraceInspector.hasTraces()) {
		mInterestingTraceIDs = null;
	    } else if (traceClassRegexes == null) {
		mInterestingTraceIDs = new TLongHashSet(
			mTraceInspector.matchMethods(traceMethodRegexes,
			    mTraceIncludes.useEntireTrace()),
			Hashing.longHashingStrategy());
	    } else if (traceMethodRegexes == null) {
		mInterestingTraceIDs = new TLongHashSet(
			mTraceInspector.matchClasses(traceClassRegexes,
			    mTraceIncludes.useEntireTrace()),
			Hashing.longHashingStrategy());
	    } else {
		mInterestingTraceIDs = new TLongHashSet(
			mTraceInspector.matchTraces(traceClassRegexes,
			    traceMethodRegexes, mTraceIncludes.useEntireTrace()),
			Hashing.longHashingStrategy());
	    }
	    // Unlike the other two sets, this one is always built, so isInterestingMethod never sees a
	    // null set.
	    mInterestingMethodIDs = new TLongHashSet(
		    mTraceInspector.matchMethods(traceClassRegexes, traceMethodRegexes),
		    Hashing.longHashingStrategy());
	}

	/**
	 * Each element is treated as a record ID: its allocation trace is looked up and tested against
	 * the trace set. With no trace filter, the input array itself comes back unchanged.
	 */
	protected long[] restrictByTrace(long traceIDs[]) {
	    if (mInterestingTraceIDs != null) {
		TLongArrayList rv = new TLongArrayList();
		for (int i = 0; i < traceIDs.length; i++) {
		    if (mInterestingTraceIDs.contains(mRecordInspector.getAllocationTrace(traceIDs[i]))) {
			rv.add(traceIDs[i]);
		    }
		}
		return rv.toNativeArray();
	    }
	    return traceIDs;
	}

	protected boolean isInterestingTrace(long traceID) {
	    return mInterestingTraceIDs == null ? true : mInterestingTraceIDs.contains(traceID);
	}

	protected boolean isInterestingClass(long classID) {
	    return mInterestingClassIDs == null ? true : mInterestingClassIDs.contains(classID);
	}

	protected boolean isInterestingMethod(long methodID) {
	    return mInterestingMethodIDs.contains(methodID);
	}

	/**
	 * With no trace matcher, whole traces are used.
	 */
	protected boolean usingEntireTrace() {
	    return mTraceIncludes == null ? true : mTraceIncludes.useEntireTrace();
	}

	public int getSet() {
	    return mSetType;
	}

	public int getGroup() {
	    return mGroup;
	}

	public ClassMatcher getClassMatcher() {
	    return mClassIncludes;
	}

	public TraceMatcher getTraceMatcher() {
	    return mTraceIncludes;
	}

	abstract long[] getRowIDs();
    }

    /**
     * Use-case view grouped by class, with trace filtering; row IDs are the class IDs in the order
     * the walk reported them.
     */
    private class UseCaseSelectionByClass extends SelectionByClass
	    implements Groupings.InstanceByClassListener {
	TLongArrayList mClassIDs = new TLongArrayList();
	private TLongLongHashMap mLiveCounts = new TLongLongHashMap(Hashing.longHashingStrategy());
	private TLongLongHashMap mLiveBytes = new TLongLongHashMap(Hashing.longHashingStrategy());
	private long mTotalLiveCount, mTotalLiveBytes;
	private long mRowIDs[];
	private TLongObjectHashMap mRecordIDs =
		new TLongObjectHashMap(Hashing.longHashingStrategy());
	
	/**
	 * The walk must finish before mRowIDs is taken, since classInstances is what fills mClassIDs.
	 */
	UseCaseSelectionByClass(ClassMatcher classIncludes,
		TraceMatcher traceIncludes) {
	    super(1, 1, classIncludes, traceIncludes);
	    mGroupings.walkUseCaseByClass(this);
	    mRowIDs = mClassIDs.toNativeArray();
	}

	public boolean wantClass(long classID) {
	    return isInterestingClass(classID);
	}

	public void classInstances(long classID, long unitBytes, long[] recordIDs) {
	    long[] allRecords = restrictByTrace(recordIDs);
	    // A class whose records are all removed by the trace filter gets no row at all, not a row
	    // with zero count.
	    if (allRecords.length == 0) return;
	    mClassIDs.add(classID);
	    long totalBytes = 0;
	    // A unitBytes of 0 means each record's size is looked up; otherwise size is uniform, for
	    // example 3 records at 24 bytes give 72.
	    if (unitBytes == 0) {
		for (int i = 0; i < allRecords.length; i++) {
		    totalBytes += mRecordInspector.getInstanceSize(allRecords[i]);
		}
	    } else {
		totalBytes = unitBytes * allRecords.length;
	    }
	    mTotalLiveCount += allRecords.length;
	    mTotalLiveBytes += totalBytes;
	    mLiveCounts.put(classID, allRecords.length);
	    mLiveBytes.put(classID, totalBytes);
	    mRecordIDs.put(classID, allRecords);
	}

	long[] getRowIDs() {
	    return mRowIDs;
	}

	long getTotalCount() {
	    return mTotalLiveCount;
	}

	long getTotalBytes() {
	    return mTotalLiveBytes;
	}

	long getCount(long rowID) {
	    return mLiveCounts.get(rowID);
	}

	long getBytes(long rowID) {
	    return mLiveBytes.get(rowID);
	}

	long[] getRecordIDs(long rowID) {
	    return (long[]) mRecordIDs.get(rowID);
	}
    }

    /**
     * World view grouped by class. It applies the class filter but no trace filter, so every
     * reported record of a wanted class is counted.
     */
    private class AllSelectionByClass extends SelectionByClass
	    implements Groupings.InstanceByClassListener {
	private TLongArrayList mClassIDs = new TLongArrayList();
	private TLongLongHashMap mLiveCounts = new TLongLongHashMap(Hashing.longHashingStrategy());
	private TLongLongHashMap mLiveBytes = new TLongLongHashMap(Hashing.longHashingStrategy());
	private long mTotalLiveCount, mTotalLiveBytes;
	private TLongObjectHashMap mRecordIDs =
		new TLongObjectHashMap(Hashing.longHashingStrategy());
	private long mRowIDs[];
	private final boolean mIncludeRoots;
	
	AllSelectionByClass(ClassMatcher classIncludes,
		TraceMatcher traceIncludes, boolean includeRoots) {
	    // Both group 100 and 110 are built with group 100; only mIncludeRoots tells them apart.
	    super(1, 100, classIncludes, traceIncludes);
	    mIncludeRoots = includeRoots;
	    mGroupings.walkWorldByClass(this);
	    mRowIDs = mClassIDs.toNativeArray();
	}

	/**
	 * Roots ignore the class matchers entirely: they are kept or dropped as a whole by
	 * mIncludeRoots.
	 */
	public boolean wantClass(long classID) {
	    // special case for roots; otherwise, behave like UseCaseSelectionByClass
	    if (mClassInspector.isRoot(classID)) {
		return mIncludeRoots;
	    } else {
		return isInterestingClass(classID);
	    }
	}

	public void classInstances(long classID, long unitBytes, long[] recordIDs) {
	    mClassIDs.add(classID);
	    long totalBytes = 0;
	    if (unitBytes == 0) {
		for (int i = 0; i < recordIDs.length; i++) {
		    totalBytes += mRecordInspector.getInstanceSize(recordIDs[i]);
		}
	    } else {
		totalBytes = unitBytes * recordIDs.length;
	    }
	    mTotalLiveCount += recordIDs.length;
	    mTotalLiveBytes += totalBytes;
	    mLiveCounts.put(classID, recordIDs.length);
	    mLiveBytes.put(classID, totalBytes);
	    mRecordIDs.put(classID, recordIDs);
	}

	long[] getRowIDs() {
	    return mRowIDs;
	}

	long getTotalCount() {
	    return mTotalLiveCount;
	}

	long getTotalBytes() {
	    return mTotalLiveBytes;
	}

	long getCount(long rowID) {
	    return mLiveCounts.get(rowID);
	}

	long getBytes(long rowID) {
	    return mLiveBytes.get(rowID);
	}

	long[] getRecordIDs(long rowID) {
	    return (long[]) mRecordIDs.get(rowID);
	}
    }

    /**
     * Shared contract for views whose rows carry a count, a byte total and record IDs.
     */
    private abstract class SelectionByClass extends FilteredInstances {
	public SelectionByClass(int setType, int group, ClassMatcher classIncludes,
		TraceMatcher traceIncludes) {
	    super(setType, group, classIncludes, traceIncludes);
	}

	abstract long getTotalCount();
	abstract long getTotalBytes();
	abstract long getCount(long rowID);
	abstract long getBytes(long rowID);
	abstract long[] getRecordIDs(long rowID);
    }

    /**
     * Attributes each trace-filtered record to the packages, classes or methods on its allocation
     * stack, chosen by mSetType. The walk starts at the allocating frame and follows next()
     * outward. Row IDs are the attributed IDs, collected as the keys of mData.
     */
    private class CumulUseCaseByAllocation extends SelectionByClass
	    implements Groupings.InstanceByClassListener {
	private TLongObjectHashMap mData = new TLongObjectHashMap(Hashing.longHashingStrategy());
	private long mTotalCount = 0, mTotalBytes = 0;
	private TLongHashSet mVisited = new TLongHashSet(Hashing.longHashingStrategy());

	CumulUseCaseByAllocation(int setType, ClassMatcher classIncludes,
		TraceMatcher traceIncludes) {
	    super(setType, 1, classIncludes, traceIncludes);
	    mGroupings.walkUseCaseByClass(this);
	}
	public boolean wantClass(long classID) {
	    return isInterestingClass(classID);
	}

	public void classInstances(long classID, long unitBytes, long[] recordIDs) {
	    long allInterestingRecords[] = restrictByTrace(recordIDs);
	    // The total counts every trace-filtered record, even one whose stack has no interesting
	    // method and therefore credits no row.
	    mTotalCount += allInterestingRecords.length;
	    for (int i = 0; i < allInterestingRecords.length; i++) {
		long traceID = mRecordInspector.getAllocationTrace(allInterestingRecords[i]);
		TraceInspector.TraceRecord frame;
		// A trace ID of 0 is read through EMPTY_TRACE instead of being looked up.
		if (traceID == 0) {
		    frame = mTraceInspector.EMPTY_TRACE;
		} else {
		    frame = mTraceInspector.getTraceRecord(traceID);
		}
		long instBytes = (unitBytes != 0 ? unitBytes : mRecordInspector.getInstanceSize(allInterestingRecords[i]));
		mTotalBytes += instBytes;
		boolean first = true;
		// Cleared per record, so one record credits each package, class or method at most once.
		mVisited.clear();
		while (frame != null) {
		    // Skipping a frame also clears first, so the local count goes only to the allocating
		    // frame and only if that frame's method is interesting.
		    if (!isInterestingMethod(frame.getMethodID())) {
			first = false;
			frame = frame.next();
			continue;
		    }
		    // First, coerce the trace id into what we are actually attributing
		    // this to (5: package, 2: class, 6: method)
		    long setID;
		    if (mSetType == 5) {
			setID = frame.getPackageID();
		    } else if (mSetType == 2) {
			setID = frame.getClassID();
		    } else if (mSetType == 6) {
			setID = frame.getMethodID();
		    } else {
			assert false : "Invalid set type: " + mSetType;
			return;
		    }

		    // Example with set 6 and a 16-byte record whose stack is A (allocating), B, then A
		    // again. A gets count 1 and 16 bytes plus cumul 1 and 16 bytes, B gets cumul 1 and 16
		    // bytes, and the second A is skipped.
		    if (mVisited.contains(setID)) {
			// Don't double-count for recursion
			first = false;
			frame = frame.next();
			continue;
		    }
		    mVisited.add(setID);
		    CumulData data = (CumulData) mData.get(setID);
		    if (data == null) {
			data = new CumulData();
			mData.put(setID, data);
		    }
		    if (first) {
			data.mCount++;
			data.mBytes += instBytes;
			// When whole traces are not used, the loop stops right after the local credit, so the
			// allocating frame gets no cumulative credit and no outer frame is visited.
			if (!usingEntireTrace()) {
			    break;
			}
		    }
		    data.mCumulCount++;
		    data.mCumulBytes += instBytes;
		    first = false;
		    frame = frame.next();
		}
	    }
	}

	long[] getRowIDs() {
	    return mData.keys();
	}

	// Our version does not return record IDs, as there isn't a 1-to-1
	// mapping between records and observations (many records show up in
	// multiple trees)
	long[] getRecordIDs(long rowID) {
	    return new long[] { };
	}

	long getTotalCount() {
	    return mTotalCount;
	}

	long getTotalBytes() {
	    return mTotalBytes;
	}

	long getCount(long rowID) {
	    return ((CumulData) mData.get(rowID)).mCount;
	}

	long getBytes(long rowID) {
	    return ((CumulData) mData.get(rowID)).mBytes;
	}

	long getCumulCount(long rowID) {
	    return ((CumulData) mData.get(rowID)).mCumulCount;
	}

	long getCumulBytes(long rowID) {
	    return ((CumulData) mData.get(rowID)).mCumulBytes;
	}
    }

    /**
     * Garbage-monitor view whose rows are distinct (class, allocating method) pairs. Rows are
     * gathered in a HashMap during the walk, then copied into two parallel arrays so that row r is
     * index r-1. Row order therefore follows HashMap iteration order.
     */
    private class GMInfo extends FilteredInstances
	    implements Groupings.GarbageMonitorListener {
	private HashMap mGMData;
	private GMRowKey mGMKeys[];
	private GMRowValue mGMValues[];
	private long mTotalLiveCount = 0;
	private long mTotalFreedMemory = 0, mTotalDeadCount = 0;

	GMInfo(ClassMatcher classIncludes, TraceMatcher traceIncludes) {
	    super(4, 100, classIncludes, traceIncludes);
	    mGMData = new HashMap();
	    mGroupings.walkGarbageMonitorData(this);
	    int nrows = mGMData.size();
	    mGMKeys = new GMRowKey[nrows];
	    mGMValues = new GMRowValue[nrows];
	    int counter = 0;
	    for (Iterator iter = mGMData.entrySet().iterator(); iter.hasNext();) {
		Map.Entry entry = (Map.Entry) iter.next();
		mGMKeys[counter] = (GMRowKey) entry.getKey();
		mGMValues[counter] = (GMRowValue) entry.getValue();
		++counter;
	    }
	    // The map is dropped after copying; any lookup after construction must go through the
	    // arrays.
	    mGMData = null;
	}

	public void gmRow(long classID, long traceID, long deadCount,
		long freedMem, long liveCount) {
	    if (!isInterestingClass(classID)) {
		return;
	    }
	    if (!isInterestingTrace(traceID)) {
		return;
	    }
	    // Traces that share the same allocating method merge into one row, while mTraces keeps
	    // each trace's share of the dead count.
	    GMRowKey key = new GMRowKey(classID, mTraceInspector.getMethodID(traceID));
	    GMRowValue value = (GMRowValue) mGMData.get(key);
	    if (value == null) {
		value = new GMRowValue();
		mGMData.put(key, value);
	    }
	    value.incTrace(traceID, deadCount);
	    value.incDeadCount(deadCount);
	    value.incFreedMem(freedMem);
	    value.incLiveCount(liveCount);
	    mTotalDeadCount += deadCount;
	    mTotalFreedMemory += freedMem;
	    mTotalLiveCount += liveCount;
	}

	/**
	 * Row IDs are 1-based, so every per-row getter subtracts 1. A row ID of 0 or above the row
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	long[] getRowIDs() {
	    long rv[] = new long[mGMKeys.length];
	    for (int i = 0; i < rv.length; i++) {
		rv[i] = i + 1;
	    }
	    return rv;
	}

	long getClassID(long rowID) {
	    return mGMKeys[(int) rowID - 1].mClassID;
	}

	long getTotalDeadCount() {
	    return mTotalDeadCount;
	}

	long getTotalFreedMemory() {
	    return mTotalFreedMemory;
	}

	long getTotalLiveCount() {
	    return mTotalLiveCount;
	}

	long[] getTraceIDs(long rowID) {
	    return mGMValues[(int) rowID - 1].mTraces.keys();
	}

	long getTraceCount(long rowID, long traceID) {
	    return mGMValues[(int) rowID - 1].mTraces.get(traceID);
	}

	long getDeadCount(long rowID) {
	    return mGMValues[(int) rowID - 1].mDeadCount;
	}

	long getFreedMemory(long rowID) {
	    return mGMValues[(int) rowID - 1].mFreedMem;
	}

	long getLiveCount(long rowID) {
	    return mGMValues[(int) rowID - 1].mLiveCount;
	}
    }

    /**
     * Map key for GMInfo rows; equals and hashCode both use the class ID and the allocating method
     * ID, so equal keys hash alike.
     */
    private class GMRowKey {
	private long mClassID;
	private long mAllocatingMethodID;

	private GMRowKey(long classID, long allocMethodID) {
	    mClassID = classID;
	    mAllocatingMethodID = allocMethodID;
	}

	public boolean equals(Object o) {
	    if (o instanceof GMRowKey) {
		GMRowKey other = (GMRowKey) o;
		return mClassID == other.mClassID &&
			mAllocatingMethodID == other.mAllocatingMethodID;
	    }
	    return false;
	}
	
	/**
	 * XOR of the low 32 bits of each ID; for example class 5 with method 3 hashes to 6.
	 */
	public int hashCode() {
	    return ((int) mClassID) ^ ((int) mAllocatingMethodID);
	}
    }

    private class GMRowValue {
	private TLongLongHashMap mTraces =
		new TLongLongHashMap(Hashing.longHashingStrategy());
	private long mDeadCount;
	private long mFreedMem;
	private long mLiveCount;

	private void incDeadCount(long count) {
	    mDeadCount += count;
	}

	private void incLiveCount(long liveCount) {
	    mLiveCount += liveCount;
	}

	private void incFreedMem(long freedMem) {
	    mFreedMem += freedMem;
	}

	/**
	 * adjustValue returns false when the trace is not yet a key, and the put then starts it at
	 * count.
	 */
	private void incTrace(long traceRec, long count) {
	    if (!mTraces.adjustValue(traceRec, count)) {
		mTraces.put(traceRec, count);
	    }
	}
    }

    private class CumulData {
	// cumulative counts & bytes include instances allocated/rooted
	// in any method below in the tree, counts & bytes include
	// instances allocated/rooted only in this method. observations
	// of count 1 and 10 bytes on stack will be counted as 10 cumul
	// and 0 local in parent method
	private long mCumulCount, mCumulBytes;
	/**
	 * Filled only when an interesting method is the allocating frame itself.
	 */
	private long mCount, mBytes;
    }

    /**
     * Counts the non-root classes a walk offers. The counting happens in wantClass itself, which
     * answers false for every class, so classInstances has nothing to do.
     */
    private class ClassCounter implements Groupings.InstanceByClassListener {
	private int mCount = 0;

	ClassCounter() {
	}

	int getCount() {
	    return mCount;
	}

	public boolean wantClass(long classID) {
	    if (!mClassInspector.isRoot(classID)) {
		mCount++;
	    }
	    return false;
	}

	public void classInstances(long classID, long unitBytes, long[] recordIDs) {
	}
    }

    /**
     * Unlike the world selections, this count never includes root classes, whatever the class
     * matchers say.
     */
    public int getWorldClassCount() {
	ClassCounter cc = new ClassCounter();
	mGroupings.walkWorldByClass(cc);
	return cc.getCount();
    }

    public int getUseCaseClassCount() {
	ClassCounter cc = new ClassCounter();
	mGroupings.walkUseCaseByClass(cc);
	return cc.getCount();
    }
}
