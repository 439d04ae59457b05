/*
 * Category error for a reference cycle reported by freeze, carrying both the source category and
 * the referenced target.
 */
package com.dratafen.datasource.util;

public class CircularCategoryRefException extends CategoryException {
	
	CircularCategoryRefException(String msg, Category source,
				Category target) {
		super(msg, source);
		mTarget = target;
	}
	
	CircularCategoryRefException() {
		mTarget = null;
	}

	public Category getTarget() {
		return mTarget;
	}
	
	private final Category mTarget;
}
