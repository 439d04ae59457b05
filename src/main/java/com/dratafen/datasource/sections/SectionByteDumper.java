/*
 * Turns a container section into a hex dump. make fetches the section by name and version, and
 * dump prints a header line, then one line per 16 bytes giving the offset, the bytes in hex split
 * into groups, and a printable-ASCII column. The static hexString and pad helpers build
 * fixed-width uppercase hex and are also used by record-based sections.
 */
package com.dratafen.datasource.sections;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ReadableSection;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Dumps a section as raw hex/printable text: each line holds the offset, the
 * bytes in hex and the printable characters.
 */
public class SectionByteDumper {

    private static final int BYTES_PER_LINE = 16;

    private final ReadableSection mSection;
    private final String mName;
    private final int mVersion;

    public SectionByteDumper(ReadableSection section, String name, int version) {
        mSection = section;
        mName = name;
        mVersion = version;
    }

    public static SectionByteDumper make(Container c, String name, int version) throws ContainerException {
        return new SectionByteDumper(c.getSection(name, version), name, version);
    }

    /**
     * Dumps the section, separating the hex bytes into groups of
     * <code>groupBytes</code>.
     */
    public void dump(int groupBytes, PrintStream out) throws IOException {
        long size = mSection.size();
        out.println("Section " + mName + " version " + mVersion + ": " + size + " bytes");
        // A 20-byte section prints two lines, at offsets 0x0000000000000000 and
        // 0x0000000000000010; the second line holds 4 bytes followed by 12 blank slots.
        for(long line = 0; line < size; line += BYTES_PER_LINE) {
            StringBuffer hex = new StringBuffer();
            StringBuffer text = new StringBuffer();
            for(int i = 0; i < BYTES_PER_LINE; i++) {
                // groupBytes must be non-zero because it is used as a divisor; with 4, a space
                // goes before bytes 4, 8 and 12 of each line.
                if(i > 0 && i % groupBytes == 0) hex.append(' ');
                if(line + i < size) {
                    int b = mSection.getByte(line + i) & 0xff;
                    hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    // Past the end of the section, two spaces per missing byte keep the printable
                    // column aligned with full lines.
                    hex.append("  ");
                }
            }
            out.println(hexString(line) + "  " + hex + "  " + text);
        }
    }

    public static String hexString(long l) {
        return "0x" + pad(Long.toHexString(l), 16);
    }

    public static String hexString(int i) {
        return "0x" + pad(Integer.toHexString(i), 8);
    }

    /**
     * Left-pads with zeros to the given width and uppercases, so pad("ff", 4) gives "00FF"; input
     * already longer than the width is returned whole.
     */
    static String pad(String s, int digits) {
        StringBuffer buffer = new StringBuffer();
        for(int i = s.length(); i < digits; i++) buffer.append('0');
        return buffer.append(s.toUpperCase()).toString();
    }
}
