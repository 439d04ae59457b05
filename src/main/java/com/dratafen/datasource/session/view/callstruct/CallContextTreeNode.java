/*
 * A DSTreeNode that also carries method information for its position.
 */
package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.util.tree.DSTreeNode;

public interface CallContextTreeNode
  extends DSTreeNode {

  public CallStructMethodInfo getMethodInfo();
}
