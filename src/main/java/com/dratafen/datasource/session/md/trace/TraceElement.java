/*
 * An immutable frame of an allocation trace holding a method id, names, source file and line.
 * Identity rests on the method id alone, so two frames at different lines of the same method are
 * equal.
 */
package com.dratafen.datasource.session.md.trace;

/**
 * One frame of an allocation trace.
 */
public final class TraceElement {

    private final long mMethodId;
    private final String mClassName;
    private final String mMethodName;
    private final String mSignature;
    private final String mFileName;
    private final int mLineNumber;

    public TraceElement(long methodId, String className, String methodName,
            String signature, String fileName, int lineNumber) {
        mMethodId = methodId;
        mClassName = className;
        mMethodName = methodName;
        mSignature = signature;
        mFileName = fileName;
        mLineNumber = lineNumber;
    }

    public long getMethodId() {
        return mMethodId;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getMethodName() {
        return mMethodName;
    }

    public String getSignature() {
        return mSignature;
    }

    /** @return the source file name, or null if unknown */
    public String getFileName() {
        return mFileName;
    }

    public int getLineNumber() {
        return mLineNumber;
    }

    // Trace tree nodes take this hash and compare by method only.
    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones: the id 0x100000001 gives 1 XOR 1, which is 0.
        return (int) (mMethodId ^ (mMethodId >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        // Names, file and line number are ignored, and null or any other type compares unequal.
        return (o instanceof TraceElement) && ((TraceElement) o).mMethodId == mMethodId;
    }
}
