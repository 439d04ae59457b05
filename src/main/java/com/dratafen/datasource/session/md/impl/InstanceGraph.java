/*
 * Builds a graph of heap instances and the references between them, reading everything through an
 * InstanceAccess. There are two ways to use it. The first is process(), which turns the fixed
 * starting set into rows of InstanceNode that copy each instance's attributes eagerly and build
 * their edges only on demand. The second is asNodeBuilder(), which returns a builder that caches
 * one SessionNode per instance ID and one SessionEdge per ordered pair. That builder grows the
 * visible graph on request and uses node marks to decide what shows. Attribute and edge reads
 * through the accessors are wrapped in mIA.getSessionLock().
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.HeapEdge;
import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.EdgeType;
import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.GraphConfig;
import com.dratafen.datasource.session.md.graph.GraphViewData;
import com.dratafen.datasource.session.md.graph.Instance;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.session.md.trace.TraceElement;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.util.AbstractTask;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.Task;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

class InstanceGraph extends AbstractTask implements GraphBuilder
{
    /**
     * Source of records, class names, edge names and the reference graph, and the owner of the
     * session lock that guards reads from it.
     */
    private final InstanceAccess mIA;

    /**
     * Instance IDs that process() turns into rows, one InstanceNode per entry and in the same
     * order.
     */
    private long[] mStartingSet;
    /**
     * Result of the last completed process(). It is null before any run, after dispose(), or after
     * a cancelled run.
     */
    private Data mData;

    InstanceGraph(final InstanceAccess ia, long[] startingSet)
    {
        this(ia, startingSet, false);
    }

    /**
     * When process is true, the whole graph is built on the calling thread before the constructor
     * returns.
     */
    InstanceGraph(final InstanceAccess ia, long[] startingSet, boolean process)
    {
        super(true);

        mIA = ia;
        mStartingSet = startingSet;

        if (process) process();
    }

    public GraphSession.NodeBuilder asNodeBuilder(GraphSession session)
    {
        return new InstanceNodeBuilder(session);
    }

    /**
     * Holds this object's monitor and then the session lock, in that order. The work is sized as
     * one update per starting instance, so a set of 5 IDs gives max 5 and 5 expected updates, and
     * the Data constructor ticks once per node it builds.
     */
    @Override
    public synchronized void process()
    {
        try
        {
            synchronized (mIA.getSessionLock())
            {
                reset();
                setMax(mStartingSet.length);
                setExpectedUpdates(mStartingSet.length);

                mData = new Data(mStartingSet, this);

                finishExpectedUpdates();
            }

            // Reached only when Data was built without a TaskCancelled escaping, so a cancelled
            // run never marks the task complete.
            setComplete();
        } catch (TaskCancelled e)
        {
            // Clearing here means a cancelled run leaves getData() returning null rather than a
            // partly built result.
            mData = null;
        }
    }

    @Override
    public synchronized ViewData getData()     {return mData;}

    @Override
    public synchronized void dispose()
    {
        // Resets the task state as well as dropping the data, so a later process() starts from
        // zero progress.
        reset(); mData = null;
    }

    @Override
    public GraphConfig getViewConfig()
    {
        // An empty anonymous subclass, so every configuration value is the GraphConfig default.
        return new GraphConfig() {};
    }

    /**
     * Keeps its node and edge caches across init() calls, so marks and wiring from earlier views
     * survive and are hidden again rather than rebuilt. Node objects it hands out must be passed
     * back to mark(), which casts them to SessionNode.
     */
    private class InstanceNodeBuilder implements GraphSession.NodeBuilder
    {
        private final GraphSession mSession;
        private final TLongObjectHashMap<SessionNode> mNodes;
        /**
         * Used as a canonicalising set: each key maps to itself, so lookups return the single
         * stored instance for an equal edge.
         */
        private final HashMap<SessionEdge, SessionEdge> mEdges;

        InstanceNodeBuilder(GraphSession session)
        {
            mSession = session;
            mNodes = new TLongObjectHashMap<SessionNode>(Hashing.longHashingStrategy());
            mEdges = new HashMap<SessionEdge, SessionEdge>();
        }

        /**
         * Returns the one shared edge for a from/to pair. For example, resolving A (which
         * references B) and later resolving B (whose referrer is A) both ask for A→B, and the
         * second call gets the object stored by the first. Because of this, the HashSet adds in
         * the nodes do not grow.
         */
        private SessionEdge getEdge(SessionNode from, SessionNode to)
        {
            SessionEdge edge = new SessionEdge(from, to);
            SessionEdge found = mEdges.get(edge);
            if (found == null)
            {
                found = edge;
                mEdges.put(found, found);
            }

            return found;
        }

        /**
         * New nodes start Hidden (see the SessionNode constructor), so creating a neighbour does
         * not make it visible.
         */
        private SessionNode getNode(long instance)
        {
            SessionNode node = mNodes.get(instance);
            if (node == null)
            {
                node = new SessionNode(instance);
                mNodes.put(instance, node);
            }

            return node;
        }

        /**
         * Wires every direct reference and referrer of the instance into both endpoints' edge
         * sets. Neighbours are only created, not resolved, so a neighbour's own adjacency holds
         * only edges to nodes that were resolved themselves.
         */
        private SessionNode resolveNode(long instance)
        {
            SessionNode node = getNode(instance);

            for (long ref : mIA.graph().getRefIDs(instance))
            {
                SessionNode refNode = getNode(ref);
                SessionEdge edge = getEdge(node, refNode);
                node.addRef(edge);
                refNode.addRfr(edge);
            }

            for (long rfr : mIA.graph().getRfrIDs(instance))
            {
                SessionNode rfrNode = getNode(rfr);
                SessionEdge edge = getEdge(rfrNode, node);
                rfrNode.addRef(edge);
                node.addRfr(edge);
            }

            return node;
        }

        /**
         * Order matters: the session is reset and all cached nodes are hidden first, so only the
         * new starting instances and their direct neighbours end up visible.
         */
        @Override
        public void init(long[] instances, TaskUpdate task)
        {
            mSession.reset();

            // hide every node known from earlier views before showing the new starting set
            {
                TLongObjectIterator<SessionNode> iter = mNodes.iterator();
                while (iter.hasNext())
                {
                    iter.advance();
                    iter.value().setMark(Node.Mark.Hidden);
                }
            }

            for (long instance : instances)
            {
                SessionNode node = resolveNode(instance);
                // Starting instances are Interesting even if an earlier view had marked them
                // otherwise.
                node.setMark(Node.Mark.Interesting);
                mSession.addNode(node);
                references(node, task);
                referrers(node, task);
            }
        }

        /**
         * Makes every direct reference visible. Only Hidden nodes are lowered to Uninteresting, so
         * a node already marked Interesting keeps its mark.
         */
        @Override
        public void references(Node node, TaskUpdate task)
        {
            for (long ref : mIA.graph().getRefIDs(node.getID()))
            {
                SessionNode refNode = resolveNode(ref);
                if (refNode.getMark() == Node.Mark.Hidden)
                {
                    refNode.setMark(Node.Mark.Uninteresting);
                }

                mSession.addNode(refNode);
            }
        }

        @Override
        public void referrers(Node node, TaskUpdate task)
        {
            for (long rfr : mIA.graph().getRfrIDs(node.getID()))
            {
                SessionNode rfrNode = resolveNode(rfr);
                if (rfrNode.getMark() == Node.Mark.Hidden)
                {
                    rfrNode.setMark(Node.Mark.Uninteresting);
                }

                // Resolves the node a second time. Since getEdge returns the cached edge and the
                // edge sets are HashSets, the repeated wiring adds nothing new.
                mSession.addNode(resolveNode(rfr));
            }
        }

        /**
         * Depth-first walk using a stack. The found set stops cycles from pushing a node twice. A
         * node that is already Hidden, including the start node, is neither marked nor expanded,
         * so hidden nodes cut off the walk. With followRefs false, only the start node is
         * considered.
         */
        @Override
        public void mark(Node from, boolean followRefs, Node.Mark mark, TaskUpdate task)
        {
            Stack<SessionNode> toMark = new Stack<SessionNode>();
            HashSet<SessionNode> found = new HashSet<SessionNode>();

            found.add((SessionNode) from);
            toMark.add((SessionNode)from);

            while (toMark.size() > 0)
            {
                SessionNode node = toMark.pop();
                if (node.getMark() == Node.Mark.Hidden) continue;

                if (followRefs)
                {
                    for (Edge edge : node.mRefs)
                    {
                        SessionNode ref = (SessionNode) edge.to();
                        if (found.add(ref)) toMark.push(ref);
                    }
                }

                // Removal happens before the mark changes, while the node still carries its
                // visible mark.
                if (mark == Node.Mark.Hidden) mSession.removeNode(node);
                node.setMark(mark);
            }
        }
    }

    /**
     * Shared instance behaviour. Each attribute getter reads the current value from mIA under the
     * session lock, while subclasses decide how edges and marks are provided.
     */
    abstract class InstanceBase implements Instance
    {
        protected final long mID;
        /**
         * Created on the first getSizeTask() call. Until then, and until it completes, the
         * keep-alive and cumulative getters report -1.
         */
        private SizeTaskImpl mSizes;

        protected InstanceBase(long id) {mID = id;}

        public final long getID()
        {
            return mID;
        }

        @Override
        public String getName()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.getRecordName(mID);
            }
        }

        @Override
        public String getClassName()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.classes().getName(mIA.records().getRecordClassID(mID));
            }
        }

        @Override
        public long getAllocTime()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.records().getRecordAllocationTime(mID);
            }
        }

        @Override
        public TraceElement[] getAllocTrace()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.records().getRecordTrace(mID);
            }
        }

        @Override
        public int getRefCount()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.graph().getRefCount(mID);
            }
        }

        @Override
        public int getRfrCount()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.graph().getRfrCount(mID);
            }
        }

        /**
         * EdgeDetail does not override equals, so the set keeps one entry per heap edge even when
         * two edges have the same name.
         */
        private Set<Edge.Detail> edgeDetails(HeapEdge[] edges)
        {
            Set<Edge.Detail> details = new HashSet<Edge.Detail>();
            for (HeapEdge edge : edges)
            {
                details.add(new EdgeDetail(edge, mIA.getEdgeName(edge)));
            }

            return details;
        }

        @Override
        public final Set<Edge.Detail> getRefTypes()
        {
            synchronized (mIA.getSessionLock())
            {
                return edgeDetails(mIA.graph().getRefs(mID));
            }
        }

        @Override
        public final Set<Edge.Detail> getRfrTypes()
        {
            synchronized (mIA.getSessionLock())
            {
                return edgeDetails(mIA.graph().getRfrs(mID));
            }
        }

        @Override
        public long getSize()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.records().getRecordSize(mID);
            }
        }

        @Override
        public boolean inUseCase()
        {
            synchronized (mIA.getSessionLock())
            {
                return mIA.records().inUseCase(mID);
            }
        }

        /**
         * A node here is a single instance, so it counts as one and sits at depth zero.
         */
        @Override
        public final long getCount()
        {
            return 1;
        }

        @Override
        public final int getDepth()
        {
            return 0;
        }

        /**
         * Orders by instance ID, so 3 sorts before 7. Throws ClassCastException if the argument is
         * not an InstanceBase.
         */
        @Override
        public final int compareTo(Object o)
        {
            InstanceBase other = (InstanceBase)o;
            if (mID < other.mID) return -1;
            else if (mID > other.mID) return 1;
            else return 0;
        }

        @Override
        public abstract Edge[] getRefs();
        @Override
        public abstract Edge[] getRfrs();

        @Override
        public abstract boolean hasMoreRefs();
        @Override
        public abstract boolean hasMoreRfrs();

        @Override
        public abstract Node.Mark getMark();

        /**
         * The size task covers only this one ID. It is created lazily and not started here, so the
         * caller decides when to run it.
         */
        @Override
        public Task getSizeTask()
        {
            if (mSizes == null)
            {
                mSizes = new SizeTaskImpl(new long[]{mID}, mIA);
            }

            return mSizes;
        }

        /**
         * Returns -1 as a "not yet known" sentinel whenever the size task is absent or unfinished,
         * and the same applies to the three getters below.
         */
        @Override
        public long getKeepAliveCount() { return mSizes != null && mSizes.complete() ? mSizes.getKeepAliveCount() : -1L; }

        @Override
        public long getKeepAliveSize()  { return mSizes != null && mSizes.complete() ? mSizes.getKeepAliveSize() : -1L; }

        @Override
        public long getCumulativeCount(){ return mSizes != null && mSizes.complete() ? mSizes.getCumulativeCount() : -1L; }

        @Override
        public long getCumulativeSize() { return mSizes != null && mSizes.complete() ? mSizes.getCumulativeSize() : -1L; }

    }

    /**
     * Node used by the builder. Its edges are the cached SessionEdges that resolveNode wired in,
     * and its visibility is held in a mutable mark.
     */
    private class SessionNode extends InstanceBase
    {
        private Collection<SessionEdge> mRefs = new HashSet<SessionEdge>();
        private Collection<SessionEdge> mRfrs = new HashSet<SessionEdge>();
        private Node.Mark mMark;

        private SessionNode(long id)
        {
            super(id);
            // Every node starts Hidden, and references(), referrers() and init() promote it to
            // visible.
            mMark = Node.Mark.Hidden;
        }

        void setMark(Node.Mark mark) { mMark = mark; }

        @Override
        public Node.Mark getMark() { return mMark; }

        void addRef(SessionEdge ref) { mRefs.add(ref); }
        void addRfr(SessionEdge rfr) { mRfrs.add(rfr); }

        /**
         * True when at least one referenced node is still Hidden, meaning there is something left
         * to expand in that direction.
         */
        @Override
        public boolean hasMoreRefs()
        {
            for (Edge edge : mRefs)
                if (edge.to().getMark() == Node.Mark.Hidden) return true;
            return false;
        }

        /**
         * Returns only edges whose target is visible. With refs to B (Uninteresting) and C
         * (Hidden), only the edge to B is returned.
         */
        @Override
        public Edge[] getRefs()
        {
            Collection<Edge> edges = new ArrayList<Edge>(mRefs.size());
            for (Edge edge : mRefs)
            {
                if (edge.to().getMark() != Node.Mark.Hidden) edges.add(edge);
            }

            return edges.toArray(new Edge[edges.size()]);
        }

        /**
         * Same test as hasMoreRefs, but applied to the source end of incoming edges.
         */
        @Override
        public boolean hasMoreRfrs()
        {
            for (Edge edge : mRfrs)
                if (edge.from().getMark() == Node.Mark.Hidden) return true;
            return false;
        }

        @Override
        public Edge[] getRfrs()
        {
            Collection<Edge> edges = new ArrayList<Edge>(mRfrs.size());
            for (Edge edge : mRfrs)
            {
                if (edge.from().getMark() != Node.Mark.Hidden) edges.add(edge);
            }

            return edges.toArray(new Edge[edges.size()]);
        }

        /**
         * Equality and hash depend only on the ID, so they agree with the one-node-per-ID cache in
         * the builder.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o instanceof SessionNode) return ((SessionNode)o).mID == mID;
            else return false;
        }

        @Override
        public int hashCode()
        {
            return Hashing.oneAtATime(mID);
        }
    }

    /**
     * Edge between builder nodes. It stores no heap data and works out its details from the graph
     * each time they are requested.
     */
    private class SessionEdge implements Edge
    {
        private final SessionNode mFrom;
        private final SessionNode mTo;

        private SessionEdge(SessionNode from, SessionNode to)
        {
            if (from == null || to == null)
                throw new IllegalArgumentException();

            mFrom = from;
            mTo = to;
        }

        @Override public Node from() { return mFrom; }
        @Override public Node to() {return mTo;}

        /**
         * Joins detail names with a space after each one, so details "a" and "b" give "a b " with
         * a trailing space.
         */
        @Override
        public String getDescription()
        {
            Edge.Detail[] details = getDetails();
            StringBuffer buffer = new StringBuffer();
            for (Edge.Detail detail : details)
            {
                buffer.append(detail.getDescription());
                buffer.append(" ");
            }

            return buffer.toString();
        }

        /**
         * Rescans all references of the source node and keeps those whose target is this edge's
         * target. Two fields pointing at the same object therefore give two details for one edge.
         */
        @Override
        public Edge.Detail[] getDetails()
        {
            Collection<Edge.Detail> details = new ArrayList<Edge.Detail>();

            synchronized (mIA.getSessionLock())
            {
                for (HeapEdge edge : mIA.graph().getRefs(mFrom.mID))
                {
                    if (edge.to() == mTo.mID)
                    {
                        details.add(new EdgeDetail(edge, mIA.getEdgeName(edge)));
                    }
                }
            }

            return details.toArray(new Edge.Detail[details.size()]);
        }

        /**
         * Compares endpoints by identity, which matches equal IDs only because one builder creates
         * a single SessionNode per ID.
         */
        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof SessionEdge)) return false;
            SessionEdge e = (SessionEdge)o;
            return (e.mFrom == mFrom && e.mTo == mTo);
        }

        @Override
        public int hashCode()
        {
            // Mixes the hash of the source ID with the raw target ID, so A→B and B→A usually hash
            // differently.
            return Hashing.oneAtATime(Hashing.oneAtATime(mFrom.mID) ^ (mTo.mID));
        }
    }

    /**
     * Read-only snapshot of an instance. All attributes are copied at construction, each through
     * the locking base getters. Edges are built once on first request and then cached.
     */
    class InstanceNode extends InstanceBase
    {
        private final String mName;
        private final String mClassName;
        private final long mAllocTime;
        private final TraceElement[] mAllocTrace;
        private final int mRefCount;
        private final int mRfrCount;
        private final long mSize;
        private final boolean mUseCase;
        private Edge[] mRefs;
        private Edge[] mRfrs = null;

        private InstanceNode(long id)
        {
            super(id);
            mName = super.getName();
            mClassName = super.getClassName();
            mAllocTime = super.getAllocTime();
            mAllocTrace = super.getAllocTrace();
            mRefCount = super.getRefCount();
            mRfrCount = super.getRfrCount();
            mSize = super.getSize();
            mUseCase = super.inUseCase();

            // null means "not yet built" for both edge arrays, and is checked by getRefs() and
            // getRfrs().
            mRefs = null;
        }

        public String getName()
        {
            return mName;
        }

        public String getClassName()
        {
            return mClassName;
        }

        public long getAllocTime()
        {
            return mAllocTime;
        }

        public TraceElement[] getAllocTrace()
        {
            return mAllocTrace;
        }

        public int getRefCount()
        {
            return mRefCount;
        }

        public int getRfrCount()
        {
            return mRfrCount;
        }

        public long getSize()
        {
            return mSize;
        }

        public boolean inUseCase()
        {
            return mUseCase;
        }

        /**
         * Every edge is returned at once by getRefs()/getRfrs(), so nothing is ever left to
         * expand.
         */
        public boolean hasMoreRefs() {return false;}
        public boolean hasMoreRfrs() {return false;}

        @Override
        public Node.Mark getMark() {return Node.Mark.Apathetic;}

        /**
         * Synchronised on the node so two callers cannot both build the array. Each endpoint
         * becomes a new InstanceNode, which snapshots that neighbour's attributes now. Its
         * session-lock reads nest inside the lock already held here, which Java monitors allow
         * because they are reentrant.
         */
        @Override
        public synchronized Edge[] getRefs()
        {
            if (mRefs == null)
            {
                // Sized from the reference count snapshotted at construction, not from a fresh
                // read.
                ArrayList<Edge> refs = new ArrayList<Edge>(mRefCount);

                synchronized (mIA.getSessionLock())
                {
                    for (HeapEdge edge : mIA.graph().getRefs(mID))
                    {
                        String name = mIA.getEdgeName(edge);
                        EdgeDetail detail = new EdgeDetail(edge, name);

                        InstanceNode from = new InstanceNode(edge.from());
                        InstanceNode to = new InstanceNode(edge.to());
                        refs.add(new InstanceEdge(from, to, detail));
                    }
                }

                mRefs = refs.toArray(new Edge[refs.size()]);
            }

            return mRefs;
        }

        /**
         * Mirrors getRefs() for incoming edges, with the same caching, locking and neighbour
         * snapshotting.
         */
        @Override
        public synchronized Edge[] getRfrs()
        {
            if (mRfrs == null)
            {
                ArrayList<Edge> rfrs = new ArrayList<Edge>(mRfrCount);

                synchronized (mIA.getSessionLock())
                {
                    for (HeapEdge edge : mIA.graph().getRfrs(mID))
                    {
                        String name = mIA.getEdgeName(edge);
                        EdgeDetail detail = new EdgeDetail(edge, name);

                        InstanceNode from = new InstanceNode(edge.from());
                        InstanceNode to = new InstanceNode(edge.to());
                        rfrs.add(new InstanceEdge(from, to, detail));
                    }
                }

                mRfrs = rfrs.toArray(new Edge[rfrs.size()]);
            }

            return mRfrs;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof InstanceNode) return ((InstanceNode)o).mID == mID;
            else return false;
        }

        @Override
        public int hashCode()
        {
            return Hashing.oneAtATime(mID);
        }
    }

    /**
     * Edge between snapshot nodes that carries exactly one detail, because each one wraps a single
     * heap edge.
     */
    private class InstanceEdge implements Edge
    {
        private final Node mFrom;
        private final Node mTo;
        private final Edge.Detail[] mDetails;

        private InstanceEdge(InstanceNode from, InstanceNode to, EdgeDetail detail)
        {
            mFrom = from;
            mTo = to;
            mDetails = new Edge.Detail[]{detail};
        }

        @Override
        public Node from() {return mFrom;}

        @Override
        public Node to() {return mTo;}

        @Override
        public String getDescription()
        {
            return mDetails[0].getDescription();
        }

        @Override
        public Edge.Detail[] getDetails()
        {
            return mDetails;
        }
    }

    /**
     * Rows for the process() result, in the same order as the starting IDs.
     */
    private class Data implements GraphViewData
    {
        private InstanceNode[] mNodes;

        private Data(long[] instances, TaskUpdate task)
        {
            mNodes = new InstanceNode[instances.length];

            for (int i = 0; i < mNodes.length; i++)
            {
                mNodes[i] = new InstanceNode(instances[i]);
                // One progress tick per node, which matches the update count process() sets up
                // front.
                task.update();
            }
        }

        public DataObject[] getRows()
        {
            return mNodes;
        }

        public String getShortDescription()
        {
            return "Instance Graph";
        }

        public String getLongDescription()
        {
            return "Instance Graph";
        }
    }

    /**
     * Pairs a heap edge with its resolved name. The type is derived from the edge kind, and each
     * detail counts as one edge.
     */
    private static final class EdgeDetail implements Edge.Detail
    {
        private final HeapEdge mEdge;
        private final String mName;

        EdgeDetail(HeapEdge edge, String name)
        {
            mEdge = edge;
            mName = name;
        }

        @Override
        public EdgeType getType() { return EdgeType.get(mEdge.getKind()); }

        @Override
        public int getIndex() {return mEdge.getIndex();}

        @Override
        public String getDescription() {return mName;}

        @Override
        public int getCount() {return 1;}
    }
}
