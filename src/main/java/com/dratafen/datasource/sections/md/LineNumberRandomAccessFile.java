package com.dratafen.datasource.sections.md;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * A Random Access File wrapper that maintains a line number.
 */

class LineNumberRandomAccessFile {
    /**
     * The line count is the number of readLine calls since construction, not the line at the file
     * pointer. Only reset moves it back.
     */
    private RandomAccessFile mFile;
    private int mLineno;
    private HashMap<String, MarkState> mMarkStateMap;

    /**
     * Constructs a brand new object.
     *
     * @param file random access file to decorate
     * @param mode access mode as defined by RandomAccessFile
     */
    public LineNumberRandomAccessFile(File file, String mode) throws FileNotFoundException {
        this(new RandomAccessFile(file, mode));
    }

    /**
     * Constructs a brand new object.
     *
     * @param file random access file to decorate
     */
    public LineNumberRandomAccessFile(RandomAccessFile file) throws FileNotFoundException {
        mFile = file;
        mLineno = 0;
        mMarkStateMap = new HashMap<String, MarkState>();
    }

    public String readLine() throws IOException {
        String s = mFile.readLine();
        // Counted even when readLine returns null at end of file.
        ++mLineno;
        return s;
    }

    /**
     * Peeks one byte. The file pointer is restored even if the read fails, and end of file throws
     * instead of returning -1.
     */
    public char readAhead() throws IOException {
        long pos = mFile.getFilePointer();
        int ch = 0;
        try {
            ch = mFile.read();
        } finally {
            mFile.seek(pos);
        }
        if (ch < 0) {
            throw new EOFException();
        }
        return (char) ch;
    }

    /**
     * May return fewer than len characters near end of file.
     */
    public String readAhead(int len) throws IOException {
        char[] chars = new char[len];
        int charsRead = readAhead(chars);
        StringBuffer buf = new StringBuffer(len);
        buf.append(chars, 0, charsRead);
        return buf.toString();
    }

    /**
     * Reads at most buf.length bytes. Each byte is cast straight to char, so a byte of 0x80 or
     * above sign-extends to U+FF80 through U+FFFF.
     */
    public int readAhead(char buf[]) throws IOException {
        long pos = mFile.getFilePointer();
        byte byteBuf[] = new byte[buf.length];
        int bytesRead = 0;
        try {
            bytesRead = mFile.read(byteBuf);
        } finally {
            mFile.seek(pos);
        }
        if (bytesRead < 0) {
            throw new EOFException();
        }
        for (int i = 0; i < bytesRead; ++i) {
            buf[i] = (char) byteBuf[i];
        }
        return bytesRead;
    }

    /**
     * Unlike readLine, this leaves the line count unchanged. It returns null at end of file.
     */
    public String readAheadLine() throws IOException {
        long pos = mFile.getFilePointer();
        String s = mFile.readLine();
        mFile.seek(pos);
        return s;
    }

    public int getLineNumber() {
        return mLineno;
    }

    /**
     * Save the position of the file and the current line number. The
     * specified marker is associated with the state so the position of the
     * file can be restored by calling reset with the same marker.
     *
     * @param marker marker used for saving and restoring state.
     * @throws IOException
     *     if an I/O error occurs setting the mark
     */
    public void mark(String marker) throws IOException {
        // Marking with an existing marker replaces its saved state.
        mMarkStateMap.put(marker, new MarkState(mFile.getFilePointer(), mLineno));

    }

    /**
     * Position the file at the state specifed by the marker.
     *
     * @param marker marker used when position was marked
     * @throws IOException
     *     If an I/O error occurs resetting to the marker state.
     * @throws NullPointerException
     *     If no state is associated with the marker.
     */
    public void reset(String marker) throws IOException {
        MarkState markState = mMarkStateMap.get(marker);
        mFile.seek(markState.getPos());
        mLineno = markState.getLineno();

    }

    /**
     * Verifies that a mark state exists for a given marker.
     *
     * @param marker marker used when position was marked
     * @return true if a mark state exists for a given marker
     */
    public boolean hasMark(String marker) {
        return mMarkStateMap.containsKey(marker);
    }

    /** State associated with a position in a file */
    private static class MarkState {
        private long pos;
        private int lineno;

        /**
         * Constructs a brand new object.
         *
         * @param pos position within a file
         * @param lineno line number at position
         */
        public MarkState(long pos, int lineno) {
            this.pos = pos;
            this.lineno = lineno;
        }

        public int getLineno() {
            return lineno;
        }

        public long getPos() {
            return pos;
        }
    }
}
