/*
 * Gives ConsoleSection a constructor that takes a section and a factory, passing only the section
 * to the superclass.
 */
package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ConsoleSection;

public class ConsoleSection_1 extends ConsoleSection {

    public ConsoleSection_1(ReadableSection rs, AbstractSectionFactory asf){
        super(rs);
    }
}
