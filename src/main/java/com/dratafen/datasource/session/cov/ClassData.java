package com.dratafen.datasource.session.cov;

/**
 * Contains information about a ClassFile. 
 * 
 */
public interface ClassData
{
    /**
     * Get the unique ID of this class
     * @return unique ID of this class
     */
    long getID();

    /**
     * Get the name of this class file
     * @return name of this class file
     */
    String getName();

    /**
     * Get the path of the source file for this class, or <code>null</code>
     * if the path is not known.
     * @return srcfile path, or <code>null</code>
     */
    String getSrcFile();

    /**
     * Get the MethodInfo entries associated with this class file.
     * @return MethodInfo entries associated with the class file
     */
    MethodData[] getMethods();
}
