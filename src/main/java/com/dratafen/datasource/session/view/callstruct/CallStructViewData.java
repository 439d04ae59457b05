package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.ViewData;

/**
 * Call struct view data. Allows the tree
 * and graph rendering separation and the data for both
 * is handled here.
 */
public interface CallStructViewData extends ViewData {

  /**
   * Interface for the call tree model
   */
  public interface CallTreeModel {

    /**
     * Interface defining the model data for the changed call tree nodes
     */
    public interface CallTreeModelEvent {

      public CallTreeNode getSource();

      public CallTreeNode[] getPath();

      public CallTreeNode[] getChildren();

      public int[] getChildIndices();
    }

    public CallTreeNode getRoot();

    /**
     * Removed and added changes are reported separately as tree model events.
     */
    public CallTreeModelEvent[] getRemovedNodes();

    public CallTreeModelEvent[] getAddedNodes();
  }

  /**
   * Interface for graph model data
   */
  public interface CallGraphViewData extends ViewData {

    /**
     * Graph changes come as added and removed nodes and edges rather than a full node set.
     */
    public CallGraphNode[] getAddedNodes();

    public CallGraphNode[] getRemovedNodes();

    public CallGraphEdge[] getAddedEdges();

    public CallGraphEdge[] getRemovedEdges();

    /**
     * Minimum and maximum node depth in the graph.
     */
    public int getMinDepth();

    public int getMaxDepth();
  }

  public CallTreeModel getTreeModel();

  public CallGraphViewData getGraphModel();

}
