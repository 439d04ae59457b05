package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotField;

/**
 * A named value read from a legacy snapshot record.
 */
public class GenericSnapshotField implements SnapshotField {

	private final String mName;
	private final Object mValue;

	public GenericSnapshotField(String name, Object value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public Object getValue() {
		return mValue;
	}
}
