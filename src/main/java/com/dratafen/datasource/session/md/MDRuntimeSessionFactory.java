package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.md.impl.MDRuntimeSessionImpl;

/**
 * Factory for creating in memory runtime sessions
 */
public class MDRuntimeSessionFactory {

    /**
     * Each call returns a new, separate in memory session.
     */
    public static MDRuntimeSession createSession() {
    	return new MDRuntimeSessionImpl();
    }
}
