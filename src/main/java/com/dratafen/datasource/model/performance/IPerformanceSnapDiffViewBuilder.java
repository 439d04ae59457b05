/*
 * Marker interface that extends ViewBuilder and adds no members; the snapshot diff builder
 * implements it.
 */
package com.dratafen.datasource.model.performance;

import com.dratafen.datasource.session.view.ViewBuilder;

public interface IPerformanceSnapDiffViewBuilder extends ViewBuilder {

}
