/*
 * Prints a snapshot as text, one line per record: the header first, then each section header
 * followed by that section's records. A record line shows a hex offset, the record name and its
 * field values. The first time a record name appears, a definition line listing its field names is
 * printed before it, tracked in dumpedFormat for the life of the dumper. main opens the file named
 * by its argument, picks the snapshot type from the suffix and dumps to standard output.
 */
package com.dratafen.datasource.legacy;

import com.dratafen.datasource.legacy.cov.JPCoverageSnapshot;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.prof.JPProfilerSnapshot;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Dumps a snapshot to a PrintWriter
 */
public class SnapshotDumper {
	/**
	 * The argument index picks a slot of the shared formatValues array: field lines use {1}, the
	 * value, and definition fields use {0}, the name.
	 */
	private Format fieldFormat = new MessageFormat(", {1}");
	private Format fieldDefFormat = new MessageFormat(", {0}");
	/**
	 * A record line is the offset, then the name, then the joined fields, e.g. "0x0000001C:
	 * Method, 3, foo".
	 */
	private Format recordFormat = new MessageFormat("{2}: {0}{1}");
	private Format recordDefFormat = new MessageFormat("Offset: {0} Format{1}");
	private Hashtable  dumpedFormat = new Hashtable();

	/**
	 * Dump a snapshot
	 * 
	 * @param writer
	 *            the PrintWriter to dump to
	 * @param snapshot
	 *            the Snapshot to dump
	 */
	public void dump(PrintWriter writer, Snapshot snapshot)
			throws SnapshotException, IOException {

		// Header records are printed at their own index, while records inside a section add the
		// section offset to theirs.
		dumpRecord(writer, snapshot.getHeader(), snapshot.getHeader().getIndex());
		Iterator sections = snapshot.getSections();

		while (sections.hasNext()) {
			SnapshotSection section = (SnapshotSection) sections.next();
			dumpRecord(writer, section.getHeader(), section.getHeader()
					.getIndex());

			// Every section must be a GenericSnapshotSection. Its header offset turns each
			// record's section-relative index into the offset that is printed.
			long sectionOffset = ((GenericSnapshotSection) section).getSectionHeader().getOffset();
				
			Iterator records = section.getRecords();
			while (records.hasNext()) {
				SnapshotRecord record = (SnapshotRecord) records.next();
				dumpRecord(writer, record, sectionOffset + record.getIndex());
			}
		}
		writer.flush();

	}

	private void dumpRecord(PrintWriter writer, SnapshotRecord record, long offset) {

		// Keyed by name only, so records sharing a name print a single definition line, built from
		// the first such record's fields.
		if  (dumpedFormat.get(record.getName()) == null) {
			dumpedFormat.put(record.getName(), record.getName());
			writer.println(recordDefToString(record));
		}
		
		writer.println(recordToString(record,offset));
		writer.flush();
	}

	private String recordDefToString(SnapshotRecord record) {

		Object[] formatValues = new Object[2];
		StringBuffer dumpString = new StringBuffer();

		Iterator fields = record.getFields();

		while (fields.hasNext()) {
			SnapshotField field = (SnapshotField) fields.next();
			formatValues[0] = field.getName();
			formatValues[1] = field.getValue();
			// fieldDefFormat reads only slot 0, so each entry of the definition is the field name.
			dumpString.append(fieldDefFormat.format(formatValues));
		}

		formatValues[0] = record.getName();
		formatValues[1] = dumpString;

		return recordDefFormat.format(formatValues);
	}
	
	
	private String recordToString(SnapshotRecord record, long offset) {

		Object[] formatValues = new Object[3];
		StringBuffer dumpString = new StringBuffer();

		Iterator fields = record.getFields();

		while (fields.hasNext()) {
			SnapshotField field = (SnapshotField) fields.next();
			formatValues[0] = field.getName();
			formatValues[1] = field.getValue();
			// Numbers are turned into plain strings first, because MessageFormat would otherwise
			// format them with locale grouping, e.g. 12345 as 12,345.
			if (formatValues[1] instanceof Number) {
				formatValues[1] = formatValues[1].toString();
			}
			dumpString.append(fieldFormat.format(formatValues));
		}

		formatValues[0] = record.getName();
		formatValues[1] = dumpString;
		formatValues[2] = hexString(offset);

		return recordFormat.format(formatValues);
	}

	private String base = "0x00000000";
	/**
	 * Pads to eight hex digits after 0x, so 0x1C gives 0x0000001C. Values of eight or more digits
	 * get 0x with no padding, and a negative long shows all sixteen digits.
	 */
	private String hexString(long hex) {
		String s = Long.toHexString(hex).toUpperCase();
		if (s.length() < base.length() - 2)
			return base.substring(0, base.length() - s.length()) + s;
		else
			return "0x" + s;
	}

	public static final void main (String [] args) {
		// Exactly one argument, the snapshot file path, is required; otherwise usage is printed
		// and the process exits with status 1.
		if (args.length != 1) {
			usage();
			System.exit(1);
		}
		
		try {
			SnapshotReader reader = new SnapshotFileReader(args[0]);
			
			Snapshot snapshot;
			
			// The snapshot type is chosen only by file suffix: .jpp is read as profiler and .jpc
			// as coverage. .jph and any other suffix raise SnapshotException.
			if (args[0].endsWith(PROFILER_SUFFIX))
				snapshot = new JPProfilerSnapshot(reader);
			else if (args[0].endsWith(MEMORY_DEBUGGER_SUFFIX))				
				throw new SnapshotException("Memory Debugger snapshots are not supported: "+args[0]);
			
			else if (args[0].endsWith(COVERAGE_SUFFIX))
				snapshot = new JPCoverageSnapshot(reader);
			else
				throw new SnapshotException("SnapshotDumper.Exception.UnknownFileType");
			
			new SnapshotDumper().dump(new PrintWriter(System.out), snapshot);
			reader.close();
		} catch (SnapshotException e) {
			// The scene is a hex view of the input near the failure when the exception was built
			// with an input, and fixed placeholder text otherwise.
			System.err.println(e.getScene());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		}
	}
	
	private static void usage() {
		System.err.println("Usage: java com.sitraka.dratafen.snapshot.SnapshotDumper file_name");
	}
	
	private static final String PROFILER_SUFFIX = ".jpp";
	private static final String MEMORY_DEBUGGER_SUFFIX = ".jph";
	private static final String COVERAGE_SUFFIX = ".jpc";
}
