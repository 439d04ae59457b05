package com.dratafen.datasource.util;

/**
 * Defines exhaustively the actions that can be used
 * to select/reject methods based on their class or method
 * name.
 */
public class IncludeExcludeActions extends FilterActions {

    /** Action that includes the matched methods. */
    public static final PatternAction INCLUDE = new PatternAction("include", true);

    /** Action that excludes the matched methods. */
    public static final PatternAction EXCLUDE = new PatternAction("exclude", false);

    /**
     * Returns the single instance of this class.
     * It does not need to be treated like a singleton.
     * @return The instance.
     */
    public static IncludeExcludeActions instance() {
        return mInstance;
    }

    private IncludeExcludeActions() {
        super(new PatternAction[] { INCLUDE, EXCLUDE }, INCLUDE, INCLUDE, EXCLUDE);
    }

    /**
     * Static fields initialize in textual order, so INCLUDE and EXCLUDE are already set when this
     * instance is built. Moving this declaration above them would pass nulls to the constructor.
     */
    private static final IncludeExcludeActions mInstance =
            new IncludeExcludeActions();
}
