package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.graph.GraphViewData;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.session.view.DataObject;

/**
 * The visible graph after a graph operation. The nodes are copied when the
 * data is built, because undo and redo change the session's graph.
 */
class GVData implements GraphViewData {

    private final Node[] mNodes;
    private final String mDescription;

    GVData(final GraphSession session, final GraphSession.Changes changes, final String description) {
        mNodes = session.getNodes();
        mDescription = description;
    }

    public DataObject[] getRows() {
        return mNodes;
    }

    public String getShortDescription() {
        return mDescription;
    }

    public String getLongDescription() {
        return mDescription;
    }
}
