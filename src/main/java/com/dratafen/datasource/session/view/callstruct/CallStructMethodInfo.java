/*
 * Describes one method by name, signature and source, plus its owning class as info object or
 * name.
 */
package com.dratafen.datasource.session.view.callstruct;

public interface CallStructMethodInfo {

  public String getName();

  public CallStructClassInfo getClassInfo();

  public String getClassName();

  public String getSignature();

  public String getNameWithClass(boolean includeSignature);

  public String getSource();

}
