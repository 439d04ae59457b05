/*
 * Shared constants for the container format: header magic values, container function bits, the
 * footer section marker, and the names Container uses for temporary section files and for rebuilt
 * container files.
 */
package com.dratafen.datasource.container;

import com.dratafen.util.Version;

public interface ContainerConstants
{
	final public static int DRATAFEN_VERSION_INT = Version.FULL_VALUE;
	
    /**
     * The drataFen container header
     */
    public static final int MAGIC_NUMBER = 0xCABE6DFE;
    /**
     * Holds the four bytes of MAGIC_NUMBER in reverse order.
     */
    public static final int LITTLE_ENDIAN_MAGIC = 0xFE6DBECA;
    public static final long MANGLE_NUMBER = 6567669969432771677L;
     
    public static final int PRE_GATEWAY_CONTAINER_VERSION = 32;
    public static final int GATEWAY_CONTAINER_VERSION = 33;
     
    /**
     * Container type
     */
    public static final int FUNCTION_PROFILE = 1;
    /**
     * Each function value here is a distinct single bit, so no two of them overlap.
     */
    public static final int FUNCTION_COVERAGE = 2;
    //RESERVED with old meaning
    public static final int FUNCTION_RESERVED_OLD_HEAP = 4;
    public static final int FUNCTION_HEAP = 8;
    public static final int FUNCTION_HEAP_ATTACH = 16;

    /**
     * Heap function value of older containers, kept apart from FUNCTION_HEAP.
     */
    public static final int METROPOLIS_FUNCTION_HEAP = FUNCTION_RESERVED_OLD_HEAP;
    
    /**
     * Container footer
     */
    public static final long SECTION_MARKER = 7614172581249719701L;
    public static final int SECTION_MARKER_NAME_LENGTH = 32;
    
    /**
     * File constants
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Container.newTempFile passes these as prefix and suffix to File.createTempFile, in the temp
     * directory given to the constructor or else the default one.
     */
    public static final String TEMP_FILE_PREFIX = "jpsnap";
    public static final String TEMP_FILE_EXTENSION = ".tmp";
    /**
     * Suffix of the file rebuildContainer creates in the container's own directory when no
     * destination is given; close then deletes the original and renames this file over it.
     */
    public static final String BACKUP_FILE_EXTENSION = "~";

    
    /**
     * Utility constants
     */
    public static final int COPY_BUFFER_LENGTH = 64 * 1024;
}
