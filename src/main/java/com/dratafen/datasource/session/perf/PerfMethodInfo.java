/*
 * Describes a profiled method: its id, name, owning class and signature, its source span as a
 * start line and line count, and its CCT node type and instrumentation detail.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.perf.enums.CCTNodeType;
import com.dratafen.datasource.session.perf.enums.InstrumentationDetail;
import com.dratafen.datasource.session.view.callstruct.CallStructMethodInfo;

/**
 * Class info for methods in Perf Session
 */
public interface PerfMethodInfo extends CallStructMethodInfo
{
    long getId();

    String getName();

    PerfClassInfo getClassInfo();

    String getClassName();

    String getSignature();

    String getNameWithClass(boolean longForm);

    String getSource();

    int getStartLine();

    int getNumLines();

    boolean containsLine(int line);

    boolean hasLineData();

    CCTNodeType getCCTNodeType();

    InstrumentationDetail getInstrumentationDetail();
}
