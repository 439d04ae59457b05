package com.dratafen.datasource.session.md.graph;

/**
 * The kinds of heap references, by their JVMTI reference kind code.
 */
public enum EdgeType {
    UNKNOWN(0x00),
    CLASS(0x01),
    FIELD(0x02),
    ARRAY(0x03),
    CLASS_LOADER(0x04),
    SIGNERS(0x05),
    PROTECTION_DOMAIN(0x06),
    INTERFACE(0x07),
    STATIC_FIELD(0x08),
    CONSTANT_POOL(0x09),
    SUPERCLASS(0x0a),
    JNI_GLOBAL(0x15),
    SYSTEM_CLASS(0x16),
    MONITOR(0x17),
    STACK_LOCAL(0x18),
    JNI_LOCAL(0x19),
    THREAD(0x1a),
    OTHER(0x1b);

    private final int mKind;

    private EdgeType(int kind) {
        mKind = kind;
    }

    /**
     * @return the type of the given reference kind; UNKNOWN for unknown kinds, never null
     */
    public static EdgeType get(int kind) {
        for (EdgeType type : values()) {
            if (type.mKind == kind) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
