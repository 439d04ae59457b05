/*
 * Pins down the matching rules of PatternElement and ClassMethodMatcher, and the comma-separated
 * filter-string syntax that FilterString parses and toFilters writes. Class patterns match whole
 * names, method patterns need parentheses, and array patterns need the same number of dimensions.
 * In a ClassMethodMatcher, the last enabled element that matches decides. An excluded category
 * written out as a filter string must parse back into the same elements.
 */
package com.dratafen.datasource.util;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FilterTest {

    @Test
    public void classGlobs() {
        PatternElement foo = new PatternElement("com.x.Foo");
        assertTrue(foo.matchClass("com.x.Foo") != null);
        assertNull(foo.matchClass("com.x.FooBar"));
        assertNull(foo.matchClass("com.x.Foo$Inner"));     // no wildcard: nested class not matched
        // The dotted form of a nested class matches its binary name with '$'.
        assertTrue(new PatternElement("com.x.Outer.Inner").matchClass("com.x.Outer$Inner") != null);
        PatternElement pkg = new PatternElement("com.x.*");
        assertTrue(pkg.matchClass("com.x.sub.Foo") != null); // class wildcard spans packages
        // The wildcard covers only what follows "com.x.", so a package that merely starts with
        // "com.x" is not matched.
        assertNull(pkg.matchClass("com.xy.Foo"));
        assertTrue(new PatternElement("Bare").matchClass("Bare") != null); // default package
    }

    @Test
    public void methodGlobs() {
        PatternElement get = new PatternElement("Foo.get*()");
        // A method pattern without a package gains a leading "*.", which is why com.x.Foo matches
        // on the next line.
        assertEquals("*.Foo.get*()", get.canonical());
        assertTrue(get.match("com.x.Foo", "getName") != null);
        assertNull(get.match("com.x.Foo", "setName"));
        assertNull(get.matchClass("com.x.Foo"));            // a method pattern needs a method
        // matchMethod takes a single "class.method()" string, and a bare method pattern such as
        // hashCode() matches a string with no class part.
        assertTrue(get.matchMethod("com.x.Foo.getA()") != null);
        assertTrue(new PatternElement("hashCode()").matchMethod("hashCode()") != null);
    }

    @Test
    public void arrayClasses() {
        PatternElement ints = new PatternElement("int[]");
        assertTrue(ints.matchClass("int[]") != null);
        // Array dimensions must match exactly, so int[] matches neither int[][] nor plain int.
        assertNull(ints.matchClass("int[][]"));
        assertNull(ints.matchClass("int"));
        assertTrue(new PatternElement("java.lang.Object[]").matchClass("java.lang.Object[]") != null);
    }

    @Test
    public void laterFilterWinsAndDisabledIsIgnored() {
        ClassMethodMatcher m = new ClassMethodMatcher(
                "com.x.*:include,com.x.Secret:ex,com.x.Open:exclude:disable");
        assertTrue(m.matchesClass("com.x.Open"));
        assertFalse(m.matchesClass("com.x.Secret"));
        assertFalse(m.matchesClass("org.Other"));            // nothing matches: not accepted
        // An entry with no action counts as include, and because it comes after the exclude, it
        // wins for Secret.
        assertTrue(new ClassMethodMatcher("com.x.Secret:exclude,com.x.*").matchesClass("com.x.Secret"));
    }

    @Test
    public void excludedCategoryInvertsAndSurvivesFilterString() throws Exception {
        Categories cats = new Categories("All");
        cats.getRoot().addFilterCategory("Lib", Arrays.<MatcherElement>asList(new PatternElement("org.lib.*")));
        cats.freeze();
        ClassMethodMatcher m = new ClassMethodMatcher(cats);
        // "*" includes everything first; the category element with false then excludes Lib's
        // classes, since later elements win.
        m.addPattern(new PatternElement("*"));
        m.addCategory(new CategoryElement("Lib", false));
        assertFalse(m.matchesClass("org.lib.A"));
        assertTrue(m.matchesClass("com.A"));
        String s = m.toFilters();
        // "*" is written as *.*.*() and org.lib.* as org.lib.*.*(). The excluded category appears
        // twice as =Lib=, around Lib's own pattern marked include.
        assertEquals("*.*.*():include,=Lib=:exclude,org.lib.*.*():include,=Lib=:exclude", s);
        // Parsing needs the same Categories, so that =Lib= resolves back to the category element.
        assertEquals(m.getElements(), new FilterString(cats).parse(s));
    }

    @Test
    public void malformedFilterRejected() {
        try {
            // An empty pattern before ":exclude" must be rejected with IllegalArgumentException
            // rather than skipped.
            new FilterString().parse("com.x.*,:exclude");
            fail("pattern missing before the action");
        } catch (IllegalArgumentException expected) {
        }
    }
}
