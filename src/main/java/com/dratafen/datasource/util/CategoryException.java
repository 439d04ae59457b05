/*
 * Checked error from category operations, optionally carrying the category that caused it.
 */
package com.dratafen.datasource.util;

public class CategoryException extends Exception {
	
	CategoryException(String msg, Category source) {
		super(msg);
		mSource = source;
	}
	
	CategoryException(String msg) {
		this(msg, null);
	}
	
	CategoryException() {
		mSource = null;
	}
	
	public Category getSource() {
		return mSource;
	}
		
	private final Category mSource;
}
