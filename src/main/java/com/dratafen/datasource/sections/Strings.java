/*
 * Reads strings out of a section by offset, taking bytes from the offset up to the first zero byte
 * or the end of the section and decoding them as UTF-8.
 */
package com.dratafen.datasource.sections;

import com.dratafen.datasource.container.ReadableSection;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Section of NUL-terminated strings, addressed by their offset. Offset 0 is
 * the empty string.
 */
public abstract class Strings {

    private final ReadableSection mSection;

    protected Strings(ReadableSection section, AbstractSectionFactory factory) {
        mSection = section;
    }

    protected ReadableSection getSection() {
        return mSection;
    }

    public String getString(long offset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An offset at or past the section size reads no bytes and yields the empty string.
        for(long i = offset; i < mSection.size(); i++) {
            byte b = mSection.getByte(i);
            if(b == 0) break;
            bytes.write(b);
        }
        try {
            return bytes.toString("UTF-8");
        } catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
