/*
 * Exposes a profiled class's id and name, a method count, an iterator over its PerfMethodInfo
 * entries, and optional source text.
 */
package com.dratafen.datasource.session.perf;

import com.dratafen.datasource.session.view.callstruct.CallStructClassInfo;

import java.util.Iterator;

/**
 * Class info for classes in Perf Session
 */
public interface PerfClassInfo extends CallStructClassInfo
{
    long getId();

    String getName();

    int getNumMethods();

    Iterator<PerfMethodInfo> getMethods();

    boolean hasSource();

    String getSource();
}
