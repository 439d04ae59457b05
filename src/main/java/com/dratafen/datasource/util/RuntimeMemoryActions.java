package com.dratafen.datasource.util;

/**
 * The actions used with runtime memory tracking.
 * <p>
 * Specification of a pattern's action affects the filtering as follows:
 * <ul>
 * <li>GCED: Report live objects.
 * <li>TRACE: Trace method calls associated with matching objects.
 * <li>ALLOC: Report object allocations.
 * <li>EXCLUDE: Don't do anything to matching objects.
 * </ul>
 */

public class RuntimeMemoryActions extends FilterActions {
    
    /**
     * Report live objects.
     */
    public static final PatternAction GCED =
        new PatternAction("GCs", true);

    /**
     * Trace method calls associated with matching objects
     */
    public static final PatternAction TRACE =
        new PatternAction("traces", true);

    /**
     * Report object allocations.
     */
    public static final PatternAction ALLOC =
        new PatternAction("allocations", true);

    /**
     * Don't do anything to matched methods.
     */
    public static final PatternAction EXCLUDE =
        new PatternAction("exclude", false);

    /**
     * Must stay below the action constants: static fields initialize in textual order, so the
     * constructor would otherwise receive nulls.
     */
    private static final RuntimeMemoryActions mInstance =
            new RuntimeMemoryActions();
    /**
     * The singleton instance of this class.
     *
     * @return the instance
     */
    public static RuntimeMemoryActions instance() {
        return mInstance;
    }

    /**
     * Private, so mInstance is the only instance and instance() always returns it.
     */
    private RuntimeMemoryActions() {
        super(new PatternAction[]
                {GCED, TRACE, ALLOC, EXCLUDE},
                ALLOC, ALLOC, EXCLUDE);
    }
}
