package com.dratafen.datasource.util.compactcollections;

import com.dratafen.datasource.util.Hashing;
import gnu.trove.PrimeFinder;

// open-addressing hash map with linear probing; a key of FREE marks an empty slot
public class JPLongLongHashMap {
	/**
	 * Key and value arrays are parallel and of equal length; a slot's value sits at the same
	 * index.
	 */
	ILongArray mKeyArray;
	ILongArray mValueArray;
	private JPLongHashingStrategy mHashFn;

	private float mGrowthFactor = 2.0f;
	private float mLoadFactor = 0.75f;
	private int mSize;
	private int mMaxSize;
	private final static int PROBE_STEP_SIZE = 1;

	/**
	 * Key 0 is rejected. get and put also return 0 for an absent key, so a stored value of 0 looks
	 * the same as absence.
	 */
	static final long FREE = 0;

	public JPLongLongHashMap(ILongArray keyArray, ILongArray valueArray) {
		mKeyArray = keyArray;
		mValueArray = valueArray;
		mHashFn = Hashing.jpLongHashingStrategy();

		assert (mKeyArray.getLength() == mValueArray.getLength());

		mSize = 0;
		// Example: 11 slots allow 8 entries before resizing, which keeps free slots for find to
		// stop at.
		mMaxSize = (int) (mLoadFactor * mKeyArray.getLength());
	}

	public long get(long key) {
		if (key == FREE) {
			// FREE marks empty slots and can't be used as a key
			throw new IllegalArgumentException();
		}

		// get the right slot
		int offset = find(key);

		// no slot for this key?
		if (mKeyArray.get(offset) == FREE) {
			return FREE;
		}

		// slot found
		return mValueArray.get(offset);
	}

	public long put(long key, long value) {
		if (key == FREE) {
			// FREE marks empty slots and can't be used as a key
			throw new IllegalArgumentException();
		}

		// get the right slot
		int offset = find(key);

		// slot found?
		if (mKeyArray.get(offset) == key) {
			// Returns the replaced value; a new key returns FREE.
			long oldValue = mValueArray.get(offset);
			mValueArray.put(offset, value);
			return oldValue;
		}

		// key not found. add it.
		if (mSize >= mMaxSize) {
			resize();

			// find a new slot on the resized array
			offset = find(key);
		}

		// add key and value to free slot
		mSize++;
		mKeyArray.put(offset, key);
		mValueArray.put(offset, value);

		return FREE;
	}

	// delete it. After remove(), the key won't be returned
	// in a subsequent iterator.
	public long remove(long key) {
		if (key == FREE) {
			throw new IllegalArgumentException();
		}

		// locate the remove point
		int j, i = find(key);

		// if we're at a free slot, remove() is easy
		if (mKeyArray.get(i) == FREE) {
			return FREE;
		}

		// Backward-shift deletion: later entries of the probe run are moved into the hole so
		// lookups never stop early at it.
		mSize--;
		long oldValue = mValueArray.get(i);

		j = i % mKeyArray.getLength();

		// walk the rest of the keyArray until we reach the end of
		// this collision chain. 
		while (mKeyArray.get(j) != FREE) {
			// advance to next element
			j = (j + PROBE_STEP_SIZE) % mKeyArray.getLength();

			// calculate the home offset of this element
			int k = Math.abs(mHashFn.computeHashCode(mKeyArray.get(j)))
			        % mKeyArray.getLength();

			// move the element back into the hole if its home slot
			// doesn't lie cyclically between the hole and its position
			if (((j > i) && ((k <= i) || (k > j)))
			        || ((j < i) && ((k <= i) && (k > j)))) {
				// The entry fills the hole and its old slot becomes the new hole.
				mKeyArray.put(i, mKeyArray.get(j));
				mValueArray.put(i, mValueArray.get(j));
				i = j;
			}
		}

		// remove the last value in the chain
		mKeyArray.put(i, FREE);

		return oldValue;
	}

	public boolean containsKey(long key) {
		if (key == FREE) {
			// FREE marks empty slots and can't be used as a key
			throw new IllegalArgumentException();
		}

		int i = find(key);

		// return true if we didn't hit a null slot
		return (mKeyArray.get(i) != FREE);
	}

	public int size() {
		return mSize;
	}

	public JPLongLongIterator iterator() {
		return new JPLongLongIterator(this);
	}

	/**
	 * Returns the slot holding the key, or the first free slot on its probe path.
	 */
	private int find(long key) {
		// get hash code
		int hash = mHashFn.computeHashCode(key);

		// compute probe table offset for hash code
		int i = Math.abs(hash) % mKeyArray.getLength();

		// probe until we hit the key or a free slot
		while (mKeyArray.get(i) != FREE && mKeyArray.get(i) != key) {
			i = (i + PROBE_STEP_SIZE) % mKeyArray.getLength();
		}

		// return offset 
		return i;
	}

	/**
	 * Grows to a prime near twice the current length, with new arrays made by createEmptyArray.
	 */
	private void resize() {
		// Zeroed because each reinserted entry is counted again by put.
		mSize = 0;
		// calc new size
		int newSize = PrimeFinder.nextPrime((int) (mGrowthFactor * mKeyArray.getLength()));

		// create new keyArray
		ILongArray oldKeyArray = mKeyArray;
		ILongArray oldValueArray = mValueArray;
		mKeyArray = mKeyArray.createEmptyArray(newSize);
		mValueArray = mValueArray.createEmptyArray(newSize);

		// Must be set before reinserting, or put would resize again part-way through the copy.
		mMaxSize = (int) (mLoadFactor * mKeyArray.getLength());

		// copy original entries into the new arrays
		for (int i = 0; i < oldKeyArray.getLength(); i++) {
			if (oldKeyArray.get(i) != FREE) {
				// Reinserted through put so each key is rehashed for the new length.
				put(oldKeyArray.get(i), oldValueArray.get(i));
			}
		}
	}

	/**
	 * Self-test with 8-bit arrays; values are kept below 256 so they fit.
	 */
	public static void main(String[] args) {
		int i, j;
		int desiredCapacity = 10;
		int expected, got;

		// test values will range between 0 and max 
		int bits = 8;
		int max = (1 << bits);

		JPLongLongHashMap compactMap = new JPLongLongHashMap(new CompactLongArray(PrimeFinder.nextPrime(desiredCapacity), bits), new CompactLongArray(
		        PrimeFinder.nextPrime(desiredCapacity), bits));

		// add some stuff to the map
		for (i = 1; i < 20; i++) {
			compactMap.put(i, (i * 10) % max);
		}
		System.out.println("max == " + max);
		System.out.println("size == " + compactMap.size());

		// remove a single key
		long removedKey = 5;
		compactMap.remove(removedKey);
		System.out.println("size == " + compactMap.size());

		// check values
		for (j = 1; j < 20; j++) {
			expected = (j * 10) % max;
			got = (int) compactMap.get(j);
			if (got != expected && j != removedKey) {
				System.out.println(j + ": expected " + expected + " ("
				        + Utils.toBinaryString(expected, bits) + "), got " + got
				        + " (" + Utils.toBinaryString(got, bits) + ")");
				System.exit(1);
			}
			else if (j == removedKey && got != FREE) {
				System.out.println(j + ": expected " + FREE + " ("
				        + Utils.toBinaryString((int) FREE, bits) + "), got " + got
				        + " (" + Utils.toBinaryString(got, bits) + ")");
				System.exit(1);
			}
		}
		System.out.println("Passed");

		JPLongLongIterator iter = compactMap.iterator();
		for (int count = 0; count < compactMap.size(); count++) {
			iter.advance();
			System.out.println((count < 10 ? " " : "") + count + ": "
			        + iter.key() + " -> " + iter.value());
		}

		if (compactMap.containsKey(removedKey)) {
			System.out.println("Fail: found removed key in map: " + removedKey);
		}
	}
}
