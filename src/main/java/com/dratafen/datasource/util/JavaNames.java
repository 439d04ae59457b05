package com.dratafen.datasource.util;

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
        if(raw == null) return null;
        int dims = 0;
        while(dims < raw.length() && raw.charAt(dims) == '[') dims++;
        String name = raw.substring(dims);
        if(dims > 0) {
            if(name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            } else if(name.length() == 1) {
                name = primitiveName(name.charAt(0));
            }
        }
        StringBuffer buffer = new StringBuffer(name.replace('/', '.'));
        for(int i = 0; i < dims; i++) buffer.append("[]");
        return buffer.toString();
    }

    private static String primitiveName(char c) {
        switch(c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            default: return String.valueOf(c);
        }
    }
}
