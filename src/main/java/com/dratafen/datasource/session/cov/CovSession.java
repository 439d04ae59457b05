package com.dratafen.datasource.session.cov;

import com.dratafen.datasource.session.SnapshotSessionException;

/**
 * A codecoverage session.
 * 
 */
public interface CovSession
{
    /**
     * Get data about the classes which were profiled as part of the
     * coverage data collection session.
     * @return data about the classes which were profiled as part of the
     * coverage data collection session
     */
    ClassData[] getClassData() throws SnapshotSessionException;
}
