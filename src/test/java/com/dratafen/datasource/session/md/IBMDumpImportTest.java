/*
 * Imports IBM heap dumps into .jph snapshots: a classic text dump and a portable heap dump (PHD)
 * written byte by byte. Each snapshot's instance view is rendered as a sorted map from class name
 * to count/bytes and compared. The text tests reuse TEXT_DUMP with string replacements. One adds
 * many references to an address above every object, and one breaks the breakdown line to check
 * that the import is refused and no snapshot file is left. Each import task is run with process()
 * before the snapshot is opened.
 */
package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.util.Categories;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class IBMDumpImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * There are seven records: 2 demo/Node, an int array, an Object array holding both Nodes, and
     * 3 classes. The references add up to 2 + 2 + 2 + 1 = 7, one of them null (0x0), which matches
     * the Breakdown and EOF lines.
     */
    public static final String TEXT_DUMP = "// Version: J2RE 6.0 IBM J9 2.4 Linux amd64-64 build demo\n"
            + "0x00001000 [24] OBJ demo/Node\n\t0x00001020 0x00001100\n"
            + "0x00001020 [24] OBJ demo/Node\n\t0x0 0x00001100\n"
            + "0x00001100 [28] OBJ [I\n"
            + "0x00001200 [24] OBJ [Ljava/lang/Object;\n\t0x00001000 0x00001020\n"
            + "0x00002000 [80] CLS demo/Node\n\t0x00001000\n"
            + "0x00002100 [72] CLS java/lang/Object\n0x00002200 [64] CLS java/lang/Class\n"
            + "// Breakdown - Classes: 3, Objects: 2, ObjectArrays: 1, PrimitiveArrays: 1\n"
            + "// EOF:  Total 'Objects',Refs(null) :\t7,\t7,\t(1)\n";

    /** Heap count and bytes per class, from the instance view as Cmd's "iv" builds it. */
    private String instanceView(File jph) throws Exception {
        MDSnapshotSession s = MDSnapshotSessionFactory.createMDSnapshotSession(jph.getPath(), tmp.getRoot().getPath());
        Categories c = new Categories();
        c.loadDefaults();
        c.freeze();
        ViewBuilder b = s.getInstanceViewBuilder(s.getInstanceViewConfig(s.getDefaultMatcher(),
                InstanceViewConfig.CRITERIA_HEAP_COUNT, c));
        b.process();
        // The TreeMap sorts by name, so the string compares the same whatever order the view
        // returns its rows in.
        TreeMap<String, String> rows = new TreeMap<String, String>();
        for (Object o : ((InstanceViewData) b.getData()).getRows()) {
            InstanceViewDataObject row = (InstanceViewDataObject) o;
            rows.put(row.getName(), row.getHeapCount() + "/" + row.getHeapBytes());
        }
        s.closeAsIs();
        return rows.toString();
    }

    private void importText(String dump, File out) throws Exception {
        File txt = tmp.newFile("dump.txt");
        Files.write(txt.toPath(), dump.getBytes("UTF-8"));
        // The text dump task takes the dump file, the output snapshot and the working directory,
        // and does its work only in process().
        MDSnapshotSessionFactory.newTextDumpTask(txt.getPath(), out.getPath(), tmp.getRoot().getPath()).process();
    }

    @Test
    public void textDump() throws Exception {
        File jph = new File(tmp.getRoot(), "text.jph");
        importText(TEXT_DUMP, jph);
        // demo.Node is 2 × [24] = 48, and java.lang.Class counts the three CLS records, 80 + 72 +
        // 64 = 216.
        assertEquals("{demo.Node=2/48, int [ ]=1/28, java.lang.Class=3/216, java.lang.Object [ ]=1/24}",
                instanceView(jph));
    }

    /** The Object[] also holds many references to an address above every object's. */
    @Test
    public void textDumpWithReferencesAboveEveryObject() throws Exception {
        StringBuilder far = new StringBuilder();
        // These are 1000 references to one address above every object; the EOF reference count is
        // raised from 7 to 1007 to match, so only the far references differ.
        for (int i = 0; i < 1000; i++) far.append(" 0x7000000000000000");
        File jph = new File(tmp.getRoot(), "far.jph");
        importText(TEXT_DUMP.replace("0x00001000 0x00001020\n", "0x00001000 0x00001020" + far + "\n")
                .replace("7,\t7,", "7,\t1007,"), jph);
        // The expected view is the same as in textDump, so the far references add no objects or
        // bytes.
        assertEquals("{demo.Node=2/48, int [ ]=1/28, java.lang.Class=3/216, java.lang.Object [ ]=1/24}",
                instanceView(jph));
    }

    @Test
    public void textDumpWithWrongBreakdownIsRefused() throws Exception {
        File jph = new File(tmp.getRoot(), "bad.jph");
        try {
            // Objects: 3 no longer matches the 2 OBJ records, so the import must be refused.
            importText(TEXT_DUMP.replace("Objects: 2", "Objects: 3"), jph);
            fail("inconsistent dump imported");
        } catch (SnapshotSessionException e) {
            assertEquals("The text heap dump is not consistent.", e.getMessage());
        }
        // The refused import must leave no partial output file.
        assertFalse(jph.exists());
    }

    /** PHD v4, 32-bit, not hashed: addresses are gaps from the previous record, shifted left by 3. */
    @Test
    public void portableHeapDump() throws Exception {
        File phd = tmp.newFile("demo.phd");
        // writeUTF prefixes a 2-byte length, and writeInt writes 4 bytes big-endian.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(phd))) {
            o.writeUTF("portable heap dump");
            o.writeInt(4);
            o.writeInt(0);
            o.write(new byte[] {1, 1, 0, 0, 0, 7, 0, 0, 0, 5, 2, 2});  // header, totals, end of header, start of dump
            o.write(new byte[] {6, 0, 0x20});                           // class @0x100, size 8, no super
            o.writeInt(8);
            o.writeInt(0);
            o.writeUTF("java/lang/Object");
            o.writeInt(0);
            o.write(new byte[] {6, 0, 0x08});                           // class @0x140, size 24, super 0x100
            o.writeInt(24);
            o.writeInt(0x100);
            o.writeUTF("demo/Node");
            o.writeInt(1);
            o.write(0x18);                                              // static -> 0x200
            o.write(new byte[] {4, 0, 0x18});                           // long object @0x200 of 0x140
            o.writeInt(0x140);
            o.writeInt(2);
            o.write(new byte[] {0x04, 0x20});                           // -> 0x220, 0x300
            o.write(new byte[] {0x48, 0x04});                           // medium object @0x220, 1 ref
            o.writeInt(0x140);
            o.write(0x1C);                                              // -> 0x300
            o.write(new byte[] {(byte) 0x80, 0x04});                    // short object @0x240, cached class 0x140
            o.write(new byte[] {0x20 | 6 << 2, 0x18, 3});               // int[3] @0x300
            o.write(new byte[] {5, 0, 0x08});                           // Object[] @0x340 of 0x100
            o.writeInt(0x100);
            o.writeInt(2);
            o.write(new byte[] {-36, -40, 3});                          // -> 0x220, 0x200 (reversed); end of dump
        }
        File jph = new File(tmp.getRoot(), "phd.jph");
        // The PHD task takes the same three paths as the text task.
        MDSnapshotSessionFactory.newPortableHeapDumpTask(phd.getPath(), jph.getPath(), tmp.getRoot().getPath()).process();
        // The long, medium and short objects all count as demo.Node, giving 3 × 24 = 72. int[3] is
        // 12 bytes and the two-element Object[] 8, and the two class records count as
        // java.lang.Class with 0 bytes.
        assertEquals("{demo.Node=3/72, int [ ]=1/12, java.lang.Class=2/0, java.lang.Object [ ]=1/8}",
                instanceView(jph));
    }
}
