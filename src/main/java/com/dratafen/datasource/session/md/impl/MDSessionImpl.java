package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.md.InstanceQueryViewBuilder;
import com.dratafen.datasource.session.md.InstanceQueryViewConfig;
import com.dratafen.datasource.session.md.InstanceViewBuilder;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.md.InstanceViewData;
import com.dratafen.datasource.session.md.InstanceViewDataObject;
import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.GraphConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.session.md.graph.ReferrerNode;
import com.dratafen.datasource.session.md.query.InstanceQueryAndExpr;
import com.dratafen.datasource.session.md.query.InstanceQueryExpr;
import com.dratafen.datasource.session.md.query.InstanceQueryMatchExpr;
import com.dratafen.datasource.session.md.query.InstanceQueryOp;
import com.dratafen.datasource.session.md.query.InstanceQueryOrExpr;
import com.dratafen.datasource.session.md.query.InstanceQueryUseCase;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.ViewConfig;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.Category;
import com.dratafen.datasource.util.CategoryException;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.PatternElement;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the concrete implementation of MDSession.
 */
public class MDSessionImpl extends MDSnapshotSessionImpl {
  
  /**
   * Zero means the heap totals have not been computed; getMaxValues retries for as long as this
   * stays 0.
   */
  private long mMaxMem;
  private long mMaxCount = 0;
  
  private static final String CONFIG_NAME =
    "dratafen.engine.jpl.console_configuration_name"; //$NON-NLS-1$
  
  private static final String CATEGORY_MATCHER = 
    "dratafen.engine.jpl.console_mycode_category"; //$NON-NLS-1$
  
  /**
   * Constructs a new MDSession using the given snapshot container.
   * 
   * @param container the container to read data from.
   * 
   * @param tempDir the temporary directory to use for indexes
   *                  and auxiliary files 
   *                  
   * @param deleteOnExit whether or not the indexes will be immediately
   *                     deleted
   *                 
   * @throws SnapshotSessionException if an exception is thrown by the open
   *                                  process
   */
  public MDSessionImpl(Container container, String tempDir, boolean deleteOnExit)
    throws SnapshotSessionException {
    super(container, tempDir, deleteOnExit);
    mMaxMem = 0;
  }
  
  /**
   * Load and freeze errors are only printed, and the Categories object is returned even when one
   * of them occurred.
   */
  private Categories getDefaultCategories() {
    Categories c = new Categories();
    try {
      c.loadDefaults();
      c.freeze();
    }
    catch(IOException e) {
      //TODO: error handling
      e.printStackTrace();
    }
    catch (CategoryException e) {
      //TODO: error handling
      e.printStackTrace();
    }
    return c;
  }

  /**
   * Get a default matcher that will match all classes and methods.
   * 
   * @return a new matcher instance
   */
  @Override
  public synchronized ClassMethodMatcher getDefaultMatcher() {
    ClassMethodMatcher matcher = new ClassMethodMatcher();
    matcher.addPattern(new PatternElement("*")); //$NON-NLS-1$
    return matcher;
  }

  
  /**
   * Get an instance view configuration for the given class and method 
   * matcher. The data view built from this configuration will contain one row
   * per class.
   * 
   * @param matcher the class matcher
   * @return a new instance view config using the heap or use-case
   *         data as configured in criteria and the matcher.
   */
  @Override
  public synchronized InstanceViewConfig getInstanceViewConfig(ClassMethodMatcher matcher) {
    final Categories cats = getDefaultCategories();
    // Criteria 1 is among the values that getInstances resolves to heap instances rather than
    // use-case instances.
    int criteria = 1;
    return getInstanceViewConfig(matcher, criteria, cats);
  }

  @Override
  public synchronized InstanceViewConfig getInstanceViewConfig(
      ClassMethodMatcher matcher, int criteria, Categories cats) {
    return new IVConfig(matcher, criteria, cats);
  }
  
  @Override
  public synchronized InstanceViewConfig getInstanceViewConfig(InstanceViewConfig config) {
    return new IVConfig((IVConfig)config);
  }

  @Override
  public InstanceViewConfig getInstanceViewConfig(InstanceQueryExpr expr) {
    return getInstanceViewConfig(getDefaultMatcher());
  }

  @Override
  public InstanceViewConfig getInstanceViewConfig(InstanceQueryExpr expr,
      int criteria, Categories cats) {
    return getInstanceViewConfig(getDefaultMatcher(), criteria, cats);
  }

  @Override
  public InstanceViewConfig getInstanceViewConfig(DataObject[] rows,
      InstanceQueryExpr expr) {
    return getInstanceViewConfig(getDefaultMatcher());
  }

  @Override
  public InstanceViewConfig getInstanceViewConfig(DataObject[] rows,
      InstanceQueryExpr expr, int criteria, Categories cats) {
    return getInstanceViewConfig(getDefaultMatcher(), criteria, cats);
  }

  /**
   * Get an instance view builder based on the given view configuration.
   * 
   * @param config a configuration, build with the getInstanceViewConfig call
   * @return a builder loaded with the classes analyzed by the given config.
   */
  @Override
  public synchronized InstanceViewBuilder getInstanceViewBuilder(InstanceViewConfig config) {
    return new IVBuilder((IVConfig)config, this);
  }
  
  /**
   * Get an instance query view config from the instance data in 
   * the given data object. This will use the default instance
   * query expression for that data object.
   * 
   * @return a new instance query view config. 
   */
  @Override
  public synchronized InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject row) {
    return getInstanceQueryViewConfig(new DataObject[] { row });
  }
  
  /**
   * Get an InstanceQueryViewConfig wrapping the given set of data objects.
   * The default query expression to connect the instances of the given rows
   * will be used.
   */
  @Override
  public synchronized InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject[] rows) {
    final InstanceQueryExpr expression = getExpression(rows);
    return getInstanceQueryViewConfig(rows, expression);
  }
  
  /**
   * Get an instance query view config from the instance data in 
   * the given data object and the given instance query expression.
   * 
   * @param row a data object previously returned by the MDSession.
   *            This is the instance object to be display as a view of the
   *            query results.
   * @param expression the expression to use when creating results    
   * @return a new instance query view config. 
   */
  @Override
  public synchronized InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject row, InstanceQueryExpr expression) {
    return getInstanceQueryViewConfig(new DataObject[] { row }, expression);
  }
  
  /**
   * Get an InstanceQueryViewConfig wrapping the given set of data objects with the 
   * given expression.
   */
  @Override
  public synchronized InstanceQueryViewConfig getInstanceQueryViewConfig(DataObject[] rows, InstanceQueryExpr expression) {
    // Instances are resolved here, when the config is created, not later when the builder runs.
    return new IQVConfig(getInstances(getInstanceAccess(), rows),
        expression);
  }

  /**
   * Get a builder for views of instance query results. 
   * 
   * @param config the view configuration used to build the initial data set
   * @return a new builder for that data set.
   */
  @Override
  public synchronized InstanceQueryViewBuilder getInstanceQueryViewBuilder(
      InstanceQueryViewConfig config) {
    return new IQVBuilder((IQVConfig)config, getInstanceAccess());
  }
  
  /**
   * Get a GraphBuilder rooted at the given data object. Data objects may be
   * selected from a set of rows returned by the MDSession.
   * 
   * @param row a data object previously returned by the MDSession.
   * @return a new graph builder for the instance graph.
   */
  @Override
  public synchronized GraphBuilder getInstanceGraph(DataObject row) {
    return getInstanceGraph(new DataObject[] { row });
  }
  
  /**
   * Get a GraphBuilder for the given set of rows. Data objects may be
   * selected from a set of rows returned by the MDSession.
   * 
   * @param rows array of data objects to include in the instance graph.
   * @return a new graph builder for all instances in the given data objects.
   */
  @Override
  public synchronized GraphBuilder getInstanceGraph(DataObject[] rows) {
    InstanceAccess ia = getInstanceAccess();
    return new InstanceGraph(ia, getInstances(ia, rows));
  }
  
  /*
   * Resolve instances from a ClassMethodMatcher, walking the records directly.
   */
  private long[] getInstances(final InstanceAccess ia,
                               final ClassMethodMatcher matcher,
                               final boolean useCaseOnly) {
    final TLongArrayList instances = new TLongArrayList();  //TODO: Probably big
    ia.records().walkInstancesByClass(
        new RecordInspector.InstancesByClassListener() {
          @Override
          public boolean wantClass(long id) {
            return matcher.matchesClass(ia.classes().getClassName(id));
          }

          @Override
          public void instances(long classID, long[] useCase,
              long deadCount, long deadBytes, long[] heap) {
            if (useCaseOnly) {
              if (useCase != null) instances.add(useCase);
            } else {
              if (heap != null) instances.add(heap);
            }
          }
      });
    return instances.toNativeArray();
  }
  
  /* Create an expression from multiple data objects. */
  private InstanceQueryExpr getExpression(DataObject[] rows) {
    // At least one row is required, because the result is built by combining one sub-expression
    // per row.
    if (rows == null || rows.length == 0)
      throw new IllegalArgumentException("Expression must be created with at least one data object."); //$NON-NLS-1$
    
    InstanceQueryOp expr = null;
    // Row expressions are joined with OR, nested to the left: rows A, B, C give ((A or B) or C).
    for (int i = 0; i < rows.length; i++) {
      DataObject row = rows[i];
      InstanceQueryOp op;
      if (row instanceof IVDataObject) {
        IVDataObject o = (IVDataObject)row;
        ClassMethodMatcher matcher = o.getMatcher();
        op = new InstanceQueryMatchExpr(InstanceQueryMatchExpr.Type.CLASS, 
            InstanceQueryMatchExpr.Op.MATCHES, matcher);
        // Criteria 3 and 4 also require use-case membership through an AND. Every other criteria
        // value gives the class match alone.
        switch (o.getCriteria()) {
        case 3:
        case 4:
          InstanceQueryUseCase u = new InstanceQueryUseCase(true);
          op = new InstanceQueryAndExpr(u, op);
          break;
        }
        
      } else if (row instanceof Node) {
        Node o = (Node)row;
        ClassMethodMatcher matcher = new ClassMethodMatcher();
        // The node's class name is used directly as the only pattern.
        matcher.addPattern(new PatternElement(o.getClassName()));
        op = new InstanceQueryMatchExpr(InstanceQueryMatchExpr.Type.CLASS, 
            InstanceQueryMatchExpr.Op.MATCHES, matcher);
        if(o.inUseCase()) {
          InstanceQueryUseCase u = new InstanceQueryUseCase(true);
          InstanceQueryAndExpr and = new InstanceQueryAndExpr(op, u);
          op = and;
        }
      } else {
        // Only IVDataObject and Node rows can be turned into an expression.
        throw new IllegalArgumentException("Invalid data object: " + row); //$NON-NLS-1$
      }
      expr = (expr == null ? op : new InstanceQueryOrExpr(expr, op));
    }
    return new InstanceQueryExpr(expr);
  }
  
  /*
   * Get a single instance as a data object.
   */
  DataObject getInstanceObject(InstanceAccess ia, long instance) {
    // Builds and processes a one-instance graph on the calling thread; any exception is rethrown
    // unchecked. The first row of the result is returned.
    InstanceGraph graph = new InstanceGraph(ia, new long[] { instance });
    try {
      graph.process();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return graph.getData().getRows()[0];
  }
  
  /*
   * Helper method to be used with the listener interface in RecordInspector to 
   * resolve all garbage in this snapshot for a given ClassMethodMatcher.
   * Not assuming here how many objects will match, so using an ArrayList to hold 
   * the results.
   */
  private RecordInspector.GMData[] getGMData(InstanceAccess ia,
      final ClassMethodMatcher matcher) {
    // The matching class ids are collected once into a set, so each garbage record costs a single
    // hash lookup.
    final TLongHashSet matches = new TLongHashSet(ia.classes().matchClasses(matcher),
        Hashing.longHashingStrategy());
    final List<RecordInspector.GMData> gmData = new ArrayList<RecordInspector.GMData>();
    ia.records().walkGarbageData(new RecordInspector.GarbageDataListener() {
      @Override
      public void notify(RecordInspector.GMData gmd) {
        if(matches.contains(gmd.getClassID())) {
          gmData.add(gmd);
        }
      }
    
    });
    return gmData.toArray(new RecordInspector.GMData[gmData.size()]);
  }
  
  /*
   * Resolve the instances associated with a set of data objects.
   */
  private long[] getInstances(InstanceAccess ia, DataObject[] rows) {
    // Instances from all rows are appended in row order; an instance reached through two rows
    // appears twice.
    TLongArrayList instances = new TLongArrayList(); //TODO: Probably big
    
    // TODO: Large hash entries should be stored as separate data in one 
    // TLongHashSet
    
    for (DataObject row : rows) {
      if (row instanceof IVDataObject) {
        IVDataObject o = (IVDataObject)row;
        // Criteria 1 and 2 resolve to heap instances, 3 and 4 to use-case instances, and any other
        // value adds nothing.
        switch (o.getCriteria()) {
        case 1:
        case 2:
          instances.add(getInstances(ia, o.getMatcher(), false));
          break;
        case 3:
        case 4:
          instances.add(getInstances(ia, o.getMatcher(), true));
          break;
        default:
          break;
        }
      } 
      else if (row instanceof LDConfig.Root) {
        instances.add(((LDConfig.Root)row).getID());
      }
      else if (row instanceof LDConfig.RfrNode) {
        LDConfig.RfrNode rfr = (LDConfig.RfrNode)row;
        // A referrer node contributes both ends of its edge, the from instance first.
        instances.add(rfr.edge().from());
        instances.add(rfr.edge().to());
      }
      else if (row instanceof ShapeNode) {
        ShapeNode o = (ShapeNode)row;
        instances.add(o.getInstances());
      }
      else if (row instanceof InstanceGraph.InstanceBase) {
        InstanceGraph.InstanceBase o = (InstanceGraph.InstanceBase)row;
        instances.add(o.getID());
      }
      else if (row instanceof TraceGraphFactory.TraceGraphNodeImpl) {
        TraceGraphFactory.TraceGraphNodeImpl o = (TraceGraphFactory.TraceGraphNodeImpl)row;
        instances.add(o.getInstances());
      }
      else if (row instanceof TraceTreeNodeFactory.TraceDisplayTreeNode) {
        TraceTreeNodeFactory.TraceDisplayTreeNode o = (TraceTreeNodeFactory.TraceDisplayTreeNode)row;
        instances.add(o.getInstances());
      }
      else {
        // An unrecognized row type fails here only when assertions are enabled; otherwise it adds
        // no instances.
        assert false : "Unexpected instance retrieval: " + row; //$NON-NLS-1$
      }
    }
    return instances.toNativeArray();
  }
  
  /*
   * Resolve the given query expression to a set of data objects. 
   */
  private DataObject[] resolveExpression(InstanceQueryExpr expr) {
    // The expression is applied to a full instance view over all classes, which is built and
    // processed first.
    InstanceViewConfig config = getInstanceViewConfig(getDefaultMatcher());
    InstanceViewBuilder builder = getInstanceViewBuilder(config);
    try {
      builder.process();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return resolveExpression(builder.getData().getRows(), expr);
  }
  
  /*
   * Resolve the result set with a given expression.
   */
  private DataObject[] resolveExpression(DataObject[] rows, InstanceQueryExpr expr) {
    InstanceQueryViewConfig config = getInstanceQueryViewConfig(rows, expr);
    InstanceQueryViewBuilder builder = getInstanceQueryViewBuilder(config);
    try {
      builder.process();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return builder.getData().getRows();
  }
  
  /**
   * Get the graph configuration for query results.
   * 
   * @param expr is the expression to use
   * @return a new graph config
   */
  @Override
  public synchronized GraphConfig getInstanceGraphConfig(InstanceQueryExpr expr) {
    return getInstanceGraphConfig(resolveExpression(expr));
  }
  
  /**
   * Get the graph configuration for the rows resulting from the expression.
   * 
   * @param row is the data object
   * @param expr is the expression which resolves to a set of rows containing
   *        this data object
   * @return a new graph config
   */
  @Override
  public synchronized GraphConfig getInstanceGraphConfig(DataObject row, InstanceQueryExpr expr) { 
    return getInstanceGraphConfig(resolveExpression(new DataObject[] { row }, expr));
  }
  
  /**
   * Get the graph configuration for the rows resulting from the expression.
   * 
   * @param rows is the result set resolved by
   * @param expr are the additional expressions to apply.
   * @return a new graph config
   */
  @Override
  public synchronized GraphConfig getInstanceGraphConfig(DataObject[] rows, InstanceQueryExpr expr) {
    return getInstanceGraphConfig(resolveExpression(rows, expr));
  }
  
  /**
   * Get the configuration for a graph of instances. 
   * 
   * @param row the data object representing the instance 
   *            to examine by graph
   * @return a new config for this graph
   */
  @Override
  public synchronized GraphConfig getInstanceGraphConfig(DataObject row) {
    return getInstanceGraphConfig(new DataObject[] { row });
  }
  
  /*
   * Compute the heap totals over all classes once and cache them
   * in mMaxMem and mMaxCount.
   */
  private void getMaxValues() {
    // Totals are computed once and then reused, because a nonzero mMaxMem skips the whole block.
    if ( mMaxMem == 0 ) {
      final ClassMethodMatcher matcher = new ClassMethodMatcher();
      matcher.addPattern(new PatternElement("*", true));  //$NON-NLS-1$
      
      // Criteria 2 over the match-all pattern, so the view totals cover the whole heap.
      final IVConfig config = new IVConfig(matcher, 
          2, getDefaultCategories());  
      final IVBuilder worker = new IVBuilder(config, this);
      try {
        worker.process();
      } catch (Exception e) {
        // TODO handle this better
      }
      // Totals are taken only from a completed run; otherwise both fields keep their old values
      // and the next call tries again.
      if(worker.complete()) {
        final InstanceViewData ivd = (InstanceViewData)worker.getData();
        final InstanceViewDataObject totals = (InstanceViewDataObject)ivd.getTotals();
        mMaxMem = totals.getHeapBytes();
        mMaxCount = totals.getHeapCount();
      }
    }
  }
  
  /**
   * Analogous to the GraphConfig which takes a single row,
   * but this takes multiple rows.
   * 
   * @param rows is the array of data objects to examine
   *             as a graph.
   * @return a new config for the graph
   */  
  @Override
  public synchronized GraphConfig getInstanceGraphConfig(DataObject[] rows) {
    final InstanceAccess ia = getInstanceAccess();
    // This must run before the GraphSession is built, because the session receives mMaxMem and
    // mMaxCount as they stand at that moment.
    getMaxValues();
    return new GraphSession(ia, getInstances(ia, rows), mMaxMem, mMaxCount);
  }
  
  
  @Override
  public synchronized GraphBuilder initialGraph(ViewConfig config) {
    // The config must be a GraphSession, as returned by getInstanceGraphConfig; any other type
    // fails the cast.
    GraphSession.GraphOperation op = ((GraphSession)config).initOperation();
    return new GraphBuilderImpl(this, op);
  }
  
  
  @Override
  public synchronized GraphBuilder expandRefs(ViewBuilder builder, Node node) {
    // The builder must be a GraphBuilder whose config is a GraphSession. Each expand or mark call
    // returns a new builder rather than changing the one passed in.
    GraphSession config = (GraphSession)((GraphBuilder)builder).getViewConfig();
    GraphSession.GraphOperation op = config.refsOperation(node);
    return new GraphBuilderImpl(this, op);
  }
  
  @Override
  public synchronized GraphBuilder expandRfrs(ViewBuilder builder, Node node) {
    GraphSession config = (GraphSession)((GraphBuilder)builder).getViewConfig();
    GraphSession.GraphOperation op = config.rfrsOperation(node);
    return new GraphBuilderImpl(this, op);
  }
  
  @Override
  public synchronized GraphBuilder mark(ViewBuilder builder,
      Node node, boolean followRefs, Node.Mark mark) {
    GraphSession config = (GraphSession)((GraphBuilder)builder).getViewConfig();
    GraphSession.GraphOperation op = config.markOperation(node, followRefs, mark);
    return new GraphBuilderImpl(this, op);
  }
  
  /**
   * Prefers the category in cats named by the configuration-name log property. Failing that, when
   * both properties are present, it builds a standalone frozen filter category from the matcher
   * property. In every other case, including a CategoryException, it returns null.
   */
  private static Category getUserCode(ExecutionLog log,
      Categories cats) {
    String configName = log.getProperty(CONFIG_NAME);
    if (configName != null) {
      Category cat = cats.getCategory(configName);
      if (cat != null) return cat;
    }
    String catMatcher = log.getProperty(CATEGORY_MATCHER);
    if (configName != null && catMatcher != null) {
      Categories temp = new Categories();
      try {
        Category cat = temp.getRoot().addFilterCategory(
            configName, new ClassMethodMatcher(catMatcher).getElements());
        temp.freeze();
        return cat;        
      } catch (CategoryException e) {
        return null;
      }
    }
    return null;
  }
  
  @Override
  public synchronized LeakDoctorConfig getLeakDoctorConfig(DataObject instance) {
    return getLeakDoctorConfig(instance, getDefaultCategories());
  }

  @Override
  public synchronized LeakDoctorConfig getLeakDoctorConfig(DataObject instance,
      Categories cats) {
    final InstanceAccess ia;
    final ExecutionLog log;
    try {
      // Both lookups share one handler, and either failure is rethrown unchecked.
      ia = getInstanceAccess();
      log = getExecutionLog();
    } catch (MDSnapshotSessionException e) {
      // TODO This should be handled more gracefully -- this doesn't even really make sense as an error
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    // Only the first resolved instance is used. When assertions are disabled, an empty result
    // fails on the array access instead.
    long[] instances = getInstances(ia, new DataObject[] { instance });
    assert instances.length > 0;
    return new LDConfig(ia, getUserCode(log, cats), instances[0]);
  }
  
  @Override
  public synchronized LeakDoctorSession getLeakDoctor(LeakDoctorConfig config) {
    // The config must be an LDConfig from getLeakDoctorConfig.
    return ((LDConfig)config).init();
  }
  
  @Override
  public synchronized LeakDoctorSession restoreEdge(LeakDoctorSession session, ReferrerNode node) {
    // The session must be an LDConfig.LDTask. The edit is applied through its config, which
    // produces the returned session.
    return ((LDConfig.LDTask)session).getConfig().restore(node);
  }
  
  @Override
  public synchronized LeakDoctorSession removeEdge(LeakDoctorSession session, ReferrerNode node) {
    return ((LDConfig.LDTask)session).getConfig().remove(node);
  }
  
  @Override
  public synchronized LeakDoctorSession nextInterestingPath(LeakDoctorSession session, ReferrerNode node) {
    return ((LDConfig.LDTask)session).getConfig().nextInteresting(node);
  }
  
  @Override
  public synchronized CallStructConfig getCallStructConfig(DataObject row,
      CallStructConfig.Direction direction, Categories cats, int criteria) {
    return getCallStructConfig(new DataObject[] { row }, direction, cats, criteria);
  }
  
  @Override
  public synchronized CallStructConfig getCallStructConfig(DataObject[] rows,
      CallStructConfig.Direction direction, Categories cats, int criteria) {
    final InstanceAccess ia = getInstanceAccess();
    // Call structure needs trace data, so a snapshot without it fails immediately with an
    // unchecked exception.
    if (!ia.traces().hasTraces()) {
      final MDSnapshotSessionException e = new MDSnapshotSessionException(40,
          "Snapshot does not contain trace data.", new Object[  ]{ }, null); //$NON-NLS-1$
      throw new RuntimeException(e);
    }

    final ClassMethodMatcher matcher = new ClassMethodMatcher();
    // Only IVDataObject rows add patterns to the matcher; other row types reach the trace factory
    // only through getInstances.
    for(DataObject row : rows) {
      if (row instanceof IVDataObject) {
        IVDataObject ivdo = (IVDataObject)row;
        matcher.addElements(ivdo.getMatcher().getElements());
      }    
    }

    final TraceTreeNodeFactory ttnf;
    // Criteria 1 and 2 trip the assertion when assertions are enabled and otherwise fall through
    // into default, which resolves instances from the rows. Default ends with a break, so it never
    // runs on into the garbage case for 5 and 6.
    switch(criteria) {
    case 1:
    case 2:
      assert false : "Heap not allowed - falls through to use case"; //$NON-NLS-1$
    default:
      ttnf = new TraceTreeNodeFactory(ia, getInstances(ia, rows), direction);
      break;
    case 5:
    case 6:
      // Criteria 5 and 6 use garbage records of the matched classes instead of instances.
      ttnf = new TraceTreeNodeFactory(ia, getGMData(ia, matcher), direction);
      break;
    }
    return new TraceSession(ttnf, new TraceGraphFactory(), matcher, cats);
  }
  
  @Override
  public synchronized CallStructBuilder initialCallStruct(CallStructConfig config) {
    return new TraceBuilderImpl(this, ((TraceSession)config).initOperation());
  }

  @Override
  public synchronized CallStructBuilder explode(CallStructBuilder builder, DataObject node) {
    // The builder must be a TraceBuilderImpl whose config is a TraceSession. Each call returns a
    // new builder for the resulting operation.
    TraceSession config = (TraceSession)((TraceBuilderImpl)builder).getViewConfig();
    return new TraceBuilderImpl(this, config.explodeOperation(node));
  }

  @Override
  public synchronized CallStructBuilder isolate(CallStructBuilder builder, DataObject node) {
    TraceSession config = (TraceSession)((TraceBuilderImpl)builder).getViewConfig();
    return new TraceBuilderImpl(this, config.isolateOperation(node));
  }
  
  @Override
  public synchronized CallStructBuilder prune(CallStructBuilder builder, DataObject node) {
    TraceSession config = (TraceSession)((TraceBuilderImpl)builder).getViewConfig();
    return new TraceBuilderImpl(this, config.pruneOperation(node));
  }
}
