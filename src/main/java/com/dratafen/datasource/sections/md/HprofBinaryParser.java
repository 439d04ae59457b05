package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.Resources;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * The Hprof file parser, for the binary file format.
 * This class parses the contents of a binary Hprof-format
 * heap/profile dump, and issues the information to the
 * HprofDumpListener.
 *
 * @see HprofDumpListener
 */

class HprofBinaryParser 
{


  /**
   * One file and one file pointer shared by every nested parser. They all seek on it, so only one
   * parse or listener callback may use it at a time.
   */
  private final HprofBinaryRAF   mFile;

  private final HprofDumpListener mListener;

  private final String            mVersion;

  /**
   * Width in bytes of every ID in the file, between 0 and 8 once the constructor has validated it.
   */
  private final int               mSize;

  private final long              mTimestamp;

  private static final String sPrefix = "JAVA PROFILE ";

  /**
   * Top-level record tags. Any other tag is skipped by its length in parse.
   */
  private static final int TAG_STRING             =   1;
  private static final int TAG_LOAD_CLASS         =   2;
  private static final int TAG_UNLOAD_CLASS       =   3;
  private static final int TAG_STACK_FRAME        =   4;
  private static final int TAG_STACK_TRACE        =   5;
  private static final int TAG_ALLOC_SITES        =   6;
  private static final int TAG_HEAP_SUMMARY       =   7;
  private static final int TAG_START_THREAD       =  10;
  private static final int TAG_END_THREAD         =  11;
  private static final int TAG_HEAP_DUMP          =  12;
  private static final int TAG_CPU_SAMPLES        =  13;
  private static final int TAG_CONTROL_SETTINGS   =  14;
  private static final int TAG_HEAP_DUMP_SEGMENT  =  28;
  private static final int TAG_HEAP_DUMP_END      =  44;


  /**
   * Construction.  Reads the header information from the
   * HPROF-format heap/profile dump.  No information is
   * sent to the listener yet.
   * <p>
   * To start parsing the file completely, call {@link #parse}.
   * </p>
   *
   * @param file The binary-mode file to load.
   * @param listen The listener for the information in the file.
   *
   * @throws IOException Thrown if there is a file I/O error.
   * @throws HprofDumpListener.HprofFormatException Thrown if there is a file format error.
   */

  HprofBinaryParser(RandomAccessFile file, HprofDumpListener listen)
    throws HprofDumpListener.HprofFormatException, IOException
  {

    mFile     = new HprofBinaryRAF(file);

    mListener = listen;

    String prefix;

    // Reads exactly as many bytes as the expected prefix. The version text that follows it is read
    // separately up to its NUL terminator.
    prefix    = mFile.readUTF(sPrefix.length());

    if (prefix == null || !prefix.equals(sPrefix)) {
      throw new HprofDumpListener.HprofFormatException(
       Resources.instance().getMessage("hprof_bad_prefix_msg"));
    }

    {
      int SANITY = 100;

      mVersion = readUTFLimit(SANITY);

      // A version string that fills the whole limit without a terminator within it is treated as a
      // bad header rather than accepted truncated.
      if( mVersion.length()==SANITY )
        throw new HprofDumpListener.HprofFormatException(
         Resources.instance().getMessage("hprof_bad_prefix_msg"));
    }

    {
      long size = mFile.readUnsignedInt();

      // IDs are returned as long, so an ID width above 8 bytes could not be represented and is
      // rejected.
      if (size > 8) {
        throw new HprofDumpListener.HprofFormatException(
         Resources.instance().getMessage("hprof_bad_id_size_msg",size));
      }

      mSize = (int) size;
    }

    // Must be set before any readID call. Every record parser after this point sizes its ID fields
    // from it.
    mFile.setIDSize(mSize);

    mTimestamp = mFile.readLong();

  }

  /**
   * Retrieves the version string for this dump file.
   *
   * @return Returns the version string.
   */

  String version()
  {
    return mVersion;
  }

  /**
   * Retrieves the number of bytes per ID the file uses.
   *
   * @return Returns the number of bytes per ID.
   */

  int idSize()
  {
    return mSize;
  }

  /**
   * Returns the timestamp for the file, in milliseconds
   * since January 01, 1970, 00:00:00 UTC.
   *
   * @return Returns the UTC-relative long.
   */

  long timestamp()
  {
    return mTimestamp;
  }

  /**
   * Begins parsing the contents of the HPROF dump file.
   * Normally, the file should be read to the end in order
   * to catch any parsing errors early.
   * Callers should be prepared for an IOException;
   * this exception will be thrown for any error response
   * from the file (closed, etc.), and also by the HPROF
   * parser on a format error.
   *
   * @return Returns true only if reached end-of-file on all
   *   listeners, and false if a listener aborted.
   *
   * @exception HprofDumpListener.HprofFormatException
   *   Thrown if the file format is invalid.
   * @exception IOException
   *   Thrown if there is an error reading the file.
   */

  boolean parse()
    throws IOException
  {
    boolean parsing = true;

    while (parsing) {
      int tag = 0;

      // End of file is accepted only here, at a record boundary. An EOFException inside a header
      // or body propagates out of parse instead of returning true.
      try {
        tag = mFile.readUnsignedByte();
      }
      catch (EOFException ex) {
        return true;
      }

      // time delta of the record, not used
      mFile.readUnsignedInt();
      long len   = mFile.readUnsignedInt();
      // Position just past this record's body: each record header is a 1-byte tag plus two 4-byte
      // words, so a tag at offset 100 with length 20 gives a body from 109 to 129 and next = 129.
      long next  = mFile.getFilePointer() + len;

      switch (tag) {
        case TAG_STRING:            parsing = parseString(next);          break;
        case TAG_LOAD_CLASS:        parsing = parseLoadClass(next);       break;
        case TAG_UNLOAD_CLASS:      parsing = parseUnloadClass(next);     break;
        case TAG_STACK_FRAME:       parsing = parseStackFrame(next);      break;
        case TAG_STACK_TRACE:       parsing = parseStackTrace(next);      break;
        case TAG_ALLOC_SITES:       parsing = parseAllocSites(next);      break;
        case TAG_HEAP_SUMMARY:      parsing = parseHeapSummary(next);     break;
        case TAG_START_THREAD:      parsing = parseStartThread(next);     break;
        case TAG_END_THREAD:        parsing = parseEndThread(next);       break;
        case TAG_HEAP_DUMP:         parsing = parseHeapDump(next);        break;
        case TAG_CPU_SAMPLES:       parsing = parseCpuSamples(next);      break;
        case TAG_CONTROL_SETTINGS:  parsing = parseControlSettings(next); break;

      // The body of this record carries no fields here. The seek is needed because heapDumpEnd may
      // move the shared file pointer, and the position check below would otherwise fail.
      case TAG_HEAP_DUMP_END:
        parsing = mListener.heapDumpEnd();
        mFile.seek(next); // the listener may have re-read the segments
        break;
      case TAG_HEAP_DUMP_SEGMENT:
        parsing = parseHeapDumpSegment(next);
        break;



        default:
          // Unknown top-level tags trip the assertion only when assertions are enabled. Otherwise
          // the body is skipped by its declared length, so parsing continues.
          assert(false) : "Unrecognized tag: " + tag;

          mFile.seek(next);
          break;
      }

      // The position check runs only while the listener wants to continue. Every record parser
      // must end exactly at next; one that reads fewer or more bytes than the declared length
      // raises a format error. An aborting listener returns false with the pointer wherever it
      // stopped.
      if (parsing) {
        final long curr = mFile.getFilePointer();

        assert(curr == next) : "curr: " + curr + ", next: " + next;

        if (curr != next) {
          throw new HprofDumpListener.HprofFormatException(
            Resources.instance().getMessage("hprof_tag_parse_err_msg",tag));
        }

      }

    }

    return false;
  }

  /**
   * Parses a STRING record.
   *
   * @param end The file position following the record.
   */

  private boolean parseString(long end)
    throws IOException
  {
    long id = mFile.readID();

    // Whatever remains of the record after the ID is string text; e.g. a length of 12 with 8-byte
    // IDs leaves 4 bytes.
    long len = end - mFile.getFilePointer();

    String string = mFile.readUTF((int) len);

    return mListener.string(id, string);
  }

  /**
   * Parses a LOAD CLASS record.
   *
   * @param end The file position following the record.
   */

  private boolean parseLoadClass(long end)
    throws IOException
  {
    long classSerial = mFile.readUnsignedInt();
    long classID     = mFile.readID();
    long traceSerial = mFile.readUnsignedInt();
    long classNameID = mFile.readID();

    return mListener.loadClass(classSerial, classID, traceSerial, classNameID);
  }

  /**
   * Parses an UNLOAD CLASS record.
   *
   * @param end The file position following the record.
   */

  private boolean parseUnloadClass(long end)
    throws IOException
  {
    long classSerial = mFile.readUnsignedInt();

    return mListener.unloadClass(classSerial);
  }

  /**
   * Parses a STACK FRAME record.
   *
   * @param end The file position following the record.
   */

  private boolean parseStackFrame(long end)
    throws IOException
  {
    long frameID      = mFile.readID();
    long methodNameID = mFile.readID();
    long methodSigID  = mFile.readID();
    long sourceID     = mFile.readID();
    long classSerial  = mFile.readUnsignedInt();
    long line         = mFile.readUnsignedInt();

    return mListener.stackFrame(frameID, methodNameID, methodSigID, sourceID,
        classSerial, line);
  }

  /**
   * Parses a STACK TRACE record.
   *
   * @param end The file position following the record.
   */

  private boolean parseStackTrace(long end)
    throws IOException
  {
    long traceSerial = mFile.readUnsignedInt();
    long threadSerial = mFile.readUnsignedInt();
    long numFrames = mFile.readUnsignedInt();

    // Created positioned at the first frame ID. The listener may read all, some or none of the
    // IDs, because end() always seeks past numFrames * idSize bytes afterwards.
    final IDEnumerationImpl frames = new IDEnumerationImpl(numFrames);

    final boolean cont = mListener.stackTrace(traceSerial, threadSerial, numFrames,
        frames);

    frames.end();

    return cont;
  }

  /**
   * Parses a ALLOC SITES record.
   *
   * @param end The file position following the record.
   */

  private boolean parseAllocSites(long end)
    throws IOException
  {
    int flags = mFile.readUnsignedShort();

    float cutoff = mFile.readFloat();

    long liveBytes = mFile.readUnsignedInt();
    long liveCount = mFile.readUnsignedInt();
    long totalBytes = mFile.readLong();
    long totalCount = mFile.readLong();

    long numSites = mFile.readUnsignedInt();

    final SitesParser sites = new SitesParser(numSites, end);

    final boolean cont = mListener.allocSites(flags, cutoff, liveBytes, liveCount,
        totalBytes, totalCount, numSites, sites);

    // Seeking to the record end lets the listener skip the site list entirely, or stop partway
    // through it.
    sites.end();

    return cont;
  }

  /**
   * Parses a HEAP SUMMARY record.
   *
   * @param end The file position following the record.
   */

  private boolean parseHeapSummary(long end)
    throws IOException
  {
    long liveBytes = mFile.readUnsignedInt();
    long liveCount = mFile.readUnsignedInt();
    long totalBytes = mFile.readLong();
    long totalCount = mFile.readLong();

    return mListener.heapSummary(liveBytes, liveCount, totalBytes, totalCount);
  }

  /**
   * Parses a START THREAD record.
   *
   * @param end The file position following the record.
   */

  private boolean parseStartThread(long end)
    throws IOException
  {
    long threadSerial       = mFile.readUnsignedInt();
    long threadID           = mFile.readID();
    long traceSerial        = mFile.readUnsignedInt();
    long nameID             = mFile.readID();
    long groupID            = mFile.readID();
    long parentID           = mFile.readID();

    return mListener.startThread(threadSerial, threadID, traceSerial, nameID, 
        groupID, parentID);
  }

  /**
   * Parses a END THREAD record.
   *
   * @param end The file position following the record.
   */

  private boolean parseEndThread(long end)
    throws IOException
  {
    long threadSerial       = mFile.readUnsignedInt();

    return mListener.endThread(threadSerial);
  }

  /**
   * Parses a CONTROL SETTINGS record.
   *
   * @param end The file position following the record.
   */

  private boolean parseControlSettings(long end)
    throws IOException
  {
    long flags = mFile.readUnsignedInt();
    int  depth =  mFile.readUnsignedShort();

    return mListener.controlSettings(flags, depth);
  }

  /**
   * Parses a HEAP DUMP record.
   *
   * @param end The file position following the record.
   */

  private boolean parseHeapDump(long end)
    throws IOException
  {
    final HeapParser heap = new HeapParser(end);

    final boolean cont = mListener.heapDump(heap);

    // The listener may parse the heap, skip it or stop early; the pointer still ends at the record
    // end for the top-level position check.
    heap.end();

    return cont;
  }
  /**
   * Parses a CPU SAMPLES record.
   *
   * @param end The file position following the record.
   */

  private boolean parseCpuSamples(long end)
    throws IOException
  {
    long numSamples = mFile.readUnsignedInt();
    long numTraces  = mFile.readUnsignedInt();

    final CpuSamplesParser traces = new CpuSamplesParser(numTraces, end);

    final boolean cont = mListener.cpuSamples(numSamples, numTraces, traces);

    traces.end();

    return cont;
  }

  /**
   * Parses a HEAP DUMP SEGMENT record.
   *
   * @param end The file position following the record.
   */

  private boolean parseHeapDumpSegment(long end)
    throws IOException
  {
    final HeapParser heap = new HeapParser(end);

    final boolean cont = mListener.heapDumpSegment(heap);

    heap.end();

    return cont;
  }

 /**
   * Constructs a string from a UTF-8-encoded
   * byte array.
   *
   * @param bytes The binary buffer to convert.
   *
   * @return Returns a (Unicode) java.lang.String.
   */

  private String makeUTFString(byte[] bytes)
  {
    String str = null;

    try {
      str = new  String(bytes,"UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      // Java platforms must support UTF-8, so this branch is never reached in practice. str would
      // stay null only here.
      assert(false) : "UTF-8 charset must be supported.";
    }

    return str;
  }

  /**
   * Reads bytes up to a NUL terminator or at most limit bytes and decodes them as UTF-8. A limit
   * below 1 falls back to the file's unbounded readUTF.
   */
  private String readUTFLimit(int limit)
    throws IOException
  {
    if(limit<1)
      return mFile.readUTF();

    int count=0;
    ByteArrayOutputStream out
      = new ByteArrayOutputStream();

    int ch = mFile.read();

    while(ch!=0 && count<limit) {
      out.write(ch);

      count++;
      ch = mFile.read();
    }

    // The loop always reads one byte beyond the last one kept. When it stops on the limit rather
    // than on a NUL, that byte is stepped back over so it is not lost. On a NUL terminator the NUL
    // stays consumed.
    if( count==limit )
      mFile.seek(mFile.getFilePointer()>0 ? mFile.getFilePointer()-1 : 0);

    return makeUTFString(out.toByteArray());
  }

  /**
   * Lazy view over a run of consecutive IDs. The listener pulls them one by one, and end() moves
   * the pointer past the run whether they were read or not.
   */
  private class IDEnumerationImpl implements HprofDumpListener.IDEnumeration {


    private int mCount;

    private long mStart;

    private long mEnd;

    IDEnumerationImpl(long count)
      throws IOException
    {
      mCount = (int)count;

      mTotal = mCount;

      mStart = mFile.getFilePointer();

      // Span of the IDs; e.g. 3 frames with 8-byte IDs cover 24 bytes.
      mEnd = mStart + count * mSize;
    }

    public void reset() throws IOException
    {
      mFile.seek(mStart);

      // Restores both the position and the remaining count, so the IDs can be enumerated again
      // from the first one.
      mCount = mTotal;
    }

    private int mTotal;

    void end()
      throws IOException
    {
      mFile.seek(mEnd);

      mCount = 0;
    }


    /**
     * Returns true when there are more elements.
     *
     * @return Returns true if there are more elements.
     */

    public boolean hasMoreElements()
    {
      return mCount > 0;
    }

    /**
     * Retrieves the next element.
     *
     * @return Returns the next element: an ID.
     *
     */

    public long nextID()
      throws IOException
    {
      // The decrement happens even when the enumeration is already empty. hasMoreElements stays
      // false either way.
      if ( mCount-- <= 0)
        throw new NoSuchElementException();

      long id = 0;

      try {
        id = mFile.readID();
      }
      catch (IOException ex) {
        throw new NoSuchElementException(ex.toString());
      }

      // The check sits outside the try, so an over-read surfaces as a format error rather than as
      // NoSuchElementException.
      check();

      return id;
    }

    private void check()
      throws IOException
    {
      final long curr = mFile.getFilePointer();

      if (curr > mEnd) {
        throw new HprofDumpListener.HprofFormatException(
          Resources.instance().getMessage("hprof_over_read_err_msg",mFile.getFilePointer(),mEnd));
      }
    }

  }

  /**
   * Lazy view over the site entries of one alloc-sites record, bounded by the record end.
   */
  private class SitesParser implements HprofDumpListener.HprofAllocParser {

  
  /**
   * Construction.
   *
   */

    SitesParser(long count, long end)
      throws IOException
    {
      mStart = mFile.getFilePointer();

      mCount = count;

      mEnd   = end;
    }


  /**
   * Re-positions the parser to the beginning of the records found.
   */

    public void reset()
      throws IOException
    {
      mFile.seek(mStart);
    }

    /**
     * Parses the contents of the structure.  This and all
     * other parse routines will leave the stream at the
     * proper position on success, but if an error occurs,
     * the stream will be left wherever the parse failed.
     * You should treat the underlying stream as invalid
     * if a parse fails, and not reattempt any more reads
     * from it.
     * <p>
     * If the parse is successful, the stream will be
     * located at the end of the record.
     * </p>
     *
     * @param listen The listener for the included elements.
     *
     * @return Returns true if the listener is still active
     *   after each parse, and false if the listener has
     *   aborted.  If the listener aborts, the stream will
     *   be in an undefined state.
     * @exception HprofDumpListener.HprofFormatException
     *   Thrown if the file format is invalid.  The stream
     *   will be in an undefined state.
     * @exception IOException
     *   Thrown if there is an error reading the file.  The stream
     *   will be in an undefined state.
     */

    public boolean parse(HprofDumpListener.HprofAllocListener listen)
      throws IOException
    {
      long count = 0;

      // Parsing starts from the current pointer, not from mStart. Call reset first if the pointer
      // has moved since construction.
      long curr = mFile.getFilePointer();

      boolean parsing = true;

      // Each site is 1 byte plus six 4-byte words, 25 bytes in all. The loop stops on the declared
      // count, on the record end, or when the listener aborts.
      while (parsing && count < mCount && curr < mEnd) {
        int type = mFile.readUnsignedByte();

        long classSerial  = mFile.readUnsignedInt();
        long traceSerial  = mFile.readUnsignedInt();
        long liveBytes    = mFile.readUnsignedInt();
        long liveCount    = mFile.readUnsignedInt();
        long totalBytes   = mFile.readUnsignedInt();
        long totalCount   = mFile.readUnsignedInt();

        parsing = listen.allocSite(type, classSerial, traceSerial,
                    liveBytes, liveCount, totalBytes, totalCount);

        count++;

        curr = mFile.getFilePointer();
      }

      // Only the final position is enforced here. If fewer sites than counted fill the record
      // exactly, no error is raised; if the count runs out before the end, the position check
      // fails.
      if (parsing && curr != mEnd) {
        assert(curr == mEnd) : "Error parsing alloc sites; curr: " + curr +
                               ", end: " + mEnd;

        throw new HprofDumpListener.HprofFormatException(
         Resources.instance().getMessage("hprof_alloc_parse_err_msg"));
      }

      return parsing;
    }

    void end()
      throws IOException
    {
      mFile.seek(mEnd);
    }

    private long mStart;

    private long mEnd;

    private long mCount;
  }

  /**
   * Lazy view over the sub-records of one heap dump or heap dump segment, bounded by the record
   * end.
   */
  private class HeapParser implements HprofDumpListener.HprofHeapParser {

  
  /**
   * Construction.
   *
   * @param end The file position following the record.
   */

    HeapParser(long end)
      throws IOException
    {
      mStart = mFile.getFilePointer();

      mEnd   = end;
    }


  /**
   * Re-positions the parser to the beginning of the records found.
   */

    public void reset()
      throws IOException
    {
      mFile.seek(mStart);
    }

    /**
     * Parses the contents of the structure.  This and all
     * other parse routines will leave the stream at the
     * proper position on success, but if an error occurs,
     * the stream will be left wherever the parse failed.
     * You should treat the underlying stream as invalid
     * if a parse fails, and not reattempt any more reads
     * from it.
     * <p>
     * If the parse is successful, the stream will be
     * located at the end of the record.
     * </p>
     *
     * @param listen The listener for the included elements.
     *
     * @return Returns true if the listener is still active
     *   after each parse, and false if the listener has
     *   aborted.  If the listener aborts, the stream will
     *   be in an undefined state.
     * @exception HprofDumpListener.HprofFormatException
     *   Thrown if the file format is invalid.  The stream
     *   will be in an undefined state.
     * @exception IOException
     *   Thrown if there is an error reading the file.  The stream
     *   will be in an undefined state.
     */

    public boolean parse(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long curr = mFile.getFilePointer();

      boolean parsing = true;

      // Sub-records are consumed back to back. Each handler must read exactly its own fields so
      // the next tag byte is found.
      while (parsing && curr < mEnd) {
        int tag = mFile.readUnsignedByte();

        switch (tag) {
          case HTAG_ROOT_UNKNOWN:      parsing = parseRootUnknown(listen);       break;
          case HTAG_ROOT_JNI_GLOBAL:   parsing = parseRootJNIGlobal(listen);     break;
          case HTAG_ROOT_JNI_LOCAL:    parsing = parseRootJNILocal(listen);      break;
          case HTAG_ROOT_JAVA_FRAME:   parsing = parseRootJavaFrame(listen);     break;
          case HTAG_ROOT_NATIVE_STACK: parsing = parseRootNativeStack(listen);   break;
          case HTAG_ROOT_STICKY_CLASS: parsing = parseRootStickyClass(listen);   break;
          case HTAG_ROOT_THREAD_BLOCK: parsing = parseRootThreadBlock(listen);   break;
          case HTAG_ROOT_MONITOR_USED: parsing = parseRootMonitorUsed(listen);   break;
          case HTAG_ROOT_THREAD_OBJECT:parsing = parseRootThreadObject(listen);  break;
          case HTAG_CLASS_DUMP:        parsing = parseClassDump(listen);         break;
          case HTAG_INSTANCE_DUMP:     parsing = parseInstanceDump(listen);      break;
          case HTAG_OBJECT_ARRAY_DUMP: parsing = parseObjectArrayDump(listen);   break;
          case HTAG_PRIMITIVE_ARRAY_DUMP: parsing = parsePrimitiveArrayDump(listen);   break;

          default:
            assert(false) : "Unknown heap record tag: " + tag;

            // Heap sub-records carry no length prefix, so an unknown tag cannot be skipped and the
            // whole heap parse must stop with a format error.
            throw new HprofDumpListener.HprofFormatException(
              Resources.instance().getMessage("hprof_bad_heap_record_msg"));
        }

        curr = mFile.getFilePointer();
      }

      // Sub-records are read until the position reaches or passes the record end. Anything other
      // than landing exactly on it, while still parsing, means the declared record length and the
      // sub-record contents disagree.
      if (parsing && curr != mEnd) {
        assert(curr == mEnd) : "Error parsing heap dump; curr: " + curr +
                               ", end: " + mEnd;

        throw new HprofDumpListener.HprofFormatException(
          Resources.instance().getMessage("hprof_heap_parse_err_msg"));
      }

      return parsing;
    }

    void end()
      throws IOException
    {
      mFile.seek(mEnd);
    }


    private boolean parseRootUnknown(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
 
      long id = mFile.readID();

      return listen.heapRecordRootUnknown(id);
    }

    private boolean parseRootJNIGlobal(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id    = mFile.readID();
      long refID = mFile.readID();

      return listen.heapRecordRootJNIGlobal(id, refID);
    }

    private boolean parseRootJNILocal(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id          = mFile.readID();
      long threadSerial = mFile.readUnsignedInt();
      long frame       = mFile.readUnsignedInt();

      return listen.heapRecordRootJNILocal(id, threadSerial, frame);
    }

    private boolean parseRootJavaFrame(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id          = mFile.readID();
      long threadSerial = mFile.readUnsignedInt();
      long frame       = mFile.readUnsignedInt();

      return listen.heapRecordRootJavaFrame(id, threadSerial, frame);
    }

    private boolean parseRootNativeStack(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id          = mFile.readID();
      long threadSerial = mFile.readUnsignedInt();

      return listen.heapRecordRootNativeStack(id, threadSerial);
    }

    private boolean parseRootStickyClass(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id    = mFile.readID();

      return listen.heapRecordRootStickyClass(id);
    }

    private boolean parseRootThreadBlock(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id          = mFile.readID();
      long threadSerial = mFile.readUnsignedInt();

      return listen.heapRecordRootThreadBlock(id,threadSerial);
    }

    private boolean parseRootMonitorUsed(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id    = mFile.readID();

      return listen.heapRecordRootMonitorUsed(id);
    }

    private boolean parseRootThreadObject(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id          = mFile.readID();
      long threadSerial = mFile.readUnsignedInt();
      long traceSerial = mFile.readUnsignedInt();

      return listen.heapRecordRootThreadObject(id, threadSerial, traceSerial);
    }

    private boolean parseClassDump(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long classID = mFile.readID();
      long traceSerial = mFile.readUnsignedInt();
      long superID = mFile.readID();
      long loaderID = mFile.readID();
      long signersID = mFile.readID();
      long protID = mFile.readID();
      // two reserved IDs, skipped
      mFile.readID();
      mFile.readID();
      long size = mFile.readUnsignedInt();

      boolean cont = listen.heapRecordClassDump(classID, traceSerial, superID, loaderID, 
                                signersID, protID, size);

      // If the listener aborts partway through a class dump, the pointer is left inside the
      // record. The caller then stops without the position check.
      if (!cont)
        return false;

      // class instance constant pool entries

      int cpSize = mFile.readUnsignedShort();

      // Each constant pool entry is a 2-byte index, a 1-byte type code, and a value whose width
      // follows from that type.
      while (cpSize-->0) {
        int index = mFile.readUnsignedShort();
        int type  = mFile.readUnsignedByte();

        long value = getValue(type);

        cont = listen.heapRecordClassCPEntry(index,type,value);

        if (!cont)
          return false;
      }

      // class static fields

      int numStatic = mFile.readUnsignedShort();

      while (numStatic-->0) {
        long id    = mFile.readID();
        int  type  = mFile.readUnsignedByte();

        long value = getValue(type);

        cont = listen.heapRecordClassStaticField(id,type,value);

        if (!cont)
          return false;
      }

      // class instance fields

      int numInst = mFile.readUnsignedShort();

      // Instance field entries carry only a name ID and a type code, with no value.
      while (numInst-->0) {
        long id    = mFile.readID();
        int  type  = mFile.readUnsignedByte();

        cont = listen.heapRecordClassInstanceField(id,type);

        if (!cont)
          return false;
      }

      // Reached only when the listener accepted every entry of the class.
      return listen.heapRecordClassDumpEnd();
    }

    private boolean parseInstanceDump(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id = mFile.readID();
      long traceSerial = mFile.readUnsignedInt();
      long classID = mFile.readID();
      long bytes = mFile.readUnsignedInt();

      // Created positioned at the first field byte. end() afterwards skips any bytes the listener
      // left unread.
      final InstanceValueDump values = new InstanceValueDump(bytes);

      final boolean cont = listen.heapRecordInstanceDump(id, traceSerial, classID, values);

      values.end();

      return cont;
    }

    private boolean parseObjectArrayDump(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id = mFile.readID();
      long traceSerial = mFile.readUnsignedInt();
      long num = mFile.readUnsignedInt();
      long classID = mFile.readID();

      // The element IDs follow the array class ID, so the enumeration starts after all four header
      // fields have been read.
      final IDEnumerationImpl values = new IDEnumerationImpl(num);

      final boolean cont = listen.heapRecordObjectArray(id, traceSerial, num, classID, values);

      values.end();

      return cont;
    }

    private boolean parsePrimitiveArrayDump(HprofDumpListener.HprofHeapListener listen)
      throws IOException
    {
      long id = mFile.readID();
      long traceSerial = mFile.readUnsignedInt();
      long num = mFile.readUnsignedInt();
      int type = mFile.readUnsignedByte();

      // Element width comes from the type code just read, so the type must be read before the
      // value view is built.
      final ArrayValueDump values = new ArrayValueDump(type,num);

      final boolean cont = listen.heapRecordPrimitiveArray(id, traceSerial, num, type, values);

      values.end();

      return cont;
    }


    /**
     * Reads one value whose width depends on the type code. Codes 4 and 8 take 1 byte, 5 and 9
     * take 2, 6 and 10 take 4, and 7 and 11 take 8. The first code of each pair is zero-extended
     * and the second sign-extended, so byte 0xFF gives 255 under code 4 and -1 under code 8. Any
     * other code reads an ID of idSize bytes.
     */
    private long getValue(int type)
      throws IOException
    {

      long value=0;

      switch (type) {
        case 4:
          value = (long)mFile.readUnsignedByte();
          break;
        case 5:
          value = (long)mFile.readChar();
          break;
        case 6:
          value = (long)mFile.readUnsignedInt();
          break;
        case 7:
          value = mFile.readLong();
          break;
        case 8:
          value = (long)mFile.readByte();
          break;
        case 9:
          value = (long)mFile.readShort();
          break;
        case 10:
          value = (long)mFile.readInt();
          break;
        case 11:
          value = mFile.readLong();
          break;
        default: // object ID
          value = mFile.readID();
          break;
      }

      return value;

    }



    /**
     * Untyped view over an instance's field bytes. The values carry no type tags, so the caller
     * must know the class layout to read them in order.
     */
    private class InstanceValueDump implements HprofDumpListener.InstanceValues {


      InstanceValueDump(long bytes)
        throws IOException
      {
        mStart = mFile.getFilePointer();

        mEnd = mStart + bytes;

        mCurr = mStart;
      }


      /**
       * Size of the instance data in bytes, not a count of fields.
       */
      public long size()
      {
        return mEnd - mStart;
      }

      public void reset()
        throws IOException
      {
        mFile.seek(mStart);

        mCurr = mStart;
      }

      public boolean hasMoreElements()
        throws IOException
      {
        // mCurr reflects the position as of the last read or reset, not the live file pointer.
        return mCurr < mEnd;
      }

      public boolean nextBoolean()
        throws IOException
      {
        final boolean value = mFile.readBoolean();

        check();

        return value;
      }

      public char nextChar()
        throws IOException
      {
        final char value = mFile.readChar();

        check();

        return value;
      }

      public float nextFloat()
        throws IOException
      {
        final float value = mFile.readFloat();

        check();

        return value;
      }

      public double nextDouble()
        throws IOException
      {
        final double value = mFile.readDouble();

        check();

        return value;
      }

      public byte nextByte()
        throws IOException
      {
        final byte value = mFile.readByte();

        check();

        return value;
      }

      public short nextShort()
        throws IOException
      {
        final short value = mFile.readShort();

        check();

        return value;
      }

      
      public int nextInt()
        throws IOException
      {
        final int value = mFile.readInt();

        check();

        return value;
      }

      
      public long nextLong()
        throws IOException
      {
        final long value = mFile.readLong();

        check();

        return value;
      }

      public long nextID()
        throws IOException
      {
        final long value = mFile.readID();

        check();

        return value;
      }

      void end()
        throws IOException
      {
        // Checking before the seek reports a listener that read past the instance bytes before the
        // pointer is moved to the end.
        check();

        mFile.seek(mEnd);
      }

      private void check()
        throws IOException
      {
        mCurr = mFile.getFilePointer();


        if (mCurr > mEnd) {
          throw new HprofDumpListener.HprofFormatException(
           Resources.instance().getMessage("hprof_over_read_err_msg",mFile.getFilePointer(),mEnd));
        }
      }

      private long mStart;

      private long mEnd;

      private long mCurr;
    }

    /**
     * Typed view over the elements of a primitive array. end() skips any elements the listener did
     * not read.
     */
    private class ArrayValueDump implements HprofDumpListener.ValueEnumeration {


      /**
       * Construction.
       *
       */

      ArrayValueDump(int type, long num)
        throws IOException
      {
        mStart = mFile.getFilePointer();

        // Byte span of the element data; e.g. 10 elements of code 9 cover 20 bytes, and an array
        // of IDs covers num * idSize bytes.
        mEnd = mStart + num * size(type);

        mCurr = mStart;

        mType = type;

        mCount = (int)num;

        mNum = mCount;
      }


      /**
       * Re-positions the parser to the beginning of the records found.
       */

      public void reset()
        throws IOException
      {
        mFile.seek(mStart);

        mCurr = mStart;

        mCount = mNum;
      }


      /**
       * Returns true when there are more elements.
       *
       * @return Returns true if there are more elements.
       */

      public boolean hasMoreElements()
      {
        // Both the remaining count and the position must allow another element.
        return mCount > 0 && mCurr < mEnd;
      }

      /**
       * Retrieves the next element, as a boolean value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public boolean nextBoolean()
        throws IOException
      {
        // The narrowing getters all go through nextLong. They read the array's own element width
        // and then cast, so a 4-byte element read as a byte keeps only its low 8 bits.
        return nextLong()!=0L;
      }

      /**
       * Retrieves the next element, as a char value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public char nextChar()
        throws IOException
      {
        return (char)nextLong();
      }

      /**
       * Retrieves the next element, as a float value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public float nextFloat()
        throws IOException
      {
        // Reads a 4-byte float directly, independent of mType, and counts as one element.
        if ( mCount <= 0)
          throw new NoSuchElementException();

        mCount--;

        float value = 0;

        try {
          value = mFile.readFloat();

          check();

          return value;
        }
        catch (IOException ex) {
          throw new NoSuchElementException(ex.toString());
        }
      }

      /**
       * Retrieves the next element, as a double value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public double nextDouble()
        throws IOException
      {
        // Reads an 8-byte double directly, independent of mType, and counts as one element.
        if ( mCount <= 0)
          throw new NoSuchElementException();

        mCount--;

        double value = 0;

        try {
          value = mFile.readDouble();

          check();

          return value;
        }
        catch (IOException ex) {
          throw new NoSuchElementException(ex.toString());
        }
      }

      /**
       * Retrieves the next element, as a byte value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public byte nextByte()
        throws IOException
      {
        return (byte)nextLong();
      }

      /**
       * Retrieves the next element, as a signed short value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public short nextShort()
        throws IOException
      {
        return (short)nextLong();
      }

      /**
       * Retrieves the next element, as a signed int value (if applicable).
       *
       * @return Returns the next element.
       *
       * @exception IOException
       *   Thrown if there is an error reading the file.
       */

      public int nextInt()
        throws IOException
      {
        return (int)nextLong();
      }

      /**
       * Retrieves the next element, as a signed long value (if applicable).
       *
       * @return Returns the next element.
       */

      public long nextLong()
      {
        if ( mCount <= 0)
          throw new NoSuchElementException();

        mCount--;

        long value = 0;

        // nextLong cannot declare IOException. Both read failures and over-read format errors from
        // check are therefore rethrown as NoSuchElementException.
        try {
          value = getValue(mType);

          check();

          return value;
        }
        catch (IOException ex) {
          throw new NoSuchElementException(ex.toString());
        }
      }


      // byte width of one element of the given basic type; IDs otherwise
      private int size(int type)
      {
        // These widths must stay in step with getValue. The array end offset is computed from
        // them, and a mismatch would make the over-read check or the seek in end() land on the
        // wrong byte.
        int size=0;

        switch (type) {
          case 4:
          case 8:   size = 1;    break;
          case 5:
          case 9:   size = 2;    break;
          case 6:
          case 10:  size = 4;    break;
          case 7:
          case 11:  size = 8;    break;
          default:  size = mSize;break;
        }
        
        return size;
      }


      void end() throws IOException {

        check();

        mFile.seek(mEnd);
      }

      private void check()
        throws IOException
      {
        mCurr = mFile.getFilePointer();

        if (mCurr > mEnd) {
          throw new HprofDumpListener.HprofFormatException(
           Resources.instance().getMessage("hprof_over_read_err_msg",mFile.getFilePointer(),mEnd));
        }
      }

      private long mStart;

      private long mEnd;

      private long mCurr;

      private int mCount;

      private int mType;

      private int mNum;
    }


    private long mStart;

    private long mEnd;


    /**
     * Heap sub-record tags. Any other tag makes HeapParser.parse throw a format error.
     */
    private static final int HTAG_ROOT_UNKNOWN       = 0xFF;
    private static final int HTAG_ROOT_JNI_GLOBAL    = 0x01;
    private static final int HTAG_ROOT_JNI_LOCAL     = 0x02;
    private static final int HTAG_ROOT_JAVA_FRAME    = 0x03;
    private static final int HTAG_ROOT_NATIVE_STACK  = 0x04;
    private static final int HTAG_ROOT_STICKY_CLASS  = 0x05;
    private static final int HTAG_ROOT_THREAD_BLOCK  = 0x06;
    private static final int HTAG_ROOT_MONITOR_USED  = 0x07;
    private static final int HTAG_ROOT_THREAD_OBJECT = 0x08;
    private static final int HTAG_CLASS_DUMP         = 0x20;
    private static final int HTAG_INSTANCE_DUMP      = 0x21;
    private static final int HTAG_OBJECT_ARRAY_DUMP  = 0x22;
    private static final int HTAG_PRIMITIVE_ARRAY_DUMP  = 0x23;

  }

  /**
   * Lazy view over the trace entries of one CPU samples record, bounded by the record end.
   */
  private class CpuSamplesParser implements HprofDumpListener.HprofCpuParser {

    /**
     * Construction.
     *
     */

    CpuSamplesParser(long count, long end)
      throws IOException
    {
      mStart = mFile.getFilePointer();

      mCount = count;

      mEnd   = end;
    }


    /**
     * Re-positions the parser to the beginning of the records found.
     */

    public void reset()
      throws IOException
    {
      // Only the position is restored; the entry count is kept per call to parse, so no other
      // state needs resetting.
      mFile.seek(mStart);
    }

    /**
     * Parses the contents of the structure.  This and all
     * other parse routines will leave the stream at the
     * proper position on success, but if an error occurs,
     * the stream will be left wherever the parse failed.
     * You should treat the underlying stream as invalid
     * if a parse fails, and not reattempt any more reads
     * from it.
     * <p>
     * If the parse is successful, the stream will be
     * located at the end of the record.
     * </p>
     *
     * @param listen The listener for the included elements.
     *
     * @return Returns true if the listener is still active
     *   after each parse, and false if the listener has
     *   aborted.  If the listener aborts, the stream will
     *   be in an undefined state.
     * @exception HprofDumpListener.HprofFormatException
     *   Thrown if the file format is invalid.  The stream
     *   will be in an undefined state.
     * @exception IOException
     *   Thrown if there is an error reading the file.  The stream
     *   will be in an undefined state.
     */

    public boolean parse(HprofDumpListener.HprofCpuListener listen)
      throws IOException
    {
      long count = 0;

      long curr = mFile.getFilePointer();

      boolean parsing = true;

      // Each entry is two 4-byte words, 8 bytes in all.
      while (parsing && count < mCount && curr < mEnd) {
        long numSamples = mFile.readUnsignedInt();
        long traceSerial  = mFile.readUnsignedInt();

        parsing = listen.cpuSampleTrace(numSamples, traceSerial);

        count++;

        curr = mFile.getFilePointer();
      }

      // Unlike the alloc-site parser, both the entry count and the final position must match. With
      // 3 traces of 8 bytes each, the loop must stop at mStart + 24 after exactly 3 entries.
      if (parsing && (count != mCount || curr != mEnd)) {
        assert(count == mCount) : "Error parsing CPU samples; count: " + count +
            ", expected: " + mCount;

        assert(curr == mEnd) : "Error parsing CPU samples; curr: " + curr +
            ", end: " + mEnd;

        throw new HprofDumpListener.HprofFormatException(
         Resources.instance().getMessage("hprof_cpu_parse_err_msg"));
      }

      return parsing;
    }

    void end() throws IOException
    {
      mFile.seek(mEnd);
    }

    private long mStart;

    private long mEnd;

    private long mCount;
  }


  public static void main(String [] args)
    throws IOException
  {

    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        System.out.print(args[i]);
        System.out.println(":");

        // Opened read-only and handed to both the reporter and the parser, so the reporter can
        // print the parser's current offsets.
        final RandomAccessFile file = new RandomAccessFile(args[i], "r");

        final HprofDumpListener listen = new DumpReporter(file);

        final HprofBinaryParser parser = new HprofBinaryParser(file, listen);

        System.out.print("Version: ");
        System.out.println(parser.version());
        System.out.print("ID size: ");
        System.out.println(parser.idSize());
        System.out.print("Timestamp: ");
        System.out.println((new Date(parser.timestamp())).toString());
        System.out.println("Parsing:");

        // True only when the file ended at a record boundary; the reporter never aborts, so false
        // can only follow an exception-free abort by a sub-listener.
        final boolean parsed = parser.parse();

        System.out.print("Parsed: ");
        System.out.println(parsed);

        System.out.println();
      }
    }

  }

  /**
   * Listener that prints every record and sub-record to standard output, each top-level line
   * prefixed with the current file offset. It always continues the parse.
   */
  private static class DumpReporter implements HprofDumpListener {

    private RandomAccessFile dumpFile;

    DumpReporter(RandomAccessFile file) {
      dumpFile = file;
    }

    /**
     * Shares the parser's file, so the offset printed is wherever the parser stands at callback
     * time: after the record's fixed fields, not at its start.
     */
    private long getFilePointer() {
      long offset = 0;
      try {
        offset = dumpFile.getFilePointer();
      }
      catch(IOException e)
        {} // app will continue, reporting offset 0
      return offset;
    }

    public boolean string(long id, String string)
    {
      System.out.print(getFilePointer());
      System.out.print(" STRING ");
      System.out.print(id);
      System.out.print(' ');
      System.out.println(string);

      return true;
    }

    public boolean loadClass(long classSerial, long classID, long traceSerial,
     long classNameID)
    {
      System.out.print(getFilePointer());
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

    public boolean unloadClass(long classSerial)
    {
      System.out.print(getFilePointer());
      System.out.print(" UNLOAD CLASS ");
      System.out.println(classSerial);

      return true;
    }

    public boolean stackFrame(long frameID, long methodID, long signatureID,
     long sourceID, long classSerial, long line)
    {
      System.out.print(getFilePointer());
      System.out.print(" STACK FRAME ");
      System.out.print(frameID);
      System.out.print(' ');
      System.out.print(methodID);
      System.out.print(' ');
      System.out.print(signatureID);
      System.out.print(' ');
      System.out.print(sourceID);
      System.out.print(' ');
      System.out.print(classSerial);
      System.out.print(' ');
      System.out.println(line);

      return true;
    }

    public boolean stackTrace(long traceSerial, long threadSerial,
     long numFrames, IDEnumeration frameIDs)
    {
      System.out.print(getFilePointer());
      System.out.print(" STACK TRACE ");
      System.out.print(traceSerial);
      System.out.print(' ');
      System.out.print(threadSerial);
      System.out.print(' ');
      System.out.println(numFrames);

      // An IOException here, such as an over-read format error, aborts the whole parse by
      // returning false.
      try {
        while (frameIDs.hasMoreElements()) {
          System.out.print(' ');
          System.out.println(frameIDs.nextID());
        }

        return true;
      }
      catch (IOException ex) {}

      return false;
    }

    public boolean allocSites(int flags, float cutoffRatio, long totalLiveBytes,
     long totalLiveInstances, long totalAllocatedBytes, long totalAllocatedInstances,
     long numSites, HprofAllocParser sites) throws IOException {
      System.out.print(getFilePointer());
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

      if (sites != null) 
        sites.parse(new AllocReporter());

      return true;
    }

    private static class AllocReporter implements HprofAllocListener {
      public boolean allocSite(int arrayType, long classSerial, long traceSerial,
          long liveBytes, long liveInstances, long allocatedBytes, long allocatedInstances) 
      {
        System.out.print("  ALLOC ");
        System.out.print(arrayType);
        System.out.print(' ');
        System.out.print(classSerial);
        System.out.print(' ');
        System.out.print(traceSerial);
        System.out.print(' ');
        System.out.print(liveBytes);
        System.out.print(' ');
        System.out.print(liveInstances);
        System.out.print(' ');
        System.out.print(allocatedBytes);
        System.out.print(' ');
        System.out.println(allocatedInstances);

        return true;
      }
    }

    public boolean heapSummary(long totalLiveBytes, long totalLiveInstances,
     long totalAllocatedBytes, long totalAllocatedInstances)
    {
      System.out.print(getFilePointer());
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

    public boolean startThread(long threadSerial, long threadID, long traceSerial,
     long threadNameID, long threadGroupID, long threadParentGroupID)
    {
      System.out.print(getFilePointer());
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

    public boolean endThread(long threadSerial)
    {
      System.out.print(getFilePointer());
      System.out.print(" END THREAD ");
      System.out.println(threadSerial);

      return true;
    }

    public boolean heapDump(HprofHeapParser heap)
      throws IOException
    {
      System.out.print(getFilePointer());
      System.out.println(" HEAP DUMP: ");

      if (heap != null) 
        heap.parse(new HeapReporter());

      return true;
    }

    public boolean cpuSamples(long numSamples, long numTraces,
     HprofCpuParser samples) throws IOException
    {
      System.out.print(getFilePointer());
      System.out.print(" CPU SAMPLES ");
      System.out.print(numSamples);
      System.out.print(' ');
      System.out.println(numTraces);

      if (samples != null) 
        samples.parse(new CpuReporter());

      return true;
    }

    private static class CpuReporter implements HprofCpuListener {
      public boolean cpuSampleTrace(long numSamples, long traceSerial)
      {
        System.out.print("  SAMPLES ");
        System.out.print(numSamples);
        System.out.print(' ');
        System.out.println(traceSerial);

        return true;
      }
    }

    public boolean controlSettings(long flags, int depth)
    {
      System.out.print(getFilePointer());
      System.out.print(" CONTROL SETTINGS ");
      System.out.print(flags);
      System.out.print(' ');
      System.out.println(depth);

      return true;
    }

    public boolean heapDumpSegment(HprofHeapParser heap) throws IOException
    {
      System.out.print(getFilePointer());
      System.out.println(" HEAP DUMP SEGMENT:");

      if (heap != null)
        heap.parse(new HeapReporter());

      return true;
    }

    public boolean heapDumpEnd()
    {
      System.out.print(getFilePointer());
      System.out.println(" HEAP DUMP END");

      return true;
    }

    private static class HeapReporter implements HprofHeapListener {

      public boolean heapRecordRootUnknown(long id)
      {
        System.out.print("  ROOT UNKNOWN ");
        System.out.println(id);
        return true;
      }

      public boolean heapRecordRootJNIGlobal(long id, long refID)
      {
        System.out.print("  ROOT JNI GLOBAL ");
        System.out.print(id);
        System.out.print(' ');
        System.out.println(refID);
        return true;
      }

      public boolean heapRecordRootJNILocal(long id, long threadSerial,
       long frame)
      {
        System.out.print("  ROOT JNI LOCAL ");
        System.out.print(id);
        System.out.print(' ');
        System.out.print(threadSerial);
        System.out.print(' ');
        System.out.println(frame);
        return true;
      }

      public boolean heapRecordRootJavaFrame(long id, long threadSerial,
       long frame)
      {
        System.out.print("  ROOT JAVA FRAME ");
        System.out.print(id);
        System.out.print(' ');
        System.out.print(threadSerial);
        System.out.print(' ');
        System.out.println(frame);
        return true;
      }

      public boolean heapRecordRootNativeStack(long id, long threadSerial)
      {
        System.out.print("  ROOT NATIVE STACK ");
        System.out.print(id);
        System.out.print(' ');
        System.out.println(threadSerial);
        return true;
      }

      public boolean heapRecordRootStickyClass(long id)
      {
        System.out.print("  ROOT STICKY CLASS ");
        System.out.println(id);
        return true;
      }

      public boolean heapRecordRootThreadBlock(long id, long threadSerial)
      {
        System.out.print("  ROOT THREAD BLOCK ");
        System.out.print(id);
        System.out.print(' ');
        System.out.println(threadSerial);
        return true;
      }

      public boolean heapRecordRootMonitorUsed(long id)
      {
        System.out.print("  ROOT MONITOR USED ");
        System.out.println(id);
        return true;
      }

      public boolean heapRecordRootThreadObject(long id, long threadSerial,
       long traceSerial)
      {
        System.out.print("  ROOT THREAD OBJECT ");
        System.out.print(id);
        System.out.print(' ');
        System.out.print(threadSerial);
        System.out.print(' ');
        System.out.println(traceSerial);
        return true;
      }

      public boolean heapRecordClassDump(long classID, long traceSerial,
       long superID, long loaderID, long signersID, long protID,
       long instanceSize)
      {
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

      public boolean heapRecordClassCPEntry(int index, int type, long value)
      {
        System.out.print("    CP ");
        System.out.print(index);
        System.out.print(' ');
        System.out.print(type);
        System.out.print(' ');
        System.out.println(value);
        return true;
      }

      public boolean heapRecordClassStaticField(long nameID, int type,
       long value)
      {
        System.out.print("    STATIC ");
        System.out.print(nameID);
        System.out.print(' ');
        System.out.print(type);
        System.out.print(' ');
        System.out.println(value);
        return true;
      }

      public boolean heapRecordClassInstanceField(long nameID, int type)
      {
        System.out.print("    FIELD ");
        System.out.print(nameID);
        System.out.print(' ');
        System.out.println(type);
        return true;
      }

      public boolean heapRecordClassDumpEnd()
      {
        System.out.println("  CLASS DUMP END");
        return true;
      }

      public boolean heapRecordInstanceDump(long id, long traceSerial,
       long classID, InstanceValues values) throws IOException 
      {
        System.out.print("  INSTANCE DUMP ");
        System.out.print(id);
        System.out.print(" trace ");
        System.out.print(traceSerial);
        System.out.print(" class ");
        System.out.print(classID);
        System.out.print(" size ");
        // The field values are not read; the parser's end() skips over them after this returns.
        System.out.println(values.size());

        return true;
      }

      public boolean heapRecordObjectArray(long id, long traceSerial,
       long numElements, long classID, IDEnumeration values)
      throws IOException 
      {
        System.out.print("  OBJECT ARRAY DUMP ");
        System.out.print(id);
        System.out.print(" trace ");
        System.out.print(traceSerial);
        System.out.print(" elements ");
        System.out.print(numElements);
        System.out.print(" class ");
        System.out.println(classID);

        try {
          // An IOException while listing elements aborts the whole parse by returning false.
          while (values != null && values.hasMoreElements()) {
            System.out.print("    ");
            System.out.println(values.nextID());
          }

          return true;
        }
        catch (IOException ex) {}

        return false;
      }

      public boolean heapRecordPrimitiveArray(long id, long traceSerial,
       long numElements, int type, ValueEnumeration values)
      throws IOException 
      {
        System.out.print("  PRIMITIVE ARRAY DUMP ");
        System.out.print(id);
        System.out.print(" trace ");
        System.out.print(traceSerial);
        System.out.print(" elements ");
        System.out.print(numElements);
        System.out.print(" type ");
        System.out.println(type);
        // Elements are left unread; the parser's end() skips over them after this returns.
        return true;
      }
    }
  }

}

/* end of HprofBinaryParser.java */

/* end of file */
