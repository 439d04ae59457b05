package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceViewBuilder;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.PatternElement;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongObjectHashMap;

/**
 * Instance View builder implementation, responsible for the data processing
 * task.
 */
class IVBuilder extends AbstractTask implements InstanceViewBuilder {

    private final MDSessionImpl mSession;
    private final IVConfig mConfig;
    private ViewData mViewData;

    IVBuilder(IVConfig config, MDSessionImpl session) {
        super(true);
        mConfig = config;
        mSession = session;
    }

    /**
     * Perform the actual work of the view.
     *
     * @see AbstractTask#process()
     */
    public synchronized void process() throws Exception {
        // If the task is cancelled, control jumps to the catch below, so setComplete is never
        // reached and any half-built data is discarded.
        try {
            // The session lock covers both preparation and the walk, so the instance access read
            // below comes from the state that preparation just set up.
            synchronized (mSession) {
                reset();

                if (mSession.requiresPreparation()) {
                    // The progress budget is split: 1200 updates for preparation plus 200 for the
                    // walk, giving 1400. Without preparation, only the walk's 200 remain.
                    setMax(1400);
                    setExpectedUpdates(1200);
                    // Perform preparation
                    mSession.prepareInstanceAccess(this);
                    finishExpectedUpdates();
                } else {
                    setMax(200);
                }
                // The walk's budget is set only after preparation's updates are finished, so both
                // phases report against the same maximum.
                setExpectedUpdates(200);

                // Obtain the data we need for our algorithm
                InstanceAccess ia = mSession.getInstanceAccess();

                // The Worker does the whole walk inside its constructor, so its data and totals
                // are ready as soon as it is built.
                Worker w = new Worker(ia.classes(), ia.records());

                // mViewData is assigned only after a full walk, so getData keeps throwing until
                // this line has run.
                mViewData = new IVData(mConfig, w.getData(), w.getTotals());
                finishExpectedUpdates();
            }
            setComplete();
        } catch (TaskCancelled tc) {
            // A cancelled run leaves no view data, so getData throws instead of returning partial
            // results.
            mViewData = null;
        }
    }


    // Gives the inner worker class access to this task's progress updates
    private TaskUpdate self() {
        // Inside Worker, "this" is the listener, so this method gives it the enclosing task for
        // progress calls.
        return this;
    }

    /**
     * Inner worker class, isolating the algorithm from the task processing.
     *
     */
    class Worker implements RecordInspector.InstancesByClassListener {

        private final ClassInspector mClasses;
        private final RecordInspector mRecords;
        private TLongHashSet mInterestingClassIDs;
        private TLongObjectHashMap<IVDataObject> mData =
                new TLongObjectHashMap<IVDataObject>(Hashing.longHashingStrategy());
        private final boolean mIncludeRoots;
        private final boolean mHasUseCase;
        private final boolean mHasDeadData;
        private final boolean mHasHeapData;
        private long mTotalLiveCount;
        private long mTotalLiveBytes;
        private long mTotalDeadCount;
        private long mTotalDeadBytes;
        private long mTotalHeapCount;
        private long mTotalHeapBytes;
        private IVDataObject mTotals;
        private final int mUpdateCounter;

        /**
         * All fields must be set before walkInstancesByClass runs, because the walk calls back
         * into wantClass and instances on this object.
         */
        Worker(ClassInspector classes, RecordInspector records) {
            mClasses = classes;
            mRecords = records;

            // Determine update counter, used to update the TaskUpdate value
            int numClasses = records.getClassCount();
            int expected = self().getExpectedUpdates();
            // One update is sent per mUpdateCounter classes. For example, 5000 classes with 200
            // expected updates gives 25. With 50 classes, 50 / 200 is 0, and the max of 1 keeps
            // the modulo in wantClass from dividing by zero.
            mUpdateCounter = Math.max(1, numClasses / expected);

            // Build our set of "interesting" classes
            ClassMethodMatcher matcher = mConfig.getMatcher();
            // A null matcher falls back to the "*.*" pattern, so a set of interesting classes is
            // always built.
            if (matcher == null) {
                // No preference, filter anyway
                matcher = new ClassMethodMatcher();
                matcher.addPattern(new PatternElement("*.*", true));
            }
            // Matched IDs are held in a set so that each wantClass call is a hash lookup.
            mInterestingClassIDs = new TLongHashSet(mClasses.matchClasses(matcher));

            // Currently does not process roots
            mIncludeRoots = false;

            // Our data model requires all for now
            mHasUseCase = mHasDeadData = mRecords.hasUseCase();
            mHasHeapData = mRecords.hasHeap();

            // Walk the instances
            mRecords.walkInstancesByClass(this);

            // Now, construct a set of totals
            mTotals = new IVDataObject(Resources.instance().getString(
                    "totals_name_str"), null, mHasUseCase, mHasDeadData, mHasHeapData,
                    mTotalLiveCount, mTotalLiveBytes, mTotalDeadCount, mTotalDeadBytes,
                    mTotalHeapCount, mTotalHeapBytes, mConfig);
        }

        private int mCurrent = 0;

        public boolean wantClass(long id) {
            if (++mCurrent % mUpdateCounter == 0) {
                self().update();
            }

            // Root classes are decided by mIncludeRoots alone, so they are skipped even when the
            // matcher would accept them.
            return mClasses.isRoot(id) ? mIncludeRoots: mInterestingClassIDs.contains(id);
        }

        public void instances(long classID, long[] useCase, long deadCount, long deadBytes, long[] heap) {
            // First, calc live and heap bytes - ASSUME same size for all
            long liveBytes = 0;
            long heapBytes = 0;
            long size = mClasses.getInstanceSize(classID);
            // A size of 0 means no fixed instance size, so each record's own size is summed.
            // Otherwise bytes are size times count; for example, 24 bytes times 1000 instances
            // gives 24000.
            if (size == 0) {
                if (useCase != null) {
                    for (int i = 0; i < useCase.length; i++) {
                        liveBytes += mRecords.getRecordSize(useCase[i]);
                    }
                }
                if (heap != null) {
                    for (int i = 0; i < heap.length; i++) {
                        heapBytes += mRecords.getRecordSize(heap[i]);
                    }
                }
            } else {
                liveBytes = useCase == null ? 0 : size * useCase.length;
                heapBytes = heap == null ? 0 : size * heap.length;
            }

            String name = mClasses.getName(classID);
            String src = mClasses.getClassSourceFile(classID);
            // A null array counts as zero instances.
            long liveCount = useCase != null ? useCase.length : 0;
            long heapCount = heap != null ? heap.length : 0;

            ClassMethodMatcher matcher = new ClassMethodMatcher();
            matcher.addPattern(new PatternElement(name));

            IVDataObject ivdo = new IVDataObject(name, src, mHasUseCase, mHasDeadData,
                    mHasHeapData, liveCount, liveBytes, deadCount, deadBytes, heapCount,
                    heapBytes, mConfig);
            mData.put(classID, ivdo);

            // Update totals
            mTotalLiveCount += liveCount;
            mTotalLiveBytes += liveBytes;
            mTotalDeadCount += deadCount;
            mTotalDeadBytes += deadBytes;
            mTotalHeapCount += heapCount;
            mTotalHeapBytes += heapBytes;
        }

        IVDataObject[] getData() {
            IVDataObject[] results = new IVDataObject[mData.size()];
            // The result has exactly size() entries, in hash-map order rather than any sorted
            // order.
            System.arraycopy(mData.getValues(), 0, results, 0, results.length);
            return results;
        }

        IVDataObject getTotals() {
            return mTotals;
        }
    }

    /**
     * Retrieves the calculated data if available. An
     * <tt>IllegalStateException</tt> is thrown if the <tt>process</tt> method
     * has not been called after the last reset.
     *
     * @return compiled data
     */
    public synchronized ViewData getData() {
        // Data is absent before the first run, after a cancelled run and after dispose.
        if (mViewData == null) {
            throw new IllegalStateException("Task must be processed.");
        }

        return mViewData;
    }

    /**
     * Disposes of the processing state, if any.
     *
     */
    public synchronized void dispose() {
        reset();
        mViewData = null;
    }

    /**
     * This method returns the configuration of the view.
     *
     * @return configuration
     */
    public InstanceViewConfig getViewConfig() {
        return mConfig;
    }

    /**
     * Returns a description of the task that builds the view.
     *
     * @return task description
     */
    public String getDescription() {
        return Resources.instance().getString("task_iv_description");
    }
}
