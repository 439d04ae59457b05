/*
 * Immutable holder for a finished snapshot diff. It keeps the per-class rows returned by
 * getRows(), a separate totals row and three percentage changes, all fixed by the constructor as
 * the builder computed them.
 */
package com.dratafen.datasource.model.memory;

import com.dratafen.datasource.session.view.DataObject;

public class SnapDiffViewData implements ISnapDiffViewData {
    private SnapDiffDataObject[] data;
    private SnapDiffDataObject totals;

    private float diffUseCasePercent;
    private float diffHeapPercent;
    private float diffDeadPercent;

    /**
     * The row array and the totals row are kept by reference, not copied, so later changes to them
     * show through this object.
     */
    public SnapDiffViewData(SnapDiffDataObject[] data, SnapDiffDataObject totals, float useCasePercent, float heapPercent, float deadPercent) {
        this.data = data;
        this.totals = totals;

        this.diffUseCasePercent = useCasePercent;
        this.diffHeapPercent = heapPercent;
        this.diffDeadPercent = deadPercent;
    }

    public DataObject getTotals() {
        return totals;
    }

    public String getLongDescription() {
        return "Long Description -- should not be displayed"; // NOI18N
    }

    public float getDiffUseCasePercent() {
        return diffUseCasePercent;
    }

    public float getDiffHeapPercent() {
        return diffHeapPercent;
    }

    public float getDiffDeadPercent() {
        return diffDeadPercent;
    }

    /**
     * The totals row is not among these rows; it is reachable only through getTotals().
     */
    public DataObject[] getRows() {
        return data;
    }

    public String getShortDescription() {
        return "Short Description -- should not be dislayed"; // NOI18N
    }

}
