package com.dratafen.datasource.model.coverage;

/**
 * This is the container for a single line of a method.  It maintains the line
 * number and the line data information for a given line.
 *
 * @see   JPLineData
 * @see   LineConditionData
 */
public class LineInfo {

    /**
     * Line number of this line
     */
    private int lineNumber;

    /**
     * Line execution data for this line
     */
    private JPLineData lineData;

    /**
     * Condition execution data for this line
     */
    private LineConditionData conditionData;


    /**
     * Creates a new line info object with the given line number
     *
     * @param lineNum The line number for this line
     */
    public LineInfo(int lineNum) {
        // Line data and condition data start null. getMessage treats a null as nothing to report.
        lineNumber = lineNum;
    }


    /**
     * Gets the line number of this line
     *
     * @return The line number of this line not the index into the list.
     */
    public int getLineNumber() {
        return lineNumber;
    }


    /**
     * Sets the line data associated with this line
     *
     * @param lineData the line data associated with this line
     */
    public void setLineData(JPLineData lineData) {
        this.lineData = lineData;
    }


    /**
     * Sets the condition data associated with this line
     *
     * @param conditionData the condition data associated with this line
     */
    public void setConditionData(LineConditionData conditionData) {
        this.conditionData = conditionData;
    }


    /**
     * Gets the warning message that describes the info found
     *
     * @return The warning message string.  This will be empty if no messages
     *         are available
     */
    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        // For example, a missed line with 2 of 4 conditions missed gives "Line missed; 2 of 4
        // conditions missed: " followed by the list.
        if (lineData != null && !lineData.wasHit()) {
            sb.append("Line missed");

            // only attach the "; " if there was a line miss AND a condition miss
            if (conditionData != null && conditionData.getMissedConditionCount() > 0) {
                sb.append("; ");
            }
        }

        // make sure there are conditions to report on before generating the String
        if ((conditionData != null) &&
                (conditionData.getMissedConditionCount() > 0)) {
            // Reported only when at least one condition was missed. Full coverage adds no
            // condition text.
            sb.append(conditionData.getMissedConditionCount());
            sb.append(" of ");
            sb.append(conditionData.getTotalConditionCount());
            sb.append(" conditions missed");

            // The colon is left out when every condition was missed. The list is still appended
            // and may be empty.
            if (conditionData.getMissedConditionCount() !=
                    conditionData.getTotalConditionCount()) {
                sb.append(": ");
            }

            // append list of missed conditions or missable cases
            sb.append(conditionData.getMissedConditionsString());
        }

        // Empty when the line was hit and no condition was missed, or when neither kind of data
        // was set.
        return sb.toString();
    }

}
