package com.dratafen.datasource.util;

/**
 * An element of a {@link Matcher}.
 *
 * @see Matcher#isAccepted(String, String)
 */
public abstract class MatcherElement {

    /**
     * The element contains a pattern match.
     */
    public static final int PATTERN_ELEMENT = 1;

    /**
     * The element contains a category match.
     */
    public static final int CATEGORY_ELEMENT = 2;

    /**
     * Defines the type of this class.
     * @return {@link #PATTERN_ELEMENT} or {@link #CATEGORY_ELEMENT}.
     */
    public abstract int type();

    /**
     * Returns the action associated with the method matcher.
     * @return The action, never {@code null}.
     */
    public PatternAction action() { return mAction; }

    /**
     * Returns {@code true} if this element is enabled.
     * @return {@code true} if this element is enabled.
     */
    public boolean isEnabled() { return mEnabled; }

    /**
     * Returns a new instance whose enabled status
     * is set to {@code enabled}.  If {@code enabled} is
     * the same as {@link #isEnabled()} then {@code this}
     * is returned.
     * @param enabled Desired enabled status.
     * @return The new instance.
     */
    public abstract MatcherElement enable(boolean enabled);

    /**
     * Returns the name to which this element corresponds.
     * @return The name of the element.  Never {@code null}
     *      nor empty.
     */
    public abstract String name();

    /**
     * Returns an instance of {@code MatcherElement}
     * given the {@code type}, {@code name} and {@code action}.
     * @param type Type of element: {@link #PATTERN_ELEMENT},
     *      or {@link #CATEGORY_ELEMENT}.
     * @param name Name of the element (pattern
     *      or category name.
     * @param action Action to associate.
     * @param enabled Whether or not the resulting element is
     *      enabled.
     * @return The instance.
     */
    public static MatcherElement create(
        int type, String name, PatternAction action, boolean enabled)
    {
        // An unknown type returns null when assertions are disabled, and fails with an
        // AssertionError when they are enabled.
        MatcherElement elem;
        switch(type) {
            case PATTERN_ELEMENT :
                elem = new PatternElement(name, action, enabled);
                break;
            case CATEGORY_ELEMENT :
                elem = new CategoryElement(name, action, enabled);
                break;
            default :
                elem = null;
                assert false;
                break;
        }
        return elem;
    }

    protected MatcherElement(PatternAction action, boolean enabled)
    {
        // action() promises a non-null value, but the assert enforces that only when assertions
        // are enabled.
        assert action != null;
        mAction = action;
        mEnabled = enabled;
    }

    /**
     * Both fields are final, so enable(boolean) must return a new instance instead of changing
     * this one.
     */
    protected final PatternAction mAction;
    protected final boolean       mEnabled;
}
