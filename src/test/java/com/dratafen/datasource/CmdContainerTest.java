package com.dratafen.datasource;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.container.SectionOutputStream;
import com.dratafen.datasource.session.md.HeapDumps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CmdContainerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String importText() throws Exception {
        return HeapDumps.importDump(new File(HeapDumps.class.getResource("hprof-text.txt").toURI()), tmp.getRoot()).get(0);
    }

    @Test
    public void compressThenDecompress() throws Exception {
        String jph = importText();
        String z = new File(tmp.getRoot(), "z.jph").getPath();
        String u = new File(tmp.getRoot(), "u.jph").getPath();
        Cmd.main(new String[] {"-z", jph, z});
        Cmd.main(new String[] {"-u", z, u});
        Container c = ContainerFactory.containerFromFile(u);
        c.check();
        assertTrue(c.containsSection("HeapRecords", 4));
        c.close();
    }

    /** Output of a child JVM that must end by itself. */
    private String run(int exitCode, String... args) throws Exception {
        Process p = HeapDumps.java(args);
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("hangs");
        }
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, exitCode, p.exitValue());
        return out;
    }

    @Test
    public void missingDumpEndsImport() throws Exception {
        String out = run(255, Cmd.class.getName(), "-H", new File(tmp.getRoot(), "none.hprof").getPath(), "x");
        assertTrue(out, out.contains("I/O error while reading the hprof dump."));
    }

    /** A snapshot that opens but whose heap records cannot be read: Prepare reports it and ends. */
    @Test
    public void unreadableSnapshotFailsPrepare() throws Exception {
        String jph = importText();
        Container c = ContainerFactory.containerFromFile(jph);
        c.removeSection("HeapRecords", 4);
        SectionOutputStream o = c.getSectionOutputStream("HeapRecords", 4);
        o.write(new byte[] {1, 2, 3});
        c.commitSection(o);
        c.close();
        String out = run(1, Prepare.class.getName(), jph);
        assertTrue(out, out.contains("Failed: Unable to construct section: HeapRecords"));
    }
}
