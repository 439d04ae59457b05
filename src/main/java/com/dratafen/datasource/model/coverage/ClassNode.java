package com.dratafen.datasource.model.coverage;

import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.util.GeneralUtils;

import java.util.Iterator;

/**
 * Coverage node for one class. Its children are method nodes, and its user data is always cast to
 * ClassData, so other user data throws ClassCastException.
 */
public class ClassNode extends CoverageNode {

    /**
     * The name of this class.
     */
    private String name;


    /**
     * Creates a node for a class.
     *
     * @param name The name of this class.
     */
    public ClassNode(String name, ClassData userData) {
        super(userData);
        this.name = name;
    }


    /**
     * Provides the name of this class.
     *
     * @return Name of this class.
     */
    public String getName() {
        return name;
    }


    /**
     * Provides the filter to use in the reports generated from this entity.
     * For class nodes, this returns the class name.
     *
     * @return Filter to use, to use as the classfilter in the reports.
     */
    public String getClassFilter() {
        return name;
    }


    /**
     * Labels the report of this class as "Class1", "Class2", etc.
     */
    public void setReportLabel(int index) {
        reportLabel = "Class" + index;
    }


    /**
     * A source counts as present only when the file name is neither null nor empty.
     */
    public boolean hasSource() {
        ClassData data = (ClassData) userData;
        String source = data.getSrcFile();
        return (source != null && source.length() > 0);
    }


    public String getSource() {
        ClassData data = (ClassData) userData;
        return data.getSrcFile();
    }


    /**
     * Builds the package-qualified source name without the ".java" extension.
     * Classes in the default package return the class name.
     */
    public String getSourceForEclipseSearch() {
        // For example, source "Bar.java" in package "com.foo" gives "com.foo.Bar". The dot-joined
        // form is built from the package and the trimmed source name.
        String sourceFile = getSource();

        if (sourceFile == null || sourceFile.length() == 0) {
            return "";
        }

        // Cuts at the first ".java". A name without it is used whole.
        int extensionIndex = sourceFile.indexOf(".java");
        String sourceName = sourceFile;
        if (extensionIndex != -1) {
            sourceName = sourceName.substring(0, extensionIndex);
        }

        String packageName = GeneralUtils.getPackageName(name);
        // Default package: the class name is returned instead of the trimmed source name.
        if (packageName.length() == 0) {
            return name;
        }

        return new StringBuffer(packageName).append('.').append(sourceName).
                toString();
    }


    /**
     * Returns the children, which are MethodNodes.
     *
     * @return Iterator to children.
     */
    public Iterator<CoverageNode> getMethods() {
        return children.iterator();
    }


    /**
     *
     * @return Always true.
     */
    public boolean isLeaf() {
        // Overrides the child-count test, so a class node reports as a leaf even with method
        // children attached.
        return true;
    }


    /**
     * Provides the key to retrieve the icon from the IconResources, for displaying
     * this object in the tree.
     *
     * @return A String containing the key for this object.
     */
    public String getIconKey() {
        return "class";
    }


    /**
     * Adds a new child to this object and counts this class as one class,
     * hit if the child was hit.
     *
     * @param node A CoverageNode representing the new child.
     */
    public void addChild(CoverageNode node) {
        // super.addChild first sums the child's class counts. The two assignments below then
        // overwrite them, so a class always counts as exactly one class however many methods it
        // has.
        super.addChild(node);
        if (node.wasHit) {
            // Sticky: once a hit child is seen, hitClasses stays 1. A later unhit child does not
            // reset it. For example, methods hit and missed give 1 of 1.
            hitClasses = 1;
        }
        totalClasses = 1;
    }


    /**
     * The percentage of missed classes has no meaning on a class node.
     * @return NO_VALUE.
     */
    public double getPercentageMissedClasses() {
        return NO_VALUE;
    }


    /**
     * For class nodes, the class count columns always show the String "-".
     * @param id The column identifier, which represents the value to return.
     * @param filterCatchBlocks True iff the filtered figures should be used.
     * @return A String containing the value to be placed in the column to
     *         which id corresponds.
     * @see CoverageNode
     */
    public String getValueFromID(int id, boolean filterCatchBlocks) {
        // Class counts on a class node are only ever 0 or 1, so these columns show "-" and every
        // other column uses the base figures.
        switch (id) {
            case 613: // missed classes
            case 612: // missed classes percentage
            case 611: // hit classes
            case 610: // hit classes percentage
            case 614: // total classes
                return "-";

            default:
                return super.getValueFromID(id, filterCatchBlocks);
        }
    }

}
