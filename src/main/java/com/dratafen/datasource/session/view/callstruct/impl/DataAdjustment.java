/*
 * Kinds of change passed to adjustData, such as MERGE in DataTreeMerger.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

public enum DataAdjustment
{
	MERGE, MERGE_CHILD, PRUNE, ISOLATE,
	RECURSIVE_PATH, RECURSIVE_PARENT, RECURSIVE_CHILD, RECURSIVE_PARENT_IS_RECURSIVE_CHILD
}
