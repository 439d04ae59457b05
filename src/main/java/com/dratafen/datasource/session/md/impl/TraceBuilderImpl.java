/*
 * Task that runs one call-tree graph operation under the shared session lock and passes itself to
 * the operation so it can report progress; getViewConfig and getData then read the operation's
 * configuration and results.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraphHistory;
import com.dratafen.datasource.util.AbstractTask;

public class TraceBuilderImpl extends AbstractTask
		implements CallStructBuilder {
	private CallTreeGraphHistory.Operation mOperation;
	private Object mSessionLock;

	protected TraceBuilderImpl(Object sessionLock, CallTreeGraphHistory.Operation op) {
		super(false);
		mSessionLock = sessionLock;
		mOperation = op;
	}

	public synchronized void process() throws Exception {
		reset();
		setMax(1000);
		setExpectedUpdates(1000);

		synchronized (mSessionLock) {
			mOperation.evaluate(this);
		}
		finishExpectedUpdates();

		setComplete();
	}

	public CallStructConfig getViewConfig() {
		return mOperation.getConfig();
	}

	/**
	 * Only resets the task state; the operation and its results are left as they are.
	 */
	public synchronized void dispose() {
		reset();
	}

	/**
	 * Throws until the operation reports valid results, so callers must run process first.
	 */
	public synchronized ViewData getData() {
		if (!mOperation.hasValidResults()) {
			throw new IllegalStateException("Task must be processed.");
		}
		ViewData data = mOperation.getResults();

		return data;
	}
}
