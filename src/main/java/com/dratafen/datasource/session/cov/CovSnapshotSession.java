package com.dratafen.datasource.session.cov;

import com.dratafen.datasource.session.SnapshotSession;

/**
 * A read-only coverage session interface.
 * 
 */
public interface CovSnapshotSession extends SnapshotSession, CovSession
{
    /**
     * Get information about a coverage data collection session
     * @return information about the coverage data collection session
     */
    CovSnapshotInfo getSnapshotInfo();

    /**
     * Provides details about the coverage data collected in a coverage data collection
     * session.
     * 
     */
    static interface CovSnapshotInfo extends SnapshotSession.SnapshotInfo
    {
        /**
         * Does this coverage session include line data?
         * @return Does this coverage session include line data?
         */
        boolean hasLineData();

        /**
         * Does this coverage session include condition data?
         * @return Does this coverage session include condition data?
         */
        boolean hasConditionData();

        /**
         * Does this coverage session include abstract method data?
         * @return Does this coverage session include abstract method data?
         */
        boolean hasAbstractMethods();
    }
}
