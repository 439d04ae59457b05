package com.dratafen.datasource.session.cov;

/**
 * Return information about the compound condition argument effecting a particular line. 
 * 
 */
public interface ConditionData
{
    /**
     * Get the method containing this condition, if any.
     * @return method containing condition, or <code>null</code> if the
     * condition is not part of a method.
     */
    MethodData getMethod();

    /**
     * Get the line number associated with this ConditionData
     * @return line number associated with this ConditionData
     */
    int getLineNumber();

    /**
     * Get the opcode for this conditional test.
     * @return opcode for this conditional test.
     */
    int getOpcode(); 

    /**
     * Get whether the <code>case true</code> branch was taken.
     * @return <code>true</code> if the branch was taken, <code>false</code> otherwise
     */
    boolean wasTrueHit();


    /**
     * Get whether the <code>case false</code> branch was taken.
     * @return <code>true</code> if the branch was taken, <code>false</code> otherwise
     */
    boolean wasFalseHit();

    /**
     * Get the number of further conditions at this line
     * @return number of further conditions at this line
     */
    int remaining();


    /**
     * Get the next condition at this line
     * @return the next condition at this line
     */
    ConditionData next();    
}
