/*
 * Contract for building display tree nodes from data tree nodes, matching the two kinds, and
 * supplying the data trees and hidden-children nodes to show.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.util.TaskUpdate;

public interface CallTreeNodeFactory {
  AbstractDisplayTreeNode createRootNode();

  AbstractDisplayTreeNode createNode(String catString, AbstractDataTreeNode dataNode);

  boolean equals(AbstractDisplayTreeNode displayNode, AbstractDataTreeNode dataNode);

  Iterable<AbstractDataTreeNode> getDataTrees(TaskUpdate updater);

  CallTreeDataSpy createDataSpy();

  AbstractDataTreeNode[] getHiddenChildrenNodes();

  public interface CallTreeDataSpy {

  }
}
