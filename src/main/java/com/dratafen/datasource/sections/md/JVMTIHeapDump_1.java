/*
 * Binds version 1 of the heap dump section to its parent, passing the section and factory straight
 * through and adding nothing.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;

/**
 * Version 1 of the "JVMTIHeapDump" section.
 */
public class JVMTIHeapDump_1 extends JVMTIHeapDump {

    public JVMTIHeapDump_1(ReadableSection section, AbstractSectionFactory asf) {
        super(section, asf);
    }
}
