/*
 * Base for a directed call graph edge between two AbstractCallGraphNodes that also records whether
 * its data is still new. Subclasses hold the edge data through doAdjustData, doCopyData and
 * doResetData, and the public adjustData, copyData and makeNew wrappers set or clear the new flag
 * around those calls. Equality compares both endpoints, and the hash joins the canonical names of
 * both endpoints.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

public abstract class AbstractCallGraphEdge
  implements CallGraphEdge {
  /**
   * True from construction or makeNew until the first adjustData or copyData call.
   */
  private boolean isNew;

  private AbstractCallGraphNode from;
  private AbstractCallGraphNode to;

  protected abstract void doCopyData(AbstractCallGraphEdge callgraphEdge);

  protected abstract void doResetData();

  protected abstract void doAdjustData(
    AbstractDisplayTreeNode fromTreeNode,
    AbstractDisplayTreeNode toTreeNode,
    DataAdjustment adjustment);

  public AbstractCallGraphEdge(AbstractCallGraphNode from, AbstractCallGraphNode to) {
    this.from = from;
    this.to = to;
    this.isNew = true;
  }

  public void adjustData(
    AbstractDisplayTreeNode fromTreeNode,
    AbstractDisplayTreeNode toTreeNode,
    DataAdjustment adjustment) {
    this.isNew = false;
    doAdjustData(fromTreeNode, toTreeNode, adjustment);
  }

  /**
   * Does not retain original from and to nodes, merely copies the data of the
   * other edge upon this one.
   *
   * @param edge other edge to copy
   */
  public void copyData(AbstractCallGraphEdge edge) {
    this.isNew = false;
    doCopyData(edge);
  }

  public CallGraphNode from() {
    return from;
  }

  public CallGraphNode to() {
    return to;
  }

  public boolean isNew() {
    return this.isNew;
  }

  public void makeNew() {
    this.doResetData();
    this.isNew = true;
  }

  public boolean equals(Object obj) {
    if (obj != null && obj instanceof AbstractCallGraphEdge) {
      AbstractCallGraphEdge edge = (AbstractCallGraphEdge) obj;

      // Node equality compares canonical names, so any edge subclass with matching endpoint names
      // is equal.
      return from.equals(edge.from) && to.equals(edge.to);
    }
    return false;
  }

  public int hashCode() {
    // Consistent with equals: equal endpoints have equal canonical names, so the joined string and
    // its hash match.
    return (CallStructUtil.canonicalName(from) + CallStructUtil.canonicalName(to)).hashCode();
  }

  public String toString() {
    return from().getMethodName() + " -> " + to().getMethodName();
  }
}
