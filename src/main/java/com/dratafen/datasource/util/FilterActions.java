package com.dratafen.datasource.util;

/**
 * The order of actions does not affect find, since every action is tested and a second match
 * throws.
 */
public abstract class FilterActions {
    /**
     * @param defIncl the default action for a nested
     * include category
     * @param defExcl the default action for a nested
     * exclude category
     */
    FilterActions(PatternAction[] actions, PatternAction deflt,
                  PatternAction defIncl, PatternAction defExcl) {
        mActions = actions;
        mDefault = deflt;
        mDefaultIncl = defIncl;
        mDefaultExcl = defExcl;
    }

    /**
     * Finds an action by name, or returns the default action
     * if the name is empty or null.
     *
     * @param action the name, at least prefix of the target,
     * may be <tt>null</tt> or empty, in which case
     * the default is returned
     * @return the matching action
     * @exception IllegalArgumentException if the action name doesn't uniquely
     * match an action
     */
    public PatternAction find(String action)
            throws IllegalArgumentException {

        if (action == null || action.equals("")) {
            return mDefault;
        }

        PatternAction found = null;
        int len = action.length();
        for (PatternAction pa: mActions) {
            String curr = pa.name();
            // Case-insensitive prefix test against every action: with CoverageActions "INC" finds
            // include, a prefix shared by two names throws as ambiguous, and a name longer than
            // every action throws as invalid.
            if (len <= curr.length()
                && action.equalsIgnoreCase(curr.substring(0, len))) {

                if (found != null) { // duplicate match error
                    String msg = Resources.instance().getMessage(
                                    "pa_ambiguous_msg", action);
                    throw new IllegalArgumentException(msg);
                }
                found = pa;
            }
        }

        if (found == null) {
            String msg = Resources.instance().getMessage(
                            "pa_invalid_msg", action);
            throw new IllegalArgumentException(msg);
        }

        return found;
    }

    /**
     * Returns a copy so callers cannot reorder or replace the actions find searches.
     */
    public PatternAction[] getActions() {
        PatternAction[] copy = new PatternAction[mActions.length];
        System.arraycopy(mActions, 0, copy, 0, copy.length);
        return copy;
    }

    public PatternAction getDefault() {
        return mDefault;
    }

    public PatternAction getDefaultInclude() {
        return mDefaultIncl;
    }

    public PatternAction getDefaultExclude() {
        return mDefaultExcl;
    }

    protected final PatternAction[] mActions;
    protected final PatternAction mDefault;
    protected final PatternAction mDefaultIncl; // default for nested includes
    protected final PatternAction mDefaultExcl; // default for nested excludes

}
