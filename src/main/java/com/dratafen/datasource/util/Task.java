package com.dratafen.datasource.util;

/**
 * 
 * An interface that is implemented by an object that performs a long running 
 * process. It may be used by tasks that want to report progress back to a client.
 */
public interface Task {

	/**
	 * @return first line of the task description
	 */
	String getDescription();
	
	/** @return integer if the total number of tasks to be done, otherwise -1 */
	int getNumTasks();
	
	/** @return -1 if it's not a task list, otherwise the current line number */
	int getCurrentTaskNum();
	
	/** 
	 * @return 0-100 if the task is a percentage complete report,
	 * -1 if the task doesn't report a percentage complete
	 */
	int getPercentageComplete();
	
	/** @return  true if the task is complete, false otherwise */
	boolean complete();
	
	/** return true if the task supports user cancellation, otherwise false */
	boolean supportsCancel();
	
	/**
	 * Cancel the task.
	 */
	void cancel();
	
	/** @return true if task is cancelling or cancelled - otherwise false */
	boolean cancelled();
	
	/** Called on the task thread to start the task */
	void process() throws Exception;
}
