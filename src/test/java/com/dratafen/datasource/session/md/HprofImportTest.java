package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.util.Categories;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HprofImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Child JVM main: keeps 5 nodes alive in a static field for the heap dump. */
    public static class Holder {
        static Node sHead;

        public static void main(String[] args) {
            for (int i = 0; i < 5; i++) {
                Node n = new Node();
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

    @Test
    public void fileThatIsNoDumpIsRefused() throws Exception {
        File f = tmp.newFile("notes.hprof");
        Files.write(f.toPath(), "no dump here\n".getBytes("UTF-8"));
        try {
            HeapDumps.importDump(f, tmp.getRoot());
            fail("imported a file that is no dump");
        } catch (SnapshotSessionException e) {
            assertEquals("Cannot import the file as an hprof dump.", e.getMessage());
        }
        assertEquals(1, tmp.getRoot().list().length);
    }
}
