package com.dratafen.datasource.util;

/**
 * An action associated with an element of a {@link Matcher}.
 *
 * @see Matcher#isAccepted(String, String)
 */
public class PatternAction {

    /**
     * Constructs an instance with the specifed {@code name}
     * and which indicates whether or not the method is accepted.
     * @param name The action name.
     * @param include {@code true} if
     *      this action means the resulting profile data
     *      will include the "accepted" methods.
     */
    PatternAction(String name, boolean include)
    {
        // Interning makes equal action names share one String instance.
        mName = name.intern();
        mInclude = include;
    }

    /**
     * Returns the name of the action.
     * @return Never {@code null} nor empty.
     */
    public String name() { return mName; }

    /**
     * Indicates whether or not the action suggests
     * include or exclude.
     * @return {@code true} means the accepted method
     *      is to be included.
     */
    public boolean include() { return mInclude; }

    /**
     * Gives the bare name, for example "include" for IncludeExcludeActions.INCLUDE.
     */
    public String toString() { return mName; }

    /**
     * equals is not overridden, so two actions are equal only if they are the same instance.
     */
    private final String mName;
    private final boolean mInclude;
}
