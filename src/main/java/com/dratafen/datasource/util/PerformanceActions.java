package com.dratafen.datasource.util;

/**
 * The actions used with performance filtering.
 * <p>
 * PerformanceActions are initialized in the following way:
 * <ul>
 * <li>{@link PerformanceActions#METHOD}
 * <li>{@link PerformanceActions#ENCAPSULATED}
 * <li>{@link PerformanceActions#LINE}
 * <li>{@link PerformanceActions#NATIVE} 
 * </ul>
 *
 */
public class PerformanceActions extends FilterActions {

    /**
     * Report timings line-by-line.
     */
    public static final PatternAction LINE =
        new PatternAction("line", true);

    /**
     * Report total time elapsed of traced method.
     */
    public static final PatternAction METHOD =
        new PatternAction("method", true);

    /**
     * Don't do anything to methods matching this pattern.
     */
    public static final PatternAction ENCAPSULATED =
        new PatternAction("encapsulated", false);

    /**
     * Only output native methods without printing any timestamps.
     */
    public static final PatternAction NATIVE =
        new PatternAction("native", true);
    
    /**
     * Must stay below the action constants: static fields initialize in textual order, so the
     * constructor would otherwise receive nulls.
     */
    private static final PerformanceActions mInstance =
            new PerformanceActions();
    
    /**
     * The singleton instance of this class.
     *
     * @return the instance
     */
    public static PerformanceActions instance() {
        return mInstance;
    }

    /**
     * Private, so mInstance is the only instance and instance() always returns it.
     */
    private PerformanceActions() {
        super(new PatternAction[]
                {METHOD, ENCAPSULATED, LINE, NATIVE},
                METHOD, METHOD, ENCAPSULATED);
    }
}
