/*
 * Caches file blocks behind soft references, in slots chosen by getIndex of the block offset, on
 * top of a copy-on-write layer that holds dirty buffers. get looks in the dirty buffers first,
 * then in the soft cache, and builds a block on a miss. getWritable works on the block that the
 * last get left in mBlock, so it must follow a get of the same offset.
 */
package com.dratafen.datasource.container;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class SoftBlockCache extends CopyOnWrite {
	private SparseArray<SoftReference<Block>> mBlocks;
	private Block mBlock;
	
	SoftBlockCache(FileChannel channel) {
		super(channel);
		mBlocks = new SparseArray<SoftReference<Block>>(10);
	}

	@Override
	ByteBuffer get(long offset) throws IOException {
		ByteBuffer dirty = super.lookup(offset);
		if (dirty != null) {
			mBlock = null;
			return dirty;
		}

		SoftReference<Block> soft;
		int location = getIndex(offset);
		
		soft = mBlocks.get(location); // this could be ArrayOutOfBound if offset is a bogus value
		mBlock = soft == null ? null : soft.get();
		if (mBlock == null) {
			mBlock = createBlock(offset);
			soft = new SoftReference<Block>(mBlock);
			mBlocks.set(location, soft);
		}
		assert mBlock.getOffset() == offset;
		return mBlock.asReadOnly();
	}
	
	@Override
	ByteBuffer getWritable(long offset) {
		assert mBlock != null;
		assert mBlock.getOffset() == offset : 
			"Block: " + mBlock.getOffset() + "; " + offset;
		
		ByteBuffer writable = mBlock.asReadWrite();
		dirty(offset, writable);
		// The block is reset once its buffer has been handed to the dirty set, so a later get of
		// this offset is answered from the dirty buffers.
		mBlock.reset();
		return writable;
	}
	
	@Override
	protected void cleaned(long offset, ByteBuffer buffer) {
		Block block;
		
		int location = getIndex(offset);
		SoftReference<Block> soft = mBlocks.get(location);
		block = soft == null ? null : soft.get();
		if (block == null) {
			block = new Block(offset, buffer);
			soft = new SoftReference<Block>(block);
			mBlocks.set(location, soft);
		}
		
		block.reset(offset, buffer);
	}

	@Override
	void clear() {
		super.clear();
		mBlocks.clear();
		mBlock = null;
	}
}
