/*
 * Runs Prepare in a child JVM and checks its printed report. The successful case imports two
 * snapshots, prepares both in one run and then opens each to find the sections Prepare generates.
 * The failing cases pass 1 to HeapDumps.run and expect a "Failed:" line, one for a snapshot with
 * unreadable heap records and one for a file that is no snapshot.
 */
package com.dratafen.datasource;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.container.SectionOutputStream;
import com.dratafen.datasource.session.md.HeapDumps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Prepare, started as its user starts it, on snapshots of the hprof text example. */
public class PrepareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void preparesEverySnapshot() throws Exception {
        // Both imports go into the same folder and are handed to a single Prepare run.
        String a = CmdTest.importText(tmp.getRoot());
        String b = CmdTest.importText(tmp.getRoot());
        String out = HeapDumps.run(0, HeapDumps.command(Prepare.class.getName(), a, b));
        assertTrue(out, out.startsWith("Dratafen Datasource Prepare "));
        assertTrue(out, out.contains("Preparing " + a + "\n  [") && out.contains("Preparing " + b + "\n  ["));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // separator: "a]\n  Done.\nb]\n  Done.\n" splits into three, giving 2.
        assertEquals(out, 2, out.split("]\n  Done.\n", -1).length - 1);
        for (String f : new String[] {a, b}) {
            Container c = ContainerFactory.containerFromFile(f);
            // The same generated sections that Cmd's -g adds.
            assertTrue(f, c.containsSection("HeapRfrs", 2) && c.containsSection("RecordsByClass", 1)
                && c.containsSection("RecordsByClassIndex", 1) && c.containsSection("HeapGraphMap", 2));
            c.close();
        }
    }

    /** A snapshot that opens but whose heap records cannot be read: Prepare reports it and ends. */
    @Test
    public void unreadableSnapshotFailsPrepare() throws Exception {
        String jph = CmdTest.importText(tmp.getRoot());
        Container c = ContainerFactory.containerFromFile(jph);
        // The section is removed and rewritten with three bytes, so the container still opens but
        // HeapRecords cannot be built.
        c.removeSection("HeapRecords", 4);
        SectionOutputStream o = c.getSectionOutputStream("HeapRecords", 4);
        o.write(new byte[] {1, 2, 3});
        c.commitSection(o);
        c.close();
        String out = HeapDumps.run(1, HeapDumps.command(Prepare.class.getName(), jph));
        assertTrue(out, out.contains("Failed: Unable to construct section: HeapRecords"));
    }

    /** A file that is no snapshot, with a brace in its name: the report names it as it is. */
    @Test
    public void notASnapshotIsReportedWithItsName() throws Exception {
        File junk = tmp.newFile("a{b}.jph");
        Files.write(junk.toPath(), "junk\n".getBytes("UTF-8"));
        String out = HeapDumps.run(1, HeapDumps.command(Prepare.class.getName(), junk.getPath()));
        // The expected message holds the path exactly as given, braces included.
        assertTrue(out, out.contains("\n  Failed: Unable to open snapshot - Snapshot " + junk.getPath()
            + " is not supported with this version.\n"));
    }
}
