/*
 * Contract for a node in a category tree: folders hold children, the other nodes hold filters, and
 * a matcher decides whether a class and method belong. Edits reshape the tree, while queries find
 * the category for a name.
 */
package com.dratafen.datasource.util;

public interface Category {
		
	String getName();
	
	boolean isFolder();
	
	MatcherElement[] getFilters();
	
	ClassMethodMatcher getMatcher();

		
	Category categorize(String fqclass, String method);
	
	Category categorize(String fqclass);
	
	boolean matches(String fqclass, String method);

	boolean isRoot();
	
	FolderCategory getParent();
	
	int getNumChildren();
	
	Category[] getChildren();
	
	void rename(String name) throws InvalidCategoryException;
	
	void move(FolderCategory dest, int index)
				throws InvalidCategoryException;
	
	void move(FolderCategory dest) throws InvalidCategoryException;
	
	void delete();
	
}
