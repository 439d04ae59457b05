package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.Hashing;
import com.dratafen.datasource.util.Resources;

import gnu.trove.TLongArrayList;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TObjectLongHashMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parser for hprof data in text format.
 */
public class HprofTextParser {

  // General constants
  private static final String sPrefix = "JAVA PROFILE ";
  private static final String sTStampPrefix = "created ";
  private static final String sHeaderEnd = "--------";

  // Record tags
  private static final String TAG_STACK_TRACE        = "TRACE";
  private static final String TAG_ALLOC_SITES_BEGIN  = "SITES BEGIN";
  private static final String TAG_ALLOC_SITES_END    = "SITES END";
  private static final String TAG_CPU_SAMPLES_BEGIN  = "CPU SAMPLES BEGIN";
  private static final String TAG_CPU_SAMPLES_END    = "CPU SAMPLES END";
  private static final String TAG_CPU_TIME_BEGIN     = "CPU TIME (ms) BEGIN";
  private static final String TAG_CPU_TIME_END       = "CPU TIME (ms) END";
  private static final String TAG_THREAD_START       = "THREAD START";
  private static final String TAG_THREAD_END         = "THREAD END";
  private static final String TAG_HEAP_DUMP_BEGIN    = "HEAP DUMP BEGIN";
  private static final String TAG_HEAP_DUMP_END      = "HEAP DUMP END";
  private static final String TAG_MONITOR_DUMP_BEGIN = "MONITOR DUMP BEGIN";
  private static final String TAG_MONITOR_DUMP_END   = "MONITOR DUMP END";

  private LineNumberRandomAccessFile mFile;
  private HprofDumpListener          mListener;

  private String  mVersion;
  private long    mTimestamp;

  // Used for keeping track of IDs for strings and class IDs passed in plain
  // text, so there's an actual serial ID to pass around.
  private TObjectLongHashMap mStringIdMap;
  private TLongLongHashMap   mClassSerialMap;
  private TLongObjectHashMap<SavedClassInfo> mClassInfoMap;
  // Also keep a simple counter for "serial" numbers.
  private long mMaxSerial;

  // Always parse the header on construction
  HprofTextParser(RandomAccessFile file, HprofDumpListener listener)
          throws HprofDumpListener.HprofFormatException, IOException {
    this(new LineNumberRandomAccessFile(file), listener);
  }

  // Always parse the header on construction
  HprofTextParser(LineNumberRandomAccessFile file, HprofDumpListener listener)
          throws HprofDumpListener.HprofFormatException, IOException {
    // On return the file is positioned at the first record line. Construction fails with
    // HprofFormatException if the first line lacks the prefix, the comma after the version, or a
    // timestamp matching the date pattern.
    mFile = file;
    mListener = listener;
    mStringIdMap = new TObjectLongHashMap();
    mClassInfoMap = new TLongObjectHashMap<SavedClassInfo>(Hashing.longHashingStrategy());
    mClassSerialMap = new TLongLongHashMap(Hashing.longHashingStrategy());
    mMaxSerial = 0;

    String line = mFile.readLine();

    // When parsing the header, do not advance the file to the end of the
    // header unless we're sure the format is valid.
    if (line == null || !line.startsWith(sPrefix)){
      throw new HprofDumpListener.HprofFormatException(Resources.instance().getMessage("hprof_bad_prefix_msg"));
    }

    // Parse the version and timestamp; a missing or malformed value is a
    // format error.
    final int commaIdx = line.indexOf(',', sPrefix.length());
    // The version is the text between the prefix and the first comma after it. With no comma,
    // indexOf yields -1 and substring throws, which becomes a format error.
    try {
      mVersion = line.substring(sPrefix.length(), commaIdx);
    } catch (IndexOutOfBoundsException e){
      throw new HprofDumpListener.HprofFormatException(Resources.instance().getMessage("hprof_bad_prefix_msg"));
    }

    // The timestamp is everything from the first "created " after the comma through the end of the
    // line.
    final int tStampIdx = line.indexOf(sTStampPrefix, commaIdx) +
            sTStampPrefix.length();
    String tStampStr = null;
    try {
      tStampStr = line.substring(tStampIdx, line.length());
      // Locale.US fixes the English day and month names that the EEE and MMM fields expect,
      // independent of the default locale.
      SimpleDateFormat dateFormatter =
              new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        Date tStampDate = dateFormatter.parse(tStampStr);
        mTimestamp = tStampDate.getTime();

    } catch (IndexOutOfBoundsException e){
      throw new HprofDumpListener.HprofFormatException(Resources.instance().getMessage("hprof_bad_prefix_msg"));
    } catch (ParseException e){
      throw new HprofDumpListener.HprofFormatException(Resources.instance().getMessage("hprof_bad_prefix_msg"));
    }

    // Advance file to end of header: search for a line of all hyphens.
    while (line != null && !line.startsWith(sHeaderEnd)){
      // If no hyphen line exists, this loop ends at EOF.
      line = mFile.readLine();
    }
    // Advance past the header, putting us at the beginning of the records.
    mFile.readLine();
  }

  /**
   * IDs are always reported as 8-byte values; every ID parsed from the text is held in a long.
   */
  int idSize(){
    return 8;
  }

  long timestamp(){
    return mTimestamp;
  }

  Object version(){
    return mVersion;
  }

  // Top-level parse call.
  boolean parse() throws IOException {
    // Each record handler returns false on a malformed line or when the listener asks to stop;
    // either ends the loop. Reaching EOF counts as success.
    boolean parsing = true;
    // Parse while we're successful, EOF is not denoted by failure.
    while (parsing){
      String line = mFile.readLine();
      if (line == null) return true; // EOF

      if (line.startsWith(TAG_STACK_TRACE)){
        parsing = parseTrace(line);
      } else if (line.startsWith(TAG_THREAD_START)){
        parsing = parseThreadStart(line);
      } else if (line.startsWith(TAG_THREAD_END)){
        parsing = parseThreadEnd(line);
      } else if (line.startsWith(TAG_HEAP_DUMP_BEGIN)){
        // Heap dumps in the text format are not segmented.
        parsing = parseHeapDump(line);
          // Sent whatever parseHeapDump returned; its own return value does not affect whether
          // parsing continues.
          mListener.heapDumpEnd();
      } else if (line.startsWith(TAG_ALLOC_SITES_BEGIN)){
        parsing = parseSites(line);
      } else if (line.startsWith(TAG_MONITOR_DUMP_BEGIN)){
        // Monitor dumps in the text format are not currently parseable... so
        // we just skip over them.
            parsing = parseMonitorDump(line);
      } else if (line.startsWith(TAG_CPU_SAMPLES_BEGIN) ||
                 line.startsWith(TAG_CPU_TIME_BEGIN)) {
        // Parsing of cpu samples is deferred until they're requested.
        parsing = parseCpu(line);
      } else {
        // With assertions disabled, an unrecognized line is simply skipped and parsing continues.
        assert(false): "Unrecognized tag: " + line;
      }
    }
    // Reached when a record failed to parse or the listener stopped parsing.
    return false;
  }

  /**
   * Regex fragments shared by the patterns; decCapture and hexCapture each add one capture group.
   */
  interface REChunks {
    String klass = "class";
    String whitespace = "\\s+";
    String decCapture = "(\\d+)";
    String hexCapture = "(\\p{XDigit}+)";
    String equals = "\\s*=\\s*";
    String comma = "\\s*,\\s*";
    /**
     * Captures the text between double quotes, which may be empty but cannot contain a quote.
     */
    String quotedStrCapture = "\"([^\"]*)\"";
  }

  // heapsummary :==
  //
  // HEAP DUMP BEGIN (# objects, # bytes)
  //   <heap dump record>
  //   <more heap dump records>
  // HEAP DUMP END
  //
  // The heap summary reports the number of objects and bytes taken from the
  // HEAP DUMP BEGIN record.
  private boolean parseHeapDump(String header) throws IOException {
    // Try to extract dump info.
    Pattern heapSummaryPattern = Pattern.compile(
            TAG_HEAP_DUMP_BEGIN + " \\((\\d+) objects, (\\d+) bytes.*");
    // Example: "HEAP DUMP BEGIN (12 objects, 480 bytes)" yields 12 live instances and 480 live
    // bytes.
    Matcher m = heapSummaryPattern.matcher(header);
    if (!m.matches()){
      return false; // Bad format
    }
    long totalLiveInstances = Long.parseLong(m.group(1));
    long totalLiveBytes     = Long.parseLong(m.group(2));
    // Argument order is bytes then instances, the reverse of the header. The allocated totals do
    // not appear in the text, so they are passed as -1.
    mListener.heapSummary(totalLiveBytes, totalLiveInstances, -1, -1);
    HeapParser heap = new HeapParser();
    boolean cont = mListener.heapDump(heap);
    // end() runs whether or not the listener called parse(), so the outer loop always resumes
    // after HEAP DUMP END, or at EOF.
    heap.end();
    return cont;
  }

  /**
   * Consumes every line up to and including the first one starting with the end tag.
   */
  private boolean parseMonitorDump(String header) throws IOException {
      // Monitor dumps are skipped; the listener interface has nothing to
      // handle them.
      while (!mFile.readLine().startsWith(TAG_MONITOR_DUMP_END)) {
      }
      return true;
  }

  // threadstart :==
  // "THREAD START (obj=<user-specified object>, id=<thread serial number>, 
  //   name=<thread name>, group=<thread group name>, parent=<thread parent name>)"
  private boolean parseThreadStart(String record) {
    // obj is hex and becomes the thread ID; id is decimal and becomes the serial. The parent field
    // is not captured.
    Pattern thrStartPattern = Pattern.compile(
            TAG_THREAD_START + " \\(obj\\s*=\\s*(\\p{XDigit}+)\\s*,\\s*id\\s*=\\s*(\\d+)\\s*,\\s*name\\s*=\\s*\"([^\"]*)\"\\s*,\\s*group\\s*=\\s*\"([^\"]*)\".*");
    Matcher m = thrStartPattern.matcher(record);

    if (!m.matches()){
      return false; // Bad format
    }
    
    long threadId = Long.parseLong(m.group(1), 16);
    long threadSerial = Long.parseLong(m.group(2));
    
    String threadName = m.group(3);
    // Name and group are interned first, so their string events reach the listener before
    // startThread. A repeated name reuses its earlier serial.
    long threadNameId = addString(threadName);

    String groupName = m.group(4);
    long groupNameId = addString(groupName);
    
    // Trace serial and parent group ID are not available from this record and are passed as -1.
    return mListener.startThread(threadSerial, threadId, -1, threadNameId,
            groupNameId, -1);
  }

  // threadend :==
  // "THREAD END (id=<thread serial number>)"
  private boolean parseThreadEnd(String record) {
    Pattern thrStartPattern = Pattern.compile(
            TAG_THREAD_END + " \\(id\\s*=\\s*(\\d+).*");
    Matcher m = thrStartPattern.matcher(record);

    if (!m.matches()){
      return false; // Bad format
    }
    long threadSerial = Long.parseLong(m.group(1));
    
    return mListener.endThread(threadSerial);
  }

  // stacktrace :==
  // "TRACE <stack trace serial number> (thread=<thread serial number>)"
  //
  // This event has the full depth of the stack trace indented on the
  // following lines.
  //
  // Example:
  //
  // TRACE <serial num>: (thread=<thread number>)
  //  <frame serial number>
  //  <frame serial number>
  private boolean parseTrace(String header) throws IOException {
    int colonIdx = header.indexOf(':');
    // The serial is the text between the tag plus one space and the first colon; for "TRACE
    // 300171:" that is "300171".
    String traceSerialStr = header.substring(TAG_STACK_TRACE.length() + 1, colonIdx);
    long traceSerial = Long.parseLong(traceSerialStr);
    long threadSerial = -1;
    final String threadStr = "thread=";
    int threadIdx = header.indexOf(threadStr, colonIdx);
    // The thread serial is optional; without "thread=" after the colon it stays -1.
    if (threadIdx > 0){
      int closeBraceIdx = header.indexOf(')', threadIdx);
      threadSerial = Long.parseLong(
              header.substring(threadIdx + threadStr.length(), closeBraceIdx));
    }

    // Frame lines are recognized only by a leading tab character. The first line without one is
    // left for the outer loop.
    while (mFile.readAhead() == '\t'){
      // Advance past this line if we encounter it...
      mFile.readLine();
      // TODO: We may want to parse the stack frames themselves.
    }

    // TODO: This empty enumeration won't work when parsing stack traces
    // for real.
    NullIDEnumeration frames = new NullIDEnumeration();

    // Always reports zero frames with an empty enumeration, since the frame lines have already
    // been consumed.
    return mListener.stackTrace(traceSerial, threadSerial, 0, frames);
  }

  // allocation-sites :==
  // "SITES BEGIN (ordered by live bytes) <date>"
  // (We are ignoring the date string for now.)
  //
  // sites-array :==
  //   example:
  // % <%Total>  <%Total>    <live bytes> <live instances> <Stack trace> Class name
  //      <%Self>   <accum>
  //      75.23%   75.23%         88728             226   300000 char[]
  //       1.36%   76.59%          1604               5   300882 byte[]
  private boolean parseSites(String header) throws IOException {
    // Try to extract dump info.
    Pattern sitesPattern = Pattern.compile(TAG_ALLOC_SITES_BEGIN
            + " \\(ordered by (\\w+) bytes.*");
    // The ordering word is captured but not used; only the header's shape is checked.
    Matcher m = sitesPattern.matcher(header);
    if (!m.matches()){
      return false; // Bad format
    }
    // This method has several deferred elements in order to force the caller
    // to not have to parse the sites array if they don't want to.

    // Sites array contains a total for live bytes and live instances
    // but not for allocated instances (which can be supplied by the caller).
    SitesParser sites = new SitesParser();
    // Flags 0 and cutoff 0.0001f are fixed values. The totals and site count are not taken from
    // the text and are passed as -1.
    mListener.allocSites(0, 0.0001f, -1, -1, -1, -1, -1, sites);
    // Leaves the file after the SITES END line whatever the listener did. The listener's return
    // value is ignored, so parsing always continues.
    sites.end();
    return true;
  }

  // cpu-method-traces :==
  // CPU SAMPLES BEGIN (total = <number of samples>) <date>
  // (discarding terminated + unresolved frames)
  //
  // rank    self  accum     count trace method
  // 1  13.41%  13.41%       404   300171 java.net.PlainSocketImpl.socketAccept
  //   TRACE 300171:
  //    java.net.PlainSocketImpl.socketAccept(PlainSocketImpl.java:Unknown line)
  //    java.net.PlainSocketImpl.accept(PlainSocketImpl.java:Compiled method)
  //    java.net.ServerSocket.implAccept(ServerSocket.java:Unknown line)
  //    java.net.ServerSocket.accept(ServerSocket.java:Compiled method)
  //    (thread #1)
  //
  // CPU TIME (ms) BEGIN (total = <total milliseconds>) <date string>
  //   count trace method
  //   <thread sample count>20.00 thread #8 <thread name>
  //   <thread sample count>12.00 thread #5 <thread name>
  //
  // CPU TIME (ms) END
  //
  private boolean parseCpu(String header) throws IOException {
    // Try to extract dump info.
    Pattern cpuPattern = Pattern.compile("(?:(?:" +
            TAG_CPU_SAMPLES_BEGIN + ")|(?:" + Pattern.quote(TAG_CPU_TIME_BEGIN) +
            "))" + " \\(total = " + REChunks.decCapture + ".*");
    // The CPU TIME tag contains "(ms)", so it is quoted to match literally; the SAMPLES tag has no
    // regex metacharacters. For "CPU SAMPLES BEGIN (total = 3012) ..." group 1 is 3012.
    Matcher m = cpuPattern.matcher(header);
    if (!m.matches()){
      return false; // Bad format
    }
    // For a CPU TIME record this total is in milliseconds but is passed in the sample-count
    // position. The trace count is not read and is passed as -1.
    long numSamples = Long.parseLong(m.group(1));

    CpuParser samples = new CpuParser();
    mListener.cpuSamples(numSamples, -1, samples);
    // As with sites, the file is left after the matching END line and the listener's answer is
    // ignored.
    samples.end();
    return true;
  }

  /**
   * Post-increment, so serials start at 0. Strings and class serials draw from this one counter
   * and never share a value: interning two new strings and then one new class yields 0, 1 and 2.
   */
  private long generateSerial(){
    return mMaxSerial ++;
  }

  /**
   * Each distinct string gets one serial and exactly one string event, on first sight. The
   * listener's return value is ignored.
   */
  private long addString(String str){
    if (mStringIdMap.containsKey(str)){
      return mStringIdMap.get(str);
    }

    // String record.
    long serial = generateSerial();
    mStringIdMap.put(str, serial);
    mListener.string(serial, str);
    return serial;
  }

  /**
   * Maps a class ID to a serial from the shared counter, returning the same serial on every call
   * for that ID. No listener event is sent here.
   */
  private long addClassSerial(long classID){
    if (mClassSerialMap.containsKey(classID)){
      return mClassSerialMap.get(classID);
    }

    long serial = generateSerial();
    mClassSerialMap.put(classID, serial);
    return serial;
  }

  /**
   * Main entry-point for dumping a text-format hprof file to the console.
   *
   * This uses a fairly trivial listener to emit all events from the dump
   * as text in a format similar to the main text dump file.
   */
  public static void main(String[] args) throws IOException {
    // The same LineNumberRandomAccessFile goes to the reporter and the parser, so printed line
    // numbers track the parser's position. Each file's header is parsed before its version and
    // timestamp are printed.
    if (args != null){
      for (int i = 0; i < args.length; ++i){
        System.out.print(args[i]);
        System.out.println(":");

        LineNumberRandomAccessFile file =
                new LineNumberRandomAccessFile(new RandomAccessFile(args[i], "r"));

        HprofDumpListener listen = new DumpReporter(file);
        HprofTextParser parser = new HprofTextParser(file, listen);
        System.out.print("Version: ");
        System.out.println(parser.version());
        System.out.print("Timestamp: ");
        System.out.println(new Date(parser.timestamp()).toString());

        System.out.println("Parsing:");
        boolean parsed = parser.parse();
        System.out.print("Parsed: ");
        System.out.println(parsed);
        System.out.println();
      }
    }
  }

  /**
   * HprofHeapParser implementation for text-formatted hprof heap records.
   *
   * The strategy is to scan the file for positions of interesting data
   * structures, and then position the file at the appropriate point.
   *
   * In the text format, when scanning for data, we need to bookkeep what
   * all of the class records look like as we refer to them, and what
   * string data we refer to in class records.
   */
  private class HeapParser implements HprofDumpListener.HprofHeapParser {

    /**
     * Tags are matched with startsWith against unindented lines; indented lines are consumed by
     * the record that owns them.
     */
    private static final String HTAG_ROOT           = "ROOT";
    private static final String HTAG_CLASS_DUMP     = "CLS";
    private static final String HTAG_INSTANCE_DUMP  = "OBJ";
    private static final String HTAG_ARRAY_DUMP     = "ARR";
    private static final String HTAG_HEAP_DUMP_END  = "HEAP DUMP END";

    /**
     * Named positions in mFile: the start is set when parse() begins, and the end once HEAP DUMP
     * END has been read.
     */
    private static final String HEAP_DUMP_START_MARKER = "HEAP_DUMP_START_MARKER";
    private static final String HEAP_DUMP_END_MARKER   = "HEAP_DUMP_END_MARKER";

    private static final String KIND = "kind";

    private static final String ID = "id";

    private static final String SZ = "sz";

    private static final String TRACE = "trace";

    private static final String NELEMS = "nelems";

    private static final String ELEM_TYPE = "elem type";

    private static final String THREAD = "thread";

    private static final String THREAD_BLOCK = "thread block";

    private static final String JNI_GLOBAL_REF  = "JNI global ref";

    private static final String JNI_LOCAL_REF   = "JNI local ref";

    private static final String UNKNOWN   = "unknown";

    private static final String SYSTEM_CLASS = "system class";

    private static final String NAME = "name";

    private static final String JAVA_STACK = "Java stack";

    private static final String NATIVE_STACK = "native stack";

    private static final String FRAME = "frame";

    private static final String BUSY_MONITOR = "busy monitor";

    private static final String SUPER = "super";

    private static final String LOADER = "loader";
      
    private static final String SIGNERS = "signers";

    private static final String DOMAIN = "domain";

    private static final String STATIC = "static";

    private static final String CONSTANT = "constant";

    // ROOT <id> (kind=<kind>, <kind-specific fields>)
    private final Pattern ROOT_PATTERN = Pattern.compile(
            HTAG_ROOT + "\\s+(\\p{XDigit}+)\\s+\\(kind\\s*=\\s*<([^>]+)>(.*)");

    // CLS <id> (name=<class name>, trace=<trace serial>)
    private final Pattern CLASS_PATTERN = Pattern.compile(
            HTAG_CLASS_DUMP + "\\s+(\\p{XDigit}+)\\s+\\(name\\s*=\\s*([^,]+)\\s*,\\s*trace\\s*=\\s*(\\d+).*");

    // OBJ 1034326848 (sz = 152, trace = 0, class = java.util.jar.JarFile@1032987368)
    private final Pattern OBJ_PATTERN = Pattern.compile(
            HTAG_INSTANCE_DUMP + "\\s+(\\p{XDigit}+)\\s+\\(sz\\s*=\\s*(\\d+)\\s*,\\s*trace\\s*=\\s*(\\d+)\\s*,\\s*class\\s*=\\s*([^@]+)@(\\p{XDigit}+).*");

    // ARR 1034326848 (sz = 152, trace = 0, nelems = 3, elem type = java.util.jar.JarFile@1032987368)
    private final Pattern OBJ_ARR_PATTERN = Pattern.compile(
            HTAG_ARRAY_DUMP + "\\s+(\\p{XDigit}+)\\s+\\(sz\\s*=\\s*(\\d+)\\s*,\\s*trace\\s*=\\s*(\\d+)\\s*,\\s*nelems\\s*=\\s*(\\d+)\\s*,\\s*elem type\\s*=\\s*([^@]+)@(\\p{XDigit}+).*");

    // ARR 1034326848 (sz = 152, trace = 0, nelems = 3, elem type = int[])
    private final Pattern PRM_ARR_PATTERN = Pattern.compile(
            HTAG_ARRAY_DUMP + "\\s+(\\p{XDigit}+)\\s+\\(sz\\s*=\\s*(\\d+)\\s*,\\s*trace\\s*=\\s*(\\d+)\\s*,\\s*nelems\\s*=\\s*(\\d+)\\s*,\\s*elem type\\s*=\\s*(\\p{Alpha}+)\\[]\\).*");

    // Matches "id = <hex id>" anywhere in the rest of a ROOT record.
    private final Pattern ID_PATTERN = Pattern.compile(".*id\\s*=\\s*" +
            REChunks.hexCapture + ".*");

    // Matches "thread = <serial>" anywhere in the rest of a ROOT record.
    private final Pattern THREAD_PATTERN = Pattern.compile(
            ".*thread\\s*=\\s*" + REChunks.decCapture + ".*");

    /**
     * Matches "trace = <serial>" anywhere in the rest of a ROOT record; used only for thread
     * roots.
     */
    private final Pattern TRACE_PATTERN = Pattern.compile(
            ".*trace\\s*=\\s*" + REChunks.decCapture + ".*");

    // For breaking up indented record lines.
    private final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * Reset for every CLS record, and true once heapRecordClassDump has been sent for it, so the
     * header is reported exactly once per class.
     */
    private boolean mFinishedHeader;

    // Set once parse() has reached the end tag and marked it.
    private boolean mReachedEnd;

    HeapParser() throws IOException {
    }

    public boolean parse(HprofDumpListener.HprofHeapListener listener) throws IOException {
      // This parser implements the strategy of scanning the heap dump
      // records for the class information. We HAVE to do this first; it
      // isn't optional because the text format does NOT guarantee that
      // class records are presented before any references to these classes.

      mFile.mark(HEAP_DUMP_START_MARKER);
      // The scan also interns every instance field name, so those string events reach the listener
      // before any heap event.
      InstanceFieldScanner ifScanner = new InstanceFieldScanner();
      ifScanner.scan();
      // The scan leaves the file after HEAP DUMP END; this rewinds to the first heap record so the
      // event pass can begin.
      mFile.reset(HEAP_DUMP_START_MARKER);

      // ... afterwards we'll do a full pass parse berating the caller with all
      // of the heap events.
      boolean parsing = true; // Assuming success...
      while (parsing){
        String line = mFile.readLine();

        if (line == null) return true; // EOF

        if (line.startsWith(HTAG_ROOT)){
          parsing = parseRoot(line, listener);
        } else if (line.startsWith(HTAG_CLASS_DUMP)){
          parsing = parseClassDump(line, listener);
        } else if (line.startsWith(HTAG_INSTANCE_DUMP)){
          parsing = parseInstanceDump(line, listener);
        } else if (line.startsWith(HTAG_ARRAY_DUMP)){
          parsing = parseArray(line, listener);
        } else if (line.startsWith(HTAG_HEAP_DUMP_END)) {
          // End of heap dump segment
          mFile.mark(HEAP_DUMP_END_MARKER);
          // Lets end() return to this spot instead of scanning again.
          mReachedEnd = true;
          break;
        } else {
          // With assertions disabled, unknown lines are skipped.
          assert false : "Unrecognized tag at: " + mFile.getLineNumber() + ": " + line;
        }
      }
      return parsing;
    }

    /**
     * Requires parse() to have run, since only parse() sets the start marker.
     */
    public void reset() throws IOException{
      mFile.reset(HEAP_DUMP_START_MARKER);
    }

    // Makes the file be in such a state as if we had parsed through the
    // entire heap dump.
    void end() throws IOException {
      // After a full parse() or an earlier end(), this returns to the saved spot. Otherwise it
      // scans forward from the current position, which is right after the BEGIN line when the
      // listener never called parse().
      if (mReachedEnd){
        mFile.reset(HEAP_DUMP_END_MARKER);
        return;
      }
      // Scan for finish tag.
      String line = mFile.readLine();
      while (line != null && !line.startsWith(HTAG_HEAP_DUMP_END)){
        line = mFile.readLine();
      }
      mFile.mark(HEAP_DUMP_END_MARKER);
      mReachedEnd = true;
    }

    // heaproot :==
    // ROOT <id> (kind=<kind>, <kind-specific fields>)
    //
    // Handled kinds: JNI global ref, JNI local ref, Java stack, native stack,
    // busy monitor, system class, thread, thread block and unknown.
    private boolean parseRoot(String line, HprofDumpListener.HprofHeapListener listener) throws IOException {
      // Kinds are compared exactly, case and spacing included. For "ROOT 1a2b (kind=<thread>,
      // id=5, trace=3)", kind is "thread" and rest is ", id=5, trace=3)".
      Matcher rootMatcher = ROOT_PATTERN.matcher(line);
      if (!rootMatcher.matches()) return false;

      long id = Long.parseLong(rootMatcher.group(1), 16);
      String kind = rootMatcher.group(2);
      String rest = rootMatcher.group(3);
      if (kind.equals(JNI_GLOBAL_REF)) return parseRootJNIGlobal(id, rest, listener);
      if (kind.equals(JNI_LOCAL_REF)) return parseRootJNILocal(id, rest, listener);
      if (kind.equals(JAVA_STACK)) return parseRootJavaFrame(id, rest, listener);
      if (kind.equals(NATIVE_STACK)) return parseRootNativeStack(id, rest, listener);
      // Busy monitor, system class and unknown roots have no further fields that are read.
      if (kind.equals(BUSY_MONITOR)) return listener.heapRecordRootMonitorUsed(id);
      if (kind.equals(SYSTEM_CLASS)) return listener.heapRecordRootStickyClass(id);
      if (kind.equals(THREAD)) return parseRootThreadObject(id, rest, listener);
      if (kind.equals(THREAD_BLOCK)) return parseRootThreadBlock(id, rest, listener);
      if (kind.equals(UNKNOWN)) return listener.heapRecordRootUnknown(id);

      // Other root kinds are skipped.
      return true;
    }

    // "native stack" variant. Again, we don't care about so much of the info
    // provided.
    // => ROOT <id> (kind=<native stack>, thread=<thread serial>)
    private boolean parseRootNativeStack(long id, String rest, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher idMatcher = THREAD_PATTERN.matcher(rest);
      if (!idMatcher.matches()) return false;

      long threadSerial = Long.parseLong(idMatcher.group(1));
      return listener.heapRecordRootNativeStack(id, threadSerial);
    }

    // "JNI global" variant. Again, we don't care about so much of the info
    // provided.
    // => ROOT <id> (kind=<JNI global ref>, id=<ref id>)
    private boolean parseRootJNIGlobal(long id, String rest, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher idMatcher = ID_PATTERN.matcher(rest);
      if (!idMatcher.matches()) return false;
      long refID = Long.parseLong(idMatcher.group(1), 16);
      return listener.heapRecordRootJNIGlobal(id, refID);
    }
    
    // "JNI local" variant. Again, we don't care about so much of the info
    // provided.
    // => ROOT <id> (kind=<JNI local ref>, thread=<thread serial>, frame=<num>)
    private boolean parseRootJNILocal(long id, String rest, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher idMatcher = THREAD_PATTERN.matcher(rest);
      if (!idMatcher.matches()) return false;
      long threadSerial = Long.parseLong(idMatcher.group(1));
      // The frame number in the text is not read; -1 is passed.
      return listener.heapRecordRootJNILocal(id, threadSerial, -1);
    }

    // "Java stack" variant. Again, we don't care about so much of the info
    // provided.
    // => ROOT <id> (kind=<Java stack>, thread=<thread serial>, frame=<num>)
    private boolean parseRootJavaFrame(long id, String rest, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher idMatcher = THREAD_PATTERN.matcher(rest);
      if (!idMatcher.matches()) return false;
      long threadSerial = Long.parseLong(idMatcher.group(1));
      // The frame number in the text is not read; -1 is passed.
      return listener.heapRecordRootJavaFrame(id, threadSerial, -1);
    }

    // <thread block> Behaves like the "JNI local ref" variant:
    // => ROOT <id> (kind=<thread block>, thread=<thread serial>)
    private boolean parseRootThreadBlock(long id, String rest, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher idMatcher = THREAD_PATTERN.matcher(rest);
      if (!idMatcher.matches()) return false;
      long threadSerial = Long.parseLong(idMatcher.group(1));
      return listener.heapRecordRootThreadBlock(id, threadSerial);
    }

    // => ROOT <id> (kind=<thread>, id=<thread serial>, trace=<trace serial>)
    private boolean parseRootThreadObject(long id, String rest, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher matcher = ID_PATTERN.matcher(rest);
      if (!matcher.matches()) return false;
      // The thread serial here is parsed as decimal.
      long threadSerial = Long.parseLong(matcher.group(1));

      matcher = TRACE_PATTERN.matcher(rest);
      if (!matcher.matches()) return false;
      long traceSerial = Long.parseLong(matcher.group(1));

      return listener.heapRecordRootThreadObject(id, threadSerial, traceSerial);
    }

    // classdump :==
    // CLS <id> (name=<class name>, trace=<trace serial>)
    //   <indented super, loader, signers, domain, static and constant lines>
    private boolean parseClassDump(String line, HprofDumpListener.HprofHeapListener listener) throws IOException {
      // A class's instance size and field names come from the scan pass, so they are known even
      // when the class's objects appear before its CLS record.
      Matcher matcher = CLASS_PATTERN.matcher(line);
      if (!matcher.matches()) return false;
      long classID = Long.parseLong(matcher.group(1), 16);

      String name = matcher.group(2);
      long traceSerial = Long.parseLong(matcher.group(3));
      long classNameID = addString(name);
      long classSerial = addClassSerial(classID);
      // Sent to the dump listener, not the heap listener, and its return value is ignored. The
      // class serial is assigned on the first CLS record for this ID.
      mListener.loadClass(classSerial, classID, traceSerial, classNameID);

      // Advance the stream as long as we encounter more chunks indented
      // more than this CLS.
      long superID = 0;
      long loaderID = 0;
      long signersID = 0;
      long protID = 0;
      // The instance size is the sz of the first OBJ of this class seen by the scan, or 0 when the
      // class has no instance.
      int size = mClassInfoMap.contains(classID) ?
              mClassInfoMap.get(classID).getSize() : 0;

      // The class header is sent lazily, so the super, loader, signers and domain lines read
      // before the first static or constant line are included in it; any that come later are not
      // reported.
      mFinishedHeader = false;
      while (mFile.readAhead() == '\t'){
        line = mFile.readLine().trim();
        String[] tokens = WHITESPACE_PATTERN.split(line);
        if (tokens == null || tokens.length == 0){
          assert false : "Unrecognized line in class dump record.";
        } else {
          // the "tokens" either look like :
          // "<kind> <name> <id> <type>" or "<kind> <id>"
          if (tokens[0].equals(SUPER)){
            // super, loader, signers and domain lines carry a hex ID as their second token. Lines
            // with any other first token are ignored.
            superID = Long.parseLong(tokens[1], 16);
          } else if (tokens[0].equals(LOADER)){
            loaderID = Long.parseLong(tokens[1], 16);
          } else if (tokens[0].equals(SIGNERS)){
            signersID = Long.parseLong(tokens[1], 16);
          } else if (tokens[0].equals(DOMAIN)){
            protID = Long.parseLong(tokens[1], 16);
          } else if (tokens[0].equals(STATIC)){
            boolean cont = heapRecordClassDump(listener, classID, traceSerial, superID, loaderID, signersID, protID, size);
            if (!cont) return false;
            // A static line gives the name and then a hex value. Every static is reported with
            // type code 2.
            long stringSerial = addString(tokens[1]);
            cont = listener.heapRecordClassStaticField(stringSerial, 2,
                    Long.parseLong(tokens[2], 16));
            if (!cont) return false;
          } else if (tokens[0].equals(CONSTANT)){
            boolean cont = heapRecordClassDump(listener, classID, traceSerial, superID, loaderID, signersID, protID, size);
            if (!cont) return false;
            // A constant line gives the pool index as the fourth token and a hex value as the
            // fifth.
            cont = listener.heapRecordClassCPEntry(Integer.parseInt(tokens[3]), 2,
                    Long.parseLong(tokens[4], 16));
            if (!cont) return false;
          }
        }
      }

      // If there were no static fields or constant pool entries, the class
      // dump header hasn't been reported yet.
      boolean cont = heapRecordClassDump(listener, classID, traceSerial, superID, loaderID, signersID, protID, size);
      if (!cont) return false;

      SavedClassInfo classInfo = mClassInfoMap.get(classID);
      if (classInfo != null){
        // Instance fields are reported in the order the scan first met their names, each with type
        // code 2.
        for (long nameID : classInfo.getIDs()){
          cont = listener.heapRecordClassInstanceField(nameID, 2);
        }
      }
      return listener.heapRecordClassDumpEnd();
    }

    private boolean heapRecordClassDump(HprofDumpListener.HprofHeapListener listener,
                                    long classID, long traceSerial, long superID, long loaderID, long signersID, long protID, int size) {
      // A no-op after the first call for the current class. Returns false only if the listener
      // stops on the header.
      if (!mFinishedHeader){
        // print header record the first time we encounter a field
        mFinishedHeader = true;
        boolean cont = listener.heapRecordClassDump(classID, traceSerial, superID, loaderID, signersID, protID, size);
        if (!cont) return false;
      }
      return true;
    }

    private boolean parseInstanceDump(String line, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher matcher = OBJ_PATTERN.matcher(line);
      if (!matcher.matches()) return false;

      // The sz field is not used here; the size reported for the class came from the scan.
      long id = Long.parseLong(matcher.group(1), 16);
      long traceSerial = Long.parseLong(matcher.group(3));

      long classID = Long.parseLong(matcher.group(5), 16);
      SavedClassInfo classInfo = mClassInfoMap.get(classID);
      // The constructor consumes this object's indented field lines before the listener is called,
      // so the file advances even if the listener reads no values.
      InstanceFieldValues values = new InstanceFieldValues(classInfo);

      boolean cont = listener.heapRecordInstanceDump(id, traceSerial, classID, values);
      return cont;
    }

    private boolean parseArray(String line, HprofDumpListener.HprofHeapListener listener) throws IOException {
      // Primitive arrays end with "elem type = int[])"; object arrays end with "@<hex id>)".
      if (line.trim().endsWith("[])")){
        return parsePrimitiveArrayDump(line, listener);
      } else {
        return parseObjectArrayDump(line, listener);
      }
    }

    // ARR 1034326848 (sz = 152, trace = 0, nelems = 3, elem type = java.util.jar.JarFile@1032987368)
    private boolean parseObjectArrayDump(String line, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher matcher = OBJ_ARR_PATTERN.matcher(line);
      if (!matcher.matches()) return false;

      long id = Long.parseLong(matcher.group(1), 16);
      long traceSerial = Long.parseLong(matcher.group(3));
      int num = Integer.parseInt(matcher.group(4));
      long classID = Long.parseLong(matcher.group(6), 16);

      // "Wrap" elements Enumeration of parseable lines...
      TextIDEnumeration values = new TextIDEnumeration();
      // The element enumeration reads lines lazily from the file's current position.
      boolean cont = listener.heapRecordObjectArray(id, traceSerial, num, classID, values);
      // Skips any element lines the listener did not read, so the next record starts on an
      // unindented line.
      values.end();

      return cont;
    }

    // ARR 1034326848 (sz = 152, trace = 0, nelems = 3, elem type = int[])
    private boolean parsePrimitiveArrayDump(String line, HprofDumpListener.HprofHeapListener listener) throws IOException {
      Matcher matcher = PRM_ARR_PATTERN.matcher(line);
      if (!matcher.matches()) return false;

      long id = Long.parseLong(matcher.group(1), 16);
      long traceSerial = Long.parseLong(matcher.group(3));
      int num = Integer.parseInt(matcher.group(4));

      // Returns -1 for a name not in the table; the assert is the only check.
      int type = primitiveTypeStringToInt(matcher.group(5));
      assert(type > 0);
      // "Wrap" elements Enumeration of parseable lines...
      FakeValues values = new FakeValues(num);
      // No element lines are read. The text gives only the count, so the listener gets num default
      // values.
      boolean cont = listener.heapRecordPrimitiveArray(id, traceSerial, num, type, values);
      values.end();
      return cont;
    }

    // Return basic array data type to equivalent integer constant.
    // returns -1 if unable to match a string.
    private int primitiveTypeStringToInt(String typeStr){
      // Maps an element type name to a type code; only these eight names are mapped.
      if (typeStr.equals("boolean")){
        return 4;
      }
      if (typeStr.equals("char")){
        return 5;
      }
      if (typeStr.equals("float")){
        return 6;
      }
      if (typeStr.equals("double")){
        return 7;
      }
      if (typeStr.equals("byte")){
        return 8;
      }
      if (typeStr.equals("short")){
        return 9;
      }
      if (typeStr.equals("int")){
        return 10;
      }
      if (typeStr.equals("long")){
        return 11;
      }
      return -1;
    }

    /**
     * We need to do two passes over the hprof dump in order for the text
     * parser to vend data on demand in any useful way. The first pass
     * builds information about the classes to be parsed out of the file.
     * After this pass, class information (name, field layout, ...) is
     * available prior to requesting the class data passes.
     */
    class InstanceFieldScanner {

      /**
       * Only OBJ lines and their indented field lines are examined; all other lines are passed
       * over.
       */
      public void scan() throws IOException {
        boolean parsing = true;
        while (parsing){
          String line = mFile.readLine();

          // If we're moving past the end of this heap dump, we need to bail.
          if (line == null || line.startsWith(HTAG_HEAP_DUMP_END)) {
            // Leaves the file after the end line; the caller rewinds.
            return;
          }

          if (line.startsWith(HTAG_INSTANCE_DUMP)) {
            Matcher matcher = OBJ_PATTERN.matcher(line);
            if (!matcher.matches()) continue;
            // Only the first instance of a class sets its size; later instances only add new field
            // names.
            int size = Integer.parseInt(matcher.group(2));
            long classID = Long.parseLong(matcher.group(5), 16);
            if (!mClassInfoMap.containsKey(classID)) {
              mClassInfoMap.put(classID, new SavedClassInfo(size));
            }
            SavedClassInfo classInfo = mClassInfoMap.get(classID);
            while (mFile.readAhead() == '\t'){
              line = mFile.readLine().trim();
              String[] tokens = WHITESPACE_PATTERN.split(line);
              assert(tokens != null): "Unrecognized line in instance dump record.";
              // the "tokens" look like "<name> <value>"
              assert(tokens.length == 2): "bad instance dump record";
              // Field names are the union over every instance of the class, kept in first-seen
              // order. Each name is also interned as a string.
              long stringID = addString(tokens[0]);
              classInfo.addID(stringID);
            }
          }
        }
      }
    }
  }

  /**
   * Allocation Sites parser implementation for text-format hprof.
   *
   * Parsing of the sites data is deferred so that none of it is
   * parsed/allocated/copied unless it's asked for by the caller. For now
   * the data is skipped.
   */
  private class SitesParser implements HprofDumpListener.HprofAllocParser {

    /**
     * Constructed right after the SITES BEGIN line is read, so the start marker points at the
     * first sites line.
     */
    private static final String SITES_PARSER_START_MARKER = "sites start";
    private static final String SITES_PARSER_END_MARKER = "sites end";

    // Set once end() has reached the end tag and marked it.
    private boolean mReachedEnd;

    SitesParser() throws IOException {
      // Mark the start of our alloc/sites data.
      mFile.mark(SITES_PARSER_START_MARKER);
    }

    public boolean parse(HprofDumpListener.HprofAllocListener listener) throws IOException {
      // For right now, allocation samples in the text format are disabled.
      // This method skips over the sites data.
      end();
      // Always false; nothing is delivered to the listener.
      return false;
    }

    public void reset() throws IOException{
      mFile.reset(SITES_PARSER_START_MARKER);
    }

    // Makes the file be in such a state as if we had parsed through sites
    // data.
    void end() throws IOException {
      // A second call, including one after reset(), returns to the saved end position without
      // scanning again.
      if (mReachedEnd){
        mFile.reset(SITES_PARSER_END_MARKER);
        return; // previously called.
      }

      // Scan for finish tag.
      String line = mFile.readLine();
      // The end tag must match the whole line exactly.
      while (!line.equals(TAG_ALLOC_SITES_END)){
        line = mFile.readLine();
      }

      mFile.mark(SITES_PARSER_END_MARKER);
      mReachedEnd = true;
    }

  }

  /**
   * CPU samples parser implementation for text-format hprof.
   *
   * As with allocation sites, CPU data is presented in a funny mix of
   * useful and totally irrelevant information.
   */
  public class CpuParser implements HprofDumpListener.HprofCpuParser {

    /**
     * Constructed right after the BEGIN line is read, so the start marker points at the first CPU
     * line.
     */
    private static final String CPU_PARSER_START_MARKER = "cpu start";
    private static final String CPU_PARSER_END_MARKER = "cpu end";

    // Set once end() has reached the end tag and marked it.
    private boolean mReachedEnd;

    public CpuParser() throws IOException{
      // Mark the start of our cpu data.
      mFile.mark(CPU_PARSER_START_MARKER);
    }

    public boolean parse(HprofDumpListener.HprofCpuListener listener) throws IOException {
      // For right now, cpu samples data are disabled until we have a
      // listener implementation for the concept.
      end();
      // Always false; nothing is delivered to the listener.
      return false;
    }

    public void reset() throws IOException{
      mFile.reset(CPU_PARSER_START_MARKER);
    }

    // Makes the file be in such a state as if we had parsed through the
    // entire cpu data.
    void end() throws IOException {
      // A second call, including one after reset(), returns to the saved end position without
      // scanning again.
      if (mReachedEnd){
        mFile.reset(CPU_PARSER_END_MARKER);
        return; // previously called.
      }
      // Scan for finish tag.
      String line = mFile.readLine();
      // Either END tag ends the scan, whichever BEGIN tag opened the record.
      while (!line.equals(TAG_CPU_SAMPLES_END) && !line.equals(TAG_CPU_TIME_END)){
        line = mFile.readLine();
      }

      mFile.mark(CPU_PARSER_END_MARKER);
      mReachedEnd = true;
    }

  }

  // A type of IDEnumeration that has nothing in it.
  private static class NullIDEnumeration implements HprofDumpListener.IDEnumeration {
    public void reset(){}
    public boolean hasMoreElements() { return false; }
    /**
     * -1 stands for no ID; hasMoreElements is always false.
     */
    public long nextID() { return -1;}
  }

  // Obj array values come to us as lines in the text format, regardless of
  // their type in the binary format. The strategy here is to "wrap" the
  // enumeration of parseable lines with an enumeration that yields IDs.
  private class TextIDEnumeration implements HprofDumpListener.IDEnumeration {

    // For breaking up array element lines.
    private final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * All instances share one marker name, so creating a new enumeration moves the reset point of
     * any older one.
     */
    private static final String TIEMark = "tiemark";

    public TextIDEnumeration() throws IOException {
      // Marks the first element line, which reset() returns to.
      mFile.mark(TIEMark);
    }

    public void end() throws IOException{
      while (mFile.readAhead() == '\t'){
        mFile.readLine();
      }
    }

    public void reset() throws IOException {
      mFile.reset(TIEMark);
    }

    /**
     * Peeks without consuming: the next line belongs to this array only if it starts with a tab.
     */
    public boolean hasMoreElements() throws IOException {
      if (mFile.readAhead() == '\t'){
        return true;
      } else {
        return false;
      }
    }

    public long nextID() throws IOException{
      String line = mFile.readLine().trim();
      String[] tokens = WHITESPACE_PATTERN.split(line);
      assert(tokens != null): "Unrecognized line in obj array dump record.";
      assert(tokens.length == 2): "bad obj array dump record";
      // Element lines have two tokens. The second is the hex element ID; the first is not read.
      return Long.parseLong(tokens[1], 16);
    }

  }

  // Helper class to be used for parsing instance dumps.
  // Only IDs are reported; the other value types return default values.
  private class InstanceFieldValues implements HprofDumpListener.InstanceValues {

    // For breaking up instance field lines.
    private final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * valueIDs lines up with nameIDs by index. A field missing from this instance's lines keeps
     * the value 0.
     */
    private long[] nameIDs;
    private long[] valueIDs;
    /**
     * Starts at -1 before the first nextID. With three fields, hasMoreElements is true at -1, 0
     * and 1, giving three IDs.
     */
    private int currIdx = -1;

    public InstanceFieldValues(SavedClassInfo classInfo) throws IOException {
      // Initialize ourselves here in the class's field order.
      nameIDs = classInfo.getIDs();
      valueIDs = new long[nameIDs.length];
      Arrays.fill(valueIDs, 0);

      while (mFile.readAhead() == '\t'){
        String line = mFile.readLine().trim();
        String[] tokens = WHITESPACE_PATTERN.split(line);
        assert(tokens != null): "Unrecognized line in instance dump record.";
        // the "tokens" look like "<name> <value>"
        assert(tokens.length == 2): "bad instance dump record";
        long stringID = addString(tokens[0]);
        long id = Long.parseLong(tokens[1], 16);
        // The scan pass added every name to the class's list, so this lookup is expected to
        // succeed.
        int idx = indexOfName(stringID);
        assert idx >= 0;
        valueIDs[idx] = id;
      }
    }

    private int indexOfName(long stringID){
      for (int i = 0; i < nameIDs.length; i++){
        if (nameIDs[i] == stringID) return i;
      }
      return -1;
    }

    public boolean hasMoreElements() throws IOException{
      return (currIdx < nameIDs.length - 1);
    }

    /**
     * Only nextID advances; the other getters return defaults without moving.
     */
    public boolean nextBoolean() throws IOException { return false; }

    public byte nextByte() throws IOException { return 0; }

    public char nextChar() throws IOException { return 0; }

    public double nextDouble() throws IOException { return 0; }

    public float nextFloat() throws IOException { return 0; }

    public long nextID() throws IOException { 
      currIdx ++;
      assert(currIdx < nameIDs.length);
      return valueIDs[currIdx]; 
    }

    public int nextInt() throws IOException { return 0; }

    public long nextLong() throws IOException { return 0; }

    public short nextShort() throws IOException { return 0; }

    public void reset() throws IOException { currIdx = -1; }

    /**
     * This is the class's field count, not the number of lines this instance had.
     */
    public long size(){ return valueIDs.length; }

  }

  // The text format does not output primitive array data, even though it
  // does report the element count.
  //
  // This implementation iterates the supplied element count and hands off
  // "empty" data values to the caller.
  private static class FakeValues implements HprofDumpListener.ValueEnumeration {

    /**
     * With size 3, hasMoreElements is true three times. Every next* call advances, whatever its
     * type.
     */
    private int size;
    private int currIdx = 0;

    public FakeValues(int size) {
      this.size = size;
    }

    public void end() {}

    public boolean hasMoreElements() throws IOException{
      return (currIdx < size);
    }

    public boolean nextBoolean() throws IOException {
      ++currIdx;
      return false;
    }

    public byte nextByte() throws IOException {
      ++currIdx;
      return 0;
    }

    public char nextChar() throws IOException {
      ++currIdx;
      return 0;
    }

    public double nextDouble() throws IOException {
      ++currIdx;
      return 0;
    }

    public float nextFloat() throws IOException {
      ++currIdx;
      return 0;
    }

    public int nextInt() throws IOException {
      ++currIdx;
      return 0;
    }

    public long nextLong() throws IOException {
      ++currIdx;
      return 0;
    }

    public short nextShort() throws IOException {
      ++currIdx;
      return 0;
    }

    public void reset() throws IOException { currIdx = 0; }

  }

  // A style of HprofDumpListener that just emits like-formatted data to the
  // console.
  private static class DumpReporter implements HprofDumpListener {
    /**
     * Used only for the line numbers printed with events; it shares the parser's file.
     */
    private LineNumberRandomAccessFile dumpFile;

    DumpReporter(RandomAccessFile file){
      try{
        dumpFile = new LineNumberRandomAccessFile(file);
      } catch (FileNotFoundException e) {
        // dumpFile stays unset.
      }
    }

    DumpReporter(LineNumberRandomAccessFile file){
      dumpFile = file;
    }

    public boolean allocSites(int flags, float cutoffRatio, long totalLiveBytes, long totalLiveInstances, long totalAllocatedBytes, long totalAllocatedInstances, long numSites, HprofDumpListener.HprofAllocParser sites) throws IOException{
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" ALLOC SITES ");
      System.out.print(flags);
      System.out.print(' ');
      System.out.print(cutoffRatio);
      System.out.print(' ');
      System.out.print(totalLiveBytes);
      System.out.print(' ');
      System.out.print(totalLiveInstances);
      System.out.print(' ');
      System.out.print(totalAllocatedBytes);
      System.out.print(' ');
      System.out.print(totalAllocatedInstances);
      System.out.print(' ');
      System.out.println(numSites);
      return true;
    }

    public boolean controlSettings(long flags, int depth){
      // Returns false for events this reporter does not handle.
      return false;
    }

    public boolean cpuSamples(long numSamples, long numTraces, HprofDumpListener.HprofCpuParser samples) throws IOException {
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" CPU SAMPLES ");
      System.out.print(numSamples);
      System.out.print(' ');
      System.out.println(numTraces);
      return true;
    }

    public boolean endThread(long threadSerial){
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" END THREAD ");
      System.out.println(threadSerial);
      return true;
    }

    public boolean heapDump(HprofDumpListener.HprofHeapParser heap) throws IOException {
      System.out.print(dumpFile.getLineNumber());
      System.out.println(" HEAP DUMP: ");
      if (heap != null){
        // The heap is parsed at once with a console listener. heapDump still returns true whatever
        // parse() returned.
        heap.parse(new HeapReporter());
      }
      return true;
    }

    public boolean heapDumpEnd(){
      System.out.print(dumpFile.getLineNumber());
      System.out.println(" HEAP DUMP END");
      return true;
    }

    public boolean heapDumpSegment(HprofDumpListener.HprofHeapParser heap) throws IOException {
      // Because this doesn't happen in the text file format, we won't
      // support the emission of heap dump segments for the time being.
      return false;
    }

    public boolean heapSummary(long totalLiveBytes, long totalLiveInstances, long totalAllocatedBytes, long totalAllocatedInstances){
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" HEAP SUMMARY ");
      System.out.print(totalLiveBytes);
      System.out.print(' ');
      System.out.print(totalLiveInstances);
      System.out.print(' ');
      System.out.print(totalAllocatedBytes);
      System.out.print(' ');
      System.out.println(totalAllocatedInstances);
      return true;
    }

    public boolean loadClass(long classSerial, long classID, long traceSerial, long classNameID){
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" LOAD CLASS ");
      System.out.print(classSerial);
      System.out.print(' ');
      System.out.print(classID);
      System.out.print(' ');
      System.out.print(traceSerial);
      System.out.print(' ');
      System.out.println(classNameID);
      return true;
    }

    public boolean stackFrame(long frameID, long methodID, long signatureID, long sourceID, long classSerial, long line){
      return false;
    }

    public boolean stackTrace(long traceSerial, long threadSerial, long numFrames, HprofDumpListener.IDEnumeration frameIDs) throws IOException {
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" STACK TRACE ");
      System.out.print(traceSerial);
      System.out.print(' ');
      System.out.print(threadSerial);
      System.out.print(' ');
      System.out.println(numFrames);

      try {
        while (frameIDs.hasMoreElements()) {
          System.out.print(' ');
          System.out.println(frameIDs.nextID());
        }
      } catch (IOException e){
        return false;
      }
      return true;
    }

    public boolean startThread(long threadSerial, long threadID, long traceSerial, long threadNameID, long threadGroupID, long threadParentGroupID){
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" START THREAD ");
      System.out.print(threadSerial);
      System.out.print(' ');
      System.out.print(threadID);
      System.out.print(' ');
      System.out.print(traceSerial);
      System.out.print(' ');
      System.out.print(threadNameID);
      System.out.print(' ');
      System.out.print(threadGroupID);
      System.out.print(' ');
      System.out.println(threadParentGroupID);
      return true;
    }

    public boolean string(long id, String str){
      System.out.print(dumpFile.getLineNumber());
      System.out.print(" STRING ");
      System.out.print(id);
      System.out.print(' ');
      System.out.println(str);
      return true;
    }

    public boolean unloadClass(long classSerial){
      return false;
    }

    /**
     * Prints each heap event indented. Values are printed in decimal, including IDs that were read
     * from hex.
     */
    private class HeapReporter implements HprofDumpListener.HprofHeapListener {

      public boolean heapRecordRootUnknown(long id){
        System.out.print("  ROOT UNKNOWN ");
        System.out.println(id);
        return true;
      }

      public boolean heapRecordRootJNIGlobal(long id, long refID){
        System.out.print("  ROOT JNI GLOBAL ");
        System.out.print(id);
        System.out.print(' ');
        System.out.println(refID);
        return true;
      }

      public boolean heapRecordRootJNILocal(long id, long threadSerial, long frame){
        System.out.print("  ROOT JNI LOCAL ");
        System.out.print(id);
        System.out.print(' ');
        System.out.print(threadSerial);
        System.out.print(' ');
        System.out.println(frame);
        return true;
      }

      public boolean heapRecordRootJavaFrame(long id, long threadSerial, long frame){
        System.out.print("  ROOT JAVA FRAME ");
        System.out.print(id);
        System.out.print(' ');
        System.out.print(threadSerial);
        System.out.print(' ');
        System.out.println(frame);
        return true;
      }

      public boolean heapRecordRootNativeStack(long id, long threadSerial){
        System.out.print("  ROOT NATIVE STACK ");
        System.out.print(id);
        System.out.print(' ');
        System.out.println(threadSerial);
        return true;
      }

      public boolean heapRecordRootStickyClass(long id){
        System.out.print("  ROOT STICKY CLASS ");
        System.out.println(id);
        return true;
      }

      public boolean heapRecordRootThreadBlock(long id, long threadSerial){
        System.out.print("  ROOT THREAD BLOCK ");
        System.out.print(id);
        System.out.print(' ');
        System.out.println(threadSerial);
        return true;
      }

      public boolean heapRecordRootMonitorUsed(long id){
        System.out.print("  ROOT MONITOR USED ");
        System.out.println(id);
        return true;
      }

      public boolean heapRecordRootThreadObject(long id, long threadSerial, long traceSerial){
        System.out.print("  ROOT THREAD OBJECT ");
        System.out.print(id);
        System.out.print(' ');
        System.out.print(threadSerial);
        System.out.print(' ');
        System.out.println(traceSerial);
        return true;
      }

      public boolean heapRecordClassDump(long classID, long traceSerial, long superID, long loaderID, long signersID, long protID, long instanceSize){
        System.out.print("  CLASS DUMP ");
        System.out.print(classID);
        System.out.print(" trace ");
        System.out.print(traceSerial);
        System.out.print(" super ");
        System.out.print(superID);
        System.out.print(" loader ");
        System.out.print(loaderID);
        System.out.print(" signers ");
        System.out.print(signersID);
        System.out.print(" prot ");
        System.out.print(protID);
        System.out.print(" size ");
        System.out.println(instanceSize);
        return true;
      }

      public boolean heapRecordClassCPEntry(int index, int type, long value){
        System.out.print("    CP ");
        System.out.print(index);
        System.out.print(' ');
        System.out.print(type);
        System.out.print(' ');
        System.out.println(value);
        return true;
      }

      public boolean heapRecordClassStaticField(long nameID, int type, long value){
        System.out.print("    STATIC ");
        System.out.print(nameID);
        System.out.print(' ');
        System.out.print(type);
        System.out.print(' ');
        System.out.println(value);
        return true;
      }

      public boolean heapRecordClassInstanceField(long nameID, int type){
        System.out.print("    FIELD ");
        System.out.print(nameID);
        System.out.print(' ');
        System.out.println(type);
        return true;
      }

      public boolean heapRecordClassDumpEnd(){
        System.out.println("  CLASS DUMP END");
        return true;
      }

      public boolean heapRecordInstanceDump(long id, long traceSerial, long classID, HprofDumpListener.InstanceValues values) throws IOException{
        System.out.print(dumpFile.getLineNumber() + " INSTANCE DUMP ");
        System.out.print(id);
        System.out.print(" trace ");
        System.out.println(traceSerial);
        while (values.hasMoreElements()){
          System.out.println("  " + values.nextID());
        }

        return true;
      }

      public boolean heapRecordObjectArray(long id, long traceSerial, long numElements, long classID, HprofDumpListener.IDEnumeration values) throws IOException{
        System.out.print(dumpFile.getLineNumber() + " OBJECT ARRAY DUMP ");
        System.out.print(id);
        System.out.print(" trace ");
        System.out.print(traceSerial);
        System.out.print(" elements ");
        System.out.print(numElements);
        System.out.print(" class ");
        System.out.println(classID);
        try{
          while (values != null && values.hasMoreElements()){
            System.out.print("    ");
            System.out.println(values.nextID());
          }
        } catch (IOException e){
          return false;
        }

        return true;
      }

      public boolean heapRecordPrimitiveArray(long id, long traceSerial, long numElements, int type, HprofDumpListener.ValueEnumeration values) throws IOException{
        System.out.print(dumpFile.getLineNumber() + " PRIMITIVE ARRAY DUMP ");
        System.out.print(id);
        System.out.print(" trace ");
        System.out.print(traceSerial);
        System.out.print(" elements ");
        System.out.print(numElements);
        System.out.print(" type ");
        System.out.println(type);
        return true;
      }

    }

  }

  // Holds onto the collected information for a class: the instance field
  // name IDs (those line up with string data) and the instance size.
  static class SavedClassInfo {
    /**
     * Field name string serials in insertion order, without duplicates; contains is a linear scan.
     */
    private TLongArrayList nameIDs;
    /**
     * The instance size taken from the first OBJ record of the class.
     */
    private int size;

    public SavedClassInfo(int size) {
      nameIDs = new TLongArrayList();
      this.size = size;
    }

    public int getSize(){
      return this.size;
    }

    public void addID(long nameID) {
      if (!nameIDs.contains(nameID)){
        nameIDs.add(nameID);
      }
    }

    public long[] getIDs() {
      return nameIDs.toNativeArray();
    }
  }

}
