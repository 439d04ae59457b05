/*
 * Covers two ways instance data reaches the session layer. One is a runtime session fed class
 * names and per-class counts by hand. The other is a snapshot session over a heap dump whose
 * container has allocation trace and garbage monitor sections written into it before it is opened.
 * The first test checks how per-class counts become view rows and totals; the second builds
 * forward and reverse call trees of dead objects from the written traces. The trace and garbage
 * helpers write records with ids four or eight bytes wide, following the container's wide-id
 * product flag.
 */
package com.dratafen.datasource.session.md;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.container.SectionOutputStream;
import com.dratafen.datasource.sections.RecordBasedSection;
import com.dratafen.datasource.sections.md.ClassInfo;
import com.dratafen.datasource.sections.md.SectionFactory;
import com.dratafen.datasource.session.md.trace.TraceGraphNode;
import com.dratafen.datasource.session.md.trace.TraceTreeNode;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.callstruct.CallGraphNode;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructConfig;
import com.dratafen.datasource.session.view.callstruct.CallStructViewData;
import com.dratafen.datasource.util.Categories;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RuntimeAndTraceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Child JVM main: keeps two instances of Made. */
    public static class Maker {
        static class Made { }
        /**
         * The static array keeps both Made instances reachable, so the dump holds exactly two of
         * them.
         */
        static Object[] sKeep = { new Made(), new Made() };
        public static void main(String[] args) { }
    }

    /**
     * Loads the default categories and freezes them; the short descriptions asserted below depend
     * on this default set.
     */
    static Categories defaults() throws Exception {
        Categories c = new Categories();
        c.loadDefaults();
        c.freeze();
        return c;
    }

    @Test
    public void runtimeSessionInstanceView() throws Exception {
        MDRuntimeSession s = MDRuntimeSessionFactory.createSession();
        // The calls go in this order: reset, class names, per-class counts, then
        // finishedClassData, and only after that is the view built.
        s.resetClassData();
        s.addClassInfo(1, "java.lang.String", "String.java");
        s.addClassInfo(2, "com.acme.Order", "Order.java");
        s.addClassInfo(3, "com.acme.Idle", "Idle.java");
        // live use case 4 (64 bytes) of 10 allocated (160), 100 in the heap (1600 bytes)
        s.addClassData(1, 4, 64, 10, 160, 100, 1600);
        // By the argument order noted above, Order has no live instances, 3 allocated (72 bytes)
        // and 5 in the heap (120 bytes), so all 3 allocated count as dead.
        s.addClassData(2, 0, 0, 3, 72, 5, 120);
        s.addClassData(3, 0, 0, 0, 0, 0, 0);      // nothing: left out of the view
        s.addClassData(9, 0, 0, 0, 0, 2, 32);     // no class info for id 9
        s.finishedClassData();

        InstanceViewConfig cfg = s.getInstanceViewConfig(s.getDefaultMatcher(),
                InstanceViewConfig.CRITERIA_HEAP_COUNT, defaults());
        ViewBuilder b = s.getInstanceViewBuilder(cfg);
        b.process();
        InstanceViewData data = (InstanceViewData) b.getData();

        Map<String, InstanceViewDataObject> rows = new HashMap<String, InstanceViewDataObject>();
        for (Object o : data.getRows()) {
            rows.put(((InstanceViewDataObject) o).getName(), (InstanceViewDataObject) o);
        }
        // Three rows, String, Order and the unknown class, because Idle, with only zeros, is
        // dropped.
        assertEquals(rows.keySet().toString(), 3, rows.size());
        InstanceViewDataObject str = rows.get("java.lang.String");
        assertEquals(100, str.getHeapCount());
        assertEquals(4, str.getLiveCount());
        // Dead is allocated minus live: 10 - 4 = 6 instances and 160 - 64 = 96 bytes.
        assertEquals(6, str.getDeadCount());
        assertEquals(96, str.getDeadBytes());
        assertEquals(3, rows.get("com.acme.Order").getDeadCount());
        assertEquals(2, rows.get("<unknown class>").getHeapCount());

        InstanceViewDataObject totals = (InstanceViewDataObject) data.getTotals();
        // Totals add up the three rows: 100 + 5 + 2 = 107 instances, 1600 + 120 + 32 = 1752 bytes,
        // and 6 + 3 = 9 dead.
        assertEquals(107, totals.getHeapCount());
        assertEquals(1752, totals.getHeapBytes());
        assertEquals(9, totals.getDeadCount());
        assertEquals("107 heap instances: Java/java.lang.String,Other", data.getShortDescription());
    }

    /** One trace: frames (method 0 = unknown, given line) and the closing thread entry, as AllocationTraces_1 reads them. */
    private static long trace(SectionOutputStream out, boolean wide, int... lines) throws Exception {
        long first = out.size(), size = wide ? 16 : 12;
        for (int i = 0; i <= lines.length; i++) {
            out.writeU4(i == lines.length ? 0 : first + (i + 1) * size);
            if (wide) out.writeLong(0); else out.writeU4(0);
            out.writeInt(i == lines.length ? 0 : lines[i]);
        }
        return first;
    }

    /** A garbage monitor record: trace, class, dead count, live count, freed bytes. */
    private static void garbage(SectionOutputStream out, boolean wide, long trace, long cls, long dead, long bytes)
            throws Exception {
        // Record layout: trace offset, class id (8 bytes when wide, else 4), dead count, live
        // count written as 0, and freed bytes.
        out.writeU4(trace);
        if (wide) out.writeLong(cls); else out.writeU4(cls);
        out.writeLong(dead);
        out.writeLong(0);
        out.writeLong(bytes);
    }

    @Test
    public void traceTreeOverAddedAllocationTraces() throws Exception {
        File hprof = tmp.newFile("maker.hprof");
        HeapDumps.dump(Maker.class, hprof);
        String jph = HeapDumps.importDump(hprof, tmp.getRoot()).get(0);
        String made = Maker.Made.class.getName();

        // What the profiling agent would write: two traces, and garbage monitor records that tie them
        // to class Made (5 and 7 dead); without such records (or use case data) no row has a trace.
        Container c = ContainerFactory.containerFromFile(jph);
        // The wide-id flag sets how many bytes both the trace entries and the garbage records use
        // for ids.
        boolean wide = c.getHeader().checkProductFlag(SectionFactory.FLAG_WIDE_DRATAFEN_IDS);
        ClassInfo ci = new SectionFactory(c).getClassInfo();
        long cls = 0;
        // A cls of 0 means not yet found, so the loop reads records until the first one whose name
        // is Made, then keeps its id.
        for (((RecordBasedSection) ci).toFirstRecord(); cls == 0; ) {
            ((RecordBasedSection) ci).nextRecord();
            if (ci.getClassName().equals(made)) cls = ci.getClassDrataFenID();
        }
        SectionOutputStream traces = c.getSectionOutputStream("AllocationTraces", 1);
        // Eight leading bytes, so the first trace starts at offset 8.
        traces.writeLong(0);
        // a and b are the offsets of each trace's first entry, which the garbage records below
        // refer to.
        long a = trace(traces, wide, 10, 20), b = trace(traces, wide, 11, 21, 31);
        c.commitSection(traces);
        SectionOutputStream gm = c.getSectionOutputStream("GarbageMonitorData", 1);
        // 5 dead instances in 80 bytes and 7 in 112, 16 bytes each; the trees below sum them to 12
        // and 192.
        garbage(gm, wide, a, cls, 5, 80);
        garbage(gm, wide, b, cls, 7, 112);
        c.commitSection(gm);
        c.setProductFlag(0x10 | 0x4);   // trace data, garbage monitor data
        // The container is closed so that the added sections and flags are written before the
        // session reopens the file.
        c.close();

        MDSnapshotSession s = MDSnapshotSessionFactory.createMDSnapshotSession(jph, tmp.getRoot().getPath());
        assertTrue(s.getSnapshotInfo().hasTraces());
        Categories cats = defaults();
        ViewBuilder iv = s.getInstanceViewBuilder(s.getInstanceViewConfig(s.getDefaultMatcher(),
                InstanceViewConfig.CRITERIA_DEAD_COUNT, cats));
        iv.process();
        DataObject row = null;
        for (DataObject o : iv.getData().getRows()) {
            if (((InstanceViewDataObject) o).getName().equals(made)) row = o;
        }
        CallStructConfig cfg = s.getCallStructConfig(row, CallStructConfig.Direction.FORWARD, cats,
                InstanceViewConfig.CRITERIA_DEAD_COUNT);
        CallStructBuilder tree = s.initialCallStruct(cfg);
        tree.process();
        CallStructViewData data = (CallStructViewData) tree.getData();
        TraceTreeNode root = (TraceTreeNode) data.getTreeModel().getRoot();
        // Without constructor info the top (unknown = Object.<init>) frame is dropped; bottom frames merge.
        assertEquals("display.root line -10 method 0/0 cumul 12/192\n"
                + "  <Unknown Class>.<Unknown Method> line -10 method 5/80 cumul 12/192\n"
                + "    <Unknown Class>.<Unknown Method> line 21 method 7/112 cumul 7/112\n", dump(root, ""));
        CallGraphNode[] nodes = data.getGraphModel().getAddedNodes();
        // Both traces end up in one graph node, whose cumulative count is 5 + 7 = 12.
        assertEquals(1, nodes.length);
        assertEquals(12, ((TraceGraphNode) nodes[0]).getCumulObjectCount());
        // Reversed: trace a, its top frame dropped, has a single frame (added once, not as root and child).
        tree = s.initialCallStruct(s.getCallStructConfig(row, CallStructConfig.Direction.REVERSE, cats,
                InstanceViewConfig.CRITERIA_DEAD_COUNT));
        tree.process();
        assertEquals("display.root line -10 method 0/0 cumul 12/192\n"
                + "  <Unknown Class>.<Unknown Method> line -10 method 5/80 cumul 12/192\n"
                + "    <Unknown Class>.<Unknown Method> line 31 method 7/112 cumul 7/112\n",
                dump((TraceTreeNode) ((CallStructViewData) tree.getData()).getTreeModel().getRoot(), ""));
        s.close();
    }

    private static String dump(TraceTreeNode n, String indent) {
        // One line per node: class.method, line, method count/size and cumulative count/size;
        // children are indented two more spaces.
        StringBuilder sb = new StringBuilder(indent + n.getClassName() + "." + n.getMethodName() + " line " + n.getLineNumber()
                + " method " + n.getMethodObjectCount() + "/" + n.getMethodObjectSize()
                + " cumul " + n.getCumulObjectCount() + "/" + n.getCumulObjectSize() + "\n");
        for (int i = 0; i < n.getChildCount(); i++) sb.append(dump((TraceTreeNode) n.getChildAt(i), indent + "  "));
        return sb.toString();
    }
}
