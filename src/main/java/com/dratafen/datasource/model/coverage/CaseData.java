package com.dratafen.datasource.model.coverage;

/**
 * Immutable record of one switch case value and whether it ran. Both fields are fixed at
 * construction.
 */
public class CaseData {

    /**
     * The case value of the given case.
     */
    private final int mCase;

    /**
     * Indicates if the given case was hit (i.e. executed) by the application.
     */
    private final boolean mWasHit;


    /**
     * Creates the data for a single case.
     */
    public CaseData(int caseValue, boolean wasHit) {
        mCase = caseValue;
        mWasHit = wasHit;
    }


    /**
     * Returns the case value of the given case.
     */
    public int getCase() {
        return mCase;
    }


    /**
     * Returns if the given case was hit (i.e. executed) by the application.
     */
    public boolean wasHit() {
        return mWasHit;
    }


    /**
     * Produces, for example, "Case3 wasHit=true". No space separates the word "Case" from the
     * value.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Case");
        buf.append(mCase);
        buf.append(" wasHit=");
        buf.append(mWasHit);
        return buf.toString();
    }

}
