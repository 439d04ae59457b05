/*
 * Holds per-method coverage: a hit flag, checksums, one byte of bit flags per line and, at detail
 * level 3, per-line chains of condition and switch data. The reader constructor reads the method
 * record, then one line record per line, consuming any condition and switch records that follow a
 * line record. The other constructor starts bare and needs setLineInfo before setLineData,
 * addSwitchData or addConditionData, since those index arrays sized by the line count. Line
 * indexes run from 0 to getNumLines()-1 and are kept apart from the start line.
 */
package com.dratafen.datasource.session.cov.impl;

import com.dratafen.datasource.sections.cov.CoverageData_1;
import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.datasource.session.cov.ConditionData;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.session.cov.SwitchData;

/**
 * Coverage information about a method.
 */
public class MethodDataImpl
    implements MethodData {

  private final ClassDataImpl    mClass;
  private final long             mID;
  private       long             mMethodChecksum;
  private       long             mLineChecksum;
  private final String           mMethodName;
  private final String           mMethodSig;
  private       boolean          mHit;
  private       boolean          mHasLines;
  private       int              mStartLine;
  private       int              mNumLines;

  /**
   * Bit flags are OR-ed into each mLineData byte; a line that has code and was hit inside a catch
   * block holds 0x07.
   */
  private static final byte HAS_CODE  = 0x01;
  private static final byte WAS_HIT   = 0x02;
  private static final byte IN_CATCH  = 0x04;

  /**
   * Detail level 1 keeps line flags and level 3 also keeps switches and conditions; other values
   * keep no per-line arrays.
   */
  private int              mDetail;
  private byte[]           mLineData;

  private boolean          mHasSwitches;
  private SwitchDataImpl[] mSwitches;

  private boolean            mHasConditions;
  private ConditionDataImpl[] mConditions;

  public MethodDataImpl( ClassDataImpl clazz, CoverageData_1 covData ) {
    // record type 2: method record
    assert( covData.getRecordType() == 2 );

    mClass      = clazz;
    mID         = covData.getMethodID();
    mMethodName = covData.getMethodName();
    mMethodSig  = covData.getMethodSig();
    mHit        = covData.wasMethodHit();
    mStartLine  = covData.getStartLine();
    mNumLines   = covData.getNumLines();
    mHasLines   = covData.hasLineData();

    byte[] types   = covData.getChecksumTypes();
    long[] sums    = covData.getChecksums();
    // A checksum type other than 1 or 2 is ignored, and its field stays 0; if a type repeats, the
    // later sum wins.
    for ( int j = 0 ; j < types.length ; j++ ) {
      // checksum type 1: method checksum, type 2: line checksum
      if ( types[j] == 1 ) {
	mMethodChecksum = sums[j];
      }
      if ( types[j] == 2 ) {
	mLineChecksum = sums[j];
      }
    }

    mDetail = covData.getCollectionLevel();

    // detail levels 1 and 3 carry line data; level 3 also carries switches and conditions
    if ( mDetail == 1 ||
         mDetail == 3 ) {
      mLineData   = new byte[mNumLines];
    } else {
      mLineData   = null;
      mSwitches   = null;
      mConditions = null;
    }
    if ( mDetail == 3 ) {
      mSwitches   = new SwitchDataImpl[ mNumLines ];
      mConditions = new ConditionDataImpl[ mNumLines ];
    } else {
      mSwitches   = null;
      mConditions = null;
    }
    // Each line index consumes exactly one line record. Its condition records, then its switch
    // records, follow it directly and are consumed by the chained constructors before the next
    // line is read.
    if ( mDetail == 1 ||
	 mDetail == 3 ) {
      for ( int k = 0 ; k < mNumLines ; k++ ) {
        covData.nextRecord();
        // record type 3: line record
        assert(covData.getRecordType() == 3);

        // A line without code keeps flag byte 0, and no condition or switch records are read for
        // it.
        if (covData.lineHasCode()) {

          mLineData[k] |= HAS_CODE;

          if (covData.wasLineHit()) {
            mLineData[k] |= WAS_HIT;
          }
          if (covData.lineInCatchBlock()) {
            mLineData[k] |= IN_CATCH;
          }

          int numConds = covData.getNumConditions();
          int numSwitches = covData.getNumSwitches();

          if (numConds > 0) {
            mHasConditions = true;
            covData.nextRecord();
            // The chain's line number is the index k, not the source line.
            mConditions[k] = new ConditionDataImpl(this, k, numConds, covData);
          }
          if (numSwitches > 0) {
            mHasSwitches = true;
            covData.nextRecord();
            mSwitches[k] = new SwitchDataImpl(this, k, numSwitches, covData);
          }
        }
      }
    }
  }

  /**
   * mStartLine, mNumLines and the per-line arrays stay unset here, so setLineInfo must come before
   * any per-line call.
   */
  public MethodDataImpl( ClassDataImpl clazz,
			 long id,
			 String name,
			 String sig,
			 int detail ) {
    mClass      = clazz;
    mID         = id;
    mMethodName = name;
    mMethodSig  = sig;

    mHasLines   = false;
    mHasConditions = false;
    mHasSwitches   = false;

    mDetail        = detail;
  }

  public void setLineInfo( int start, int numLines ) {
    mStartLine = start;
    mNumLines  = numLines;

    // Calling this again reallocates the arrays and drops line flags, conditions and switches
    // already stored.
    if ( mDetail == 1 ||
         mDetail == 3 ) {
      mLineData   = new byte[mNumLines];
    } else {
      mLineData   = null;
    }
    if ( mDetail == 3 ) {
      mSwitches   = new SwitchDataImpl[ mNumLines ];
      mConditions = new ConditionDataImpl[ mNumLines ];
    } else {
      mSwitches   = null;
      mConditions = null;
    }
  }

  public void wasHit( boolean val ) {
    mHit = val;
  }

  /**
   * Needs mLineData allocated by setLineInfo at level 1 or 3, or by an add call. With hasCode
   * false the byte is cleared and wasHit is ignored, while inCatch is applied in either case.
   */
  public void setLineData( int index, boolean hasCode, boolean wasHit, boolean inCatch ) {
    mHasLines = true;
    if ( hasCode ) {
      mLineData[index] |= HAS_CODE;
      if ( wasHit ) {
	mLineData[index] |= WAS_HIT;
      }
    } else {
      mLineData[index] = 0x00;
    }
    if ( inCatch ) {
      mLineData[index] |= IN_CATCH;
    }
  }


  /**
   * If no line data was ever set but the array exists, every line is marked as having code, and
   * hit flags are left as they were.
   */
  public void metropolisLineDataCheck() {
    if (!mHasLines) {
      if(mLineData != null) {
        mHasLines = true;
        for (int i = 0; i < mLineData.length; i++) {
          mLineData[i] |= HAS_CODE;
        }
      }
    }
  }



  /**
   * Adding a switch raises the level to 3 and allocates missing arrays from mNumLines, so
   * setLineInfo must have run first.
   */
  public void addSwitchData( SwitchDataImpl value ) {
    mHasSwitches = true;
    mDetail = 3;
    int line = value.getLineNumber();

    if ( mSwitches==null ) {
      mSwitches = new SwitchDataImpl[ mNumLines ];
    }
    if ( mLineData==null ) {
      mLineData = new byte[ mNumLines ];
    }
    
    if ( mSwitches[line] != null ) {
      mSwitches[line].prepend( value );
    }
    mSwitches[line] = value;
    mLineData[line] |= HAS_CODE;
  }

  /**
   * Same steps as addSwitchData, applied to the condition chains.
   */
  public void addConditionData( ConditionDataImpl value ) {
    mHasConditions = true;
    mDetail = 3;
    int line = value.getLineNumber();

    if ( mConditions==null ) {
      mConditions = new ConditionDataImpl[ mNumLines ];
    }
    if ( mLineData==null ) {
      mLineData = new byte[ mNumLines ];
    }
    
    if ( mConditions[line] != null ) {
      mConditions[line].prepend( value );
    }
    mConditions[line] = value;
    mLineData[line] |= HAS_CODE;
  }

  @Override
  public ClassData getOwningClass() { return mClass; }
  @Override
  public long getID() { return mID; }
  @Override
  public long getMethodChecksum() { return mMethodChecksum; }
  @Override
  public long getLineChecksum() { return mLineChecksum; }
  @Override
  public String getName() { return mMethodName; }
  @Override
  public String getSig() { return mMethodSig; }
  @Override
  public boolean wasHit() { return mHit; }
  @Override
  public boolean hasLineData() { return mHasLines; }
  @Override
  public int getStartLine() { return mStartLine; }
  @Override
  public int getNumLines() { return mNumLines; }
  @Override
  public int levelOfDetail() { return mDetail; }
  /**
   * Line queries need the flag array, which exists only at levels 1 or 3 or after a switch or
   * condition was added.
   */
  @Override
  public boolean lineHasCode( int lineIndex ) {
    return ( ( mLineData[ lineIndex ] & HAS_CODE ) != 0 );
    
  }
  @Override
  public boolean lineInCatchBlock( int lineIndex ) {
    return ( ( mLineData[ lineIndex ] & IN_CATCH ) != 0 );
  }
  @Override
  public boolean lineHit( int lineIndex ) {
    return ( ( mLineData[ lineIndex ] & WAS_HIT ) != 0 );
  }
  @Override
  public boolean hasConditions() { return mHasConditions; }
  /**
   * Returns the stored array itself, indexed by line and null below level 3. A line without
   * conditions has a null entry, and each other entry is the head of that line's chain.
   */
  @Override
  public ConditionData[] getConditions() {
    return mConditions;
  }

  @Override
  public boolean hasSwitches() { return mHasSwitches; }
  @Override
  public SwitchData[] getSwitchData() {
    return mSwitches;
  }
}
