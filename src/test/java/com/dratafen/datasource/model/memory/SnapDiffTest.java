/*
 * Builds two real heap dumps in child JVMs, opens each as a snapshot session, and feeds their
 * instance views to SnapDiffViewBuilder. One dump holds 3 Items and a Gone, and the other holds 8
 * Items and 2 Extras. The test reads the diff rows by class name and checks the per-class count
 * changes, including classes found in only one dump. It also checks that the totals row's count
 * equals the sum of all row counts. Both views use one frozen Categories, and each dump goes into
 * its own temporary folder.
 */
package com.dratafen.datasource.model.memory;

import com.dratafen.datasource.session.md.HeapDumps;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.session.md.MDSnapshotSessionFactory;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.util.Categories;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SnapDiffTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Item { }
    static class Gone { }
    static class Extra { }

    /** Child JVM main of the baseline dump: 3 Items and a Gone. */
    public static class Few {
        /**
         * The static field keeps these objects reachable, so the dump, taken after main returns,
         * still holds them.
         */
        static Object[] sKeep = { new Item(), new Item(), new Item(), new Gone() };
        public static void main(String[] args) { }
    }

    /** Child JVM main of the other dump: 8 Items and 2 Extras, no Gone class loaded. */
    public static class Many {
        static Object[] sKeep = new Object[10];
        /**
         * Gone is never referenced here, so it has no instances in this dump and its diff row can
         * only come from the baseline.
         */
        public static void main(String[] args) {
            for (int i = 0; i < 8; i++) sKeep[i] = new Item();
            sKeep[8] = new Extra();
            sKeep[9] = new Extra();
        }
    }

    /**
     * The folder is named after the main class's simple name, so the two snapshots of one test are
     * kept apart; the first imported snapshot is opened with that folder as its directory.
     */
    private MDSnapshotSession snapshot(Class<?> main) throws Exception {
        File dir = tmp.newFolder(main.getSimpleName());
        File hprof = new File(dir, "heap.hprof");
        HeapDumps.dump(main, hprof);
        return MDSnapshotSessionFactory.createMDSnapshotSession(HeapDumps.importDump(hprof, dir).get(0), dir.getPath());
    }

    /**
     * The builder is processed before it is returned, so its data is ready when the diff builder
     * gets it.
     */
    private static ViewBuilder instanceView(MDSnapshotSession s, Categories c) throws Exception {
        ViewBuilder b = s.getInstanceViewBuilder(
                s.getInstanceViewConfig(s.getDefaultMatcher(), InstanceViewConfig.CRITERIA_HEAP_COUNT, c));
        b.process();
        return b;
    }

    @Test
    public void diffOfTwoDumpsShowsTheChangePerClass() throws Exception {
        Categories c = new Categories();
        c.loadDefaults();
        c.freeze();
        MDSnapshotSession few = snapshot(Few.class);
        MDSnapshotSession many = snapshot(Many.class);
        // Few is the baseline, so each count is the other minus the baseline: Item 8 - 3 = 5, Gone
        // 0 - 1 = -1, Extra 2 - 0 = 2.
        SnapDiffViewBuilder diff = new SnapDiffViewBuilder(few, many, instanceView(few, c), instanceView(many, c));
        diff.process();

        ISnapDiffViewData data = (ISnapDiffViewData) diff.getData();
        Map<String, SnapDiffDataObject> rows = new HashMap<String, SnapDiffDataObject>();
        long sum = 0;
        for (DataObject o : data.getRows()) {
            rows.put(((SnapDiffDataObject) o).getName(), (SnapDiffDataObject) o);
            // The sum covers every row, not only the three asserted below, because the totals row
            // is checked against all of them.
            sum += ((SnapDiffDataObject) o).getHeapCount();
        }
        SnapDiffDataObject item = rows.get(Item.class.getName());
        assertEquals(5, item.getHeapCount());
        assertTrue(item.getHeapBytes() > 0);
        assertEquals(-1, rows.get(Gone.class.getName()).getHeapCount());    // only in the baseline
        assertEquals(2, rows.get(Extra.class.getName()).getHeapCount());    // only in the other

        SnapDiffDataObject totals = (SnapDiffDataObject) data.getTotals();
        assertEquals("Totals", totals.getName());
        assertEquals(sum, totals.getHeapCount());
        assertFalse(totals.hasUseCaseData());
        // Both sessions stay open until the diff has been read.
        few.close();
        many.close();
    }
}
