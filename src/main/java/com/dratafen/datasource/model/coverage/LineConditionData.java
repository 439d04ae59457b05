package com.dratafen.datasource.model.coverage;

import com.dratafen.datasource.session.cov.ConditionData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to encapsulate the condition data for a given line.
 *
 */
public class LineConditionData {

    /**
     * The total number of conditions on this line.
     */
    private int totalConditionCount = 0;

    /**
     * The missed number of conditions on this line.
     */
    private int missedConditionCount = 0;

    /**
     * List that holds data of type ConditionData and/or SwitchLineData.
     */
    private final List data;


    /**
     * Creates empty condition data for a line.
     */
    public LineConditionData() {
        // A raw list holding ConditionData and SwitchLineData mixed together, in insertion order.
        // The counters are kept in step by the two add methods only.
        data = new ArrayList();
    }


    /**
     * Returns the number of conditions on this line that have not been hit
     * during the collection of coverage data.
     */
    public int getMissedConditionCount() {
        return missedConditionCount;
    }


    /**
     * Returns the total number of conditions available on this line for
     * execution during a coverage run.
     *
     * @return total conditions for a single line
     */
    public int getTotalConditionCount() {
        return totalConditionCount;
    }


    /**
     * Returns an iterator of all conditions for this line.  The iterator.next()
     * method will return either a ConditionData object or a
     * SwitchLineData object.
     *
     * @return Iterator to condition data, which will hold objects of type
     *         ConditionData and SwitchLineData as needed.
     * @see ConditionData
     * @see SwitchLineData
     */
    public Iterator getConditionData() {
        return data.iterator();
    }


    /**
     * Adds coverage data for a single condition.
     *
     * @param conditionData contains the coverage data for a single condition
     */
    public void addConditionData(ConditionData conditionData) {
        data.add(conditionData);
        totalConditionCount += 2; // each condition can be traversed twice; true and false

        // each direction that was never taken counts as one missed condition
        if (!conditionData.wasFalseHit()) {
            missedConditionCount++;
        }

        if (!conditionData.wasTrueHit()) {
            missedConditionCount++;
        }
    }


    /**
     * Add conditon data for a line containing a switch statement.
     *
     * @param switchData contains the coverage data for a switch line
     */
    public void addSwitchData(SwitchLineData switchData) {
        // Switch totals and misses are taken exactly as the switch data reports them.
        data.add(switchData);

        totalConditionCount += switchData.getCaseNumber();
        missedConditionCount += switchData.getMissedCaseNumber();
    }


    /**
     * Iterates through all condition and switch data for a particular line
     * and returns a string which represents missed or missable conditions
     * or cases.
     *
     * @return the missed condition data for this line of code
     */
    public String getMissedConditionsString() {
        // Splitting fixes the listing order: all simple conditions first, then the switches, each
        // group in insertion order.
        List<ConditionData> conditionData = new ArrayList<ConditionData>();
        List<SwitchLineData> switchData = new ArrayList<SwitchLineData>();

        // get the simple conditions into one bucket and the switches in another
        for (int i = 0; i < data.size(); i++) {
            Object item = data.get(i);
            if (item instanceof ConditionData) {
                conditionData.add((ConditionData) item);
            } else {
                // Every item that is not ConditionData is cast here, so any other type throws
                // ClassCastException.
                switchData.add((SwitchLineData) item);
            }
        }

        boolean needComma;
        ConditionData condition;
        StringBuffer sb = new StringBuffer();

        // deal with all the simple conditions first
        needComma = false;
        for (int i = 0; i < conditionData.size(); i++) {

            // each member of a chain of conditions is an entry of its own
            condition = conditionData.get(i);
            // A condition missed in both directions is left out of the list, though it still adds
            // 2 to the missed count. A line whose conditions were never reached therefore has
            // misses but no text.
            if (condition != null) {
                // only conditions taken in exactly one direction are listed
                if ((!condition.wasFalseHit() && condition.wasTrueHit()) ||
                        (condition.wasFalseHit() && !condition.wasTrueHit())) {

                    // add comma between condition opcodes to distinguish them
                    if (needComma) {
                        sb.append(", ");
                    }

                    // Written as the mnemonic plus the untaken direction, for example "ifeq(true)"
                    // when only the false branch ran.
                    sb.append(GeneralCovUtils.getOpCodeString(condition.getOpcode()));
                    sb.append('(');

                    // name the direction that was never taken
                    if (!condition.wasTrueHit()) {
                        sb.append("true");
                    } else {
                        sb.append("false");
                    }

                    sb.append(')');

                    // addition of another condition can now be preceeded by a comma
                    needComma = true;
                }
            }
        }

        //now take care of the switches
        for (int i = 0; i < switchData.size(); i++) {

            // for each switch condition in the line
            SwitchLineData sd = switchData.get(i);
            List<CaseData> cases = sd.getCaseData();

            // loop over each switch condition
            for (int j = 0; j < cases.size(); j++) {

                // if cases was missed, tack on that fact
                if (!cases.get(j).wasHit()) {
                    // add comma between condition opcodes to distinguish them
                    if (needComma) {
                        sb.append(", ");
                    }

                    // Written as, for example, "case 3". A full line might read "ifne(false), case
                    // 2, default case".
                    sb.append("case " + cases.get(j).getCase());

                    // addition of another condition can now be preceeded by a comma
                    needComma = true;
                }
            }

            //if the default case was not hit, represent that here!
            if (!sd.wasDefaultHit()) {
                // add comma between condition opcodes to distinguish them
                if (needComma) {
                    sb.append(", ");
                }

                // The default case is listed once per switch, after that switch's missed cases.
                sb.append("default case");
                needComma = true;
            }
        }

        // Empty when nothing was missed in only one direction and every case and default was hit.
        return sb.toString();
    }

}
