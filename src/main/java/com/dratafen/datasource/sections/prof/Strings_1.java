package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.Strings;

/**
 * The string section of a Profiler snapshot. Strings are identified by an offset into the section.
 */
public class Strings_1 extends Strings
{
    /**
     * Adds no behavior. The distinct class is what factories request to get the Profiler string
     * section.
     */
    public Strings_1(final ReadableSection section, final AbstractSectionFactory sectionFactory)
    {
        super(section, sectionFactory);
    }
}
