/*
 * Task with inert defaults: process does nothing, the task never reports cancelled or complete,
 * progress stays at 0%, and cancelling is not offered.
 */
package com.dratafen.datasource.util;

public abstract class AbstractMultiTask implements Task {
	@Override
	public void process() throws Exception {}

	@Override
	public void cancel() {}

	@Override
	public boolean cancelled() {
		return false;
	}

	@Override
	public boolean complete() {
		return false;
	}

	@Override
	public int getPercentageComplete() {
		return 0;
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}
}
