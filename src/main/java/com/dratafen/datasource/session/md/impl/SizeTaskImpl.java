/*
 * Background task that asks the instance graph for aggregate size figures for a fixed set of
 * instance ids. It holds the session lock while it runs and reports progress on a scale of 1000.
 * Its getters are valid only after a completed run.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.AggregateSizeInfo;
import com.dratafen.datasource.util.AbstractTask;

public class SizeTaskImpl extends AbstractTask {

    private final InstanceAccess mIA;
    private final long[] mInstances;

    private AggregateSizeInfo mSizeInfo;

    SizeTaskImpl(long[] instances, InstanceAccess ia) {
        super(true);

        mIA = ia;
        mInstances = instances;

        mSizeInfo = null;
    }

    public synchronized void process()
            throws Exception {

        try {
            synchronized (mIA.getSessionLock()) {

                reset();
                setMax(1000);
                setExpectedUpdates(1000);

                // The graph call receives this task so it can report progress against the maximum
                // of 1000 set above.
                mSizeInfo = mIA.graph().getSizeInfo(mInstances, this);
                finishExpectedUpdates();
            }
            setComplete();
        } catch (TaskCancelled e) {
            mSizeInfo = null;
        }
    }

    public synchronized long getStartingCount() {
        assert (mSizeInfo != null);
        return mSizeInfo.getStartingCount();
    }

    public synchronized long getStartingSize() {
        assert (mSizeInfo != null);
        return mSizeInfo.getStartingSize();
    }

    public synchronized long getCumulativeCount() {
        assert (mSizeInfo != null);
        return mSizeInfo.getCumulativeCount();
    }

    public synchronized long getCumulativeSize() {
        assert (mSizeInfo != null);
        return mSizeInfo.getCumulativeSize();
    }

    public synchronized long getKeepAliveSize() {
        assert (mSizeInfo != null);
        return mSizeInfo.getKeepAliveSize();
    }

    public synchronized long getKeepAliveCount() {
        assert (mSizeInfo != null);
        return mSizeInfo.getKeepAliveCount();
    }
}
