package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.ViewConfig;

/**
 * The configuration of a memory graph view.
 */
public interface GraphConfig extends ViewConfig {

}
