package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.ViewData;

/**
 * Call struct view data. Allows the tree
 * and graph rendering separation and the data for both
 * is handled here.
 */
@Deprecated
public interface CallStructDetailViewData
  extends ViewData
{

  /**
   * Get the call context tree model. Used to model the
   * tree display of the contexts.
   * @return call struct call context tree model
   */

  public CallContextTreeModel getCallContextTreeModel();

  /**
   * Get the graph representation of the call struct
   * @return graph representation of the call struct
   */
  public GraphModel getGraphModel();

  /**
   * Interface defining the call context tree model.
   */
  public interface CallContextTreeModel {


    /**
     * Tree of the contexts the given method is called from, or calls into, for the child lookup
     * below.
     */
    public CallContextTreeNode getTreeForParent(CallStructMethodInfo methodInfo);

    public CallContextTreeNode getTreeForChild(CallStructMethodInfo methodInfo);

  }

  public interface GraphModel {

    public CallGraphNode[] getNodes();

    public CallGraphEdge[] getEdges();

    /**
     * The depth range bounds the depths of the nodes returned by getNodes.
     */
    public int getMinDepth();

    public int getMaxDepth();
  }
}
