package com.dratafen.datasource.session.prof;

import com.dratafen.datasource.session.SnapshotSession;

/**
 * If creating a Session anyway as part of your work, why not check if the
 * snapshot has Prof information.
 */
public interface ProfSnapshotSession extends ProfSession, SnapshotSession {
    /**
     * Prof version of {@link com.dratafen.datasource.session.SnapshotSession.SnapshotInfo SnapshotInfo}
     *
     */
    public interface ProfSnapshotInfo extends SnapshotInfo {
        /**
         * query snapshot for deadlock information.
         */
        public boolean hasDeadlockData();

        /**
         * query snapshot for object tracking.
         */
        public boolean hasObjectData();

        /**
         * query snapshot for cpu time.
         */
        public boolean hasCPUTime();
    }

    /**
     * Returns the prof variant, so callers can read the deadlock, object and CPU flags without a
     * cast.
     */
    public ProfSnapshotInfo getSnapshotInfo();


}
