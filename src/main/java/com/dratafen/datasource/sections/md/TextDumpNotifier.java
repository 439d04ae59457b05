package com.dratafen.datasource.sections.md;

/**
 * Represents a single text record in a heap dump. The meaning of arguments is specific for each type of record kind
 * which, in turn, is notified by the first <code>int</code> argument.
 * <ul>
 * <li><code>UNKNOWN_RECORD</code> - null object reference, <code>id</code> is equal to {@link #NULL_REFERENCE}</li>
 * <li><code>CLASS_RECORD</code> - class record, <code>id</code> equals to class id, <code>name</code> is the name of the
 * class</li>
 * <li><code>OBJECT_RECORD</code> - plain object instance, <code>id</code> is the object id, <code>name</code> is the
 * name of its class, all elements of <code>args</code> are references</li>
 * <li><code>OBJECT_ARRAY_RECORD</code> - array of objects, <code>id</code> is the array id, <code>name</code> is the
 * name of the component type, all elements of <code>args</code> are references</li>
 * <li><code>PRIMITIVE_ARRAY_RECORD</code> - array of primitive types, <code>id</code> is the array id, <code>name</code>
 * is the name of the component type, <code>args</code> contains a sequence of primitive values except elements
 * of length 8 (<code>long</code> and <code>double</code>) which contain 2 elements in <code>args</code> each, high part
 * first
 * </ul>
 */
public interface TextDumpNotifier {
    /**
     * This is the id reported with UNKNOWN_RECORD.
     */
    long NULL_REFERENCE = 0L;

    /**
     * These are the values of notify()'s type argument, and each selects how id, name and args are
     * read.
     */
    int UNKNOWN_RECORD = 0;
    int CLASS_RECORD = 1;
    int OBJECT_RECORD = 2;
    int OBJECT_ARRAY_RECORD = 3;
    int PRIMITIVE_ARRAY_RECORD = 4;

    /**
     * For primitive arrays of long or double, args holds two entries per element, high part first;
     * for example, 3 longs give 6 args.
     */
    void notify(int type, long id, String name, int size, long[] args);

    void notifyCharsRead(long chars);
}
