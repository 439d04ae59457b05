/*
 * Answers heap-record queries for ids over a JVMTI heap dump. Each method resolves the id to a
 * record offset through the graph map, then reads that record's fields from the dump. Ids that
 * land on root records are told apart by comparing the id with the record's own id.
 */
package com.dratafen.datasource.sections.md;

public class JVMTIHeapDumpAccess implements HeapRecordInterface {
	private final HeapGraphMap_2 mMap;
	private final JVMTIHeapDump mHeap;

	JVMTIHeapDumpAccess( HeapGraphMap_2 map, JVMTIHeapDump heap ) {
		mMap = map;
		mHeap = heap;
	}

	// maps a JVMTI root kind to the corresponding heap record root type
	public static int mapRootType( int jvmtiType ) {
		// Kind 2 yields 5 and kind 4 yields 3; kind 7 and any unlisted kind both yield 255.
		switch( jvmtiType ) {
			case 1:
				return 1;
			case 2:
				return 5;
			case 3:
				return 7;
			case 4:
				return 3;
			case 5:
				return 2;
			case 6:
				return 6;
			case 7:
				return 255;
			default:
				return 255;
		}
	}

	@Override
	public int getRecordType( long id ) {
		long offset = mMap.checkedOffset(id);
		if( mHeap.getRecordType( offset ) == JVMTIHeapDump.OBJECT_REF_RECORD ) {
			return 33;
		}
		// A root record whose own id matches is the root itself; any other id mapped to this
		// offset is reported as 33.
		if( id == mHeap.getID(offset) ) {
			return mapRootType( mHeap.getKind(offset) );
		}
		return 33;
	}

	@Override
	public boolean exists( long id ) {
		return mMap.contains( id );
	}

	@Override
	public int getArrayLength( long id ) {
		// not supported
		return -1;
	}

	@Override
	public long getInstanceSize( long id ) {
		long offset = mMap.checkedOffset(id);
		return mHeap.getSize(offset);
	}

	@Override
	public long getInstanceClass( long id ) {
		long offset = mMap.checkedOffset(id);
		if( mHeap.getRecordType( offset ) == JVMTIHeapDump.OBJECT_REF_RECORD ) {
			return mHeap.getRefClass( offset );
		} else {
			// root record
			if( id == mHeap.getID(offset) ) {
				return 0; // no class for root
			} else {
				// The id is not the root's own id, so the record's reference class is returned,
				// matching getRecordType's 33.
				return mHeap.getRefClass( offset );
			}
		}
	}

	@Override
	public int getRootType( long id ) {
		long offset = mMap.getOffset(id);
		return mapRootType( mHeap.getKind(offset) );
	}

	@Override
	public long getThreadID( long id ) {
		long offset = mMap.checkedOffset(id);
		return mHeap.getThreadID(offset);
	}

	@Override
	public int getStackDepth( long id ) {
		long offset = mMap.checkedOffset(id);
		return mHeap.getStackDepth(offset);
	}

	@Override
	public long getMethodID( long id ) {
		long offset = mMap.checkedOffset(id);
		return mHeap.getMethodID(offset);
	}
}
