package com.dratafen.datasource.container;

import java.text.MessageFormat;

/**
 * Encapsulates exceptions within the container package. Mostly
 * corrupted file detection exceptions but will also wrap IOExceptions impacting
 * container management capabilities.
 */
public class ContainerException extends Exception
{
	public static final int INTERNAL_ERROR = 0;
	public static final int COMPRESSION_FAILURE = 5;
	// container file access problems
	public static final int FILE_NOT_FOUND = 10;
	public static final int FILE_CANNOT_BE_READ = 12;
	public static final int FILE_READ_ONLY = 13;
	public static final int UNSUPPORTED_CONTAINER = 14;
	public static final int CONTAINER_NOT_FOUND = 15;
	// other container problems
	public static final int DUPLICATE_SECTIONS = 20;
	public static final int SECTION_HEADER_SIZE = 25; 
	public static final int HEADER_CHECKSUM_FAILED = 30;
	// footer problems
	public static final int FOOTER_CHECKSUM_FAILED = 35;
	public static final int FOOTER_SECTION_HEADER_OFFSET = 40;
	// these will help identify the section when it is proven corrupted
	public static final int SECTION_CHECKSUM_FAILED = 45;
	public static final int MAX_SECTION_SIZE = 50;
	public static final int BAD_SECTION_BOUNDS = 55;
	public static final int BAD_FOOTER_MAGIC = 60;
	public static final int BAD_HEADER_MAGIC = 65;
	public static final int WRITE_FAILURE = 70;
	public static final int CLOSE_ERROR = 75;
	
	private final int  mType;
	private final String mPattern;
	private final Object[] mArguments;

	public ContainerException(Throwable cause)
	{
		this(INTERNAL_ERROR, "{0}", new Object[] { (cause.getMessage() == null) ? cause.toString() : cause.getMessage() }, cause);
	}

	public ContainerException(int type, String pattern, Object[] arguments,
			Throwable cause)
	{
		super(MessageFormat.format(pattern, arguments), cause);
		mType = type;
		mPattern = pattern;
		mArguments = arguments;
	}

	public ContainerException(int type, String pattern, Object[] arguments)
	{
		this(type, pattern, arguments, null);
	}

	public String getPattern()
	{
		return (mPattern);
	}

	public Object[] getArguments()
	{
		return (mArguments);
	}

	public int getType()
	{
		return (mType);
	}
}
