/*
 * Reads a text heap dump line by line and turns it into record notifications plus counts. Blank
 * lines and lines starting with // are comments, some of which carry the dump version and the
 * expected totals. Every other line is a record head: a hex ID, an optional <...> group, a [size]
 * token and a descriptor. Indented lines after a head list its reference IDs. Each record is
 * classified, counted, and passed to the TextDumpNotifier. Once parse() returns, isConsistent()
 * compares the counted totals with the expected ones.
 */
package com.dratafen.datasource.sections.md;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Counters and the fields of the current record are instance state that parse() never resets, so
 * an instance is meant for one pass over one stream.
 */
public class IBMTextDumpParser {
	private static final String COMMENT 			= "//";
	private static final String VERSION 			= "Version";
	private static final String BREAKDOWN 			= "Breakdown";
	private static final String EOF 				= "EOF";
	private static final String TOTAL 				= "Total";
	private static final String CLASSES 			= "Classes";
	private static final String OBJECTS 			= "Objects";
	private static final String OBJECT_ARRAYS 		= "ObjectArrays";
	private static final String PRIMITIVE_ARRAYS 	= "PrimitiveArrays";
	private static final String REFS 				= "Refs";
	private static final String NULL 				= "null";

	private static final String CLASS 				= "class";
	private static final String PRIMITIVE 			= "primitive";
	private static final String ARRAY 				= "array";
	private static final String OF 					= "of";

	private static final String CLS 				= "CLS";
	private static final String OBJ 				= "OBJ";

	private static final String LSQBRACE 			= "[";
	private static final String RSQBRACE 			= "]";
	private static final String LCURLYBRACE 		= "{";
	private static final String SQBRACES 			= "[]";

	private static final String HEX_PREFIX 			= "0x";
	private static final int 	HEX_PREFIX_LENGTH 	= HEX_PREFIX.length();

	private static final String LESS_THAN 			= "<";
	private static final String GREATER_THAN 		= ">";
	private static final String SEMICOLON 			= ";";

	private static final String TYPE_ARRAY_CLASS 	= "{type array class}";
	private static final String ARRAY_CLASS 		= "{array class}";
	
	private static final String INSTANCE_CLASS 		= "{instance class}";
	private static final String OBJECT_ARRAY_CLASS 	= "{object array class}";
	private static final String OTHER_CLASS 		= "{other class}";
	private static final String METHOD				= "{method}";

	private static final String WS_REGEX 			= "[ \t]+";
	/**
	 * Splitting a comment on this class keeps "//" as token 0, because '/' is not a separator. For
	 * example, "// Breakdown - Classes: 699, Objects: 5, ..." gives "//", "Breakdown", "Classes",
	 * "699", "Objects", "5", and so on.
	 */
	private static final String COMMENT_REGEX 		= "[- \t,:'()]+";

	static final String PRIM_BOOLEAN_ARRAY 	= "[Z";
	static final String PRIM_BYTE_ARRAY 	= "[B";
	static final String PRIM_CHAR_ARRAY 	= "[C";
	static final String PRIM_SHORT_ARRAY 	= "[S";
	static final String PRIM_INT_ARRAY 		= "[I";
	static final String PRIM_LONG_ARRAY 	= "[J";
	static final String PRIM_FLOAT_ARRAY 	= "[F";
	static final String PRIM_DOUBLE_ARRAY 	= "[D";

	
	/**
	 * Maps element-type names as written in the dump to JVM array descriptors. For example,
	 * "int[]" becomes "[I".
	 */
	private static final String[][] primNames_ = new String[][] {
			{ "bool[]", PRIM_BOOLEAN_ARRAY 	}, // Z
			{ "byte[]", PRIM_BYTE_ARRAY 	}, // B
			{ "char[]", PRIM_CHAR_ARRAY 	}, // C
			{ "short[]",PRIM_SHORT_ARRAY 	}, // S
			{ "int[]", 	PRIM_INT_ARRAY 		}, // I
			{ "long[]", PRIM_LONG_ARRAY 	}, // J
			{ "float[]",PRIM_FLOAT_ARRAY 	}, // F
			{ "double[]",PRIM_DOUBLE_ARRAY 	} };// D

	private static final HashMap<String,String> primitives_ = new HashMap<String,String>(primNames_.length);
	// initialize mapping from primitive names used in the dump
	// to our naming convention for primitive arrays.
	static {
		for (int i=0; i<primNames_.length; i++){
			primitives_.put( primNames_[i][0], primNames_[i][1] );
		}
	}
	
	private LineNumberReader dump_;
	private TextDumpNotifier notifier_;
	private Pattern wsRegex_;
	private Pattern cmtRegex_;
	private boolean valid_;
	/**
	 * Stays -1 until parse() has finished.
	 */
	private int lineno_ = -1;

	private long classes_;
	private long objects_;
	private long objArrays_;
	private long primArrays_;
	private long refs_;
	private long nullRefs_;

	/**
	 * -1 means no total was read from a comment; the two-argument isConsistent accepts any count
	 * against -1.
	 */
	private long expectedClasses_ = -1;
	private long expectedObjects_ = -1;
	private long expectedObjArrays_ = -1;
	private long expectedPrimArrays_ = -1;
	private long expectedRefs_ = -1;
	private long expectedNullRefs_ = -1;

	private String version_;
	private String fullVersion_;
	private long id_;
	private int size_;
	private String name_;
	
	private int unknown_class_num_ = 0;
	/**
	 * 0 turns off progress notifications.
	 */
	private int mReadUpdateInterval;
         private long mReadChars;

	public IBMTextDumpParser( LineNumberReader in, TextDumpNotifier notifier ) {
		dump_ = in;
		notifier_ = notifier;
		wsRegex_ = Pattern.compile( WS_REGEX );
		cmtRegex_ = Pattern.compile( COMMENT_REGEX );
	}
	/**
	 * Also clears the running character count, so the next notification comes after numChars fresh
	 * characters.
	 */
	public void setReadUpdateInterval(int numChars){
		mReadUpdateInterval = numChars;
		mReadChars = 0;
	}

	public int getLineNumber() {
		return lineno_;
	}

	public String getVersion() {
		return version_;
	}

	public String getFullVersion() {
		return fullVersion_;
	}

	public long getActualNumClasses() {
		return classes_;
	}

	public long getActualNumObjects() {
		return objects_;
	}

	public long getActualNumObjArrays() {
		return objArrays_;
	}

	public long getActualNumPrimArrays() {
		return primArrays_;
	}

	public long getActualNumReferences() {
		return refs_;
	}

	public long getActualNumNullReferences() {
		return nullRefs_;
	}

	public long getExpectedNumClasses() {
		return expectedClasses_;
	}

	public long getExpectedNumObjects() {
		return expectedObjects_;
	}

	public long getExpectedNumObjArrays() {
		return expectedObjArrays_;
	}

	public long getExpectedNumPrimArrays() {
		return expectedPrimArrays_;
	}

	public long getExpectedNumReferences() {
		return expectedRefs_;
	}

	public long getExpectedNumNullReferences() {
		return expectedNullRefs_;
	}

	/**
	 * Starts from valid_, so the result is false before parse() runs or after it fails.
	 */
	public boolean isConsistent() {
		boolean consistent = valid_;

		consistent &= isConsistent(classes_, expectedClasses_);
		consistent &= isConsistent(objects_, expectedObjects_);
		consistent &= isConsistent(objArrays_, expectedObjArrays_);
		consistent &= isConsistent(primArrays_, expectedPrimArrays_);

		// The reference totals are also accepted when no null references
		// were counted and the counted references equal the expected
		// references minus the expected null references.
		consistent &= isConsistent(nullRefs_, expectedNullRefs_)
				|| nullRefs_ == 0;
		// By operator precedence this is isConsistent(...) || (all three conditions). For example,
		// expected 100 refs with 10 null, and 90 counted with 0 null, is accepted.
		consistent &= isConsistent(refs_, expectedRefs_)
				|| (nullRefs_ == 0)
				&& (expectedNullRefs_ > 0)
				&& (refs_ == expectedRefs_ - expectedNullRefs_);

		return consistent;
	}

	private boolean isConsistent(long actual, long expected) {
		return actual == expected
				|| expected == -1; // -1: no expected value was read
	}

	/**
	 * Parse the dump.
	 * 
	 * @throws IOException
	 * @return true iff the parse was successful, or false otherwise.
	 */
	public boolean parse() throws IOException {
		// Only comment lines and record heads pass through this loop, because parseReferences
		// reads a record's indented reference lines itself. The loop stops at the first line that
		// does not parse.
		boolean parses = true;
		String line = dump_.readLine();
		while (parses && (line != null)) {
			// Line lengths exclude line terminators. With an interval of 1000, a notification
			// fires once the running total exceeds 1000, and then the total restarts at 0.
			mReadChars += line.length();
			if (mReadUpdateInterval != 0 && mReadChars > mReadUpdateInterval){
				notifier_.notifyCharsRead(mReadChars);
				mReadChars = 0;
			}
			parses = parseRecord(line);
			line = dump_.readLine();
		}

		valid_ = parses;
		lineno_ = dump_.getLineNumber(); // one line past the last parsed
											// line has already been read
		if (!valid_)
			lineno_--; // so we decrement lineno_ when parsing fails.

		return parses;
	}

	private boolean parseRecord(String line) throws IOException {
		boolean record = parseComment(line);
		if (!record) {
			record = parseHeapRecord(line);
		}
		return record;
	}

	/**
	 * The result of parseSpecialComment is discarded, so any line starting with // counts as a
	 * valid comment, recognised or not.
	 */
	private boolean parseComment(String line) {
		boolean comment;

		if (line.length() == 0) {
			comment = true;
		} else if (line.startsWith(COMMENT)) {
			comment = true;
			parseSpecialComment(line);
		} else {
			comment = false;
		}

		return comment;
	}

	private boolean parseSpecialComment(String line) {
		String[] tokens = cmtRegex_.split(line);
		// Short-circuits, so at most one kind of special comment is taken from a line.
		return parseVersion(line, tokens) || parseBreakdown(tokens)
				|| parseEOFTotals(tokens);
	}

	/**
	 * Keeps the token at index 3, which is two words after "Version". The whole line is stored as
	 * the full version.
	 */
	private boolean parseVersion(String line, String[] tokens) {
		if (tokens.length > 3 && tokens[1].equals(VERSION)) {
			version_ = tokens[3];
			fullVersion_ = line;
			return true;
		}

		return false;
	}

	/**
	 * Needs at least 10 tokens: "//", "Breakdown", then four label/number pairs. A total parsed
	 * before a label mismatch or a NumberFormatException keeps its new value even though the
	 * method returns false.
	 */
	private boolean parseBreakdown(String[] tokens) {
		if (tokens.length >= 10 && tokens[1].equals(BREAKDOWN)) {
			try {
				int curr = 2;
				if (!tokens[curr++].equals(CLASSES)) {
					return false;
				}

				expectedClasses_ = Integer.parseInt(tokens[curr++]);

				if (!tokens[curr++].equals(OBJECTS)) {
					return false;
				}

				expectedObjects_ = Integer.parseInt(tokens[curr++]);

				if (!tokens[curr++].equals(OBJECT_ARRAYS)) {
					return false;
				}

				expectedObjArrays_ = Integer.parseInt(tokens[curr++]);

				if (!tokens[curr++].equals(PRIMITIVE_ARRAYS)) {
					return false;
				}

				expectedPrimArrays_ = Integer.parseInt(tokens[curr++]);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}
	/**
	 * Any out-of-range token index lands in the catch and yields false. The counts form has the
	 * same label/number layout as Breakdown, shifted one token right, starting at index 3.
	 */
	private boolean parseEOFTotals(String[] tokens) {
		try {
			if (!tokens[1].equals(EOF) || !tokens[2].equals(TOTAL))
				return false;

			// The EOF record may have two forms.
			// First, it might contain instance counts:
			//   // EOF Total Classes 699, Objects 4398, ObjectArrays 17334, PrimitiveArrays 526
			// OR the counts can be omitted:
			//   // EOF Total Objects Refs null  () 155675 
			if (tokens[3].equals(OBJECTS) &&
				tokens[4].equals(REFS) && tokens[5].equals(NULL)) {
					// In the Refs form, tokens 7 and 8 are taken as expected references and
					// expected null references, and the method returns false without reading class
					// counts.
					expectedRefs_=Integer.parseInt(tokens[7]);
					expectedNullRefs_ =Integer.parseInt(tokens[8]);
					return false;
			}
		
			int curr = 3;
			if (!tokens[curr++].equals(CLASSES))
				return false;

			expectedClasses_ = Integer.parseInt(tokens[curr++]);

			if (!tokens[curr++].equals(OBJECTS))
				return false;

			expectedObjects_ = Integer.parseInt(tokens[curr++]);

			if (!tokens[curr++].equals(OBJECT_ARRAYS))
				return false;

			expectedObjArrays_ = Integer.parseInt(tokens[curr++]);

			if (!tokens[curr++].equals(PRIMITIVE_ARRAYS))
				return false;

			expectedPrimArrays_ = Integer.parseInt(tokens[curr++]);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Names are numbered per parser from 0: "<UnknownClass_0>", "<UnknownClass_1>", and so on.
	 */
	private String unknownClassName() {
		return "<UnknownClass_" + (unknown_class_num_++) + ">";
	}

	/**
	 * Example: "0x10 [24] OBJ java/lang/String" splits into four tokens and yields ID 16, size 24,
	 * type 2 and the name java/lang/String. A line that starts with whitespace gives an empty
	 * first token, which parseID rejects.
	 */
	private boolean parseHeapRecord(String line) throws IOException {
		String[] tokens = wsRegex_.split(line);
		int curr = 0;
		int type = 0;
		// record types passed to the notifier:
		// 1 = class, 2 = object, 3 = array, 4 = primitive array
		try {
			// A head with too few tokens for any step below throws ArrayIndexOutOfBoundsException,
			// which is turned into false.
			if (!parseID(tokens[curr]))
				return false;

			curr++;

			curr += parseInfo(tokens, curr); 

			if (!parseSize(tokens[curr]))
				return false;

			curr++;

			String desc = tokens[curr];

			if (desc.equals(CLASS)) { // Java 1.2.2 defined class description
				type = 1;
				classes_ += 1;
				curr++;
				name_ = (curr < tokens.length) ? tokens[curr] : unknownClassName();
			} else if (desc.equals(ARRAY) && tokens[++curr].equals(OF)) { // Java 1.2.2 defined array
												// description
				type = 3;
				objArrays_ += 1;
				curr++;
				name_ = tokens[curr];
				// Converts the element name into an array descriptor. "java/lang/Object" becomes
				// "[Ljava/lang/Object;", and "[I" becomes "[[I".
				if (name_.startsWith(LSQBRACE)) {
					name_ = LSQBRACE + name_;
				} else {
					name_ = "[L" + name_ + SEMICOLON;
				}
			} else if (desc.equals(PRIMITIVE) && tokens[++curr].equals(ARRAY)) {
				type = 4;
				primArrays_ += 1;
				// The name is the literal "[primitive", whatever the element type.
				name_ = LSQBRACE + desc;
			} else if (desc.equals(CLS)) { // 1.3.x defined class description
				type = 1;
				classes_ += 1;
				curr++;
				name_ = (curr < tokens.length) ? tokens[curr] : unknownClassName();
			} else if (desc.equals(OBJ)) { // 1.3.x defined descriptor
				curr++;
				// A two-character name such as "[I" is a primitive array (type 4). A longer "["
				// name is reported as type 3, but it is counted as an object array only if it ends
				// with ';' (such as "[Ljava/lang/String;"); otherwise, as with "[[I", it is
				// counted as a primitive array.
				if (curr < tokens.length){
					name_ = tokens[ curr ];
					if (name_.startsWith(LSQBRACE)) {
						if (name_.length() == 2) {
							type = 4;
							primArrays_ += 1;
						} else {
							type = 3;
							if (name_.endsWith(SEMICOLON)) {
								objArrays_ += 1;
							} else {
								primArrays_ += 1;
							}
						}
					} else {
						type = 2;
						objects_ += 1;
					}
				} else {
					type = 2;
					objects_ += 1;
					name_ = unknownClassName();
				}
			} else if (desc.endsWith(SQBRACES)) {
				type = 4;
				primArrays_ += 1;
				// Element types missing from primitives_ keep their dump spelling as the name.
				name_ = primitives_.get( desc );
				if (name_ == null) 
					name_ = desc;
			} else if (desc.startsWith(LCURLYBRACE)) {
				// A brace descriptor spans several whitespace tokens, so tokens are appended one
				// at a time until a known prefix matches. For example, "{instance", "class}",
				// "java/lang/Thread" matches on the second token and takes the last token as the
				// name. If no prefix ever matches, the record becomes an object named by all the
				// joined tokens.
				name_ = desc;
				curr++;
				while( curr < tokens.length ){
					name_ = name_ + " " + tokens[curr];
					if (name_.startsWith(TYPE_ARRAY_CLASS) ||
						name_.startsWith(ARRAY_CLASS) ||
						name_.startsWith(INSTANCE_CLASS) ||
						name_.startsWith(OBJECT_ARRAY_CLASS)) {
						type = 1;
						classes_ += 1;
						name_ = tokens[tokens.length - 1];
						break;
					} else if (name_.startsWith(METHOD)) {
						type = 1;
						classes_ += 1;
						name_ = name_ + tokens[tokens.length - 1];
						break;
					} else if (name_.startsWith(OTHER_CLASS)) {
						classes_ += 1;
						type = 1;
						name_ = OTHER_CLASS;
						break;
					}
					curr++;
				}
				if (type != 1) {
					type = 2;
					objects_ += 1;
				}
			} else {
				type = 2;
				objects_ += 1;
				name_ = desc;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}

		// The counters above are already updated when this runs, so a record that fails here has
		// been counted but is not notified.
		Vector<Long> refs = new Vector<Long>();

		if (!parseReferences(refs))
			return false;

		long[] refarray = new long[refs.size()];

		for (int i = 0; i < refarray.length; i++) {
			refarray[i] = refs.elementAt(i).longValue();
		}

		// Called once per record, after all of its reference lines have been read.
		notifier_.notify(type, id_, name_, size_, refarray);

		return true;
	}

	/**
	 * Only tokens starting with "0x" are IDs. A doubled prefix loses one copy first, so "0x0x1F"
	 * decodes as "0x1F", which is 31.
	 */
	private boolean parseID(String token) {
		if (token.startsWith(HEX_PREFIX)) {
			if (token.startsWith(HEX_PREFIX + HEX_PREFIX)) {
				token = token.substring(HEX_PREFIX_LENGTH);
			}

			try {
				id_ = Long.decode(token).longValue();
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return false;
	}

	// Returns the number of tokens taken by an optional <...> info group
	// starting at curr, or 0 if there is none.
	private int parseInfo(String[] tokens, int curr) {
		// Counts tokens up to and including the first one that ends with '>'. "<a" "b>" gives 2,
		// and "<x>" gives 1. If no such token exists, the index runs past the array and the
		// exception is caught in parseHeapRecord.
		if (tokens[curr].startsWith(LESS_THAN)) { // first char = less-than sign
			int n = 1;
			while (!tokens[curr].endsWith(GREATER_THAN)) {
				// last char is greater-than
	            curr++;
	            n++;
	        }
	        return n;
	    } 
		return 0;
	}

	/**
	 * "[24]" gives 24. "[]" or a non-number inside the brackets fails parseInt, so the method
	 * returns false.
	 */
	private boolean parseSize(String token) {
		if (token.startsWith(LSQBRACE) && token.endsWith(RSQBRACE)) {
			String size = token.substring(LSQBRACE.length(), token.length()
					- RSQBRACE.length());

			try {
				size_ = Integer.parseInt(size);
				return true;
			} catch (NumberFormatException e) {
			}
		}

		return false;
	}

	private boolean parseReferences(Vector<Long> refs) throws IOException {
		// Peek at the first char of the next line (mark, read, reset);
		// a line starting with a space or a tab holds references and
		// is read as a whole.
		while (true) {
			// mark/read/reset peeks at one character without consuming it, so a non-indented line
			// stays in the stream for the main loop. At end of stream read() returns -1, which
			// ends the scan with true.
			dump_.mark(2);
			int ch = dump_.read();
			dump_.reset();
			if (ch == ' ' || ch == '\t') {
				String line = dump_.readLine();
				if( line == null ) return true;
				mReadChars += line.length();
				// The leading whitespace produces an empty first token, so the IDs start at index
				// 1. For example, "  0x10 0x0" adds 16 and 0, raises refs_ by 2 and nullRefs_ by
				// 1.
				String[] tokens = wsRegex_.split(line);
				// A line of only blanks splits to no tokens and ends the reference scan.
				if (tokens.length == 0)
					return true;
				if (tokens[0].length() == 0) {
					for (int i = 1; i < tokens.length; i++) {
						try {
							Long id = Long.decode(tokens[i]);
							refs.addElement(id);
							refs_++;
							if (id.longValue() == 0) {
								nullRefs_++;
							}
						} catch (NumberFormatException e) {
							return false;
						}
					}
				} else
					return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Parses each path argument as a separate dump and prints the parse result, the version, the
	 * stop line, the consistency check, and the counted and expected totals.
	 */
	public static void main(String[] args) throws FileNotFoundException,
			IOException {
		for (int i = 0; i < args.length; i++) {
			LineNumberReader in = new LineNumberReader(new BufferedReader(
					new FileReader(args[i])));
			TextDumpNotifier notifier = new TestNotifier();
			IBMTextDumpParser parser = new IBMTextDumpParser(in, notifier);
			boolean parsed = parser.parse();
			System.out.println(args[i] + ": parse() returned " + parsed);
			System.out.println("Version: " + parser.getVersion());
			System.out.println("Full Version: " + parser.getFullVersion());
			System.out.println("Line: " + parser.getLineNumber());
			System.out.println("Consistent: " + parser.isConsistent());
			System.out.println("Actual record values:");
			System.out.println("Classes: " + parser.getActualNumClasses());
			System.out.println("Objects: " + parser.getActualNumObjects());
			System.out.println("ObjArrays: " + parser.getActualNumObjArrays());
			System.out
					.println("PrimArrays: " + parser.getActualNumPrimArrays());
			System.out
					.println("References: " + parser.getActualNumReferences());
			System.out
					.println("Null Refs: " + parser.getActualNumNullReferences());
			System.out.println("Expected record values:");
			System.out.println("Classes: " + parser.getExpectedNumClasses());
			System.out.println("Objects: " + parser.getExpectedNumObjects());
			System.out
					.println("ObjArrays: " + parser.getExpectedNumObjArrays());
			System.out.println("PrimArrays: "
					+ parser.getExpectedNumPrimArrays());
			System.out.println("References: "
					+ parser.getExpectedNumReferences());
			System.out.println("Null Refs: "
					+ parser.getExpectedNumNullReferences());
		}
	}

	private static class TestNotifier implements TextDumpNotifier {
		/**
		 * Reads the named system property as a boolean. When it is true, each record is printed
		 * with its reference count only.
		 */
		static boolean dump = Boolean
				.getBoolean("com.dratafen.datasource.sections.heapgraph.IBMTextDumpParser.TestNotifier.dump");

		@Override
		public void notify(int type, long id, String name, int size,
				long[] refs) {
			if (dump) {
				System.out.print("Type: ");
				System.out.print(type);
				System.out.print(" ID: ");
				System.out.print(id);
				System.out.print(" name: ");
				System.out.print(name);
				System.out.print(" size: ");
				System.out.print(size);
				System.out.print(" refs: ");
				System.out.println(refs.length);
			}
		}

		@Override
		public void notifyCharsRead(long numChars){}
	}

}
