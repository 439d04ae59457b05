/*
 * Writes two sections into a new empty container, reopens it from disk and reads them back as raw
 * bytes, as a long and through the coverage Strings_1 reader. A second test expects
 * ContainerException for a file that is not a container.
 */
package com.dratafen.datasource.container;

import com.dratafen.datasource.sections.cov.SectionFactory;
import com.dratafen.datasource.sections.cov.Strings_1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ContainerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * UTF-8 encodes é in two bytes, so the array is 12 bytes long: "héllo" starts at 5, and its
     * closing zero sits at 11.
     */
    private static final byte[] STRINGS = "\0abc\0h\u00e9llo\0".getBytes(StandardCharsets.UTF_8);

    /**
     * Reads a whole section into a byte array; the cast assumes the section size fits in an int.
     */
    private static byte[] bytes(Container c, String name, int version) throws Exception {
        ReadableSection s = c.getSection(name, version);
        return s.subsection(0, (int) s.size());
    }

    @Test
    public void sectionsSurviveCommitAndReopen() throws Exception {
        File f = tmp.newFile("a.jpc");
        Container c = ContainerFactory.buildEmptyContainer(f, 0, 2, 0, 1000L, 2000L, 1, "prog");
        // Sized exactly to STRINGS, just as the Other section below is sized to the 8 bytes of one
        // long.
        WritableSection ws = c.createSection("Strings", 1, STRINGS.length);
        ws.putBytes(STRINGS);
        c.commitSection(ws);
        WritableSection other = c.createSection("Other", 3, 8);
        other.putLong(0x1122334455667788L);
        c.commitSection(other);
        c.close();

        c = ContainerFactory.containerFromFile(f);
        c.check();
        assertEquals(2, c.getNumSections());
        assertEquals("prog", c.getHeader().getProgramName());
        assertArrayEquals(STRINGS, bytes(c, "Strings", 1));
        assertEquals(0x1122334455667788L, c.getSection("Other", 3).getLong(0));
        // Sections are found by name and version together, so Other exists only as version 3.
        assertFalse(c.containsSection("Other", 1));
        Strings_1 strings = (Strings_1) new SectionFactory(c).getSection(Strings_1.class);
        // Indexes are byte offsets of zero-terminated strings: 0 gives the empty string before the
        // first zero, 1 gives "abc", 5 gives "héllo" after the zero at 4.
        assertEquals("", strings.getString(0));
        assertEquals("abc", strings.getString(1));
        assertEquals("h\u00e9llo", strings.getString(5));
        c.close();
    }

    @Test(expected = ContainerException.class)
    public void aFileThatIsNoContainerIsRefused() throws Exception {
        File f = tmp.newFile("junk.jph");
        java.nio.file.Files.write(f.toPath(), "not a container at all".getBytes());
        // Opening fails here, so the test never gets a container to close.
        ContainerFactory.containerFromFile(f);
    }
}
