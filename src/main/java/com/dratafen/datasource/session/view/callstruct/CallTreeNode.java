/*
 * Mutable tree node that is also a named DataObject, exposing the method's class, name and
 * signature and the native, prunable, isolatable and explodable flags.
 */
package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.util.tree.DSMutableTreeNode;

public interface CallTreeNode 
  extends DSMutableTreeNode, DataObject {
	
  public String getClassName();
  public String getMethodName();
  public String getSignature();

  public boolean isNativeMethod();

  public boolean isPrunable();
  public boolean isIsolatable();
  public boolean isExplodable();
}
