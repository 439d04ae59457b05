package com.dratafen.datasource.util;

import com.dratafen.util.GeneralUtils;

/**
 * Conversions of JVM internal names to Java names.
 */
public class JavaNames {

    /**
     * Turns a JVM internal class name into its Java name:
     * <code>java/lang/String</code> becomes <code>java.lang.String</code>,
     * <code>[I</code> becomes <code>int[]</code> and
     * <code>[Ljava/lang/Object;</code> becomes <code>java.lang.Object[]</code>.
     */
    public static String className(String raw) {
        // an array's name is a field descriptor: read it as a one-argument signature
        if(raw.startsWith("[")) return GeneralUtils.signatureToString("(" + raw + ")");
        return raw.replace('/', '.');
    }
}
