package com.dratafen.datasource.util;

/**
 * A group of {@link Groupable} data.
 */
public interface GroupedData {
    /**
     * @return the name of this group
     */
    String getName();

    /**
     * @return the value of this group
     */
    long getValue();


    /**
     * @return the matcher representing the entity for this group
     */
    ClassMethodMatcher getMatcher();

    /**
     * @return access to the {@linkplain Groupable} objects in this group
     */
    Iterable<Groupable> getData();
}
