package com.dratafen.datasource.session.perf.enums;

/**
 * The instrumentation detail of data represents how much data is being shown in terms of
 * instrumentation granularity. Line-level shows the most amount of data, where as encapsulated
 * shows the least amount of data. Higher instrumentation-data is more expensive but provides more
 * information to work with. In-between levels may be useful to limit overhead or focus on bigger
 * units available in the application.
 * 
 */
public enum InstrumentationDetail {

	/**
	 * CATEGORIZED uses Integer.MIN_VALUE, which is outside the 0x01 to 0x06 range of the other
	 * constants.
	 */
	LINE(
		0x01, "l"), METHOD(
		0x02, "m"), ENCAPSULATED(
		0x03, "e"), NATIVE(
		0x04, "n"), SIMPLE(
		0x05, "s"), GROUPED(
		0x06, "g"), CATEGORIZED(
		Integer.MIN_VALUE, "c");

	private final int sectionValue;
    private final String dumpCode;

	private InstrumentationDetail(int sectionValue, String dumpCode) {
		this.sectionValue = sectionValue;
        this.dumpCode = dumpCode;
    }

	public int getSectionValue() {
		return sectionValue;
	}

    public String getDumpCode() {
        return dumpCode;
    }

	/**
	 * Reverse lookup for 0x01 to 0x06 only. Any other value, including CATEGORIZED's, throws
	 * IllegalArgumentException, so CATEGORIZED never comes back from here.
	 */
	public static InstrumentationDetail getInstrumentationDetail(int sectionValue) {
		switch (sectionValue)
		{
		case 0x01:
			return LINE;
		case 0x02:
			return METHOD;
		case 0x03:
			return ENCAPSULATED;
		case 0x04:
			return NATIVE;
		case 0x05:
			return SIMPLE;
		case 0x06:
			return GROUPED;
		default:
			throw new IllegalArgumentException("Illegal value for encapsulation detail.");
		}
	}
}
