/*
 * Imports heap dumps into snapshot sessions and checks them through the instance view, the leak
 * doctor and the instance graph. The dumps come from a child JVM holding a five-node chain, from
 * the hprof-text.txt resource, and from variants of that text made by string replacement. One
 * variant is passed to Cmd -H in a child JVM to check that the import ends and lists two
 * snapshots. row finds a class's instance view row by name and fails the test if the class is
 * absent.
 */
package com.dratafen.datasource.session.md;

import com.dratafen.datasource.Cmd;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.util.Categories;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HprofImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Child JVM main: keeps 5 nodes alive in a static field for the heap dump. */
    public static class Holder {
        /**
         * Only the newest Node is referenced from this static; the others stay reachable through
         * next.
         */
        static Node sHead;

        public static void main(String[] args) {
            for (int i = 0; i < 5; i++) {
                Node n = new Node();
                // Each new node points at the previous head, so the chain runs from the fifth node
                // back to the first and then to null, and all 5 stay alive for the dump.
                n.next = sHead;
                sHead = n;
            }
        }
    }

    static class Node {
        Node next;
    }

    /** The instance view row of the class, as Cmd's "iv" builds the view. */
    private InstanceViewDataObject row(MDSnapshotSession s, String className) throws Exception {
        Categories c = new Categories();
        c.loadDefaults();
        c.freeze();
        // These are the same view settings as Cmd's iv: default matcher, heap count criterion and
        // frozen default categories.
        ViewBuilder b = s.getInstanceViewBuilder(s.getInstanceViewConfig(s.getDefaultMatcher(),
                InstanceViewConfig.CRITERIA_HEAP_COUNT, c));
        b.process();
        for (Object o : ((InstanceViewData) b.getData()).getRows()) {
            if (((InstanceViewDataObject) o).getName().equals(className)) return (InstanceViewDataObject) o;
        }
        throw new AssertionError(className + " not in the instance view");
    }

    private MDSnapshotSession importOne(File dump) throws Exception {
        List<String> names = HeapDumps.importDump(dump, tmp.getRoot());
        // Each dump fed through here holds one heap, so exactly one snapshot is expected.
        assertEquals(1, names.size());
        return MDSnapshotSessionFactory.createMDSnapshotSession(names.get(0), tmp.getRoot().getPath());
    }

    /** OpenJDK 17 writes several HEAP DUMP SEGMENTs; the roots all come in the last one. */
    @Test
    public void jdkDumpSegmentsFormOneHeap() throws Exception {
        File hprof = new File(tmp.getRoot(), "child.hprof");
        HeapDumps.dump(Holder.class, hprof);
        MDSnapshotSession s = importOne(hprof);
        InstanceViewDataObject nodes = row(s, Node.class.getName());
        assertEquals(5, nodes.getHeapCount());
        // The leak doctor starts from the Node row; isPinned must be true, meaning a path from the
        // nodes to a root was found.
        LeakDoctorSession ld = s.getLeakDoctor(s.getLeakDoctorConfig(nodes));
        ld.process();
        assertTrue("no path to a root", ld.getData().isPinned());
        s.closeAsIs();
    }

    @Test
    public void hprofTextDumpImports() throws Exception {
        MDSnapshotSession s = importOne(new File(getClass().getResource("hprof-text.txt").toURI()));
        assertEquals(2, row(s, "demo.Node").getHeapCount());
        s.closeAsIs();
    }

    /** The hprof text example, with its lines changed by the test. */
    private String text() throws Exception {
        return new String(getClass().getResourceAsStream("hprof-text.txt").readAllBytes(), "UTF-8");
    }

    /** A killed process: two SITES and CPU blocks, then a second heap dump with no HEAP DUMP END; Cmd -H must end. */
    @Test
    public void cutSecondHeapDumpAndRepeatedBlocksImport() throws Exception {
        String text = text();
        String blocks = "SITES BEGIN (ordered by live bytes) Tue Mar 04 12:00:00 2008\nSITES END\n"
                + "CPU SAMPLES BEGIN (total = 0) Tue Mar 04 12:00:00 2008\nCPU SAMPLES END\n";
        // cut runs from HEAP DUMP BEGIN up to, but not including, HEAP DUMP END, so appending it
        // adds a second heap dump with no end marker.
        String cut = text.substring(text.indexOf("HEAP DUMP BEGIN"), text.indexOf("HEAP DUMP END"));
        File f = tmp.newFile("killed.txt");
        // Both blocks are inserted twice before the first heap dump, so each kind of block
        // repeats.
        Files.write(f.toPath(), (text.replace("HEAP DUMP BEGIN", blocks + blocks + "HEAP DUMP BEGIN") + cut).getBytes("UTF-8"));
        // tmpdir points into the temp folder; HeapDumps.run fails the test unless the child exits
        // with 0 within 60 seconds.
        String out = HeapDumps.run(0, HeapDumps.command("-Djava.io.tmpdir=" + tmp.getRoot(), Cmd.class.getName(),
                "-H", f.getPath(), "killed"));
        // The output must end with a snapshots: line followed by exactly two lines naming killed
        // .jph files.
        assertTrue(out, out.matches("(?s).*snapshots:\\n[^\\n]*killed[^\\n]*\\.jph\\n[^\\n]*killed[^\\n]*\\.jph\\n"));
    }

    /** demo.A's field data is seen before demo.Node's fields next, data: Node's next still points at the next Node. */
    @Test
    public void instanceFieldsKeepTheClassOrder() throws Exception {
        File f = tmp.newFile("a.txt");
        // This inserts class demo.A, with super 50000100, and an A object whose data field points
        // at 50000600, ahead of OBJ 50000400, so the importer reads A's fields before Node's.
        Files.write(f.toPath(), text().replace("OBJ 50000400", "CLS 50000900 (name=demo.A, trace=300000)\n\tsuper\t50000100\n"
                + "OBJ 50000910 (sz=16, trace=300000, class=demo.A@50000900)\n\tdata\t50000600\nOBJ 50000400").getBytes("UTF-8"));
        MDSnapshotSession s = importOne(f);
        GraphBuilder g = s.initialGraph(s.getInstanceGraphConfig(row(s, "demo.Node")));
        g.process();
        List<String> refs = new ArrayList<String>();
        for (DataObject o : g.getData().getRows()) {
            // Only the Node at 0X50000400 is checked, and its references must follow its own
            // class's field layout.
            if (!o.getName().equals("demo.Node 0X50000400")) continue;
            for (Edge e : ((com.dratafen.datasource.session.md.graph.Node) o).getRefs()) {
                refs.add(e.getDescription().trim() + " -> " + e.to().getName());
            }
        }
        // next still points at the following Node, so A's field data did not shift Node's field
        // order.
        assertEquals("[next -> demo.Node 0X50000410, data -> int [ ] 0X50000600]", refs.toString());
        s.closeAsIs();
    }

    @Test
    public void fileThatIsNoDumpIsRefused() throws Exception {
        File f = tmp.newFile("notes.hprof");
        // The file has the .hprof suffix, but its content is plain text with no dump in it.
        Files.write(f.toPath(), "no dump here\n".getBytes("UTF-8"));
        try {
            HeapDumps.importDump(f, tmp.getRoot());
            fail("imported a file that is no dump");
        } catch (SnapshotSessionException e) {
            assertEquals("Cannot import the file as an hprof dump.", e.getMessage());
        }
        // The refused import leaves nothing behind, so notes.hprof is the only entry in the temp
        // root.
        assertEquals(1, tmp.getRoot().list().length);
    }
}
