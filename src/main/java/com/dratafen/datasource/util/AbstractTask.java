/*
 * Tracks one task's progress as a current count against a maximum, plus a budget of expected
 * updates that the worker announces before a stretch of work. setExpectedUpdates may rescale both
 * counts so the announced updates exactly fill the remaining percentage. Each update spends budget
 * and advances the count, and it throws TaskCancelled once cancel has been called on a cancellable
 * task. All counters are read and written under one private lock.
 */
package com.dratafen.datasource.util;

public abstract class AbstractTask implements TaskUpdate, Task {
	/**
	 * Unchecked, so throwing it from update unwinds process() without a throws clause.
	 */
	public class TaskCancelled extends RuntimeException {}
	
	public AbstractTask(boolean supportsCancel) {
		mSupportsCancel = supportsCancel;
		reset();
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#getDescription()
	 */
	@Override
	public String getDescription() {
		// Subclasses are expected to override this; with assertions off it returns an empty
		// string.
		assert false: "Task needs to implement description: " + this;
		return "";
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#getNumTasks()
	 */
	@Override
	public int getNumTasks() {
		return 1;
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#getCurrentTaskNum()
	 */
	@Override
	public int getCurrentTaskNum() {
		return 1;
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#supportsCancel()
	 */
	@Override
	public final boolean supportsCancel() {
		return mSupportsCancel;
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#reset()
	 */
	@Override
	public void reset() {
		synchronized(mUpdateLock) {
			mCurrent = 0;
			mMax = 0;
			mComplete = false;
			mCancelled = false;
		}
	}

	@Override
	public abstract void process() throws Exception;
	
	protected void setComplete() {
		synchronized(mUpdateLock) {
			mComplete = true;
		}
	}
	
	@Override
	public synchronized void setMax(int max) {
		synchronized(mUpdateLock) {
			mMax = max;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#setExpectedUpdates(int)
	 */
	@Override
	public final void setExpectedUpdates(int intervalCount) {
		synchronized(mUpdateLock) {
			// Rescales only when the announced updates would overrun the maximum. Example: 50 of
			// 100 is 50%; announcing 80 gives max 80*100/50 = 160 and current 80, still 50%, and
			// the 80 updates then reach 160 of 160. The floor of 1 avoids dividing by zero at
			// 100%: announcing 10 then gives max 1000 and current 990.
			if(intervalCount + mCurrent > mMax) {
				int percentComplete = getPercentageComplete();
				int percentRemaining = Math.max(1, 100 - percentComplete);
				mMax = intervalCount * 100 / percentRemaining;
				mCurrent = mMax - intervalCount;
			}
			
			mUpdateCount = intervalCount;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#getExpectedUpdates()
	 */
	@Override
	public final int getExpectedUpdates() {
		synchronized(mUpdateLock) {
			return mUpdateCount;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#update(int)
	 */
	@Override
	public final synchronized void update(int n) {
		synchronized(mUpdateLock) {
			if(supportsCancel() && cancelled())
				throw new TaskCancelled();

			// A batch larger than the remaining budget is ignored entirely rather than partly
			// applied.
			if(mUpdateCount >= n) {
				mUpdateCount -= n;
				mCurrent += n;
			}
			
			// An overrun is clamped so the reported percentage never goes above 100.
			if(mCurrent > mMax) {
				assert false: "Task updates exceeded - reached " +
					mCurrent + " of expected maximum " + mMax;
				mCurrent = mMax;
			}
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#update()
	 */
	@Override
	public final synchronized void update() {
		synchronized(mUpdateLock) {
			if(supportsCancel() && cancelled())
				throw new TaskCancelled();

			if(mUpdateCount > 0) {
				--mUpdateCount;
				++mCurrent;
			}
			
			if(mCurrent > mMax) {
				assert false: "Task updates exceeded - reached " +
					mCurrent + " of expected maximum " + mMax;
				mCurrent = mMax;
			}
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#finishExpectedUpdates()
	 */
	@Override
	public final void finishExpectedUpdates() {
		synchronized(mUpdateLock) {
			// Credits announced updates that were never reported, so the stretch ends in one step.
			mCurrent += mUpdateCount;
			mUpdateCount = 0;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#complete()
	 */
	@Override
	public final boolean complete() {
		synchronized(mUpdateLock) {
			return mComplete;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#getPercentageComplete()
	 */
	@Override
	public int getPercentageComplete() {
		synchronized(mUpdateLock) {
			// Integer division truncates, so 2 of 3 reads as 66; a zero maximum reads as 0%.
			return mMax == 0 ? 0 : 100 * mCurrent / mMax;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#cancel()
	 */
	@Override
	public final void cancel() {
		synchronized(mUpdateLock) {
			// Cancelling a task built without cancel support is an error, not a no-op.
			if(!mSupportsCancel)
				throw new UnsupportedOperationException();
		
			mCancelled = true;
		}
	}
	
	/*
	 * @see com.dratafen.datasource.util.Task#cancelled()
	 */
	@Override
	public final boolean cancelled() {
		synchronized(mUpdateLock) {
			return mCancelled;
		}
	}
	
	
	private int mUpdateCount;
	private int mCurrent;
	private int mMax;
	private boolean mComplete;
	
	private final boolean mSupportsCancel;
	private boolean mCancelled;
	
	private final Object mUpdateLock = new Object();
}
