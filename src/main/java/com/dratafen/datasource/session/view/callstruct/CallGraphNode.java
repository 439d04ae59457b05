package com.dratafen.datasource.session.view.callstruct;

import com.dratafen.datasource.session.view.DataNode;
import com.dratafen.datasource.session.view.DataObject;

/**
 * A method node of the call graph.
 */

public interface CallGraphNode 
  extends DataNode, DataObject {
	
  public String getClassName();
  public String getMethodName();
  public String getSignature();

  public boolean isNativeMethod();
  public boolean isVisible();

  public boolean isPrunable();
  public boolean isIsolatable();
  public boolean isExplodable();

  /**
   * AbstractCallGraphNode answers both edge queries from its graph info, which must already be
   * set.
   */
  public CallGraphEdge[] getInEdges();

  public CallGraphEdge[] getOutEdges();

  /**
   * Gets the corresponding node in the num-limited call graph.
   * @return the corresponding node in the num-limited call graph.
   */	
  @Deprecated
  public CallGraphNode getNumTopNode();

  /**
   * Gets the corresponding node in the full call graph.
   * @return the corresponding node in the full call graph.
   */	
  @Deprecated
  public CallGraphNode getFullGraphNode();
}
