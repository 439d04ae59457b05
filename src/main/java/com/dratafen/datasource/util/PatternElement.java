package com.dratafen.datasource.util;

import java.util.regex.Pattern;

/**
 * Encapsulation of a glob-like pattern string, which can be used to match fully
 * qualified class and methods names. The basic syntax of a pattern is
 *
 * <pre>
 * [[[pkg.]class]][.method][()]
 * </pre>
 *
 * Some examples:
 *
 * <pre>
 * java.lang.Object.hashCode() (methods can have any modifiers)
 * *.Obj*.hash*           (wildcards OK in all components)
 * Object.hashCode()      (missing components are same as specifying *)
 * Object()               (methods are specified with "()" at the end)
 * hashCode()             (same as *.*.hashCode())
 * </pre>
 *
 * Patterns are written in little-endian order. This is particularly useful
 * because users can simply write the name of a method without worrying about
 * the fully-qualified class name.
 * <p>
 * Matching a pattern against a fully-qualified class returns <code>null</code>
 * if the pattern does not apply.
 */
public class PatternElement extends MatcherElement {
    /**
     * Suffix marking the method part of a pattern.
     */
    private static final String METHOD_PARENS = "()";

    /** The glob associated with this pattern. */
    private final String mGlob;

    /** The canonical form of the pattern string. */
    private final String mCanonical;

    /** The regular expression this pattern compiles to. */
    private final String mRegex;

    /** The regular expression pattern this pattern compiles to. */
    private final Pattern mPattern;

    /** The action associated with this pattern. */
    private final PatternAction mAction;

    /** true if pattern is for an array class; else false. */
    private final boolean mIsArrayClass;

    /** Placeholder name filling in missing class or method parts when matching. */
    private static final String INVALID_NAME = "-";

    /*
     * Wildcards used to canonicalize the pattern.
     *
     */

    private static final String ANY_METHOD = "*"+METHOD_PARENS;
    /**
     * A missing class part becomes "*.*": any package and any class, with a separator between
     * them.
     */
    private static final String ANY_CLASS = "*.*";
    private static final String ANY_PKG = "*";
    /**
     * Method-part wildcards stop at '.' and '$', so "get*" cannot reach into a nested class;
     * class-part wildcards use WILDCARD_RE and may span packages.
     */
    private static final String NO_DOT_WILDCARD_RE = "[^.$]*";
    private static final String WILDCARD_RE = ".*";
    private static final String SPACES_RE = " *";
    /**
     * A dot in a pattern matches '.' or '$', so "Outer.Inner" also matches "Outer$Inner".
     */
    private static final String DOT_RE = "[.$]";

    /**
     * Get a new <code>PatternElement</code> instance.
     *
     * @param glob the string used to match classes and methods against
     * @param action action associated with matching
     * @param enabled enabled status
     * @throws IllegalArgumentException if the class or method part of the
     * pattern is empty
     */
    public PatternElement(String glob, PatternAction action, boolean enabled)
                        throws IllegalArgumentException {
        super(action, enabled);
        mGlob = glob;
        mAction = action;
        // Order matters: toRegex relies on the canonical form always holding a '.' and ending in
        // "()", e.g. "hashCode()" becomes "*.*.hashCode()".
        mCanonical = canonicalize(mGlob);
        mRegex = toRegex(mCanonical);
        mPattern = Pattern.compile(mRegex);
        if ((mCanonical.indexOf('[') != -1) || (mCanonical.indexOf(']') != -1)) {
            mIsArrayClass = true;
        }
        else {
            mIsArrayClass = false;
        }
    }

    /**
     * Get a new <code>PatternElement</code> instance.
     *
     * @param glob the string used to match classes and methods against
     * @param include if true, classes matching this string are included in the
     * analysis; else they are excluded
     */
    public PatternElement(String glob, boolean include) {
        this(glob, include ? IncludeExcludeActions.INCLUDE :
             IncludeExcludeActions.EXCLUDE, true);
    }

    /**
     * Get a new <code>PatternElement</code> instance. Matching classes are
     * included in the analysis.
     *
     * @param glob the string used to match classes and methods against
     */
    public PatternElement(String glob) {
        this(glob, true);
    }

    /**
     * Get a new <code>PatternElement</code> instance.
     *
     * @param fqclass fully-qualified class
     * @param method method name (may be <code>null</code>)
     * @param include if true, matching classes and methods are included in the
     * analysis; else they are excluded
     */
    public PatternElement(String fqclass, String method, boolean include) {
        // A null method means any method: ("java.lang.Object", null) becomes
        // "java.lang.Object.*()".
        this(fqclass + '.' + (method == null ? ANY_METHOD : method + METHOD_PARENS), include);
    }

    /**
     * Get a new <code>PatternElement</code> instance. Matching classes and
     * methods are included into the analysis.
     *
     * @param fqclass fully-qualified class
     * @param method method name (may be <code>null</code>)
     */
    public PatternElement(String fqclass, String method) {
        this(fqclass, method, true);
    }

    /**
     * Get the type of this pattern.
     *
     * @return the pattern type
     */
    @Override
    public int type() {
        return 1;
    }

    /**
     * Get the fully-qualified class name for this pattern.
     * For array classes the part before the last '.' is returned.
     *
     * @return a string
     */
    @Override
    public String name() {
        String name;
        if (mIsArrayClass) {
            // Drops the part after the last '.', e.g. "java.lang.String[].*()" gives
            // "java.lang.String[]"; non-array patterns keep the method part.
            name = mCanonical.substring(0, mCanonical.lastIndexOf('.'));
        }
        else {
            name = mCanonical;
        }
        return name;
    }

    /**
     * The original glob string passed in at construction time.
     *
     * @return a string
     */
    public String glob() {
        return mGlob;
    }

    /**
     * The canonical form of the glob, i.e. <code>class.method()</code> with
     * missing components replaced by wildcards.
     *
     * @return a string
     */
    public String canonical() {
        return mCanonical;
    }

    /**
     * Get the action associated with this pattern.
     *
     * @return a <code>PatternAction</code>
     */
    @Override
    public PatternAction action() {
        return mAction;
    }

    /**
     * Enable/disable this pattern and return a new <code>PatternElement</code>
     * instance.
     *
     * @param enabled enabled status
     * @return a <code>MatcherElement</code>
     */
    @Override
    public MatcherElement enable(boolean enabled) {
        // Built from the canonical form, which canonicalizes to itself; the copy matches the same
        // names, but its glob() returns the canonical form.
        return new PatternElement(mCanonical, mAction, enabled);
    }

    /**
     * The regular expression this pattern resolves to.
     *
     * @return a string
     */
    public String regex() {
        return mRegex;
    }

    /**
     * The <code>String</code> representation of this object.
     *
     * @return a <code>PatternElement</code> string
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(mCanonical);
        buf.append('/');
        buf.append(mAction.name());
        buf.append('/');
        buf.append(mEnabled);
        return buf.toString();
    }

    /**
     * Match specified arguments against this pattern. The class must be
     * specified; the method may be omitted. Note that class name should
     * be fully-qualified, e.g., minus the 'L' and ';'.
     *
     * @param fqclass fully-qualified class name
     * @param method method name or <code>null</code>
     * @return a <code>PatternAction</code> or <code>null</code> if no match
     */
    public PatternAction match(String fqclass, String method) {
        // The placeholder "-" is accepted only by a method wildcard such as "*()", so a class
        // query never matches a pattern naming a specific method.
        if (method == null) { method = INVALID_NAME; }
        StringBuilder buf = new StringBuilder(fqclass.length() + 1 + method.length());
        // Classes without a package get an empty package part
        if (fqclass.indexOf('.') == -1) {
            buf.append('.');
        }
        buf.append(fqclass);
        buf.append('.');
        buf.append(method);
        return mPattern.matcher(buf).matches() ? mAction : null;
    }

    /**
     * Match a class string against this pattern. Note that class name should
     * be fully-qualified, e.g., minus the 'L' and ';'. This method does
     * nothing with arrays (as String argument) since its up to the caller
     * to augment the <i>basename</i> with array notation.
     *
     * @param fqclass fully-qualified class name
     * @return a <code>PatternAction</code> or <code>null</code> if no match
     */
    public PatternAction matchClass(String fqclass) {
        return match(fqclass, null);
    }

    /**
     * Match a method string against this pattern. A trailing
     * <code>()</code> is removed before matching.
     *
     * @param fqcmethod fully-qualified class + method
     * @return a <code>PatternAction</code> or <code>null</code> if no match
     */
    public PatternAction matchMethod(String fqcmethod) {
        // The regex holds no parentheses, so a trailing "()" must go before matching.
        if (fqcmethod.endsWith(METHOD_PARENS)) {
            fqcmethod = fqcmethod.substring(0, fqcmethod.length() - METHOD_PARENS.length());
        }
        int i = fqcmethod.indexOf('.');
        // A bare name gets placeholder package and class, "m" becoming "-.-.m"; only patterns with
        // an all-wildcard class part match it.
        if (i == -1) {
            fqcmethod = INVALID_NAME + '.' + INVALID_NAME + '.' + fqcmethod;
        }
        else if (i == fqcmethod.lastIndexOf('.')) {
            fqcmethod = '.' + fqcmethod;
        }
        return mPattern.matcher(fqcmethod).matches() ? mAction : null;
    }

    /**
     * Canonicalize specified string into the form
     * <code>class.method()</code>. A missing class part becomes
     * <code>ANY_CLASS</code>, a class without a package gets the
     * <code>ANY_PKG</code> prefix and a missing method part becomes
     * <code>ANY_METHOD</code>.
     *
     * @param s string to be canonicalized
     * @return a canonicalized string
     * @throws IllegalArgumentException if the class or method part is empty
     */
    private String canonicalize(String s) throws IllegalArgumentException {
        String fqclass = null;
        String method = null;

        final String pm = METHOD_PARENS;
        // Separate pattern into class and method
        if (s.endsWith(pm)) {
            // The last '.' splits class from method: "pkg.Cls.m()" gives "pkg.Cls" and "m()".
            int i = s.lastIndexOf('.');
            if (i == -1) {
                method = s;
            }
            else {
                fqclass = s.substring(0, i);
                method = s.substring(i + 1);
            }
            // Rejects "()" and globs like "Foo.()" that name no method.
            if (method.equals(pm)) {
                throw new IllegalArgumentException("Empty method part");
            } 
        }
        else {
            // Without "()" the whole glob is the class: "Object" becomes "*.Object.*()".
            fqclass = s;
            method = ANY_METHOD;
        }

        // Canonicalize class part and assemble method part
        if (fqclass == null) {
            fqclass = ANY_CLASS;
        }
        else {
            // Reached by an empty glob or one like ".m()".
            if (fqclass.length() == 0) {
                throw new IllegalArgumentException("Empty class part");
            }
            else if (fqclass.indexOf('.') == -1) {
                // A class without package matches in any package: "Object.hashCode()" becomes
                // "*.Object.hashCode()".
                fqclass = ANY_PKG + '.' + fqclass;
            }
        }
        return (fqclass + '.' + method);
    }

    /**
     * Test specified string for bad characters.
     *
     * @param s string to be checked
     * @param okay good characters
     * @return true if bad characters are present; else false
     */
    private boolean badChars(String s, String okay) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((okay.indexOf(ch) == -1) && !Character.isJavaIdentifierPart(ch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert a glob-like string to a corresponding regular expression.
     * The string is converted with the following notes:
     * <ul>
     * <li>Wildcards in the class part are converted to
     * <code><i>WILDCARD_RE</i></code>; those in the method part
     * are converted to
     * <code><i>NO_DOT_WILDCARD_RE</i></code>.
     * <li><code>'.'</code> characters are converted to
     * <code><i>DOT_RE</i></code>.
     * <li>Any <code>'[|]'</code> characters are converted to
     * <code>' *\\[ *|\\] *'</code>.
     * <li>Any '$' characters are escaped.
     * <li>Spaces are dropped.
     * </ul>
     *
     * @param s string to be converted
     * @return converted string
     */
    private String toRegex(String s) {
        // The last '.' separates class from method; '*' after it gets the narrower wildcard.
        final int method = s.lastIndexOf('.');
        assert(method != -1);

        // The loop stops here, so "()" never reaches the regex.
        final int end = s.lastIndexOf(METHOD_PARENS);
        assert(end != -1);

        StringBuilder buf = new StringBuilder(2 * s.length());
        buf.append('^');

        for (int i = 0; i < end; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '*':
                // Example: "*.*.get*()" becomes "^.*[.$].*[.$]get[^.$]*$".
                buf.append(i > method ? NO_DOT_WILDCARD_RE : WILDCARD_RE);
                break;
            case '.':
                buf.append(DOT_RE);
                break;
            case '[':
            case ']':
                // Optional spaces around the escaped bracket let "int [ ]" and "int[]" match
                // alike.
                buf.append(SPACES_RE);
                buf.append('\\');
                buf.append(ch);
                buf.append(SPACES_RE);
                break;
            case '$':
                // Escaped so '$' is literal, not an end anchor.
                buf.append('\\');
                buf.append(ch);
                break;
            case ' ':
                break;
            default:
                buf.append(ch);
            }
        }

        buf.append('$');

        return buf.toString();
    }

    /**
     * Defines equality by canonical form, action, and enabled status.
     *
     * @param o instance to compare with this instance
     * @return true if <code>o</code> is a non-<code>null</code>
     * <code>PatternElement</code> instance with the same canonical form,
     * action, and enabled status; else false
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PatternElement) {
            PatternElement other = (PatternElement)o;
            // Actions are compared by reference.
            return ((this == o) ||
                    ((mAction == other.mAction) &&
                     (mEnabled == other.mEnabled) &&
                     (mCanonical.equals(other.mCanonical))));
        }
        else {
            return false;
        }
    }

    /**
     * Hashes instance by canonical form, action, and enabled status.
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals(), so equal instances hash alike.
        int hash = mCanonical.hashCode();
        hash ^= mAction.hashCode();
        hash ^= Boolean.valueOf(mEnabled).hashCode();
        return hash;
    }

    /**
     * A simple driver used for testing. The argv array must consist of at least
     * two elements: the pattern string and the <code>PatternAction</code>.
     *
     * @param argv argument vector consisting of at least two elements
     * @throws IllegalArgumentException
     */
    public static void main(String argv[]) throws IllegalArgumentException {
        String glob = argv[0];
        PatternAction action = IncludeExcludeActions.instance().find(argv[1]);
        PatternElement pattern = new PatternElement(glob, action, true);
        assert(pattern.glob().equals(glob));
        System.out.print(pattern.glob());
        System.out.print(' ');
        System.out.print(pattern.toString());
        System.out.print(' ');
        System.out.println(pattern.regex());
        PatternAction match;
        for (int i = 2; i < argv.length; i++) {
            System.out.print(argv[i]);
            System.out.print(' ');
            // Arguments ending in "()" are matched as methods, all others as classes.
            if (argv[i].endsWith(METHOD_PARENS)) {
                match = pattern.matchMethod(argv[i]);
            }
            else {
                match = pattern.matchClass(argv[i]);
            }
            if (match == null) {
                System.out.println(" (no match)");
            }
            else {
                System.out.println(match.name());
            }
        }
    }
}
