package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.ViewData;

/**
 * The referrer tree of a leak doctor session.
 */
public interface LeakDoctorData extends ViewData {

    public ReferrerNode getInstance();

    public ReferrerNode[] getRows();

    public ReferrerNode[] getSuggestedFocusPath();

    public ReferrerNode[] getRemovedEdges();

    /** @return true if the instance is still reachable from a root */
    public boolean isPinned();

    public boolean hasRoots();
}
