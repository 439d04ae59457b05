package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.container.ContainerOutputStream;
import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.JavaNames;
import com.dratafen.datasource.util.Resources;
import com.dratafen.datasource.util.TaskUpdate;
import com.dratafen.datasource.util.compactcollections.LongCommonBits;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads an hprof dump file and creates .jph snapshot files from it.  Usage
 * example:
 *
 * <pre>
 * List<String> snapshots = HprofSnapshotBuilder.makeSnapshots("app_dump.hprof", "app_snapshot", ".", null, null);
 * </pre>
 *
 * The second argument to makeSnapshots is a prefix that will be used to
 * create filenames for all the resulting snapshots.  The third argument is
 * the directory where the snapshots will be created (if the third argument
 * is null, the default temporary-file directory will be used).  The names of
 * the created temporary snapshot files will be returned.  After the snapshot
 * file names are retrieved, they can be moved to a different directory and
 * have their extensions changed.
 *
 * A hprof dump can contain data from multiple heap dumps.  Each heap dump
 * will be treated as a separate snapshot.
 */
public class HprofSnapshotBuilder implements HprofDumpListener, JVMTIConstants {
	// snapshot sections
	private static final String SNAPSHOT_EXTENSION = ".jph";	// extension for created snapshot files

	private static final String EXECUTION_LOG_NAME = "ExecutionLog";
	private static final int EXECUTION_LOG_VERSION = 1;

	private static final String HEAPRECORDS_NAME = "HeapRecords";
	private static final int HEAPRECORDS_VERSION = 4;

	private static final String RESERVED_IDS_NAME = "ReservedIDs";
	private static final int RESERVED_IDS_VERSION = 1;

	private static final String STRINGS_NAME = "Strings";
	private static final int STRINGS_VERSION = 1;

	private static final String CLASSINFO_NAME = "ClassInfo";
	private static final int CLASSINFO_VERSION = 2;

	// other constants
	private static final String JAVA_LANG_OBJECT_SIG = "Ljava/lang/Object;";
	private static final String JAVA_LANG_CLASS = "java.lang.Class";
	private static final String UNKNOWN_CLASS_NAME = "<unknown>";
	private static final String UNKNOWN_ARRAY_CLASS_NAME = "[Ljava/lang/Object;";
	private static final String EXELOG_START_TIME = "dratafen.general.start_time";
	private static final String EXELOG_SNAPSHOT_TIME = "dratafen.general.snapshot_time";
	private static final long NS_PER_MS = 1000000L;
	private static final int FIELD_ACC_STATIC = 0x8;

	private File mDump;                                 // hprof dump file
	private String mProgramName;                        // name to give the program
	private RandomAccessFile mDumpFile;                 // random access to dump file
	private long mTimestamp = 0L;                       // timestamp from dump file (in ms)
	private int mSizeID = 0;                            // size of IDs in the hprof file

	// info used to build snapshot
	private String mSnapshotPrefix;                     // the prefix to use for created snapshot files
	private final ArrayList<String> mSnapshotNames =    // the names of all created snapshot files
			new ArrayList<String>();
	private final HashMap<String, StringInfo> mStrings =  // collection of StringInfo objects indexed by
			new HashMap<String, StringInfo>();              //  their strings
	private final TLongObjectHashMap<StringInfo> mStringSerials = // collection of StringInfo objects
			new TLongObjectHashMap<StringInfo>(Hashing.longHashingStrategy()); //  indexed by string IDs
	private final TLongObjectHashMap<ClassInfo> mClassSerials =  // collection of ClassInfo objects
			new TLongObjectHashMap<ClassInfo>(Hashing.longHashingStrategy());  //  indexed by class serials

	private final TLongObjectHashMap<ClassInfo> mClassIDs = // collection of ClassInfo objects
			new TLongObjectHashMap<ClassInfo>(Hashing.longHashingStrategy()); //  indexed by class IDs

	private final TIntObjectHashMap<ClassInfo> mPrimitiveArrays = new TIntObjectHashMap<ClassInfo>(Hashing.intHashingStrategy());
	private final TIntHashSet mGeneratedPrimitives = new TIntHashSet(Hashing.intHashingStrategy());

	private HeapRecords_4.Writer mHeapWriter;		// writes instance/array records
	private HeapIndexer mIndexer;                       // indexes all segments of the current heap dump
	private final ArrayList<HprofHeapParser> mSegments = // segments of the current heap dump
			new ArrayList<HprofHeapParser>();

	private int mHeapRecordCount;                       // number of written instance/array records
	private long mMaxID;                                // maximum ID used by snapshot
	private ClassInfo mJLClass;                         // class information for java.lang.Class
	private File mSnapshotDir;                          // directory to create snapshot files in
	private File mSnapshot;                             // the in-progress snapshot file
	private int mCount;                                 // number of snapshots that have been started
	private Properties mExecutionLog;                   // execution log to insert into snapshot
	private ContainerOutputStream mContainer;           // container to write snapshot to
	private TaskUpdate mTask;                           // for issuing updates in case of long parse
	private long mUpdateSize;
	private long mNextUpdate;
	private long[] mUpdateOffset = new long[2];

	// hprof dump files must be parsed twice to create snapshot
	private static int INDEXER_PASS = 0;                 // processing as HeapIndexer
	private static int IMPORTER_PASS = 1;                // processing as HeapImporter

	// command line entry: hprof dump path and snapshot prefix
	public static void main(String[] args) {
		// args[0] is the dump path and args[1] the snapshot prefix. The snapshots are written to
		// the current directory.
		List<String> snapshots = makeSnapshots(args[0], args[1], ".", null, null);
		if (snapshots == null) {
			System.out.println("Unable to create snapshots");
		} else if (snapshots.size() == 0) {
			System.out.println("Hprof dump did not contain heap data");
		} else {
			System.out.println("Created snapshots:");
			for (int i = 0; i < snapshots.size(); i++) {
				System.out.println(snapshots.get(i).toString());
			}
		}
	}

	// private constructor
	private HprofSnapshotBuilder(String progName, File hprofDump, String snapshotPrefix,
															 File snapshotDir, Properties execLog, TaskUpdate task) throws IOException {
		mDump = hprofDump;
		// Without a program name, the dump's canonical path is used.
		mProgramName = (progName != null ? progName : mDump.getCanonicalPath());
		mSnapshotPrefix = snapshotPrefix;
		mSnapshotDir = snapshotDir;
		mExecutionLog = execLog;
		mDumpFile = new RandomAccessFile(mDump, "r");
		if (task != null) {
			mTask = task;
			long len = mDump.length();
			int expected = task.getExpectedUpdates();
			if (expected > 1) {
				// Each heap is read twice (index pass, then import pass), so progress is spread
				// over twice the file length. For example, a 1000-byte dump with 5 expected
				// updates gives a step of 2000 / 4 = 500.
				mUpdateSize = (2L * len) / (expected - 1);
			} else {
				// With one or no expected update, the step is larger than the total 2 * length
				// that progress can reach, so no update fires before finish().
				mUpdateSize = (2L * len + 1L);
			}
			mNextUpdate = mUpdateSize;
		}
	}

	/**
	 * Make snapshots from given hprof dump.  The resulting snapshot file
	 * names will have the given snapshot prefix, and the actual names can
	 * be retrieved from the returned List of Strings.
	 *
	 * @param hprofDump				the hprof dump file to parse
	 * @param snapshotPrefix	the prefix to use for snapshot names
	 * @param snapshotDir			directory to put the resulting snapshots (or null for the
	 *                        default temporary-file directory)
	 * @param log             current execution log to insert into snapshot, or null if
	 *                        there is no execution log to insert
	 * @param task            TaskUpdate for issuing updates during parse
	 *
	 * @return the names of all the resulting snapshot files
	 *
	 * @exception SnapshotBuilderException if an error occurs
	 */
	public static List<String> makeSnapshots(String hprofDump, String snapshotPrefix, String snapshotDir,
																					 Properties log, TaskUpdate task) {
		return makeSnapshots(null, new File(hprofDump), snapshotPrefix,
			snapshotDir == null ? null : new File(snapshotDir), log, task);
	}

	/**
	 * Make snapshots from given hprof dump.  The resulting snapshot file
	 * names will have the given snapshot prefix, and the actual names can
	 * be retrieved from the returned List of Strings.
	 *
	 * @param progName        the name of the program being profiled
	 * @param hprofDump				the hprof dump file to parse
	 * @param snapshotPrefix	the prefix to use for snapshot names
	 * @param snapshotDir			directory to put the resulting snapshots (or null for the
	 *                        default temporary-file directory)
	 * @param log             current execution log to insert into snapshot, or null if
	 *                        there is no execution log to insert
	 * @param task            TaskUpdate for issuing updates during parse
	 *
	 * @return the names of all the resulting snapshot files
	 *
	 * @exception SnapshotBuilderException if an error occurs
	 */
	public static List<String> makeSnapshots(String progName, String hprofDump,
																					 String snapshotPrefix, String snapshotDir, Properties log, TaskUpdate task) {
		return makeSnapshots(progName, new File(hprofDump), snapshotPrefix,
			snapshotDir == null ? null : new File(snapshotDir), log, task);
	}

	/**
	 * Make snapshots from given hprof dump.  The resulting snapshot file
	 * names will have the given snapshot prefix, and the actual names can
	 * be retrieved from the returned List of Strings.
	 *
	 * @param hprofDump				the hprof dump file to parse
	 * @param snapshotPrefix	the prefix to use for snapshot names
	 * @param snapshotDir			directory to put the resulting snapshots (or null for the
	 *                        default temporary-file directory)
	 * @param log             current execution log to insert into snapshot, or null if
	 *                        there is no execution log to insert
	 * @param task            TaskUpdate for issuing updates during parse
	 *
	 * @return the names of all the resulting snapshot files
	 *
	 * @exception SnapshotBuilderException if an error occurs
	 */
	public static List<String> makeSnapshots(File hprofDump, String snapshotPrefix, File snapshotDir,
																					 Properties log, TaskUpdate task) {
		return makeSnapshots(null, hprofDump, snapshotPrefix, snapshotDir, log, task);
	}

	/**
	 * Make snapshots from given hprof dump.  The resulting snapshot file
	 * names will have the given snapshot prefix, and the actual names can
	 * be retrieved from the returned List of Strings.
	 *
	 * @param progName        the name of the program being profiled
	 * @param hprofDump				the hprof dump file to parse
	 * @param snapshotPrefix	the prefix to use for snapshot names
	 * @param snapshotDir			directory to put the resulting snapshots (or null for the
	 *                        default temporary-file directory)
	 * @param log             current execution log to insert into snapshot, or null if
	 *                        there is no execution log to insert
	 * @param task            TaskUpdate for issuing updates during parse
	 *
	 * @return the names of all the resulting snapshot files
	 *
	 * @exception SnapshotBuilderException if an error occurs
	 */
	public static List<String> makeSnapshots(String progName, File hprofDump,
																					 String snapshotPrefix, File snapshotDir, Properties log, TaskUpdate task) {
		HprofSnapshotBuilder builder = null;
		try {
			builder = new HprofSnapshotBuilder(
				progName, hprofDump, snapshotPrefix, snapshotDir, log, task);
			RandomAccessFile dump = builder.getDumpFile();

			// try to treat dump as a binary hprof dump
			try {
				// The timestamp and ID size are set before parse() because the callbacks rely on
				// them: startSnapshot uses the timestamp and typeSize uses the ID size.
				HprofBinaryParser parser = new HprofBinaryParser(dump, builder);
				builder.setTimestamp(parser.timestamp());
				builder.setIDSize(parser.idSize());
				if (!parser.parse()) {
					builder.cleanup();
					// A cancel by the task is not an error. cleanup() has already cleared the
					// names, so the caller receives an empty list.
					if (task == null || !task.cancelled()) {
						throw new SnapshotBuilderException(Resources.instance().getMessage("hprof_import_aborted_msg"));
					}
				}

			// if dump is not a binary hprof dump, try it as a text dump
			} catch (HprofDumpListener.HprofFormatException e) {
				builder.cleanup();
				// A fresh builder is used because the failed binary attempt may have filled the
				// maps, moved the file pointer and closed the dump file.
				builder = new HprofSnapshotBuilder(
					progName, hprofDump, snapshotPrefix, snapshotDir, log, task);
				dump = builder.getDumpFile();
				try {
					HprofTextParser parser = new HprofTextParser(dump, builder);
					builder.setTimestamp(parser.timestamp());
					builder.setIDSize(parser.idSize());
					if (!parser.parse()) {
						builder.cleanup();
						if (task == null || !task.cancelled()) {
							throw new SnapshotBuilderException(Resources.instance().getMessage("hprof_import_aborted_msg"));
						}
					}
				} catch (HprofDumpListener.HprofFormatException hpe) {
					builder.cleanup();
					throw new SnapshotBuilderException(Resources.instance().getMessage("hprof_import_err_msg"), hpe);
				}
			}
		} catch (IOException e) {
			if (builder != null) builder.cleanup();
			throw new SnapshotBuilderException(Resources.instance().getMessage("hprof_import_io_err_msg"), e);
		}

		// signal task that all parsing is finished
		builder.finish();

		// return snapshot names
		assert builder != null;
		return builder.getSnapshotNames();
	}

	// set timestamp (in ms)
	private void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	// set size for id (4 for 32-bit, 8 for 64-bit)
	private void setIDSize(int size) {
		mSizeID = size;
	}

	// retrieve dump file
	private RandomAccessFile getDumpFile() {
		return mDumpFile;
	}

	// retrieve list of snapshot names
	private List<String> getSnapshotNames() {
		return mSnapshotNames;
	}

	// cleanup after a failed parse
	private void cleanup() {
		// delete in-progress snapshot file
		if (mContainer != null) {
			try { mContainer.close(); } catch (IOException e) {}
			mContainer = null;
			if (mSnapshot != null) mSnapshot.delete();
		}
		// delete previous snapshot files
		for (String name : mSnapshotNames) {
			// Snapshots completed for earlier heap dumps are deleted as well, so a failure leaves
			// none of this dump's snapshot files behind.
			new File(name).delete();
		}
		mSnapshotNames.clear();
		try { mDumpFile.close(); } catch (IOException e) {}
	}


	private void issueUpdates() {
		assert mTask != null;
		// The two pass offsets are summed so that progress runs from 0 up to twice the file length
		// across both passes. update() sets both offsets to the same position, so outside heap
		// parsing the sum is 2 * pos.
		long pos = mUpdateOffset[0] + mUpdateOffset[1];
		// One position jump can cover several steps, so update() may be called more than once here
		// to keep the count of issued updates in line with the progress.
		while (mNextUpdate <= pos) {
			mTask.update();
			mNextUpdate += mUpdateSize;
		}
	}

	// job update method -- updates only once per total file length
	private boolean update() {
		// Without a task, parsing never stops for a cancel. An error reading the file position
		// only means that progress is not advanced this time.
		if (mTask != null) {
			try {
				long pos = mDumpFile.getFilePointer();
				mUpdateOffset[0] = pos;
				mUpdateOffset[1] = pos;
				issueUpdates();
			} catch (IOException ignore) {
			}
			return !mTask.cancelled();
		}
		return true;
	}

	// job update method -- updates twice per total file length (based on pass)
	private boolean update(int pass) {
		// The pass selects which half of mUpdateOffset moves. The other pass's last position keeps
		// counting toward the total.
		assert pass == INDEXER_PASS || pass == IMPORTER_PASS;
		if (mTask != null) {
			try {
				long pos = mDumpFile.getFilePointer();
				mUpdateOffset[pass] = pos;
				issueUpdates();
			} catch (IOException ignore) {
			}
			return !mTask.cancelled();
		}
		return true;
	}

	// signal task that parsing is finished
	private void finish() {
		if (mTask != null) {
			mTask.finishExpectedUpdates();
		}
		try { mDumpFile.close(); } catch (IOException e) {}
	}

	// find or add string info entry and return it
	private StringInfo getStringInfo(String str) {
		StringInfo inf = mStrings.get(str);
		if (inf == null) {
			inf = new StringInfo(str);
			mStrings.put(str, inf);
		}
		return inf;
	}

	// generate next snapshot ID, make sure it is an odd number
	private long generateID() {
		// The result is always odd and always greater than the previous maximum. For example, 10
		// gives 11, and 11 gives 12 | 1 = 13. Because HeapIndexer raises mMaxID to every ID it
		// sees, IDs generated afterwards lie above those IDs.
		mMaxID = (mMaxID + 1) | 0x1;
		return mMaxID;
	}

	// add entry for a class ID that was not found in the hprof dump
	private ClassInfo generateClass(long id, String name) {
		ClassInfo c = new ClassInfo(id, name);
		mClassIDs.put(id, c);
		return c;
	}

	// find class info for the given class serial
	private ClassInfo getClassBySerial(long classSerial) {
		return mClassSerials.get(classSerial);
	}

	// find class info for the given class ID, add entry
	// for unknown stub class if not found
	private ClassInfo getClassByID(long classID) {
		// Unknown IDs get a stub class named "<unknown>", so lookups never return null. A stub is
		// written to the class info only if it is reached as the superclass of a loaded class.
		ClassInfo c = mClassIDs.get(classID);
		if (c == null) {
			c = generateClass(classID, UNKNOWN_CLASS_NAME);
		}
		return c;
	}

	// find class info for the given class ID, add entry
	// with given name if not found
	private ClassInfo getClassByID(long classID, String className) {
		ClassInfo c = mClassIDs.get(classID);
		if (c == null) {
			c = generateClass(classID, className);
		}
		return c;
	}

	// get top n classes by instance count as array of class ids
	private long[] getTopClasses(int n) {
		Object[] classes = mClassIDs.getValues();
		// compareTo orders by descending instance count, so the first n entries are the most
		// frequent classes. Classes removed by unloadClass are not part of mClassIDs and are
		// excluded.
		Arrays.sort(classes);
		TLongArrayList classIDs = new TLongArrayList(n);
		for (int i = 0; i < n && i < classes.length; i++) {
			ClassInfo c = (ClassInfo)classes[i];
			classIDs.add(c.getClassID());
		}
		return classIDs.toNativeArray();
	}

	// initialize the snapshot file, which includes writing the execution
	// log if given.
	private void startSnapshot() throws IOException {
		assert mContainer == null : "Snapshot already started.";
		mCount++;
		mSnapshot = File.createTempFile(
			mSnapshotPrefix, SNAPSHOT_EXTENSION, mSnapshotDir);
		mContainer = new ContainerOutputStream(mSnapshot);

		// calculate start_time and snapshot time (nano-seconds)
		long timestamp = NS_PER_MS * mTimestamp;
		long start_time = timestamp;
		long snapshot_time = 0L;
		// The snapshot time is relative only when the log carries a numeric start time. Otherwise
		// the start time is the dump time and the snapshot time stays 0.
		if (mExecutionLog != null) {
			String start = mExecutionLog.getProperty(EXELOG_START_TIME);
			if (start != null) {
				try {
					start_time = Long.parseLong(start);
					snapshot_time = timestamp - start_time;
					// This writes into the caller's Properties object, so the added entry is
					// visible to the caller after the call.
					mExecutionLog.setProperty(EXELOG_SNAPSHOT_TIME, String.valueOf(snapshot_time));
				} catch (NumberFormatException ignore) {}
			}
		}

		// write snapshot header
		int flags = 9;
		mContainer.writeHeader(
			0, 8, flags, start_time, snapshot_time, mCount, mProgramName);

		// write execution log
		if (mExecutionLog != null) {
			mContainer.startSection(EXECUTION_LOG_NAME, EXECUTION_LOG_VERSION, 0);
			mExecutionLog.store(mContainer, null);
		}
	}

	// finish off snapshot
	private void finishSnapshot() throws IOException {
		assert mContainer != null : "Snapshot not started.";
		// The strings must be written before the class info, because writeStrings assigns the
		// string offsets that writeClass records for names and signatures.
		writeStrings();
		// The class info must be written before the ReservedIDs section, because writeClass
		// generates field IDs that raise mMaxID.
		writeClassInfo();
		mContainer.startSection(RESERVED_IDS_NAME, RESERVED_IDS_VERSION, 0);
		mContainer.putLong(0);
		// mMaxID covers the largest dump ID and every ID generated so far, including root and
		// field IDs.
		mContainer.putID(mMaxID, true); // highest ID in use
		mContainer.close();
		mContainer = null;
		mSnapshotNames.add(mSnapshot.getCanonicalPath());
		mSnapshot = null;
	}

	// write all strings to container
	private void writeStrings() throws IOException {
		mContainer.startSection(STRINGS_NAME, STRINGS_VERSION, 0);
		// Offset 0 always points to this empty string, so real strings start at 1. For example,
		// writing "ab" and then "c" puts "ab" at 1 and "c" at 4, because each string gets a
		// terminating zero byte.
		mContainer.write(0); // save empty string for offset 0
		long offset = 1;
		for (Map.Entry<String, StringInfo> entry : mStrings.entrySet()) {
			StringInfo info = entry.getValue();
			info.setOffset(offset);
			offset += writeString(info.getString());
		}
	}

	// utility to write string with null terminator, returns number of bytes written
	private long writeString(String str) throws IOException {
		try {
			byte[] bytes = str.getBytes("UTF-8");
			mContainer.write(bytes);
			mContainer.write(0);
			long len = bytes.length + 1;
			return len;
		} catch (UnsupportedEncodingException ex) {
			assert false : "JVM is required to support UTF-8";
			throw new SnapshotBuilderException(ex);
		}
	}

	// write class information
	private void writeClass(ClassInfo c) throws IOException {
		// make sure super class has been written
		ClassInfo s = c.getSuperClass();
		// An offset of 0 marks a class that has not been written yet. Writing the superclass first
		// guarantees that scoffset below is a real offset.
		if (s != null && s.getOffset() == 0) {
			writeClass(s);
		}

		// write array class
		long coffset = mContainer.getSectionOffset();
		c.setOffset(coffset);
		long cid = c.getClassID();
		StringInfo name = c.getName();
		if (c.isArrayClass()) {
			ClassInfo_2.writeArrayClass(
				mContainer, cid, name.getOffset());

		// write generic class
		} else {
			long scoffset = s == null ? 0 : s.getOffset();
			long clid = c.getClassLoader();
			int size = c.getInstanceSize();
			int numInstance = c.getNumInstanceFields();
			int numStatic = c.getNumStaticFields();
			ClassInfo_2.writeClass(mContainer, cid, name.getOffset(), 0L, scoffset,
																 clid, size, 0, 0, numInstance + numStatic);

			// write instance field info
			for (int i = 0; i < numInstance; i++) {
				FieldInfo f = c.getInstanceField(i);
				long noffset = f.getName().getOffset();
				long soffset = f.getSignature().getOffset();
				ClassInfo_2.writeField(mContainer, generateID(), coffset, noffset, soffset, 0);
			}

			// write static fields
			for (int i = 0; i < numStatic; i++) {
				FieldInfo f = c.getStaticField(i);
				long noffset = f.getName().getOffset();
				long soffset = f.getSignature().getOffset();
				ClassInfo_2.writeField(mContainer, generateID(), coffset, noffset, soffset, FIELD_ACC_STATIC);
			}
		}
	}

	// count the distinct classes that writeClassInfo will write
	private int countClasses() {
		HashSet<ClassInfo> seen = new HashSet<ClassInfo>();
		for (TLongObjectIterator i = mClassSerials.iterator(); i.hasNext();) {
			i.advance();
			for (ClassInfo c = (ClassInfo)i.value(); c != null && seen.add(c); c = c.getSuperClass()) {
				// walk superclass chain
			}
		}
		for (TIntIterator i = mGeneratedPrimitives.iterator(); i.hasNext();) {
			seen.add(getArrayClass(i.next()));
		}
		return seen.size();
	}

	// write all class information to container
	private void writeClassInfo() throws IOException {
		mContainer.startSection(CLASSINFO_NAME, CLASSINFO_VERSION, 0);
		// The record count is written before any class record, so it must match exactly what the
		// loops below write: every class reached by serial plus its superclass chain, plus the
		// generated primitive array classes.
		int n = countClasses();
		ClassInfo_2.writeRecordCount(mContainer, n);

		// clear all offsets
		for (TLongObjectIterator i = mClassIDs.iterator(); i.hasNext();) {
			i.advance();
			ClassInfo c = (ClassInfo)i.value();
			c.setOffset(0);
		}
		for (TLongObjectIterator i = mClassSerials.iterator(); i.hasNext();) {
			i.advance();
			ClassInfo c = (ClassInfo)i.value();
			c.setOffset(0);
		}
		for (TIntIterator i = mGeneratedPrimitives.iterator(); i.hasNext();) {
			int type = i.next();
			ClassInfo c = getArrayClass(type);
			c.setOffset(0);
		}

		// write out class serials
		for (TLongObjectIterator i = mClassSerials.iterator(); i.hasNext();) {
			i.advance();
			ClassInfo c = (ClassInfo)i.value();
			if (c.getOffset() == 0) writeClass(c);
		}

		// write out primitive arrays not found in dump
		for (TIntIterator i = mGeneratedPrimitives.iterator(); i.hasNext();) {
			int type = i.next();
			ClassInfo c = getArrayClass(type);
			writeClass(c);
			// forget generated classes once written
			mPrimitiveArrays.remove(type);
			mClassIDs.remove(c.getClassID());
		}
		mGeneratedPrimitives.clear();
	}

	// map primitive array element type to primitive array class, need to
	// supply the single character signature name
	private void setArrayClass(char name, ClassInfo c) {
		// map signature name to primitive array element type
		int type;
		// These codes are the hprof basic type codes and must stay the inverse of
		// getPrimitiveName. An unknown letter is ignored when assertions are off.
		switch (name) {
			case 'B': type = 8; break;
			case 'C': type = 5; break;
			case 'D': type = 7; break;
			case 'F': type = 6; break;
			case 'I': type = 10; break;
			case 'J': type = 11; break;
			case 'S': type = 9; break;
			case 'Z': type = 4; break;
			default: assert false : "Unknown array element type name: " + name; type = 0;
		}
		// map primitive array name to class info
		if (type != 0) {
			mPrimitiveArrays.put(type, c);
		}
	}

	// map primitive array element type to signature name, returns null character if
	// no name can be determined
	private static char getPrimitiveName(int t) {
		char name;
		// map primitive array element type to name
		switch (t) {
			case 4: name = 'Z';	break; // T_BOOLEAN
			case 5: name = 'C'; break; // T_CHAR
			case 6: name = 'F'; break; // T_FLOAT
			case 7: name = 'D'; break; // T_DOUBLE
			case 8: name = 'B'; break; // T_BYTE
			case 9: name = 'S'; break; // T_SHORT
			case 10: name = 'I'; break; // T_INT
			case 11: name = 'J'; break; // T_LONG
			default: name = '\0';
		}
		return name;
	}

	// map primitive array element type to class info, generate new
	// class info if no such class exists
	private ClassInfo getArrayClass(int type) {
		ClassInfo c = mPrimitiveArrays.get(type);
		if (c == null) {
			// An unknown element type produces the name "[" without a letter.
			StringBuffer name = new StringBuffer(2);
			name.append("[");
			char n = getPrimitiveName(type);
			if (n != '\0') name.append(n);
			c = generateClass(generateID(), name.toString());
			mGeneratedPrimitives.add(type);
			mPrimitiveArrays.put(type, c);
		}
		return c;
	}

	// return size of given array element type (in bytes)
	private int typeSize(int arrayType) {
		int size;
		switch (arrayType) {
			case 4:
			case 8: size = 1; break;
			case 5:
			case 9: size = 2; break;
			case 6:
			case 10: size = 4; break;
			case 7:
			case 11: size = 8; break;
			// Without assertions, an unknown type falls through to the reference case. Its size is
			// then the dump's ID size, which is 0 until setIDSize has run.
			default: assert false : "Unknown array element type: " + arrayType;
			// unknown types are sized like references
			case 2: size = mSizeID; break;
		}
		return size;
	}

	// return estimated size (in bytes) for an array with the given element
	// type and number of elements
	private int estimateSize(int arrayType, int numElements) {
		int size = typeSize(arrayType);
		// For example, int[3] gives 3 * 4 + 8 = 20 bytes, while byte[2] gives 2 + 8 = 10, which is
		// raised to 16.
		size = size * numElements + 8; // add in space for array header
		if (size < 16) size = 16;
		return size;
	}


	// *******************************************************************
	// ******************** Non-Instance/Array Parsing *******************
	// *******************************************************************

	public boolean string(long strID, String str) {
		mStringSerials.put(strID, getStringInfo(str));
		return update();
	}

	public boolean loadClass(long classSerial, long classID, long traceSerial, long classNameID) {

		// check for redundant record
		if (mClassSerials.containsKey(classSerial) &&
				mClassIDs.containsKey(classID)) {
			return true;
		}

		// generate class info record
		ClassInfo c = new ClassInfo(classID, classNameID);
		mClassSerials.put(classSerial, c);
		mClassIDs.put(classID, c);

		// add primitive array classes
		String name = c.getRawName().getString();
		// A primitive array class has a two-character raw name such as "[I".
		if (name.length() == 2 && name.charAt(0) == '[') {
			setArrayClass(name.charAt(1), c);
		}

		// remember java.lang.Class
		name = c.getName().getString();
		if (name.equals(JAVA_LANG_CLASS)) {
			mJLClass = c;
		}
		return update();
	}


	public boolean unloadClass(long classSerial) {
		ClassInfo c = getClassBySerial(classSerial);
		if (c != null) {
			// The serial entry is kept with its ID set to 0, so the class is still written to the
			// class info while its ID can no longer be looked up.
			long id = c.getClassID();
			mClassIDs.remove(id);
			c.setClassID(0);
		}
		return update();
	}

	public boolean stackFrame(long frameID, long methodNameID, long methodSigID,
															long sourceID, long statusSerial, long lineNum) {
		return update();
	}

	public boolean stackTrace(long traceSerial, long threadSerial, long frameCount, IDEnumeration frames) {
		return update();
	}

	public boolean allocSites(int flags, float cutoffOption, long totalLiveBytes, long totalLiveInstances, long totalAllocBytes,
														long totalAllocInstancs, long sitesCount, HprofAllocParser elements) {
		return update();
	}

	public boolean heapSummary(long totalLiveBytes, long totalLiveInstances, long totalBytesAllocated,
														 long totalInstancesAllocated) {
		return update();
	}

	public boolean startThread(long threadSerial, long threadID, long stackFrameSerial, long threadNameID,
														 long threadGroupNameID, long threadGroupParentNameID) {
		return update();
	}

	public boolean endThread(long threadSerial) {
		return update();
	}

	// *******************************************************************
	// ************************ Heap Parsing *****************************
	// *******************************************************************

	private boolean processHeapDump(HprofHeapParser heap) throws IOException {
		HeapIndexer indexer = new HeapIndexer();
		// The first pass only collects masks, counts and class layouts. heap.reset() rewinds the
		// segment so the import pass can read the same records again.
		boolean parsed = heap.parse(indexer);
		if (parsed) {
			heap.reset();
			parsed = heap.parse(new HeapImporter(indexer));
		}
		return parsed;
	}

	public boolean heapDump(HprofHeapParser heap) throws IOException {
		startSnapshot();
		boolean parsed = processHeapDump(heap);
		if (parsed) {
			finishSnapshot();
		}
		return parsed && update();
	}

	// segments up to the heap dump end form one heap dump: index them now, import them at the end
	public boolean heapDumpSegment(HprofHeapParser heap) throws IOException {
		// The first segment after a heap dump end opens a new snapshot and a new indexer. Later
		// segments add to the same indexer until heapDumpEnd.
		if (mContainer == null) {
			startSnapshot();
			mIndexer = new HeapIndexer();
			mSegments.clear();
		}
		mSegments.add(heap);
		return heap.parse(mIndexer) && update();
	}

	/**
	 * The segments kept since the first one are re-read in order with a single importer. If the
	 * import is aborted, it returns false without finishing the snapshot, and the container is
	 * left for cleanup().
	 */
	public boolean heapDumpEnd() {
		// Without an open snapshot (an end with no segments), this only reports progress.
		if (mContainer != null) {
			try {
				HeapImporter importer = new HeapImporter(mIndexer);
				for (HprofHeapParser heap : mSegments) {
					heap.reset();
					if (!heap.parse(importer)) return false;
				}
				finishSnapshot();
			} catch (IOException e) {
				cleanup();
				throw new SnapshotBuilderException(
					Resources.instance().getMessage("hprof_io_close_err_msg"), e);
			}
		}
		return update();
	}

	public boolean cpuSamples(long totalSamples, long traceCount, HprofCpuParser elements) {
		return update();
	}

	public boolean controlSettings(long bitFlags, int stackTraceDepth) {
		return update();
	}


	// *******************************************************************
	// ******************** Supporting Data Structures *******************
	// *******************************************************************

	// hold string in temporary storage
	private static class StringInfo {
		private String mStr;
		/**
		 * An offset of 0 means the string has not been written yet. Offsets are assigned by
		 * writeStrings for each snapshot.
		 */
		private long mOffset;

		StringInfo(String str) {
			mStr = str;
		}

		String getString() {
			return mStr;
		}

		void setOffset(long offset) {
			mOffset = offset;
		}

		long getOffset() {
			return mOffset;
		}

		/**
		 * Equality and hashing use only the text, so two StringInfo objects with the same text are
		 * equal.
		 */
		public int hashCode() {
			return mStr.hashCode();
		}

		public boolean equals(Object other) {
			return (this == other || (
				(other != null) &&
					(other instanceof StringInfo) &&
					(mStr.equals(((StringInfo)other).getString()))
				));
		}
	}


	// hold field info in temporary storage
	private class FieldInfo {
		private int mType;
		private StringInfo mFieldName;
		private StringInfo mFieldSig;

		/**
		 * A reference field gets the Object signature and a primitive field gets its one-letter
		 * signature. The name is looked up by string ID and is null if that ID never appeared.
		 */
		FieldInfo(int type, long nameID) {
			mType = type;
			mFieldName = mStringSerials.get(nameID);
			char n = getPrimitiveName(type);
			String sig;
			if (n == '\0') {
				sig = JAVA_LANG_OBJECT_SIG;
			} else {
				StringBuffer buf = new StringBuffer(1);
				buf.append(n);
				sig = buf.toString();
			}
			mFieldSig = getStringInfo(sig);
		}

		int getType() {
			return mType;
		}

		StringInfo getName() {
			return mFieldName;
		}

		StringInfo getSignature() {
			return mFieldSig;
		}

		boolean isReference() {
			switch (mType) {
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					return false;
				default:
					return true;
			}
		}
	}


	// hold object reference in temporary storage
	private static class RefInfo {
		private int mType;
		private int mIndex;
		private long mValue;

		RefInfo(int type, long value) {
			this(type, -1, value);
		}

		RefInfo(int type, int index, long value) {
			mType = type;
			mIndex = index;
			mValue = value;
		}

		int getType() {
			return mType;
		}

		int getIndex() {
			return mIndex;
		}

		long getValue() {
			return mValue;
		}
	}


	// hold class info in temporary storage
	private class ClassInfo implements Comparable {
		private static final int DEFAULT_SIZE = 16;

		private long mClassID;
		private long mOffset;
		private StringInfo mRawName;
		private StringInfo mClassName;
		private ClassInfo mSuperClass;
		private long mClassLoader;
		private ArrayList<FieldInfo> mIFields = new ArrayList<FieldInfo>();
		private ArrayList<FieldInfo> mSFields = new ArrayList<FieldInfo>();
		private int mSRCount;
		private ArrayList<RefInfo> mRefs = new ArrayList<RefInfo>();
		private long mInstanceCount;
		private int mInstanceSize = DEFAULT_SIZE;


		ClassInfo(long classID, long nameID) {
			mClassID = classID;
			setName(mStringSerials.get(nameID));
		}

		ClassInfo(long classID, String name) {
			mClassID = classID;
			setName(getStringInfo(name));
		}

		void setClassID(long classID) {
			mClassID = classID;
		}

		long getClassID() {
			return mClassID;
		}

		void setName(StringInfo rawName) {
			mRawName = rawName;
			String name = JavaNames.className(mRawName.getString());
			mClassName = getStringInfo(name);
		}

		StringInfo getName() {
			return mClassName;
		}

		/**
		 * ClassInfo objects persist across heap dumps. A class dump record therefore clears the
		 * fields and refs of earlier dumps before adding its own.
		 */
		void reset() {
			mSFields.clear();
			mSRCount = 0;
			mIFields.clear();
			mRefs.clear();
		}

		StringInfo getRawName() {
			return mRawName;
		}

		/**
		 * Only reference fields get an index, counted among reference static fields. For example,
		 * fields int, Object, long, Object give -1, 0, -1, 1.
		 */
		int addStaticField(FieldInfo field) {
			mSFields.add(field);
			int index;
			if (field.isReference()) {
				index = mSRCount++;
			} else {
				index = -1;
			}
			return index;
		}

		void addInstanceField(FieldInfo field) {
			mIFields.add(field);
		}


		void addRef(int type, long value) {
			// Null references (ID 0) are not recorded.
			if (value != 0) mRefs.add(new RefInfo(type, value));
		}


		void addRef(int type, int index, long value) {
			if (value != 0) mRefs.add(new RefInfo(type, index, value));
		}

		void setSuperClass(ClassInfo superClass) {
			mSuperClass = superClass;
		}

		ClassInfo getSuperClass() {
			return mSuperClass;
		}

		void setClassLoader(long classLoader) {
			mClassLoader = classLoader;
		}

		long getClassLoader() {
			return mClassLoader;
		}

		void setOffset(long offset) {
			mOffset = offset;
		}

		long getOffset() {
			return mOffset;
		}

		void setInstanceSize(int size) {
			// Zero or negative sizes keep the 16-byte default, which keeps the size > 0 assertions
			// in HeapImporter true.
			if (size > 0) {
				mInstanceSize = size;
			}
		}

		int getInstanceSize() {
			return mInstanceSize;
		}

		int getNumStaticFields() {
			return mSFields.size();
		}

		FieldInfo getStaticField(int index) {
			return mSFields.get(index);
		}

		int getNumInstanceFields() {
			return mIFields.size();
		}

		FieldInfo getInstanceField(int index) {
			return mIFields.get(index);
		}

		int getNumRefs() {
			return mRefs.size();
		}

		RefInfo getRef(int index) {
			return mRefs.get(index);
		}

		/**
		 * Any raw name containing '[' counts as an array, including the "[Ljava/lang/Object;"
		 * fallback name for object arrays.
		 */
		boolean isArrayClass() {
			return mRawName.getString().indexOf('[') != -1;
		}

		void incrementCount() {
			mInstanceCount++;
		}

		public int compareTo(Object o) {
			if (o instanceof ClassInfo) {
				ClassInfo c = (ClassInfo)o;
				// The comparison is reversed so that sorting puts the highest instance counts
				// first.
				if (c.mInstanceCount > mInstanceCount) return 1;
				else if (c.mInstanceCount < mInstanceCount) return -1;
				else return 0;
			} else {
				throw new IllegalArgumentException(o.toString());
			}
		}
	}


	// *******************************************************************
	// ********************** Heap Walker Instances **********************
	// *******************************************************************

	// get bit masks
	private class HeapIndexer implements HprofHeapListener {
		private long mRecordCount;        // number of heap dump records (instance/object array record)
		private LongCommonBits mClassMask;
		private LongCommonBits mInstanceMask;
		private ClassInfo mCurrentClass;  // currently loaded class when processing class dump records

		// constructor
		private HeapIndexer() {
			mRecordCount = 0L;
			// mMaxID restarts at 0 for each heap dump, so each snapshot's reserved-ID range only
			// reflects that dump's IDs and the IDs generated for it.
			mMaxID = 0L;
			mClassMask = new LongCommonBits();
			mInstanceMask = new LongCommonBits();
			mCurrentClass = null;
		}

		// update max ID
		private void updateMaxID(long id) {
			if (id > mMaxID) {
				mMaxID = id;
			}
		}

		// JVM_SPEC heap dump record parsing
		public boolean heapRecordRootUnknown(long id) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			// Roots with ID 0 are not counted, which is the same condition under which
			// HeapImporter writes a root.
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootJNIGlobal(long id, long refID) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootJNILocal(long id, long threadSerial, long frame) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootJavaFrame(long id, long threadSerial, long frame) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootNativeStack(long id, long threadSerial) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootStickyClass(long id) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootThreadBlock(long id, long threadSerial) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootMonitorUsed(long id) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordRootThreadObject(long id, long threadSerial, long stackTraceSerial) {
			updateMaxID(id);
			mInstanceMask.addBits(id);
			if (id != 0L) mRecordCount++;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordClassDump(long classID, long stackTraceSerial, long superClassID, long classLoaderID,
																			 long signersID, long protDomainID, long instanceSize) {
			updateMaxID(classID);
			mClassMask.addBits(classID);
			updateMaxID(superClassID);
			mClassMask.addBits(superClassID);
			updateMaxID(classLoaderID); // class loader is not added to the class mask
			updateMaxID(signersID); // signers are not added to the class mask
			updateMaxID(protDomainID); // protection domain is not added to the class mask
			mRecordCount++;

			// create class info
			mCurrentClass = getClassByID(classID);
			mCurrentClass.reset();
			if (superClassID != 0L) {
				ClassInfo superclass = getClassByID(superClassID);
				mCurrentClass.setSuperClass(superclass);
				// These ref type codes are written unchanged by
				// HeapImporter.heapRecordClassDumpEnd for the class record: 10 for the superclass,
				// 4 for the loader, 5 for the signers, 6 for the protection domain, 8 for a static
				// field and 9 for a constant pool entry.
				mCurrentClass.addRef(10, superClassID);
			}
			if (classLoaderID != 0L) {
				mCurrentClass.setClassLoader(classLoaderID);
				mCurrentClass.addRef(4, classLoaderID);
			}
			if (signersID != 0L) {
				mInstanceMask.addBits(signersID);
				mCurrentClass.addRef(5, signersID);
			}
			if (protDomainID != 0L) {
				mInstanceMask.addBits(protDomainID);
				mCurrentClass.addRef(6, protDomainID);
			}
			if (instanceSize > 0L) {
				mCurrentClass.setInstanceSize((int)instanceSize);
			}
			return update(INDEXER_PASS);
		}

		public boolean heapRecordClassCPEntry(int constantPoolIndex, int type, long value) {
			switch (type) {
				case 4: // TYPE_BOOLEAN
				case 5: // TYPE_CHAR
				case 6: // TYPE_FLOAT
				case 7: // TYPE_DOUBLE
				case 8: // TYPE_BYTE
				case 9: // TYPE_SHORT
				case 10: // TYPE_INT
				case 11: // TYPE_LONG
					break;
				default:
					updateMaxID(value);
					mInstanceMask.addBits(value);
					mCurrentClass.addRef(9, constantPoolIndex, value);
			}
			return update(INDEXER_PASS);
		}

		public boolean heapRecordClassStaticField(long nameID, int type, long value) {
			int index = mCurrentClass.addStaticField(new FieldInfo(type, nameID));
			switch (type) {
				case 4: // TYPE_BOOLEAN
				case 5: // TYPE_CHAR
				case 6: // TYPE_FLOAT
				case 7: // TYPE_DOUBLE
				case 8: // TYPE_BYTE
				case 9: // TYPE_SHORT
				case 10: // TYPE_INT
				case 11: // TYPE_LONG
					break;
				default:
					updateMaxID(value);
					mInstanceMask.addBits(value);
					mCurrentClass.addRef(8, index, value);
			}
			return update(INDEXER_PASS);
		}

		public boolean heapRecordClassInstanceField(long nameID, int type) {
			mCurrentClass.addInstanceField(new FieldInfo(type, nameID));
			return update(INDEXER_PASS);
		}

		public boolean heapRecordClassDumpEnd() {
			mCurrentClass = null;
			return update(INDEXER_PASS);
		}

		public boolean heapRecordInstanceDump(long id, long stackTraceSerial,
																					long classID, InstanceValues values) throws IOException {
			// traverse class chain, skipping all values
			updateMaxID(id);
			updateMaxID(classID);
			mRecordCount++;
			mInstanceMask.addBits(id);
			ClassInfo curr = getClassByID(classID);
			curr.incrementCount();
			// Values are consumed in class-chain order, with the subclass's fields first and then
			// each superclass's. If a class dump is missing or has fewer fields, the reads shift.
			// Reading stops once the values run out.
			for (ClassInfo c = curr; c != null; c = c.getSuperClass()) {
				int numFields = c.getNumInstanceFields();
				for (int i = 0; i < numFields; i++) {
					if (values.hasMoreElements()) {
						FieldInfo field = c.getInstanceField(i);
						switch (field.getType()) {
							case 4: // TYPE_BOOLEAN
								values.nextBoolean();
								break;
							case 5: // TYPE_CHAR
								values.nextChar();
								break;
							case 6: // TYPE_FLOAT
								values.nextFloat();
								break;
							case 7: // TYPE_DOUBLE
								values.nextDouble();
								break;
							case 8: // TYPE_BYTE
								values.nextByte();
								break;
							case 9: // TYPE_SHORT
								values.nextShort();
								break;
							case 10: // TYPE_INT
								values.nextInt();
								break;
							case 11: // TYPE_LONG
								values.nextLong();
								break;
							default:
								long ref = values.nextID();
								mInstanceMask.addBits(ref);
								updateMaxID(ref);
						}
					}
				}
			}
			return update(INDEXER_PASS);
		}

		public boolean heapRecordObjectArray(long id, long stackTraceSerial, long numElements,
																				 long elementClassID, IDEnumeration values) throws IOException {
			// read all element references that are present
			updateMaxID(id);
			updateMaxID(elementClassID);
			mRecordCount++;
			mInstanceMask.addBits(id);
			mClassMask.addBits(elementClassID);
			// When the element class was never loaded, a stub with an object-array name is created
			// so the instance count has somewhere to go.
			ClassInfo c = getClassByID(elementClassID, UNKNOWN_ARRAY_CLASS_NAME);
			c.incrementCount();
			int n = (int)numElements;
			for (int i = 0; i < n; i++) {
				if (values.hasMoreElements()) {
					long r = values.nextID();
					mInstanceMask.addBits(r);
					updateMaxID(r);
				}
			}
			return update(INDEXER_PASS);
		}

		public boolean heapRecordPrimitiveArray(long id, long stackTraceSerial,
																						long numElements, int elementType, ValueEnumeration values)
			throws IOException {
			// look up or generate the class for the element type
			updateMaxID(id);
			mInstanceMask.addBits(id);
			// Primitive arrays have no class dump of their own, so their class is generated on
			// first use.
			ClassInfo c = getArrayClass(elementType);
			c.incrementCount();
			mRecordCount++;
			return update(INDEXER_PASS);
		}
	}


	private class HeapImporter implements HprofHeapListener {
		private ClassInfo mCurrentClass = null;

		// constructor
		HeapImporter(HeapIndexer index) throws IOException {
			mContainer.startSection(HEAPRECORDS_NAME, HEAPRECORDS_VERSION, 0);
			// The writer needs the indexer's common bit masks, the 255 classes with the most
			// instances, and the record count before the first record. This is why a heap must be
			// fully indexed before it is imported.
			mHeapWriter = HeapRecords_4.getWriter(mContainer, true, index.mInstanceMask.commonBits(),
																					index.mClassMask.commonBits(), getTopClasses(255), index.mRecordCount);
		}

		// write root to container
		private boolean writeHeapRoot(int type, long id) {
			if (id != 0L) {
				// Every root gets a new generated ID and is followed by a single reference to the
				// rooted object.
				long root = generateID();
				try {
					assert (type & 0xff) == type : "Invalid kind: " + type;
					mHeapWriter.writeHeapRoot((byte)type, root);
					mHeapWriter.writeRef(HeapRecords_4.getRefTypeFromRoot(type), 0, id);
				} catch (IOException e) {
					// cleanup() runs before the unchecked exception so that no partial snapshot
					// files remain.
					cleanup();
					throw new SnapshotBuilderException(
						Resources.instance().getMessage("hprof_io_write_err_msg"), e);
				}
			}
			return update(IMPORTER_PASS);
		}

		// write stack root to container
		private boolean writeStackRoot(int type, long id, long frame) {
			if (id != 0L) {
				long root = generateID();
				try {
					assert (type & 0xff) == type : "Invalid kind: " + type;
					mHeapWriter.writeStackRoot((byte)type, root, frame);
					mHeapWriter.writeRef(HeapRecords_4.getRefTypeFromRoot(type), 0, id);
				} catch (IOException e) {
					cleanup();
					throw new SnapshotBuilderException(
						Resources.instance().getMessage("hprof_io_write_err_msg"), e);
				}
			}
			return update(IMPORTER_PASS);
		}

		// JVM_SPEC heap dump record parsing
		public boolean heapRecordRootUnknown(long id) {
			return writeHeapRoot(7, id);
		}

		public boolean heapRecordRootJNIGlobal(long id, long refID) {
			return writeHeapRoot(1, id);
		}

		public boolean heapRecordRootJNILocal(long id, long threadSerial, long frame) {
			// Stack roots are written with frame 0, whatever frame the dump gives.
			return writeStackRoot(5, id, 0);
		}

		public boolean heapRecordRootJavaFrame(long id, long threadSerial, long frame) {
			return writeStackRoot(4, id, 0);
		}

		public boolean heapRecordRootNativeStack(long id, long threadSerial) {
			return writeStackRoot(5, id, 0);
		}

		public boolean heapRecordRootStickyClass(long id) {
			return writeHeapRoot(2, id);
		}

		public boolean heapRecordRootThreadBlock(long id, long threadSerial) {
			return writeHeapRoot(7, id);
		}

		public boolean heapRecordRootMonitorUsed(long id) {
			return writeHeapRoot(3, id);
		}

		public boolean heapRecordRootThreadObject(long id, long threadSerial, long stackTraceSerial) {
			return writeHeapRoot(6, id);
		}

		public boolean heapRecordClassDump(long classID, long stackTraceSerial, long superClassID,
																			 long classLoaderID, long signersID,
																			 long protDomainID, long instanceSize) {
			mCurrentClass = getClassByID(classID);
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordClassCPEntry(int constantPoolIndex, int type, long value) {
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordClassStaticField(long nameID, int type, long value) {
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordClassInstanceField(long nameID, int type) {
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordClassDumpEnd() {
			try {
				mHeapRecordCount++;
				long classID = mCurrentClass.getClassID();
				// A class record is written as an instance of java.lang.Class. If the dump never
				// loaded that class, a stub with the default instance size is generated once and
				// reused.
				if (mJLClass == null) {
					mJLClass = generateClass(generateID(), JAVA_LANG_CLASS);
				}
				long jlclassID = mJLClass.getClassID();
				int size = mJLClass.getInstanceSize();
				int numRefs = mCurrentClass.getNumRefs();
				assert size > 0;
				mHeapWriter.writeInstance((byte)8, classID, size, jlclassID, numRefs);
				for (int i = 0; i < numRefs; i++) {
					RefInfo ref = mCurrentClass.getRef(i);
					assert (ref.getType() & 0xff) == ref.getType() :
						"Invalid ref type: " + ref.getType();
					mHeapWriter.writeRef((byte)ref.getType(), ref.getIndex(), ref.getValue());
				}
			} catch (IOException e) {
				cleanup();
				throw new SnapshotBuilderException(
					Resources.instance().getMessage("hprof_io_write_err_msg"), e);
			}
			mCurrentClass = null;
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordInstanceDump(long id, long stackTraceSerial,
																					long classID, InstanceValues values) throws IOException {
			// traverse class chain, collecting object references
			ClassInfo curr = getClassByID(classID);
			if (curr == null) {
				assert false : "Unrecognized class id: " + classID;
				cleanup();
				throw new SnapshotBuilderException(
					Resources.instance().getMessage("hprof_bad_class_id_msg"));
			}
			int index = 0;
			ArrayList<RefInfo> refs = new ArrayList<RefInfo>();
			for (ClassInfo c = curr; c != null; c = c.getSuperClass()) {
				int numFields = c.getNumInstanceFields();
				for (int i = 0; i < numFields; i++) {
					if (values.hasMoreElements()) {
						FieldInfo field = c.getInstanceField(i);
						switch (field.getType()) {
							case 4: // TYPE_BOOLEAN
								values.nextBoolean();
								break;
							case 5: // TYPE_CHAR
								values.nextChar();
								break;
							case 6: // TYPE_FLOAT
								values.nextFloat();
								break;
							case 7: // TYPE_DOUBLE
								values.nextDouble();
								break;
							case 8: // TYPE_BYTE
								values.nextByte();
								break;
							case 9: // TYPE_SHORT
								values.nextShort();
								break;
							case 10: // TYPE_INT
								values.nextInt();
								break;
							case 11: // TYPE_LONG
								values.nextLong();
								break;
							default:
								long ref = values.nextID();
								if (ref != 0L) {
									refs.add(new RefInfo(2, index, ref));
								}
								// The index counts every reference field across the whole chain,
								// null ones included, so it is the field's position among
								// reference fields. For example, fields Object a (null), int x,
								// Object b record b with index 1.
								index++;
						}
					}
				}
			}
			mHeapRecordCount++;
			assert curr.getInstanceSize() > 0;
			mHeapWriter.writeInstance(
				(byte)8, id, curr.getInstanceSize(),
				curr.getClassID(), refs.size());
			for (RefInfo ref : refs) {
				assert (ref.getType() & 0xff) == ref.getType() :
					"Invalid reference type: " + ref.getType();
				mHeapWriter.writeRef(
					(byte)ref.getType(), ref.getIndex(), ref.getValue());
			}
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordObjectArray(long id, long stackTraceSerial, long numElements,
																				 long elementClassID, IDEnumeration values) throws IOException {
			mHeapRecordCount++;
			int n = (int)numElements;
			// Object arrays are sized with reference-sized elements. For example, 4 elements with
			// 8-byte IDs give 4 * 8 + 8 = 40 bytes.
			int size = estimateSize(2, n);
			assert size > 0;
			ArrayList<RefInfo> refs = new ArrayList<RefInfo>();
			for (int i = 0; i < n; i++) {
				long ref = 0L;
				if (values.hasMoreElements()) {
					ref = values.nextID();
				}
				if (ref != 0L) {
					// The index is the element position, and null elements are skipped.
					refs.add(new RefInfo(3, i, ref));
				}
			}
			mHeapWriter.writeArray(
				(byte)9, id, numElements, size,
				elementClassID, refs.size());
			for (RefInfo ref : refs) {
				assert (ref.getType() & 0xff) == ref.getType() :
					"Invalid reference type: " + ref.getType();
				mHeapWriter.writeRef(
					(byte)ref.getType(), ref.getIndex(), ref.getValue());
			}
			return update(IMPORTER_PASS);
		}

		public boolean heapRecordPrimitiveArray(long id, long stackTraceSerial,
																						long numElements, int elementType, ValueEnumeration values)
			throws IOException {
			mHeapRecordCount++;
			ClassInfo c = getArrayClass(elementType);
			long classID = c.getClassID();
			int n = (int)numElements;
			int size = estimateSize(elementType, n);
			assert size > 0;
			// Primitive arrays carry no references, so the reference count is 0.
			mHeapWriter.writeArray(
				(byte)9, id, numElements, size, classID, 0L);
			return update(IMPORTER_PASS);
		}
	}

	// *******************************************************************
	// ********************** Snapshot Exceptions ************************
	// *******************************************************************

	// exception thrown by snapshot builder when processing with errors
	private static class SnapshotBuilderException extends RuntimeException {
		public SnapshotBuilderException(Throwable t) { super(t); }

		public SnapshotBuilderException(String msg) { super(msg); }

		public SnapshotBuilderException(String msg, Throwable t) { super(msg, t); }

	}
}
