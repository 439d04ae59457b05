/*
 * Binds the execution log section to the base ExecutionLog reader, passing only the section to the
 * base class.
 */
package com.dratafen.datasource.sections.cov;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;

public class ExecutionLog_1 extends ExecutionLog {
    public ExecutionLog_1(ReadableSection section, AbstractSectionFactory factory) throws SectionException {
        super(section);
    }
}
