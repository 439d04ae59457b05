package com.dratafen.datasource.session.view;

import java.util.Vector;

/**
 * A view builder that runs a list of sub builders one after
 * the other.
 * <p/>
 * This task also has the added benefit of reporting
 * on where it is up to in the list of tasks to perform.
 */
public class MultiTaskViewBuilder
  implements ViewBuilder {

  //**************************************************
  //
  // VARIABLES
  //
  //**************************************************

  // Tasks to perform
  private Vector<ViewBuilder> tasks;

  // Task no we're at.
  private int currentTaskNum;

  // Current task
  private ViewBuilder currentTask;

  // Can the composite be cancelled
  private boolean supportsCancel;

  // Has the task been cancelled
  private boolean cancelled;

  // Lock for updating the sub models
  private final Object mUpdateLock = new Object();

  //**************************************************
  //
  // CONSTRUCTORS
  //
  //**************************************************

  /**
   * Construct a new MultiTaskViewBuilder. Can only be cancelled
   * if all sub tasks can be cancelled.
   *
   * @param tasks tasks to process
   */
  public MultiTaskViewBuilder(Vector<ViewBuilder> tasks) {
    // The vector is kept, not copied, so later changes to it affect this builder.
    this.tasks = tasks;
    supportsCancel = true;
    // An empty task list leaves supportsCancel true.
    for (int i = 0; i < tasks.size(); i++) {
      if (!tasks.get(i).supportsCancel()) {
        supportsCancel = false;
        break;
      }
    }
  }

  //**************************************************
  //
  // ABSTRACT METHOD IMPLEMENTATION
  //
  //**************************************************

  /**
   * The data of the last task is the data requested.
   * @return data of the last task
   */
  public ViewData getData() {
    // Requires at least one task; an empty list makes this index -1 and it throws.
    return tasks.get(tasks.size() - 1).getData();
  }

  /**
   * Marks this task as cancelled. Throws an exception if not all
   * sub tasks can be cancelled.
   */
  public void cancel() {
    synchronized (mUpdateLock) {
      // Refuse before setting the flag, so a refused cancel leaves cancelled false.
      if (!supportsCancel) {
        throw new UnsupportedOperationException();
      }
      cancelled = true;
      // Forward the cancel to the running sub task. The lock keeps this in step with process()
      // choosing the next task.
      if (currentTask != null) {
        currentTask.cancel();
      }
    }
  }

  /**
   * Has this task been cancelled
   * @return true if cancelled
   */
  public boolean cancelled() {
    synchronized (mUpdateLock) {
      return cancelled;
    }
  }

  /**
   * All processing has been completed
   * @return true if complete
   */
  public boolean complete() {
    synchronized (mUpdateLock) {
      // An empty task list counts as complete.
      for (int i = 0; i < tasks.size(); i++) {
        if (!tasks.get(i).complete()) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Index of the task currently being built
   * @return index of the current task
   */
  public int getCurrentTaskNum() {
    synchronized (mUpdateLock) {
      return currentTaskNum;
    }
  }

  /**
   * What is this task
   * @return task in string form
   */
  public String getDescription() {
    synchronized (mUpdateLock) {
      return tasks.get(currentTaskNum).getDescription();
    }
  }

  public int getNumTasks() {
    return tasks.size();
  }

  /**
   * Calculates the percentage complete for all models together.
   * For example if you have two models, the first is 100% complete
   * and the second 0% complete, overall this would only
   * be a 50% complete task.
   *
   * @return a value between 0 and 100.
   */
  public int getPercentageComplete() {
    synchronized (mUpdateLock) {
      // Each share is truncated before summing, so three tasks at 100% give 33 + 33 + 33 = 99. An
      // empty list returns 0 without dividing.
      int amtComplete = 0;
      for (int i = 0; i < tasks.size(); i++) {
        amtComplete += tasks.get(i).getPercentageComplete() / tasks.size();
      }
      return amtComplete;
    }
  }

  /**
   * Process the sub tasks. Has to be done synchronous
   * @throws Exception any exception reported
   */
  public void process() throws Exception {
    currentTaskNum = 0;
    // Cancellation is checked only between tasks; a running sub task stops only if it honours its
    // own cancel.
    while (currentTaskNum < tasks.size() && !cancelled()) {
      synchronized (mUpdateLock) {
        // Published under the lock so cancel() reaches the task that is about to run.
        currentTask = tasks.get(currentTaskNum);
      }
      currentTask.process();
      currentTaskNum++;
    }
  }

  public void dispose() {
    // Disposes every sub task, including ones that never ran.
    for (int i = 0; i < tasks.size(); i++) {
      tasks.get(i).dispose();
    }
  }

  /**
   * Can the multi task be cancelled
   * @return true if can cancelled
   */
  public boolean supportsCancel() {
    return supportsCancel;
  }
}
