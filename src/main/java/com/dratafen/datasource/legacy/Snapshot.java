/*
 * A parsed snapshot: one header record and an untyped iterator whose elements SnapshotDumper casts
 * to SnapshotSection.
 */
package com.dratafen.datasource.legacy;

import java.util.Iterator;

public interface Snapshot {
	
	public SnapshotRecord getHeader();
	
	public Iterator getSections(); 
}
