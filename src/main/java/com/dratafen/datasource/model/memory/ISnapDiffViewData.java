/*
 * Contract for view data that carries per-class snapshot differences, plus a totals row and three
 * percentage changes.
 */
package com.dratafen.datasource.model.memory;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewData;

public interface ISnapDiffViewData extends ViewData {
    public DataObject getTotals();
    public float getDiffUseCasePercent();
    public float getDiffHeapPercent();
    public float getDiffDeadPercent();
}
