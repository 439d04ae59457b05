package com.dratafen.datasource.model.coverage;

/**
 * Execution data for one source line: a hit flag, a line type from the *_TYPE constants, and a
 * user filter flag.
 */
public class JPLineData {

    /**
     * Type of byte code data held in the line.
     */
    public static final int UNKNOWN_TYPE = 0;

    /**
     * Type of byte code data held in the line.
     */
    public static final int NORMAL_CODE_TYPE = 1;

    /**
     * Type of byte code data held in the line.
     */
    public static final int CATCH_BLOCK_TYPE = 2;

    /**
     * This flag indicates that the line was hit at least once during a
     * coverage run.
     */
    private boolean hit = false;

    /**
     * Flag to indicate the type of byte code data held in the line
     */
    private int lineType;

    /**
     * Indicates if this line has been filtered by the user via the Line
     * Filter preferences.
     */
    private boolean filtered = false;


    /**
     * Generates a String representation of this JPLineData object.
     */
    public String toString() {
        // Output begins with a space and leaves out the filtered flag, for example " hit=true
        // type=1".
        String s = "";
        s += " hit=" + hit;
        s += " type=" + lineType;

        return s;
    }


    /**
     * Determines if two data values are equivalent.
     */
    public boolean equals(Object v) {
        // Only the hit flag is compared. lineType and filtered take no part, and any
        // non-JPLineData argument throws ClassCastException.
        JPLineData d = (JPLineData) v;

        return d.hit == hit;
    }


    /**
     * Returns the line type.
     */
    public int getLineType() {
        // Stays UNKNOWN_TYPE (0) until setLineType is called.
        return lineType;
    }


    /**
     * Indicates if this line has been filtered by the user via the Line
     * Filter preferences.
     */
    public boolean isFiltered() {
        return filtered;
    }

    /**
     * Sets the filtered value.
     */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

  
    /**
     * Gets the hit flag
     *
     * @return boolean
     */
    public boolean wasHit() {
        return hit;
    }


    /**
     * Sets the hit flag
     */
    public void setHit(boolean hit) {
        this.hit = hit;
    }


    /**
     * Sets the line type.
     */
    public void setLineType(int type) {
        this.lineType = type;
    }


}
