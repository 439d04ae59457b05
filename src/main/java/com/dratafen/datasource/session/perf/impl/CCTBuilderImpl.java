/*
 * Runs a call-structure operation as a task on a snapshot session, first preparing the session's
 * calling-context data if that has not been done yet. getData returns the operation's results only
 * after they are valid, and a cancelled run hands the cancellation on to the operation.
 */
package com.dratafen.datasource.session.perf.impl;

import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraphHistory;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Resources;

 public class CCTBuilderImpl extends AbstractTask implements CallStructBuilder {

	private CallTreeGraphHistory.Operation mOperation;
	private PerfSnapshotSessionImpl mSession;

	public CCTBuilderImpl(PerfSnapshotSessionImpl session, CallTreeGraphHistory.Operation op) {
		super(false);
		mOperation = op;
		mSession = session;
	}

	/**
	 * Preparation and evaluation both run under the session's monitor, so neither interleaves with
	 * other code locked on that session. The maximum is 2000 when preparation is needed and 1000
	 * otherwise, with 1000 expected updates for each phase.
	 */
	public synchronized void process() throws Exception {
		reset();
		try {
			synchronized (mSession) {
				if (!mSession.isPrepared()) {
					setMax(2000);
					setExpectedUpdates(1000);
					mSession.prepareCCTAccess(this);
					finishExpectedUpdates();
				} else {
					setMax(1000);
				}
				setExpectedUpdates(1000);
				mOperation.evaluate(this);
			}
		} catch (TaskCancelled e) {			
			mOperation.cancel();
		} finally {
			// regardless of what happens above, we always complete
			setComplete();
		}
	}

	public CallStructConfig getViewConfig() {
		return mOperation.getConfig();
	}

	public synchronized void dispose() {
		reset();
	}

	/**
	 * Returns the results of the evaluated operation.
	 */

	public synchronized ViewData getData() {
		if (!mOperation.hasValidResults()) {
			throw new IllegalStateException("Task must be processed.");
		}
		ViewData data = mOperation.getResults();
		return data;
	}

	@Override
	public String getDescription() {
		return Resources.instance().getString("task_data_description");
	}

}
