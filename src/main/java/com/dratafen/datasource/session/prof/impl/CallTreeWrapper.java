/*
 * Gives read access to the scratch call tree section, where a node's ID is its record offset, and
 * reports times for one selected timer at a time. The constructor selects the first timer record,
 * sizes a scratch buffer to the timer count, maps each thread's DrataFen ID to its thread record
 * offset, and reads the root offset once. Node getters forward to the section. Time getters fill
 * the shared buffer with every timer's value and return the slot at the selected index.
 * setTimerType and getTimerTypes walk timers in the same record order that buffer indices follow.
 */
package com.dratafen.datasource.session.prof.impl;

import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.prof.ScratchCCT_1;
import com.dratafen.datasource.sections.prof.SectionFactory;
import com.dratafen.datasource.sections.prof.ThreadData_1;
import com.dratafen.datasource.sections.prof.TimerData_1;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TLongLongHashMap;

public class CallTreeWrapper {
    
	private final ScratchCCT_1                    mSCCT;
    private final TimerData_1                     mTimerData;
    private final ThreadData_1                    mThreadData;
    private final TLongLongHashMap                mThreadMap;  //key: threadID, value: sect offset
    
    private int                                   mTimerIndex;
    private int                                   mTimerType;
    private String                                mTimerName;

    private long[]                                mTmp;
    private long                                  mRootID;
    
    public CallTreeWrapper(final SectionFactory sf) throws SectionException {
        mSCCT = (ScratchCCT_1)sf.getSection(ScratchCCT_1.class);
        mTimerData = (TimerData_1)sf.getSection(TimerData_1.class);
        // toFirstRecord followed by nextRecord loads the first record; every seek in this class
        // uses this two-step pattern.
        mTimerData.toFirstRecord();
        mTimerData.nextRecord();
        mTimerIndex = 0;
        mTimerType = mTimerData.getTimerType();
        mTimerName = mTimerData.getTimerName();
        // One slot per timer record; the contents are overwritten on every time lookup.
        mTmp = new long[(int)mTimerData.getRecordCount()];

        mThreadData = (ThreadData_1)sf.getSection(ThreadData_1.class);
        mThreadMap = new TLongLongHashMap((int)mThreadData.getRecordCount(),
                                           Hashing.longHashingStrategy());
        mThreadData.toFirstRecord();
        while (mThreadData.hasNextRecord()) {
            mThreadData.nextRecord();
            // Storing the record offset lets getThreadName seek straight to a thread's record
            // without scanning.
            mThreadMap.put(mThreadData.getDrataFenID(), mThreadData.getRecordOffset());
        }
        
        mRootID = mSCCT.getRootOffset();
    }

    public void setTimerType(int timerType) {
        // i counts records in order and so matches the slot index in mTmp. Example: with records
        // typed 5 then 7, a request for 7 sets mTimerIndex to 1.
        int i = 0;
        mTimerData.toFirstRecord();
        while (mTimerData.hasNextRecord()) {
            mTimerData.nextRecord();
            if(mTimerData.getTimerType() == timerType) {
                mTimerIndex = i;
                mTimerType = timerType;
                mTimerName = mTimerData.getTimerName();
                return;
            }
            i++;
        }
        // With no match, the selection fields keep their old values; only the record cursor has
        // moved.
        throw new RuntimeException("Unsupported timer type: "+timerType);
    }
    
    public int[] getTimerTypes() {
        final int[] timers = new int[(int)mTimerData.getRecordCount()];
        int i = 0;
        mTimerData.toFirstRecord();
        while (mTimerData.hasNextRecord()) {
            mTimerData.nextRecord();
            timers[i++] = mTimerData.getTimerType();
        }
        return timers;
    }
    
    public String getTimerName() {
        return mTimerName;
    }

    public int getTimerType() {
        return mTimerType;
    }
    
    public long getNodeCount() {
        return mSCCT.getRecordCount();
    }
    
    public long getRootNodeID() {
        return mRootID;
    }
    
    public long getParent(long nodeID) {
        // ID 0 is rejected only when assertions are enabled; otherwise it is passed to the
        // section.
        assert(nodeID != 0);
        return mSCCT.getParentOffset(nodeID);
	}

    public long getFirstChild(long nodeID) {
        assert(nodeID != 0);
        // node type 1 is a recursive node
        if (getNodeType(nodeID) == 1) {
            throw new RuntimeException("Recursive node ("+nodeID+") does not have children.");
        }
                
        return mSCCT.getFirstChildOffset(nodeID);
    }
    
    public long getRecursiveParent(long nodeID) {
        assert(nodeID != 0);
        // for a recursive node the first-child slot holds the recursive parent
        if (getNodeType(nodeID) == 1) {
            assert(mSCCT.getFirstChildOffset(nodeID) != 0);
            return mSCCT.getFirstChildOffset(nodeID);
        }
        throw new RuntimeException("Non-recursive node ("+nodeID+") does not have recursive parent.");
    }
    
    public long getSibling(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getSiblingOffset(nodeID);
    }
    
    public boolean isStartNode(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.isStartNode(nodeID);
    }
    
    public long getNumCalls(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getNumCalls(nodeID);
    }
    
    public long getNumCatches(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getNumCatches(nodeID);
    }
    
    public long getNumExceptionExits(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getNumExceptionExits(nodeID);
    }
    
    public long getCumulTime(long nodeID) {
        assert(nodeID != 0);
        // The section writes every timer's cumulative time into mTmp, and only the selected
        // timer's value is returned. The next time lookup overwrites the buffer.
        mSCCT.getCumulTimes(nodeID, mTmp);
        return mTmp[mTimerIndex];
    }

    public long getSelfTime(long nodeID) {
        assert(nodeID != 0);
        mSCCT.getSelfTimes(nodeID, mTmp);
        return mTmp[mTimerIndex];
    }

    public long getCumulObjs(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getCumulObjs(nodeID);
    }
    
    public long getSelfObjs(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getSelfObjs(nodeID);
    }
    
    public int getNodeType(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getNodeType(nodeID);
    }
    
    public long getDrataFenID(long nodeID) {
        assert(nodeID != 0);
        return mSCCT.getDrataFenID(nodeID);
    }
    
    public String getThreadName(long threadID) {
        // toRecord positions the cursor at the thread's record, and nextRecord loads it.
        mThreadData.toRecord(mThreadMap.get(threadID));
        mThreadData.nextRecord();
        return mThreadData.getThreadName();
    }
    
    public int getEncapsulationDetailRequested() {
        // The long value from the section is narrowed to int.
        return (int)mSCCT.getEncapsulationDetailRequested();
    }
    
    public int getEncapsulationDetailMinimum() {
        return (int)mSCCT.getEncapsulationDetailMinimum();
    }
}
