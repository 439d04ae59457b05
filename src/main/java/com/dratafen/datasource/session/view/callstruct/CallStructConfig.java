package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.ViewConfig;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;

/**
 * Configuration specification for a CallStruct view.
 */
public interface CallStructConfig
  extends ViewConfig {

  //**********************************************************************
  //
  // NESTED TYPES
  //
  //**********************************************************************

  public enum Direction {

    /**
     * Which way calls are followed when building the view.
     */
    FORWARD,
    REVERSE
  }

  //**********************************************************************
  //
  // PUBLIC METHODS
  //
  //**********************************************************************

  /**
   * Get the view forward or reverse direction
   * @return forward or reverse
   */
  public Direction getDirection();

  /**
   * Get the view method matcher. Used to match the methods
   * in the call stacks to use for the builder
   * @return method matcher. Used to match the methods
   * in the call stacks to use for the builder.
   */
  public ClassMethodMatcher getMatcher();

  /**
   * Get the viewable probe categories
   * @return probes categories
   */
  public Categories getCategories();

  /**
   * Listeners receive a CallStructEvent through treeGraphChanged.
   */
  public void addCallStructListener(CallStructListener listener);

  /**
   * Removes a listener previously added with addCallStructListener.
   */
  public void removeCallStructListener(CallStructListener listener);
}
