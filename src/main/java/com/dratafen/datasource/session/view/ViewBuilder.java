package com.dratafen.datasource.session.view;

import com.dratafen.datasource.util.Task;

/**
 * A task that builds view data
 */
public interface ViewBuilder extends Task {

  /**
   * Get the view data
   * @return view data
   */
  public ViewData getData();

  /**
   * Releases whatever the builder holds once its data is no longer needed.
   */
  public void dispose();
}
