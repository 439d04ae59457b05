package com.dratafen.datasource.model.coverage;

import com.dratafen.datasource.session.cov.ConditionData;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.session.cov.SwitchData;
import com.dratafen.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Instances of a <code>MethodNode</code> reperesent a Java method.
 * Coverage information is stored at the leaf nodes
 * which are <code>MethodNode</code>s.
 */
public class MethodNode extends CoverageNode {

	/**
	 * Returned by getMissedConditionCount and wasHit(int) when no answer is known, so callers must
	 * test for it before treating the result as a count.
	 */
	static final int NOVALUE = -1;

	/**
	 * Indexed by offset from the method's start line, so index 0 is getFirstLine(); an entry is
	 * null when that line has no executable code.
	 */
	private JPLineData[] lines;

	private Map<Integer, LineConditionData> lineConditionData = null;

	/**
	 * Becomes true once the line data shows no conditions or switches, or once a condition map is
	 * created; until then getMissedConditionCount returns NOVALUE.
	 */
	private boolean conditionDataKnown = false;

	/**
	 * A method node always counts as one method; it is a hit method only if it was hit, and it
	 * only gets line counts when line data exists.
	 */
	public MethodNode(MethodData userData) {
		super(userData);
		wasHit = userData.wasHit();
		if (wasHit)
			hitMethods = 1;
		totalMethods = 1;
		if (userData.hasLineData()) {
			addLineData(userData);
			methodsWithLineData = 1;
		}
	}

	/** Return the name of this method. Include signature if desired */
	public String getName(boolean wantSignature) {
		if (wantSignature) {
			StringBuffer sb = new StringBuffer(getName());
			sb.append('(');
			sb.append(GeneralUtils.signatureToString(((MethodData) userData)
					.getSig()));
			sb.append(')');
			return sb.toString();
		} else
			return getName();
	}

	/** Return the filter for this method */
	public String getMethodFilter() {
		return getName();
	}

	public String getClassFilter() {
		return getParent().getClassFilter();
	}

	public void setReportLabel(int i) {
		reportLabel = "Method" + i;
	}

	public String getNameWithClass(boolean wantSignature) {

		StringBuffer sb = new StringBuffer(GeneralUtils.stripPackageName(
				getParent().getName()));
		sb.append('.');
		sb.append(getName());
		if (wantSignature) {
			sb.append('(');
			sb.append(GeneralUtils.signatureToString(((MethodData) userData)
					.getSig()));
			sb.append(')');
		}
		return sb.toString();

	}

	/** Return the name of this method. Do not include signature */
	public String getName() {
		return ((MethodData) userData).getName();
	}

	/**
	 * Return the name of this method. Include or strip package name and
	 * signature as desired.
	 */
	public String getName(boolean wantPackage, boolean wantSignature) {
		String className = getParent().getName();
		if (!wantPackage)
			className = GeneralUtils.stripPackageName(className);
		StringBuffer sb = new StringBuffer(className);
		sb.append('.');
		sb.append(getName());
		if (wantSignature) {
			String sig = GeneralUtils.getShortSignature(GeneralUtils
					.signatureToString(((MethodData) userData).getSig()));
			sb.append('(');
			sb.append(sig);
			sb.append(')');
		}
		return sb.toString();
	}

	/** Return the fully qualified name of this method. Just a.b.c.FooClass.doX */
	public String getFullName() {
		String name = ((MethodData) userData).getName();
		String className = getParent().getName();
		return className + '.' + name;
	}

	/**
	 * Return the number of executable lines associated with this method
	 * (includes catch blocks)
	 */
	public int getNumLines() {
		return ((MethodData) userData).getNumLines();
	}

	/** Return the first line of this method */
	public int getFirstLine() {
		return ((MethodData) userData).getStartLine();
	}

	/** Return true if coverage data was recorded for this method */
	public boolean dataWasRecorded() {
		return ((MethodData) userData).levelOfDetail() != 0;
	}

	/** Return true if the line has any executable code */
	public boolean lineHasCode(int line) {
		MethodData data = (MethodData) userData;
		// Converts the absolute source line to an offset; MethodData.lineHasCode below takes that
		// offset.
		line -= data.getStartLine();
		if (lines == null || line < 0 || line >= lines.length)
			return false;
		return ((MethodData) userData).lineHasCode(line);
	}

	public int getMissedConditionCount(int lineNo) {
		if (!conditionDataKnown)
			return NOVALUE;// unknown

		if (lineConditionData == null)
			return 0;

		// lineNo is absolute and must lie inside this method, because getLineConditionData asserts
		// the offset is in range and indexes lines directly.
		LineConditionData lcData = getLineConditionData(lineNo
				- getFirstLine());
		if (lcData == null)
			return 0;

		return lcData.getMissedConditionCount();
	}

	public final boolean containsLine(int line) {
		MethodData data = (MethodData) userData;
		line -= data.getStartLine();
		return lines != null && line >= 0 && line < lines.length;
	}

	/**
	 * Uses the recorded line count rather than the lines array, so this still answers when the
	 * method has no line data.
	 */
	public final boolean containsLineMethodCoverage(int line) {
		MethodData data = (MethodData) userData;
		line -= data.getStartLine();
		return line >= 0 && line < getNumLines();
	}

	/** Return the LineData for this line */
	public final JPLineData getLineData(int line) {
		if (lines == null)
			return null;

		MethodData data = (MethodData) userData;
		line -= data.getStartLine();

		return line >= 0 && line < lines.length ? lines[line] : null;
	}

	public boolean hasSource() {
		return parent.hasSource();
	}

	public String getIconKey() {
		return "method";
	}

	private void addLineData(MethodData method) {
		if (this.lines == null)
			lines = new JPLineData[method.getNumLines()];

		ConditionData[] conditions = null;
		SwitchData[] switches = null;
		// With no conditions and no switches, the condition data is complete right away and every
		// line reports zero missed conditions.
		if (!method.hasConditions() && !method.hasSwitches())
			conditionDataKnown = true;
		else {
			methodsWithConditionData = 1;
			conditions = method.getConditions();
			switches = method.getSwitchData();
		}

		int filteredTotal = 0, filteredHit = 0;

		for (int i = 0; i < lines.length; ++i) {
			lines[i] = new JPLineData();
			lines[i].setHit(!method.lineHasCode(i) || method.lineHit(i));

			// totalLines counts all lines with code, catch blocks included
			if (method.lineHasCode(i)) {
				++totalLines;
				if (lines[i].wasHit())
					++hitLines;
			}

			// Line type 2 marks catch-block lines and type 1 other code lines; lines without code
			// are replaced by null.
			if (method.lineHasCode(i)) {
				if (method.lineInCatchBlock(i)) {
					// catch block line
					lines[i].setLineType(2);
					++filteredTotal;
					if (lines[i].wasHit())
						++filteredHit;
				} else
					lines[i].setLineType(1);
			} else
				lines[i] = null;
		}
		// These totals exclude catch-block lines, e.g. 10 code lines with 3 in catch blocks gives
		// filteredTotalLines 7.
		filteredTotalLines = totalLines - filteredTotal;
		filteredHitLines = hitLines - filteredHit;

		// Single-element arrays act as out parameters, so both helpers add to the same running
		// totals.
		int[] filteredConds = {0}, filteredHitConds = {0}; // the helpers add to these
		// Conditions must be loaded before switches, because addSwitchData reuses the per-line
		// entry that addConditionData created instead of replacing it.
		if (method.hasConditions())
			addConditionData(method, conditions, filteredConds, filteredHitConds);
		if (method.hasSwitches())
			addSwitchData(method, switches, filteredConds, filteredHitConds);

		// E.g. 6 condition outcomes, 4 hit, with 2 outcomes in a catch block of which 1 was hit,
		// gives 4 total and 3 hit.
		filteredTotalConditions = totalConditions - filteredConds[0];
		filteredHitConditions = hitConditions - filteredHitConds[0];
	}

	/** Returns true if this method has line data. */
	public final boolean hasLineData() {
		return lines != null && lines.length > 0;
	}

	/** Return the HIT status for the supplied line */
	public final int wasHit(int line) {
		JPLineData data = getLineData(line);
		// -1 when the line has no data, 1 when hit, 0 when missed.
		return data == null ? NOVALUE : data.wasHit() ? 1 : 0;
	}

	/**
	 * Replaces any entry already stored for this line offset.
	 */
	private LineConditionData createLineConditionData(int lineIndex) {
		Integer l = Integer.valueOf(lineIndex);
		LineConditionData lcData = new LineConditionData();
		lineConditionData.put(l, lcData);
		return lcData;
	}

	private LineConditionData getLineConditionData(int lineIndex) {
		// lineIndex is an offset from the start line, not an absolute line number.
		assert (lineIndex >= 0 && lineIndex < lines.length);
		if (lineConditionData == null)
			return null;

		// Don't return anything if no hits data or if catch block line
		if (lines[lineIndex] == null || lines[lineIndex].isFiltered())
			return null;

		Integer l = Integer.valueOf(lineIndex);
		return lineConditionData.get(l);
	}

	/** Adds conditional data for this method. */
	private void addConditionData(MethodData method, ConditionData[] conditionData, int[] filteredTotal,
			int[] filteredHit) {
		if (lineConditionData == null) {
			lineConditionData = new Hashtable<>();
			conditionDataKnown = true;
		}

		// Index i is the line offset; each entry heads a chain of conditions linked by next().
		for (int i = 0; i < conditionData.length; ++i) {

			// Null entry means no conditions on the line
			ConditionData cd = conditionData[i];
			LineConditionData lcData = null;
			if (cd != null)
				lcData = createLineConditionData(i);

			while (cd != null) {
				lcData.addConditionData(cd);
				// Each condition has two outcomes, true and false; a condition that only went true
				// adds 2 to the total and 1 to the hits.
				totalConditions += 2;
				if (cd.wasFalseHit()) {
					hitConditions++;
				}
				if (cd.wasTrueHit()) {
					hitConditions++;
				}
				// Catch-block outcomes are also tallied separately so addLineData can subtract
				// them from the totals.
				if (method.lineHasCode(i) && method.lineInCatchBlock(i)) {
					filteredTotal[0] += 2;
					if (cd.wasFalseHit()) {
						++filteredHit[0];
					}
					if (cd.wasTrueHit()) {
						++filteredHit[0];
					}
				}
				cd = cd.next();
			}
		}
	}

	protected void addSwitchData(MethodData method, SwitchData[] switchData, int[] filteredTotal,
			int[] filteredHit) {
		// The condition map and the known flag are set together, so either both are unset or both
		// are set.
		assert (!conditionDataKnown && lineConditionData == null) || (conditionDataKnown && lineConditionData != null);
		if (lineConditionData == null) {
			lineConditionData = new Hashtable<>();
			conditionDataKnown = true;
		}

		for (int i = 0; i < switchData.length; ++i) {

			// Null entry means no switches on the line
			if (switchData[i] != null) {
				LineConditionData lcData = getLineConditionData(i);
				if (lcData == null)
					lcData = createLineConditionData(i);

				SwitchData sd = switchData[i];
				while (sd != null) {
					SwitchLineData data = new SwitchLineData(sd);
					lcData.addSwitchData(data);
					// The missed count also includes an unhit default, e.g. 3 cases with one unhit
					// case and an unhit default give 3 total and 1 hit.
					totalConditions += data.getCaseNumber();
					hitConditions += (data.getCaseNumber() - data
							.getMissedCaseNumber());
					if (method.lineHasCode(i) && method.lineInCatchBlock(i)) {
						filteredTotal[0] += data.getCaseNumber();
						filteredHit[0] += (data.getCaseNumber() - data
								.getMissedCaseNumber());
					}

					sd = sd.next();
				}
			}
		}
	}

	/** Return a parallel data structure with branch data */
	public Iterator getConditionData(int lineNo) {
		if (!conditionDataKnown || lineConditionData == null)
			return emptyIterator;

		LineConditionData lcData = getLineConditionData(lineNo
				- getFirstLine());
		if (lcData == null)
			return emptyIterator;
		else
			return lcData.getConditionData();
	}

	/**
	 * Return missed lines (as a List<LineInfo> of of LineData, ConditionData).
	 */
	public List<LineInfo> getMissedLinesAndConditions() {
		List<LineInfo> missedInfo = new ArrayList<>();

		// Without line data the lines array is null, so the list is returned empty before the
		// loop.
		if (methodsWithLineData == 0)
			return missedInfo;

		for (int i = 0; i < lines.length; i++) {
			LineConditionData cData = getLineConditionData(i);
			// The && binds tighter than the ||, so a line is reported if it has code and was
			// missed, or if it has missed conditions; the offset is turned back into an absolute
			// line number.
			if (lines[i] != null && lines[i].wasHit() == false
					|| (cData != null
							&& getLineConditionData(i)
									.getMissedConditionCount() > 0)) {
				// Only build a LineInfo if necessary
				LineInfo lineInfo = new LineInfo(i
						+ ((MethodData) userData).getStartLine());
				if (lines[i] != null)
					lineInfo.setLineData(lines[i]);
				if (cData != null)
					lineInfo.setConditionData(cData);
				missedInfo.add(lineInfo);
			}
		}

		return missedInfo;
	}

	/**
	 * One shared, stateless instance is returned for every line with no condition data.
	 */
	public static Iterator emptyIterator = new EmptyIterator();

	/**
	 * Both next() and remove() throw NoSuchElementException, because the iterator never has an
	 * element.
	 */
	private static class EmptyIterator implements Iterator {
		public boolean hasNext() {
			return false;
		}

		public Object next() {
			throw new NoSuchElementException();
		}

		public void remove() {
			throw new NoSuchElementException();

		}

	}

}
