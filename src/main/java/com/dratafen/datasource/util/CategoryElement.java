/*
 * Immutable matcher element that names another category with an include or exclude action. enable
 * returns a changed copy, and equality and hashing cover the name, action and enabled flag.
 */
package com.dratafen.datasource.util;

public class CategoryElement extends MatcherElement {
	
	private final String mName;

	public CategoryElement(String name, PatternAction action,
				boolean enabled) {
		super(action, enabled);
		assert name != null;
		mName = name;
	}
	
	public CategoryElement(String name, boolean include) {
		// A boolean include maps to the include or exclude action, always enabled.
		this(name, include ? IncludeExcludeActions.INCLUDE :
				IncludeExcludeActions.EXCLUDE, true);
	}
	
	public CategoryElement(String name) {
		this(name, true);
	}

	@Override
	public int type() {
		return 2;
	}
	
	@Override
	public String name() {
		return mName;
	}

	@Override
	public MatcherElement enable(boolean enabled) {
		return new CategoryElement(mName, mAction, enabled);
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof CategoryElement) {
			CategoryElement other = (CategoryElement)o;
			return this == o || (mEnabled == other.mEnabled &&
						mAction == other.mAction &&
						mName.equals(other.mName));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int hash = mName.hashCode();
		hash ^= mAction.hashCode();
		hash ^= Boolean.valueOf(mEnabled).hashCode();
		return hash;
	}
	
	public static class IllegalCategoryException
		extends IllegalArgumentException {
	}
}
