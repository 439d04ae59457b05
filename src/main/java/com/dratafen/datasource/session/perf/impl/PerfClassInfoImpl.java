/*
 * Holds one class's id, name, optional source and method array. hasSource reports whether the
 * source is non-null, and the method iterator walks the array passed to the constructor.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfMethodInfo;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Perf Class Info class manages information regarding a single class.
 */
public class PerfClassInfoImpl implements PerfClassInfo {

	private long mId;
	private PerfMethodInfo[] mMethods;
	private String mName;
	private String mSource;

  PerfClassInfoImpl(long id, String name, String source, PerfMethodInfo[] methods) {
    mId = id;
    mName = name;
    mSource = source;
		mMethods = methods;
  } 
  
  public long getId() {
    return mId;
  }
  
  public Iterator<PerfMethodInfo> getMethods() {
    // The iterator walks a fixed-size list view over the array, so calling remove on it throws
    // UnsupportedOperationException.
    return Arrays.asList(mMethods).iterator();
  }
  
  public String getName() {
    return mName;
  }
  
  public int getNumMethods() {
    return mMethods.length;
  }
  
  public String getSource() {
    return mSource;
  }
  
  public boolean hasSource() {
    return mSource != null;
  }
  
}
