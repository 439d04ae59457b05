/*
 * Adapts the shared Strings section reader to this package, adding a package-private getByte that
 * reads one byte at a given offset of its section.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.Strings;

public class Strings_1 extends Strings {

    public Strings_1(ReadableSection section, AbstractSectionFactory owner) {
        super(section, owner);
    }

    byte getByte(long offset) {
        return getSection().getByte(offset);
    }

}
