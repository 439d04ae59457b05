/*
 * Abstract factory for call-graph nodes built from display nodes or copied, edges built fresh or
 * from an existing edge with new endpoints, a data spy, and a comparator for ranking top nodes.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import java.util.Comparator;

public interface CallGraphFactory {

  /**
   * Marker types with no members; implementations choose what they carry.
   */
  interface CallGraphDataSpy {}
  interface CallGraphTopNodesCriteria {}
  interface CallGraphNodeComparator extends Comparator<AbstractCallGraphNode>
  {
    public CallGraphTopNodesCriteria getTopNodesCriteria();
  }

  public AbstractCallGraphNode createNode(AbstractDisplayTreeNode displayNode);
  public AbstractCallGraphNode createNode(AbstractCallGraphNode graphNode);
  public AbstractCallGraphEdge createEdge(AbstractCallGraphNode parent, AbstractCallGraphNode child);
  public AbstractCallGraphEdge createEdge(AbstractCallGraphEdge graphEdge,
                                          AbstractCallGraphNode parent, AbstractCallGraphNode child);
  public CallGraphDataSpy createDataSpy();
  public CallGraphNodeComparator createTopNodeComparator(CallGraphTopNodesCriteria criteria);
}
