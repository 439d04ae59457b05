/* A stand-in written for this project for the maker's shared utility library (com.dratafen.util), which can't be had. */
package com.dratafen.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * String and number helpers shared by the products.
 */
public class GeneralUtils {

    /**
     * Returns <code>100 * val / total</code> to one decimal, rounded up or
     * down, so that a figure that is not quite 100 (or 0) never shows as one.
     */
    public static double calculatePercentage(int val, int total, boolean roundUp) {
        double tenths = 1000.0 * val / total;
        return (roundUp ? Math.ceil(tenths) : Math.floor(tenths)) / 10;
    }

    /** As <code>calculatePercentage</code>; "-" where there is no total. */
    public static String formatPercentageAsDecimal(int val, int total, boolean roundUp) {
        if(total <= 0) return "-";
        return String.format(Locale.US, "%.1f", calculatePercentage(val, total, roundUp));
    }

    public static String formatNumericValue(int val) {
        return NumberFormat.getIntegerInstance(Locale.US).format(val);
    }

    /** <code>a.b.C</code> becomes <code>C</code>. */
    public static String stripPackageName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** <code>a.b.C</code> becomes <code>a.b</code>; the default package is "". */
    public static String getPackageName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /**
     * Turns a JVM method descriptor into its argument list, without the
     * parentheses: <code>(ILjava/lang/String;)V</code> becomes
     * <code>int, java.lang.String</code>.
     */
    public static String signatureToString(String sig) {
        StringBuffer buffer = new StringBuffer();
        int i = sig.indexOf('(') + 1;
        while(i < sig.length() && sig.charAt(i) != ')') {
            int dims = 0;
            while(sig.charAt(i) == '[') {
                dims++;
                i++;
            }
            String type;
            if(sig.charAt(i) == 'L') {
                int end = sig.indexOf(';', i);
                type = sig.substring(i + 1, end).replace('/', '.');
                i = end + 1;
            } else {
                type = primitive(sig.charAt(i++));
            }
            if(buffer.length() > 0) buffer.append(", ");
            buffer.append(type);
            for(int d = 0; d < dims; d++) buffer.append("[]");
        }
        return buffer.toString();
    }

    /** Strips the package names from a <code>signatureToString</code> result. */
    public static String getShortSignature(String sig) {
        return sig.replaceAll("[\\w$]+\\.", "");
    }

    /** Turns a dotted class pattern into the agent's <code>/</code> form. */
    public static String convertClassFormat(String pattern) {
        return pattern.replace('.', '/');
    }

    private static String primitive(char c) {
        switch(c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            default: return "void";
        }
    }
}
