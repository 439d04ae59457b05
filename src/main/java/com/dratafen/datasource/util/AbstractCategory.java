/*
 * Base node of a category tree; each instance registers itself by name in a shared Categories
 * registry when it is built. A node is either unfrozen or frozen. While unfrozen, rename, move and
 * delete may reshape the tree. After freezing, categorize and matches answer queries through the
 * node's matcher, and checkFrozen refuses the edits. Subclasses supply freezing, resetting,
 * matcher building and copying.
 */
package com.dratafen.datasource.util;

abstract class AbstractCategory implements Category {
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public Category categorize(String fqclass) {
		// categorize() assumes that methods are wildcarded
		checkFrozen(true);
		return categorize(fqclass, null);
	}

	@Override
	public boolean matches(String fqclass, String method) {
		checkFrozen(true);
		return mMatcher.matches(fqclass, method);
	}

	@Override
	public boolean isRoot() {
		return mParent == null;
	}
	
	@Override
	public FolderCategory getParent() {
		return mParent;
	}
	
	@Override
	public void rename(String name) throws InvalidCategoryException {
		checkFrozen(false);
		
		if(name == null)
			throw InvalidCategoryException.create(this, "category_name_null_msg");
		
		if(name.indexOf(',') != -1)
			throw InvalidCategoryException.create(this,
						"category_name_comma_msg", name);
		
		// The registry keys categories by name, so the entry is dropped under the old name and
		// added back under the new one, which repeats the duplicate-name check.
		mCategories.remove(this);
		mName = name;
		mCategories.add(this);
	}

	@Override
	public void move(FolderCategory dest, int index)
				throws InvalidCategoryException {
		assert dest.mCategories == mCategories;
		checkFrozen(false);
		
		// hasAncestor counts dest itself, so a folder cannot be moved into itself or into any of
		// its descendants.
		if(dest.hasAncestor(this))
			throw InvalidCategoryException.create(this,
						"category_move_to_child_msg", dest.getName(), getName());
		
		// Within the same parent, removing this node first shifts later siblings down by one.
		// Example: with children A,B,C, moving A to index 3 becomes index 2, so inserting into B,C
		// gives B,C,A.
		if(mParent == dest) {
			int old = dest.indexOf(this);
			if(index > old)
				--index;
		}
		
		mParent.remove(this);
		dest.add(index, this);
		mParent = dest;
	}

	@Override
	public void move(FolderCategory dest) throws InvalidCategoryException {
		checkFrozen(false);
		move(dest, dest.getNumChildren());
	}
	
	@Override
	public void delete() {
		checkFrozen(false);
		assert mParent != null;
		mParent.remove(this);
		mCategories.remove(this);
	}

	@Override
	public String toString() {
		return mName;
	}
	
	abstract void freeze()
				throws CircularCategoryRefException, InvalidCategoryException;
	
	abstract void reset();
	
	abstract ClassMethodMatcher doGetMatcher()
				throws CircularCategoryRefException, InvalidCategoryException;
	
	abstract AbstractCategory copy(FolderCategory parent,
				Categories categories);

	
	/**
	 * Only a parentless root may be nameless. The fields are set before registering so the
	 * registry can read the name.
	 */
	protected AbstractCategory(String name,
				FolderCategory parent, Categories categories)
				throws InvalidCategoryException {
		if(name == null && parent != null)
			throw InvalidCategoryException.create(this,
							"category_name_null_msg");
		
		if(name != null && name.indexOf(',') != -1)
			throw InvalidCategoryException.create(this,
						"category_name_comma_msg", name);
		
		mName = name;
		mParent = parent;
		mCategories = categories;
		categories.add(this);
	}
	
	/**
	 * Starts from this node itself, so a node counts as its own ancestor.
	 */
	protected boolean hasAncestor(Category cat) {
		Category curr = this;
		while(curr != null) {
			if(curr == cat)
				return true;
			
			curr = curr.getParent();
		}
		
		return false;
	}
	
	/**
	 * Throws unless the frozen flag equals the expected state: true for queries, false for edits.
	 */
	protected void checkFrozen(boolean frozen) {
		if(mFrozen != frozen)
			throw new CategoryFreezeException();
	}
	
	protected String mName;
	protected FolderCategory mParent;
	protected ClassMethodMatcher mMatcher;
	protected boolean mFrozen;

	protected final Categories mCategories;
}
