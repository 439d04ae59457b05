/*
 * Compares two memory snapshots class by class and produces per-class differences, a totals row
 * and percentage changes. process() reads the rows of both source builders and indexes the other
 * snapshot's rows by class name. It then walks the baseline rows, subtracting each baseline value
 * from the matched other value, and afterwards appends the classes seen only in the other snapshot
 * with their raw values. Running sums from both passes give the totals and the percentages, which
 * are wrapped in a SnapDiffViewData. process(), dispose() and getData() share the object lock, and
 * getData() fails until a process() run completes without being cancelled.
 */
package com.dratafen.datasource.model.memory;

import com.dratafen.datasource.session.md.InstanceViewDataObject;
import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SnapDiffViewBuilder extends AbstractTask implements ISnapDiffViewBuilder {
    /**
     * Rows and totals from the latest run, stored here as well as inside data.
     */
    private SnapDiffDataObject[] diffDataObjects;
    private SnapDiffDataObject diffTotals;

    private MDSnapshotSession baselineSession;
    private MDSnapshotSession otherSession;

    private ViewBuilder baselineBuilder;
    private ViewBuilder otherBuilder;

    private float diffUseCasePercent;
    private float diffHeapPercent;
    private float diffDeadPercent;

    /**
     * Result of process(). It is null before processing, after a cancelled run and after
     * dispose(), and getData() relies on that null to reject early calls.
     */
    private SnapDiffViewData data;
    
    public SnapDiffViewBuilder(MDSnapshotSession baselineSession, MDSnapshotSession otherSession, ViewBuilder baselineBuilder, ViewBuilder otherBuilder) {
        super(true);

        // Set attributes
        this.baselineSession = baselineSession;
        this.otherSession = otherSession;

        this.baselineBuilder = baselineBuilder;
        this.otherBuilder = otherBuilder;
    }


    /**
     * Builds the diff in two passes. Only categories flagged present on a row feed that row's
     * values and the running totals, so an unflagged category counts as zero on that side.
     * Example: a class with 1000 heap bytes in the baseline and 1200 in the other snapshot yields
     * a heap byte diff of 200.
     */
    public synchronized void process() throws Exception {
        // Aggregate variables
        long totalBaselineUseCaseCount = 0;
        long totalBaselineHeapCount = 0;
        long totalBaselineDeadCount = 0;

        long totalBaselineUseCaseMemory = 0;
        long totalBaselineHeapMemory = 0;
        long totalBaselineDeadMemory = 0;

        long totalOtherUseCaseCount = 0;
        long totalOtherHeapCount = 0;
        long totalOtherDeadCount = 0;

        long totalOtherUseCaseMemory = 0;
        long totalOtherHeapMemory = 0;
        long totalOtherDeadMemory = 0;

        // Get an array of all the data objects from the baseline session
        InstanceViewDataObject[] baselineData = (InstanceViewDataObject[])baselineBuilder.getData().getRows();

        // Get the array of data objects from the other session and place into a
        // hash map for quick access.
        InstanceViewDataObject[] otherData = (InstanceViewDataObject[])otherBuilder.getData().getRows();

        // Keyed by class name, so if the other snapshot lists a name twice, the later row replaces
        // the earlier one. The casts of getRows() above require both builders to return
        // InstanceViewDataObject arrays; otherwise a ClassCastException ends processing.
        HashMap<String, InstanceViewDataObject> otherHash = new HashMap<String, InstanceViewDataObject>();
        for (int i = 0; i < otherData.length; i++) {
            otherHash.put(otherData[i].getClassName(), otherData[i]);
        }

        // For each class in the base line data, attempt to match up corresponding
        // data for the other data objects.
        List diffData = new ArrayList(baselineData.length);

        // Progress is measured in baseline rows only; the second loop over unmatched classes makes
        // no update() calls.
        setMax(baselineData.length);
        setExpectedUpdates(baselineData.length);

        // Per-class values restart at zero on each iteration, so a category absent on either side
        // contributes zero to the subtraction below.
        for (int i = 0; i < baselineData.length; i++) {
            long baselineUseCaseCount = 0;
            long baselineHeapCount = 0;
            long baselineDeadCount = 0;
            
            long baselineUseCaseMemory = 0;
            long baselineHeapMemory = 0;
            long baselineDeadMemory = 0;

            long otherUseCaseCount = 0;
            long otherHeapCount = 0;
            long otherDeadCount = 0;

            long otherUseCaseMemory = 0;
            long otherHeapMemory = 0;
            long otherDeadMemory = 0;

            // Set the name of the class from the baseline data
            String name = baselineData[i].getClassName();

            // Retrieve the baseline data
            if (baselineData[i].hasUseCaseData()) {
                baselineUseCaseCount = baselineData[i].getLiveCount();
                baselineUseCaseMemory = baselineData[i].getLiveBytes();
                totalBaselineUseCaseCount += baselineUseCaseCount;
                totalBaselineUseCaseMemory += baselineUseCaseMemory;
            }

            if (baselineData[i].hasHeapData()) {
                baselineHeapCount = baselineData[i].getHeapCount();
                baselineHeapMemory = baselineData[i].getHeapBytes();
                totalBaselineHeapCount += baselineHeapCount;
                totalBaselineHeapMemory += baselineHeapMemory;
            }

            if (baselineData[i].hasDeadData()) {
                baselineDeadCount = baselineData[i].getDeadCount();
                baselineDeadMemory = baselineData[i].getDeadBytes();
                totalBaselineDeadCount += baselineDeadCount;
                totalBaselineDeadMemory += baselineDeadMemory;
            }

            // Retrieve the corresponding data object from the other data set
            // if it exists.
            InstanceViewDataObject oData = otherHash.remove(name);
            // The remove() just above, rather than get(), leaves in otherHash only the classes
            // absent from the baseline, which the second pass appends. A class name repeated in
            // the baseline finds nothing the second time and is treated as missing.
            boolean hasUseCaseData = false;
            boolean hasHeapData = false;
            boolean hasDeadData = false;

            // When the other snapshot lacks the class, the other values stay zero, so the row
            // shows the negated baseline values (500 baseline heap bytes become -500), and the
            // flags follow the baseline row.
            if (oData == null) {
                // The other data does not exist for this class, set has data
                // indicators to the same as the baseline data
                hasUseCaseData = baselineData[i].hasUseCaseData();
                hasHeapData = baselineData[i].hasHeapData();
                hasDeadData = baselineData[i].hasDeadData();
            } else {
                // The other data exists, retrieve the other data and update
                // the diff sums accordingly
                if (oData.hasUseCaseData()) {
                    otherUseCaseCount = oData.getLiveCount();
                    otherUseCaseMemory = oData.getLiveBytes();
                    totalOtherUseCaseCount += otherUseCaseCount;
                    totalOtherUseCaseMemory += otherUseCaseMemory;
                }

                if (oData.hasHeapData()) {
                    otherHeapCount = oData.getHeapCount();
                    otherHeapMemory = oData.getHeapBytes();
                    totalOtherHeapCount += otherHeapCount;
                    totalOtherHeapMemory += otherHeapMemory;
                }

                if (oData.hasDeadData()) {
                    otherDeadCount = oData.getDeadCount();
                    otherDeadMemory = oData.getDeadBytes();
                    totalOtherDeadCount += otherDeadCount;
                    totalOtherDeadMemory += otherDeadMemory;
                }

                // Set the has data indicators to true if both baseline and other
                // data objects has data.  .. In other words, only display the diff
                // if there is data for both baseline and other.
                hasUseCaseData = baselineData[i].hasUseCaseData() && oData.hasUseCaseData();
                hasHeapData = baselineData[i].hasHeapData() && oData.hasHeapData();
                hasDeadData = baselineData[i].hasDeadData() && oData.hasDeadData();
            }

            // Each diff is other minus baseline, so growth is positive and shrinkage negative.
            diffData.add(new SnapDiffDataObject(name,
                             otherUseCaseCount - baselineUseCaseCount,
                             otherUseCaseMemory - baselineUseCaseMemory,
                             otherHeapCount - baselineHeapCount,
                             otherHeapMemory - baselineHeapMemory,
                             otherDeadCount - baselineDeadCount,
                             otherDeadMemory - baselineDeadMemory,
                             hasUseCaseData,
                             hasHeapData,
                             hasDeadData));

            // On cancellation, data is nulled and the method returns before setComplete(), so
            // getData() then throws and the rows built so far are dropped.
            try {
                update();
            } catch (AbstractTask.TaskCancelled t) {
                data = null;
                return;
            }
        }

        // The remaining data objects in the hash map did not match up
        // to the baseline, therefore add these with their data displayed
        // as positive values.
        Iterator<InstanceViewDataObject> remainingClasses = otherHash.values().iterator();
        // Whatever remains in otherHash is a class found only in the other snapshot. Its values
        // are added unchanged, so they read as growth from zero, and its own flags are kept.
        // HashMap iteration order means these rows follow the baseline rows in no fixed order
        // among themselves.
        while (remainingClasses.hasNext()) {
            long otherUseCaseCount = 0;
            long otherHeapCount = 0;
            long otherDeadCount = 0;

            long otherUseCaseMemory = 0;
            long otherHeapMemory = 0;
            long otherDeadMemory = 0;

            InstanceViewDataObject oData = remainingClasses.next();

            if (oData.hasUseCaseData()) {
                otherUseCaseCount = oData.getLiveCount();
                otherUseCaseMemory = oData.getLiveBytes();
                totalOtherUseCaseCount += otherUseCaseCount;
                totalOtherUseCaseMemory += otherUseCaseMemory;
            }

            if (oData.hasHeapData()) {
                otherHeapCount = oData.getHeapCount();
                otherHeapMemory = oData.getHeapBytes();
                totalOtherHeapCount += otherHeapCount;
                totalOtherHeapMemory += otherHeapMemory;
            }

            if (oData.hasDeadData()) {
                otherDeadCount = oData.getDeadCount();
                otherDeadMemory = oData.getDeadBytes();
                totalOtherDeadCount += otherDeadCount;
                totalOtherDeadMemory += otherDeadMemory;
            }

            diffData.add(new SnapDiffDataObject(oData.getClassName(),
                             otherUseCaseCount,
                             otherUseCaseMemory,
                             otherHeapCount,
                             otherHeapMemory,
                             otherDeadCount,
                             otherDeadMemory,
                             oData.hasUseCaseData(),
                             oData.hasHeapData(),
                             oData.hasDeadData()));
        }

        // Convert the list to an array of data objects
        diffDataObjects = (SnapDiffDataObject[])diffData.toArray(new SnapDiffDataObject[0]);

        // Calculate the total diff
        long totalUseCaseCountDiff = totalOtherUseCaseCount - totalBaselineUseCaseCount;
        long totalUseCaseMemoryDiff = totalOtherUseCaseMemory - totalBaselineUseCaseMemory;

        long totalHeapCountDiff = totalOtherHeapCount - totalBaselineHeapCount;
        long totalHeapMemoryDiff = totalOtherHeapMemory - totalBaselineHeapMemory;

        long totalDeadCountDiff = totalOtherDeadCount - totalBaselineDeadCount;
        long totalDeadMemoryDiff = totalOtherDeadMemory - totalBaselineDeadMemory;

        // The totals flags come from the two sessions' snapshot info rather than from the rows,
        // and each is set only when both snapshots have that category. Each total diff equals the
        // sum of the row diffs for that field, because every value that enters a row also enters
        // its running sum exactly once.
        diffTotals = new SnapDiffDataObject(
                         Resources.instance().getString("totals_name_str"), // NOI18N
                         totalUseCaseCountDiff,
                         totalUseCaseMemoryDiff,
                         totalHeapCountDiff,
                         totalHeapMemoryDiff,
                         totalDeadCountDiff,
                         totalDeadMemoryDiff,
                         baselineSession.getSnapshotInfo().hasUseCase() && otherSession.getSnapshotInfo().hasUseCase(),
                         baselineSession.getSnapshotInfo().hasHeapDump() && otherSession.getSnapshotInfo().hasHeapDump(),
                         baselineSession.getSnapshotInfo().hasDeadClassCounts() && otherSession.getSnapshotInfo().hasDeadClassCounts());

        // Calculate the diff percentages
        diffUseCasePercent = ((float)totalUseCaseMemoryDiff / (float)totalBaselineUseCaseMemory) * 100f;
        // Each percentage is relative to the baseline bytes: heap bytes going from 1000 to 1200
        // give 200 / 1000 * 100 = 20. In float arithmetic a zero baseline total gives an infinite
        // result, or NaN when the diff is also zero.
        diffHeapPercent = ((float)totalHeapMemoryDiff / (float)totalBaselineHeapMemory) * 100f;
        diffDeadPercent = ((float)totalDeadMemoryDiff / (float)totalBaselineDeadMemory) * 100f;

        // data is assigned only after every field is computed, and the lock on process() makes
        // getData() wait until process() returns, so getData() never sees a partial result.
        data = new SnapDiffViewData(diffDataObjects, diffTotals, diffUseCasePercent, diffHeapPercent, diffDeadPercent);
        
        finishExpectedUpdates();
        setComplete();
    }

    /**
     * Clears the task state through reset() and drops the result, so getData() throws until
     * process() runs again.
     */
    public synchronized void dispose() {
        reset();

        data = null;
    }

    /**
     * Throws IllegalStateException when no result is stored: before any completed process(), after
     * a cancelled run, or after dispose().
     */
    public synchronized ViewData getData() {
        if (data == null) {
            throw new IllegalStateException("Task must be processed."); // NOI18N
        }

        return data;
    }

    public String getDescription() {
        return Resources.instance().getString("task_sd_description"); // NOI18N
    }

}
