package com.dratafen.datasource.session.perf.enums;

/**
 * The encapsulation detail represents how encapsulation is to be shown, or how the data is to be
 * represented in terms of what is shown in the name of a method. Full encapsulation shows the
 * entire interface stack for a method that is a concrete class. Grouped encapsulation shows a
 * method from the last interface in its derivation that implements a concrete class, and no
 * encapsulation only shows the method from the concrete class name. Example: full encapsulation
 * shows:
 * 
 * com.example.M$I1$I2$I3.method()
 * 
 * where as grouped encapsulation would show:
 * 
 * com.example.M$I3.method()
 * 
 * and no encapsulation would show:
 * 
 * com.example.M.method()
 * 
 */
public enum EncapsulationDetail {
	/**
	 * Section values must stay distinct, since getEncapsulationDetail matches by equality and
	 * returns the first constant that matches.
	 */
	FULL(
		0x08),
	GROUPED(
		0x04),
	NONE(
		0x02);

	private final int sectionValue;

	private EncapsulationDetail(int sectionValue) {
		this.sectionValue = sectionValue;
	}

	public int getSectionValue() {
		return sectionValue;
	}

	/**
	 * Reverse lookup from a section value. Only 0x08, 0x04 and 0x02 are accepted; anything else
	 * throws IllegalArgumentException.
	 */
	public static EncapsulationDetail getEncapsulationDetail(int sectionValue) {
		if (sectionValue == FULL.getSectionValue())
		{
			return FULL;
		}
		else if (sectionValue == GROUPED.getSectionValue())
		{
			return GROUPED;
		}
		else if (sectionValue == NONE.getSectionValue())
		{
			return NONE;
		}
		else
		{
			throw new IllegalArgumentException("Illegal value for encapsulation detail.");
		}
	}
}
