package com.dratafen.datasource.session.view.callstruct.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class CompositeCategorizer {

  private CallTreeNodeCategorizer defaultCategorizer;
  /**
   * Nodes are keyed by identity, not equals. A missing entry means the default categorizer
   * applies.
   */
  private Map<AbstractDataTreeNode, CallTreeNodeCategorizer> nodeCategorizers;
  /**
   * Categorizers that are equal to each other are interned, so nodes with the same categorizer
   * share one instance.
   */
  private Map<CallTreeNodeCategorizer, CallTreeNodeCategorizer> categorizerCache;

  /**
   * These are the categorizers before and after an explode for one node, kept so it can be undone
   * or redone.
   */
  public static final class Categorizers {

    public CallTreeNodeCategorizer prev;
    public CallTreeNodeCategorizer curr;

    public Categorizers(CallTreeNodeCategorizer originalCategorizer,
        CallTreeNodeCategorizer newCategorizer) {
      prev = originalCategorizer;
      curr = newCategorizer;
    }
  }

  //Instead of returning null when no categorizer for a node defined in 
  // the 'nodeCategorizers' map (which is ambiguous), if NULL is given
  // as a categorizer for a node - e.g. when exploding a non-category
  // node - then return this categorizer object
  private static class IdentityCategorizer
      implements CallTreeNodeCategorizer {

    @Override
    public String getCategory(AbstractDataTreeNode dataNode) {
      return null;
    }

    @Override
    public boolean canExplode() {
      return false;
    }

    @Override
    public CallTreeNodeCategorizer[] explode() {
      return emptyCategorizerArray;
    }
  }
  static IdentityCategorizer identityCategorizer =
      new IdentityCategorizer();

  public CompositeCategorizer(CallTreeNodeCategorizer defaultCategorizer) {
    this.defaultCategorizer = defaultCategorizer;
    nodeCategorizers =
        new IdentityHashMap<AbstractDataTreeNode, CallTreeNodeCategorizer>();
    categorizerCache =
        new HashMap<CallTreeNodeCategorizer, CallTreeNodeCategorizer>();
  }

  public CompositeCategorizer() {
    this(identityCategorizer);
  }

  /**
   * This drops all per-node choices and the cache. The default categorizer is kept.
   */
  public void reset() {
    nodeCategorizers =
        new IdentityHashMap<AbstractDataTreeNode, CallTreeNodeCategorizer>();
    categorizerCache =
        new HashMap<CallTreeNodeCategorizer, CallTreeNodeCategorizer>();
  }

  public String getCategory(AbstractDataTreeNode dataNode) {
    return getCategorizer(dataNode).getCategory(dataNode);
  }
  
  /**
   * Returns, for each node, its categorizer before the explode (prev) and after the last level
   * applied (curr).
   */
  public Map<AbstractDataTreeNode, Categorizers> explode(AbstractDataTreeNode[] dataNodes) {    
    //'explodes' are restored when restoreCategorizers is called

    //if there is only one category and that category is not null,
    //then apply the next level of explode
    
    
    Map<AbstractDataTreeNode, Categorizers> categorizerChangesMap = new IdentityHashMap<AbstractDataTreeNode, Categorizers>();
    Set<String> uniqueCategories = new HashSet<String>();
    //keep track of previous and current categorizers for every node
    for (AbstractDataTreeNode dataNode : dataNodes) {
      // The prev value is captured once, before any level, so restoring undoes every level at
      // once.
      CallTreeNodeCategorizer originalCategorizer = getCategorizer(dataNode);
      CallTreeNodeCategorizer newCategorizer = null;
      categorizerChangesMap.put(dataNode, new Categorizers(originalCategorizer, newCategorizer));
    }
    explode(dataNodes, categorizerChangesMap, uniqueCategories);
    //if more than one category then finished
    //if exactly one category & it is not null then explode one more time
    
    assert uniqueCategories.size() != 0;
    // Explode goes deeper while every node falls into the same single non-null category. It stops
    // once a node gets a null category, since the identity categorizer explodes to nothing.
    while (uniqueCategories.size() == 1 && !uniqueCategories.contains(null)) {
      uniqueCategories.clear();
      explode(dataNodes, categorizerChangesMap, uniqueCategories);
    }
    
    return categorizerChangesMap;
  }
  
  /**
   * Every node in dataNodes must already have an entry in categorizerMap. The curr value is
   * overwritten at each level.
   */
  public void explode(AbstractDataTreeNode[] dataNodes, Map<AbstractDataTreeNode, Categorizers> categorizerMap, Set<String> uniqueCategories) {
    //for each node
    //  get the next level down categorizer
    //  if can determine category then update the category
    //  update set of 'uniqueCategories'
    //  
    for (AbstractDataTreeNode dataNode : dataNodes) {
      CallTreeNodeCategorizer originalCategorizer = getCategorizer(dataNode);
      CallTreeNodeCategorizer newCategorizer = null;
      String newCategory = null;
      // The first child categorizer that gives this node a category is used.
      for (CallTreeNodeCategorizer candidateCategorizer : originalCategorizer.explode()) {
        String cat = candidateCategorizer.getCategory(dataNode);
        if (cat != null) {
          newCategorizer = candidateCategorizer;
          newCategory = cat;
          break;
        }
      }
      uniqueCategories.add(newCategory);
      // A null categorizer is stored as the identity categorizer, so the next level gives this
      // node no category.
      putCategorizer(dataNode, newCategorizer);
      
      categorizerMap.get(dataNode).curr = newCategorizer;
    }
  }

  public void restoreCategorizers(Map<AbstractDataTreeNode, Categorizers> categorizersMap) {
    for (Map.Entry<AbstractDataTreeNode, Categorizers> entry : categorizersMap.entrySet()) {
      AbstractDataTreeNode node = entry.getKey();
      CallTreeNodeCategorizer prev = entry.getValue().prev;
      assert prev != identityCategorizer;
      putCategorizer(node, prev);
    }
  }

  public void applyCategorizers(Map<AbstractDataTreeNode, Categorizers> categorizersMap) {
    for (Map.Entry<AbstractDataTreeNode, Categorizers> entry : categorizersMap.entrySet()) {
      AbstractDataTreeNode node = entry.getKey();
      CallTreeNodeCategorizer next = entry.getValue().curr;
      assert next != defaultCategorizer; // default categorizer is not saved
      putCategorizer(node, next);
    }
  }

  /**
   * An absent entry falls back to the default categorizer.
   */
  private CallTreeNodeCategorizer getCategorizer(AbstractDataTreeNode dataNode) {
    CallTreeNodeCategorizer categorizer = nodeCategorizers.get(dataNode);
    return categorizer != null ? categorizer : defaultCategorizer;
  }

  private void putCategorizer(AbstractDataTreeNode dataNode,
      CallTreeNodeCategorizer newCategorizer) {
    // The default is never stored, and choosing it removes the node's entry.
    if (newCategorizer == defaultCategorizer) {
      resetCategorizer(dataNode);
      return;
    } else if (newCategorizer == null) {
      nodeCategorizers.put(dataNode, identityCategorizer);
      return;
    }

    // The value is interned through the cache, so an equal categorizer that is already cached is
    // used in place of the new one.
    if (categorizerCache.containsKey(newCategorizer)) {
      newCategorizer = categorizerCache.get(newCategorizer);
    } else {
      categorizerCache.put(newCategorizer, newCategorizer);
    }
    nodeCategorizers.put(dataNode, newCategorizer);
  }

  private void resetCategorizer(AbstractDataTreeNode dataNode) {
    if (!nodeCategorizers.containsKey(dataNode)) {
      return;
    }

    CallTreeNodeCategorizer prev = nodeCategorizers.get(dataNode);
    // The identity categorizer is never put into the cache, so there is nothing to remove for it.
    if (prev != identityCategorizer) {
      categorizerCache.remove(prev);
    }
    nodeCategorizers.remove(dataNode);
  }
}
