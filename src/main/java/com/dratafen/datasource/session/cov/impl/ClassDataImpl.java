/*
 * Holds coverage data for one class. It is built either from a sequential CoverageData_1 reader
 * positioned on a class record, or empty, with methods then added through addMethod. Each method
 * is a MethodDataImpl that keeps a back reference to this object.
 */
package com.dratafen.datasource.session.cov.impl;

import com.dratafen.datasource.sections.cov.CoverageData_1;
import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.datasource.session.cov.MethodData;

import java.util.ArrayList;

/**
 * Coverage information about a class.
 */
public class ClassDataImpl
    implements ClassData {

  private final long         mID;
  private final String       mName;
  private final String       mSrc;
  private final ArrayList    mMethods;

  public ClassDataImpl( CoverageData_1 covData ) {
    // record type 1: class record
    assert( covData.getRecordType() == 1 );

    mID      = covData.getClassID();
    mName    = covData.getClassName();
    mSrc     = covData.getClassSource();

    // Each loop pass moves the reader once to the next method record. MethodDataImpl then consumes
    // that method's own line, condition and switch records, so the reader finishes after the last
    // record of the last method.
    int num  = covData.getNumMethods();
    mMethods = new ArrayList( num );
    for ( int j = 0 ; j < num ; j++ ) {
      covData.nextRecord();
      mMethods.add( new MethodDataImpl( this, covData ) );
    }
  }

  public ClassDataImpl( long id, String name, String src ) {
    mID      = id;
    mName    = name;
    mSrc     = src;
    mMethods = new ArrayList();
  }

  public void addMethod( MethodDataImpl method ) {
    mMethods.add( method );
  }

  @Override
  public long getID() { return mID; }
  @Override
  public String getName() { return mName; }
  @Override
  public String getSrcFile() { return mSrc; }
  @Override
  public MethodData[] getMethods() {
    return (MethodData[])
      mMethods.toArray( new MethodData[ mMethods.size() ] );
  }
}
