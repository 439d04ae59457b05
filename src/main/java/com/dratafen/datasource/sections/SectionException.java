package com.dratafen.datasource.sections;

/**
 * Thrown when a section of a container cannot be read, written or built.
 */
public class SectionException extends Exception {

    public SectionException(String message) {
        super(message);
    }

    public SectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public SectionException(Throwable cause) {
        super(cause);
    }
}
