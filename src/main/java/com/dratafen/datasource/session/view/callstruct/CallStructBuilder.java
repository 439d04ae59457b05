package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.ViewBuilder;

/**
 * Simple interface that defines tree view specifics
 */
public interface CallStructBuilder
  extends ViewBuilder {


  //**********************************************************************
  //
  // PUBLIC METHODS
  //
  //**********************************************************************

  /**
   * Get the view configuration parameters
   * @return view configuration parameters
   */
  public CallStructConfig getViewConfig();

}
