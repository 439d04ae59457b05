/* A stand-in written for this project for the maker's shared utility library (com.dratafen.util), which can't be had. */
package com.dratafen.util;

/**
 * Version of the product, as written into the containers' headers and shown
 * in banners.
 */
public class Version {

    public static final String PRODUCT = "Dratafen Datasource";
    public static final String FULL = "1.0";
    public static final int FULL_VALUE = 100;
    public static final String YEAR = "2008";
    public static final String BUILD = "1";
}
