package com.dratafen.datasource.sections.md;

/**
 * Receives callbacks for the three record forms of a JVMTI heap dump: heap roots, stack roots with
 * thread and frame fields, and object references.
 */
public interface JVMTIHeapDumpListener extends JVMTIConstants {
	public void heapRoot( long offset, byte kind, long id, long ref, long refClass, long size );

	public void stackRoot( long offset, byte kind, long id, long ref, long refClass, long size, long threadID, int stackDepth, long methodID );

	public void objectRef( long offset, byte kind, long ref, long refClass, long size, long rfr, int rfrIndex );
}
