package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.SnapshotSession;

public interface MDSnapshotSession extends MDSession, SnapshotSession {
	
	/**
	 * Narrowed to the memory info, which adds flags for the kinds of data the snapshot holds.
	 */
	public MDSnapshotInfo getSnapshotInfo();
	
    public interface MDSnapshotInfo extends SnapshotSession.SnapshotInfo {
    	
    	/**
    	 * Returns true if the snapshot has UseCase class counts
    	 */
    	public boolean hasUseCase();
    	
    	/**
    	 * Returns true if the snapshot has dead class counts
    	 */
    	public boolean hasDeadClassCounts();
    	
    	/**
    	 * Returns true if the snapshot has dead class traces
    	 */
    	public boolean hasDeadClassTraces();
    	
    	public boolean hasHeapDump();
    	
    	public boolean hasTraces();
    	
    	public boolean hasFieldInfo();
    	
    	public boolean hasMethodInfo();
    }
}
