/*
 * Defines a leaf category by its filter list. doGetMatcher builds a fresh matcher from the filters
 * on every call. It first checks each nested category through that category's own doGetMatcher,
 * and uses the mGetMatcher flag to detect re-entry, which means a reference cycle. freeze caches
 * the built matcher and marks the category frozen. setFilters and freeze require the unfrozen
 * state, and categorize requires the frozen state.
 */
package com.dratafen.datasource.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A category defined as a list of filter patterns and
 * other filter categories.
 */
public class FilterCategory extends AbstractCategory {

    //
    // Method implementations
    //

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public MatcherElement[] getFilters() {
        // Returns a new array each call.
        return mFilters.toArray(new MatcherElement[ mFilters.size() ] );
    }

    public void setFilters(MatcherElement[] filters) {
        checkFrozen(false);
        // Copies the caller's array, so later changes to it have no effect here.
        mFilters = new ArrayList<MatcherElement>(Arrays.asList(filters));
    }

    @Override
    void freeze() throws CircularCategoryRefException, InvalidCategoryException {
        checkFrozen(false);
        
        // The matcher is built before the frozen flag is set, so a failed build leaves the
        // category unfrozen.
        mMatcher = doGetMatcher();
        mFrozen = true;
    }

    @Override
    void reset() {
        mFrozen = false;
        mMatcher = null;
        // Clearing the cycle flag lets a later build start clean.
        mGetMatcher = false;
    }

    @Override
    public ClassMethodMatcher getMatcher() {
        ClassMethodMatcher matcher = null;
        try {
            matcher = doGetMatcher();
        } catch (CategoryException ex) {
            // The checked category exceptions are wrapped as unchecked ones for public callers.
            throw new RuntimeException(ex);
        }
        return matcher;
    }

    @Override
    ClassMethodMatcher doGetMatcher() 
            throws CircularCategoryRefException, InvalidCategoryException {

        // The flag is already set only when this category's build is running further up the call
        // stack, as in A referring to B referring to A. The flag is cleared before throwing so the
        // category can be built again later.
        if (mGetMatcher) {
            mGetMatcher = false;
            throw new CircularCategoryRefException();
        }

        // The constructor accepts an empty list, so emptiness is rejected here, at build or freeze
        // time.
        if (mFilters.size() == 0) {
            mGetMatcher = false;
            throw InvalidCategoryException.create(this,
                "category_filters_empty_msg", mName);
        }

        // The flag is set before any recursion, and every exit path below clears it.
        mGetMatcher = true;

        ClassMethodMatcher matcher = new ClassMethodMatcher(mCategories);

        for (MatcherElement filter: mFilters) {
            if (filter instanceof CategoryElement) {
                String name = filter.name();
                Category c = mCategories.getCategory(name);
                if (c == null) {
                    mGetMatcher = false;
                    throw InvalidCategoryException.create(this,
                        "category_filter_bad_cat_msg",
                        mName, name);
                }
                try {

                    AbstractCategory ac = (AbstractCategory) c;
                    // The result is discarded; the call only surfaces cycles, empty categories or
                    // bad names in the nested category.
                    ac.doGetMatcher();

                } catch (CircularCategoryRefException ex) {

                    mGetMatcher = false;
                    String msg = Resources.instance().getMessage(
                                    "category_circular_ref_msg", mName, name);

                    // Each level rethrows with its own name. For A→B→A, B throws naming B and A,
                    // and then A throws naming A and B.
                    throw new CircularCategoryRefException(msg, this, c);
                } catch (InvalidCategoryException ex) {

                    mGetMatcher = false;
                    throw ex;
                }
            }

            // addElement resolves a category element again through mCategories, which builds that
            // category's matcher once more.
            matcher.addElement(filter);
        }

        mGetMatcher = false;
        return matcher;
    }
    
    @Override
    public Category categorize(String fqclass, String method) {
        checkFrozen(true);
        // Returns this category when the frozen matcher accepts the class and method, else null.
        return matches(fqclass, method) ? this : null;
    }

    @Override
    public int getNumChildren() {
        return 0;
    }

    @Override
    public Category[] getChildren() {
        // A single shared empty array.
        return sNoChildren;
    }

    @Override
    AbstractCategory copy(FolderCategory parent, Categories categories) {

        FilterCategory cat = null;
        try {
            // The copy gets its own list holding the same element objects and is attached to the
            // new parent.
            cat = new FilterCategory(mName, mFilters, parent, categories);
            if (parent != null) {
                parent.add(cat);
            }
        } catch (InvalidCategoryException ex) {
            // shouldn't happen
            assert false;
        }
        return cat;
    }

    //
    // Specific behavior
    //

    /**
     * A filter category must have at least one filter.
     */
    FilterCategory(String name, List<MatcherElement> filters,
                   FolderCategory parent, Categories categories)
            throws InvalidCategoryException {
        // A null list becomes empty. The category is still constructed and only fails later, in
        // doGetMatcher or freeze.
        super(name, parent, categories);

        if (filters == null) {
            mFilters = new ArrayList<MatcherElement>(0);
        } else {
            mFilters = new ArrayList<MatcherElement>(filters);
        }
    }

    //
    // data members
    //

    private ArrayList<MatcherElement> mFilters;
    /**
     * True only while this category's doGetMatcher is running.
     */
    private boolean mGetMatcher;

    private static Category[] sNoChildren = new Category[0];
}
