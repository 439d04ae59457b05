package com.dratafen.datasource.model.coverage;

import com.dratafen.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Node of the coverage tree.  Each node sums up the hit and total counts of
 * its children.
 */
public class CoverageNode {
    /**
     * Constant to indicate that a value has no significance.
     */
    public static final int NO_VALUE = -1;

    /**
     * Parent CoverageNode object, or null if this object is the root node in
     * the tree.
     */
    protected CoverageNode parent;

    /**
     * List of children, which are also CoverageNodes.
     */
    protected List<CoverageNode> children;

    /**
     * User-defined data.
     */
    protected Object userData;

    /**
     * Indicates whether or not this node has a hit.  In this context, a hit is
     * performed when a class, method or line is executed, depending on the
     * derived class.
     */
    protected boolean wasHit;

    /**
     * The number of classes that were hit during a coverage run.
     */
    protected int hitClasses;

    /**
     * The total number of classes during a coverage run, including those
     * which were not hit.
     */
    protected int totalClasses;

    /**
     * The number of methods hit during a coverage run.
     */
    protected int hitMethods;

    /**
     * The total number of methods during a coverage run, including those
     * which were not hit.
     */
    protected int totalMethods;

    /**
     * The number of lines that were executed during a coverage run.
     */
    protected int hitLines;

    /**
     * Includes all executable lines, both those executed and those which were
     * not.
     */
    protected int totalLines;

    /**
     * Number of methods that carried line data, summed up from the children. hasLineData and the
     * line-data percentages read it.
     */
    protected int methodsWithLineData;

    /**
     * The number of conditions that were executed during a coverage run.
     */
    protected int hitConditions;

    /**
     * Includes all possible conditions, whether hit or not during a coverage
     * run.
     */
    protected int totalConditions;

    /**
     * The number of conds that were executed after line filtering is applied
     * during a coverage run.
     */
    protected int filteredHitConditions;

    /**
     * Includes all executable conds after line filtering, both those executed
     * and those which were not.
     */
    protected int filteredTotalConditions;

    /**
     * The number of lines that were executed during a coverage run after
     * line filtering.
     */
    protected int filteredHitLines;

    /**
     * Includes all executable lines after line filtering, both those executed
     * and those which were not.
     */
    protected int filteredTotalLines;

    /**
     * Number of methods that carried condition data, summed up from the children in the same way
     * as methodsWithLineData.
     */
    protected int methodsWithConditionData;

    /**
     * Holds the icon to display with this CoverageNode.
     */
    protected Icon icon;

    /**
     * Label of the report associated with this node, if any.
     */
    protected String reportLabel;


    /**
     * Constructor provided to facilitate classes which extend this one.
     * @param userData Any user-defined data.
     */
    public CoverageNode(Object userData) {
        // getName calls toString on this object, so it must be non-null whenever the name is
        // needed.
        this.userData = userData;

        // Children start empty, so isLeaf is true until the first addChild.
        children = new ArrayList<CoverageNode>();
    }


    /**
     * Provide to facilitate extending classes which have meaningful case- and
     * package-sensitive names.
     * @return Filter to use, to use as the classfilter in the reports.
     */
    public String getClassFilter() {
        return "*.*";
    }


    /**
     * Provide to facilitate extending classes which use method level
     * filters in their reports.
     * @return Filter to use, to use as the method filter in the reports.
     */
    public String getMethodFilter() {
        return "*";
    }


    /**
     * Provides the label associated with any reports that may exist for this
     * object.
     * @return The label of the report.
     */
    public String getReportLabel() {
        return reportLabel;
    }


    /**
     * Provide to allow report names to be built by the caller.
     * @param label Label with which to label the report.
     */
    public void setReportLabel(String label) {
        reportLabel = label;
    }


    /**
     * Returns true if and only if at least one method has line data.
     * @return boolean which indicates whether line data was found.
     */
    public boolean hasLineData() {
        return methodsWithLineData > 0;
    }


    /**
     * Returns the name of the object represented by this entity.
     * @return The string form of the user data.
     */
    public String getName() {
        // Throws NullPointerException when userData is null.
        return userData.toString();
    }


    /**
     * Gets the name of the node.
     *
     * @param wantSignature True - wants the signature of the method.
     * @return The name of the node.
     */
    public String getName(boolean wantSignature) {
        // wantSignature is ignored at this level.
        return getName();
    }


    /**
     * Provides access to the parent.
     *
     * @return The parent of this CoverageNode.
     */
    public CoverageNode getParent() {
        return parent;
    }


    /**
     * Whether or not this node has source code available.
     * @return True iff source code is available for this node.
     */
    public boolean hasSource() {
        // Base nodes never have source. Subclasses override this.
        return false;
    }


    /**
     * Provides the key to retrieve the icon from the IconResources, for displaying
     * this object in the tree.  Derived objects may override this method.
     *
     * @return A String containing the key for this object.
     */
    public String getIconKey() {
        return "NavigatorApplicationIcon";
    }


    /**
     * The number of classes that were hit during a coverage run.
     * @return The number of classes that were hit during a coverage run.
     */
    public int getHitClasses() {
        return hitClasses;
    }


    /**
     * The number of classes that were NOT hit on a coverage run.
     * @return The number of classes that were NOT hit during a coverage run.
     */
    public int getMissedClasses() {
        // Missed figures are never stored. They are always total minus hit.
        return totalClasses - hitClasses;
    }


    /**
     * Includes all classes, both those executed and those which were not.
     * @return The total number of classes.
     */
    public int getTotalClasses() {
        return totalClasses;
    }


    /**
     * The number of methods that were hit during a coverage run.
     * @return The number of methods that were hit during a coverage run.
     */
    public int getHitMethods() {
        return hitMethods;
    }


    /**
     * The number of methods that were available to be hit during a coverage
     * run.
     * @return The total number of methods.
     */
    public int getTotalMethods() {
        return totalMethods;
    }


    /**
     * The number of methods that were NOT hit on a coverage run.
     * @return The number of methods that were NOT hit during a coverage run.
     */
    public int getMissedMethods() {
        return totalMethods - hitMethods;
    }


    /**
     * Hit getters return the raw count, including 0. Only the total getters map zero to NO_VALUE.
     */
    public int getFilteredHitConditions() {
        return filteredHitConditions;
    }


    public int getFilteredTotalConditions() {
        // A total of zero or less comes back as NO_VALUE (-1), so callers must test for it before
        // doing arithmetic with the result.
        if (filteredTotalConditions <= 0) {
            return NO_VALUE;
        } else {
            return filteredTotalConditions;
        }
    }


    public int getFilteredHitLines() {
        return filteredHitLines;
    }


    public int getFilteredTotalLines() {
        // Same NO_VALUE rule as the filtered condition total.
        if (filteredTotalLines <= 0) {
            return NO_VALUE;
        } else {
            return filteredTotalLines;
        }
    }


    /**
     * Returns the number of lines that were hit.
     *
     * @return The number of lines that were hit.
     */
    public int getHitLines() {
        return hitLines;
    }


    /**
     * Returns the number of lines that were not hit.
     *
     * @param filterCatchBlocks True iff the filtered figures should be used.
     * @return The number of lines that were not hit.
     */
    public int getMissedLines(boolean filterCatchBlocks) {
        // Each branch is guarded by its own total. For example, a filtered total of 10 with 7 hit
        // gives 3.
        if (filterCatchBlocks) {
            if (filteredTotalLines <= 0) {
                return NO_VALUE;
            } else {
                return filteredTotalLines - filteredHitLines;
            }
        } else {
            if (totalLines <= 0) {
                return NO_VALUE;
            } else {
                return totalLines - hitLines;
            }
        }
    }


    /**
     * Returns the total number of lines.
     *
     * @return The total number of lines.
     */
    public int getTotalLines() {
        // Zero or fewer lines comes back as NO_VALUE rather than 0.
        if (totalLines <= 0) {
            return NO_VALUE;
        } else {
            return totalLines;
        }
    }


    /**
     * Returns the number of conditions that were hit.
     *
     * @return The number of conditions that were hit.
     */
    public int getHitConditions() {
        return hitConditions;
    }


    /**
     * Returns the number of conditions that were not hit.
     *
     * @return The number of conditions that were not hit.
     */
    public int getMissedConditions(boolean filterCatchBlocks) {
        if (filterCatchBlocks) {
            if (filteredTotalConditions <= 0) {
                return NO_VALUE;
            } else {
                return filteredTotalConditions - filteredHitConditions;
            }
        } else {
            if (totalConditions <= 0) {
                return NO_VALUE;
            } else {
                return totalConditions - hitConditions;
            }
        }
    }


    /**
     * Returns the total number of conditions.
     *
     * @return The total number of conditions.
     */
    public int getTotalConditions() {
        // Zero or fewer conditions comes back as NO_VALUE rather than 0.
        if (totalConditions <= 0) {
            return NO_VALUE;
        } else {
            return totalConditions;
        }
    }


    /**
     * Calculates the percentage of missed classes.
     * @return The percentage, or NO_VALUE if there are no classes.
     */
    public double getPercentageMissedClasses() {
        // For example, 4 classes with 3 hit pass (1, 4, true) to calculatePercentage. Missed
        // figures pass true throughout this class.
        if (totalClasses <= 0) {
            return NO_VALUE;
        } else {
            return GeneralUtils.calculatePercentage(totalClasses - hitClasses,
                                                    totalClasses, true);
        }
    }


    /**
     * For example, 10 methods with 4 carrying line data pass (4, 10, true). With no methods the
     * result is NO_VALUE.
     */
    public double getPercentageMethodsWithLineData() {
        if (totalMethods <= 0) {
            return NO_VALUE;
        } else {
            return GeneralUtils.calculatePercentage(methodsWithLineData,
                                                    totalMethods, true);
        }
    }


    public double getPercentageMethodsWithConditionData() {
        if (totalMethods <= 0) {
            return NO_VALUE;
        } else {
            return GeneralUtils.calculatePercentage(methodsWithConditionData,
                                                    totalMethods, true);
        }
    }


    /**
     * Calculates the percentage of missed methods.
     * @return The percentage, or NO_VALUE if there are no methods.
     */
    public double getPercentageMissedMethods() {
        if (totalMethods <= 0) {
            return NO_VALUE;
        } else {
            return GeneralUtils.calculatePercentage(totalMethods - hitMethods,
                                                    totalMethods, true);
        }
    }


    /**
     * Calculates the percentage of missed lines:
     * % = 100 * lines not hit / total lines
     * @param filterCatchBlocks True iff the filtered figures should be used.
     * @return The percentage, or NO_VALUE if there are no lines.
     */
    public double getPercentageMissedLines(boolean filterCatchBlocks) {
        // Only the unfiltered total is tested, even when filterCatchBlocks selects the filtered
        // figures.
        if (totalLines <= 0) {
            return NO_VALUE;
        } else {
            int val;
            int total;
            if (filterCatchBlocks) {
                val = filteredTotalLines - filteredHitLines;
                total = filteredTotalLines;
            } else {
                val = totalLines - hitLines;
                total = totalLines;
            }

            return GeneralUtils.calculatePercentage(val, total, true);
        }
    }


    /**
     * Calculates the percentage of missed conditions:
     * % = 100 * conditions not hit / total conditions
     * @param filterCatchBlocks True iff the filtered figures should be used.
     * @return The percentage, or NO_VALUE if there are no conditions.
     */
    public double getPercentageMissedConditions(boolean filterCatchBlocks) {
        // As with lines, only the unfiltered condition total is tested, for both branches.
        if (totalConditions <= 0) {
            return NO_VALUE;
        } else {
            int val;
            int total;
            if (filterCatchBlocks) {
                val = filteredTotalConditions - filteredHitConditions;
                total = filteredTotalConditions;
            } else {
                val = totalConditions - hitConditions;
                total = totalConditions;
            }

            return GeneralUtils.calculatePercentage(val, total, true);
        }
    }


    /**
     * Returns the user-defined data.
     *
     * @return The user-defined data.
     */
    public Object getUserData() {
        return userData;
    }


    /**
     * Indicates whether or not this node has a hit.  In this context, a hit is
     * performed when a class, method or line is executed, depending on the
     * derived class.
     *
     * @return True if this node has a hit, false otherwise.
     */
    public boolean wasHit() {
        return wasHit;
    }


    /**
     * Provides access to the children.
     *
     * @return The children of this node, as a list.
     */
    public List<CoverageNode> getChildren() {
        return children;
    }


    /**
     * Adds a new child to this object.
     *
     * @param node A CoverageNode representing the new child.
     */
    public void addChild(CoverageNode node) {
        // The child's counts are added once, at this moment, and only to this node. Ancestors that
        // already hold this node are not updated, so a subtree must be complete before it is
        // attached. Adding the same child twice counts it twice.
        children.add(node);
        node.parent = this;
        addValues(node);
    }


    /**
     * Indicates whether or not this object has any children.
     *
     * @return True if this object does not have any children, false otherwise.
     */
    public boolean isLeaf() {
        // ClassNode overrides this and is always a leaf.
        return children.size() == 0;
    }


    /**
     * Adds the values in the given node to this node. The node must be a
     * meaningful child of this one.
     *
     * @param node Child of this node.
     */
    protected void addValues(CoverageNode node) {
        // wasHit is sticky: one hit child marks this node hit. All counts are plain sums; for
        // example, two packages with 3 and 2 classes give 5.
        wasHit = wasHit || node.wasHit;
        hitClasses += node.hitClasses;
        totalClasses += node.totalClasses;
        totalMethods += node.totalMethods;
        hitMethods += node.hitMethods;
        totalLines += node.totalLines;
        filteredTotalLines += node.filteredTotalLines;
        hitLines += node.hitLines;
        filteredHitLines += node.filteredHitLines;
        methodsWithLineData += node.methodsWithLineData;
        totalConditions += node.totalConditions;
        filteredTotalConditions += node.filteredTotalConditions;
        hitConditions += node.hitConditions;
        filteredHitConditions += node.filteredHitConditions;
        methodsWithConditionData += node.methodsWithConditionData;
    }


    /**
     * Provides the value associated with the provided column ID.
     * @param id The column identifier, which represents the value to return.
     * @param filterCatchBlocks True if filtered catch-block figures should be used, false otherwise
     * @return A String containing the value to be placed in the column to
     *         which id corresponds.
     */
    public String getValueFromID(int id, boolean filterCatchBlocks) {
        // val and total are scratch values shared by the cases below.
        int val;
        int total;

        switch (id) {
            case 1: // name
                return getName();

            case 604: // total lines
                // Every line column shows "-" when there are no lines. The guard checks the
                // unfiltered total even when filtered figures are shown.
                if (totalLines <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredTotalLines;
                } else {
                    val = totalLines;
                }
                return GeneralUtils.formatNumericValue(val);

            case 603: // missed lines
                if (totalLines <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredTotalLines - filteredHitLines;
                } else {
                    val = totalLines - hitLines;
                }

                return GeneralUtils.formatNumericValue(val);

            case 600: // percentage of missed lines
                if (totalLines <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredTotalLines - filteredHitLines;
                    total = filteredTotalLines;
                } else {
                    val = totalLines - hitLines;
                    total = totalLines;
                }
                // Missed percentages pass true and hit percentages pass false to the formatter,
                // matching the calculatePercentage calls above.
                return GeneralUtils.formatPercentageAsDecimal(val, total, true);


            case 609: // hit lines
                if (totalLines <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredHitLines;
                } else {
                    val = hitLines;
                }
                return GeneralUtils.formatNumericValue(val);

            case 608: // percentage of hit lines
                if (totalLines <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredHitLines;
                    total = filteredTotalLines;
                } else {
                    val = hitLines;
                    total = totalLines;
                }

                return GeneralUtils.formatPercentageAsDecimal(val, total, false);

            case 607: // total conditions
                // Every condition column shows "-" when there are no conditions, again guarded by
                // the unfiltered total.
                if (totalConditions <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredTotalConditions;
                } else {
                    val = totalConditions;
                }
                return GeneralUtils.formatNumericValue(val);

            case 606: // missed conditions
                if (totalConditions <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredTotalConditions - filteredHitConditions;
                } else {
                    val = totalConditions - hitConditions;
                }
                return GeneralUtils.formatNumericValue(val);

            case 601: // percentage of missed conditions
                if (totalConditions <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredTotalConditions - filteredHitConditions;
                    total = filteredTotalConditions;
                } else {
                    val = totalConditions - hitConditions;
                    total = totalConditions;
                }
                return GeneralUtils.formatPercentageAsDecimal(val, total, true);



            case 622: // hit conditions
                if (totalConditions <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredHitConditions;
                } else {
                    val = hitConditions;
                }
                return GeneralUtils.formatNumericValue(val);

            case 621: // percentage of hit conditions
                if (totalConditions <= 0) {
                    return "-";
                }

                if (filterCatchBlocks) {
                    val = filteredHitConditions;
                    total = filteredTotalConditions;
                } else {
                    val = hitConditions;
                    total = totalConditions;
                }

                return GeneralUtils.formatPercentageAsDecimal(val, total, false);

            // Class and method columns have no "-" guard, so zero totals go straight to the
            // formatter.
            case 613: // missed classes
                return GeneralUtils.formatNumericValue(totalClasses - hitClasses);

            case 614: // total classes
                return GeneralUtils.formatNumericValue(totalClasses);

            case 612: // percentage of missed classes
                return GeneralUtils.formatPercentageAsDecimal(
                        totalClasses - hitClasses, totalClasses, true);

            case 611: // hit classes
                return GeneralUtils.formatNumericValue(hitClasses);

            case 610: // percentage of hit classes
                return GeneralUtils.formatPercentageAsDecimal(hitClasses,
                        totalClasses, false);

            case 619: // total methods
                return GeneralUtils.formatNumericValue(totalMethods);

            case 618: // missed methods
                return GeneralUtils.formatNumericValue(totalMethods - hitMethods);

            case 617: // percentage of missed methods
                return GeneralUtils.formatPercentageAsDecimal(
                        totalMethods - hitMethods, totalMethods, true);

            case 616: // hit methods
                return GeneralUtils.formatNumericValue(hitMethods);

            case 615: // percentage of hit methods
                return GeneralUtils.formatPercentageAsDecimal(hitMethods,
                        totalMethods, false);

            // Methods-with-data figures are formatted with false, like the hit percentages.
            case 620: // percentage of methods with line data
                return GeneralUtils.formatPercentageAsDecimal(methodsWithLineData,
                        totalMethods, false);

            case 623: // percentage of methods with condition data
                return GeneralUtils.formatPercentageAsDecimal(
                        methodsWithConditionData, totalMethods, false);

            default:
                // An unknown ID fails only when assertions are enabled. Otherwise the method falls
                // through and returns null.
                assert false : "unexpected column: " + id;
                break;
        }
        return null;
    }


}
