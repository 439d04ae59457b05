/*
 * Describes one method: its id, a separate id for an unknown child, node type, owning class, name,
 * parenthesised signature, instrumentation detail and line range. Class name and source are read
 * through the owning class info at each call. Equality and hashing use only the id and the node
 * type. Any two PerfMethodInfo objects that agree on those two count as equal, even if their names
 * or lines differ.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.PerfClassInfo;
import com.dratafen.datasource.session.perf.PerfMethodInfo;
import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.util.Hashing;

/**
 * PerfMethodInfo is a class that manages a methodIDs information. 
 */
public class PerfMethodInfoImpl implements PerfMethodInfo {

	private long mId;
	private long mUnknownChildId;
  private PerfClassInfo mClassInfo;
  private int mStartLine;
  private int mNumLines;
	private String mName;
	private String mSignature;
	private CCTNodeType mNodeType;
	private InstrumentationDetail mInstrumentationDetail;
	private long mFirstLineOffset;

  public PerfMethodInfoImpl(long methodID,
			long unknownChildId,
			CCTNodeType nodeType,
			PerfClassInfoImpl classInfo,
			String methodName,
			String methodSig,
			InstrumentationDetail instrumentationDetail,
			int numLines,
			int startLine,
			long firstLineOffset) {

		mId = methodID;
		mUnknownChildId = unknownChildId;
		mNodeType = nodeType;
		mInstrumentationDetail = instrumentationDetail;
    mClassInfo = classInfo;
    mName = methodName;
		// A null signature becomes ""; otherwise it is wrapped in parentheses, so "x" is stored as
		// "(x)". The builder capacity is exactly the length plus the two brackets.
		mSignature = methodSig == null ? "" : new StringBuilder(methodSig.length() + 2).
				append("(").append(methodSig).append(")").toString();
		mNumLines = numLines;
		mStartLine = startLine;
		mFirstLineOffset = firstLineOffset;
  }

	public boolean containsLine(int line) {
		return (line >= mStartLine) && (line < mStartLine + mNumLines);
	}

	public PerfClassInfo getClassInfo() {
	  return mClassInfo;
	}

	public String getClassName() {
	  return mClassInfo.getName();
	}

  public long getId() {
    return mId;
  }

  public long getUnknownChildId() {
    return mUnknownChildId;
  }

	public String getName() {
    return mName;
	}

  public String getNameWithClass(boolean wantSignature) {
		String className = mClassInfo.getName();
		String sig = "";
		if (wantSignature) {
			sig = getSignature();
		}

		// The +1 is for the dot. For example, class "A", name "run" and signature "(x)" give a
		// capacity of 8 for "A.run(x)".
		int nameLength = className.length() +
							  getName().length() +
							  sig.length() + 1;
    return new StringBuilder(nameLength).append(className).append(".").
			append(getName()).append(sig).toString();
  }

	public int getNumLines() {
		return mNumLines;
	}

	public String getSignature() {
		return mSignature;
	}

  public String getSource() {
    return mClassInfo.getSource();
  }

  public int getStartLine() {
	  return mStartLine;
  }

	/**
	 * True when the method was instrumented at line level.
	 */
  public boolean hasLineData() {
    return getInstrumentationDetail() == InstrumentationDetail.LINE;
  }

	/**
	 * The offset of the first line in this method.
	 */
	long getFirstLineOffset() {
		return mFirstLineOffset;
	}

	public InstrumentationDetail getInstrumentationDetail() {
		return mInstrumentationDetail;
	}

	public CCTNodeType getCCTNodeType() {
    return mNodeType;
  }

	/**
	 * PerfMethodInfo instances are equal when they refer to the same method ID and have
   * the same CCTNodeType identifier.
   */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof PerfMethodInfo)) {
			return false;
		} else {
			PerfMethodInfo other = (PerfMethodInfo)obj;

			// The node types are compared by reference, which is enough for enum constants.
			if(mNodeType != other.getCCTNodeType()) return false;

			return mId == other.getId();
		}
  }

	/**
	 * Combines the hashes of the method ID and the node type.
	 */
	@Override
	public int hashCode() {
		int seed = Hashing.oneAtATime(mId);
		// Mixes the node type's section value into the hash of the id, so a method id under two
		// node types usually hashes differently. Equal objects share the id and node type, so
		// their hashes stay equal.
		seed ^= Hashing.oneAtATime(mNodeType.getSectionValue()) - 0x61c88647 + (seed << 6) + (seed >> 2);
		return seed;
  }

	
}
