/*
 * Checks the life cycle of a Categories tree through its public calls. Default categories must be
 * frozen before they can be stored, and after freezing they refuse a rename. A stored tree loads
 * into a fresh one that stores the same properties and categorizes alike. Two filter categories
 * that refer to each other make freeze fail without leaving the tree frozen. Groups sums grouping
 * values per category, keeping the largest groups and lumping the rest under Groups.OTHER.
 */
package com.dratafen.datasource.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class CategoriesTest {

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, enough for
     * addFilterCategory.
     */
    private static List<MatcherElement> filters(MatcherElement... e) {
        return Arrays.asList(e);
    }

    /**
     * Parsing the stored bytes into Properties makes two stores comparable as key-value maps, so
     * entry order and comment lines do not affect equality.
     */
    private static Properties props(ByteArrayOutputStream out) throws Exception {
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(out.toByteArray()));
        return p;
    }

    @Test
    public void defaultsFreezeThenRefuseChanges() throws Exception {
        Categories cats = new Categories();
        cats.loadDefaults();
        try {
            cats.store(new ByteArrayOutputStream());
            fail("store before freeze");
        } catch (CategoryFreezeException expected) {
        }
        cats.freeze();
        // With the defaults, java.lang.String with method length falls in "Java", while a class
        // outside every default category gives null rather than some fallback category; a null
        // method name is accepted.
        assertEquals("Java", cats.getRoot().categorize("java.lang.String", "length").getName());
        assertNull(cats.getRoot().categorize("com.acme.Tool", null));
        try {
            cats.getRoot().getChildren()[0].rename("Other");
            fail("rename after freeze");
        } catch (CategoryFreezeException expected) {
        }
    }

    @Test
    public void storeLoadRoundTrip() throws Exception {
        Categories cats = new Categories();
        cats.loadDefaults();
        cats.freeze();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cats.store(out);
        Categories back = new Categories();
        back.load(new ByteArrayInputStream(out.toByteArray()));
        back.freeze();
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        back.store(again);
        assertEquals(props(out), props(again));
        assertEquals(cats.getRoot().categorize("java.util.HashMap", "get").getName(),
                back.getRoot().categorize("java.util.HashMap", "get").getName());
    }

    @Test
    public void circularReferenceRejectedAndReset() throws Exception {
        Categories cats = new Categories("All");
        // B refers to "a" in lower case, yet the test expects a cycle between A and B, so category
        // references must resolve regardless of case.
        FilterCategory a = cats.getRoot().addFilterCategory("A", filters(new CategoryElement("B")));
        cats.getRoot().addFilterCategory("B", filters(new PatternElement("org.b.*"), new CategoryElement("a")));
        try {
            cats.freeze();
            fail("A and B refer to each other");
        } catch (CircularCategoryRefException expected) {
        }
        a.setFilters(new MatcherElement[] { new PatternElement("org.a.*") }); // not frozen after the failure
        // After A's only filter becomes a pattern, the cycle is gone. org.a.X then matches A
        // directly and B through its reference to A, and the test expects B to be returned.
        cats.freeze();
        assertEquals("B", cats.getRoot().categorize("org.a.X", null).getName());
    }

    @Test
    public void groupsKeepLargestAndLumpTheRest() throws Exception {
        // Lib collects 50 + 30 = 80, App collects 15, and x.D matches no category and holds 5.
        Categories cats = new Categories("All");
        cats.getRoot().addFilterCategory("Lib", filters(new PatternElement("org.lib.*")));
        cats.getRoot().addFilterCategory("App", filters(new PatternElement("com.app.*")));
        cats.freeze();
        List<GroupedData> data = Groups.create(cats, new Groupable[] {
            item("org.lib.A", 50), item("org.lib.B", 30), item("com.app.C", 15), item("x.D", 5) })
            .getGroupedData(2);
        // A limit of 2 counts the OTHER entry: Lib stays as the largest, and App's 15 plus the
        // uncategorized 5 are lumped into OTHER as 20.
        assertEquals(2, data.size());
        assertEquals(80, data.get(0).getValue());
        assertEquals(Groups.OTHER, data.get(1).getName());
        assertEquals(20, data.get(1).getValue());
        // OTHER's matcher has to accept classes that fell in no category, not only the lumped
        // smaller ones.
        assertEquals(true, data.get(1).getMatcher().matchesClass("x.D"));
    }

    private static Groupable item(final String fqclass, final long value) {
        // The method name is null, so grouping here depends on the class name alone.
        return new Groupable() {
            public String getClassName() { return fqclass; }
            public String getMethodName() { return null; }
            public long getGroupingValue() { return value; }
        };
    }
}
