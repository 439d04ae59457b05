package com.dratafen.datasource.session.cov;

/**
 * Branch coverage information for a Switch.
 * 
 */
public interface SwitchData
{
    /**
     * Get the method containing this Switch, if any.
     * @return method containing Switch, or <code>null</code> if this Switch is not
     * contained within a method
     */
    MethodData getMethod();

    /**
     * Get the number of the line on which this Switch occurs
     * @return 1-indexed line in the associated source file on which this Switch
     * statement is located
     */
    int getLineNumber();

    
    /**
     * Whether the default case in this switch statement was executed
     * @return whether the default case in this switch statement was executed
     */
    boolean wasDefaultHit();
    

    /**
     * Get the number of distinct cases associated with this switch statement.
     * @return number of distinct cases associated with this switch statement
     */
    int numCases();

    /**
     * Get the values of the various case cases.
     * @return values of the various case cases.
     */
    int[] getCaseValues();

    /**
     * Get whether each case in this switch statement was hit -- each
     * index corresponds to the identical index in the <code>getCaseValues</code> 
     * array.
     * @return whether each case in this switch statement was hit.
     * @see #getCaseValues
     */
    boolean[] getCaseHits();

    /**
     * Get the number of further switches at this line
     * @return number of further switches at this line
     */
    int remaining();

    /**
     * Get the next switch at this line
     * @return the next switch at this line
     */
    SwitchData next();
}
