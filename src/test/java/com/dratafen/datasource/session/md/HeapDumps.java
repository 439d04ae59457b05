package com.dratafen.datasource.session.md;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: a real heap dump of a child JVM (OpenJDK 17 writes several HEAP DUMP SEGMENTs),
 * imported the way Cmd -H imports it.
 */
public class HeapDumps {

    /** Starts java (with -ea) on the test class path with the given arguments; output and errors merged. */
    public static Process java(String... args) throws IOException {
        return command(args).start();
    }

    /** The java command of {@link #java}, with DRATAFEN_DEBUG unset. */
    public static ProcessBuilder command(String... args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-ea", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
        b.environment().remove("DRATAFEN_DEBUG");
        return b;
    }

    /**
     * Runs the main method of mainClass in a child JVM, then dumps the child's live heap to hprof
     * (whose name must end in ".hprof"). Keep the objects to be seen in static fields.
     */
    public static void dump(Class<?> mainClass, File hprof) throws Exception {
        Process p = java("-Xmx64m", HeapDumps.class.getName(), mainClass.getName(), hprof.getPath());
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /** Imports an hprof dump (binary or text) as Cmd -H does; returns the snapshots written to dir. */
    public static List<String> importDump(File hprof, File dir) throws Exception {
        List<String> names = new ArrayList<String>();
        MDSnapshotSessionFactory.newHprofDumpTask(hprof.getPath(), "dump", dir.getPath(), names).process();
        return names;
    }

    /** Child JVM: args = main class, hprof file. */
    public static void main(String[] args) throws Exception {
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        new File(args[1]).delete();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[1], true);
    }
}
