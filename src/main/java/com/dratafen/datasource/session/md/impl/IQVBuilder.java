/*
 * Builds an instance query view by filtering a working set of heap instances through an optional
 * query expression and grouping the kept instances into ShapeNode rows keyed by Shape. process
 * runs under both the builder's monitor and the session lock, makes one progress update per kept
 * instance, and stores the resulting IQVData. getData fails until a process call completes without
 * TaskCancelled. InstanceWrapper gives the expression an instance's class name, referrers,
 * references and use-case flag, looking each one up when asked.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.HeapEdge;
import com.dratafen.datasource.session.md.InstanceQueryViewBuilder;
import com.dratafen.datasource.session.md.InstanceQueryViewConfig;
import com.dratafen.datasource.session.md.query.InstanceQueryExpr;
import com.dratafen.datasource.session.md.query.QueryableInstance;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.TaskUpdate;

import java.util.HashMap;
import java.util.Iterator;

class IQVBuilder extends AbstractTask implements InstanceQueryViewBuilder {

    private final IQVConfig mConfig;
    private final InstanceAccess mIA;
    /**
     * Lock shared through InstanceAccess; process holds it while reading classes, records and the
     * graph.
     */
    private final Object mSessionLock;
    private final ClassInspector mClasses;
    private final RecordInspector mRecords;
    private final GraphInspector mGraph;
    private ViewData mViewData;

    IQVBuilder(final IQVConfig config, final InstanceAccess ia) {
        super(true);
        mIA = ia;
        mSessionLock = ia.getSessionLock();
        mConfig = config;
        mClasses = ia.classes();
        mRecords = ia.records();
        mGraph = ia.graph();
    }

    public InstanceQueryViewConfig getViewConfig() {
        return mConfig;
    }

    public synchronized ViewData getData() {
        if (mViewData == null) {
            throw new IllegalStateException("Task must be processed.");
        }
        return mViewData;
    }

    /**
     * Process the task.
     */
    public synchronized void process() throws Exception {
        try {
            synchronized (mSessionLock) {
                reset();
                final long[] workingSet = mConfig.getWorkingSet();
                // Both the progress maximum and the expected updates equal the working-set size,
                // even though filtered-out instances never call update.
                self().setMax(workingSet.length);
                self().setExpectedUpdates(workingSet.length);
                mViewData = new Worker(workingSet).getData();
                finishExpectedUpdates();
            }
            setComplete();
        } catch (TaskCancelled t) {
            mViewData = null;
        }
    }

    /**
     * Drops any built result, so getData throws until process runs again.
     */
    public synchronized void dispose() {
        reset();
        mViewData = null;
    }

    private TaskUpdate self() {
        return this;
    }


    /**
     * Does all its filtering and grouping in the constructor; getData only packages the map.
     */
    private class Worker {

        private final HashMap<Shape, ShapeNode> mShapeMap;

        Worker(final long[] instances) {
            mShapeMap = new HashMap<Shape, ShapeNode>();
            final InstanceQueryExpr expr = mConfig.getExpression();
            for (long instance : instances) {
                // With no expression, every instance is kept and no class lookup happens.
                if (expr != null) {
                    final long classID = mRecords.getRecordClassID(instance);
                    final String className = mClasses.getClassName(classID);
                    final InstanceWrapper iw = new InstanceWrapper(instance, className);
                    if (!expr.evaluate(iw)) {
                        continue;
                    }
                }
                // Instances with equal Shapes share one ShapeNode: with three instances where two
                // have the same shape, the map ends with two rows, one of which receives two add
                // calls.
                final Shape shape = new Shape(instance, mIA);
                ShapeNode node = mShapeMap.get(shape);
                if (node == null) {
                    node = new ShapeNode(shape);
                    mShapeMap.put(shape, node);
                }
                node.add(instance, mRecords.getRecordSize(instance));
                update();
            }
        }

        IQVData getData() {
            return new IQVData(mConfig, mShapeMap.values().toArray(new ShapeNode[mShapeMap.size()]));
        }

    }

    /**
     * Query view of a single instance; counts and neighbours are fetched from the graph on each
     * call.
     */
    private class InstanceWrapper implements QueryableInstance {

        private final long mID;
        private final String mClassName;

        private InstanceWrapper(final long id, final String className) {
            mID = id;
            mClassName = className;
        }

        public String getClassName() {
            return mClassName;
        }


        public long getRfrCount() {
            return mGraph.getRfrCount(mID);
        }

        /**
         * Each iterator fetches the referrer edges when it is created and wraps each edge's
         * source, with its class name, on next; remove does nothing, and calling next past the end
         * throws ArrayIndexOutOfBoundsException.
         */
        public Iterable<QueryableInstance> getRfrs() {
            return new Iterable<QueryableInstance>() {
                public Iterator<QueryableInstance> iterator() {
                    return new Iterator<QueryableInstance>() {

                        private final HeapEdge[] rfrs = mGraph.getRfrs(mID);
                        private int count = 0;

                        public boolean hasNext() {
                            return count < rfrs.length;
                        }

                        public QueryableInstance next() {
                            final long rfr = rfrs[count++].from();
                            final long classID = mRecords.getRecordClassID(rfr);
                            final String rfrClass = mClasses.getClassName(classID);
                            return new InstanceWrapper(rfr, rfrClass);
                        }

                        public void remove() {
                        }
                    };
                }
            };
        }

        public long getRefCount() {
            return mGraph.getRefCount(mID);
        }

        /**
         * Same pattern as getRfrs, but it follows each edge's target instance.
         */
        public Iterable<QueryableInstance> getRefs() {
            return new Iterable<QueryableInstance>() {
                public Iterator<QueryableInstance> iterator() {
                    return new Iterator<QueryableInstance>() {

                        private final HeapEdge[] mRefs = mGraph.getRefs(mID);
                        private int count = 0;

                        public boolean hasNext() {
                            return count < mRefs.length;
                        }

                        public QueryableInstance next() {
                            final long ref = mRefs[count++].to();
                            final long classID = mRecords.getRecordClassID(ref);
                            final String refClass = mClasses.getClassName(classID);
                            return new InstanceWrapper(ref, refClass);
                        }

                        public void remove() {
                        }
                    };
                }
            };
        }

        public boolean isUseCase() {
            return mRecords.inUseCase(mID);
        }
    }


}
