package com.dratafen.datasource.legacy;

/**
 * Values may be Numbers; SnapshotDumper prints them through toString.
 */
public interface SnapshotField {
	
	/**
	 * Get a field's name.
	 * @return the field name
	 */
	public String getName();
	/**
	 * Get a field's value.
	 * @return the field value
	 */
	public Object getValue();
}
