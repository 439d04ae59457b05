package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.ViewBuilder;

/**
 * A task running one step of a leak doctor session.
 */
public interface LeakDoctorSession extends ViewBuilder {

    public LeakDoctorData getData();
}
