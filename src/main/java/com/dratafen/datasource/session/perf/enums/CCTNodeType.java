/*
 * Defines the kinds of calling-context tree node, each with an integer section value and a short
 * dump code, and maps section values back to kinds.
 */
package com.dratafen.datasource.session.perf.enums;

public enum CCTNodeType {

	METHOD(
		0x00, "method"), THREAD(
		0x02, "thread"), ROOT(
		0x03, "root"), GROUPED(
		0x04, "grouped"), CATEGORIZED(Integer.MIN_VALUE, "category");

	private final int sectionValue;
	private final String dumpCode;

	private CCTNodeType(int sectionValue, String dumpCode) {
		this.sectionValue = sectionValue;
		this.dumpCode = dumpCode;
	}

	public int getSectionValue() {
		return sectionValue;
	}

	public String getDumpCode() {
		return dumpCode;
	}

	public static CCTNodeType getNodeType(int sectionValue) {
		switch (sectionValue)
		{
		case 0x00:
			return METHOD;
		case 0x02:
			return THREAD;
		case 0x03:
			return ROOT;
		case 0x04:
			return GROUPED;
		// Any other value throws, including 0x01 and the Integer.MIN_VALUE given to CATEGORIZED,
		// so CATEGORIZED cannot be looked up here.
		default:
			throw new IllegalArgumentException("Illegal value for encapsulation detail.");
		}
	}

}
