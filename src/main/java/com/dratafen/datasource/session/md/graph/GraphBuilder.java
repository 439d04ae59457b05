package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.ViewBuilder;

/**
 * A task that builds a memory graph view.
 */
public interface GraphBuilder extends ViewBuilder {

    public GraphConfig getViewConfig();
}
