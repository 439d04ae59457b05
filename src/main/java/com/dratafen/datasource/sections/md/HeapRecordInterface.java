/*
 * Lets callers look up a heap record's type, size, class and root details by its id instead of by
 * its position in the section.
 */
package com.dratafen.datasource.sections.md;

public interface HeapRecordInterface extends JVMPIConstants, JVMTIConstants { 
    int getRecordType(long id);
    boolean exists(long id);
    long getInstanceSize(long id);
    long getInstanceClass(long id);
    int getArrayLength(long id);
    int getRootType(long id);
    long getThreadID(long id);
    int getStackDepth(long id);
    long getMethodID(long id);
}
