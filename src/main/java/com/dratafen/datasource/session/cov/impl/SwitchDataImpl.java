/*
 * Records which case values of one switch instruction on a method line were taken and whether the
 * default was, and links all switches of the line into a chain through next. Nodes are built from
 * consecutive switch records of a reader, each further node consuming the next record. They can
 * also be created with a null reader and filled by setNumCases, setValue, setHit and
 * setDefaultHit.
 */
package com.dratafen.datasource.session.cov.impl;

import com.dratafen.datasource.sections.cov.CoverageData_1;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.session.cov.SwitchData;

public class SwitchDataImpl
  implements SwitchData {

  private final MethodDataImpl mMethod;
  private final int            mLineNum;
  private int                  mRemaining;
  private boolean              mDefaultHit;
  private int[]                mValues;
  private boolean[]            mHits;
  private SwitchDataImpl       mNext;

  public SwitchDataImpl( MethodDataImpl method,
			 int lineNum,
			 int count,
			 CoverageData_1 covData ) 
  {
    mMethod    = method;
    mLineNum   = lineNum;
    // Counts the nodes after this one, so a line with 2 switches gives the head 1 and the tail 0.
    mRemaining = count-1;

    if ( covData == null ) {
      // the caller is going to fill in the other details at a later time
      return;
    }

    // record type 5: switch record
    assert( covData.getRecordType() == 5 );
    mDefaultHit = covData.wasSwitchDefaultHit();
    mValues     = covData.getCaseValues();
    mHits       = covData.getCaseHits();

    if ( mRemaining > 0 ) {
      covData.nextRecord();
      mNext = new SwitchDataImpl( method, lineNum, mRemaining, covData );
    } else {
      mNext = null;
    }
  }

  public void setDefaultHit( boolean val ) {
    mDefaultHit = val;
  }

  /**
   * Must run before setValue or setHit, which index these arrays with indexes from 0 to value-1;
   * calling it again discards earlier values and hits.
   */
  public void setNumCases( int value ) {
    mValues = new int[ value ];
    mHits   = new boolean[ value ];
  }

  public void setHit( int index, boolean val ) {
    mHits[index] = val;
  }

  public void setValue( int index, int val ) {
    mValues[index] = val;
  }

  /**
   * Puts val in front of this node with a count one higher, and the caller keeps val as the new
   * head of the line.
   */
  public void prepend( SwitchDataImpl val ) {
    val.mNext = this;
    val.mRemaining = mRemaining + 1;
  }

  @Override
  public MethodData getMethod() { return mMethod; }
  @Override
  public int getLineNumber() { return mLineNum; }
  /**
   * One more than the number of case values, so 3 case values report 4; the case values must
   * already be set.
   */
  @Override
  public int numCases() { return mValues.length + 1; }
  @Override
  public int[] getCaseValues() { return mValues; }
  @Override
  public boolean[] getCaseHits() { return mHits; }
  @Override
  public boolean wasDefaultHit() { return mDefaultHit; }
  @Override
  public int remaining() { return mRemaining; }
  @Override
  public SwitchData next() { return mNext; }
}
