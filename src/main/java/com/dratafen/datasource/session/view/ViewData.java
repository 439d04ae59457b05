package com.dratafen.datasource.session.view;

/**
 * The data resulting from building a view.
 */
public interface ViewData {

  /** @return the rows of data */
  public DataObject[] getRows();

  /** @return a short readable description for this dataset */
  public String getShortDescription();
  
  /**
   * Longer counterpart of getShortDescription.
   */
  public String getLongDescription();

}
