/*
 * Unchecked error thrown when a category operation runs in the wrong frozen state.
 */
package com.dratafen.datasource.util;

public class CategoryFreezeException extends RuntimeException {
	public CategoryFreezeException() {}
}
