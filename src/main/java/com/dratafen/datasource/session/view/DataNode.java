package com.dratafen.datasource.session.view;

/**
 * A node contract: raw Comparable ordering plus an integer depth.
 */
public interface DataNode extends Comparable {
  
  public int getDepth();
  
}
