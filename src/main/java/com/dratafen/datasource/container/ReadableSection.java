package com.dratafen.datasource.container;

/**
 * An interface used to retrieve section properties and data.
 */
public interface ReadableSection
{
    /** The size used to store byte objects. */
    int LENGTH_OF_BYTE = 1;

    /** The size used to store character objects. */
    int LENGTH_OF_CHAR = 2;

    /** The size used to store short objects. */
    int LENGTH_OF_SHORT = 2;

    /** The size used to store integer objects. */
    int LENGTH_OF_INT = 4;

    /** The size used to store long objects. */
    int LENGTH_OF_LONG = 8;

    /** The size used to store float objects. */
    int LENGTH_OF_FLOAT = 4;

    /** The size used to store double objects. */
    int LENGTH_OF_DOUBLE = 8;

    /** The size used to store 2 byte unsigned objects. */
    int LENGTH_OF_U2 = 2;

    /** The size used to store 4 byte unsigned objects. */
    int LENGTH_OF_U4 = 4;

    /** The maximum size used to store vlong objects. */
    int MAX_LENGTH_OF_V8 = 9;

    /** The minimum size used to store vlong objects. */
    int MIN_LENGTH_OF_V8 = 2;

    /**
     * Get the name of the section file.
     *
     * @return the name of the section file.
     */
    String getName();

    /**
     * Get the version of the section file. The version allows a tool to determine the format of this section.
     *
     * @return the version of the section file.
     */
    int getVersion();

    /**
     * Moves the read pointer of the channel to the given offset.
     *
     * @param offset The desired offset within the section file you want to reach.
     */
    void toOffset(long offset);

    /**
     * Get the current position of the read pointer in the file channel.
     *
     * @return the current position of the read pointer in the file channel.
     */
    long getOffset();

    /**
     * The remaining number of bytes ( not recno) left to read beyond the current position.
     *
     * @return long  number of bytes left.
     */
    long remaining();

    /**
     * This method returns the size of the section file.
     *
     * @return long  size of the section file.
     */
    long size();

    /**
     * Read the subsection starting at the specified offset and return it as a new byte[].
     *
     * @param offset channel offset where this subsection begins.
     * @param length The number of bytes (not records) to read.
     * @return byte[] corresponding to the requested subsection.
     */
    byte[] subsection(long offset, int length);

    /**
     * Read the byte directly following the previous byte read.
     *
     * @return byte the value of the byte read.
     */
    byte getByte();

    /**
     * Read the byte at recno.
     *
     * @param offset The position to be read.
     * @return byte  the value of the byte read.
     */
    byte getByte(long offset);

    /**
     * Read the next character directly following the previous char read.
     *
     * @return char the value of the char read.
     */
    char getChar();

    /**
     * Read the char at recno.
     *
     * @param offset The position to be read
     * @return char corresponding to the value read.
     */
    char getChar(long offset);

    /**
     * Read the double directly following the previous double read.
     *
     * @return double the value of the double read.
     */
    double getDouble();

    /**
     * Read the double at recno.
     *
     * @param offset The position to be read
     * @return double the value of the double read.
     */
    double getDouble(long offset);

    /**
     * Read the float directly following the previous float read.
     *
     * @return float the value of float read.
     */
    float getFloat();

    /**
     * Read the float at recno.
     *
     * @param offset the postion to be read
     * @return float the value of the float read.
     */
    float getFloat(long offset);

    /**
     * Get the next int directly following the previous int read.
     *
     * @return int the value of the int read.
     */
    int getInt();

    /**
     * Read the int at recno.
     *
     * @param offset the position to be read
     * @return int the value of the int read.
     */
    int getInt(long offset);

    /**
     * Read the short directly following the previous short read.
     *
     * @return short the value of the short read.
     */
    short getShort();

    /**
     * Read the short at recno.
     *
     * @param offset the position to be read
     * @return short the value of the short read.
     */
    short getShort(long offset);

    /**
     * Read the long directly following the previous long read.
     *
     * @return long the value of the long read.
     */
    long getLong();

    /**
     * Read the long at recno.
     *
     * @param offset the position to be read
     * @return long the value of the long read.
     */
    long getLong(long offset);

    /**
     * Get the 2 byte unsigned directly following the previous 2 byte unsigned read.
     *
     * @return int the value of the 2 byte unsigned read.
     */
    int getU2();

    /**
     * Read the 2 byte unsigned at recno.
     *
     * @param offset the position to be read
     * @return int the value of the 2 byte unsigned read.
     */
    int getU2(long offset);

    /**
     * Get the 4 byte unsigned directly following the previous 4 byte unsigned read.
     *
     * @return long the value of the 4 byte unsigned read.
     */
    long getU4();

    /**
     * Read the 4 byte unsigned at recno.
     *
     * @param offset the position to be read
     * @return long the value of the 4 byte unsigned read.
     */
    long getU4(long offset);

    /**
     * Gets the next vlong. A vlong is a variable length long [from 2 - 9 bytes].
     *
     * @return long the value of the vlong read.
     */
    long getV8();

    /**
     * Read the vlong at recno.
     *
     * @param offset the position to be read
     * @return long the value of the VLong read.
     */
    long getV8(long offset);

    /** The ID size is fixed based on the Section specification, this method sets it to long size. */
    void setLongIDSize();

    /** The ID size is fixed based on the Section specification, this method sets it to 4 byte unsigned size. */
    void setU4IDSize();

    /**
     * Gets the next long or int directly following the previous id read. The size returned by this method depends on {@link
     * #setLongIDSize} or {@link #setU4IDSize} methods.
     *
     * @return long the id value
     */
    long getID();

    /**
     * Reads the id at recno.
     *
     * @param offset the position to be read
     * @return long the id value
     */
    long getID(long offset);

    /**
     * Read bytes into the byte array b.
     *
     * @param b byte array
     * @return byte[]
     */
    byte[] getBytes(byte[] b);

    /**
     * Read len bytes off the connection into the byte array b.
     *
     * @param b the array to read into
     * @param offset starting position in b to starts the read into
     * @param len the number of bytes to read
     * @return byte[]
     */
    byte[] getBytes(byte[] b, int offset, int len);
}
