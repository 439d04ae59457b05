/*
 * Runs a memory snapshot session end to end on a real heap dump. A class rule's temporary folder
 * receives a dump of the Held child JVM, HeapDumps imports it, and the first imported name opens
 * one MDSnapshotSession that every test shares and that is closed after the class. The helpers
 * chain views in the order later steps need them: the instance view gives the Link row, and the
 * instance query on that row gives graph nodes told apart by instance and ref counts. Those nodes
 * then seed the graph, leak doctor and size tests. Each helper call reprocesses its builders, so a
 * test gets fresh rows rather than another test's results.
 */
package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.SnapshotSessionFactory;
import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.EdgeType;
import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.GraphConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorData;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.session.md.graph.ReferrerNode;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The memory session as Cmd -s uses it, on a child JVM's dump holding a list in a static field. */
public class MDSessionTest {

    /** Child JVM: sHead -> Link(data long[3]) -> ... -> Link(data long[0]); nothing else holds them. */
    public static class Held {
        /**
         * Each Link holds its successor through next, so every link is reachable only through the
         * static head.
         */
        static class Link { Link next; long[] data; }
        static Link sHead;
        public static void main(String[] args) {
            // Prepending makes the last link created (data long[3]) the head and the first
            // (long[0]) the tail, four links in all.
            for (int i = 0; i < 4; i++) { Link l = new Link(); l.next = sHead; l.data = new long[i]; sHead = l; }
        }
    }

    /**
     * Class.getName gives the binary name with $ separators, which is the form view rows and graph
     * nodes are matched against.
     */
    private static final String LINK = Held.Link.class.getName();

    /**
     * A class rule, so the folder lasts as long as the static session that reads the dump and the
     * imported files inside it.
     */
    @ClassRule public static TemporaryFolder sTmp = new TemporaryFolder();
    private static MDSnapshotSession sSession;

    @BeforeClass public static void open() throws Exception {
        File hprof = new File(sTmp.getRoot(), "held.hprof");
        HeapDumps.dump(Held.class, hprof);
        List<String> names = HeapDumps.importDump(hprof, sTmp.getRoot());
        // Only the first imported name is opened; the factory's result is cast, which throws if
        // the import yields another session kind.
        sSession = (MDSnapshotSession) SnapshotSessionFactory.getSnapshotSession(names.get(0), null);
    }

    @AfterClass public static void close() throws Exception {
        sSession.close();
    }

    /**
     * Processes the builder before reading its data, so the rows reflect the built view.
     */
    private static DataObject[] run(ViewBuilder b) throws Exception {
        b.process();
        return b.getData().getRows();
    }

    /** The instance view: heap count criteria, default categories. */
    private static InstanceViewData view() throws Exception {
        ViewBuilder b = sSession.getInstanceViewBuilder(sSession.getInstanceViewConfig(sSession.getDefaultMatcher()));
        b.process();
        return (InstanceViewData) b.getData();
    }

    /** The instance view row of the Link class (Cmd's iv). */
    private static InstanceViewDataObject linkRow() throws Exception {
        for (DataObject o : view().getRows()) {
            if (o.getName().equals(LINK)) return (InstanceViewDataObject) o;
        }
        throw new AssertionError("no row " + LINK);
    }

    /** Instance query shapes of the Link class (Cmd's iq on the iv row): head, 2 middle links, tail. */
    private static Node shape(int count, int refCount) throws Exception {
        // The four links fall into three shapes: count 1 with refCount 2 is the head, count 2 the
        // middle links, and count 1 with refCount 1 the tail, whose next is null and only data is
        // referenced.
        for (DataObject o : run(sSession.getInstanceQueryViewBuilder(sSession.getInstanceQueryViewConfig(linkRow())))) {
            Node n = (Node) o;
            if (n.getCount() == count && n.getRefCount() == refCount) return n;
        }
        throw new AssertionError("no shape " + count + "/" + refCount);
    }

    private static Node link(DataObject[] rows, int refCount) {
        for (DataObject o : rows) {
            // Graph rows name an instance by its class name followed by a space, so the prefix
            // test skips the long[] rows; refCount then picks a link, for example 2 for the tail's
            // referrer, which holds both next and data.
            if (o.getName().startsWith(LINK + " ") && ((Node) o).getRefCount() == refCount) return (Node) o;
        }
        throw new AssertionError("no link with refs " + refCount);
    }

    @Test public void instanceViewCountsPerClass() throws Exception {
        InstanceViewDataObject row = linkRow();
        assertEquals(4, row.getHeapCount());
        // Four links at 16 bytes each give 4 * 16 = 64 heap bytes; the snapshot reports no live
        // instances for the class.
        assertEquals(4 * 16, row.getHeapBytes());
        assertEquals(0, row.getLiveCount());
        assertTrue(view().getShortDescription(), view().getShortDescription().endsWith(" heap instances: Java/java.*,Other"));
    }

    @Test public void instanceQueryOnClass() throws Exception {
        DataObject[] shapes = run(sSession.getInstanceQueryViewBuilder(sSession.getInstanceQueryViewConfig(linkRow())));
        long count = 0;
        for (DataObject o : shapes) count += ((InstanceQueryViewDataObject) o).getCount();
        // Three shapes whose counts add up to 4: 1 head + 2 middle + 1 tail.
        assertEquals(3, shapes.length);
        assertEquals(4, count);
        // on a graph node the query finds the node's own instances
        DataObject[] tail = run(sSession.getInstanceQueryViewBuilder(sSession.getInstanceQueryViewConfig(shape(1, 1))));
        assertEquals(1, tail.length);
        assertEquals(1, ((Node) tail[0]).getCount());
    }

    @Test public void instanceGraphRefsAndRfrs() throws Exception {
        GraphConfig cfg = sSession.getInstanceGraphConfig(shape(1, 1));
        GraphBuilder g = sSession.initialGraph(cfg);
        DataObject[] rows = run(g);
        assertEquals(3, rows.length);  // the tail, its data and its referrer
        Node rfr = link(rows, 2);
        // The referrer's refs are the tail, already shown, and its own data array, so one row is
        // added; expanding its rfrs then adds the link above it, giving 5.
        g = sSession.expandRefs(g, rfr);
        assertEquals(4, run(g).length);
        g = sSession.expandRfrs(g, rfr);
        assertEquals(5, run(g).length);
        List<String> names = new ArrayList<String>();
        for (Edge e : rfr.getRefs()) names.add(e.getDescription().trim());
        // Refs are described by field name, while a referrer edge's first detail carries the edge
        // type, FIELD here, so the upstream link reads as "FIELD next".
        for (Edge e : rfr.getRfrs()) names.add(e.getDetails()[0].getType() + " " + e.getDescription().trim());
        assertTrue(names.toString(), names.contains("next") && names.contains("data") && names.contains("FIELD next"));

        assertEquals(3, run(sSession.initialGraph(cfg)).length);  // the same config, opened again after expanding
    }

    @Test public void leakDoctorPathRemoveRestore() throws Exception {
        LeakDoctorSession ld = sSession.getLeakDoctor(sSession.getLeakDoctorConfig(shape(1, 1)));
        ld.process();
        LeakDoctorData data = (LeakDoctorData) ld.getData();
        assertTrue(data.isPinned());
        // Each leak doctor step returns a new session that has to be processed before its data is
        // read.
        ld = sSession.nextInterestingPath(ld, data.getRows()[0]);
        ld.process();
        data = (LeakDoctorData) ld.getData();
        ReferrerNode[] path = data.getSuggestedFocusPath();
        assertEquals(5, path.length);  // tail <- 3 links <- class Held
        // Entries 1 to 3 are the links above the tail, each holding the one below through next;
        // entry 4 is the class Held holding the head through sHead.
        for (int i = 1; i < 4; i++) assertEquals("next", path[i].getReferrerName());
        assertEquals(EdgeType.STATIC_FIELD, path[4].getType());
        assertEquals("sHead", path[4].getReferrerName());
        assertEquals(ReferrerNode.Comment.FROM_CLASS, path[4].getComments()[0]);

        // Removing the first next edge on the path makes isPinned false and lists that edge as
        // removed; restoring it makes isPinned true again and empties the list.
        ld = sSession.removeEdge(ld, path[1]);
        ld.process();
        data = (LeakDoctorData) ld.getData();
        assertFalse(data.isPinned());
        assertEquals(1, data.getRemovedEdges().length);
        ld = sSession.restoreEdge(ld, data.getRemovedEdges()[0]);
        ld.process();
        data = (LeakDoctorData) ld.getData();
        assertTrue(data.isPinned());
        assertEquals(0, data.getRemovedEdges().length);
    }

    @Test public void sizeOfNode() throws Exception {
        Node head = shape(1, 2);
        // The size task is processed before the figures are read. The head reaches all 4 links and
        // their 4 arrays, 8 objects, and since nothing else holds them, keep-alive equals
        // cumulative.
        head.getSizeTask().process();
        assertEquals(8, head.getCumulativeCount());  // 4 links and their 4 arrays
        assertEquals(8, head.getKeepAliveCount());
        assertEquals(head.getCumulativeSize(), head.getKeepAliveSize());
    }
}
