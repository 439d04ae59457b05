package com.dratafen.datasource.util;

/**
 * An item of data that can be grouped by class and method.
 */
public interface Groupable {
    /**
     * @return the class name
     */
    String getClassName();

    /**
     * @return the method name
     */
    String getMethodName();

    /**
     * @return the value associated with this item
     */
    long getGroupingValue();

}
