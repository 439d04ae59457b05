/*
 * Holds the identity of an imported heap dump file: modification time, absolute path, length and
 * checksum. It moves these to or from a section in a fixed layout starting at offset 0: long time,
 * int name byte count, the name bytes, long length, then long checksum.
 */
package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImportedHeapDumpInfo_1{
		
	private long mLastModified;
	private String mFileName;
	private long mChecksum;
	private long mFileLength;
	
	/**
	 * Reads the fields back in write order. The name bytes are decoded with the platform default
	 * charset, the same charset the writing constructor encodes with.
	 */
	public ImportedHeapDumpInfo_1( ReadableSection section,AbstractSectionFactory sectionFactory){
		section.toOffset(0);
		mLastModified = section.getLong();
		int nameLength = section.getInt();
		ByteArrayOutputStream name = new ByteArrayOutputStream( nameLength );
		for( int i = 0; i < nameLength; i++ ) name.write(section.getByte());
		mFileName = name.toString();
		mFileLength = section.getLong();
		mChecksum = section.getLong();
	}
	
	public ImportedHeapDumpInfo_1(File file,long checksum,WritableSection section){
		mLastModified = file.lastModified();
		mFileName = file.getAbsolutePath();
		mChecksum = checksum;
		
		byte[] nameBytes = mFileName.getBytes();
		int nameLength = nameBytes.length;
		mFileLength = file.length();
		
		section.toOffset(0);
		section.putLong(mLastModified);
		section.putInt(nameLength);
		section.putBytes(nameBytes);
		section.putLong(mFileLength);
		section.putLong(mChecksum);
	}

    public long getFileLength(){
        return mFileLength;
    }
	
	public long getLastModified(){
		return mLastModified;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public long getChecksum(){
		return mChecksum;
	}
	
	/**
	 * Matches the bytes written by the File constructor. For a 20-byte path the length is
	 * 4+8+20+8+8 = 48.
	 */
	public static long getSectionLength(File file){
		return 4 + 8 + file.getAbsolutePath().getBytes().length + 8 + 8;
	}
}
