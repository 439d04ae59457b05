/*
 * Runs Cmd's command-line options against snapshots and checks what they print or leave on disk.
 * Most tests import the bundled hprof text example into a fresh temporary folder, then start Cmd
 * in a child JVM through cmd() and HeapDumps.run, matching the captured output. A few tests call
 * Cmd.main in this JVM and inspect the resulting files instead. sections() reduces a container to
 * its sorted name_version list, so tests can compare it with HEAP, the sections an import alone
 * yields, after generating, wiping, rebuilding or dumping. Profiler and coverage snapshots come
 * from helpers of other test classes.
 */
package com.dratafen.datasource;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.SectionOutputStream;
import com.dratafen.datasource.sections.md.TextGraphBuilder;
import com.dratafen.datasource.session.cov.CovImportTest;
import com.dratafen.datasource.session.cov.CovSnapshotSession;
import com.dratafen.datasource.session.cov.CovSnapshotSessionFactory;
import com.dratafen.datasource.session.md.HeapDumps;
import com.dratafen.datasource.session.md.IBMDumpImportTest;
import com.dratafen.datasource.session.perf.PerfSessionTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cmd's commands, started as its user starts them; the hprof text example is the snapshot. */
public class CmdTest {

    /**
     * Each test gets its own folder, so snapshots imported or changed by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Imports the hprof text resource into dir and keeps the first path the import returns;
     * PrepareTest also relies on this helper.
     */
    static String importText(File dir) throws Exception {
        return HeapDumps.importDump(new File(HeapDumps.class.getResource("hprof-text.txt").toURI()), dir).get(0);
    }

    private String importText() throws Exception {
        return importText(tmp.getRoot());
    }

    /** Cmd in a child JVM. */
    private static ProcessBuilder cmd(String... args) {
        // The class name comes first so the child JVM starts Cmd's main, and the arguments follow
        // in the order given.
        List<String> a = new ArrayList<String>(Arrays.asList(Cmd.class.getName()));
        a.addAll(Arrays.asList(args));
        return HeapDumps.command(a.toArray(new String[0]));
    }

    /** The container's sections as name_version, sorted. */
    private static String sections(String file) throws Exception {
        // Names go into a TreeSet so the printed order is stable whatever order the container
        // lists its sections in; the container is closed before returning.
        Container c = ContainerFactory.containerFromFile(file);
        TreeSet<String> names = new TreeSet<String>();
        for (ReadableSection s : c.getSections()) names.add(s.getName() + "_" + s.getVersion());
        c.close();
        return names.toString();
    }

    /**
     * Written in the same form as sections() and a sorted file list print, so one constant serves
     * both kinds of comparison.
     */
    private static final String HEAP = "[ClassInfo_2, HeapRecords_4, ReservedIDs_1, Strings_1]";

    @Test
    public void usageOnlyWithDebugSet() throws Exception {
        // Without DRATAFEN_DEBUG in its environment the help option prints nothing, yet the run
        // still ends with status 0.
        assertEquals("", HeapDumps.run(0, cmd("-jp_help")));
        ProcessBuilder b = cmd("-jp_help");
        // Only this builder's environment gets the variable, so the first run above is unaffected.
        b.environment().put("DRATAFEN_DEBUG", "1");
        String out = HeapDumps.run(0, b);
        assertTrue(out, out.startsWith(Cmd.class.getName() + ": exposes container and section operations."));
        assertTrue(out, out.contains("-jp_checksum=file_name"));
    }

    @Test
    public void checkContainerFindsADamagedSection() throws Exception {
        String jph = importText();
        String out = HeapDumps.run(0, cmd("-c", jph));
        assertTrue(out, out.contains("Product ID: 8 (heap)\n") && out.contains("Number of sections: 4\n"));
        assertTrue(out, out.endsWith("Performing section checksums...\nOk.\n"));
        // The offset is read from the check's own report, so the damage lands in the Strings
        // section wherever the import placed it.
        Matcher m = Pattern.compile("SECTION NAME: Strings\nSection version: 1\nSection offset: (\\d+)").matcher(out);
        assertTrue(out, m.find());
        try (RandomAccessFile f = new RandomAccessFile(jph, "rw")) {
            // Writes 'N' one byte past that offset; the try-with-resources closes the file before
            // Cmd reopens it.
            f.seek(Long.parseLong(m.group(1)) + 1);
            f.write('N');
        }
        // This run passes 255 instead of 0 to HeapDumps.run, as the other failing runs in these
        // tests do.
        out = HeapDumps.run(255, cmd("-c", jph));
        assertTrue(out, out.contains("Container format violation."));
    }

    @Test
    public void sectionDumpShowsTheFirstString() throws Exception {
        // -d takes a section name and version, then the snapshot; each dump line shows an offset,
        // four hex words and the same 16 bytes as text.
        String out = HeapDumps.run(0, cmd("-d", "Strings", "1", importText()));
        assertTrue(out, out.startsWith("Section Strings version 1: 111 bytes\n"
            + "0x0000000000000000  006e6578 74004845 41440064 61746100  .next.HEAD.data.\n"));
    }

    @Test
    public void sectionRecordsShowEachHeapRecord() throws Exception {
        String out = HeapDumps.run(0, cmd("-r", "HeapRecords", "4", importText()));
        assertTrue(out, out.contains("Record count: 14\n"));  // 4 classes, 4 objects, 2 arrays, 4 roots
        assertTrue(out, out.contains("\tid: 0x0000000050000700\n\ttype: 0x09\n\tclass: 0x0000000050000500\n\tSize: 24\n"
            + "\tarraylen: 2\n\tRefCount: 2\n\tRef: 0x000000000000009E\n\t\ttype/index - ref: 0x03/0 - 0x0000000050000400\n"));
    }

    /** The graph map is not in the imported snapshot: -r builds it from the heap records. */
    @Test
    public void sectionRecordsShowTheGraphMapBuiltOnDemand() throws Exception {
        String out = HeapDumps.run(0, cmd("-r", "HeapGraphMap", "2", importText()));
        assertTrue(out, out.startsWith("Map dump: com.dratafen.datasource.sections.md.HeapGraphMap_2\n"));
        // Entry 11 is keyed by the array 0x50000700 checked in the previous test; its ref offset
        // 0x9E matches the Ref value printed there.
        assertTrue(out, out.contains("[11] Key DrataFen ID: 0x0000000050000700/1342179072\n[11] offset: 0x0000000000000094/148\n"
            + "[11] ref: 2, 0x000000000000009E\n[11] rfr: 1, 0x0000000000000038\n"));
    }

    @Test
    public void sectionListenerWalksAJvmpiHeapDump() throws Exception {
        String jph = importText();
        // Adds three empty map sections and a hand-built JVMPIHeapDump to the imported container,
        // then closes it so the child process sees the committed sections.
        Container c = ContainerFactory.containerFromFile(jph);
        for (String map : new String[] {"JVMPIClassMap", "JVMPIMethodMap", "JVMPIObjectMap"}) {
            SectionOutputStream o = c.getSectionOutputStream(map, 1);
            new DataOutputStream(o).writeInt(8);  // ID size, no entries
            c.commitSection(o);
        }
        SectionOutputStream o = c.getSectionOutputStream("JVMPIHeapDump", 1);
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(8);
        // The length counts the bytes of the two records written next: 1 + 16 for the root and 1 +
        // 8 + 8 + 4 + 8 for the instance, 46 in all.
        d.writeLong(1 + 16 + 1 + 8 + 8 + 4 + 8);
        d.write(1);                 // JNI global root
        d.writeLong(0x700);
        d.writeLong(0x77);
        d.write(0x21);              // instance of 0x300, one reference
        d.writeLong(0x400);
        d.writeLong(0x300);
        d.writeInt(8);
        d.writeLong(0x410);
        d.writeInt(0);
        d.flush();
        c.commitSection(o);
        c.close();
        // -l prints each callback with its arguments in hex and decimal, as in 0x700 shown with
        // 1792; the instance's one reference 0x410 appears as a one-element list.
        String out = HeapDumps.run(0, cmd("-l", "JVMPIHeapDump", jph));
        assertTrue(out, out.contains("JVMPIHeapDump_1.jniGlobal[2]\n\targ[0]: 0x0000000000000700/1792\n"
            + "\targ[1]: 0x0000000000000077/119\n"));
        assertTrue(out, out.contains("JVMPIHeapDump_1.instanceDump[3]\n\targ[0]: 0x0000000000000400/1024\n"
            + "\targ[1]: 0x0000000000000300/768\n\targ[2]: TLongArrayList[1] - \n\t\t[0]: 0x0000000000000410/1040\n"));
    }

    @Test
    public void fullDumpWritesAFilePerSection() throws Exception {
        String jph = importText();
        // The dump goes to a directory named after the snapshot with ".dump" appended.
        Cmd.main(new String[] {"-f", jph});
        String[] files = new File(jph + ".dump").list();
        Arrays.sort(files);
        // One file per section, named as sections() names them, so the import's four sections give
        // four files.
        assertEquals(HEAP, Arrays.toString(files));
    }

    @Test
    public void memorySession() throws Exception {
        // Session commands follow "-", each closed by a token ending in a comma, and "q" ends the
        // session.
        String out = HeapDumps.run(0, cmd("-s", importText(), "-", "iv,", "graph", "2,", "mark", "4", "h", "true,", "undo,",
            "refs", "3,", "undo,", "q"));
        assertTrue(out, out.contains("Total count: 10\nGrouped Instance View for Heap Count\n"));
        assertTrue(out, out.contains("[2]:\t2\tdemo.Node\n"));
        assertTrue(out, out.contains("[1]: demo.Node 0X50000400 1\n"));
        assertTrue(out, out.contains("[7]: java.lang.Object 0X50000800 1\n"));  // demo.Node's class loader
        List<String> sizes = new ArrayList<String>();
        // Collects every reported graph size in order, one per command that changes the graph.
        Matcher m = Pattern.compile("Graph has this many nodes: (\\d+)").matcher(out);
        while (m.find()) sizes.add(m.group(1));
        // the Node graph, int[] hidden, undone, the class's refs, undone
        assertEquals("[6, 5, 6, 8, 6]", sizes.toString());
    }

    @Test
    public void profilerSessionWithOneThread() throws Exception {
        File jpp = PerfSessionTest.jpp(tmp.newFile("one.jpp"), 1, true, false);
        String out = HeapDumps.run(0, cmd("-s", jpp.getPath(), "-", "info,", "dump", "cct,", "q"));
        assertTrue(out, out.contains("Program: demo.App\n"));
        // One line per calling-context node, dashes giving the depth; each node's parent column
        // holds the node above it, as demo.App.work() shows 159.
        assertTrue(out, out.contains("Start cct depth node type detail calls catches ex_exits cml_elapsed parent sibling child id name\n"
            + " 257 root - 1 0 0 1000 0 0 208 0 -\n- 208 thread - 1 0 0 1000 257 0 159 2 \n"
            + "-- 159 method m 1 0 0 1000 208 0 110 3 demo.App.main(java.lang.String[])\n"
            + "--- 12 method m 3 0 0 100 159 0 0 6 demo.Util.helper()\n--- 110 method l 10 0 0 800 159 12 61 4 demo.App.work()\n"
            + "---- 61 method m 20 0 0 500 110 0 0 5 demo.App.calc(int)\nEnd cct\n"));
    }

    @Test
    public void coverageSessionDumpsAndClones() throws Exception {
        File jpc = CovImportTest.jpc(tmp.newFile("run.jpc"), 0xCABE6DFEL);
        File clone = new File(tmp.getRoot(), "clone.jpc");
        // "clone" writes a copy to the given path, which is then opened as a coverage session to
        // show the copy is readable.
        String out = HeapDumps.run(0, cmd("-s", jpc.getPath(), "-", "classes,", "dump,", "clone", clone.getPath() + ",", "q"));
        assertTrue(out, out.contains("Retrieved information for 2 classes.\nclass demo/Node\nmethod run()V + lines conds\n"
            + "line 10 +\ncond 154 ifne -T +F\ncond 153 ifeq +T -F\nline 11 -\n"));
        assertTrue(out, out.contains("method pick(I)I + lines switches\n"));
        assertTrue(out, out.endsWith("ok.\n"));
        CovSnapshotSession s = CovSnapshotSessionFactory.getSnapshotSession(clone.getPath(), tmp.getRoot().getPath());
        assertEquals("demo/util/Helper", s.getClassData()[1].getName());
        s.closeAsIs();
    }

    @Test
    public void genSectionsThenWipeThem() throws Exception {
        String jph = importText();
        // HEAP plus the four sections -g generates.
        String generated = "[ClassInfo_2, HeapGraphMap_2, HeapRecords_4, HeapRfrs_2, RecordsByClassIndex_1, "
            + "RecordsByClass_1, ReservedIDs_1, Strings_1]";
        String out = HeapDumps.run(0, cmd("-g", jph));
        assertTrue(out, out.endsWith("100% complete.\n"));
        assertEquals(generated, sections(jph));
        // Wiping with "clean" removes just the generated sections; the snapshot is regenerated
        // first so the long option form starts from the same state.
        Cmd.main(new String[] {"-w", "clean", jph});
        assertEquals(HEAP, sections(jph));
        HeapDumps.run(0, cmd("-g", jph));
        Cmd.main(new String[] {"-jp_wipe_section=clean", jph});
        assertEquals(HEAP, sections(jph));
    }

    @Test
    public void rebuildCompressesTheSections() throws Exception {
        String jph = importText();
        // Taken before the rebuild so the sizes can be compared.
        long length = new File(jph).length();
        Cmd.main(new String[] {"-R", jph});
        assertTrue(new File(jph).length() < length);
        Container c = ContainerFactory.containerFromFile(jph);
        // The rebuilt container must still pass check() and keep the same section set.
        c.check();
        c.close();
        assertEquals(HEAP, sections(jph));
    }

    @Test
    public void checksumOfAFileAndOfATextDumpSnapshot() throws Exception {
        File txt = tmp.newFile("dump.txt");
        Files.write(txt.toPath(), IBMDumpImportTest.TEXT_DUMP.getBytes("UTF-8"));
        // Computed in this JVM on the same file, giving the value the child must print.
        long sum = TextGraphBuilder.fileChecksum(txt.getPath());
        assertEquals("File checksum: " + sum + "\n", HeapDumps.run(0, cmd("-k", txt.getPath())));
        String jph = new File(tmp.getRoot(), "text.jph").getPath();
        // -t imports the text dump into a new snapshot; -k on it then reports the absolute source
        // path together with the same checksum.
        HeapDumps.run(0, cmd("-t", txt.getPath(), jph));
        assertEquals("Original imported heap dump file: " + txt.getAbsolutePath() + "\nChecksum for imported heap dump: "
            + sum + "\n", HeapDumps.run(0, cmd("-k", jph)));
    }

    @Test
    public void compressThenDecompress() throws Exception {
        String jph = importText();
        String z = new File(tmp.getRoot(), "z.jph").getPath();
        String u = new File(tmp.getRoot(), "u.jph").getPath();
        Cmd.main(new String[] {"-z", jph, z});
        // Compresses and decompresses in turn; only the result's validity and its HeapRecords_4
        // section are checked.
        Cmd.main(new String[] {"-u", z, u});
        Container c = ContainerFactory.containerFromFile(u);
        c.check();
        assertTrue(c.containsSection("HeapRecords", 4));
        c.close();
    }

    @Test
    public void missingDumpEndsImport() throws Exception {
        // The hprof file never exists in the fresh folder, so the import fails on reading and
        // passes 255 as the expected status.
        String out = HeapDumps.run(255, cmd("-H", new File(tmp.getRoot(), "none.hprof").getPath(), "x"));
        assertTrue(out, out.contains("I/O error while reading the hprof dump."));
    }
}
