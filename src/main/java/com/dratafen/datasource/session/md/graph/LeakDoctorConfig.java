package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewConfig;

/**
 * The configuration of a leak doctor session.
 */
public interface LeakDoctorConfig extends ViewConfig {

    public DataObject getStartingInstance();
}
