package com.dratafen.datasource.sections.md;

/**
 * Constants shared by parts of JVMTI support.
 */
public interface JVMTIConstants {
}
