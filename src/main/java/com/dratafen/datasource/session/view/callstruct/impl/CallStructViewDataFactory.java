/*
 * Creates view data from call-tree-graph group changes, either from scratch or derived from
 * previous view data.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

public interface CallStructViewDataFactory {
  public DefaultCallStructViewData createViewData(CallTreeGraph.Changes groupChanges);
  public DefaultCallStructViewData createViewData(DefaultCallStructViewData prevData,
                                                  CallTreeGraph.Changes groupChanges);
}
