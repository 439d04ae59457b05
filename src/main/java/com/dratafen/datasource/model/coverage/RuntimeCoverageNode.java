package com.dratafen.datasource.model.coverage;

import com.dratafen.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Generic node of a runtime coverage tree. A node may represent a package,
 * class or method.
 */
public class RuntimeCoverageNode implements Comparator<RuntimeCoverageNode> {

	/**
	 * Marks a value that is not available.
	 */
	public static final int NO_VALUE = -1;

	/** The user object (may be null) */
	protected Object userData;

	/** A pointer to this node's parent */
	protected RuntimeCoverageNode parent;

	/** The children of this node. never null */
	protected List<RuntimeCoverageNode> children = new ArrayList<>();

	/** This node's name eg: a.b.FooClass */
	protected String name;

	/** Was this node hit */
	protected boolean wasHit;

	/** Whether or not this node has line data */
	protected boolean hasLineData;

	/** Total number of hit classes (in this child & below) */
	protected int hitClasses;

	/** Total number of classes (in this child & below) */
	protected int totalClasses;

	/** Total number of hit methods (in this child & below) */
	protected int hitMethods;

	/** Total number of methods (in this child & below) */
	protected int totalMethods;

	/** Total number of hit lines (in this child & below) */
	protected int hitLines;

	/** Total number of lines (in this child & below) */
	protected int totalLines;

	/** Hit lines in catch blocks */
	protected int filteredHitLines;

	/** Total lines in catch blocks */
	protected int filteredTotalLines;

	/** This label is used on HTML reports as a "friendly" name */
	protected String reportLabel;

	/** Return the parent node */
	public RuntimeCoverageNode getParent() {
		return parent;
	}

	/** Reset the hit state and hit counts of this node */
	public void clear() {

		// Change state
		wasHit = false;
		hitClasses = 0;
		hitMethods = 0;
		hitLines = 0;
		filteredHitLines = 0;

	}

	/** Return the filter for this node */
	public String getClassFilter() {
		return "*.*";
	}

	/** Return the filter for this node */
	public String getMethodFilter() {
		return "*";
	}

	/** Return the report label of this node */
	public String getReportLabel() {
		return reportLabel;
	}

	/** Set the report label of this node */
	public void setReportLabel(String label) {
		reportLabel = label;
	}

	/** Return the number of catch block lines hit */
	public int getFilteredHitLines() {
		return filteredHitLines;
	}

	/** Return the number of catch block lines */
	public int getFilteredTotalLines() {
		return filteredTotalLines;
	}

	/** Return the number of executable lines hit (including catch blocks) */
	public int getHitLines() {
		return hitLines;
	}

	/** Return the number of executable lines (includes catch blocks) */
	public int getTotalLines() {
		return totalLines;
	}

	/** Return the user data associated with this node */
	public Object getUserData() {
		return userData;
	}

	/** Was this node hit during the coverage period */
	public boolean wasHit() {
		return wasHit;
	}

	/** Return the percentage of hit methods, or -1 if there are no methods */
	public double getPercentageHitMethods() {
		if (totalMethods <= 0)
			return -1;
		return GeneralUtils.calculatePercentage(hitMethods, totalMethods, true);
	}

	/** Returns the percentage of hit lines, or -1 if there are no lines */
	public double getPercentageHitLines(boolean filterCatchBlocks) {
		if (totalLines <= 0)
			return -1;
		// With the filter on, catch lines are removed from both sides, e.g. 8 of 10 lines hit with
		// 1 of 2 catch lines hit gives 7 of 8.
		if (filterCatchBlocks)
			return GeneralUtils.calculatePercentage(hitLines - filteredHitLines, totalLines - filteredTotalLines, true);
		else
			return GeneralUtils.calculatePercentage(hitLines, totalLines, true);
	}

	/** Get the children */
	public List<RuntimeCoverageNode> getChildren() {
		return children;
	}

	/**
	 * o must be a RuntimeCoverageNode; any other type throws ClassCastException.
	 */
	public boolean equals(Object o) {
		return compare(this, (RuntimeCoverageNode) o) == 0;
	}

	public boolean justCalls = true;

	public final int compare(RuntimeCoverageNode firstP, RuntimeCoverageNode secondP) {
		// Nodes with the same userData reference are equal, and two nodes with null userData are
		// equal too.
		if (firstP.userData == secondP.userData)
			return 0;
		// Otherwise the order follows toString().
		return firstP.toString().compareTo(secondP.toString());
	}

	public RuntimeCoverageNode() {
		this(null);
	}

	public RuntimeCoverageNode(Object userData) {
		this.userData = userData;
	}

	public void add(RuntimeCoverageNode o) {
		children.add(o);
	}

	public void update(Object o) {
	}

	public String getName(boolean wantPackage) {
		return toString();
	}

	public String getName(boolean wantPackage, boolean wantSignature) {
		return toString();
	}

	/** Convert the supplied ID to a value based on ID range. */
	public Object getValueFromID(int id, boolean filterCatchBlocks, boolean wantPackageNames) {

		switch (id) {

		// class and method name columns
		case 4:
		case 5:
			return getName(wantPackageNames);

		// line coverage column
		case 608:
			// A method without line data stores -1 in totalLines and is shown as "-".
			if (totalLines < 0)
				return "-";

			// Filter catch blocks
			int val, total;
			if (filterCatchBlocks) {
				val = hitLines - filteredHitLines;
				total = totalLines - filteredTotalLines;
			} else {
				val = hitLines;
				total = totalLines;
			}
			return GeneralUtils.formatPercentageAsDecimal(val, total, true);

		// method coverage column
		case 615:
			return GeneralUtils.formatPercentageAsDecimal(hitMethods, totalMethods, false);

		default:
			// Unknown column ids fail here when assertions are on and return null otherwise.
			assert false : "unexpected column: " + id;
			break;
		}

		return null;
	}

}
