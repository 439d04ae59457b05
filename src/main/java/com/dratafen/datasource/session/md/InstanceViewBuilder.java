package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.view.ViewBuilder;

/**
 * A view builder whose config is narrowed to an instance view config, so callers can read the
 * criteria and matcher without a cast.
 */
public interface InstanceViewBuilder extends ViewBuilder {

    /**
     * ViewBuilder.getViewConfig returns the more generic ViewConfig, this method
     * returns the more specific InstanceViewConfig which contains information
     * about the criteria and filter.
     */
    public InstanceViewConfig getViewConfig();

}
