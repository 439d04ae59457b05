package com.dratafen.datasource.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;

/**
 * Pass-through stream keeping an Adler-32 checksum of the bytes returned by read. Bytes passed
 * over by skip are not counted, and reset does not rewind the checksum.
 */
public class AdlerStream extends InputStream {

	/**
	 * Constructor that takes another input stream as its parameter.
	 * Reads on this input stream will be passed through to the
	 * supplied input stream.
	 * @param is the wrapped input stream
	 */
	public AdlerStream(InputStream is) {
		mIS = is;
		mChecksum = new Adler32();
	}
	
	@Override
	public int available() throws IOException {
		return mIS.available();
	}

	@Override
	public void close() throws IOException {
		mIS.close();
	}

	@Override
	public void mark(int readLimit) {
		mIS.mark(readLimit);
	}


	@Override
	public void reset() throws IOException {
		mIS.reset();
	}
	
	@Override
	public long skip(long n) throws IOException {
		return mIS.skip(n);
	}

	@Override
	public boolean markSupported() {
		return mIS.markSupported();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {		
		int ret = mIS.read(b, off, len);
		// Only bytes actually delivered are counted; end of stream and zero-length reads add
		// nothing.
		if(ret > 0)
			mChecksum.update(b, off, ret);
		return ret;
	}

	@Override
	public int read() throws IOException {
		int ret = mIS.read();
		if(ret != -1)
			mChecksum.update(ret);
		return ret;
	}

	public long getChecksum() {
		return mChecksum.getValue();
	}

	private final InputStream mIS;
	private final Adler32 mChecksum;
}
