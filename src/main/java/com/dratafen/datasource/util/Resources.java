package com.dratafen.datasource.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 *
 * Resources is a singleton class providing easy access to resources defined in
 * the DatasourceResources resource bundle.
 */
public class Resources {
    /**
     * Built during class initialization; if getBundle cannot find the bundle it throws and the
     * class fails to initialize. BUNDLE is a compile-time constant, so its later declaration is
     * harmless.
     */
    private static Resources mInstance = new Resources();
    private final ResourceBundle mResources;
    
    private static final String BUNDLE =
            "com.dratafen.datasource.util.DatasourceResources";
    
    /**
     * The singleton instance of this class.
     */
    public static Resources instance() {
        return mInstance;
    }
    /**
     * Create the Resources instance.
     */
    private Resources() {
        mResources = ResourceBundle.getBundle(BUNDLE);
    }
    
    /**
     * Retrieve the string resource by key.
     *
     * @param key the key to lookup resource
     * @return the string resource for key
     */
    public String getString(String key) {
        return mResources.getString(key);
    }
    
    /**
     * Format a message using the resource bundle and the specified parameters.
     *
     * @param key the key to lookup resource
     * @param arguments the arguments to the MessageFormatter
     * @return the formatted key
     */
    public String getMessage(String key, Object... arguments) {
        // Text goes through MessageFormat, so an apostrophe in bundle text must be doubled.
        return MessageFormat.format(getString(key), arguments);
    }
}
