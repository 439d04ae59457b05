/*
 * Holds one class definition entry, either decoded from a snapshot stream or supplied directly.
 * The entry is a class id, a date, the class name, a source string, an instance size and a method
 * count, read from the stream in that order. It publishes these as named fields for generic
 * display and through getters and setters, and carries the static id 26.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ClassDefRecord extends GenericSnapshotRecord {
    public static final byte id = 26;

    private int classId;

    private Date time;

    private String className;

    private String source;

    private int instanceSize;

    private short numMethod;

    /**
     * Fields must be read in exactly this order because each read advances the stream. The id is
     * unsigned 16-bit, so it lies in 0 to 65535, while the rest use readDate, readJPString,
     * readJPInt and readJPShort.
     */
    public ClassDefRecord(SnapshotDataInput stream) throws IOException, SnapshotException {
        super(stream);
        this.classId = stream.readUnsignedShort();
        this.time = stream.readDate();
        this.className = stream.readJPString();
        this.source = stream.readJPString();
        this.instanceSize = stream.readJPInt();
        this.numMethod = stream.readJPShort();
    }

    public ClassDefRecord(int classId, Date time, String className, String source, int instanceSize, short numMethod) {
        this.classId = classId;
        this.time = time;
        // Null names and sources become empty strings, so getters and getFields do not return null
        // for these two fields on records built this way. The setters do not apply this
        // replacement.
        this.className = (className != null ? className : "");
        this.source = (source != null ? source : "");
        this.instanceSize = instanceSize;
        this.numMethod = numMethod;
    }

    public String getName() {
        return "Class Definition";
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("ClassID", Integer.valueOf(this.classId)));
        ar.add(new GenericSnapshotField("MethodID", this.time));
        ar.add(new GenericSnapshotField("Name", this.className));
        ar.add(new GenericSnapshotField("Source", this.source));
        ar.add(new GenericSnapshotField("InstanceSize", Integer.valueOf(this.instanceSize)));
        ar.add(new GenericSnapshotField("NumMethod", Short.valueOf(this.numMethod)));
        return ar.iterator();
    }

    public static byte getId() {
        return id;
    }

    public int getClassId() {
        return this.classId;
    }

    public Date getTime() {
        return this.time;
    }

    public String getClassName() {
        return this.className;
    }

    public String getSource() {
        return this.source;
    }

    public int getInstanceSize() {
        return this.instanceSize;
    }

    public short getNumMethod() {
        return this.numMethod;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setInstanceSize(int instanceSize) {
        this.instanceSize = instanceSize;
    }

    public void setNumMethod(short numMethod) {
        this.numMethod = numMethod;
    }
}
