/*
 * Marker interface that extends ViewData and adds no members; the diff view data implements it.
 */
package com.dratafen.datasource.model.performance;

import com.dratafen.datasource.session.view.ViewData;

public interface IPerformanceSnapDiffViewData extends ViewData {

}
