/*
 * Holds an ordered list of filter elements and answers whether a class name, a method, or a
 * class.method() string is included. Every added element is recorded in mElements in the order
 * added, for getElements and toFilters. Enabled patterns also go to the front of mPatterns, so the
 * most recently added pattern is tried first, and the first pattern that returns an action
 * decides. A category element is looked up in the Categories and replaced by that category's own
 * elements, with actions flipped when the element excludes. Without Categories, any category
 * element is rejected.
 */
package com.dratafen.datasource.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Matches on fully-qualified class names and on fully-qualified
 * class.method() signatures.
 */
public class ClassMethodMatcher {
    /**
     * Thrown when a category element cannot be resolved; create builds the message from the
     * resource key and the category name.
     */
    public static class UnknownCategoryException
            extends IllegalArgumentException {
        UnknownCategoryException(String msg) {
            super(msg);
        }

        static UnknownCategoryException create(String name) {
            String msg = Resources.instance().getMessage(
                      "matcher_unknown_cat_msg", name);
            return new UnknownCategoryException(msg);
        }
    }

    /**
     * Only a matcher built with non-null categories can accept category elements.
     */
    public ClassMethodMatcher(Categories categories) {
        mCategories = categories;
    }

    /**
     * With no categories set, any later category element throws UnknownCategoryException.
     */
    public ClassMethodMatcher() {
    }

    /**
     * @exception UnknownCategoryException if a category element does not
     *    name a category known to <tt>categories</tt>
     */
    public ClassMethodMatcher(Categories categories,
                              Iterable<MatcherElement> filters) {
        // mCategories must be set before addElements, because category elements are resolved
        // through it.
        mCategories = categories;
        addElements(filters);
    }

    public ClassMethodMatcher(Categories categories, String filters) {
        // The FilterString here has no Categories, so parse drops category parts from the string
        // and only pattern elements reach this matcher.
        this(categories, new FilterString().parse(filters));
    }

    public ClassMethodMatcher(String filters) {
        this(null, filters);
    }

    public void addPattern(PatternElement pattern) {
        // The element is applied before it is recorded, so a category that fails to resolve is
        // never listed in mElements.
        doAddPattern(pattern);
        mElements.add(pattern);
    }

    public void addCategory(CategoryElement category)
            throws IllegalArgumentException {
        doAddCategory(category);
        mElements.add(category);
    }

    public void addElement(MatcherElement element) {
        doAddElement(element);
        mElements.add(element);
    }

    public void addElements(Iterable<MatcherElement> elements) {
        // If one element throws, the elements before it stay added.
        for (MatcherElement element: elements) {
            doAddElement(element);
            mElements.add(element);
        }
    }

    private void doAddElement(MatcherElement element) 
            throws IllegalArgumentException {
        // type 2 is a category element, anything else a pattern
        if (element.type() == 2) {
            doAddCategory( (CategoryElement) element);
        } else {
            doAddPattern( (PatternElement) element);
        }
    }

    private void doAddPattern(PatternElement pattern) {
        if (pattern.isEnabled()) {
            // Inserting at index 0 makes newer patterns win. For example, after adding a.*:include
            // and then a.B:exclude, a.B is tested first and is excluded. Disabled patterns are
            // kept only in mElements, so they are written out but never matched.
            mPatterns.add(0, pattern);
        }
    }

    private void doAddCategory(CategoryElement element)
            throws IllegalArgumentException {

        String name = element.name();
        // Without categories, no name can resolve.
        if (mCategories == null) {
            throw UnknownCategoryException.create(name);
        }
        Category cat = mCategories.getCategory(name);
        if (cat == null) {
            throw UnknownCategoryException.create(name);
        }

        // A disabled category is still looked up, so an unknown name throws, but it adds no
        // patterns.
        if (element.isEnabled()) {
            // The category's recorded elements, including nested category elements. Each goes back
            // through doAddElement, so nested categories expand recursively against this matcher's
            // categories. None of them enter mElements, so toFilters lists only the category
            // element itself.
            List<MatcherElement> filters = cat.getMatcher().getElements();
            if (!element.action().include()) {
                // An excluding category element flips every action. A nested category element in
                // the list is flipped too, and its own contents are then inverted once more when
                // it expands.
                filters = invertFilters(filters);
            }

            for (MatcherElement e: filters) {
                doAddElement(e);
            }
        }
    }

    /**
     * Returns whether the class and method match the filters.
     *
     * @param fqclass the fully qualified class name
     * @param method the method name
     * @return whether the first matching pattern includes; if no
     * matches, returns <tt>false</tt>
     */
    public boolean matches(String fqclass, String method) {
        // Patterns are tried newest first, and the first non-null action decides.
        for (PatternElement pattern: mPatterns) {
            PatternAction action = pattern.match(fqclass, method);
            if (action != null) {
                return action.include();
            }
        }
        // A name that no pattern matches is excluded.
        return false;
    }

    /**
     * Returns whether the fully-qualified class matches the filters.
     *
     * @param fqclass a class name, must not contain method information
     *    (such as the name and signature); if no matches, returns
     *    <tt>false</tt>
     */
    public boolean matchesClass(String fqclass) {
        for (PatternElement pattern: mPatterns) {
            PatternAction action = pattern.matchClass(fqclass);
            if (action != null) {
                return action.include();
            }
        }
        return false;
    }

    /**
     * Returns whether the fully-qualified method signature matches the filters.
     *
     * @param fqcmethod the fully qualified method;
     * if no matches, returns <tt>false</tt>
     */
    public boolean matchesMethod(String fqcmethod) {
        for (PatternElement pattern: mPatterns) {
            PatternAction action = pattern.matchMethod(fqcmethod);
            if (action != null) {
                return action.include();
            }
        }
        return false;
    }

    public List<MatcherElement> getElements() {
        // A copy, so callers cannot change the recorded list.
        return new ArrayList<MatcherElement>(mElements);
    }

    @Override
    public String toString() {
        return toFilters();
    }

    public String toFilters() {
        // Disabled elements are written too, each carrying the disable suffix.
        return new FilterString(mCategories).toFilters(mElements);
    }

    /**
     * Each element is rebuilt with the same type, name and enable flag and the opposite action.
     * Any action that is not include becomes INCLUDE, so a native action, which includes, becomes
     * EXCLUDE.
     */
    private List<MatcherElement> invertFilters(List<MatcherElement> filters) {

        ArrayList<MatcherElement> inverted
            = new ArrayList<MatcherElement>(filters.size());
        for (MatcherElement element: filters) {
            int type = element.type();
            String name = element.name();
            PatternAction action;
            if (element.action().include()) {
                action = IncludeExcludeActions.EXCLUDE;
            } else {
                action = IncludeExcludeActions.INCLUDE;
            }
            boolean enable = element.isEnabled();
            inverted.add(MatcherElement.create(type, name, action, enable));
        }

        return inverted;
    }

    /**
     * Enabled patterns only, newest first, with categories already expanded.
     */
    private final ArrayList<PatternElement> mPatterns = 
        new ArrayList<PatternElement>();

    /**
     * Elements exactly as added, in add order, with categories unexpanded.
     */
    private final ArrayList<MatcherElement> mElements = 
        new ArrayList<MatcherElement>();

    private Categories mCategories;

    /**
     * args[0] is loaded as a categories file only if that file exists, and the filters are then
     * read from args[1]; otherwise args[0] holds the filters. Each remaining argument ending in
     * "()" is tested as a method, and any other argument as a class.
     */
    public static void main(String[] args)
            throws IllegalArgumentException, IOException {
        Categories cats = new Categories();
        File catfile = new File(args[0]);
        int start = 0;
        if (catfile.exists()) {
            cats.load(new FileInputStream(catfile));
            start = 1;
        }
        ClassMethodMatcher matcher = new ClassMethodMatcher(cats);
        FilterString fs = new FilterString(cats);
        matcher.addElements(fs.parse(args[start]));

        System.out.println(args[start]);
        // toString delegates to toFilters, so the same text prints twice.
        System.out.println(matcher.toString());
        System.out.println(matcher.toFilters());
        System.out.println();

        for (int i = start + 1; i < args.length; i++) {
            System.out.print(args[i]);
            boolean match;
            if (args[i].endsWith("()")) {
                match = matcher.matchesMethod(args[i]);
            } else {
                match = matcher.matchesClass(args[i]);
            }
            if (!match) {
                System.out.print(" no");
            }
            System.out.println(" match");
        }
    }
}
