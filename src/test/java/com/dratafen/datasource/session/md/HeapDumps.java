package com.dratafen.datasource.session.md;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Test helper: a real heap dump of a child JVM (OpenJDK 17 writes several HEAP DUMP SEGMENTs),
 * imported the way Cmd -H imports it.
 */
public class HeapDumps {

    /** java (with -ea) on the test class path with the given arguments, DRATAFEN_DEBUG unset; output and errors merged. */
    public static ProcessBuilder command(String... args) {
        // The child runs the same Java installation and class path as the test, so it can load the
        // test's own main classes. -ea turns on assertions in the child.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-ea", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The child does not inherit DRATAFEN_DEBUG from the test environment, so its output does
        // not change with that variable.
        b.environment().remove("DRATAFEN_DEBUG");
        return b;
    }

    /** Output of a child JVM that must end by itself with that exit code. */
    public static String run(int exitCode, ProcessBuilder b) throws Exception {
        Process p = b.start();
        // A child that does not exit within 60 seconds is killed and the test fails, instead of
        // blocking the build.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("hangs");
        }
        String out = new String(p.getInputStream().readAllBytes());
        // The child's output is the assertion message, so a wrong exit code shows what the child
        // printed.
        assertEquals(out, exitCode, p.exitValue());
        return out;
    }

    /**
     * Runs the main method of mainClass in a child JVM, then dumps the child's live heap to hprof
     * (whose name must end in ".hprof"). Keep the objects to be seen in static fields.
     */
    public static void dump(Class<?> mainClass, File hprof) throws Exception {
        // The child runs HeapDumps.main, not mainClass, so the dump is taken in the same JVM after
        // mainClass has run. The small heap limit keeps the dump small.
        run(0, command("-Xmx64m", HeapDumps.class.getName(), mainClass.getName(), hprof.getPath()));
    }

    /** Imports an hprof dump (binary or text) as Cmd -H does; returns the snapshots written to dir. */
    public static List<String> importDump(File hprof, File dir) throws Exception {
        List<String> names = new ArrayList<String>();
        MDSnapshotSessionFactory.newHprofDumpTask(hprof.getPath(), "dump", dir.getPath(), names).process();
        return names;
    }

    /** Child JVM: args = main class, hprof file. */
    public static void main(String[] args) throws Exception {
        // Class.forName initializes mainClass, so its static fields are set even when its main is
        // empty. The cast passes the empty array as the one argument instead of spreading it as
        // varargs.
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        // dumpHeap refuses to write to an existing file, so any earlier dump is deleted first.
        new File(args[1]).delete();
        // live=true dumps only reachable objects. Anything not held by a static field may be
        // missing.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[1], true);
    }
}
