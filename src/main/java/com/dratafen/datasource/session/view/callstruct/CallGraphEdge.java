package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.DataEdge;

/**
 * An edge of the call graph, connecting a "from" CallGraphNode
 * to a "to" CallGraphNode.
 */
public interface CallGraphEdge extends DataEdge {

  /**
   * Return the edge "from" node.
   * <p/>
   * e.g. edge1<->(fromnode, tonode);
   *
   * @return the edge "from" node.
   */
  public CallGraphNode from();

  /**
   * Return the edge "to" node.
   * <p/>
   * e.g. edge1<->(fromnode, tonode);
   *
   * @return the edge "to" node.
   */
  public CallGraphNode to();
}
