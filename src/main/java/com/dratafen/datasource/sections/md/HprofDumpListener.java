package com.dratafen.datasource.sections.md;

import java.io.IOException;

/** Receives notifications of the records parsed from an HPROF dump.
 * 
 * Some methods throw IOException to report problems while the
 * underlying stream is parsed.
 * */
interface HprofDumpListener {
    
	/** Hprof primitive type: object (scalar) */
    int HPROF_TYPE_OBJECT = 2;

    /** Hprof primitive types */
    int HPROF_TYPE_BOOLEAN = 4;
    /**
     * These int codes compare with the int type and elemType parameters of HprofHeapListener. No
     * constant has the value 3, so a switch over them handles 3 only in its default branch.
     */
    int HPROF_TYPE_CHAR = 5;
    int HPROF_TYPE_FLOAT = 6;
    int HPROF_TYPE_DOUBLE = 7;
    int HPROF_TYPE_BYTE = 8;
    int HPROF_TYPE_SHORT = 9;
    int HPROF_TYPE_INT = 10;
    int HPROF_TYPE_LONG = 11;

    /** Hprof allocation flags */
    int HPROF_ALLOC_FLAG_INCREMENTAL = 1;
    /**
     * The allocation flags are distinct powers of two, so several combine in one flags value and
     * are tested with a bitwise AND; for example 1 | 4 = 5 means incremental and force GC.
     */
    int HPROF_ALLOC_FLAG_SORT_ALLOC = 2;
    int HPROF_ALLOC_FLAG_FORCE_GC = 4;

    /** Hprof control settings flags */
    int HPROF_CTRL_FLAG_ALLOC_TRACES = 1;
    /**
     * These are single bits tested against the bitMask given to controlSettings; 3 means both
     * allocation traces and CPU sampling.
     */
    int HPROF_CTRL_FLAG_CPU_SAMPLING = 2;

    /** Exception signalling HPROF content that cannot be understood.
     */
    class HprofFormatException extends java.io.IOException {
    	
        /**
         * Extending IOException lets the methods here, which all declare IOException, throw this
         * without a wider throws clause. Both constructors are package-private, so only this
         * package can create it.
         */
        HprofFormatException( ) {
            super();
        }
        
        HprofFormatException( String msg ) {
            super( msg );
        }
    }

    /** Accessor for instance field data.
     */
    interface InstanceValues {
        
        /** Get the size of the instance data.
         */
        long size( );
        
        /** Reset the enumeration to the start.
         */
        void reset( ) throws IOException;

        /** Determine whether there are more elements present or not.
         */
        boolean hasMoreElements( ) throws IOException;

        /** Get the values. Only one accessor method may be called on
         * each element, and each element must be accessed exactly once,
         * in a sequential manner.
         */
        boolean nextBoolean( ) throws IOException;
        char nextChar( ) throws IOException;
        float nextFloat( ) throws IOException;
        double nextDouble( ) throws IOException;
        byte nextByte( ) throws IOException;
        short nextShort( ) throws IOException;
        int nextInt( ) throws IOException;
        long nextLong( ) throws IOException;
        /**
         * nextID returns an object ID as a long, matching the long ID parameters used throughout
         * these interfaces.
         */
        long nextID( ) throws IOException;
    }

    /** Accessor for array instance data.
     */
    public interface ValueEnumeration {
        
        /** Reset the enumeration to the start.
         */
        void reset( ) throws IOException;

        /** Determine whether there are more elements present or not.
         */
        boolean hasMoreElements( ) throws IOException;

        /** Get the values. Only one accessor method may be called on
         * each element, and each element must be accessed exactly once,
         * in a sequential manner.
         */
        boolean nextBoolean( ) throws IOException;
        char nextChar( ) throws IOException;
        float nextFloat( ) throws IOException;
        double nextDouble( ) throws IOException;
        byte nextByte( ) throws IOException;
        short nextShort( ) throws IOException;
        int nextInt( ) throws IOException;
        long nextLong( ) throws IOException;
    }

    /** Accessor for object array instance data. */
    interface IDEnumeration {
        
        /** Reset the enumeration to the start.
         */
        void reset( ) throws IOException;

        /** Determine whether there are more elements present or not.
         */
        boolean hasMoreElements( ) throws IOException;

        /** Get the values. Only one accessor method may be called on
         * each element, and each element must be accessed exactly once,
         * in a sequential manner.
         */
        long nextID( ) throws IOException;
    }

    /** Parser for allocation data.
     */
    interface HprofAllocParser {
        
        /** Parse the allocation data.
         *  @param notifier Notifier to use for parsed attribute values.
         *  @return True iff parsing was successful.
         */
        boolean parse( HprofAllocListener notifier ) throws IOException;
        
        /** Reset the enumeration to the start.
         */
        void reset( ) throws IOException;
    }

    /** Parser for heap segment data.
     */
    interface HprofHeapParser {
        
        /** Parse the segment data.
         *  @param notifier Notifier to use for parsed attribute values.
         *  @return True iff parsing was successful.
         */
        boolean parse( HprofHeapListener notifier ) throws IOException;
        
        /** Reset the parser (optional).
         */
        void reset( ) throws IOException;
    }

    /** Parser for CPU sample data.
     */
    interface HprofCpuParser {
        
        /** Parse the CPU data.
         *  @param notifier Notifier to use for parsed attribute values.
         *  @return True iff parsing was successful.
         */
        boolean parse( HprofCpuListener notifier ) throws IOException;
        
        /** Reset the enumeration to the start.
         */
        void reset( ) throws IOException;
    }

	/** Receives the heap records as a heap segment is parsed.
	*/
	interface HprofHeapListener {
		
	    /**
	     * Each callback returns a boolean, like the parse methods of the parser interfaces that
	     * drive it. Roots receive the object id and, where the root kind has them, a thread serial
	     * number and a frame.
	     */
	    boolean heapRecordRootUnknown( long id );
	    boolean heapRecordRootJNIGlobal( long id, long jniRefId );
	    boolean heapRecordRootJNILocal( long id, long tserial, long frame );
	    boolean heapRecordRootJavaFrame( long id, long tserial, long frame );
	    boolean heapRecordRootNativeStack( long id, long tserial );
	    boolean heapRecordRootStickyClass( long id );
	    boolean heapRecordRootThreadBlock( long id, long tserial );
	    boolean heapRecordRootMonitorUsed( long id );
	    boolean heapRecordRootThreadObject( long id, 
	    				long tserial, long stackTraceId );

	    /**
	     * The class dump callbacks form a group closed by heapRecordClassDumpEnd, which takes no
	     * arguments. A listener that needs the class id in the entry callbacks must keep the one
	     * from heapRecordClassDump until the end call.
	     */
	    boolean heapRecordClassDump( long id, long stackTraceId, 
	    				long superId, long loaderId, 
	    				long signersId, long protId, long instSize );
	    boolean heapRecordClassCPEntry( int index, int type, long valueId );
	    boolean heapRecordClassStaticField( long id, int type, long valueId );
	    boolean heapRecordClassInstanceField( long id, int type );
	    boolean heapRecordClassDumpEnd( );

	    /**
	     * The field data comes through an enumeration rather than an array, which is why this
	     * callback, unlike the root and class callbacks, declares IOException.
	     */
	    boolean heapRecordInstanceDump( long id, long stackTraceId, 
	    				long clsId, InstanceValues values ) 
	                                    throws IOException;

	    /**
	     * ids is expected to yield numElements IDs, each read once and in order, as IDEnumeration
	     * requires.
	     */
	    boolean heapRecordObjectArray( long id, long stackTraceId, 
	    				long clsId, long numElements,
 	                                IDEnumeration ids ) throws IOException;
    	    	
	    /**
	     * elemType is one of the HPROF_TYPE_ primitive codes and tells which next accessor of
	     * values applies to every element.
	     */
	    boolean heapRecordPrimitiveArray( long id, long stackTraceId,
	                                long numElements, int elemType,
	                                ValueEnumeration values )
	                                    throws IOException;
	    
	} // end of interface HprofHeapListener

	/**
	 * Receives one call per CPU sample trace: the trace serial number and the number of samples
	 * counted for it.
	 */
	interface HprofCpuListener {
		
		boolean cpuSampleTrace( long traceSerialNumber, long nsamples );
		
	} // end of interface HprofCpuListener
	
	/**
	 * flags carries HPROF_ALLOC_FLAG_ bits. The byte and instance counts come in live and
	 * allocated pairs, matching the totals passed to allocSites.
	 */
	interface HprofAllocListener {
		
	    boolean allocSite( int flags, long stackTraceSerialNumber,
	    				long classNameId, long liveBytes, 
	    				long liveInstances, long bytesAllocated, 
	    				long instancesAllocated );
		
	} // end of interface HprofAllocListener
	
    /** Notification of an ID-to-string association.
     */
    boolean string( long id, String value );
    
    /** Notification that a class has been loaded.
     */
    boolean loadClass( long serialno, long classId, long stacktraceSerialno,
                                        long classNameId );
    
    /** Notification that a class has been unloaded.
     */
    boolean unloadClass( long serialno );
    
    /** Notification that a stack frame has been seen.
     */
    boolean stackFrame( long stackFrameId, long methodNameId, 
                                        long methodSigId,
                                        long fileNameId, long classSerialno, 
                                        long lineno );
    
    /** Notification that a stack trace has been seen.
     */
    boolean stackTrace( long serialno, long threadSerialno, long nframes,
                        		    IDEnumeration iter ) 
                                        throws IOException;
    
    /** Notification that a allocation sites have been seen.
     */
    boolean allocSites( int flags, float cutoffRatio, long totalLiveBytes,
                                        long totalLiveInstances, 
                                        long totalBytesAllocated, 
                                        long totalInstancesAllocated, 
                                        long numberOfSites,
                                        HprofAllocParser values )
                                        throws IOException;
    
    /** Notification that a heap summary has been seen.
     */
    boolean heapSummary( long totalLiveBytes, long totalLiveInstances, 
                                        long totalBytesAllocated, 
                                        long totalInstancesAllocated );
    
    /** Notification that a start thread record has been seen.
     */
    boolean startThread( long threadSerialNumber, long threadId,
                         		    long stackTraceSerialNumber, 
                         		    long threadNameId, long threadGroupNameId, 
                         		    long threadParentGroupNameId );
    
    /** Notification that a end thread record has been seen.
     */
    boolean endThread( long serialno );
    
    /** Notification that a heap records have been seen.
     */
    boolean heapDump( HprofHeapParser parser ) throws IOException;

    /** Notification that a heap dump segment records have been seen.
     */
    boolean heapDumpSegment( HprofHeapParser parser ) throws IOException;

    /**
     * Marks the end of the heap dump. It takes no parser, because the records arrive through
     * heapDump or heapDumpSegment.
     */
    boolean heapDumpEnd( );

    /** Notification that CPU sample records have been seen.
     */
    boolean cpuSamples( long totalSamples, long numOfTraces, 
                                        HprofCpuParser parser )
                                        throws IOException;

    /** Notification that a control record have been seen.
     */
    boolean controlSettings( long bitMask, int stackTraceDepth );

} // end of interface HprofDumpListener
