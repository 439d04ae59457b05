package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.generic.GenericSnapshotField;
import com.dratafen.datasource.legacy.generic.GenericSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CovLineDataRecord extends GenericSnapshotRecord {

    /**
     * Leading id byte of current-format records. CovLineDataSection consumes it, so the stream
     * constructors start right after it.
     */
    public static final byte id = 102;
    /** ID for old version of linedata */
    public static final byte old_version_id = 0x1E;  //30
    private int methodId;
    private int lineIndex;
    private int calls;
    private int type;
    //is this object read from an old version of data?
    private boolean oldVersion;

    /** unknown line type constant. */
    private final static byte UNKNOWN_TYPE = 0x00;

    /**
     * Assumes the current format: int line index plus trailing type byte.
     */
    public CovLineDataRecord(SnapshotDataInput stream) throws IOException {
        this(stream, false);    //default to normal version
    }

    /**
     * Constructor.
     * @param stream
     * @param oldVersion
     * @throws IOException
     */
    public CovLineDataRecord(SnapshotDataInput stream, boolean oldVersion) throws IOException {
        super(stream);
        this.methodId = stream.readJPInt();
        // The old format stores the line index as a short and has no type byte. The current format
        // uses an int followed by one unsigned type byte.
        if (!oldVersion){
            this.lineIndex = stream.readJPInt();
        }else{
            this.lineIndex = stream.readJPShort();
        }
        this.calls = stream.readJPInt();
        if (!oldVersion){
            this.type = stream.readUnsignedByte();
        }
        this.oldVersion = oldVersion;
    }

    /**
     * constructor for old version data.
     * @param methodId
     * @param lineIndex
     * @param calls
     */
    public CovLineDataRecord(int methodId, int lineIndex, int calls, byte type) {
        // Marks the record as old-format, so getFields leaves out type even though it is stored.
        this.methodId = methodId;
        this.lineIndex = lineIndex;
        this.calls = calls;
        this.type = type;
        this.oldVersion = true;
    }

    /** constructor - defaults to unknown line type. */
    public CovLineDataRecord(int methodId, int lineIndex, int calls) {
        this(methodId, lineIndex, calls,UNKNOWN_TYPE);
        // Overrides the old-format flag set by the delegated constructor. The type stays
        // UNKNOWN_TYPE, which is 0.
        this.oldVersion = false;
    }

    public String getName() {
        return oldVersion ?
            "Line data" : "Coverage Line data";
    }

    public Iterator getFields() {
        ArrayList ar = new ArrayList();
        ar.add(new GenericSnapshotField("MethodID", new Integer(methodId)));
        ar.add(new GenericSnapshotField("LineIndex", new Integer(lineIndex)));
        ar.add(new GenericSnapshotField("Calls", new Integer(calls)));
        // Type is listed only for current-format records, matching what the stream holds for them.
        if (!oldVersion){
            ar.add(new GenericSnapshotField("Type", new Integer(type)));
        }
        return ar.iterator();
    }

    /**
     * return the method id property.
     * @return   int
     */
    public int getMethodId() {
        return methodId;
    }

    /** return the calls property. */
    public int getCalls() {
        return calls;
    }

    /**
     * return the line index property.
     * @return   int
     */
    public int getLineIndex() {
        return lineIndex;
    }

    /** return type property. */
    public int getType(){
        return type;
    }

    /** set the method id property. */
    public void setMethodId(int methodId) {
        this.methodId = methodId;
    }

    /** set the line index */
    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    /**
     * set the calls property.
     * @param calls int
     */
    public void setCalls(int calls) {
        this.calls = calls;
    }

    /**
     * set the type property.
     * @param type int
     */
    public void setType(int type){
        this.type = type;
    }
}
