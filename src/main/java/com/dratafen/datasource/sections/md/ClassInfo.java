/*
 * Declares a cursor over class metadata: toClassRecord takes a record offset, the getClass*
 * methods expose class properties, and nextInterface, nextMethod and nextField step through a
 * class's interfaces, methods and fields. ChunkGraphFiller calls toClassRecord before
 * getClassDrataFenID or getClassInstanceSize, treating those getters as reads of the positioned
 * record. The last four methods give record-by-record iteration.
 */
package com.dratafen.datasource.sections.md;

public interface ClassInfo {

    public int getClassStaticFieldCount();

    public int getClassInstanceFieldCount();

    public long getClassRecordOffset();

    public long getClassDrataFenID();

    public String getClassName();

    public String getSourceFileName();

    public long getSuperClassOffset();

    public long getClassLoaderDrataFenID();

    public long getClassInstanceSize();

    public int getClassInterfaceCount();

    public int getClassMethodCount();

    public int getClassFieldCount();

    public void toClassRecord(long offset);

    public long getInterfaceOffset();

    public void nextInterface();

    public long getMethodDrataFenID();

    public long getMethodClassOffset();

    public String getMethodName();

    public String getMethodSignature();

    public int getMethodStartingLine();

    public int getMethodEndingLine();

    public long getMethodOffset();

    public void nextMethod();

    public long getFieldDrataFenID();

    public long getFieldClassOffset();

    public String getFieldName();

    public String getFieldSignature();

    public boolean isFieldStatic();

    public char getFieldSigFirstChar();

    public void nextField();

    public long getRecordCount();

    public void toFirstRecord();

    public boolean hasNextRecord();

    public void nextRecord();
}
