package com.dratafen.datasource.util;

/**
 * ScalingTaskUpdater reads getExpectedUpdates() only once, at construction when no count is
 * passed, so the expected count must be set before it is built.
 */
public interface TaskUpdate
{
	/** Interface method for resetting an operation */
	public void reset();

	/**
	 * Interface method for setting the maximum value
	 * 
	 * @param size
	 *            int containing max value to set
	 */
	public void setMax(int size);

	/**
	 * Interface method for updating the progress by one
	 */
	public void update();
	
	/**
	 * Interface method for updating the progress
	 * 
	 * @param increment
	 *            int containing increment to add
	 */
	public void update(int increment);
	
	/**
	 * Interface method for cancelling the task
	 * @return if the task was cancelled
	 */
	public boolean cancelled();
	
	/**
	 * @return The expected number of updates.
	 */
	public int getExpectedUpdates();
	
	/**
	 * Sets the expected number of updates for an operation. beware
	 * of threading issues for this and finishExpectedUpdates().
	 * setMax(getExpectedUpdates()) should be called based on the
	 * result of this method call.
	 * 
	 * @param expectedUpdates
	 */
	public void setExpectedUpdates(int expectedUpdates);
	
	
	/**
	 * This needs to be called after a set of updates has been completed. If 
	 * <em>update()</em> has been called more than <em>expectedUpdates</em>
	 * and finishExpectedUpdates() is not called, the frame
	 * may never get closed.
	 */
	public void finishExpectedUpdates();
}
