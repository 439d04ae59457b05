/*
 * Adds writes to ReadableSection. Each value kind comes as a pair, one without an offset and one
 * taking an explicit long offset, plus raw byte-array writes.
 */
package com.dratafen.datasource.container;

public interface WritableSection extends ReadableSection {
	void putByte(byte value);
	void putByte(long offset, byte value);
	
	void putChar(char value);
	void putChar(long offset, char value);
	
	void putDouble(double value);
	void putDouble(long offset, double value);
	
	void putFloat(float value);
	void putFloat(long offset, float value);
	
	void putInt(int value);
	void putInt(long offset, int value);
	
	void putShort(short value);
	void putShort(long offset, short value);
	
	void putLong(long value);
	void putLong(long offset, long value);
	
	/**
	 * U2 and U4 take a type wider than their width, int for two bytes and long for four, so
	 * unsigned values keep their full range.
	 */
	void putU2(int value);
	void putU2(long offset, int value);
	
	void putU4(long value);
	void putU4(long offset, long value);
	
	void putID(long id);
	void putID(long offset, long id);
	
	void putV8(long value);
	void putV8(long offset, long value);
	
	void putBytes(byte[] bytes);
	void putBytes(byte[] bytes, int offset, int length);
	
	void updateWithNullV8();
}
