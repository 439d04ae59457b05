/*
 * Runs one graph operation as a task. process resets progress, declares 1000 steps and expected
 * updates, evaluates the operation while holding the shared session lock so it cannot overlap
 * other work on that lock, and then marks the task complete. getData returns the operation's
 * results only once they are valid and otherwise throws IllegalStateException.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.GraphConfig;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;

class GraphBuilderImpl extends AbstractTask implements GraphBuilder {
	private final GraphSession.GraphOperation mOperation;
	private final Object mSessionLock;

	GraphBuilderImpl(Object sessionLock, GraphSession.GraphOperation op) {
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
		// Called after the lock is released, so any updates still expected are settled without
		// blocking other session work.
		finishExpectedUpdates();

		setComplete();
	}

	public GraphConfig getViewConfig() {
		return mOperation.getConfig();
	}

	public synchronized void dispose() {
		reset();
	}

	public synchronized ViewData getData() {
		if (!mOperation.validResults()) {
			throw new IllegalStateException("Task must be processed.");
		}
		return mOperation.results();
	}
}
