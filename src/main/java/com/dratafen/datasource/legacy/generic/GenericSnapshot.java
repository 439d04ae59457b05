/*
 * Parses a snapshot's header and section table through a SnapshotReader and exposes them as
 * records and section objects. The constructor reads the fixed header first. It then reads one
 * section header per declared section from the same header stream and turns each into a typed
 * section by its type code. The stream is closed once the table is read. Section contents are not
 * read here: a section later asks this snapshot for its own input stream, which is passed on to
 * the same reader.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.EndianUtil;
import com.dratafen.datasource.legacy.Snapshot;
import com.dratafen.datasource.legacy.SnapshotConstants;
import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotReader;
import com.dratafen.datasource.legacy.SnapshotRecord;
import com.dratafen.datasource.legacy.SnapshotSection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GenericSnapshot implements Snapshot, SnapshotConstants {
    private Header header;

    private ArrayList sections;

    private SnapshotReader reader = null;

    /**
     * Allowance added to the header record size in getHeaderSectionSize; with the fixed 24-byte
     * record the result is 24 + 1024 = 1048.
     */
    private long MAX_SECTION_HEADER_SIZE = 1024L;

    public GenericSnapshot(SnapshotReader reader) throws SnapshotException, IOException {
        this.reader = reader;
        SnapshotDataInput stream = reader.getHeaderInputStream();
        this.header = new Header(stream);
        this.sections = new ArrayList();
        // Section headers follow the file header in the same stream, so they must all be read
        // before the stream is closed below; a declared count of zero leaves the section list
        // empty.
        for (int i = 0; i < this.header.getNumSections(); i++) {
            SnapshotSectionHeader sectionHeader = new SnapshotSectionHeader(stream);
            this.sections.add(newSection(sectionHeader));
        }
        stream.close();
    }

    public SnapshotRecord getHeader() {
        return this.header;
    }

    public long getHeaderSectionSize() {
        return this.header.getRecordSize() + this.MAX_SECTION_HEADER_SIZE;
    }

    public long getIdentifier() {
        return this.header.getIdentifier();
    }

    public Iterator getSections() {
        return this.sections.iterator();
    }

    public void write(OutputStream out) {
    }

    /**
     * Delegates to the reader kept from construction, so sections can still load their data after
     * the header stream has been closed.
     */
    public SnapshotDataInput getSectionInputStream(GenericSnapshotSection section) throws IOException,
            SnapshotException {
        return this.reader.getSectionInputStream(section);
    }

    /**
     * Maps the section header's type code to a specialised section class; any code not listed,
     * such as 2, falls through to a plain GenericSnapshotSection, so sections of other types still
     * appear in the list. Subclasses can override this to handle more codes.
     */
    protected SnapshotSection newSection(SnapshotSectionHeader header) {
        switch (header.getType()) {
            case 1:
                return new SymbolTableSection(this, header);
            case 4:
                return new ViewerDataSection(this, header);
            case 10:
                return new FrameSequenceSection(this, header);
            case 13:
                return new FieldTableSection(this, header);
            case 14:
                return new FieldSymbolSection(this, header);
            case 18:
                return new JplSection(this, header);
            case 26:
                return new ExecutionLogSection(this, header);
        }
        return new GenericSnapshotSection(this, header);
    }

    // Returns true for the native byte order, false for the swapped one
    public static boolean matchDrataFenMagic(long magic) throws SnapshotException {
        if (magic == DRATAFEN_MAGIC) {
            return true;
        }
        // A value that matches only after swapping its bytes marks input in the other byte order;
        // if neither form matches, a SnapshotException is thrown.
        if (EndianUtil.swapUnsignedInt(magic) == DRATAFEN_MAGIC) {
            return false;
        }
        throw new SnapshotException("GenericSnapshot.Exception.InvalidMagic");
    }

    /**
     * Fixed snapshot header record with six fields; the index order used by getFieldValue and
     * getFields matches the declaration order.
     */
    public static class Header implements SnapshotRecord {
        long dratafen_magic = DRATAFEN_MAGIC;

        long identifier;

        long time_date_stamp;

        long size;

        long number_sections;

        long reserved;

        /**
         * Builds an empty header for a new snapshot: size starts at the 24-byte record itself and
         * grows only through addSection.
         */
        public Header(long identifier) {
            this.identifier = identifier;
            this.time_date_stamp = 0L;
            this.size = getRecordSize();
            this.number_sections = 0L;
            this.reserved = 0L;
        }

        /**
         * Reads five unsigned ints in declaration order; the magic field is not read here and
         * keeps its default value.
         */
        public Header(SnapshotDataInput stream) throws IOException {
            this.identifier = stream.readUnsignedInt();
            this.time_date_stamp = stream.readUnsignedInt();
            this.size = stream.readUnsignedInt();
            this.number_sections = stream.readUnsignedInt();
            this.reserved = stream.readUnsignedInt();
        }

        public long getIndex() {
            return 0L;
        }

        /**
         * Indices 0 to 5 return the fields in declaration order, boxed as Long; any other index
         * throws ArrayIndexOutOfBoundsException.
         */
        public Object getFieldValue(int index) {
            switch (index) {
                case 0:
                    return Long.valueOf(this.dratafen_magic);
                case 1:
                    return Long.valueOf(this.identifier);
                case 2:
                    return Long.valueOf(this.time_date_stamp);
                case 3:
                    return Long.valueOf(this.size);
                case 4:
                    return Long.valueOf(this.number_sections);
                case 5:
                    return Long.valueOf(this.reserved);
            }
            throw new ArrayIndexOutOfBoundsException(index);
        }

        public Iterator getFields() {
            ArrayList fields = new ArrayList();
            fields.add(new GenericSnapshotField("DrataFenMagic", getFieldValue(0)));
            fields.add(new GenericSnapshotField("Identifier", getFieldValue(1)));
            fields.add(new GenericSnapshotField("TimeStamp", getFieldValue(2)));
            fields.add(new GenericSnapshotField("Size", getFieldValue(3)));
            fields.add(new GenericSnapshotField("SectionNumber", getFieldValue(4)));
            fields.add(new GenericSnapshotField("Reserved", getFieldValue(5)));
            return fields.iterator();
        }

        public String getName() {
            return "SnapshotHeader";
        }

        public long getDratafen_magic() {
            return this.dratafen_magic;
        }

        public long getIdentifier() {
            return this.identifier;
        }

        public long getTime_date_stamp() {
            return this.time_date_stamp;
        }

        public long getSize() {
            return this.size;
        }

        public long getNumSections() {
            return this.number_sections;
        }

        public long getReserved() {
            return this.reserved;
        }

        public int getRecordSize() {
            return 24;
        }

        /**
         * Keeps size as a running total of this header plus each added section's header size and
         * the size recorded in its section header. For example, starting at 24, a section with an
         * 8-byte header and a recorded size of 100 brings size to 132 and the section count to 1.
         */
        public void addSection(GenericSnapshotSection section) {
            this.size += section.getHeaderSize();
            this.size += section.getSectionHeader().getSize();
            this.number_sections += 1L;
        }
    }
}
