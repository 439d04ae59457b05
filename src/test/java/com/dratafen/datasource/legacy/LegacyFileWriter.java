package com.dratafen.datasource.legacy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Test helper: little-endian writer of legacy .jpp/.jpc snapshots; JPInt/JPShort values below 0x8000/0x80 are a
 * plain u2/u1.
 */
public class LegacyFileWriter extends ByteArrayOutputStream {
    /**
     * write(int) keeps only the low 8 bits of each value.
     */
    public LegacyFileWriter b(int... v) { for (int x : v) write(x); return this; }
    /**
     * Low byte first: 0x1234 is written as 34 12.
     */
    public LegacyFileWriter u2(int v) { return b(v & 0xFF, v >> 8 & 0xFF); }
    /**
     * Low half first, so u4 is little-endian too; >>> keeps the high half unsigned.
     */
    public LegacyFileWriter u4(long v) { return u2((int) v & 0xFFFF).u2((int) (v >>> 16)); }
    public LegacyFileWriter raw(String s) { writeBytes(s.getBytes()); return this; }
    public LegacyFileWriter str(String s) { return u2(s.length()).raw(s); }
    public LegacyFileWriter cls(int id, String name, String src, int n) { return b(26).u2(id).u4(0).str(name).str(src).u2(24).b(n); }
    public LegacyFileWriter meth(int id, int cls, String name, String sig) { return b(17).u2(id).u2(cls).str(name).str(sig); }
    public LegacyFileWriter lines(int id, int n, int start) { return b(29).u2(id).b(n).u2(start); }
    public LegacyFileWriter line(int id, int index, int calls) { return line(id, index, calls, 1); }
    public LegacyFileWriter line(int id, int index, int calls, int type) { return b(102).u2(id).u2(index).u2(calls).b(type); }
    /** 36-byte CCT node: self time (u4+u2), cumulative time (u2+u4), memory, method, parent, first child, sibling, calls. */
    public LegacyFileWriter node(int m, int parent, int first, int sibling, int calls, int self, int cum) {
        return node(m, parent, first, sibling, calls, self, cum, 0);
    }

    /** The same with a 3-byte self memory (the top bit set means the value is scaled down by 1000). */
    public LegacyFileWriter node(int m, int parent, int first, int sibling, int calls, int self, int cum, int mem) {
        // The widths add up to 36: 12 for the two times, 4 for memory, then 20 for method, parent,
        // first child, sibling, calls and the fixed bytes between them.
        return u4(self).u2(0).u2(0).u4(cum).u2(mem & 0xFFFF).b(mem >> 16).b(0).u2(0).u2(m).b(0).b(0).u2(parent)
            .u2(first).b(0).b(0).u2(sibling).u2(calls).b(0).b(1, 0, 0);
    }

    /** Writes the file: 24-byte header with the magic, one 36-byte header per section, then the sections' data. */
    public static File write(File f, long magic, int[] types, LegacyFileWriter... data) throws Exception {
        LegacyFileWriter out = new LegacyFileWriter();
        // Six u4 fields make the 24-byte header; the type count is the fifth.
        out.u4(magic).u4(8).u4(0).u4(0).u4(types.length).u4(0);
        // Data starts after every section header; with 7 types that is 24 + 36 * 7 = 276.
        long offset = 24 + 36 * types.length;
        for (int i = 0; i < types.length; i++) {
            // Each section header is 36 bytes: five u4, 12 zero bytes, one u4. The data array
            // needs an entry for each type.
            out.u4(1).u4(types[i]).u4(8).u4(offset).u4(data[i].size()).writeBytes(new byte[12]);
            out.u4(0);
            offset += data[i].size();
        }
        // Written in the same order as the headers, so each offset points at its own data.
        for (LegacyFileWriter d : data) {
            out.writeBytes(d.toByteArray());
        }
        try (FileOutputStream fos = new FileOutputStream(f)) {
            out.writeTo(fos);
        }
        return f;
    }
}
