/*
 * Maps elapsed and CPU timer kinds to the integer codes returned by getSectionValue.
 */
package com.dratafen.datasource.session.perf.enums;

public enum TimerType {

	ELAPSED(
		0x01),
	CPU(
		0x02);

	private final int sectionValue;

	private TimerType(int sectionValue) {
		this.sectionValue = sectionValue;
	}

	public int getSectionValue() {
		return sectionValue;
	}
}
