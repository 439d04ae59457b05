/*
 * Marker type for a view builder that produces snapshot difference data.
 */
package com.dratafen.datasource.model.memory;

import com.dratafen.datasource.session.view.ViewBuilder;

public interface ISnapDiffViewBuilder extends ViewBuilder {

}
