/*
 * Converts between comma-separated filter text and lists of MatcherElement. Each part is either
 * pattern[:action] or =Name=[:action], optionally followed by ":disable". Action names resolve
 * through FilterActions by prefix, and an empty name gives the default. On output, an enabled,
 * known category is written as an opening marker, its expanded filters, and an identical closing
 * marker. parse skips from the opening marker to the identical closing one, so the expansion is
 * not read back as separate elements.
 */
package com.dratafen.datasource.util;

import com.dratafen.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts a pattern string to a pattern list and vice versa.
 */
public class FilterString {

    /**
     * Constructs a {@link FilterString} instance.
     * @param actions the actions to use to resolve pattern/filter
     * action names
     */
    public FilterString(FilterActions actions,
                        Categories categories) {
        mActions = actions;
        mCategories = categories;
    }

    /**
     * Constructs a {@link FilterString} instance.
     *
     * @param categories The categories used to resolve and expand
     * category elements; may be <tt>null</tt>.
     */
    public FilterString(Categories categories) {
        // Uses the include/exclude action set.
        this(IncludeExcludeActions.instance(), categories);
    }

    /**
     * Constructs a {@link FilterString} instance without
     * {@link Categories}.
     */
    public FilterString() {
        this((Categories) null);
    }

    public String toFilters(Iterable<MatcherElement> patterns) {
        StringBuilder buf = new StringBuilder();
        toFilters(buf, patterns);
        return buf.toString();
    }

    public String toFilter(MatcherElement pattern) {
        StringBuilder buf = new StringBuilder();
        // Writes a single element as a one-item list.
        toFilters(buf, Arrays.asList(pattern));
        return buf.toString();
    }

    public List<MatcherElement> parse(String filters) {
        if (filters == null) {
            // A null string gives null, while an empty string gives an empty list.
            return null;
        }

        ArrayList<MatcherElement> elements = new ArrayList<MatcherElement>();
        if (filters.length() == 0) {
            return elements;
        }
        String[] parts = filters.split(String.valueOf(FILTER_SEP));
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            int type;
            String name = null;
            boolean enable;

            // The disable suffix is stripped first; for example, "a.B:exclude:disable" becomes
            // "a.B:exclude" with enable false.
            if (part.endsWith(DISABLE)) {
                enable = false;
                part = part.substring(0,
                                      part.length() - DISABLE.length());
            } else {
                enable = true;
            }

            if (part.charAt(0) == CATEGORY_SEP) {
                // category element
                type = 2;

                // Searches for the closing '=' from index 1; for example, "=CatA=:include" gives
                // end 5 and name "CatA".
                int end = part.indexOf(CATEGORY_SEP, 1);
                if (end == -1) {
                    String msg
                        = Resources.instance().getMessage(
                                "filter_bad_cat_name_msg", part);
                    throw new IllegalArgumentException(msg);
                }

                name = part.substring(1, end);
                // With no Categories, each marker is skipped on its own, so any expanded filters
                // between the markers are parsed as ordinary patterns.
                if (mCategories == null
                    || mCategories.getCategory(name) == null
                    || !enable) {

                    //
                    // unknown or disabled categories are skipped
                    //
                    continue;
                }

                //
                // skip the expanded filters up to the closing
                // category element
                //
                for (i++; i < parts.length; i++) {
                    // The closing marker must equal the opening part exactly, including its action
                    // text.
                    if (part.equals(parts[i])) {
                        break;
                    }
                }
                // No matching closing part was found before the end of the string.
                if (i >= parts.length) {
                    String msg
                        = Resources.instance().getMessage(
                                "filter_missing_cat_end_msg", part);
                    throw new IllegalArgumentException(msg);
                }

                // Text after the closing '=' must begin with ':'. For example, "=CatA=:exc" leaves
                // "exc", which resolves by prefix to exclude, while "=CatA=" leaves "" and takes
                // the default action.
                if (end < part.length() - 1) {
                    if (part.charAt(end + 1) != ACTION_SEP) {
                        String msg
                        = Resources.instance().getMessage(
                                "filter_bad_cat_action_msg", part);
                        throw new IllegalArgumentException(msg);
                    }
                    part = part.substring(end + 2);
                } else {
                    part = "";
                }
            } else {
                // pattern element
                type = 1;
                // Only the first ':' splits the pattern from the action. For example, "a.B" takes
                // the default action, "a.B:ex" resolves to exclude, and ":include" has no pattern,
                // so it throws.
                int sep = part.indexOf(ACTION_SEP);
                if (sep < 0) {
                    name = part;
                    part = "";
                } else {
                    if (sep == 0) {
                        String msg
                            = Resources.instance().getMessage(
                                "filter_missing_pattern_msg", part);
                        throw new IllegalArgumentException(msg);
                    }
                    name = part.substring(0, sep);
                    part = part.substring(sep + 1);
                }
            }
            // find throws IllegalArgumentException when the name matches no action or matches more
            // than one.
            PatternAction action = mActions.find(part);

            elements.add(MatcherElement.create(type, name, action, enable));
        }

        return elements;
    }

    private void toFilters(StringBuilder buf, Iterable<MatcherElement> patterns) {
        for (MatcherElement e: patterns) {
            // A comma goes before every element except the first. buf is shared with nested
            // expansion, so expanded elements get commas too.
            if (buf.length() > 0) {
                buf.append(FILTER_SEP);
            }
            switch (e.type()) {
                case 1: {
                    PatternElement pat = (PatternElement) e;
                    // Patterns are always written with an explicit action name.
                    buf.append(pat.canonical());
                    buf.append(ACTION_SEP);
                    buf.append(pat.action().name());
                    }
                    break;

                case 2: {
                    CategoryElement cat = (CategoryElement) e;
                    // For example, enabled CatA holding x.*:include writes
                    // "=CatA=:include,x.*:include,=CatA=:include", while disabled CatA writes only
                    // "=CatA=:include:disable".
                    if (e.isEnabled() && mCategories != null) {

                        addCategory(buf, cat);

                        // Expansion calls toFilters, so nested categories expand in turn.
                        expandCategory(buf, cat, mCategories);

                        if (buf.length() > 0) {
                            buf.append(FILTER_SEP);
                        }
                    }
                    addCategory(buf, cat);
                    }
                    break;

                default:
                    // should never happen
                    assert false;
                    break;
            }

            // For a category, the suffix follows the closing marker.
            if (!e.isEnabled()) {
                buf.append(DISABLE);
            }
        }
    }

    /**
     * Same layout as toFilters, but pattern text passes through GeneralUtils.convertClassFormat.
     * Expanded category contents are written by toFilters, without that conversion.
     */
    public String toClassFilters(Iterable<MatcherElement> patterns) {
        StringBuilder buf = new StringBuilder();

        for (MatcherElement e: patterns) {
            if (buf.length() > 0) {
                buf.append(FILTER_SEP);
            }
            switch (e.type()) {
                case 1: {
                    PatternElement pat = (PatternElement) e;
                    String canonical
                        = GeneralUtils.convertClassFormat(pat.canonical());
                    buf.append(canonical);
                    buf.append(ACTION_SEP);
                    buf.append(pat.action().name());
                    }
                    break;

                case 2: {
                    CategoryElement cat = (CategoryElement) e;
                    if (e.isEnabled() && mCategories != null) {

                        addCategory(buf, cat);
        
                        expandCategory(buf, cat, mCategories);

                        if (buf.length() > 0) {
                            buf.append(FILTER_SEP);
                        }
                    }
                    addCategory(buf, cat);
                    }
                    break;

                default:
                    // should never happen
                    assert false;
                    break;
            }

            if (!e.isEnabled()) {
                buf.append(DISABLE);
            }
        }

        return buf.toString();
    }

    private void addCategory(StringBuilder buf, CategoryElement cat) {
        // e.g., =CatA=:include
        buf.append(CATEGORY_SEP);
        buf.append(cat.name());
        buf.append(CATEGORY_SEP);
        buf.append(ACTION_SEP);
        buf.append(cat.action().name());
    }

    private void expandCategory(StringBuilder buf,
                                CategoryElement cat,
                                Categories mCategories) {
        // The parameter shadows the field of the same name, and callers pass that field.
        if (mCategories == null) {
            String msg
            = Resources.instance().getMessage(
                    "filter_unknown_category", cat.name());
            throw new IllegalArgumentException(msg);
        }
        Category c = mCategories.getCategory(cat.name());
        if (c != null) {
            // A folder's filters are category elements naming its children, so expansion recurses
            // through folders.
            toFilters(buf, Arrays.asList(c.getFilters()));
        } else {
            String msg
            = Resources.instance().getMessage(
                    "filter_unknown_category", cat.name());
            throw new IllegalArgumentException(msg);
        }
    }

    // 
    // constants
    //

    private static final char FILTER_SEP = ',';

    // constant assumes PatternElement and CategoryElement syntax
    private static final char ACTION_SEP = ':';

    // constant assumes PatternElement and CategoryElement syntax
    private static final char CATEGORY_SEP = '=';

    private static final String DISABLE = ":disable";

    //
    // data members
    //

    private final FilterActions mActions;
    /**
     * May be null; then category parts are skipped on parse and never expanded on output.
     */
    private final Categories mCategories;
}
