/*
 * Records how one conditional instruction on a method line was taken, and links all conditions of
 * that line into a singly linked chain through next. Nodes are built recursively from consecutive
 * condition records of a reader. They can also be created with a null reader and filled through
 * the setters, with prepend linking later nodes in.
 */
package com.dratafen.datasource.session.cov.impl;

import com.dratafen.datasource.sections.cov.CoverageData_1;
import com.dratafen.datasource.session.cov.ConditionData;
import com.dratafen.datasource.session.cov.MethodData;

public class ConditionDataImpl 
  implements ConditionData {

  private MethodDataImpl   mMethod;
  private int              mRemaining;
  private int              mLineNum;
  private int              mOpcode;
  private boolean          mTrueHit;
  private boolean          mFalseHit;
  private ConditionDataImpl mNext;

  public ConditionDataImpl( MethodDataImpl method,
			    int line,
			    int count,
			    CoverageData_1 covData ) 
  {
    mMethod    = method;
    mLineNum   = line;
    // mRemaining counts the nodes after this one, so a line with 3 conditions gives the head 2,
    // the middle node 1 and the tail 0.
    mRemaining = count-1;

    if ( covData == null ) {
      // do nothing but set other fields at a later time
      return;
    }

    // record type 4: condition record
    assert( covData.getRecordType() == 4 );
    mOpcode    = covData.getOpcode();
    mTrueHit   = covData.wasTrueHit();
    mFalseHit  = covData.wasFalseHit();

    // Each further node consumes the next record, so the reader ends on the last condition record
    // of the line.
    if ( mRemaining > 0 ) {
      covData.nextRecord();

      mNext = new ConditionDataImpl( 
        method,
	line, 
	mRemaining, 
        covData );
    } else {
      mNext = null;
    }
  }

  public void setOpcode( int opcode ) {
    mOpcode = opcode;
  }

  public void setTrueHit( boolean val ) {
    mTrueHit = val;
  }

  public void setFalseHit( boolean val ) {
    mFalseHit = val;
  }

  /**
   * Makes val the new head in front of this node with a count one higher; the caller must then
   * keep val as the line's head, as MethodDataImpl.addConditionData does.
   */
  public void prepend( ConditionDataImpl val ) {
    val.mNext = this;
    val.mRemaining = mRemaining + 1;
  }

  @Override
  public MethodData getMethod() { return mMethod; }
  @Override
  public int getLineNumber() { return mLineNum; }
  @Override
  public int getOpcode() { return mOpcode; }
  @Override
  public boolean wasTrueHit() { return mTrueHit; }
  @Override
  public boolean wasFalseHit() { return mFalseHit; }
  @Override
  public int remaining() { return mRemaining; }
  @Override
  public ConditionData next() { return mNext; }
}
