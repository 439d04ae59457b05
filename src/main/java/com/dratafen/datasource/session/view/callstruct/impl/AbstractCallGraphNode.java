/*
 * Base for a call graph node that names a method by category, class and method name and is backed
 * by the display tree nodes that map onto it. One constructor takes identity from a tree node and
 * starts new with depth Integer.MAX_VALUE. The other copies an existing graph node and shares its
 * backing lists. Subclasses hold the node data through doAdjustData, doCopyData, doResetData and
 * doAcceptDataSpy, and adjustData and copyData clear the new flag. Edge lookups go through the
 * DisplayGraphInfo given to setGraphInfo, and equality, hashing and ordering all come from the
 * canonical name.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

import com.dratafen.datasource.session.view.callstruct.CallGraphEdge;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCallGraphNode
  implements CallGraphNode {

  /**
   * True until adjustData or copyData runs; makeNew sets it again.
   */
  private boolean isNew;

  private String className;
  private String methodName;
  private String signature;
  private String category;
  /**
   * Normal backing tree nodes; isPrunable needs every one of them to be prunable.
   */
  private List<AbstractDisplayTreeNode> backingTreeNodes;
  /**
   * Recursive backing nodes, kept apart from the normal list; makeNew clears only the normal list.
   */
  private List<AbstractDisplayTreeNode> backingRecursiveTreeNodes;
  private boolean isExplodable;
  /**
   * Integer.MAX_VALUE until setDepth assigns a depth.
   */
  private int depth;

  /**
   * Must be set through setGraphInfo before getInEdges or getOutEdges, since both dereference it.
   */
  private CallTreeGraph.DisplayGraphInfo graphInfo;

  private boolean isVisible = true;

  public AbstractCallGraphNode(AbstractDisplayTreeNode treeNode) {
    this.backingTreeNodes = new ArrayList<AbstractDisplayTreeNode>();
    this.backingRecursiveTreeNodes = new ArrayList<AbstractDisplayTreeNode>();
    this.className = treeNode.getClassName();
    this.methodName = treeNode.getMethodName();
    this.signature = treeNode.getSignature();
    this.category = treeNode.getCategory();
    this.isExplodable = treeNode.isExplodable();
    this.depth = Integer.MAX_VALUE;
    this.isNew = true;
  }

  /**
   * Identity fields and depth are copied, but both backing lists are the same list objects as
   * graphNode's, so adding or removing backing nodes on either node changes both. The copy starts
   * as not new.
   */
  public AbstractCallGraphNode(AbstractCallGraphNode graphNode) {
    this.backingTreeNodes = graphNode.backingTreeNodes;
    this.backingRecursiveTreeNodes = graphNode.backingRecursiveTreeNodes;
    this.className = graphNode.getClassName();
    this.methodName = graphNode.getMethodName();
    this.signature = graphNode.getSignature();
    this.category = graphNode.getCategory();
    this.isExplodable = graphNode.isExplodable();
    this.depth = graphNode.depth;
    this.isNew = false;
  }

  protected abstract void doCopyData(AbstractCallGraphNode graphNode);

  protected abstract void doResetData();

  protected abstract void doAcceptDataSpy(CallGraphFactory.CallGraphDataSpy dataSpy);

  protected abstract void doAdjustData(AbstractDisplayTreeNode treeNode, DataAdjustment adjustment);

  public void adjustData(AbstractDisplayTreeNode treeNode, DataAdjustment adjustment) {
    this.isNew = false;
    doAdjustData(treeNode, adjustment);
  }

  /**
   * Does not retain original node data, including backing tree nodes.
   *
   * @param graphNode other node to copy
   */
  public void copyData(AbstractCallGraphNode graphNode) {
    this.isNew = false;
    doCopyData(graphNode);
  }

  /**
   * Allows a CallGraphDataSpy to grab data from this object.
   *
   * @param dataSpy dataspy to accept and read data
   */
  public void acceptDataSpy(CallGraphFactory.CallGraphDataSpy dataSpy) {
    doAcceptDataSpy(dataSpy);
  }

  public String getClassName() {
    return this.className;
  }

  public String getMethodName() {
    return this.methodName;
  }

  public String getSignature() {
    return this.signature;
  }

  public boolean isVisible() {
    return this.isVisible;
  }

  void setVisible(boolean visible) {
    this.isVisible = visible;
  }

  public boolean isIsolatable() {
    // Every node can be isolated
    return true;
  }

  /**
   * An empty backing list makes the node prunable, because the loop finds no node that refuses.
   */
  public boolean isPrunable() {
    // only true if prunable for all backing tree nodes
    for (AbstractDisplayTreeNode treeNode : backingTreeNodes) {
      if (!treeNode.isPrunable()) {
        return false;
      }
    }
    return true;
  }

  public boolean isExplodable() {
    return this.isExplodable;
  }

  public boolean isNativeMethod() {
    return false;
  }

  public int getDepth() {
    return this.depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  public CallGraphEdge[] getInEdges() {
    return this.graphInfo.getInEdges(this);
  }

  public CallGraphEdge[] getOutEdges() {
    return this.graphInfo.getOutEdges(this);
  }

  public int compareTo(Object o) {
    if (!(o instanceof AbstractCallGraphNode)) {
      throw new IllegalArgumentException("Invalid comparison: " + o);
    }

    AbstractCallGraphNode c = (AbstractCallGraphNode) o;
    // Order comes from hashCode alone, so two names with equal hashes compare as 0. An argument
    // that is not a graph node throws IllegalArgumentException.
    if (hashCode() < c.hashCode()) {
      return -1;
    } else if (hashCode() == c.hashCode()) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Returns category and canonical name appended as a string.
   *
   * @return category.class.method
   */
  public String getName() {
    // The signature is not passed, so overloads of one method share this name.
    return CallStructUtil.canonicalName(getCategory(), getClassName(), getMethodName());
  }

  /**
   * Obtains the corresponding full graph node in the full call graph.
   *
   * @return node in full call graph
   */
  public CallGraphNode getFullGraphNode() {
    // Returns itself; this node links to no other graph.
    return this;
  }

  /**
   * Obtains the corresponding numtop graph node in the constrained call graph.
   *
   * @return node in constrained call graph
   */
  public CallGraphNode getNumTopNode() {
    return this;
  }

  public String getCategory() {
    return this.category;
  }

  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj instanceof AbstractCallGraphNode) {
      AbstractCallGraphNode n = (AbstractCallGraphNode) obj;

      // Matches any graph node with the same canonical name, whatever its subclass or data.
      return CallStructUtil.canonicalName(this).equals(CallStructUtil.canonicalName(n));
    }
    // A display tree node also counts as equal when its canonical name matches this node's.
    if (obj instanceof AbstractDisplayTreeNode) {
      AbstractDisplayTreeNode n = (AbstractDisplayTreeNode) obj;

      return CallStructUtil.canonicalName(this).equals(CallStructUtil.canonicalName(n));
    }
    return false;
  }

  public int hashCode() {
    return CallStructUtil.canonicalName(this).hashCode();
  }

  /**
   * Each call builds a new array. With both flags, normal nodes come first and recursive ones
   * follow: two normal and one recursive give length 3, with the recursive node at index 2. With
   * neither flag the array is empty.
   */
  protected AbstractDisplayTreeNode[] getBackingTreeNodes(
    boolean includeNormal,
    boolean includeRecursive) {
    if (includeNormal && includeRecursive) {
      AbstractDisplayTreeNode[] backingNodes = new AbstractDisplayTreeNode[
        backingTreeNodes.size() +
          backingRecursiveTreeNodes.size()];
      // toArray fills indexes 0 to n-1 and may put null at index n, which arraycopy then
      // overwrites with the recursive nodes.
      backingTreeNodes.toArray(backingNodes);

      AbstractDisplayTreeNode recNodes[] = getBackingRecursiveTreeNodes();
      System.arraycopy(
        recNodes, 0, backingNodes, backingTreeNodes.size(),
        backingRecursiveTreeNodes.size());

      return backingNodes;
    } else if (includeNormal) {
      return getBackingTreeNodes();
    } else if (includeRecursive) {
      return getBackingRecursiveTreeNodes();
    } else {
      return new AbstractDisplayTreeNode[0];
    }
  }

  /**
   * Indicates when a graph node has not had its data adjusted or copied yet.
   *
   * @return true if not yet initialized.
   */
  boolean isNew() {
    return this.isNew;
  }

  /**
   * Set data up as if links to be adjusted.
   */
  void makeNew() {
    // Clears subclass data and the normal backing nodes so they can be added again; recursive
    // backing nodes stay.
    this.doResetData();
    backingTreeNodes.clear();
    this.isNew = true;
  }

  void addBackingTreeNode(AbstractDisplayTreeNode treeNode) {
    backingTreeNodes.add(treeNode);
  }

  boolean removeBackingTreeNode(AbstractDisplayTreeNode treeNode) {
    for (int i = 0; i < backingTreeNodes.size(); i++) {
      AbstractDisplayTreeNode backingNode = backingTreeNodes.get(i);
      // Matches by identity, not equals, removes only the first match, and returns false when the
      // node is absent.
      if (backingNode == treeNode) {
        backingTreeNodes.remove(i);
        return true;
      }
    }
    return false;
  }

  boolean backingTreeNodesIsEmpty() {
    return backingTreeNodes.isEmpty();
  }

  AbstractDisplayTreeNode[] getBackingTreeNodes() {
    return backingTreeNodes.toArray(new AbstractDisplayTreeNode[backingTreeNodes.size()]);
  }

  int getBackingTreeNodesSize() {
    return backingTreeNodes.size();
  }

  void addBackingRecursiveTreeNode(AbstractDisplayTreeNode treeNode) {
    backingRecursiveTreeNodes.add(treeNode);
  }

  boolean removeBackingRecursiveTreeNode(AbstractDisplayTreeNode treeNode) {
    for (int i = 0; i < backingRecursiveTreeNodes.size(); i++) {
      AbstractDisplayTreeNode backingNode = backingRecursiveTreeNodes.get(i);
      // Same identity match and first-match removal as the normal list.
      if (backingNode == treeNode) {
        backingRecursiveTreeNodes.remove(i);
        return true;
      }
    }
    return false;
  }

  boolean backingRecursiveTreeNodesIsEmpty() {
    return backingRecursiveTreeNodes.isEmpty();
  }

  AbstractDisplayTreeNode[] getBackingRecursiveTreeNodes() {
    return backingRecursiveTreeNodes.toArray(new AbstractDisplayTreeNode[backingRecursiveTreeNodes.size()]);
  }

  int getBackingRecursiveTreeNodesSize() {
    return backingRecursiveTreeNodes.size();
  }

  /**
   * Set graph info
   */

  void setGraphInfo(CallTreeGraph.DisplayGraphInfo info) {
    // Gives the node the shared graph info that answers its in-edge and out-edge queries.
    this.graphInfo = info;
  }

  public String toString() {
    return getName();
  }

}
