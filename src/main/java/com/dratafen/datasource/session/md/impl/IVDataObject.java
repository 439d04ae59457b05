/*
 * Holds one row of an instance view: live (use-case), dead and heap instance counts and byte sizes
 * for a class or for a group of classes, plus flags telling which kinds of data exist. One
 * constructor builds a per-class row from counts and a config; the other sums a group of existing
 * rows. Each row caches a grouping value chosen by its criteria code, and the static compare and
 * comparator methods order rows by that same code.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.md.InstanceViewDataObject;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Groupable;
import com.dratafen.datasource.util.PatternElement;

import java.util.Comparator;

class IVDataObject implements InstanceViewDataObject {

    private String mName;              // Class or group name
    private final String mSrc;     // Source file, if known
    private final boolean mHasUseCase;
    private final boolean mHasDeadData;
    private final boolean mHasHeapData;
    private final long mLiveCount;
    private final long mLiveBytes;
    private final long mDeadCount;
    private final long mDeadBytes;
    private final long mHeapCount;
    private final long mHeapBytes;

    private final InstanceViewConfig mConfig;    // Config supplying the criteria
    private final int mCriteria;
    /**
     * Cached count or byte total picked by mCriteria at construction; it is 0 for codes outside 1
     * to 6.
     */
    private final long mGroupingValue;
    private final ClassMethodMatcher mMatcher;

    /**
     * Builds a per-class row; the matcher holds a single pattern made from the name, and the
     * criteria is read from config, so config must be non-null.
     */
    IVDataObject(String name, String src, boolean hasUseCase, boolean hasDataData,
            boolean hasHeapData, long liveCount, long liveBytes, long deadCount,
            long deadBytes, long heapCount, long heapBytes, InstanceViewConfig config)
    {
        mName = name;
        mSrc = src;
        mHasUseCase = hasUseCase;
        mHasDeadData = hasDataData;
        mHasHeapData = hasHeapData;
        mLiveCount = liveCount;
        mLiveBytes = liveBytes;
        mDeadCount = deadCount;
        mDeadBytes = deadBytes;
        mHeapCount = heapCount;
        mHeapBytes = heapBytes;
        mConfig = config;
        mCriteria = mConfig.getCriteria();
        mMatcher = new ClassMethodMatcher();
        mMatcher.addPattern(new PatternElement(mName));

        // Must run last, after the counts and mCriteria are assigned, because it reads them.
        mGroupingValue = findGroupingValue();
    }

    /**
     * Builds an aggregate row by summing every member; each member must be an IVDataObject or the
     * cast fails with ClassCastException. Flags are ORed, so the group has a kind of data if any
     * member has it. With no members, all values are zero, the flags are false and the criteria is
     * 1.
     */
    IVDataObject(String name, ClassMethodMatcher matcher, Iterable<Groupable> objs) {
        mName = name;
        mSrc = null;

        // Zero values
        boolean hasUseCase = false;
        boolean hasDeadData = false;
        boolean hasHeapData = false;
        long liveCount = 0;
        long liveBytes = 0;
        long deadCount = 0;
        long deadBytes = 0;
        long heapCount = 0;
        long heapBytes = 0;
        int criteria = 1;
        
        // Add each object - same criteria used for all objects, overwritten
        // with each.        
        for(Groupable g : objs) {
            IVDataObject o = (IVDataObject) g;
            hasUseCase |= o.hasUseCaseData();
            hasDeadData |= o.hasDeadData();
            hasHeapData |= o.hasHeapData();
            liveCount += o.getLiveCount();
            liveBytes += o.getLiveBytes();
            deadCount += o.getDeadCount();
            deadBytes += o.getDeadBytes();
            heapCount += o.getHeapCount();
            heapBytes += o.getHeapBytes();
            // The last member's code wins, so the result is only consistent when every member
            // shares one code.
            criteria = o.mCriteria;
        }

        mHasUseCase = hasUseCase;
        mHasDeadData = hasDeadData;
        mHasHeapData = hasHeapData;
        mLiveCount = liveCount;
        mLiveBytes = liveBytes;
        mDeadCount = deadCount;
        mDeadBytes = deadBytes;
        mHeapCount = heapCount;
        mHeapBytes = heapBytes;
        mCriteria = criteria;

        // Called after mCriteria and the sums are set, since it reads them; mConfig stays null for
        // aggregate rows.
        mGroupingValue = findGroupingValue();
        mMatcher = matcher;
        mConfig = null;
    }

    private long findGroupingValue() {
        switch (mCriteria) {
            case 1:
                return mHeapCount;
            case 2:
                return mHeapBytes;
            case 3:
                return mLiveCount;
            case 4:
                return mLiveBytes;
            case 5:
                return mDeadCount;
            case 6:
                return mDeadBytes;
            default:
                return 0;
        }
    }

    public String getName() {
        return mName;
    }

    public boolean hasSource() {
        return mSrc != null;
    }

    public String getSource() {
        return mSrc;
    }

    public boolean hasUseCaseData() {
        return mHasUseCase;
    }

    public boolean hasDeadData() {
        return mHasDeadData;
    }

    public boolean hasHeapData() {
        return mHasHeapData;
    }

    public long getLiveCount() {
        return mLiveCount;
    }

    public long getLiveBytes() {
        return mLiveBytes;
    }

    public long getDeadCount() {
        return mDeadCount;
    }

    public long getDeadBytes() {
        return mDeadBytes;
    }

    public long getHeapCount() {
        return mHeapCount;
    }

    public long getHeapBytes() {
        return mHeapBytes;
    }

    public ClassMethodMatcher getMatcher() {
        return mMatcher;
    }

    /**
     * Creates a comparator for <tt>IVDataObject</tt> instances using the
     * given criteria.
     *
     */
    static Comparator<IVDataObject> comparator(final int criteria,
            final boolean ascending) {
        // For ascending order the arguments keep their order; for descending they are swapped
        // before the static compare, which reverses the result without negating it.
        return new Comparator() {

            final int mCriteria = criteria;

            public int compare(Object o, Object o1) {
                IVDataObject a = (IVDataObject) (ascending ? o : o1);
                IVDataObject b = (IVDataObject) (ascending ? o1 : o);

                return IVDataObject.compare(a, b, criteria);
            }
        };
    }
    
    /**
     * Number comparison method.
     * @param a
     * @param b
     * @return negative value if the first argument is lower, positive if
     * higher, zero if equal.
     */
    private static int compare(long a, long b) {
        // Returns only -1, 0 or 1 instead of a - b, so differences between large longs cannot
        // overflow the int result.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Compares the given <tt>IVDataObject</tt> instances.
     *
     */
    static int compare(IVDataObject a, IVDataObject b, int criteria) {
        // Uses the same code mapping as findGroupingValue; an unknown code makes every pair
        // compare equal.
        switch (criteria) {
            case 1: {
                return compare(a.mHeapCount, b.mHeapCount);
            }
            case 2: {
                return compare(a.mHeapBytes, b.mHeapBytes);
            }
            case 3: {
                return compare(a.mLiveCount, b.mLiveCount);
            }
            case 4: {
                return compare(a.mLiveBytes, b.mLiveBytes);
            }
            case 5: {
                return compare(a.mDeadCount, b.mDeadCount);
            }
            case 6: {
                return compare(a.mDeadBytes, b.mDeadBytes);
            }
            default:
                return 0;
        }
    }

    public String getClassName() {
        return mName;
    }

    /**
     * Rows describe classes or groups only, so there is no method name.
     */
    public String getMethodName() {
        return null;
    }

    public long getGroupingValue() {
        return mGroupingValue;
    }

    public int getCriteria() {
        return mCriteria;
    }
}
