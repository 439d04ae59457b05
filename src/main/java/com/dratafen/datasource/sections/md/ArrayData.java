/*
 * Array statistics read through a cursor: toFirstRecord, then nextRecord while hasNextRecord, then
 * the getters describe the current record.
 */
package com.dratafen.datasource.sections.md;

public interface ArrayData {
    String getName();
    long getDrataFenID();
    long getCumulativeCount();
    long getLiveCount();
    long getCumulativeBytes();
    long getLiveBytes();
    long getFirstLiveInstance();

    long getRecordCount();
    void toFirstRecord();
    boolean hasNextRecord();
    void nextRecord();
}
