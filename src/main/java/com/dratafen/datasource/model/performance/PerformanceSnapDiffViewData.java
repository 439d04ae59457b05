/*
 * Wraps the diff rows as ViewData. getRows hands back the stored array itself, and both
 * descriptions are fixed placeholder strings.
 */
package com.dratafen.datasource.model.performance;

import com.dratafen.datasource.session.view.DataObject;

public class PerformanceSnapDiffViewData implements IPerformanceSnapDiffViewData {

    private PerformanceSnapDiffDataObject[] data;

    public PerformanceSnapDiffViewData(PerformanceSnapDiffDataObject[] data) {
        this.data = data;
    }

    public String getLongDescription() {
        return "Long Description -- should not be displayed";
    }

    public DataObject[] getRows() {
        return data;
    }

    public String getShortDescription() {
        return "Short Description -- should not be dislayed";
    }
}
