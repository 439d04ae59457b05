/*
 * Defines the coverage action set: include, exclude, and native, which also counts as including.
 * Include is the default for an empty action name and for nested include categories, and exclude
 * for nested exclude categories.
 */
package com.dratafen.datasource.util;

public class CoverageActions extends FilterActions {
    public static final PatternAction INCLUDE
        = new PatternAction("include", true);
    public static final PatternAction EXCLUDE
        = new PatternAction("exclude", false);
    public static final PatternAction NATIVE
        = new PatternAction("native", true);

    public static CoverageActions instance() {
        return mInstance;
    }

    private static final CoverageActions mInstance = new CoverageActions();

    private CoverageActions() {
        super(new PatternAction[] { INCLUDE, EXCLUDE, NATIVE }, INCLUDE,
              /* default for include category */ INCLUDE,
              /* default for exclude category */ EXCLUDE);
    }
}
