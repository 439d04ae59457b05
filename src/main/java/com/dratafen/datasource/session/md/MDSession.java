package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.GraphConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.session.md.graph.ReferrerNode;
import com.dratafen.datasource.session.md.query.InstanceQueryExpr;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.ViewConfig;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Task;

/**
 * Implemented by any Session that data specific to memory leak detection.
 */
public interface MDSession {

	/**
     * Returns a task that can be used to generate sections.
	 */
	public Task newGenerateSectionsTask();

    /**
     * Returns an instance of the default matcher for this session.
     */
    public ClassMethodMatcher getDefaultMatcher();
    
	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(ClassMethodMatcher matcher);
	
	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(ClassMethodMatcher matcher, int criteria, Categories categories);
	
	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(InstanceQueryExpr queryExpr);
	
	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(InstanceQueryExpr queryExpr, int criteria, Categories categories);
	
	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(DataObject rows[], InstanceQueryExpr queryExpr);

	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(DataObject rows[], InstanceQueryExpr queryExpr, int criteria, Categories categories);
	
	/**
	 * Returns a copy of the view config with the specified criteria applied.
	 */
	public InstanceViewConfig getInstanceViewConfig(InstanceViewConfig viewConfig);

	
	/**
	 * Returns a view builder that can create the InstanceViewConfig that is based on view config. 
	 */
	public InstanceViewBuilder getInstanceViewBuilder(InstanceViewConfig viewConfig);
	
	
	/**
	 * Returns an InstanceQueryViewConfig that will query for supplied class' instances. 
	 */
	public InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject classObject);
	
	/**
	 * Returns an InstanceQueryViewConfig that will query for supplied classes instances. 
	 */
	public InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject classObjects[]);
	
	/**
	 * Returns an InstanceQueryViewConfig that will query for supplied class' instances. 
	 */
	public InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject classObject, InstanceQueryExpr queryExpr);
	
	/**
	 * Returns an InstanceQueryViewConfig that will query for supplied classes instances. 
	 */
	public InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject classObjects[], InstanceQueryExpr queryExpr);
	
	/**
	 * Returns a view builder that can create the InstanceQueryViewConfig that is based on view config.
	 */
	public InstanceQueryViewBuilder getInstanceQueryViewBuilder(InstanceQueryViewConfig viewConfig);
	
	
	/**
	 * Returns a view builder for the instance graph of the supplied class' instances. 
	 */
	public ViewBuilder getInstanceGraph(DataObject classObject);
	
	/**
	 * Returns a view builder for the instance graph of the supplied classes instances. 
	 */
	public ViewBuilder getInstanceGraph(DataObject classObjects[]);
	
	
	/**
	 * Returns a graph config that constructs instance nodes of an unspecified type. 
	 */
	public GraphConfig getInstanceGraphConfig(DataObject classObjects[]);
	
	/**
	 * Returns a graph config that constructs instance nodes of an unspecified type. 
	 */
	public GraphConfig getInstanceGraphConfig(DataObject classObject);
	
	/**
	 * Returns a graph config that constructs instance nodes of an unspecified type. 
	 */
	public GraphConfig getInstanceGraphConfig(InstanceQueryExpr queryExpr);

	/**
	 * Returns a graph config that constructs input instance nodes of any type (class, objarray, primitivearray). 
	 */
	public GraphConfig getInstanceGraphConfig(DataObject classObject, InstanceQueryExpr queryExpr);

	/**
	 * Returns a graph config that constructs input instance nodes of any type (class, objarray, primitivearray).
	 */
	public GraphConfig getInstanceGraphConfig(DataObject classObjects[], InstanceQueryExpr queryExpr);
	
	
	/**
	 * Builds an initial graph with the nodes from the config as the roots of the graph.
	 */
	public GraphBuilder initialGraph(ViewConfig viewConfig);
    
	/**
	 * Expands any unexpanded refs in this graph rooted at the supplied node
	 */
	public GraphBuilder expandRefs(ViewBuilder parent, Node node);
	
	/**
	 * Expands any unexpanded rfrs in this graph rooted at the supplied node.
	 */
	public GraphBuilder expandRfrs(ViewBuilder parent, Node node);
	
	/**
	 * Modifies the object graph by marking (or unmarking) the object nodes to be removed from application consideration.
	 */
	public GraphBuilder mark(ViewBuilder parent, Node node, boolean mark, Node.Mark type);

	/**
	 * Returns the default leakdoctor config
	 */
	public LeakDoctorConfig getLeakDoctorConfig(DataObject rfrNode);
	
	/**
	 * Returns the default leakdoctor config
	 */
	public LeakDoctorConfig getLeakDoctorConfig(DataObject rfrNode, Categories categories);

	/**
	 * Returns the LeakDoctor session for the supplied config 
	 */
	public LeakDoctorSession getLeakDoctor(LeakDoctorConfig config);
	
	/**
	 * Removes the edge from source node to targetNode.
	 */
	public LeakDoctorSession removeEdge(LeakDoctorSession session, ReferrerNode targetNode);
	
	/**
	 * Restore the node which was removed from the referrer.
	 */
	public LeakDoctorSession restoreEdge(LeakDoctorSession session, ReferrerNode targetNode);
	
	/**
	 * Computes the next path through target node with no nodes marked to
	 * be garbage collected.
	 */
	public LeakDoctorSession nextInterestingPath(LeakDoctorSession session, ReferrerNode targetNode);

	/**
	 * Creates an initial call struct config
	 */
	public CallStructConfig getCallStructConfig(DataObject startingPoint,
			  CallStructConfig.Direction direction, Categories categories, int maxLevels);

	/**
	 * Creates an initial call struct config
	 */
	public CallStructConfig getCallStructConfig(DataObject startingPoints[], 
			CallStructConfig.Direction direction, Categories categories, int maxLevels);
	
	
	/**
	 * Returns the initial call struct of interest. 
	 */
	public CallStructBuilder initialCallStruct(CallStructConfig config);
    
	/**
	 * Expand this call node to its next level.
	 */
	public CallStructBuilder explode(CallStructBuilder parent, DataObject node);
	
	/**
	 * Prune this node and all of its children from the tree.
	 */
	public CallStructBuilder prune(CallStructBuilder parent, DataObject node);
	
	/**
	 * Isolate this call node to just this node.
	 */
	public CallStructBuilder isolate(CallStructBuilder parent, DataObject node);
}
