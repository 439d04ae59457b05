/*
 * Describes a class by name, method count and optional source text.
 */
package com.dratafen.datasource.session.view.callstruct;

public interface CallStructClassInfo {

  public String getName();

  public int getNumMethods();

  public boolean hasSource();

  public String getSource();
}
