package com.dratafen.datasource.session.cov;

/**
 * The coverage data for a particular method. Includes information about branch level coverage
 * within the method in addition to line level and method level coverage. This can be particularly
 * useful for analyzing code coverage of modules that were previously covered, or of functionality
 * that impacts only a small number of methods. 
 * 
 */
public interface MethodData
{
    /**
     * Bits indicating what LOD information is present for a given method.
     */
    int NO_DETAIL = 0x00;
    int LINE_DETAIL = 0x01;
    int METHOD_DETAIL = 0x02;
    /**
     * These bits are not the snapshot flags in CovSnapshotSessionFactory, where 2 means condition
     * data and 4 means abstract methods.
     */
    int NATIVE_DETAIL = 0x04;
    /**
     * CONDITION_DETAIL is 0x03, the union of line and method detail, not a bit of its own. Test it
     * with (lod & CONDITION_DETAIL) == CONDITION_DETAIL. A nonzero test is already true for line
     * detail alone: 0x01 & 0x03 is 1.
     */
    int CONDITION_DETAIL = METHOD_DETAIL | LINE_DETAIL;

    /**
     * Get the ClassData which contains this which MethodData
     * @return ClassData which contains this which MethodData
     */
    ClassData getOwningClass();

    /**
     * Get the CRC-64 ID for this method 
     * @return 64-bit CRC for this method 
     */
    long getID();

    /**
     * Get the 64-bit checksum of the code for this method	
     * @return 64-bit checksum of the code for this method
     */
    long getMethodChecksum();

    /**
     * Get the 64-bit checksum of the line numbers for this method 
     * @return 64-bit checksum of the line numbers for this method 
     */
    long getLineChecksum();

    /**
     * Get the name of this method
     * @return name of this method
     */
    String getName();

    /**
     * Get the signature of this method
     * @return the signature of this method
     */
    String getSig();

    /**
     * Check whether this method was executed
     * @return whether this method was executed
     */
    boolean wasHit();

    /**
     * Check whether line-level data is present.
     * @return <code>true</code> if there is line-level data present, <code>false</code> otherwise.
     */
    boolean hasLineData();

    /**
     * Get the line that this method starts at
     * @return line that this method starts at
     */
    int getStartLine();

    /**
     * Get the number of source lines containing code covered byt his method
     * @return number of source lines containing code covered byt his method
     */
    int getNumLines();

    /**
     * Get the level of detail provided for this method
     * @return level of detail provided for this method (see LOD constants)
     */
    int levelOfDetail();

    /**
     * Check whether a line is executable, (i.e., contains code)
     * @param lineno line to test
     * @return whether a line is executable, (i.e., contains code)
     */
    boolean lineHasCode(int lineno);

    /**
     * Check whether a line was hit
     * @param lineno line to test
     * @return <code>true</code> if line was hit, <code>false</code> otherwise
     */
    boolean lineHit(int lineno);

    /**
     * Check whether a line is in a catch block
     * @param lineno line to test
     * @return <code>true</code> if line is in a catch block, <code>false</code> otherwise
     */
    boolean lineInCatchBlock(int lineno);

    /**
     * Check if conditions are present
     * @return <code>true</code> if conditions present, <code>false</code> otherwise
     */
    boolean hasConditions();
    
    /**
     * Get an array of all {@link ConditionData} for this method
     * @return array of all {@link ConditionData} for this method
     */
    ConditionData[] getConditions();

    /**
     * Check if switch data is present
     * @return <code>true</code> if switch data is present, <code>false</code> otherwise
     */
    boolean hasSwitches();

    /**
     * Get an array of all {@link SwitchData} for this method
     * @return array of all {@link SwitchData} for this method
     */
    SwitchData[] getSwitchData();
}
