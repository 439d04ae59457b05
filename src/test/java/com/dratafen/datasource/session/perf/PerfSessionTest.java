/*
 * Builds legacy .jpp snapshots in code with LegacyFileWriter, from symbol, line, call tree and log
 * sections. It opens them through the perf and prof session factories and checks the imported call
 * trees, thread nodes, prune and isolate, method detail, the diff of two snapshots, start nodes,
 * object counts beyond int range and the refusal of a snapshot without symbols. In jpp, k scales
 * only the calc call count, so two snapshots differ there alone, and worker adds a second thread.
 * Every file lives in a per-test temporary folder, and sessions are closed at the end of each
 * test.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.legacy.LegacyFileWriter;
import com.dratafen.datasource.model.performance.PerformanceSnapDiffViewBuilder;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.perf.cct.CCTViewData;
import com.dratafen.datasource.session.perf.detail.DetailChildEdgeData;
import com.dratafen.datasource.session.perf.detail.DetailParentEdgeData;
import com.dratafen.datasource.session.perf.detail.DetailViewData;
import com.dratafen.datasource.session.perf.impl.DisplayTreeDumper;
import com.dratafen.datasource.session.prof.ProfSnapshotSession;
import com.dratafen.datasource.session.prof.ProfSnapshotSessionFactory;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.callstruct.CallStructBuilder;
import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.util.tree.DSTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PerfSessionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Legacy .jpp: thread main runs App.main -> {App.work (10 calls) -> App.calc (20 * k calls), Util.helper (3)},
     * thread worker runs App.work (4) -> Util.helper (8). Nodes hold self times; App.work has line data.
     */
    private File jpp(String name, int k, boolean symbols) throws Exception {
        return jpp(tmp.newFile(name), k, symbols, true);
    }

    /**
     * Log lines shared by every snapshot; the program name comes back through getSnapshotInfo, and
     * the measurement name matches the "elapsed" columns the dumper prints.
     */
    private static final String LOG = "dratafen.general.program=demo.App\ndratafen.general.start_time=1000\n"
        + "dratafen.general.snapshot_time=2000\ndratafen.actual.option.-jp_measurement=elapsed\n";

    /** The same; without worker, thread main is the only thread. */
    public static File jpp(File f, int k, boolean symbols, boolean worker) throws Exception {
        // Method ids 3 to 5 belong to demo.App and 6 to demo.Util; ids 1 and 2, with class 0, name
        // the root node and thread main, and id 7, thread worker, is added only when worker is
        // set.
        LegacyFileWriter sym = new LegacyFileWriter().cls(1, "demo.App", "App.java", 3).meth(3, 1, "main", "([Ljava/lang/String;)V")
            .meth(4, 1, "work", "()V").meth(5, 1, "calc", "(I)I").b(29).u2(4).b(2).u2(20)
            .cls(2, "demo.Util", "Util.java", 1).meth(6, 2, "helper", "()V")
            .meth(1, 0, "Root node", "").meth(2, 0, "main", "");
        (worker ? sym.meth(7, 0, "worker", "") : sym).b(44);
        LegacyFileWriter lines = new LegacyFileWriter().b(0x1E).u2(4).b(0).b(7).u2(14).u4(500).u4(900).b(0x1E).u2(4).b(1).b(1).u2(14).b(45);
        // Read against the expected trees, each node call gives a method id, the positions of the
        // parent, first child and next sibling (0 for none), then calls, self time and cumulative
        // time. For example, node 2 (thread main) has sibling 7, the worker thread, only when
        // worker is set, and the root's 1600 is main's 1000 plus worker's 600.
        LegacyFileWriter cct = new LegacyFileWriter().u4(0).u4(worker ? 9 : 6).u4(worker ? 9 : 6).u4(0).node(0, 0, 0, 0, 0, 0, 0)
            .node(1, 0, 2, 0, 1, 0, worker ? 1600 : 1000).node(2, 1, 3, worker ? 7 : 0, 1, 0, 1000).node(3, 2, 4, 0, 1, 100, 1000)
            .node(4, 3, 5, 6, 10, 300, 800).node(5, 4, 0, 0, 20 * k, 500, 500).node(6, 3, 0, 0, 3, 100, 100);
        if (worker) cct.node(7, 1, 8, 0, 1, 0, 600).node(4, 7, 9, 0, 4, 200, 600).node(6, 8, 0, 0, 8, 400, 400);
        LegacyFileWriter log = new LegacyFileWriter().raw(LOG);
        // Without symbols, both the symbol section and its type 1 are left out, which the refusal
        // test relies on.
        LegacyFileWriter[] data = symbols ? new LegacyFileWriter[] {sym, lines, cct, log} : new LegacyFileWriter[] {lines, cct, log};
        int[] types = symbols ? new int[] {1, 2, 3, 26} : new int[] {2, 3, 26};
        return LegacyFileWriter.write(f, 0xCABE6DFEL, types, data);
    }

    private PerfSnapshotSession open(File f) throws Exception {
        return PerfSnapshotSessionFactory.getSnapshotSession(f.getPath(), tmp.getRoot().getPath());
    }

    /**
     * Returns the same builder once processed, so calls can be chained.
     */
    private static CallStructBuilder run(CallStructBuilder b) throws Exception {
        b.process();
        return b;
    }

    /** The call tree with threads, as `Cmd -s` builds it. */
    private static CallStructBuilder threads(PerfSnapshotSession s) throws Exception {
        // The initial call structure is processed, then showThreads returns a builder that is
        // processed again.
        return run(s.showThreads(run(s.initialCallStruct(s.getCallStructConfig(null))), true));
    }

    private static CallTreeNode root(CallStructBuilder b) {
        return ((CCTViewData) b.getData()).getTreeModel().getRoot();
    }

    /** First node of that name, depth first. */
    private static CallTreeNode find(CallTreeNode n, String name) {
        // Depth first in child order; returns the first match, or null when no node in the subtree
        // has that name.
        if (n.getName().equals(name)) return n;
        for (DSTreeNode c : n.getChildren()) {
            CallTreeNode found = find((CallTreeNode) c, name);
            if (found != null) return found;
        }
        return null;
    }

    /** "name calls cumulative self", one line per node, indented by depth. */
    private static String tree(CallTreeNode n, String indent) {
        PerfData d = ((PerfDataObject) n).getMethodData();
        StringBuilder sb = new StringBuilder(indent + n.getName() + " " + d.getNumCalls() + " "
            + d.getCumulativeTime() + " " + d.getMethodTime() + "\n");
        for (DSTreeNode c : n.getChildren()) sb.append(tree((CallTreeNode) c, indent + " "));
        return sb.toString();
    }

    @Test(timeout = 20000)
    public void importedCallTreeHasTheCallsAndTimes() throws Exception {
        PerfSnapshotSession s = open(jpp("run.jpp", 1, true));
        assertEquals("demo.App", s.getSnapshotInfo().getProgramName());
        StringWriter out = new StringWriter();
        new DisplayTreeDumper(new PrintWriter(out)).print(root(threads(s)), "elapsed");
        // Worker's subtree is listed before main's, and only App.work, the method with line data,
        // shows l in the detail column.
        assertEquals("Start tree depth dratafen_id type detail calls catches ex_exits cml_elapsed self_elapsed parent node name\n"
            + "- 0 root m 0 0 0 1600 0 -1 0 DISPLAY.ROOT\n"
            + "-- 1 root m 1 0 0 1600 0 0 1 <ROOT>.<ROOT>\n"
            + "--- 7 thread m 1 0 0 600 0 1 2 <THREAD>.worker\n"
            + "---- 4 method l 4 0 0 600 200 2 3 demo.App.work()\n"
            + "----- 6 method m 8 0 0 400 400 3 4 demo.Util.helper()\n"
            + "--- 2 thread m 1 0 0 1000 0 1 5 <THREAD>.main\n"
            + "---- 3 method m 1 0 0 1000 100 5 6 demo.App.main(java.lang.String[])\n"
            + "----- 6 method m 3 0 0 100 100 6 7 demo.Util.helper()\n"
            + "----- 4 method l 10 0 0 800 300 6 8 demo.App.work()\n"
            + "------ 5 method m 20 0 0 500 500 8 9 demo.App.calc(int)\n"
            + "End tree\n\n", out.toString());
        s.close();
        // Without worker, thread main is the only child, and the root's cumulative time drops to
        // main's 1000.
        s = open(jpp(tmp.newFile("one.jpp"), 1, true, false));
        assertEquals("DISPLAY.ROOT 0 1000 0\n <ROOT>.<ROOT> 1 1000 0\n  <THREAD>.main 1 1000 0\n   demo.App.main 1 1000 100\n"
            + "    demo.App.work 10 800 300\n     demo.App.calc 20 500 500\n    demo.Util.helper 3 100 100\n", tree(root(threads(s)), ""));
        s.close();
    }

    @Test
    public void pruneDropsTheSubtreeAndIsolateKeepsOnlyItsPath() throws Exception {
        PerfSnapshotSession s = open(jpp("run.jpp", 1, true));
        CallStructBuilder b = threads(s);
        // The first work found is the one under main, so pruning it removes 800 from main (1000 to
        // 200) and from the root (1600 to 800), while worker's work stays.
        b = run(s.prune(b, find(root(b), "demo.App.work")));
        assertEquals("DISPLAY.ROOT 0 800 0\n <ROOT>.<ROOT> 1 800 0\n  <THREAD>.main 1 200 0\n"
            + "   demo.App.main 1 200 100\n    demo.Util.helper 3 100 100\n  <THREAD>.worker 1 600 0\n"
            + "   demo.App.work 4 600 200\n    demo.Util.helper 8 400 400\n", tree(root(b), ""));
        // resetCallStruct discards the prune, and threads are shown again before isolating.
        b = run(s.showThreads(run(s.resetCallStruct()), true));
        b = run(s.isolate(b, find(root(b), "demo.App.work")));
        // Isolating keeps only the path to main's work: worker disappears, and the ancestors show
        // 0 calls and work's 800 as their cumulative time.
        assertEquals("DISPLAY.ROOT 0 800 0\n <ROOT>.<ROOT> 0 800 0\n  <THREAD>.main 0 800 0\n"
            + "   demo.App.main 0 800 0\n    demo.App.work 10 800 300\n     demo.App.calc 20 500 500\n", tree(root(b), ""));
        s.close();
    }

    @Test
    public void methodDetailShowsCallersCalleesAndLines() throws Exception {
        PerfSnapshotSession s = open(jpp("run.jpp", 1, true));
        CallStructBuilder b = threads(s);
        PerfDataObject work = (PerfDataObject) find(root(b), "demo.App.work");
        ViewBuilder v = s.getMethodDetailView(b.getViewConfig(), work);
        v.process();
        DetailViewData d = (DetailViewData) v.getData();
        // A TreeSet sorts the edges, so the assertion does not depend on the order callers and
        // callees are returned in.
        TreeSet<String> edges = new TreeSet<String>();
        for (DetailParentEdgeData e : d.getParentEdgeData())
            edges.add("caller " + e.getMethodInfo().getNameWithClass(true) + " " + e.getNumCalls() + " " + e.getCumulativeTime());
        for (DetailChildEdgeData e : d.getChildEdgeData())
            edges.add("callee " + e.getMethodInfo().getNameWithClass(true) + " " + e.getNumCalls() + " " + e.getChildTime());
        // Callers and callees merge both threads: main calls work 10 times (800) and worker 4
        // times (600), while work calls calc 20 times (500) under main and helper 8 times (400)
        // under worker.
        assertEquals("[callee demo.App.calc(int) 20 500, callee demo.Util.helper() 8 400, "
            + "caller <THREAD>.worker 4 600, caller demo.App.main(java.lang.String[]) 10 800]", edges.toString());
        PerfData line = s.getLineData(work.getMethodInfo())[0];
        assertEquals("14 500 1400", line.getNumCalls() + " " + line.getMethodTime() + " " + line.getCumulativeTime());
        assertEquals("App.java", s.getSourceClasses(work.getClassInfo())[0].getSource());
        s.close();
    }

    @Test
    public void diffOfTwoSnapshotsShowsTheExtraCalls() throws Exception {
        PerfSnapshotSession s1 = open(jpp("run.jpp", 1, true));
        PerfSnapshotSession s2 = open(jpp("run2.jpp", 3, true));
        // The trees are built without threads. With k = 3, calc has 60 calls against 20, a
        // difference of 40; all times match, so every other figure is 0.
        PerformanceSnapDiffViewBuilder diff = new PerformanceSnapDiffViewBuilder(
            run(s1.initialCallStruct(s1.getCallStructConfig(null))), run(s2.initialCallStruct(s2.getCallStructConfig(null))));
        diff.process();
        TreeSet<String> rows = new TreeSet<String>();
        for (DataObject o : diff.getData().getRows())
            rows.add(o.getName() + " " + ((PerfData) o).getNumCalls() + " " + ((PerfData) o).getCumulativeTime());
        assertEquals("[<ROOT>.<ROOT> 0 0, demo.App.calc 40 0, demo.App.main 0 0, demo.App.work 0 0, demo.Util.helper 0 0]",
            rows.toString());
        s1.close();
        s2.close();
    }

    private static String profTree(ProfSnapshotSession s, long n, String indent) {
        // Node type 1 marks a collapsed recursive node, printed with ^ and its children not
        // visited; start nodes are printed with *.
        boolean rec = s.getNodeType(n) == 1;
        StringBuilder sb = new StringBuilder(indent + s.getNodeName(n) + (s.isStartNode(n) ? "* " : rec ? "^ " : " ")
            + s.getNumCalls(n) + " " + s.getCumulTime(n) + " " + s.getSelfTime(n) + "\n");
        // The sibling walk stops at the first node without a next sibling.
        for (long c = rec ? 0 : s.getFirstChild(n); c != 0; c = s.hasNextSibling(c) ? s.getSibling(c) : 0)
            sb.append(profTree(s, c, indent + " "));
        return sb.toString();
    }

    @Test(timeout = 20000)
    public void profSessionOpensTheSameSnapshot() throws Exception {
        ProfSnapshotSession s = ProfSnapshotSessionFactory.getSnapshotSession(
            jpp("run.jpp", 1, true).getPath(), tmp.getRoot().getPath());
        s.setThreadVisibility(true);
        assertEquals("<ROOT> 1 1600 0\n main 1 1000 0\n  main 1 1000 100\n   work 10 800 300\n    calc 20 500 500\n"
            + "   helper 3 100 100\n worker 1 600 0\n  work 4 600 200\n   helper 8 400 400\n",
            profTree(s, s.getRoot(), ""));
        assertEquals("[14, 14, 0]", Arrays.toString(s.getLineCallCounts(4)));
        assertTrue(s.hasLineData(4));
        assertFalse(s.hasLineData(3) || s.hasLineData(5) || s.hasLineData(6));
        // The start node is root, thread main, App.main, then work. Main's App.main level and the
        // helper under it drop out, and both threads' work nodes are starred, giving a root of 800
        // + 600 = 1400.
        s.setStartNodes(new long[] {s.getFirstChild(s.getFirstChild(s.getFirstChild(s.getRoot())))});
        assertEquals("<ROOT> 1 1400 0\n main 1 800 0\n  work* 10 800 300\n   calc 20 500 500\n"
            + " worker 1 600 0\n  work* 4 600 200\n   helper 8 400 400\n", profTree(s, s.getRoot(), ""));
        s.close();
        // a thread node and a method node of another thread in one change: both subtrees stay
        s = ProfSnapshotSessionFactory.getSnapshotSession(jpp("run2.jpp", 1, true).getPath(), tmp.getRoot().getPath());
        s.setThreadVisibility(true);
        long main = s.getFirstChild(s.getRoot());
        // Starting at worker's thread node and at main's work: the whole worker subtree stays, and
        // its work is not starred because the thread itself is the start.
        s.setStartNodes(new long[] {s.getSibling(main), s.getFirstChild(s.getFirstChild(main))});
        assertEquals("<ROOT> 1 1400 0\n main 1 800 0\n  work* 10 800 300\n   calc 20 500 500\n"
            + " worker 1 600 0\n  work 4 600 200\n   helper 8 400 400\n", profTree(s, s.getRoot(), ""));
        s.close();
    }

    /** A prof session of a legacy .jpp with methods work, helper, log, thread main, these CCT nodes and extra log lines. */
    private ProfSnapshotSession prof(String name, LegacyFileWriter cct, String log) throws Exception {
        // Symbols for the prof tests: methods work (3), helper (4) and log (5), plus the root node
        // and thread main.
        LegacyFileWriter sym = new LegacyFileWriter().cls(1, "demo.App", "App.java", 3).meth(3, 1, "work", "()V")
            .meth(4, 1, "helper", "()V").meth(5, 1, "log", "()V").meth(1, 0, "Root node", "").meth(2, 0, "main", "").b(44);
        return ProfSnapshotSessionFactory.getSnapshotSession(LegacyFileWriter.write(tmp.newFile(name), 0xCABE6DFEL,
            new int[] {1, 3, 26}, sym, cct, new LegacyFileWriter().raw(LOG + log)).getPath(), tmp.getRoot().getPath());
    }

    /** Thread main runs work -> {helper, work -> helper -> {helper, log}}; pruning log reshapes the collapsed recursion. */
    @Test(timeout = 20000)
    public void profSessionPrunesInsideCollapsedRecursion() throws Exception {
        ProfSnapshotSession s = prof("rec.jpp", new LegacyFileWriter().u4(0).u4(8).u4(8).u4(0).node(0, 0, 0, 0, 0, 0, 0)
            .node(1, 0, 2, 0, 1, 0, 150).node(2, 1, 3, 0, 1, 0, 150).node(3, 2, 4, 0, 1, 10, 150).node(4, 3, 0, 5, 1, 10, 10)
            .node(3, 3, 6, 0, 1, 10, 130).node(4, 5, 7, 0, 1, 10, 120).node(4, 6, 0, 8, 1, 10, 10).node(5, 6, 0, 0, 1, 100, 100), "");
        // Recursive calls fold into the outer nodes: helper shows 2 calls and 130 cumulative, and
        // each repeated method appears as a ^ leaf.
        assertEquals("<ROOT> 1 150 0\n work 1 150 10\n  helper 2 130 20\n   log 1 100 100\n   helper^ 1 10 10\n"
            + "  work^ 1 10 10\n", profTree(s, s.getRoot(), ""));
        // The node pruned is root, work, helper, then log; its 100 comes off every ancestor, 150
        // to 50 and 130 to 30.
        s.prune(new long[] {s.getFirstChild(s.getFirstChild(s.getFirstChild(s.getRoot())))});
        assertEquals("<ROOT> 1 50 0\n work 1 50 10\n  helper 2 30 20\n   helper^ 1 10 10\n  work^ 1 10 10\n",
            profTree(s, s.getRoot(), ""));
        s.close();
    }

    /** Objects tracked: work's self memory 0xADC6C0 is 3,000,000 scaled by 1000, more than an int holds. */
    @Test(timeout = 20000)
    public void profSessionKeepsObjectCountsAboveIntRange() throws Exception {
        ProfSnapshotSession s = prof("mem.jpp", new LegacyFileWriter().u4(0).u4(5).u4(5).u4(0).node(0, 0, 0, 0, 0, 0, 0)
            .node(1, 0, 2, 0, 1, 0, 150).node(2, 1, 3, 0, 1, 0, 150).node(3, 2, 4, 0, 1, 10, 150, 0xADC6C0)
            .node(4, 3, 0, 5, 2, 40, 40).node(5, 3, 0, 0, 3, 100, 100), "dratafen.actual.option.-jp_track_objects=true\n");
        assertEquals("<ROOT> 1 150 0\n work 1 150 10\n  helper 2 40 40\n  log 3 100 100\n", profTree(s, s.getRoot(), ""));
        long work = s.getFirstChild(s.getRoot());
        // Only work carries objects, so the root's cumulative, work's cumulative and work's self
        // all equal 3000000000.
        assertEquals("3000000000 3000000000 3000000000", s.getCumulObjs(s.getRoot()) + " " + s.getCumulObjs(work) + " "
            + s.getSelfObjs(work));
        s.close();
    }

    @Test
    public void snapshotWithoutSymbolTableIsRefused() throws Exception {
        File f = jpp("nosym.jpp", 1, false);
        try {
            open(f);
            fail();
        } catch (SnapshotSessionException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Unable to read profiling data from snapshot " + f));
            // Walks to the innermost cause, which carries the message about incomplete profiler
            // data.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("Incomplete profiler data found in snapshot.", cause.getMessage());
        }
    }
}
