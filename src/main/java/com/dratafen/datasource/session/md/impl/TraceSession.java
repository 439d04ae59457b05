/*
 * Holds the configuration and call-tree graph for one trace view and hands out history operations
 * that edit that graph. The constructor wires a CallTreeGraph with an optional categorizer and
 * reads the direction from the node factory. initOperation must run before the prune, isolate and
 * explode factories, since each of them is built on the history it creates.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.session.view.callstruct.CallStructListener;
import com.dratafen.datasource.session.view.callstruct.impl.CallGraphFactory;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraph;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeGraphHistory;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeNodeCategorizer;
import com.dratafen.datasource.session.view.callstruct.impl.CallTreeNodeFactory;
import com.dratafen.datasource.session.view.callstruct.impl.CategoriesCategorizer;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;

public class TraceSession implements CallStructConfig {

    private CallTreeGraph mTreeGraph;
    private CallTreeGraphHistory mHistory = null;
    private Direction mDirection;
    private TraceViewDataFactory mDataFactory;
    private ClassMethodMatcher mMatcher;
    private Categories mCategories;
 
    public TraceSession(CallTreeNodeFactory nodeFactory, 
            CallGraphFactory graphFactory, 
            ClassMethodMatcher matcher,
            Categories cats){
        
        CallTreeNodeCategorizer categorizer = null;
        
        // A categorizer is built only when categories are given, from the children of the root
        // category; otherwise the graph gets null.
        if ( cats != null ){
            categorizer = new CategoriesCategorizer(matcher, 
                    cats.getRoot().getChildren());
        }

        mTreeGraph = new CallTreeGraph(nodeFactory, graphFactory, 
                categorizer, true);
        // The node factory must be a TraceTreeNodeFactory; any other type makes this cast throw
        // ClassCastException during construction.
        mDirection = ((TraceTreeNodeFactory)nodeFactory).getDirection();
        mDataFactory = new TraceViewDataFactory();
        mMatcher = matcher;
        mCategories = cats;
   }


    public Direction getDirection() { return mDirection; }

    public ClassMethodMatcher getMatcher() { return mMatcher; }

    public Categories getCategories() { return mCategories; }

    /**
     * Listeners are registered on the underlying tree graph, so they hear its changes directly.
     */
    public void addCallStructListener(CallStructListener l) {
        mTreeGraph.addCallTreeGraphListener(l);
    }

    public void removeCallStructListener(CallStructListener l) {
        mTreeGraph.removeCallTreeGraphListener(l);
    }
    
    /**
     * Each call replaces the history, so operations created earlier stay bound to the old history
     * while later ones use the new one.
     */
    CallTreeGraphHistory.Operation initOperation(){
        mHistory = new CallTreeGraphHistory(mTreeGraph, this, mDataFactory);
        return mHistory.new InitOp();
    }
    
    /**
     * Requires an earlier initOperation; with assertions off and no history, the inner-class
     * creation throws NullPointerException.
     */
    CallTreeGraphHistory.Operation pruneOperation(DataObject node){
        assert mHistory != null;
        return mHistory.new PruneOp(node);
   }
    
    CallTreeGraphHistory.Operation isolateOperation(DataObject node){
        assert mHistory != null;
        return mHistory.new IsolateOp(node);
    }
    
    CallTreeGraphHistory.Operation explodeOperation(DataObject node){
        assert mHistory != null;
        return mHistory.new ExplodeOp(node);
    }
}
