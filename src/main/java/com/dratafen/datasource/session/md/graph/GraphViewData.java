package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.ViewData;

/**
 * The data of a memory graph view; its rows are the graph's nodes.
 */
public interface GraphViewData extends ViewData {

}
