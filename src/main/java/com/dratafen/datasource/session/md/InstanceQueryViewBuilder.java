package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.view.ViewBuilder;

/**
 * A view builder whose config is narrowed to an instance query config, so callers can read the
 * query expression without a cast.
 */
public interface InstanceQueryViewBuilder extends ViewBuilder {

    /**
     * ViewBuilder.getViewConfig returns the more generic ViewConfig, this method
     * returns the more specific InstanceQueryViewConfig which contains information
     * about the expression and the summary object.
     */
    public InstanceQueryViewConfig getViewConfig();

}
