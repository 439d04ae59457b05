/*
 * Creates an execution log section by handing the readable section to ExecutionLog. The factory
 * argument is not passed on, and SectionException is declared.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.ExecutionLog;
import com.dratafen.datasource.sections.SectionException;

public class ExecutionLog_1 extends ExecutionLog {

    public ExecutionLog_1(ReadableSection rs, AbstractSectionFactory asf) throws SectionException {
        
        super(rs);

    }
}
