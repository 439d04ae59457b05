/*
 * Builds the runtime instance view table: each class row that passes the configured class matcher
 * becomes an IVDataObject, and the use-case and live heap counts and sizes of the kept rows are
 * summed into a totals row. process runs the whole build as one non-cancellable task and stores
 * the result, which getData returns until dispose clears it.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceViewBuilder;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.PatternElement;
import com.dratafen.datasource.util.Resources;

import java.util.ArrayList;
import java.util.List;

class RIVBuilder extends AbstractTask implements InstanceViewBuilder {
    private final IVConfig mConfig;
    private final java.util.List<MDRuntimeSessionImpl.ClassData> mClassData;
    private ViewData mViewData;

    //---- Constructor ----------------------------------------------------------

    /** Constructor. */
    RIVBuilder(IVConfig cfg, List<MDRuntimeSessionImpl.ClassData> cellData) {
        // Non-cancellable, unlike the section-building task in the session, which passes true.
        super(false);   // cannot be canceled
        mConfig = cfg;
        mClassData = cellData;
    }

    //---- InstanceViewBuilder Operations ---------------------------------------------

    @Override
    public synchronized void process()
            throws Exception {
        reset();
        final int size = mClassData.size();
        // One progress unit per class row plus one for assembling the result; with 3 rows the max
        // is 4, the loop reports 3 updates, and finishExpectedUpdates accounts for the rest.
        setMax(size+1);
        setExpectedUpdates(size+1);

        //----- Perform Filtering ---------------------------------

        ClassMethodMatcher matcher = mConfig.getMatcher();
        // A missing matcher is replaced by one holding only the "*" pattern, so the loop below
        // needs no null check.
        if (matcher == null) {
            matcher = new ClassMethodMatcher();
            matcher.addPattern(new PatternElement("*", true));
        }

        // These totals sum only the rows kept by the matcher, so the totals row matches the
        // filtered table rather than the whole class list.
        long
                liveUCCount = 0,
                liveUCSize = 0,
                deadUCCount = 0,
                deadUCSize = 0,
                liveHeapCount = 0,
                liveHeapSize = 0;
        ArrayList<IVDataObject> include = new ArrayList<IVDataObject>(size);

        for (MDRuntimeSessionImpl.ClassData row : mClassData) {
            // Called for every row, matched or not, so progress tracks the size of the input.
            update();

            if (matcher.matchesClass(row.name)) {
                include.add(
                    new IVDataObject(row.name,
                                     row.source,
                                     true,      // countsLive === true
                                     true,      // countsUseCase === true
                                     true,      // countsDeadClass === true
                                     row.liveUCCount,
                                     row.liveUCSize,
                                     row.deadUCCount,
                                     row.deadUCSize,
                                     row.liveHeapCount,
                                     row.liveHeapSize,
                                     mConfig));
                liveUCCount += row.liveUCCount;
                liveUCSize += row.liveUCSize;
                deadUCCount += row.deadUCCount;
                deadUCSize += row.deadUCSize;
                liveHeapCount += row.liveHeapCount;
                liveHeapSize += row.liveHeapSize;
            }
        }
        IVDataObject[] rows = new IVDataObject[include.size()];
        // Every row is built with its three count flags set true; the totals row takes its label
        // from resources and has no source.
        mViewData = new IVData(mConfig,
                               include.toArray(rows),
                               new IVDataObject(Resources.instance().getString("totals_name_str"),
                                                null, // no source for the totals row
                                                true, // countsLive === true
                                                true, // countsUseCase === true
                                                true, // countsDeadClass === true
                                                liveUCCount,
                                                liveUCSize,
                                                deadUCCount,
                                                deadUCSize,
                                                liveHeapCount,
                                                liveHeapSize,
                                                mConfig));
        finishExpectedUpdates();
        setComplete();
    }

    @Override
    public synchronized ViewData getData() {
        // Null before process has finished and after dispose.
        return mViewData;
    }

    @Override
    public synchronized void dispose() {
        // Clears both the task state and the built view; calling process again rebuilds the view
        // from the same class data and config.
        reset();
        mViewData = null;
    }

    @Override
    public InstanceViewConfig getViewConfig() {
        return mConfig;
    }
}
