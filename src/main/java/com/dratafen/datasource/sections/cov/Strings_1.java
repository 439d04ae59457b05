/*
 * Binds the coverage format's strings section to the shared Strings reader, passing the section
 * and factory through unchanged.
 */
package com.dratafen.datasource.sections.cov;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.Strings;

public class Strings_1 extends Strings {

    public Strings_1(ReadableSection section, AbstractSectionFactory factory) {
        super(section, factory);
    }
}
