package com.dratafen.datasource.model.coverage;

/**
 * Instances of a <code>PackageNode</code> reperesent a Java packages. A
 * package may be any Java package (including the simple case, ie
 * <code>java.util</code> and the complex case <code>javax.jms.*</code> ).
 * Classes all be represented in the coverage trees as a leaf nodes
 * ( <code>ClassNode</code> ). These class nodes will themselves have leaf nodes
 * representing methods within those classes.
 */
public class PackageNode extends CoverageNode {

	public PackageNode(String userData) {
		super(userData);
	}

	public String getIconKey() {
		return "package";
	}

	/** Return the class filter for this package */
	public String getClassFilter() {
		// Matches every class in the package, e.g. "java.util" gives "java.util.*".
		return getName() + ".*";

	}

	public void setReportLabel(int i) {
		// E.g. an index of 3 gives the label "Package3".
		reportLabel = "Package" + i;
	}

}
