/*
 * Writes a small legacy coverage snapshot with LegacyFileWriter and opens it through
 * CovSnapshotSessionFactory, which imports it. The test then compares a text rendering of the
 * class data with DUMP. Other tests save the data to a new snapshot and reopen it, build a
 * coverage Model and check its counts and messages, and give the importer a file with a wrong
 * magic. The dump helper walks the classes, methods, lines with code, and the condition and switch
 * chains of each line, so one string covers the whole structure.
 */
package com.dratafen.datasource.session.cov;

import com.dratafen.datasource.legacy.LegacyFileWriter;
import com.dratafen.datasource.model.coverage.ClassNode;
import com.dratafen.datasource.model.coverage.CoverageNode;
import com.dratafen.datasource.model.coverage.MethodNode;
import com.dratafen.datasource.model.coverage.Model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CovImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the legacy snapshot below holds: class, method and hit mark, lines with conditions and switches. */
    private static final String DUMP = "demo/Node\n run()V + 10+ c154-T+F c153+T-F 11- 12+\n skip(I)Z - 20- 21-\n"
            + "demo/util/Helper\n pick(I)I + 30+ 31+ s-7+9- 32- 33+\n idle()V -\n";

    /** Legacy .jpc: line indexes run from 0 to the MethodLine count inclusive; line 10 is in a catch block. */
    public static File jpc(File f, long magic) throws Exception {
        // Each element is one section, paired by position with types. In the second section each
        // b(51) entry is a method id and a count: methods 3 and 5 have nonzero counts and show +
        // in DUMP, while 4 (count 0) and 6 (no entry) show -.
        LegacyFileWriter[] data = {
            new LegacyFileWriter().cls(1, "demo/Node", "Node.java", 2).meth(3, 1, "run", "()V").lines(3, 2, 10)
                .meth(4, 1, "skip", "(I)Z").lines(4, 1, 20).cls(2, "demo/util/Helper", "Helper.java", 2)
                .meth(5, 2, "pick", "(I)I").lines(5, 3, 30).meth(6, 2, "idle", "()V").b(44),
            new LegacyFileWriter().b(51).u2(3).u2(5).b(51).u2(4).u2(0).b(51).u2(5).u2(2).b(52),
            new LegacyFileWriter().line(3, 0, 5, 3).line(3, 1, 0).line(3, 2, 5).line(4, 0, 0).line(4, 1, 0)
                .line(5, 0, 2).line(5, 1, 1).line(5, 2, 0).line(5, 3, 2).b(45),
            new LegacyFileWriter().u4(3).u2(0).b(0x99, 1, 0).u4(3).u2(0).b(0x9a, 0, 1), // conditions: method, line index, opcode, true, false
            new LegacyFileWriter().u4(5).u2(1).u4(0).u2(2).b(0),                  // switch: method, line index, first case, cases, default
            new LegacyFileWriter().u4(7).b(1).u4(9).b(0),                         // cases: value, count
            new LegacyFileWriter().raw("dratafen.general.program=demo\ndratafen.general.start_time=1000\ndratafen.general.snapshot_time=2000\n")};
        // types[i] goes into the header of data[i], so the two arrays must keep the same length
        // and order.
        int[] types = {1, 15, 2, 19, 20, 21, 26};
        return LegacyFileWriter.write(f, magic, types, data);
    }

    private CovSnapshotSession open(File f) throws Exception {
        return CovSnapshotSessionFactory.getSnapshotSession(f.getPath(), tmp.getRoot().getPath());
    }

    private static String dump(ClassData[] classes) {
        StringBuilder sb = new StringBuilder();
        for (ClassData c : classes) {
            sb.append(c.getName()).append('\n');
            for (MethodData m : c.getMethods()) {
                sb.append(' ').append(m.getName()).append(m.getSig()).append(m.wasHit() ? " +" : " -");
                // hasLineData is tested on every round, so a method without line data, such as
                // idle, prints only its hit mark.
                for (int i = 0; m.hasLineData() && i < m.getNumLines(); i++) {
                    // Indexes without code are skipped; getStartLine() + i gives the source line,
                    // e.g. pick's index 1 is 30 + 1 = 31.
                    if (!m.lineHasCode(i)) continue;
                    sb.append(' ').append(m.getStartLine() + i).append(m.lineHit(i) ? '+' : '-');
                    // Conditions and switches are arrays indexed by line; each entry is the head
                    // of a list walked with next(), or null when the line has none.
                    for (ConditionData cd = m.hasConditions() ? m.getConditions()[i] : null; cd != null; cd = cd.next())
                        sb.append(" c").append(cd.getOpcode()).append(cd.wasTrueHit() ? "+T" : "-T").append(cd.wasFalseHit() ? "+F" : "-F");
                    for (SwitchData sd = m.hasSwitches() ? m.getSwitchData()[i] : null; sd != null; sd = sd.next()) {
                        sb.append(" s").append(sd.wasDefaultHit() ? '+' : '-');
                        for (int k = 0; k < sd.getCaseValues().length; k++)
                            sb.append(sd.getCaseValues()[k]).append(sd.getCaseHits()[k] ? '+' : '-');
                    }
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void legacySnapshotIsImportedOnOpen() throws Exception {
        // The importer accepts this magic, unlike the one in badMagicIsRefused.
        CovSnapshotSession s = open(jpc(tmp.newFile("run.jpc"), 0xCABE6DFEL));
        CovSnapshotSession.CovSnapshotInfo info = s.getSnapshotInfo();
        assertEquals("demo", info.getProgramName());
        // The start time comes from the start_time entry of the properties section.
        assertEquals(1000L, info.getProgramStartTime());
        assertTrue(info.hasLineData() && info.hasConditionData());
        assertFalse(info.hasAbstractMethods());
        assertEquals(DUMP, dump(s.getClassData()));
        s.closeAsIs();
    }

    @Test
    public void cloneKeepsEveryHit() throws Exception {
        CovSnapshotSession s = open(jpc(tmp.newFile("run.jpc"), 0xCABE6DFEL));
        File copy = new File(tmp.getRoot(), "new.jps");
        // The copy is written from the open session's info and class data before the session is
        // closed; the snapshot_time check below shows the properties carry over too.
        CovSnapshotSessionFactory.createSnapshot(copy.getPath(), s.getSnapshotInfo(), s.getClassData());
        s.closeAsIs();
        s = open(copy);
        assertEquals(DUMP, dump(s.getClassData()));
        assertEquals("2000", s.getExecutionLog().getProperty("dratafen.general.snapshot_time"));
        s.closeAsIs();
    }

    @Test
    public void modelCountsHitsAndMisses() throws Exception {
        CovSnapshotSession s = open(jpc(tmp.newFile("run.jpc"), 0xCABE6DFEL));
        // The model is built before closeAsIs, and the assertions after that read only the model.
        Model model = new Model(s, "demo");
        s.closeAsIs();
        CoverageNode root = model.getRoot();
        assertEquals(2, root.getChildren().size());                  // packages demo and demo.util
        assertEquals(2, root.getHitMethods());
        assertEquals(4, root.getTotalMethods());
        // Of 9 lines with code (run 3, skip 2, pick 4), 4 are missed: 11, 20, 21 and 32.
        assertEquals(4, root.getMissedLines(false));                  // of 9
        assertEquals("44.5", root.getValueFromID(600, false));       // missed rounds up, hit down
        assertEquals("55.5", root.getValueFromID(608, false));
        assertEquals("3", root.getValueFromID(622, false));          // conditions: ifeq true, ifne false, case 7
        assertEquals("7", root.getValueFromID(607, false));
        assertEquals("1", root.getValueFromID(622, true));           // less the catch block's conditions
        assertEquals("3", root.getValueFromID(607, true));
        Iterator<ClassNode> classes = model.getClasses();
        ClassNode node = classes.next();
        assertEquals("demo.Node", node.getName());
        // demo.Node has 5 lines with code (run 10 to 12, skip 20 to 21) and misses 11, 20 and 21.
        assertEquals(3, node.getMissedLines(false));
        assertEquals(5, node.getTotalLines());
        // 3 of 5 is exactly 60.0, so no rounding shows here, unlike the root's 4 of 9.
        assertEquals("60.0", node.getValueFromID(600, false));
        assertEquals("1", node.getValueFromID(618, false));
        assertEquals("50.0", node.getValueFromID(617, false));
        assertEquals("-", node.getValueFromID(614, false));
        // This takes the first method of each class: run from demo.Node, then pick from
        // demo.util.Helper.
        MethodNode run = (MethodNode) node.getMethods().next(), pick = (MethodNode) classes.next().getMethods().next();
        assertEquals("2 of 4 conditions missed: ifne(true), ifeq(false)", run.getMissedLinesAndConditions().get(0).getMessage());
        assertEquals("2 of 3 conditions missed: case 9, default case", pick.getMissedLinesAndConditions().get(0).getMessage());
    }

    @Test
    public void badMagicIsRefused() throws Exception {
        // The file has the same content as in the other tests, but the magic is one the importer
        // rejects.
        File f = jpc(tmp.newFile("run.jpc"), 0x12345678L);
        try {
            CovSnapshotSessionFactory.importLegacySnapshot(f, new File(tmp.getRoot(), "out.jps"));
            fail();
        } catch (CovSnapshotSessionException e) {
            // The outer message names the file, and the InvalidMagic text is on the cause.
            assertEquals("Unable to read coverage data from snapshot " + f, e.getMessage());
            assertEquals("GenericSnapshot.Exception.InvalidMagic", e.getCause().getMessage());
        }
    }
}
