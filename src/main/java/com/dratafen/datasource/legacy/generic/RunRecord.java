/*
 * Describes the run a snapshot came from: version, status mask, locale, machine, processor speed,
 * operating system, processor, time, first class index and application name. The stream
 * constructor decodes these values in a fixed order, and the eleven-argument constructor takes
 * them as given. The two-argument constructor fills them from the local machine and from defaults.
 * getFields lists all eleven values, while getAppName and getDrataFenVersion each return one of
 * them.
 */
package com.dratafen.datasource.legacy.generic;

import com.dratafen.datasource.legacy.SnapshotDataInput;
import com.dratafen.datasource.legacy.SnapshotException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Class to hold record details for the run information
 * @see com.dratafen.datasource.legacy.generic.GenericSnapshotRecord
 */
public class RunRecord extends GenericSnapshotRecord {
    /**
     * SymbolTableSection builds a RunRecord when the id byte it reads equals this value.
     */
    public static final byte id = 39;

    // default setup
    private static final String DEFAULT_LOCALE = "Default";
    private static final String DEFAULT_MACHINE_NAME = "Unknown";
    private static final int DEFAULT_PROCESSOR_SPEED = 1;

    private String vmVersion;
	private int statusMask;
	private String defaultLocale;
	private String machineName;
	private long processorSpeed;
	private String osName;
	private byte osVersion;
	private String processor;
	private Date time;
	private int firstRealClass;
	private String application;

	public RunRecord(SnapshotDataInput stream) throws IOException,
	SnapshotException {
		super(stream);
		vmVersion = stream.readJPString();
        statusMask = stream.readInt();
        defaultLocale = stream.readJPString();
        machineName = stream.readJPString();
        // Read as an unsigned 32-bit value into a long, so it covers 0..4294967295 without turning
        // negative.
        processorSpeed = stream.readUnsignedInt();
        osName = stream.readJPString();
        osVersion = stream.readByte();
        processor = stream.readJPString();
        time = stream.readDate();
        firstRealClass = stream.readUnsignedShort();
        application = stream.readJPString();
	}	

	public RunRecord(String vmVersion, int statusMask, String defaultLocale, 
	String machineName, long processorSpeed, String osName, byte osVersion,
	String processor, Date time, int firstRealClass, String application) {
		this.vmVersion = vmVersion;
		this.statusMask = statusMask;
		this.defaultLocale = defaultLocale;
		this.machineName = machineName;
		this.processorSpeed = processorSpeed;
		this.osName = osName;
		this.osVersion = osVersion;
		this.processor = processor;
		this.time = time;
		this.firstRealClass = firstRealClass;
		this.application = application;
	}

	/**
	 * Constructor used to create a RunRecord from the given version and
	 * application name; the remaining data is taken from the local machine
	 * or defaults.
	 * @param version the version of the remote dratafen
	 * @param application the name of the dratafen application
	 */
	public RunRecord(String version, String application) {
		vmVersion = version;
		statusMask = 0;
		defaultLocale = DEFAULT_LOCALE; 
		try {
		    // Any failure of the host lookup, not only an UnknownHostException, falls back to
		    // DEFAULT_MACHINE_NAME, because Throwable is caught.
		    machineName = InetAddress.getLocalHost().getHostName();
		} catch(Throwable t) {
		    machineName = DEFAULT_MACHINE_NAME;
		}
		processorSpeed = DEFAULT_PROCESSOR_SPEED;

		osName = System.getProperty("os.name");
		byte os = 0;
		try {
			String osVer = System.getProperty("os.version");
			// Only the leading run of digits is parsed: "10.0" stops at i = 2 and gives 10, and
			// "5.15.0" gives 5. A version with no leading digit yields an empty string, so
			// Integer.valueOf throws NumberFormatException and os stays 0. byteValue keeps only
			// the low eight bits, so 300 would become 44.
			int i=0;
			while (i < osVer.length() && Character.isDigit(osVer.charAt(i))) i++;
			os = Integer.valueOf(osVer.substring(0,i)).byteValue();
 	    } catch (NumberFormatException e) {
			os = 0;
	    }
		osVersion = os;

		processor = System.getProperty("os.arch");

		// The record is stamped with the time it was built, not with a time read from a snapshot.
		time = new Date(System.currentTimeMillis());
		
		firstRealClass = 1;
		this.application = application;
	}

	public String getName() {
		return "RunRecord";
	}

	public Iterator getFields() {
		ArrayList ar = new ArrayList();
		ar.add(new GenericSnapshotField("VMVersion", vmVersion));
		ar.add(new GenericSnapshotField("StatusMask", 
										Integer.valueOf(statusMask)));
		ar.add(new GenericSnapshotField("DefaultLocal", defaultLocale));
		ar.add(new GenericSnapshotField("MachineName", machineName));
		ar.add(new GenericSnapshotField("ProcessorSpeed", 
										Long.valueOf(processorSpeed)));
		ar.add(new GenericSnapshotField("OSName", osName));
		ar.add(new GenericSnapshotField("OSVersion", Byte.valueOf(osVersion)));
		ar.add(new GenericSnapshotField("Processor", processor));
		ar.add(new GenericSnapshotField("Time", time));
		ar.add(new GenericSnapshotField("FirstRealClass", 
										Integer.valueOf(firstRealClass)));
		ar.add(new GenericSnapshotField("Application", application));
			
		return ar.iterator();
	}
	
	public String getAppName() {
	    return application;
	}
	
	/**
	 * Returns vmVersion, which the two-argument constructor sets from its version argument.
	 */
	public String getDrataFenVersion() {
	    return vmVersion;
	}
}
