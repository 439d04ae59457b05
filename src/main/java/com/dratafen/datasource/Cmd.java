/*
 * Command-line tool that opens a snapshot container file and, depending on the first argument,
 * inspects it, imports a heap dump into a new snapshot, rewrites it, or opens an interactive text
 * session on it. main chooses the action from args[0], which may be a short flag, a long flag, or
 * a -jp_ form whose value follows '='; the remaining positions supply the file names. For the
 * session path, a SnapshotSession is built, wrapped in a MiniSession subclass chosen by the
 * session's runtime type, and run on its own thread; that thread reads one command per line and
 * writes text results. Import and section-generation actions run a Task on a worker thread, while
 * the calling thread polls its percentage once a second. Failures mostly print a stack trace and
 * exit with status -1.
 */
package com.dratafen.datasource;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ContainerFactory;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionByteDumper;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.sections.md.ImportedHeapDumpInfo_1;
import com.dratafen.datasource.sections.md.TextGraphBuilder;
import com.dratafen.datasource.session.SnapshotSession;
import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.SnapshotSessionFactory;
import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.datasource.session.cov.ConditionData;
import com.dratafen.datasource.session.cov.CovSnapshotSession;
import com.dratafen.datasource.session.cov.CovSnapshotSessionFactory;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.session.cov.SwitchData;
import com.dratafen.datasource.session.md.InstanceQueryViewConfig;
import com.dratafen.datasource.session.md.InstanceQueryViewDataObject;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.md.InstanceViewData;
import com.dratafen.datasource.session.md.InstanceViewDataObject;
import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.session.md.MDSnapshotSessionFactory;
import com.dratafen.datasource.session.md.graph.Edge;
import com.dratafen.datasource.session.md.graph.EdgeType;
import com.dratafen.datasource.session.md.graph.GraphBuilder;
import com.dratafen.datasource.session.md.graph.GraphViewData;
import com.dratafen.datasource.session.md.graph.Instance;
import com.dratafen.datasource.session.md.graph.LeakDoctorConfig;
import com.dratafen.datasource.session.md.graph.LeakDoctorData;
import com.dratafen.datasource.session.md.graph.LeakDoctorSession;
import com.dratafen.datasource.session.md.graph.Node;
import com.dratafen.datasource.session.md.graph.ReferrerNode;
import com.dratafen.datasource.session.perf.PerfSnapshotSession;
import com.dratafen.datasource.session.perf.PerfViewConfig;
import com.dratafen.datasource.session.perf.cct.CCTViewData;
import com.dratafen.datasource.session.perf.impl.CCTBuilderImpl;
import com.dratafen.datasource.session.perf.impl.CCTTreeDumper;
import com.dratafen.datasource.session.perf.impl.DisplayTreeDumper;
import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewBuilder;
import com.dratafen.datasource.session.view.ViewData;
import com.dratafen.datasource.session.view.callstruct.CallTreeNode;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.CircularCategoryRefException;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.InvalidCategoryException;
import com.dratafen.datasource.util.PatternElement;
import com.dratafen.datasource.util.Task;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

public class Cmd {
	
	
	/**
	 * Every status message, usage text and error banner in this class goes to this stream. When a
	 * session is opened with output '-', the session writer wraps this same stream, so both share
	 * it.
	 */
	private static PrintStream sOut = System.out;
	/**
	 * Read once when the class loads, and true whenever the debug environment variable is set at
	 * all. Only noArgs and the help path consult it, so without it those two paths print nothing.
	 */
	private static final boolean sVerbose = (System.getenv("DRATAFEN_DEBUG") != null);

	/**
	 * Runs when there are no arguments at all. It prints a pointer to the help flag only in
	 * verbose mode; otherwise main returns silently.
	 */
	private static void noArgs() {
		if(sVerbose) sOut.println(Cmd.class.getName() + ": exposes container and section operations. \nRun with '-jp_help' for help.");
	}

	/**
	 * Scans every argument, not only the first, so a help flag anywhere (for example after a file
	 * name) stops main before any action runs. It returns true on a match even when verbose mode
	 * is off and nothing is printed.
	 */
	private static boolean bailOnHelpRequest(String[] args) {
		for(int i=0; i < args.length; i++) {
			if(args[i].equals("-h") || args[i].equals("--help") || args[i].equals("-jp_help")) {
				if(sVerbose) usage();
				return true;
			}
		}
		return false;
	}

	/**
	 * This help text is kept by hand next to main's parsing. Adding or changing an option in main
	 * means editing these lines as well.
	 */
	private static void usage() {
		sOut.println(Cmd.class.getName() + ": exposes container and section operations.\n");
		sOut.println("Usage: " + Cmd.class.getName() + " [OPTION] [FILE]");
		sOut.println();
		sOut.println("OPTION is one of commands listed below.");
		sOut.println("FILE is a snapshot.");
		sOut.println();
		sOut.println("-jp_check_container=true    checks checksums, prints container information");
		sOut.println("                            alt: -c, --check-container");
		sOut.println("-jp_section_dump=name,version");
		sOut.println("                            dump section as raw hex/printable text");
		sOut.println("                            alt: -d, --section-dump name version");
		sOut.println("-jp_section_records=name");
		sOut.println("                            record-based info instead of bytes");
		sOut.println("                            alt: -r, --section-records name");
		sOut.println("-jp_section_listener");
		sOut.println("                           interface-based info instead of bytes");
		sOut.println("                           alt: -l, --section-listener name");
		sOut.println("-jp_full_dump");
		sOut.println("                           dumps each section to <FILE>.dump folder");
		sOut.println("                           alt: -f, --full-dump");
		sOut.println("-jp_session");
		sOut.println("                           starts interactive session with snapshot");
		sOut.println("                           alt: -s, --session");
		sOut.println("-jp_wipe_section=section_name");
		sOut.println("                            removes header for section");
		sOut.println("                            alt: -w, --wipe-section section_name");
		sOut.println("-jp_gen_sections");
		sOut.println("                             generates sections");
		sOut.println("                             alt: -g, --gen-sections ");
		sOut.println("-jp_compress=file_name");
		sOut.println("                             saves to compressed form");
		sOut.println("                             alt: -z, --compress file_name new_file");
		sOut.println("-jp_decompress=file_name");
		sOut.println("                             saves to decompressed form");
		sOut.println("                             alt: -u, --decompress file_name new_file");
		sOut.println("-jp_text_dump=dump_file_name snapshot_name");
		sOut.println("                             converts text heap dump to snapshot format");
		sOut.println("                             alt: -t, --text_dump dump_file_name snapshot_name");
		sOut.println("-jp_portable_heapdump=dump_file_name snapshot_name");
		sOut.println("                             converts portable heap dump to snapshot format");
		sOut.println("                             alt: -p, --phd_dump dump_file_name snapshot_name");
		sOut.println("-jp_hprof_dump=dump_file_name snapshot_prefix");
		sOut.println("                             converts hprof dump to snapshot format");
		sOut.println("                             alt: -H, --hprof_dump "
				+ "dump_file_name snapshot_prefix");
		sOut.println("-jp_checksum=file_name");
		sOut.println("                             performs checksum on provided file");
		sOut.println("                             alt: -k, --checksum file_name");
		
	}

	/**
	 * Dispatches on args[0]. The import and wipe checks near the top do not return, so control
	 * falls through to the later checks; from the container check onward, each matched branch
	 * returns after its action. An argument that matches nothing ends main with no output. A
	 * missing positional argument raises ArrayIndexOutOfBoundsException, which the catch-all turns
	 * into a stack trace and exit status -1.
	 */
	public static void main(String[] args) {
		if(args.length == 0) { noArgs(); return; }
		if(bailOnHelpRequest(args)) return;

		try {
			String cmd = args[0];

			// text dump import
			if(cmd.startsWith("-t") || cmd.equals("--text_dump")) {
				// In the short form the dump file comes first and the new snapshot second, so '-t
				// heap.txt out.snap' calls textDump("out.snap", "heap.txt"). Because the test is
				// startsWith, any argument beginning with -t takes this branch.
				String newSnapshot = args[2];
				String textDump = args[1];
				textDump(newSnapshot, textDump);
			} else if(cmd.startsWith("-jp_text_dump=")) {
				// The long form carries the dump file inside the flag, which moves the snapshot to
				// args[1]. '-jp_text_dump=heap.txt out.snap' therefore makes the same call as the
				// short example.
				String newSnapshot = args[1];
				String textDump = cmd.substring("-jp_text_dump=".length());
				textDump(newSnapshot, textDump);
			}
			
			// This check is not chained to the text-import check with else; each import check runs
			// on its own. startsWith("-p") is true for any argument that begins with -p.
			if(cmd.startsWith("-p") || cmd.equals("--phd_dump")) {
				String newSnapshot = args[2];
				String textDump = args[1];
				portableHeapDump(newSnapshot, textDump);
			} 
			else if(cmd.startsWith("-jp_portable_heapdump=")) {
				String newSnapshot = args[1];
				String textDump = cmd.substring("-jp_portable_heapdump=".length());
				portableHeapDump(newSnapshot, textDump);
			}
			
			// This import takes a snapshot prefix rather than a full name. hprofDump lists the
			// snapshot names the task actually created, and it reports when there are none.
			if(cmd.startsWith("-H") || cmd.equals("--hprof_dump")) {
				String snapshotPrefix = args[2];
				String hprofName = args[1];
				hprofDump(snapshotPrefix, hprofName);
			}
			else if(cmd.startsWith("-jp_hprof_dump=")) {
				String snapshotPrefix = args[1];
				String hprofName = cmd.substring("-jp_hprof_dump=".length());
				hprofDump(snapshotPrefix, hprofName);
			}

			// wipe header of sections
			if(cmd.equals("-w") || cmd.equals("--wipe-section") || cmd.startsWith("-jp_wipe_section=")) {
				boolean longForm = cmd.startsWith("-jp_wipe_section=");
				String sectionName = longForm ? cmd.substring("-jp_wipe_section=".length()) : args[1];
				String fileName = longForm ? args[1] : args[2];
				if(sectionName.equalsIgnoreCase("heap")) {
					wipeHeapData(fileName);
				} else if(sectionName.equalsIgnoreCase("usecase")) {
					wipeUseCase(fileName);
				} else if(sectionName.equalsIgnoreCase("clean")) {
					wipeGeneratedSections(fileName);
				}
			}
			
			if(!sVerbose) {
			}
			
			// latching options. if found, handle and bail.
			if(cmd.equals("-c") || cmd.equals("--check-container") || cmd.equalsIgnoreCase("-jp_check_container=true")) {
				// The whole flag '-jp_check_container=true' is compared case-insensitively, so any
				// other value after '=' does not match. The file comes from args[1].
				String fileName = args[1];
				checkContainer(fileName);
				return;
			}

			// The short form takes the section name, an integer version and the file as three
			// separate positions, so '-d heap 2 snap' dumps version 2 of section heap. A
			// non-numeric version throws NumberFormatException into the catch-all.
			if(cmd.equals("-d") || cmd.equals("--section-dump")) {
				String sectionName = args[1];
				int sectionVersion = Integer.parseInt(args[2]);
				String containerName = args[3];
				sectionDump(containerName, sectionName, sectionVersion);
				return;
			} else if(cmd.startsWith("-jp_section_dump=")) {
				// Assuming version 1
				String sectionName = cmd.substring("-jp_section_dump=".length());
				String containerName = args[1];
				sectionDump(containerName, sectionName, 1);
				return;
			}

			// Same argument layout as the raw dump, but the product's section factory renders the
			// section as records instead of bytes.
			if(cmd.equals("-r") || cmd.equals("--section-records")) {
				String sectionName = args[1];
				int sectionVersion = Integer.parseInt(args[2]);
				String containerName = args[3];
				sectionRecords(containerName, sectionName, sectionVersion);
				return;
			} else if(cmd.startsWith("-jp_section_records=")) {
				// Assuming version 1
				String sectionName = cmd.substring("-jp_section_records=".length());
				String containerName = args[1];
				sectionRecords(containerName, sectionName, 1);
				return;
			}

			// There is no version argument in either form; sectionInterface always asks for
			// version 1.
			if(cmd.equals("-l") || cmd.equals("--section-listener")) {
				String sectionName = args[1];
				String containerName = args[2];
				sectionInterface(containerName, sectionName);
				return;
			} else if(cmd.startsWith("-jp_section_listener=")) {
				String sectionName = cmd.substring("-jp_section_listener=".length());
				String containerName = args[1];
				sectionInterface(containerName, sectionName);
				return;
			}

			// Matched by prefix, so '-jp_full_dump' works with or without a value after it, and in
			// every form the file comes from args[1].
			if (cmd.startsWith("-jp_full_dump") || cmd.equals("-f") ||
					cmd.equals("--full-dump")) {
				String fileName = args[1];
				fullDump(fileName);
				return;
			}

			// Arguments are the snapshot, an optional output file ('-' or absent means standard
			// output), and then any number of words. Those words are rejoined with single spaces
			// into a scripted command string. For example, '-s snap - iv, ivtable' yields the text
			// 'iv, ivtable', which createSession splits at the comma into two command lines.
			if(cmd.equals("-s") || cmd.equals("--session") || 
					cmd.equalsIgnoreCase("-jp_session")) {
				String snapshotName = args[1];
				String output = args.length > 2? args[2]: "-";
				StringBuffer cmdBuf = null;
				// cmdBuf stays null when there are three or fewer arguments. In that case the
				// session reads its commands from standard input instead of a script.
				for (int i = 3; i < args.length; ++i) {
					if (cmdBuf == null)
						cmdBuf = new StringBuffer();
					else
						cmdBuf.append(' ');
					cmdBuf.append(args[i]);
				}
				String sess_cmds = (cmdBuf == null? null: cmdBuf.toString());
				// createSession returns as soon as the session thread has started, and main then
				// returns. That non-daemon thread keeps the JVM running until the session exits or
				// its input ends.
				createSession(snapshotName, output, sess_cmds);
				return;
			}


			// The short form takes the file from args[1]. The long form takes the name from the
			// text after '-jp_rebuild_container=', so '-jp_rebuild_container=snap' rebuilds
			// 'snap'.
			if(cmd.equals("-R") || cmd.equals("--rebuild_container")) {
				String containerName = args[1];
				rebuildContainer(containerName);
				return;
			}
			else if(cmd.startsWith("-jp_rebuild_container")) {
				String containerName = cmd.substring("-jp_rebuild_container=".length());
				rebuildContainer(containerName);
				return;
			}	
			
			// Matched by prefix, so the long form needs no value after it; in every form the
			// snapshot is args[1].
			if(cmd.equals("-g") || cmd.equals("--gen-sections") || 
					cmd.startsWith("-jp_gen_sections")) { 
				String containerName = args[1];
				genSections(containerName);
				return;
			}

			// main passes true to saveAs here and false for the decompress option. Both forms take
			// the source container first and the new name second.
			if(cmd.equals("-z") || cmd.equals("--compress")) {
				String containerName = args[1];
				String newName = args[2];
				saveAs(containerName, newName, true);
				return;
			} else if(cmd.startsWith("-jp_compress=")) {
				String containerName = cmd.substring("-jp_compress=".length());
				String newName = args[1];
				saveAs(containerName, newName, true);
				return;
			}

			if(cmd.equals("-u") || cmd.equals("--decompress")) {
				String containerName = args[1];
				String newName = args[2];
				saveAs(containerName, newName, false);
				return;
			} else if(cmd.startsWith("-jp_decompress=")) {
				String containerName = cmd.substring("-jp_decompress=".length());
				String newName = args[1];
				saveAs(containerName, newName, false);
				return;
			}
			
			// File names ending in 'jph' are opened as snapshots, and the checksum stored in their
			// imported-heap-dump section is reported. Any other file is checksummed directly.
			if(cmd.equals("-k") || cmd.equals("--checksum")) {
				String fileName = args[1];
				if (fileName.endsWith("jph"))
					snapshotTextDumpChecksum(fileName);
				else
					fileChecksum(fileName);
				return;
			} else if(cmd.startsWith("-jp_checksum=")) {
				String fileName = cmd.substring("-jp_checksum=".length());
				if (fileName.endsWith("jph"))
					snapshotTextDumpChecksum(fileName);
				else		
					fileChecksum(fileName);
				return;
			}
		} catch(Throwable t) {
			// A session exception gets its message printed on its own before the stack trace.
			// Every Throwable, including index errors from missing arguments, ends the process
			// with status -1.
			if(t instanceof SnapshotSessionException) {
				sOut.println("Recognized exception:\n\n" + ((SnapshotSessionException)t).getMessage() + "\n\n");
			}
			sOut.println("-- terminating.");
			t.printStackTrace();
			System.exit(-1);
		}
	}
	
	

	/**
	 * Sets up the text streams, opens the snapshot, and starts a MiniSession on a new thread.
	 * Nothing here waits for that thread, so commands are processed after this method and main
	 * have returned.
	 */
	private static void createSession(String fileName, String output,
			String cmds) throws SnapshotSessionException {
		sOut.println("Opening session for snapshot: " + fileName);
		
		OutputStream out;
		
		// '-' sends session output to sOut. Any other value is opened with FileOutputStream, which
		// creates the file or truncates an existing one.
		if (output.equals("-"))
			out = sOut;
		else {
			try {out = new FileOutputStream(output);}
			catch(FileNotFoundException e) {
				sOut.println("Unable to create output file:");
				e.printStackTrace();
				System.exit(-1);
				// System.exit never returns; this assignment only satisfies Java's
				// definite-assignment rule for out.
				out = null;
			}
		}
		
		// The writer uses the platform default charset. MiniSession.write flushes after every
		// line, so output appears as each command produces it.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
		
		BufferedReader reader;
		if (cmds == null)
			reader = new BufferedReader(new InputStreamReader(System.in));
		else {
			// Each comma, together with any spaces after it, becomes a line break, so each
			// scripted command reads as one line. When the text runs out, readLine returns null
			// and the session loop ends.
			cmds = cmds.replaceAll(", *", "\n");
			reader = new BufferedReader(new StringReader(cmds));
		}
		
		// The factory picks the session type from the container. The branches below map each of
		// the three known session types to its text front end.
		SnapshotSession session = SnapshotSessionFactory.getSnapshotSession(fileName, null);
		MiniSession miniSession = null;
		
		if(session instanceof PerfSnapshotSession) {
			miniSession = new MiniPerfSession(reader, writer, (PerfSnapshotSession)session);
		} else if(session instanceof MDSnapshotSession) {
			miniSession = new MiniMDSession(reader, writer, (MDSnapshotSession)session);
		} else if(session instanceof CovSnapshotSession) {
			miniSession = new MiniCovSession(reader, writer, (CovSnapshotSession)session);
		} else {
			// Any other session type exits here, before a thread is created.
			sOut.println("Unknown product ID found in container!");
			System.exit(-1);
		}
		
		Thread thread = new Thread(miniSession);
		thread.start();
	}

	/**
	 * Runs three stages in order: a support test, a header dump, and then section checksum
	 * verification. An unsupported file stops after the first message and the method returns
	 * normally; a failure in any later stage exits with -1.
	 */
	private static void checkContainer(String fileName) {
		if(ContainerFactory.isSupportedContainer(fileName)) {
			sOut.println("Container looks supportable.");
		} else {
			sOut.println("Container may require import (old snapshot).");
			return;
		}


		Container c = null;
		try { c = ContainerFactory.containerFromFile(fileName); }
		catch(Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}

		try { c.dump(sOut); }
		catch(Exception e) {
			sOut.println("Unable to dump container");
			e.printStackTrace();
			System.exit(-1);
		}


		try {
			sOut.println("Performing section checksums...");
			// check() runs before close(). If check throws, the handlers below exit without
			// reaching close.
			c.check();
			c.close();
			sOut.println("Ok.");
		} catch(ContainerException cfe) {
			sOut.println("Container format violation.");
			cfe.printStackTrace();
			System.exit(-1);
		}
		catch(Exception e) {
			sOut.println("Unknown exception.");
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	
	/**
	 * Chooses a section factory package by the header's product ID: 1 gives prof, 8 gives md, and
	 * 2 gives cov. Any other ID yields null.
	 */
	private static AbstractSectionFactory getSectionFactory(Container c) throws SectionException {
		if (c.getHeader().getProductID() == 1) 
			return new com.dratafen.datasource.sections.prof.SectionFactory(c);
		else if (c.getHeader().getProductID() == 8)
			return new com.dratafen.datasource.sections.md.SectionFactory(c);
		else if (c.getHeader().getProductID() == 2)
			return new com.dratafen.datasource.sections.cov.SectionFactory(c);
		return null;
	}
	
	/**
	 * The md factory and the ImportedHeapDumpInfo_1 section are obtained by casts, so a snapshot
	 * whose factory is the prof or cov one fails with ClassCastException, which reaches main's
	 * catch-all. The method prints the source file name and the checksum recorded in that section.
	 */
	private static void snapshotTextDumpChecksum(String fileName) throws ContainerException, SectionException {
		Container c = ContainerFactory.containerFromFile(fileName);
		com.dratafen.datasource.sections.md.SectionFactory sf = 
			(com.dratafen.datasource.sections.md.SectionFactory) getSectionFactory(c);
		ImportedHeapDumpInfo_1 td = (ImportedHeapDumpInfo_1) sf.getSection(ImportedHeapDumpInfo_1.class);
		long checksum = td.getChecksum();
		String origFileName = td.getFileName();
		sOut.println("Original imported heap dump file: " + origFileName);
		sOut.println("Checksum for imported heap dump: " + checksum);
	}
	
	/**
	 * The value is computed by TextGraphBuilder.fileChecksum. A file that cannot be read prints
	 * its name and exits with -1.
	 */
	private static void fileChecksum(String fileName) {
		try {
			long value = TextGraphBuilder.fileChecksum(fileName);
			sOut.println("File checksum: " + value);
		} catch (IOException e) {
			sOut.println("Problems accessing file: " + fileName);
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Opens the container, asks the product's section factory to report version 1 of the named
	 * section through its interface-based dump to sOut, then closes the container.
	 */
	private static void sectionInterface(String containerName, String sectionName) {
		Container container = null;
		try { container = ContainerFactory.containerFromFile(containerName); }
		catch(Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}

		try {
			AbstractSectionFactory asf = getSectionFactory(container);
			asf.dumpSectionByInterface(sectionName, 1, sOut);
			container.close();
		}
		catch(Exception e) {
			sOut.println("Problems dumping section records.");
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Works like sectionInterface but passes the caller's version through. That lets '-r' reach
	 * any version, while the long form always uses 1.
	 */
	private static void sectionRecords(String containerName, String sectionName, int sectionVersion) {
		Container container = null;
		try { container = ContainerFactory.containerFromFile(containerName); }
		catch(Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}

		try {
			AbstractSectionFactory asf = getSectionFactory(container);
			asf.dumpSectionRecords(sectionName, sectionVersion, sOut);
			container.close();
		}
		catch(Exception e) {
			sOut.println("Problems dumping section records.");
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Reads the raw section bytes from the container itself rather than through a section factory,
	 * so the product ID plays no part here.
	 */
	private static void sectionDump(String containerName, String sectionName, int sectionVersion) {
		Container container = null;
		try { container = ContainerFactory.containerFromFile(containerName); }
		catch (Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}

		try {
			SectionByteDumper dumper = new SectionByteDumper(container.getSection(sectionName, sectionVersion),
				 sectionName, sectionVersion);
			dumper.dump(4, sOut);
			container.close();
		}
		catch (Exception e) {
			sOut.println("Problems dumping raw bytes.");
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private static void fullDump(String fileName) {
		Container container = null;
		Collection<ReadableSection> sections = null;
		AbstractSectionFactory asf = null;
		try { 
			container = ContainerFactory.containerFromFile(fileName);
			sections = container.getSections();
			asf = getSectionFactory(container);
		}
		catch(Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}
		
		File outputDir = new File(fileName + ".dump");
		// The result of mkdir is not checked, so an existing folder is reused and files with the
		// same names in it are overwritten.
		outputDir.mkdir();
		for(ReadableSection section : sections) {
			PrintStream out = null;
			try {
				FileOutputStream fos = 
					new FileOutputStream(outputDir.getPath() + File.separator + 
							section.getName() + "_" + section.getVersion());
				out = new PrintStream(new BufferedOutputStream(fos));
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
			// A failure while dumping one section is printed and skipped so the remaining sections
			// still dump. The stream is closed either way, keeping whatever was written before the
			// failure.
			try {
				asf.dumpSection(section.getName(), section.getVersion(), out);
			} catch (Throwable t) {
				// catch any problems so that other sections dump
				t.printStackTrace();
			}
			out.close();
		}
		// The container stays open until every section is written, since asf was built on it.
		try {
			container.close();
		} catch (Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}
		
	}
	
	/**
	 * Asks ContainerFactory to write a rebuilt copy of the file, then renames that copy over the
	 * source. If the rename fails, the rebuilt file stays where the factory put it and its path
	 * has already been printed.
	 */
	private static void rebuildContainer(String fileName) {
		File src = new File(fileName);
		File result = null;
		try {
			try {
				result = ContainerFactory.rebuildContainer(src, null);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		} finally {
			// The rename step sits in finally but acts only when the factory returned a file, so a
			// failed rebuild leaves the original untouched.
			if(result != null) {
				sOut.println("Repackaged snapshot: " + result);
				if(!result.renameTo(new File(fileName))) {
					sOut.println("Unable to overwrite original " + fileName);
				} else {
					sOut.println("Successfully overwritten original " + fileName);
				}
			}
		}
	}
	
	/**
	 * Opens the file as an md session and runs its generate-sections task on a worker thread. This
	 * thread sleeps one second between checks and prints the percentage only when it changes, so
	 * readings 0, 0, 40, 100 print 0%, 40% and 100%. join waits for the worker once complete()
	 * turns true, and the session is closed last.
	 */
	private static void genSections(String fileName) {
		try {
			MDSnapshotSession session = MDSnapshotSessionFactory.createMDSnapshotSession(fileName, null);
			final Task task = session.newGenerateSectionsTask();
			Thread t = new Thread(new Runnable() {
				public void run() {
					// A Throwable in the worker ends the whole process with -1 instead of reaching
					// this thread.
					try { task.process(); } 
					catch (Throwable e) {e.printStackTrace(); System.exit(-1);}
				}
			});
			t.start();
			int pct = -1;
			while(!task.complete()) {
				Thread.sleep(1000);
				int curr = task.getPercentageComplete();
				if(curr != pct) {
					pct = curr;
					System.out.println(pct + "% complete.");
				}
			}
			t.join();
			session.close();
		} catch (Exception e) {
			sOut.println("Problems getting sections.");
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	
	/**
	 * Removes one section, identified by name and version, directly from the container and then
	 * closes it.
	 */
	private static void wipeSection(String containerName, String sectionName, int version) {
		try {
			Container c = ContainerFactory.containerFromFile(containerName);
			c.removeSection(sectionName, version);
			c.close();
		} catch (Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * The product's section factory decides which sections count as generated and removes them.
	 * Errors are printed but are not fatal, so main goes on to its later checks.
	 */
	private static void wipeGeneratedSections(String fileName) {
		try {
			Container c = ContainerFactory.containerFromFile(fileName);
			AbstractSectionFactory sf = getSectionFactory(c);
			sf.removeGeneratedSections();
			c.close();
		} catch (ContainerException e) {
			e.printStackTrace();
		} catch (SectionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Casts to the md section factory, so this applies to md snapshots. The 'usecase' kind of the
	 * wipe option ends up here.
	 */
	private static void wipeUseCase(String fileName) {
		try {
			Container c = ContainerFactory.containerFromFile(fileName);
			com.dratafen.datasource.sections.md.SectionFactory sf = 
				(com.dratafen.datasource.sections.md.SectionFactory) getSectionFactory(c);
			sf.removeUseCaseSections();
			c.close();
		} catch (ContainerException e) {
			e.printStackTrace();
		} catch (SectionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Casts to the md section factory, so this applies to md snapshots. The 'heap' kind of the
	 * wipe option ends up here and removes the heap sections.
	 */
	private static void wipeHeapData(String fileName) {
		try {
			Container c = ContainerFactory.containerFromFile(fileName);
			com.dratafen.datasource.sections.md.SectionFactory sf = 
				(com.dratafen.datasource.sections.md.SectionFactory) getSectionFactory(c);
			sf.removeHeapSections();
			c.close();
		} catch (ContainerException e) {
			e.printStackTrace();
		} catch (SectionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the container and writes it under newName with Container.saveAs. A failure in either
	 * step exits with -1.
	 */
	private static void saveAs(String containerName, String newName, boolean compress) {

		Container container = null;
		try { container = ContainerFactory.containerFromFile(containerName); }
		catch(Exception e) {
			sOut.println("Problems with something vague.");
			e.printStackTrace();
			System.exit(-1);
		}

		try { container.saveAs(newName); }
		catch(Exception e) {
			sOut.println("Unable to save container");
			e.printStackTrace();
			System.exit(-1);
		}
		
	}

	/**
	 * Converts a text heap dump into a new snapshot through a factory task, using the same worker
	 * thread and one-second polling as genSections. The success line prints only after the worker
	 * has been joined.
	 */
	private static void textDump(String newSnapshot, String textDump) {
		sOut.println("Importing text dump: " + textDump);
			
		try {
			final Task task = MDSnapshotSessionFactory.newTextDumpTask(textDump, newSnapshot, null);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try { task.process(); } 
					catch (Throwable e) {e.printStackTrace(); System.exit(-1);}
				}
			});
			t.start();
			int pct = -1;
			while(!task.complete()) {
				Thread.sleep(1000);
				int curr = task.getPercentageComplete();
				if(curr != pct) {
					pct = curr;
					sOut.println(pct + "% complete.");
				}
			}
			t.join();
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		sOut.println("Saved text dump to snapshot: " + newSnapshot);
	}
	
	/**
	 * Same task, polling and join pattern as textDump, here for the portable heap dump format.
	 */
	private static void portableHeapDump(String newSnapshot, String dump) {
		sOut.println("Importing portable heap dump(phd): " + dump);
			
		try {
			final Task task = MDSnapshotSessionFactory.newPortableHeapDumpTask(dump, newSnapshot, null);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try { task.process(); } 
					catch (Throwable e) {e.printStackTrace(); System.exit(-1);}
				}
			});
			t.start();
			
			int pct = -1;
			while(!task.complete()) {
				Thread.sleep(1000);
				int curr = task.getPercentageComplete();
				if(curr != pct) {
					pct = curr;
					sOut.println(pct + "% complete.");
				}
			}
			t.join();
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		sOut.println("Saved portable heap dump to snapshot: " + newSnapshot);
	}
	
	/**
	 * The task adds the name of each snapshot it writes into names. The list is read only after
	 * join, so the worker's additions are visible to this thread. An empty list is reported as a
	 * file with no heap dumps.
	 */
	private static void hprofDump(String snapshotPrefix, String hprofName) {
		sOut.println("Importing hprof dump: " + hprofName);
		ArrayList<String> names = new ArrayList<String>();
		try {
			final Task task = 
				MDSnapshotSessionFactory.newHprofDumpTask(hprofName, snapshotPrefix, null, names);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try { task.process(); } 
					catch (Throwable e) {e.printStackTrace(); System.exit(-1);}
				}
			});
			t.start();
			int pct = -1;
			while(!task.complete()) {
				Thread.sleep(1000);
				int curr = task.getPercentageComplete();
				if(curr != pct) {
					pct = curr;
					sOut.println(pct + "% complete.");
				}
			}
			t.join();
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		if(names.size() == 0) {
			sOut.println("No heap dumps in hprof dump.");
		} 
		else {
			sOut.println("Saved hprof dump(s) to snapshots:");
			for(String name : names) sOut.println(name);
		}
	}

	/**
	 * Added after every session line so that output uses the platform line separator rather than a
	 * fixed '\n'.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	// all interaction with the session is as text
	private abstract static class MiniSession implements Runnable {
		/**
		 * Reader, writer and session are fixed at construction. Each subclass keeps its own typed
		 * reference to the same session object.
		 */
		protected final BufferedReader mReader;
		protected final BufferedWriter mWriter;
		protected final SnapshotSession mSession;

		protected MiniSession(SnapshotSession session, BufferedReader reader, BufferedWriter writer) {
			mSession = session;
			mReader = reader;
			mWriter = writer;
		}

		/**
		 * Flushes on every call, so each line reaches the output before the next command is read.
		 * Any write failure ends the process with -1.
		 */
		protected void write(String s) {
			try {
				mWriter.write(s);
				mWriter.write(NEWLINE);
				mWriter.flush();
			}
			catch(Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}

		/**
		 * Returns null at end of input, which run takes as the signal to stop. An IOException
		 * exits the process instead.
		 */
		protected String readLine() {
			String value = null;
			try { value = mReader.readLine(); } 
			catch(IOException e) {
				e.printStackTrace();
				System.exit(-1);
			}
			return value;
		}

		/**
		 * Receives only non-empty token arrays, because processCommon claims blank lines.
		 * Exceptions thrown here are printed by run, and the session continues.
		 */
		protected abstract void process(String[] args) throws SnapshotSessionException;

		/**
		 * Handles the commands shared by every session type and returns true when it consumed the
		 * line: blank lines, q, info, log or executionLog with an optional regex, and saveas.
		 * Returning false hands the tokens to the subclass, so a subclass command with one of
		 * these names is never reached.
		 */
		private boolean processCommon(String[] args) {
			if (args.length == 0)
				return true;  // do nothing, empty line

			// q closes the session, printing but otherwise ignoring a close failure, and then
			// exits the JVM with status 0 from the session thread.
			if(args[0].equals("q")) {
				try { mSession.close(); } 
				catch (SnapshotSessionException e) { e.printStackTrace(); }
				System.exit(0);
			}
			else if(args[0].equals("info")) {
				dumpSnapshotInfo();
			}
			else if(args[0].equalsIgnoreCase("executionLog") ||
					args[0].equalsIgnoreCase("log")) {
				try { 
					String matcher = ".*";
					// Without a second token, the pattern '.*' keeps every log line.
					if(args.length > 1) matcher = args[1];
					dumpExecutionLog(matcher); 
				} catch(SnapshotSessionException e) {e.printStackTrace(); }
			}
			else if(args[0].equals("saveas")) {
				// A save failure reported by the session is printed, and the session keeps
				// running.
				String fileName = args[1];
				try { mSession.saveAs(fileName); } 
				catch (SnapshotSessionException e) {e.printStackTrace(); }
			}
			else return false;
			return true;
		}

		protected abstract void dumpSnapshotInfo();

		/**
		 * Keys are sorted before filtering, so matching entries print in alphabetical order. A
		 * snapshot without an execution log gets a single message instead.
		 */
		private void dumpExecutionLog(String matches) throws SnapshotSessionException {
			Properties properties = mSession.getExecutionLog();
			if(properties == null) write("No execution log in snapshot.");
			else {
				write("Alphabetized results (name = value) matching pattern: " + matches);
				write("");

				List names = new ArrayList(properties.keySet());
				Collections.sort(names);
				for(int i=0; i < names.size(); i++) {
					String name = (String)names.get(i);
					String value = (String)properties.get(name);

					StringBuffer buff = new StringBuffer(name);
					buff.append(" = ");
					buff.append(value);
					String toWrite = buff.toString();
					// String.matches must match the full 'name = value' text, not just part of it.
					// So 'log java.*' keeps lines whose name starts with java, and 'log java'
					// keeps nothing unless a line is exactly that text.
					if(toWrite.matches(matches)) write(toWrite);
				}
				write("");
				write("-- finished.");
			}
		}

		/**
		 * Processes input line by line: each line is split into tokens, processCommon tries it
		 * first, and otherwise process handles it. The loop ends when readLine returns null, which
		 * is the end of standard input or of the scripted command string.
		 */
		public void run() {
			while(true) {
				String line = readLine();
				if (line == null) break;    // end of stream
				// StringTokenizer's default delimiters are whitespace characters, and runs of them
				// collapse, so '  iv   3' yields ["iv", "3"].
				StringTokenizer tok = new StringTokenizer(line);
				String[] params = new String[tok.countTokens()];
				for(int i=0; i < params.length; i++) {
					params[i] = tok.nextToken();
				}

				if (!processCommon(params)) {
					// Exceptions occurring at CLI input shouldn't terminate the process
					try {
						process(params);
					}
					catch(Throwable t) {
						t.printStackTrace();
						sOut.println();
						sOut.println();
					}
				}
			}
		}
	}

	/**
	 * Text front end for a performance snapshot. Its dump command prints sections framed by 'Start
	 * ...' and 'End ...' lines, plus the call-tree dumps, so that the output can be parsed.
	 */
	private static class MiniPerfSession extends MiniSession {
		private PerfSnapshotSession mPerfSession;

		/**
		 * Counters shown by the tree command; that branch sets them to zero just before printing
		 * them.
		 */
		private long mThreadCount;
		private long mMethodCount;
		private long mRecursiveCount;
		/**
		 * Set by 'maxdepth N'; holds -1 until then.
		 */
		private int mMaxDepth = -1;

		/**
		 * Builders created by the last 'dump tree'. dumpDisplayTree clears this list first, which
		 * is the cleared history the usage text refers to.
		 */
		private List<CCTBuilderImpl> mCCTBuilders = new ArrayList<CCTBuilderImpl>();
		/**
		 * Index into mCCTBuilders of the current builder; dumpDisplayTree sets it to 1, the
		 * thread-view builder.
		 */
		private int mCurrentCCTBuilder = 0;

		private MiniPerfSession(BufferedReader r, BufferedWriter w, PerfSnapshotSession s) {
			super(s, r, w);
			mPerfSession = s;
		}

		/**
		 * Start time is divided by 1,000,000 to turn nanoseconds into the milliseconds that Date
		 * expects. Snapshot time is an offset from program start, so the two are added first. For
		 * example, a start of 5,000,000,000 and an offset of 2,000,000,000 give Date(7000).
		 */
		protected void dumpSnapshotInfo() {
			PerfSnapshotSession.PerfSnapshotInfo info = mPerfSession.getSnapshotInfo();
			write("----- Snapshot Info -----");
			write("Program: " + info.getProgramName());
			write("Program start: " + new Date(info.getProgramStartTime() / 1000000));
			write("Sequence: " + info.getSequenceNumber());
			write("Snapshot time: " + new Date((
					info.getSnapshotTime() + info.getProgramStartTime()) / 1000000));
			write("");
			write("Deadlock data:\t" + info.hasDeadlockData());
			write("CPU timer:  \t" + info.hasCPUTime());
			write("----- End Snapshot Info ----- ");
		}

		private void usage() {
			write("Try one of...");
			write("dump [all|info|cct|tree|log]: dumps data in a parseable format (dump tree clears history)");
			write("q: closes session and exits");
		}

		/**
		 * Unknown words print usage. 'tree' zeroes and prints the three counters. 'lines' calls
		 * writeLineInfo for each parsed ID. 'maxdepth' needs a numeric second token; a bad number
		 * throws, and run prints the trace.
		 */
		protected void process(String[] args) {
			if(args.length == 0) { usage(); return; }

			if(args[0].equals("dump")) dump(args);
			else if(args[0].equals("canprune"))  stringsToLongs(args, 1);
			else if(args[0].equals("prune"))     stringsToLongs(args, 1);
			else if(args[0].equals("isolate"))   {stringsToLongs(args, 1); write("ok.");}
			else if(args[0].equals("undo"))      write("ok.");
			else if(args[0].equals("tree")) {
				mThreadCount = 0;
				mMethodCount = 0;
				mRecursiveCount = 0;
				write("");
				write("Threads: " + mThreadCount);
				write("Methods: " + mMethodCount);
				write("Recursive: " + mRecursiveCount);
			}
			else if(args[0].equals("node"))      stringsToLongs(args, 1);
			else if(args[0].equals("lines"))     {long[] ids = stringsToLongs(args, 1); for(int i=0; i < ids.length; i++) writeLineInfo(ids[i]);}
			else if(args[0].equals("nodecount")) {}
			else if(args[0].equals("maxdepth"))  mMaxDepth = Integer.parseInt(args[1]);
			else if(args[0].startsWith("thread")) {
				if(args[1].equalsIgnoreCase("show") || args[1].equalsIgnoreCase("true"));
				else if(args[1].equalsIgnoreCase("on"));
			}
			else if(args[0].startsWith("timers") || args[0].equals("timer"));
			else usage();
		}

		/**
		 * With no argument, or with 'all', every section is selected, and 'all' stops the scan of
		 * any further words. An unknown word prints usage and dumps nothing, even if valid words
		 * came before it. Sections always print in the order info, cct, tree, log, so 'dump log
		 * info' prints info first and then log.
		 */
		private void dump(String[] args) {
			boolean all = false, info = false, cct = false, tree = false, log = false;
			if(args.length != 1) for(int i=1; i < args.length; i++) {
				String arg = args[i];
				if(arg.equalsIgnoreCase("all")) { all = true; break; }
				else if(arg.equalsIgnoreCase("info")) info = true;
				else if(arg.equalsIgnoreCase("cct")) cct = true;
				else if(arg.equalsIgnoreCase("tree")) tree = true;
				else if(arg.equalsIgnoreCase("log")) log = true;
				else { usage(); return; }
			} else all = true;

			if(all || info) dumpInfo();
			if(all || cct) dumpCCT();
			if(all || tree) dumpDisplayTree();
			if(all || log) dumpLog();
		}

		/**
		 * Prints each raw nanosecond value next to its readable form. time has the offset added
		 * before the snapshot line, so both lines show absolute times. The options line lists cpu
		 * and deadlock only when the snapshot has them.
		 */
		private void dumpInfo() {
			write("Start info");
			PerfSnapshotSession.PerfSnapshotInfo info = mPerfSession.getSnapshotInfo();
			write("name " + info.getProgramName());
			long time = info.getProgramStartTime();
			write ("start " + time + " " + nsTime(time));
			time += info.getSnapshotTime();
			write("snapshot " + time + " " + nsTime(time));

			StringBuffer opts = new StringBuffer();
			opts.append("options");
			if(info.hasCPUTime()) opts.append(" cpu");
			if(info.hasDeadlockData()) opts.append(" deadlock");
			write(opts.toString());
			write("End info");
			write("");
		}

		/**
		 * Wraps the shared writer in a PrintWriter for CCTTreeDumper and flushes it afterwards.
		 * The wrapper is left unclosed because closing a PrintWriter would also close mWriter and
		 * with it the session output.
		 */
		private void dumpCCT() {
			PrintWriter writer = new PrintWriter(mWriter);
			CCTTreeDumper dumper = new CCTTreeDumper(writer, mPerfSession);
			dumper.print();

			writer.flush();
		}

		/**
		 * Builds three call structures in sequence: the initial one from the default config, a
		 * reset one, and a thread view derived from the reset builder. Each is processed before
		 * the next is derived, and the tree root of the last one is printed. The reset and thread
		 * builders are kept in mCCTBuilders at indices 0 and 1. The timer name is cpu when the
		 * snapshot has CPU time and elapsed otherwise.
		 */
		private void dumpDisplayTree() {
			mCCTBuilders.clear();
			PerfSnapshotSession.PerfSnapshotInfo info = mPerfSession.getSnapshotInfo();
			String timerName = info.hasCPUTime()? "cpu": "elapsed";
			PerfViewConfig config = (PerfViewConfig) mPerfSession.getCallStructConfig(null);
			CCTBuilderImpl builder = (CCTBuilderImpl) mPerfSession.initialCallStruct(config);
			try { builder.process(); } catch (Exception e) {e.printStackTrace();}
			builder = (CCTBuilderImpl) mPerfSession.resetCallStruct();
			mCCTBuilders.add(builder);
			try { builder.process(); } catch (Exception e) {e.printStackTrace();}
			builder = (CCTBuilderImpl) mPerfSession.showThreads(builder, true);
			mCCTBuilders.add(builder);
			mCurrentCCTBuilder = 1;
			try { builder.process(); } catch (Exception e) {e.printStackTrace();}
			CCTViewData results = (CCTViewData) builder.getData();
			CallTreeNode root = (CallTreeNode) results.getTreeModel().getRoot();
			dumpDisplayTree(root, timerName);
		}

		/**
		 * Shares mWriter through an unclosed PrintWriter in the same way as dumpCCT.
		 */
		private void dumpDisplayTree(CallTreeNode root, String timerName) {
			PrintWriter writer = new PrintWriter(mWriter);
			DisplayTreeDumper dumper = new DisplayTreeDumper(writer);
			dumper.print(root, timerName);

			writer.flush();
		}

		/**
		 * Serialises the log with Properties.save into a byte buffer and writes it as one block
		 * between the markers. A missing log, or a session exception while reading it, leaves only
		 * the markers.
		 */
		private void dumpLog() {
			write("Start log");

			try {
				Properties log = mPerfSession.getExecutionLog();
				if(log != null) {
					java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
					log.save(out, null);
					write(out.toString());
				}
			} catch(SnapshotSessionException e) { }

			write("End log");
			write("");
		}

		/**
		 * Converts nanoseconds to a Date string by dividing by 1,000,000, which drops the
		 * sub-millisecond digits.
		 */
		private String nsTime(long time) {
			return new Date(time / 1000000).toString();
		}

		/**
		 * Parses every token from startIndex onward, so ["lines", "7", "9"] with startIndex 1
		 * gives [7, 9] and ["lines"] gives an empty array. A non-numeric token throws
		 * NumberFormatException, which run prints.
		 */
		private long[] stringsToLongs(String[] args, int startIndex) {
			long[] vals = new long[args.length - startIndex];
			for(int i=startIndex; i < args.length; i++)
				vals[i - startIndex] = Long.parseLong(args[i]);
			return vals;
		}

		private void writeLineInfo(long methodID) {
		}
	}


	/**
	 * Text front end for a memory snapshot. Commands feed each other through mData, the rows of
	 * the most recent listing: iv, iq, ld, graph, mark, refs, rfrs and size take an index into it.
	 * Because the instance view, instance query, graph editing with undo and redo, leak doctor and
	 * dump commands share this state, the order in which commands are issued matters.
	 */
	private static class MiniMDSession extends MiniSession {

		private MDSnapshotSession mdSession;

		/**
		 * Prints the snapshot info at once, on the thread that runs createSession, before any
		 * command is read.
		 */
		private MiniMDSession(BufferedReader r, BufferedWriter w, MDSnapshotSession session) {
			super(session, r, w);
			mdSession = session;
			dumpSnapshotInfo();
		}

		private void usage() {
			write("Try one of the following:");
			write("General: ");
			write("    executionlog -- prints execution log if available");
			write("    saveas <string> -- saves to provided name");
			write("    q -- quits");
			write("Instances View:");
			write("    iv [<N>] -- instances view, prints groups-by-categories");
			write("            N is optional, specifying 'row' from previous data.");
			write("    ivcrit [uc|um|hc|hm|gc|gm] -- sets instance view criteria.");
			write("           usecase/heap/garbage; count/memory");
			write("    ivtable -- prints detailed table from most recent iv query.");
			write("    ivrow <N> -- prints all criteria for given row.");
			write("Instance Query: ");
			write("    iq <pattern> -- instance query view");
			write("Graph View: ");
			write("    graph <N> -- starts graph with data from Nth row.");
			write("    instance <N> -- single instance graph for Nth row");
			write("        refs N -- expand refs for Nth row)");
			write("        rfrs N -- expand rfrs for Nth row)");
			write("        mark N <i|u|a|h> <true|false>");
			write("            Nth node is (un)interesting/apathetic;");
			write("            boolean is whether references followed.");
			write("    undo/redo available.");
			write("Leak Doctor: ");
			write("    ld <N> -- starts leak doctor with Nth row of data.");
			write("    focus <N> -- sets focus on node at index N.");
			write("    path -- prints focus path offered by leak doctor.");
			write("    nextpath <N> -- shows next interesting path from row N");
			write("    remove [<N>] -- removes ReferrerNode N, or prints");
			write("                 removed list if N not found.");
			write("    restore [<N>] -- restores referrer <N> from removed list, ");
			write("                 or prints removed list if N not found.");
			write("Dump options: ");
			write("    dump [uc|all] classes [<pattern>] -- data about classes");
			write("    dump [uc|all] instances [<pattern>] -- instance ids for class");
			write("    dump garbage [<pattern>] -- garbage monitor data");
			write("    dump instance <id> [<id> ...] -- data about instances");
			write("    dump refs <id> [<id> ...] -- references from instances");
			write("    dump rfrs <id> [<id> ...] -- referrers to instances");
			write("   -----   ");
			write("");
		}

		/**
		 * Uses the same nanosecond-to-Date arithmetic as the perf session. The remaining lines
		 * report which kinds of data the snapshot holds.
		 */
		protected void dumpSnapshotInfo() {
			MDSnapshotSession.MDSnapshotInfo info = (MDSnapshotSession.MDSnapshotInfo)mdSession.getSnapshotInfo();
			write("----- Snapshot Info ----- ");
			write("Program: " + info.getProgramName());
			write("Program start: " + new Date(info.getProgramStartTime() / 1000000));
			write("Sequence: " + info.getSequenceNumber());
			write("Snapshot time: " + new Date((info.getSnapshotTime() + info.getProgramStartTime()) / 1000000));
			write("");
			write("Was imported:\t" + info.wasImported());
			write("Heap dump:\t" + info.hasHeapDump());
			write("Use case:\t" + info.hasUseCase());
			
			write("GM Traces:\t" + info.hasDeadClassTraces());
			write("Trace info:\t" + info.hasTraces());
			write("");
			write("Methods: " + info.hasMethodInfo());
			write("Fields: " + info.hasFieldInfo());
			write("----- End Snapshot Info ----- ");
		}

		/**
		 * Every branch, including usage, ends with 'ok.'. Commands that take an index read mData,
		 * which exists only after a listing command such as iv has run.
		 */
		protected void process(String[] args) throws SnapshotSessionException {
			String cmd = args.length == 0? "": args[0];
			if(cmd.equals("iv")) {
				ClassMethodMatcher matcher;
				// With an index, the matcher of that row from the previous listing narrows the
				// view to that group, so 'iv 2' reuses row [2]'s matcher. Without one, the
				// session's default matcher is used.
				if(args.length > 1) {
					int index = Integer.parseInt(args[1]);
					InstanceViewDataObject data = (InstanceViewDataObject)mData[index];
					matcher = data.getMatcher();
				} else  matcher = mdSession.getDefaultMatcher();
				instanceView(matcher);
			}
			else if(cmd.equals("ivcrit")) {
				// Maps the two-letter code to the criterion number that criteria() names: uc 3, um
				// 4, hc 1, hm 2, gc 5, gm 6. A missing or unknown code resets it to 1. The view is
				// rebuilt at once with the default matcher.
				String val = args.length > 1? args[1]: "";
				if(val.equals("uc")) mCriteria = 3;
				else if(val.equals("um")) mCriteria = 4;
				else if(val.equals("hc")) mCriteria = 1;
				else if(val.equals("hm")) mCriteria = 2;
				else if(val.equals("gc")) mCriteria = 5;
				else if(val.equals("gm")) mCriteria = 6;
				else mCriteria = 1;

				instanceView(mdSession.getDefaultMatcher());
			}
			else if(cmd.equals("ivtable")) {
				instanceViewTable();
			}
			else if(cmd.equals("ivrow")) {
				int index = Integer.parseInt(args[1]);
				ivRow(index);
			}
			else if(cmd.equals("iq")) {
				DataObject data;
				// Without an index, row 0 of the last listing is queried.
				if(args.length == 1) data = mData[0];
				else {
					int index = Integer.parseInt(args[1]);
					data = mData[index];
				}
				instanceQuery(data);
			}
			else if(cmd.equals("instance")) {
				DataObject data;
				if(args.length == 1) data = mData[0];
				else {
					int index = Integer.parseInt(args[1]);
					data = mData[index];
				}
				instanceGraph(data);
			}
			else if(cmd.equals("graph")) {
				// Starts a fresh history: the builder list is cleared and seeded with the graph
				// for the chosen row, and mCurrent points at that first entry.
				int index = Integer.parseInt(args[1]);
				mGraphOps.clear();
				mGraphOps.add(mdSession.initialGraph(mdSession.getInstanceGraphConfig(mData[index])));
				mCurrent = 0;
				graphWork();
			}
			else if(cmd.equals("refs")) {
				int index = Integer.parseInt(args[1]);
				refsOperation(index);
			}
			else if(cmd.equals("rfrs")) {
				int index = Integer.parseInt(args[1]);
				rfrsOperation(index);
			}
			else if(cmd.equals("mark")) {
				int index = Integer.parseInt(args[1]);
				Node.Mark mark;
				// The mark is matched by its first letter, so 'interesting' and 'i' both work. The
				// last token goes through Boolean.parseBoolean, so anything other than 'true' in
				// any letter case means false.
				if(args[2].startsWith("i")) mark = Node.Mark.Interesting;
				else if(args[2].startsWith("u")) mark = Node.Mark.Uninteresting;
				else if(args[2].startsWith("a")) mark = Node.Mark.Apathetic;
				else if(args[2].startsWith("h")) mark = Node.Mark.Hidden;
				else throw new RuntimeException("Invalid mark.");
				boolean follow = Boolean.parseBoolean(args[3]);
				markOperation(index, follow, mark);
			}
			else if(cmd.equals("undo")) {
				undoOperation();
			}
			else if(cmd.equals("redo")) {
				redoOperation();
			}
			else if(cmd.equalsIgnoreCase("ld")) {
				// With an index, a new leak doctor starts on that row. Without one, the rows of
				// the current leak doctor are printed again.
				if(args.length > 1) {
					int index = Integer.parseInt(args[1]);
					ldStart((DataObject)mData[index]);
				}
				else {
					ldPrint(mLDData.getRows());
				}
			}
			else if(cmd.equalsIgnoreCase("focus")) {
				int index = Integer.parseInt(args[1]);
				focus(index);
			}
			else if(cmd.equalsIgnoreCase("path") || cmd.equals("p")) {
				// path prints the suggested focus path directly. ldPrintPath, which runs after
				// edits, falls back to the visible rows when there is no suggestion.
				ldPrint(mLDData.getSuggestedFocusPath());
			}
			else if(cmd.equalsIgnoreCase("nextPath") || cmd.equalsIgnoreCase("np")) {
				// Without an index, the next path starts from row 0 of the leak doctor rows.
				if(args.length > 1) {
					int index = Integer.parseInt(args[1]);
					ldNextPath(index);
				}
				else ldNextPath(0);
			}
			else if(cmd.equalsIgnoreCase("remove") || cmd.equals("rm")) {
				if(args.length > 1) {
					int index = Integer.parseInt(args[1]);
					ldRemove(index);
				}
				else ldShowRemoved();
			}
			else if(cmd.equalsIgnoreCase("restore") || cmd.equals("rs")) {
				if(args.length > 1) {
					int index = Integer.parseInt(args[1]);
					ldRestore(index);
				}
				else ldShowRemoved();
			}
			else if(cmd.equalsIgnoreCase("size")) {
				int index = Integer.parseInt(args[1]);
				// Acts only when the row is a graph Node; other rows produce nothing but the
				// trailing 'ok.'. The size task runs on this thread before the cumulative and
				// keep-alive figures are read.
				if(mData[index] instanceof Node) {
					Node n = (Node)mData[index];
					Task t = n.getSizeTask();
					try { 
						t.process(); 
					}
					catch(Exception e) {throw new RuntimeException(e);}
					write("Cumul count/size: " + n.getCumulativeCount() + "\t" + n.getCumulativeSize());
					write("Kept count/size:  " + n.getKeepAliveCount() + "\t" + n.getKeepAliveSize());
				}
			}
			else if(cmd.equalsIgnoreCase("dump")) {
				dump(args);

			}
			else usage();
			write("ok.");
		}

		private int mLastPathIndex = -1;
		/**
		 * The current leak doctor. nextpath, remove and restore replace it with the session the md
		 * session returns, and ldEval then recomputes mLDData from it.
		 */
		private LeakDoctorSession mLDCurrent = null;
		private LeakDoctorData mLDData;
		/**
		 * The row most recently chosen by focus.
		 */
		private ReferrerNode mFocus;

		/**
		 * Prints the chosen row with its ancestors before it and its children after. Walking
		 * getParent() pushes from the node up to the root, so popping yields the root first: for
		 * root R, parent P and node N the order is R, P, N, then N's children. The numbers printed
		 * are positions in this list, while focus, remove and nextpath index into
		 * mLDData.getRows().
		 */
		private void focus(int index) {
			mFocus = mLDData.getRows()[index];

			Stack<ReferrerNode> parents = new Stack<ReferrerNode>();
			for(ReferrerNode p = mFocus; p != null; p = p.getParent()) parents.push(p);
			List<ReferrerNode> toPrint = new ArrayList<ReferrerNode>();
			while(parents.size() > 0) toPrint.add(parents.pop());
			toPrint.addAll(parents);
			for(ReferrerNode n : mFocus.getChildren()) toPrint.add(n);

			ldPrint(toPrint.toArray(new ReferrerNode[toPrint.size()]));
		}

		/**
		 * Processes the current leak doctor and caches its data. A processing failure is printed,
		 * and the data is read anyway.
		 */
		private void ldEval() {
			try { mLDCurrent.process(); } catch (Exception e) { e.printStackTrace();	}
			mLDData = (LeakDoctorData)mLDCurrent.getData();
		}

		/**
		 * Builds a leak doctor config from the chosen row, starts a new leak doctor from it,
		 * evaluates it, and prints the resulting rows.
		 */
		private void ldStart(DataObject o) {
			LeakDoctorConfig config = mdSession.getLeakDoctorConfig(o);
			mLDCurrent = mdSession.getLeakDoctor(config);
			ldEval();
			ldPrint(mLDData.getRows());
		}

		/**
		 * Prints the suggested focus path. When there is none, it prints the visible rows and says
		 * so.
		 */
		private void ldPrintPath() {
			ReferrerNode[] nodes = mLDData.getSuggestedFocusPath();
			if(nodes == null) {
				ldPrint(mLDData.getRows());
				write("No suggested path, printed visible tree.");
			}
			else ldPrint(nodes);
		}

		/**
		 * Each line holds '[i]:', a '*' when the node has comments or a space otherwise, one space
		 * per depth level, the name and the edge type. Field, static-field and array edges also
		 * show the referrer name, and any comments follow after ':'. A depth-2 node without
		 * comments at index 3 therefore starts '[3]:' followed by three spaces. The listing ends
		 * with whether the instance is pinned or free.
		 */
		private void ldPrint(ReferrerNode[] nodes) {
			if(nodes == null) {write("No nodes found."); return;}
			int i = 0;
			for(ReferrerNode node: nodes) {
				StringBuffer buf = new StringBuffer();
				buf.append("[");
				buf.append(i++);
				buf.append("]:");
				if(node.hasComments()) buf.append("*");
				else buf.append(" ");
				int nodeDepth = node.getDepth();
				while(nodeDepth-- > 0) buf.append(" ");
				buf.append(node.getName());
				buf.append(" ");
				buf.append(node.getType());
				if(node.getType() == EdgeType.FIELD ||
					node.getType() == EdgeType.STATIC_FIELD ||
					node.getType() == EdgeType.ARRAY) {
					buf.append(" ");
					buf.append(node.getReferrerName());
				}
				if(node.hasComments()) {
					buf.append(": ");
					for(ReferrerNode.Comment comment: node.getComments()) {
						buf.append(comment);
						buf.append(" ");
					}
				}
				write(buf.toString());
			}
			write("");
			write(mLDData.getInstance().getName() + (mLDData.isPinned()? " is pinned.": " is free."));
		}

		/**
		 * Derives a new leak doctor from the current one and the chosen row, evaluates it, and
		 * prints its path.
		 */
		private void ldNextPath(int index) {
			mLDCurrent = (LeakDoctorSession) mdSession.nextInterestingPath(mLDCurrent, mLDData.getRows()[index]);
			ldEval();
			ldPrintPath();
		}

		/**
		 * Asks the md session to remove the edge of the chosen row, evaluates the resulting leak
		 * doctor, and prints its path. The removed edge then shows up in ldShowRemoved.
		 */
		private void ldRemove(int index) {
			mLDCurrent = (LeakDoctorSession) mdSession.removeEdge(mLDCurrent, mLDData.getRows()[index]);
			ldEval();
			ldPrintPath();
		}

		/**
		 * Indexes the removed-edges list, as numbered by ldShowRemoved, rather than the rows.
		 */
		private void ldRestore(int index) {
			mLDCurrent = (LeakDoctorSession) mdSession.restoreEdge(mLDCurrent, mLDData.getRemovedEdges()[index]);
			ldEval();
			ldPrintPath();
		}

		/**
		 * Numbers the removed edges in the order given by getRemovedEdges; restore uses those
		 * numbers.
		 */
		private void ldShowRemoved() {
			ReferrerNode[] edges = mLDData.getRemovedEdges();
			write("Removed edges: " + edges.length);
			for(int i=0; i < edges.length; i++) {
				ReferrerNode edge = edges[i];
				write("[" + i + "]: " + edge.getReferrerName() + " " + edge.getName());
			}
			write("");
		}

		/**
		 * Undo history of graph builders; mCurrent marks the one shown. Undo and redo only move
		 * mCurrent, while a new edit drops everything after it before appending. For example, with
		 * [g0, g1, g2] and mCurrent 1 after an undo, a mark discards g2 and appends g3, leaving
		 * [g0, g1, g3] with mCurrent 2.
		 */
		private List<GraphBuilder> mGraphOps = new ArrayList<GraphBuilder>();
		private int mCurrent = 0;
		/**
		 * Data of the last instance view; ivtable reads and sorts its rows again.
		 */
		private InstanceViewData mIVData;

		/**
		 * Only moves the index forward. graphWork then processes and prints the builder at the new
		 * position.
		 */
		private void redoOperation() {
			mCurrent++;
			graphWork();
		}

		/**
		 * Only moves the index back. graphWork processes that earlier builder again and replaces
		 * mData with its nodes.
		 */
		private void undoOperation() {
			mCurrent--;
			graphWork();
		}

		/**
		 * Derives a new builder from the current one. mData must hold graph Nodes, which means the
		 * last listing must have been a graph print, or the cast fails.
		 */
		private void markOperation(int index, boolean follow, Node.Mark mark) {
			GraphBuilder gb = (GraphBuilder) mdSession.mark(
				mGraphOps.get(mCurrent), (Node)mData[index], follow, mark);
			mGraphOps.subList(mCurrent + 1, mGraphOps.size()).clear();
			mGraphOps.add(gb);
			mCurrent = mGraphOps.size() - 1;
			graphWork();
		}

		/**
		 * Expands referrers of the chosen node into a new builder and applies the same
		 * truncate-then-append rule to the history as markOperation.
		 */
		private void rfrsOperation(int index) {
			GraphBuilder gb = (GraphBuilder) mdSession.expandRfrs(
				mGraphOps.get(mCurrent), (Node)mData[index]);
			mGraphOps.subList(mCurrent + 1, mGraphOps.size()).clear();
			mGraphOps.add(gb);
			mCurrent = mGraphOps.size() - 1;
			graphWork();			
		}

		/**
		 * Expands references of the chosen node into a new builder and applies the same
		 * truncate-then-append rule to the history as markOperation.
		 */
		private void refsOperation(int index) {
			GraphBuilder gb = (GraphBuilder) mdSession.expandRefs(
				mGraphOps.get(mCurrent), (Node)mData[index]);
			mGraphOps.subList(mCurrent + 1, mGraphOps.size()).clear();
			mGraphOps.add(gb);
			mCurrent = mGraphOps.size() - 1;
			graphWork();			
		}

		/**
		 * Prints the nodes of the per-instance graph for a row but does not store them in mData,
		 * so later index commands still refer to the previous listing.
		 */
		private void instanceGraph(DataObject data) {
			ViewBuilder gb = (ViewBuilder) mdSession.getInstanceGraph(data);
			try { gb.process(); } catch (Exception e) { e.printStackTrace(); }
			GraphViewData gvd = (GraphViewData) gb.getData();
			DataObject[] nodes = gvd.getRows();
			write("Nodes: " + nodes.length);
			for(int i=0; i < nodes.length; i++) {
				write("\t[" + i + "]: " + nodes[i].getName());
			}
		}

		/**
		 * Processes the current builder, replaces mData with its nodes, and prints each node with
		 * its references and referrers, giving every edge its description and detail lines.
		 * Processing runs again each time undo or redo lands on a builder.
		 */
		private void graphWork() {
			try { mGraphOps.get(mCurrent).process(); } catch (Exception e) { e.printStackTrace(); }
			ViewData results = mGraphOps.get(mCurrent).getData();
			mData = results.getRows();
			write("Graph has this many nodes: " + mData.length);
			for(int i=0; i < mData.length; i++) {
				Node node = (Node)mData[i];
				write("[" + i + "]: " + node.getName() + " " +  node.getCount());
				write("\trefs (" + node.getRefCount() + "): " + node.getRefs().length);
				for(Edge ref: node.getRefs()) {
					write("\t\t" + ref.from().getName() + " --> " + ref.to().getName());
					write("\t\t\t" + ref.getDescription());
					Edge.Detail[] details = ref.getDetails();
					write("\t\t\tDetails: " + details.length);
					for(Edge.Detail detail: details) {
						write("\t\t\t" + detail.getType() + ": " + detail.getDescription() + 
								": " + detail.getCount());
					}
				}
				write("\trfrs (" + node.getRfrCount() + "): " + node.getRfrs().length);
				for(Edge rfr: node.getRfrs()) {
					write("\t\t" + rfr.from().getName() + " --> " + rfr.to().getName());
					write("\t\t\t" + rfr.getDescription());
					Edge.Detail[] details = rfr.getDetails();
					write("\t\t\tDetails: " + details.length);
					for(Edge.Detail detail: details) {
						write("\t\t\t" + detail.getType() + ": " + detail.getDescription() + 
								": " + detail.getCount());
					}
				}
			}
		}

		/**
		 * Rows of the most recent listing. iv, ivcrit, ivtable, iq, graph and undo/redo replace
		 * it, and index arguments refer to it.
		 */
		private DataObject[] mData;

		/**
		 * Current instance-view criterion, one of 1 to 6 as named by criteria(); starts at heap
		 * count.
		 */
		private int mCriteria = 1;

		/**
		 * Loads and freezes the default categories, builds the instance view for the matcher and
		 * current criterion, and prints the total and the grouped rows. A category loading error
		 * is printed, and the view is still built.
		 */
		private void instanceView(ClassMethodMatcher matcher) {
			Categories c = new Categories();
			try {
				c.loadDefaults();
				c.freeze();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CircularCategoryRefException e) {
				e.printStackTrace();
			} catch (InvalidCategoryException e) {
				e.printStackTrace();
			}
			InstanceViewConfig config = mdSession.getInstanceViewConfig(matcher, mCriteria, c);
			ViewBuilder builder = mdSession.getInstanceViewBuilder(config);
			try { builder.process(); } catch(Exception e) {e.printStackTrace();}
			mIVData = (InstanceViewData) builder.getData();
			mData = mIVData.getRows();
			DataObject totals = mIVData.getTotals();
			write("Total count: " + ((InstanceViewDataObject)totals).getGroupingValue());
			write("Grouped Instance View for " + criteria(mCriteria));
			instanceViewCats();
		}

		private String criteria(int crit) {
			switch(crit) {
				case 1: return "Heap Count";
				case 2: return "Heap Mem";
				case 3: return "Usecase Count";
				case 4: return "Usecase Mem";
				case 5: return "Garbage Count";
				case 6: return "Garbage Mem";
				default: return "unknown";
			}
		}

		/**
		 * Sorts the full row list by ascending grouping value, so the largest groups print last,
		 * and numbers the sorted rows. Since mData is this sorted array, those numbers become the
		 * indices for later commands. Values 30, 5 and 12 print as [0] 5, [1] 12, [2] 30.
		 */
		private void instanceViewTable() {
			mData = mIVData.getRows();
			Arrays.sort(mData, new Comparator() {
				public int compare(Object o, Object o1) {
					InstanceViewDataObject a = (InstanceViewDataObject) o;
					InstanceViewDataObject b = (InstanceViewDataObject)o1;
					long aCount = a.getGroupingValue();
					long bCount = b.getGroupingValue();
					if(aCount < bCount) return -1;
					if(aCount > bCount) return 1;
					return 0;
				}
			});

			for(int i=0; i < mData.length; i++) {
				InstanceViewDataObject data = (InstanceViewDataObject) mData[i];
				write("[" + i + "]:\t" + data.getGroupingValue() + "\t" + data.getName());
			}
			InstanceViewDataObject totals = (InstanceViewDataObject) mIVData.getTotals();
			write("Total " + criteria(mCriteria) + ": " + totals.getGroupingValue());
		}

		/**
		 * Replaces mData with the rows returned by getRows(10, "Something else"), so later indices
		 * refer to this array rather than the full list.
		 */
		private void instanceViewCats() {
			mData = mIVData.getRows(10, "Something else");
			for(int i=0; i < mData.length; i++) {
				InstanceViewDataObject data = (InstanceViewDataObject) mData[i];
				write("[" + i + "]:\t" + data.getGroupingValue()+ "\t" + data.getName());
			}
		}

		/**
		 * Prints all six measures of one row, labelled by criteria(1) to criteria(6), whatever the
		 * current criterion is.
		 */
		private void ivRow(int index) {
			InstanceViewDataObject data = (InstanceViewDataObject)mData[index];
			write(data.getName());
			write(criteria(1) +":\t" + 
				data.getHeapCount());
			write(criteria(2) +":\t" + 
				data.getHeapBytes());
			write(criteria(3) +":\t" + 
				data.getLiveCount());
			write(criteria(4) +":\t" + 
				data.getLiveBytes());
			write(criteria(5) +":\t" + 
				data.getDeadCount());
			write(criteria(6) +":\t" + 
				data.getDeadBytes());

		}

		/**
		 * The categories load inside the same try block as the builder and only after it has
		 * processed, so a processing failure leaves them unloaded. For each result it prints name,
		 * count, and reference and referrer counts, then the edge descriptions returned for 5 and
		 * the categories.
		 */
		private void instanceQuery(DataObject data) {
			InstanceQueryViewConfig config = (InstanceQueryViewConfig) 
				mdSession.getInstanceQueryViewConfig(data);
			Categories cats = new Categories();
			ViewBuilder builder = (ViewBuilder) mdSession.getInstanceQueryViewBuilder(config);
			try { builder.process(); cats.loadDefaults(); cats.freeze();} 
			catch (Exception e) { e.printStackTrace(); }
			ViewData results = builder.getData();
			mData= results.getRows();
			write("Results: " + mData.length);
			for(int i=0; i < mData.length; i++) {
				InstanceQueryViewDataObject o = (InstanceQueryViewDataObject) mData[i];
				write("[" + i + "]: " + o.getName() + " - " + o.getCount() + "; " + 
						o.getRefCount() + "/" + o.getRfrCount());
				write("\tRefs: ");
				for(InstanceQueryViewDataObject.EdgeCount ref:
						o.getRefDescriptions(5, cats)) {
					write("\t\t" + ref.getCount() + "\t" + ref.getClassName());
				}
				write("\tRfrs: ");
				for(InstanceQueryViewDataObject.EdgeCount rfr:
						o.getRfrDescriptions(5, cats)) {
					write("\t\t" + rfr.getCount() + "\t" + rfr.getClassName());
				}
			}
		}
		
		/**
		 * Unlike instanceGraph, this wraps processing failures in RuntimeException and casts the
		 * rows to Instance[], so the builder's rows must be an Instance array.
		 */
		private Instance[] getInstanceGraph(DataObject obj) {
			ViewBuilder gbuilder = (ViewBuilder) mdSession.getInstanceGraph(obj);
			try { gbuilder.process(); } catch(Exception e) { throw new RuntimeException(e); }
			return (Instance[]) gbuilder.getData().getRows();
		}
		
		/**
		 * Finds instances by ID by walking every row of a '*' view with criterion 1 and expanding
		 * each row's instance graph, keeping those whose ID is in the set. The work grows with the
		 * number of rows and instances rather than with the number of IDs requested, and duplicate
		 * IDs collapse in the set.
		 */
		private Instance[] getInstances(long[] ids) {
			TLongHashSet set = new TLongHashSet(ids);
			InstanceViewDataObject[] rows = getIV("*", 1);
			ArrayList<Instance> found = new ArrayList<Instance> ();
			for (InstanceViewDataObject row: rows) {
				Instance[] instances = getInstanceGraph(row);
				for (Instance instance: instances) {
					if (set.contains(instance.getID())) {
						found.add(instance);
					}
				}
			}

			return found.toArray(new Instance[found.size()]);
		}
		
		/**
		 * Builds an instance view for one pattern and criterion number. Category loading errors
		 * are ignored, and unlike instanceView the categories are not frozen.
		 */
		private InstanceViewDataObject[] getIV(String pattern, int criteria) {
			ClassMethodMatcher matcher = new ClassMethodMatcher();
			matcher.addPattern(new PatternElement(pattern));
			Categories cats = new Categories();
			try { cats.loadDefaults(); } catch (IOException e1) { }
			
			InstanceViewConfig config = mdSession.getInstanceViewConfig(
				matcher, criteria, cats);
			ViewBuilder builder = mdSession.getInstanceViewBuilder(config);
			try { builder.process(); } 
			catch(Exception e) { throw new RuntimeException(e);}
			InstanceViewData data = (InstanceViewData) builder.getData();
			return (InstanceViewDataObject[]) data.getRows();
		}

		/**
		 * Tokens are an optional 'uc' or 'all', then the subcommand, then a pattern or IDs. 'uc'
		 * switches classes and instances to criterion 3 and live counts, while 'all' or no
		 * qualifier uses heap data. The pattern defaults to '*', so 'dump uc classes' lists every
		 * class with a nonzero live count.
		 */
		private void dump(String[] args) {
			int i = 1;
			boolean uc = false;
			if (args[i].equals("uc")) {
				uc = true;
				i++;
			}
			else if (args[i].equals("all")) {
				i++;
			}
			
			String cmd = args[i++];
			String pat = null;
			if (cmd.equals("classes") || cmd.equals("instances")) {
				pat = ((i < args.length)? args[i++]: "*");
			}
			else if (cmd.equals("garbage")) {
				pat = ((i < args.length)? args[i++]: "*");
			}
			
			if (cmd.equals("refs")) {
				// IDs come from the remaining tokens. Each reference prints as 'id -> referent
				// type index description', taken from the edge's first detail.
				TLongArrayList ids = new TLongArrayList(args.length);
				while (i < args.length)
					ids.add(Long.parseLong(args[i++]));
				
				Instance[] instances = getInstances(ids.toNativeArray());
				StringBuffer buf = new StringBuffer();
				for (Instance instance: instances) {
					Edge[] refs = instance.getRefs();
					for (Edge ref : refs) {
						buf.setLength(0);
						Instance referent = (Instance) ref.to();
						Edge.Detail detail = ref.getDetails()[0];
						buf.append(instance.getID());
						buf.append(" -> ");
						buf.append(referent.getID());
						buf.append(' ');
						buf.append(detail.getType());
						buf.append(' ');
						buf.append(detail.getIndex());
						buf.append(' ');
						buf.append(detail.getDescription());
						
						write(buf.toString());
					}
				}
			}
			else if (cmd.equals("rfrs")) {
				TLongArrayList ids = new TLongArrayList(args.length);
				while (i < args.length)
					ids.add(Long.parseLong(args[i++]));

				Instance[] instances = getInstances(ids.toNativeArray());
				// Each referrer prints as 'id <- referrer id', one line per incoming edge.
				write("id <- rfr");
				StringBuffer buf = new StringBuffer();
				for (Instance instance: instances) {
				
					Edge[] rfrs = instance.getRfrs();
					for (Edge rfr : rfrs) {
						buf.setLength(0);
						buf.append(instance.getID());
						buf.append(" <- ");
						buf.append(((Instance)rfr.from()).getID());
						write(buf.toString());
					}
				}
			}
			else if (cmd.equals("instance")) {
				TLongArrayList ids = new TLongArrayList(args.length);
				while (i < args.length)
					ids.add(Long.parseLong(args[i++]));
				
				Instance[] instances = getInstances(ids.toNativeArray());
				StringBuffer buf = new StringBuffer();
				for (Instance instance: instances) {
					// Each found instance is checked against the requested IDs once more before it
					// prints as 'id size class'.
					if (ids.contains(instance.getID())) {
						buf.setLength(0);
						buf.append(instance.getID());
						buf.append(' ');
						buf.append(instance.getSize());
						buf.append(' ');
						buf.append(instance.getClassName());
						write(buf.toString());
					}
				}
			}
			else if (cmd.equals("instances")) {
				// Criterion 3 with 'uc', otherwise 1. Every instance of every matching row prints
				// as 'id size class_name'.
				int criteria = (uc? 3 : 1);

				write("id size class_name");
				StringBuffer buf = new StringBuffer();
				InstanceViewDataObject[] rows = getIV(pat, criteria);
				for (InstanceViewDataObject row : rows) {
					Instance[] instances = getInstanceGraph(row);
					for (Instance instance: instances) {
						buf.setLength(0);
						buf.append(instance.getID());
						buf.append(' ');
						buf.append(instance.getSize());
						buf.append(' ');
						buf.append(instance.getClassName());
						write(buf.toString());
					}
				}
			}
			else if (cmd.equals("classes")) {
				int criteria = (uc? 3 : 1);
					
				InstanceViewDataObject[] rows = getIV(pat, criteria);
				write("live_count live_memory class_name");
				StringBuffer buf = new StringBuffer();
				for (InstanceViewDataObject row : rows) {
					// Rows whose count for the chosen measure is zero are skipped, so only classes
					// that have instances print.
					if ((uc && row.getLiveCount() != 0) || 
						(!uc && row.getHeapCount() != 0)) 
					{
						buf.setLength(0);
						if (uc) buf.append(row.getLiveCount());
						else buf.append(row.getHeapCount());
						buf.append(' ');
						if (uc) buf.append(row.getLiveBytes());
						else buf.append(row.getHeapBytes());
						buf.append(' ');
						buf.append(row.getName());
						write(buf.toString());
					}
				}
			}
			else if (cmd.equals("garbage")) {
				// Criterion 5 selects garbage data, and only rows with a dead count above zero
				// print.
				int criteria = 5;
				InstanceViewDataObject[] rows = getIV(pat, criteria);
				write("garbage_count garbage_memory class_name");				
				StringBuffer buf = new StringBuffer();
				for (InstanceViewDataObject row : rows) {
					if (row.getDeadCount() > 0) {
						buf.setLength(0);
						buf.append(row.getDeadCount());
						buf.append(' ');
						buf.append(row.getDeadBytes());
						buf.append(' ');
						buf.append(row.getName());
						write(buf.toString());
					}
				}
			}
		}
	}

	/**
	 * Text front end for a coverage snapshot. classes loads the class data, dump prints it with
	 * hit markers for each method, line, condition and switch, and clone writes a new snapshot
	 * from this one's info and classes.
	 */
	private static class MiniCovSession extends MiniSession {
		/**
		 * Maps JVM conditional-branch opcode numbers to their mnemonics for the cond lines. An
		 * opcode missing from the table prints as '?'.
		 */
		private static HashMap opcodes = new HashMap();
		static {
			opcodes.put(new Integer(153), "ifeq");
			opcodes.put(new Integer(154), "ifne");
			opcodes.put(new Integer(155), "iflt");
			opcodes.put(new Integer(156), "ifge");
			opcodes.put(new Integer(157), "ifgt");
			opcodes.put(new Integer(158), "ifle");

			opcodes.put(new Integer(159), "if_icmpeq");
			opcodes.put(new Integer(160), "if_icmpne");
			opcodes.put(new Integer(161), "if_icmplt");
			opcodes.put(new Integer(162), "if_icmpge");
			opcodes.put(new Integer(163), "if_icmpgt");
			opcodes.put(new Integer(164), "if_icmple");
			opcodes.put(new Integer(165), "if_acmpeq");
			opcodes.put(new Integer(166), "if_acmpne");

			opcodes.put(new Integer(198), "ifnull");
			opcodes.put(new Integer(199), "ifnonnull");
		}

		private CovSnapshotSession mCovSession;
		/**
		 * null until classes or dump first loads it. dump reuses the cached array, while classes
		 * always loads it again.
		 */
		private ClassData[] mClasses;

		public MiniCovSession(BufferedReader reader, BufferedWriter writer, CovSnapshotSession session) {
			super(session, reader, writer);
			mCovSession = session;
			dumpSnapshotInfo();
		}

		protected void dumpSnapshotInfo() {
			CovSnapshotSession.CovSnapshotInfo info = mCovSession.getSnapshotInfo();
			write("----- Snapshot Info ----- ");
			write("Program: " + info.getProgramName());
			write("Program start: " + new Date(info.getProgramStartTime() / 1000000));
			write("Sequence: " + info.getSequenceNumber());
			write("Snapshot time: " + new Date((info.getSnapshotTime() +
				info.getProgramStartTime()) / 1000000));
			write("");
			write("Has Abstract:\t" + info.hasAbstractMethods());
			write("Has Lines:\t" + info.hasLineData());
			write("Has Conditions:\t" + info.hasConditionData());
			write("----- End Snapshot Info ----- ");
		}

		/**
		 * The header line is 'method', then the name joined directly to the signature, then '+' if
		 * the method was hit or '-' if not, then flags for line, condition and switch data.
		 */
		private void dumpMethod(MethodData method) {
			StringBuffer buf = new StringBuffer();
			buf.append("method ");
			buf.append(method.getName());
			buf.append(method.getSig());
			if(method.wasHit()) buf.append(" +");
			else buf.append(" -");
			if(method.hasLineData()) {
				buf.append(" lines");
				if(method.hasConditions()) buf.append(" conds");
				if(method.hasSwitches()) buf.append(" switches");
			}
			write(buf.toString());
			dumpLineData(method);
		}

		private void dumpLineData(MethodData method) {
			if(!method.hasLineData()) return;

			StringBuffer buf = new StringBuffer();
			boolean hasConds = method.hasConditions();
			boolean hasSwitches = method.hasSwitches();
			ConditionData[] conds = method.getConditions();
			SwitchData[] switches = method.getSwitchData();
			int startLine = method.getStartLine();
			int numLines = method.getNumLines();
			for(int i=0; i < numLines; i++) {
				if(!method.lineHasCode(i)) continue;
				buf.setLength(0);
				buf.append("line ");
				buf.append(startLine + i);
				buf.append(" ");
				if(method.lineHit(i)) buf.append("+");
				else buf.append("-");
				write(buf.toString());
				if(hasConds) dumpConditions(conds[i]);
				if(hasSwitches) dumpSwitches(switches[i]);
			}
		}

		/**
		 * Walks the next() chain for one line, printing the opcode number, its mnemonic, and
		 * whether the true and false branches were taken, such as 'cond 153 ifeq +T -F'. A null
		 * head prints nothing.
		 */
		private void dumpConditions(ConditionData cond) {
			StringBuffer buf = new StringBuffer();
			for(; cond != null; cond = cond.next()) {
				buf.setLength(0);
				buf.append("cond ");
				int opcode = cond.getOpcode();
				buf.append(opcode);
				buf.append(' ');
				String name = (String)opcodes.get(new Integer(opcode));
				buf.append(name == null? "?": name);
				buf.append(' ');
				if(cond.wasTrueHit()) buf.append("+T ");
				else buf.append("-T ");
				if(cond.wasFalseHit()) buf.append("+F");
				else buf.append("-F");
				write(buf.toString());
			}
		}

		/**
		 * Each switch in the chain prints 'switch', the default hit marker, and then one line per
		 * case value, using the hit flag at the same index. A null case array prints no case
		 * lines.
		 */
		private void dumpSwitches(SwitchData swtch) {
			StringBuffer buf = new StringBuffer();
			for(; swtch != null; swtch = swtch.next()) {
				write("switch");
				buf.setLength(0);
				buf.append("default ");
				if(swtch.wasDefaultHit()) buf.append("+");
				else buf.append("-");
				write(buf.toString());
				int[] cases = swtch.getCaseValues();
				boolean[] hits = swtch.getCaseHits();
				for(int i=0; cases != null && i < cases.length; i++) {
					buf.setLength(0);
					buf.append("case ");
					buf.append(cases[i]);
					if(hits[i]) buf.append(" +");
					else buf.append(" -");
					write(buf.toString());
				}
			}
		}

		/**
		 * Expects mClasses to be loaded; process loads it before calling this when needed.
		 */
		private void dump() {
			StringBuffer buf = new StringBuffer();
			for(int i=0; i < mClasses.length; i++) {
				buf.setLength(0);
				buf.append("class ");
				buf.append(mClasses[i].getName());
				write(buf.toString());
				MethodData[] methods = mClasses[i].getMethods();
				for(int j=0; j < methods.length; j++)
					dumpMethod(methods[j]);
			}
		}

		private void usage() {
			write("q -- quits");
			write("clone <filename> -- copies snapshot by records.");
			write("classes -- retrieves class information.");
			write("dump -- displays cov data");
		}

		/**
		 * clone takes the target file name from args[1] and fetches the class data again rather
		 * than using mClasses. The three commands here are the only ones; anything else prints
		 * usage.
		 */
		protected void process(String[] args) throws SnapshotSessionException {
			if(args.length == 0) {
				usage();
				return;
			}

			if(args[0].equals("clone")) {
				CovSnapshotSessionFactory.createSnapshot(args[1],
					mCovSession.getSnapshotInfo(),
					mCovSession.getClassData());
				write("ok.");
			}
			else if(args[0].equals("classes")) {
				mClasses = mCovSession.getClassData();
				write("Retrieved information for " + mClasses.length + " classes.");
			}
			else if(args[0].equals("dump")) {
				if(mClasses == null) mClasses = mCovSession.getClassData();
				dump();
			}
			else usage();
		}
	}
}
