/*
 * Names an object shown in a view; ViewData exposes its rows as DataObject arrays.
 */
package com.dratafen.datasource.session.view;

public interface DataObject {
  
  public String getName();
   
}
