/*
 * Defines a category as an ordered list of child categories, either filter categories or folders.
 * Its matcher adds one category element per child, last to first; because newer patterns are tried
 * first, the first child's patterns are tested first. categorize first checks the folder's own
 * matcher, then asks the children last to first, and returns the first child that claims the name.
 * freeze rejects an empty folder, freezes the children depth-first, and then caches the matcher.
 * Changes to the children require the unfrozen state.
 */
package com.dratafen.datasource.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A category defined as a hierarchy of sub-categories.
 * @see Category
 */
public class FolderCategory extends AbstractCategory {

    //
    // Method implementation
    //

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public MatcherElement[] getFilters() {
        // The loop runs backwards but fills by index, so the array keeps child order.
        int len = mChildren.size();
        MatcherElement[] filters = new MatcherElement[len];
        for (int i = len - 1; i >= 0; i--) {
            filters[i] = new CategoryElement(mChildren.get(i).getName());
        }
        return filters;
    }

    @Override
    void freeze() throws CircularCategoryRefException, InvalidCategoryException {
        checkFrozen(false);

        // A folder must have at least one child.
        if (mChildren.size() == 0) {
            throw InvalidCategoryException.create(this,
                                "category_folder_empty_msg", mName);
        }

        for (AbstractCategory child: mChildren) {
            // Children are frozen before the parent. If one throws, the children before it stay
            // frozen while this folder does not.
            child.freeze();
        }

        mFrozen = true;

        mMatcher = getMatcher();
    }

    @Override
    void reset() {
        // The reset recurses, so the whole subtree becomes editable again.
        mFrozen = false;
        mMatcher = null;
        for (AbstractCategory child: mChildren) {
            child.reset();
        }
    }

    @Override
    public ClassMethodMatcher getMatcher() {
        ClassMethodMatcher matcher = null;
        try {
            matcher = doGetMatcher();
        } catch (CategoryException ex) {
            throw new RuntimeException(ex);
        }
        return matcher;
    }

    @Override
    ClassMethodMatcher doGetMatcher() 
            throws CircularCategoryRefException, InvalidCategoryException {

        // A folder keeps no cycle flag; a cycle is caught by the flag of a FilterCategory on the
        // path.
        ClassMethodMatcher matcher = new ClassMethodMatcher(mCategories);

        for (int i = mChildren.size() - 1; i >= 0; i--) {
            AbstractCategory child = mChildren.get(i);
            // The result is discarded; the call only surfaces errors in the child's subtree.
            child.doGetMatcher(); // check refs
            // Resolved by name through mCategories, so each child's name must be found there, or
            // UnknownCategoryException is thrown.
            matcher.addCategory(new CategoryElement(child.getName()));
        }

        return matcher;
    }

    /**
     * The resulting category is a descendant of this category, or
     * this category if no
     * subcategory matches and this category's filters match.
     */
    @Override
    public Category categorize(String fqclass, String method) {
        // Requires the frozen state.
        checkFrozen(true);

        if (matches(fqclass, method)) {
            // Children are tried last to first; for children [A, B] that both match, B is
            // returned. When no child matches, the folder itself is returned.
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                AbstractCategory child = mChildren.get(i);
                Category match = child.categorize(fqclass, method);
                if (match != null) {
                    return match;
                }
            }

            return this;
        }
        return null;
    }


    @Override
    public int getNumChildren() {
        return mChildren.size();
    }

    @Override
    public Category[] getChildren() {
        // Returns a new array each call.
        return mChildren.toArray(new Category[mChildren.size()]);
    }

    public FilterCategory addFilterCategory(String name,
                                            List<MatcherElement> filters)
            throws InvalidCategoryException {
        // Appends at the end.
        return addFilterCategory(mChildren.size(), name, filters);
    }

    public FilterCategory addFilterCategory(int index,
                                            String name,
                                            List<MatcherElement> filters)
            throws InvalidCategoryException {
        FilterCategory filter = new FilterCategory(name, filters,
                                                   this, mCategories);
        add(index, filter);
        return filter;
    }

    public FolderCategory addFolder(String name)
            throws InvalidCategoryException {
        return addFolder(mChildren.size(), name);
    }

    public FolderCategory addFolder(int index, String name) 
            throws InvalidCategoryException {
        FolderCategory folder = new FolderCategory(name, this, mCategories);
        add(index, folder);
        return folder;
    }

    @Override
    public void delete() {
        // Descendants are deleted depth-first before the folder itself.
        assert mParent != null; // root always defined
        checkFrozen(false);

        // iterate over a copy of the children

        ArrayList<Category> children = new ArrayList<Category>(mChildren);
        for (Category child: children) {
            child.delete();
        }
        super.delete();
    }

    void add(int index, AbstractCategory child) {
        checkFrozen(false);
        // index must lie between 0 and the child count, or ArrayList throws.
        mChildren.add(index, child);
    }

    void add(AbstractCategory child) {
        checkFrozen(false);
        mChildren.add(child);
    }

    boolean remove(AbstractCategory child) {
        checkFrozen(false);

        assert mChildren.indexOf(child) != -1;
        // Returns false when the child is absent and assertions are off.
        return mChildren.remove(child);
    }

    int indexOf(Category child) {
        return mChildren.indexOf(child);
    }

    @Override
    public AbstractCategory copy(FolderCategory parent, Categories categories) {
        FolderCategory folder;
        try {
            folder = new FolderCategory(mName, parent, categories);
            if (parent != null) {
                // The new folder is attached before its children are copied into it, and the
                // children keep their order.
                parent.add(folder);
            }
        } catch (InvalidCategoryException ex) {
            // shouldn't happen
            assert false;
            // A copy that cannot be created returns null.
            return null;
        }

        for (AbstractCategory child: mChildren) {
            child.copy(folder, categories);
        }

        return folder;
    }

    //
    // Specific behavior
    //

    FolderCategory(String name, FolderCategory parent, Categories categories)
            throws InvalidCategoryException {
        super(name, parent, categories);
    }

    //
    // data members
    //

    private ArrayList<AbstractCategory> mChildren
        = new ArrayList<AbstractCategory>();
}
