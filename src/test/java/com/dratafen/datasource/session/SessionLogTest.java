/*
 * Checks that the system property dratafen.snapshot.log makes a snapshot session write each call,
 * its return value and any exception to that file. The test dumps an idle child JVM's heap, opens
 * the imported snapshot through SnapshotSessionFactory, makes three numbered calls, the last of
 * which fails, and searches the log for their entries. The property is cleared in finally, so it
 * does not stay set for later tests in the same JVM.
 */
package com.dratafen.datasource.session;

import com.dratafen.datasource.session.md.HeapDumps;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.util.Categories;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SessionLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Child JVM main: nothing to hold. */
    public static class Idle {
        public static void main(String[] args) { }
    }

    @Test
    public void everySessionCallLandsInTheLog() throws Exception {
        File hprof = tmp.newFile("idle.hprof");
        HeapDumps.dump(Idle.class, hprof);
        String jph = HeapDumps.importDump(hprof, tmp.getRoot()).get(0);
        File log = new File(tmp.getRoot(), "calls.log");
        // The property is set before the session is opened; the checks below expect the first
        // session call to be numbered 1.
        System.setProperty("dratafen.snapshot.log", log.getPath());
        try {
            MDSnapshotSession s = (MDSnapshotSession) SnapshotSessionFactory.getSnapshotSession(jph, null);
            Categories c = new Categories();
            c.loadDefaults();
            // getDefaultMatcher runs first, as an argument, so it is logged as call [1], and
            // getInstanceViewConfig follows as call [2].
            s.getInstanceViewConfig(s.getDefaultMatcher(), InstanceViewConfig.CRITERIA_HEAP_MEM, c);
            try {
                // This is call [3]: the target directory does not exist, so saveAs must throw, and
                // the log must record the exception class.
                s.saveAs(new File(tmp.getRoot(), "no/such/dir/x.jph").getPath());
                fail("saved into a missing directory");
            } catch (SnapshotSessionException expected) {
            }
            // The log is read only after the failing call, so all three entries should be in it.
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains("[1]: ") && text.contains(".getDefaultMatcher()"));
            assertTrue(text, text.contains("[2]: ") && text.contains(".getInstanceViewConfig("));
            assertTrue(text, text.contains("[2]: returning "));
            assertTrue(text, text.contains("[3]: Exception: " + SnapshotSessionException.class.getName()));
            s.closeAsIs();
        } finally {
            System.clearProperty("dratafen.snapshot.log");
        }
    }
}
