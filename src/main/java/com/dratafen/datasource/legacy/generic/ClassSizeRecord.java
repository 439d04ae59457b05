/*
 * Holds a class size entry, pairing a class id with a size, either decoded from a snapshot stream
 * or built directly. It exposes both values as named fields, and the static id 60 is available
 * through getId.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ClassSizeRecord extends GenericSnapshotRecord {
    public static final byte id = 60;

    private int classId;

    private int classSize;

    public ClassSizeRecord(SnapshotDataInput stream) throws IOException {
        super(stream);
        // The class id is read as unsigned 16 bits, then the size with readJPInt, in that order.
        this.classId = stream.readUnsignedShort();
        this.classSize = stream.readJPInt();
    }

    /**
     * Records built here have no stream position, so their index stays -1.
     */
    public ClassSizeRecord(int classId, int classSize) {
        this.classId = classId;
        this.classSize = classSize;
    }

    public String getName() {
        return "Class Size";
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("ClassID", Integer.valueOf(this.classId)));
        ar.add(new GenericSnapshotField("ClassSize", Integer.valueOf(this.classSize)));
        return ar.iterator();
    }

    public static byte getId() {
        return id;
    }

    public int getClassId() {
        return this.classId;
    }

    public int getClassSize() {
        return this.classSize;
    }
}
