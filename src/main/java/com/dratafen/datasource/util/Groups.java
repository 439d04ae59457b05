package com.dratafen.datasource.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Groups are a hierarchical collection of objects
 * that can be grouped using various criteria.
 */
public class Groups implements GroupedData {

    /** The name to use for the "other" group */
    public static final String OTHER = Resources.instance().getString("groups_other_str");

    // Separator used for building a unique child group name.
    // This is the separator between a parent's name and the
    // child's name.
    private static final String NAME_SEP =
            Resources.instance().getString("groups_name_sep_str");

    /**
     * Null only for the root built by create; every other node is given the node that created it.
     */
    private final Groups mParent;

    /**
     * Interface for calculating a grouping value from
     * a {@code Groups} object.
     */
    public static interface ValueCalculator {
        /**
         * Returns the calculated value.
         * @param groups {@code Groups} in question.
         * @return A value.
         */
        public long calculateValue(Groups groups);
    }

    /**
     * Factory method that creates a root {@code Groups} object
     * given the {@code categories} and the {@code groupables}
     * with {@code calculator} used to calculate a value for each
     * of nodes in the hierarchy tree it creates.
     * @param categories Object that defines the categorized
     *      classes.
     * @param groupables Collection of elements from which to
     *      form the collection of groups.
     * @param calculator Used to calculate a value for each
     *      node in the hierarchy tree. Each node represents
     *      a category or a group (name) thereof.
     * @return The new instance of {@code Groups} for
     *      {@code groupables}.
     */
    public static Groups create(Categories categories,
        Iterable<? extends Groupable> groupables,
        ValueCalculator calculator)
    {
        // The root has no name, so classes filed directly under it get node names without a
        // prefix.
        Groups root = new Groups(categories, null);
        // Each element is filed under its category chain and then under its package chain.
        for (Groupable g: groupables) root.addGroupable(categories, g);
        // With a null calculator every node keeps a value of zero.
        if (calculator != null) root.recalculate(calculator);
        return root;
    }

    /**
     * Same as {@link #create(Categories, Iterable, ValueCalculator)}
     * except uses a value accumulator to calculate the grouping
     * values in the tree.
     * @param categories Category definitions to use.
     * @param groupables Collection of elements from which to
     *      form the collection of groups.
     * @return The new instance of {@code Groups} for
     *      {@code groupables}.
     */
    public static Groups create(Categories categories, Iterable<? extends Groupable> groupables)
    {
        return create(categories, groupables, new ValueAccumulator());
    }

    /**
     * Same as {@link #create(Categories, Iterable, ValueCalculator)}
     * except the {@code groupables} are specified as an array.
     * @param categories Category definitions to use.
     * @param groupables Collection of elements from which to
     *      form the collection of groups.
     * @param calculator Used to calculate a value for each
     *      value in the hierarchy tree.
     * @return The new instance of {@code Groups} for
     *      {@code groupables}.
     */
    public static Groups create(Categories categories, Groupable[] groupables,
            ValueCalculator calculator) {
        return create(categories, Arrays.asList(groupables), calculator);
    }

    /**
     * Same as {@link #create(Categories, Iterable)}
     * except the {@code groupables} are specified as an array.
     * @param categories Category definitions to use.
     * @param groupables Collection of elements from which to
     *      form the collection of groups.
     * @return The new instance of {@code Groups} for
     *      {@code groupables}.
     */
    public static Groups create(Categories categories, Groupable[] groupables) {
        return create(categories, Arrays.asList(groupables));
    }

    /** {@inheritDoc} */
    public String getName() {
        return mName;
    }

    /** {@inheritDoc} */
    public long getValue() {
        return mValue;
    }

    /** {@inheritDoc} */
    public ClassMethodMatcher getMatcher() {
        // Built once and cached. This is sound only because nodes gain items only inside create,
        // so the data can no longer change when this is called.
        if (mMatcher == null) mMatcher = createMatcher();
        return mMatcher;
    }

    /**
     * Returns the {@code Groupable} elements at this part of the
     * tree and all the descendents.
     * @return The collection.
     */
    public Iterable<Groupable> getData() {
        // Each call to iterator() starts a fresh traversal: all children's data first, then this
        // node's own items.
        return new Iterable<Groupable>() {
            public Iterator<Groupable> iterator() {
                return new DataIterator();
            }
        };
    }

    /**
     * Returns the {@code Groupable} elements at this exact node in
     * the tree (not including children).
     * @return The items at this node.
     */
    public Iterable<Groupable> getNodeData() {
        return new Iterable<Groupable>() {
            public Iterator<Groupable> iterator() {
                return new NodeIterator();
            }
        };
    }

    /**
     * Returns the number of child groups at this point in the
     * hierachy.
     * @return The count.
     */
    public int getNumChildren() {
        return mChildren.size();
    }

    /**
     * Returns the children groups at this point in the
     * hierachy.
     * @return The children.
     */
    public Iterable<Groups> getChildren() {
        return new Iterable<Groups>() {
            public Iterator<Groups> iterator() {
                return new ChildIterator();
            }
        };
    }

    /**
     * Returns a list of {@link GroupedData} elements extracted
     * from this the {@code Groups} hierarchy containing at most
     * {@code numGroups} groups.
     * The groups are ordered from most significant to the least.
     * @param numGroups Number of groups to create at most.
     * @param otherName Name to use for the "Other" group.
     * @return List of groupings of at most {@code numGroups}.
     * @throws IllegalArgumentException if {@code numGroups} is
     *      less than 1.
     */
    public List<GroupedData> getGroupedData(int numGroups, String otherName) {
        // With assertions enabled the assert fails first and an AssertionError is thrown; the
        // IllegalArgumentException is only reached when assertions are off.
        assert numGroups > 0;
        if (numGroups < 1) {
            assert false;
            throw new IllegalArgumentException(
                Resources.instance().getMessage(
                    "groups_invalid_num_msg", String.valueOf(numGroups)));
        }
        Comparator<Groups> cmp = new GroupComparator();
        ArrayList<Groups> candidates = new ArrayList<Groups>(1);
        // Start from this node, collapsed down through any chain of single-child nodes.
        boolean added = addCandidate(candidates, this);
        // Each round replaces every expandable candidate with its children. The loop stops when a
        // round expands nothing or the count reaches numGroups. With numGroups 3 and a root
        // holding A (2 children) and leaf B: the first round gives [A, B], the next gives [A1, A2,
        // B] and stops.
        while (added && candidates.size() < numGroups) {
            // As long as we're adding to the candidates and
            // we haven't reached the number of groups keep going.
            added = false;
            ArrayList<Groups> next = new ArrayList<Groups>(numGroups);
            for (Groups candidate: candidates) {
                // A node that holds items of its own is kept whole, because replacing it with its
                // children would drop those items from the result.
                if (candidate.mChildren.size() == 0 || !candidate.mItems.isEmpty()) {
                    // Just add this candidate since it cant be expanded.
                    next.add(candidate);
                    continue;
                }
                // Try to add the children of this as candidates
                for (Groups child: candidate.mChildren) added |= addCandidate(next, child);
            }
            candidates = next;
            // Largest values come first, so the least significant candidates end up in the tail
            // that becomes the "other" group.
            Collections.sort(candidates, cmp);
        }
        ArrayList<GroupedData> data;
        // One round can expand a node into many children, so the count can overshoot. With
        // numGroups 5 and 8 candidates, the first 4 are kept and the last 4 are merged into one
        // group, giving 5.
        if (candidates.size() > numGroups) {
            // Too many candidates to add to groups.
            // Create a group of the rest (VirtualGroup).
            data = new ArrayList<GroupedData>(numGroups);
            // Both subList calls are views of candidates, which is not modified after this point.
            data.addAll(candidates.subList(0, numGroups - 1));
            data.add(new VirtualGroup(otherName, candidates.subList(numGroups - 1, candidates.size())));
        } else {
            data = new ArrayList<GroupedData>(candidates);
        }
        return data;
    }

    /**
     * Same as {@link #getGroupedData(int, String)} except using
     * the default name for the "other" group.
     * @param numGroups Maximum number of groups to produce.
     * @return The grouped data.
     * @throws IllegalArgumentException if {@code numGroups} is
     *      less than 1.
     */
    public List<GroupedData> getGroupedData(int numGroups) {
        return getGroupedData(numGroups, OTHER);
    }

    /**
     * Simple main method for testing.
     */
    public static void main(String[] args) throws IOException, CategoryException {
        Categories cats = new Categories();
        int numGroups = 5;
        if (args.length > 0) {
            cats.load(new FileInputStream(args[0]));
            // Each input line is "count,class" or "count,class,method". A line without a comma, or
            // with a non-numeric count, throws.
            if (args.length > 1) numGroups = Integer.parseInt(args[1]);
        } else {
            cats.loadDefaults();
        }
        cats.freeze();
        LineNumberReader in = new LineNumberReader(new InputStreamReader(System.in));
        ArrayList<TestGroupable> names = new ArrayList<TestGroupable>();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] parts = line.split(",");
            int count = Integer.parseInt(parts[0]);
            String fqclass = parts[1];
            String method = null;
            if (parts.length > 2) method = parts[2];
            names.add(new TestGroupable(fqclass, method, count));
        }
        Groups groups = Groups.create(cats, names);
        System.out.println();
        System.out.println("Groups:");
        System.out.println();
        dumpGroup(groups, 0);
        for (Groupable item: groups.getData()) {
            System.out.print(item.getClassName());
            String method = item.getMethodName();
            if (method != null) {
                System.out.print(".");
                System.out.print(method);
                System.out.print("()");
            }
            System.out.print(" ");
            System.out.println(item.getGroupingValue());
        }
        System.out.println();
        System.out.println("Grouped Data:");
        List<GroupedData> chunks = groups.getGroupedData(numGroups);
        for (GroupedData data: chunks) {
            System.out.println();
            System.out.print(data.getName());
            System.out.print(" ");
            System.out.print(data.getValue());
            System.out.print(" ");
            System.out.println(data.getMatcher().toString());
            for (Groupable item: data.getData()) {
                System.out.print(" => ");
                System.out.print(item.getClassName());
                String method = item.getMethodName();
                if (method != null) {
                    System.out.print(".");
                    System.out.print(method);
                    System.out.print("()");
                }
                System.out.print(" ");
                System.out.println(item.getGroupingValue());
            }
        }
    }

    private static void dumpGroup(Groups group, int level) {
        // Indentation is cut from a fixed blank string, so a level deeper than its length throws
        // StringIndexOutOfBoundsException.
        String indent = "                                    ".substring(0, level);
        System.out.print(indent);
        System.out.print(group.getName());
        System.out.print(": ");
        System.out.println(group.getValue());
        for (Groupable item: group.getNodeData()) {
            System.out.print(indent);
            System.out.print("  => ");
            System.out.println(item.getClassName());
        }
        level++;
        for (Groups child: group.getChildren()) dumpGroup(child, level);
    }

    private static class TestGroupable implements Groupable {
        TestGroupable(String fqclass, String method, int value) {
            mClass = fqclass;
            mMethod = method;
            mValue = value;
        }
        public String getClassName() {
            return mClass;
        }
        public String getMethodName() {
            return mMethod;
        }
        public long getGroupingValue() {
            return mValue;
        }
        private String mClass;
        private String mMethod;
        private long mValue;
    }

    /**
     * Orders by descending value; on equal values the node with fewer children comes first. With
     * values 10 and 7, 7 - 10 = -3, so the node with 10 sorts first.
     */
    private static class GroupComparator implements Comparator<Groups> {
        public int compare(Groups o1, Groups o2) {
            long lcmp = o2.getValue() - o1.getValue();
            int cmp;
            if (lcmp == 0L) {
                cmp = o1.getNumChildren() - o2.getNumChildren();
            } else if (lcmp < 0L) {
                cmp = -1;
            } else {
                cmp = 1;
            }
            return cmp;
        }
    }

    private class ChildIterator implements Iterator<Groups> {

        ChildIterator() {
            mCIIterator = mChildren.iterator();
        }

        public boolean hasNext() {
            return mCIIterator.hasNext();
        }

        public Groups next() {
            return mCIIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private Iterator<Groups> mCIIterator;
    }

    private class NodeIterator implements Iterator<Groupable> {
        
        NodeIterator() {
            mNIIterator = mItems.iterator();
        }

        public boolean hasNext() {
            return mNIIterator.hasNext();
        }

        public Groupable next() {
            return mNIIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private Iterator<Groupable> mNIIterator;
    }

    private class DataIterator implements Iterator<Groupable> {

        /**
         * The self flag records that the iterator has switched to this node's own items, so that
         * switch happens only once.
         */
        DataIterator() {
            // Put iterators on the elements.
            mDIChildIterator = mChildren.iterator();
            // A leaf node goes straight to its own items.
            if (mDIChildIterator.hasNext()) {
                // Iterate over the content of the children
                mDIItemIterator = mDIChildIterator.next().getData().iterator();
            } else {
                mDIItemIterator = mItems.iterator();
                self = true;
            }
        }

        public boolean hasNext() {
            // If we have valued items iterate over them.
            if (mDIItemIterator.hasNext()) return true;
            if (mDIChildIterator.hasNext()) {
                // Iterate over each elements until we get a match
                while (mDIChildIterator.hasNext()) {
                    mDIItemIterator = mDIChildIterator.next().getData().iterator();
                    if (mDIItemIterator.hasNext()) return true;
                }
            }
            // Only after every child is exhausted does iteration move on to this node's own items.
            if (!self) {
                // Get the iterator for me.
                mDIItemIterator = mItems.iterator();
                self = true;
            }
            return mDIItemIterator.hasNext();
        }

        public Groupable next() {
            return mDIItemIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private final Iterator<Groups> mDIChildIterator;
        private Iterator<Groupable> mDIItemIterator;
        private boolean self;
    }

    /**
     * The "other" bucket. Its value is the sum of the merged groups' values at construction time;
     * a later recalculate does not change it.
     */
    private class VirtualGroup implements GroupedData {

        VirtualGroup(String name, Iterable<Groups> groups) {
            long value = 0L;
            mVGName = name;
            mVGGroups = groups;
            for (Groups g: mVGGroups) value += g.getValue();
            mVGValue = value;
        }

        public String getName() {
            return mVGName;
        }

        public long getValue() {
            return mVGValue;
        }

        public Iterable<Groupable> getData() {
            return new Iterable<Groupable>() {
                public Iterator<Groupable> iterator() {
                    return new VirtualIterator();
                }
            };
        }

        public ClassMethodMatcher getMatcher() {
            if (mVGMatcher == null) {
                // The union of the member groups' matcher elements, built once and cached.
                ClassMethodMatcher result = new ClassMethodMatcher(mCategories);
                for (Groups g: mVGGroups) result.addElements(g.getMatcher().getElements());
                mVGMatcher = result;
            }
            return mVGMatcher;
        }

        private class VirtualIterator implements Iterator<Groupable> {

            /**
             * getGroupedData creates this only when at least two groups are left over, so a first
             * group is present.
             */
            VirtualIterator() {
                mVIGroupIterator = mVGGroups.iterator();
                if (mVIGroupIterator.hasNext()) mVIItemIterator = mVIGroupIterator.next().getData().iterator();
                else assert false;
            }

            public boolean hasNext() {
                assert mVIItemIterator != null;
                if (mVIItemIterator != null) {
                    if (mVIItemIterator.hasNext()) return true;
                }
                if (mVIGroupIterator.hasNext()) {
                    while (mVIGroupIterator.hasNext()) {
                        mVIItemIterator = mVIGroupIterator.next().getData().iterator();
                        if (mVIItemIterator.hasNext()) return true;
                    }
                }
                return mVIItemIterator != null && mVIItemIterator.hasNext();
            }

            public Groupable next() {
                return mVIItemIterator.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            private final Iterator<Groups> mVIGroupIterator;
            private Iterator<Groupable> mVIItemIterator;
        }

        private final String mVGName;
        private final long   mVGValue;
        private final Iterable<Groups> mVGGroups;
        private ClassMethodMatcher mVGMatcher;
    }

    /**
     * Adds the children's values as currently stored to this node's own item values. It relies on
     * the children being recalculated first.
     */
    public static class ValueAccumulator implements ValueCalculator {
        public long calculateValue(Groups groups) {
            long value = 0;
            for (Groups child: groups.mChildren) value += child.getValue();
            for (Groupable g: groups.mItems) value += g.getGroupingValue();
            return value;
        }
    }

    private Groups(Categories categories, Groups parent, Category cat) {
        this(categories, parent);
        mName = cat.getName();
    }

    private Groups(Categories categories, Groups parent, String name, String pattern) {
        this(categories, parent);
        mName = name;
    }

    private Groups(Categories categories, Groups parent) {
        mParent = parent;
        mCategories = categories;
    }

    private void addItem(Groupable groupable) {
        mItems.add(groupable);
    }

    public long recalculate() {
        return recalculate(new ValueAccumulator());
    }

    public long recalculate(ValueCalculator calculator) {
        // Post-order: children are recalculated before this node, so an accumulating calculator
        // sees their fresh values.
        for (Groups child: mChildren) child.recalculate(calculator);
        mValue = calculator.calculateValue(this);
        return mValue;
    }

    private boolean addCandidate(List<Groups> list, Groups groups) {
        // Descends through nodes that have exactly one child and no items of their own, so the
        // reported group is the first node that either splits or holds data.
        while (groups.mChildren.size() == 1 && groups.mItems.isEmpty()) {
            groups = groups.mChildren.iterator().next();
        }
        list.add(groups);
        // Always returns true, so the caller's added flag becomes true whenever at least one child
        // is added.
        return true;
    }

    private void addGroupable(Categories categories, Groupable groupable) {
        Groups parent;
        String fqclass = groupable.getClassName();
        String method = groupable.getMethodName();
        // A null result means no category matched, and the package chain is hung directly under
        // this node.
        Category cat = categories.getRoot().categorize(fqclass, method);
        if (cat != null) {
            parent = mergeCategory(categories, cat);
        } else {
            parent = this;
        }
        parent = parent.mergeClass(fqclass, method);
        parent.addItem(groupable);
    }

    private Groups mergeCategory(Categories categories, Category cat) {
        Groups parent;
        Category catParent = cat.getParent();
        // Recursion builds the path from the top-level category downward. The root category itself
        // gets no node.
        if (catParent != null && catParent != categories.getRoot()) {
            parent = mergeCategory(categories, catParent);
        } else {
            parent = this;
        }
        return parent.getCategory(cat);
    }

    private Groups getCategory(Category cat) {
        Groups group = mChildCategories.get(cat);
        if (group == null) {
            group = new Groups(mCategories, this, cat);
            mChildren.add(group);
            mChildCategories.put(cat, group);
        }
        return group;
    }

    private Groups mergeClass(String fqclass, String method) {
        Groups curr;
        String prefix;
        // Every class node created below uses the same prefix, namely the name of the node this is
        // called on, not the name of its immediate parent.
        if (mName == null) {
            prefix = "";
        } else {
            prefix = this.getName() + NAME_SEP;
        }
        curr = this;
        // For "a.b.C" with method "m" this creates or reuses the nodes "a.*", "a.b.*", "a.b.C" and
        // "a.b.C.m()", each nested in the previous one.
        for (int dot = fqclass.indexOf('.', 0); dot != -1; dot = fqclass.indexOf('.', dot + 1)) {
            String part = fqclass.substring(0, dot);
            curr = curr.getClass(prefix, (part + ".*"));
        }
        curr = curr.getClass(prefix, fqclass);
        // Elements without a method sit on the class node itself. Such a node can then hold items
        // and also have method children, which stops it from being expanded in getGroupedData.
        if (method != null) {
            curr = curr.getClass(prefix, (fqclass + '.' + method + "()"));
        }
        return curr;
    }

    private Groups getClass(String prefix, String name) {
        // Lookup uses the full name, so a repeated class or package reuses the same node.
        String fullname = prefix + name;
        Groups group = mChildClasses.get(fullname);
        if (group == null) {
            group = new Groups(mCategories, this, fullname, name);
            mChildren.add(group);
            mChildClasses.put(fullname, group);
        }
        return group;
    }

    private ClassMethodMatcher createMatcher() {
        ClassMethodMatcher result = new ClassMethodMatcher(mCategories);
        for (Groupable g: getData()) {
            result.addElement(new PatternElement(g.getClassName(), g.getMethodName()));
        }
        return result;
    }

    /**
     * An element equal to one already stored at this node is kept once and counted once in the
     * value.
     */
    private HashSet<Groupable> mItems = new HashSet<Groupable>();
    /**
     * Iteration order of a HashSet is unspecified, so the order of children and of getData is not
     * stable; getGroupedData sorts for that reason.
     */
    private HashSet<Groups>    mChildren = new HashSet<Groups>();
    private HashMap<Category,Groups> mChildCategories =
        new HashMap<Category,Groups>();
    private HashMap<String,Groups> mChildClasses =
        new HashMap<String,Groups>();
    private final Categories mCategories;

    private String mName;
    private long   mValue;
    private ClassMethodMatcher mMatcher;
}
