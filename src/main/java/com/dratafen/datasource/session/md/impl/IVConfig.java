/*
 * Holds the settings an instance view is built with: a class matcher, an integer criteria code and
 * the categories used to group rows. All three are set once in a constructor and never change.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;

/**
 * Implementation of the {@link InstanceViewConfig} interface.
 *
 */
class IVConfig implements InstanceViewConfig {

    private final ClassMethodMatcher mMatcher;
    private final int mCriteria;
    private final Categories mCategories;

    /**
     * Copies the three fields of another config; the matcher and categories objects are shared
     * with it, not duplicated.
     */
    IVConfig(IVConfig v) {
        mMatcher = v.mMatcher;
        mCriteria = v.mCriteria;
        mCategories = v.mCategories;
    }

    /**
     * Rejects a null matcher or null categories with IllegalArgumentException; the criteria code
     * is stored without any range check.
     */
    IVConfig(ClassMethodMatcher matcher, int criteria, Categories cats) {
        mMatcher = matcher;
        if (matcher == null) {
            throw new IllegalArgumentException(
                    "Illegal null ClassMethodMatcher value");
        }
        
        if (cats == null) {
            throw new IllegalArgumentException(
                    "Categories are required to build InstanceViewConfig.");
        }
        
        mCriteria = criteria;
        mCategories = cats;
    }

    Categories getCategories() {
        return mCategories;
    }

    public ClassMethodMatcher getMatcher() {
        return mMatcher;
    }

    public int getCriteria() {
        return mCriteria;
    }
}
