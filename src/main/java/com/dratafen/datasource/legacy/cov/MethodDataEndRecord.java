/*
 * Marker record with id 52 that MethodDataSection returns when it reads that id. It carries no
 * data, so getFields always yields an empty iterator.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.util.ArrayList;
import java.util.Iterator;

public class MethodDataEndRecord extends GenericSnapshotRecord {

    public static final int id = 52;

    public MethodDataEndRecord(SnapshotDataInput stream) {
        super(stream);
    }

    /**
     * Lets the marker be built without a stream.
     */
    public MethodDataEndRecord(){
    }

    public String getName() {
        return "Method Data End";
    }

    public Iterator getFields() {
        return new ArrayList().iterator();
    }
}
