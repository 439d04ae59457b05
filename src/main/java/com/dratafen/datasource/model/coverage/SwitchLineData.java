/*
 * Per-switch coverage summary built from a recorded switch: it copies the method ID, line index
 * and case count, and keeps one CaseData per case hit flag. The missed count covers both unhit
 * cases and an unhit default. MethodNode adds getCaseNumber to its condition total and the case
 * count minus the missed count to its hit total.
 */
package com.dratafen.datasource.model.coverage;

import com.dratafen.datasource.session.cov.SwitchData;

import java.util.ArrayList;
import java.util.List;

public class SwitchLineData {

	private final long mMethodId;
	private final int mLineIndex;
	private final int mCaseNumber;
	private final int mFirstCaseIndex;
	/**
	 * Not final because addCase and the constructor's default check both add to it.
	 */
	private int mMissedCaseNumber;
	private final boolean mWasDefaultHit;

	private final List<CaseData> mCaseData;

	public SwitchLineData(SwitchData switchData) {
		mMethodId = switchData.getMethod().getID();
		mLineIndex = switchData.getLineNumber();
		mCaseNumber = switchData.numCases();
		mCaseData = new ArrayList<>();

		boolean[] caseHits = switchData.getCaseHits();
		int[] caseValues = switchData.getCaseValues();
		// Reads caseValues at the same index, so it needs at least as many values as hit flags.
		for (int i = 0; i < caseHits.length; ++i) {
			CaseData caseData = new CaseData(caseValues[i], caseHits[i]);
			addCase(caseData);
		}

		mWasDefaultHit = switchData.wasDefaultHit();
		// Example: three cases with one unhit and a default that was never taken give a missed
		// count of 2.
		if (mWasDefaultHit == false)
			++mMissedCaseNumber;

		mFirstCaseIndex = 0;
	}

	public SwitchLineData() {
		mMethodId = 0;
		mLineIndex = 0;
		mCaseNumber = 0;
		mFirstCaseIndex = 0;
		mWasDefaultHit = false;
		mCaseData = null;
	}

	public long getMethodId() {
		return mMethodId;
	}

	public int getLineIndex() {
		return mLineIndex;
	}

	public int getCaseNumber() {
		return mCaseNumber;
	}

	protected int getFirstCaseIndex() {
		return mFirstCaseIndex;
	}

	public int getMissedCaseNumber() {
		return mMissedCaseNumber;
	}

	public boolean wasDefaultHit() {
		return mWasDefaultHit;
	}

	public List<CaseData> getCaseData() {
		return mCaseData;
	}

	protected void addCase(CaseData data) {
		// Keeps the stored cases within the count from numCases.
		assert mCaseNumber > mCaseData.size();
		mCaseData.add(data);
		if (data.wasHit() == false)
			++mMissedCaseNumber;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(" method=");
		buf.append(mMethodId);
		buf.append(" line=");
		buf.append(mLineIndex);
		buf.append(" case=");
		buf.append(mCaseNumber);
		buf.append(" missed=");
		buf.append(mMissedCaseNumber);
		buf.append(" default=");
		buf.append(mWasDefaultHit);
		for (int i = 0; i < mCaseData.size(); ++i) {
			buf.append("\n");
			CaseData caseData = mCaseData.get(i);
			buf.append(caseData);
		}
		return buf.toString();
	}
}
