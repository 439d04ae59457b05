/*
 * Runs as a task that builds the detail view data for one call-context graph node while holding
 * the shared session lock. The finished data is available through getData only after process has
 * run and until dispose clears it.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.perf.cct.CCTGraphNode;
import com.dratafen.datasource.session.perf.detail.DetailViewData;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;

public class DetailBuilderImpl extends AbstractTask implements ViewBuilder {
    private Object mSessionLock;
    private CCTGraphNode mGraphNode;
    private DetailViewData mViewData;

    public DetailBuilderImpl(Object sessionLock, CCTGraphNode graphNode) {
        super(false);
        mSessionLock = sessionLock;
        mGraphNode = graphNode;
    }
    
    @Override
    public synchronized void process() throws Exception {
        reset();
        
        synchronized(mSessionLock) {
            // Progress is reported on a scale of 100 with 100 expected updates, and the view data
            // constructor receives this task.
            setMax(100);
            setExpectedUpdates(100);
            mViewData = new DetailViewDataImpl(mGraphNode, this);
            finishExpectedUpdates();
        }
        
        setComplete();
    }

    @Override
    public synchronized void dispose() {
        reset();
        mViewData = null;
    }

    public synchronized ViewData getData() {
        // Before process has set the data, or after dispose, there is nothing to return, so the
        // call fails with IllegalStateException.
        if(mViewData == null) {
            throw new IllegalStateException();
        }
        
        return mViewData;
    }
}
