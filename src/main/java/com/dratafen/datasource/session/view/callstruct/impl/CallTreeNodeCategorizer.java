/*
 * Contract for naming a data node's category and splitting into finer categorizers.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

public interface CallTreeNodeCategorizer {
  CallTreeNodeCategorizer[] emptyCategorizerArray = new CallTreeNodeCategorizer[0];

  String getCategory(AbstractDataTreeNode dataNode);

  CallTreeNodeCategorizer[] explode();

  boolean canExplode();
}
