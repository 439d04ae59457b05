package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;

import java.util.ArrayList;
import java.util.Iterator;

/*
 *
 *  Class to hold line table end record. This class does not hold any
 *  information.
 */
public class LineTableEndRecord extends GenericSnapshotRecord {
	/**
	 * Record id 45. The record has no payload, so getFields yields an empty iterator.
	 */
	public static final int id = 45;

	public LineTableEndRecord(SnapshotDataInput stream) {
		super(stream);
	}

	/**
	 * For building the record in memory; nothing is read.
	 */
	public LineTableEndRecord() {

	}

	public String getName() {
		return "Line Table End";
	}

	public Iterator getFields() {
		return new ArrayList().iterator();
	}
}
