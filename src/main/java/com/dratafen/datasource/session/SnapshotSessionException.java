package com.dratafen.datasource.session;

import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.sections.SectionException;

import java.text.MessageFormat;

/**
 * Indicate an error in a snapshot session. Snapshot errors are usually unrecoverable, and will permanently damage the
 * session that was used.
 */
public class SnapshotSessionException extends Exception
{
    /**Problems opening a snapshot.*/
    public static final int CONTAINER_OPEN = 1;
    /**Problems saving data to a snapshot.*/
    public static final int CONTAINER_SAVE = 2;
    /**Problems closing a snapshot (writing everything to disk, releasing resources).*/
    public static final int CONTAINER_CLOSE = 3;
    /**Problems checking a snapshot for consistency (a developer issue)*/
    public static final int SANITY_CHECK = 4;

    /**Problems on reading console data, if present*/
    public static final int READ_CONSOLE_DATA = 5;
    /**Problems on writing console data to a snapshot*/
    public static final int WRITE_CONSOLE_DATA = 6;

    /**
     * The message is formatted right away with MessageFormat, while the raw pattern and arguments
     * are kept for getPattern and getArguments. For example, "Unable to open snapshot - {0}" with
     * {"x"} gives "Unable to open snapshot - x". Single quotes in a pattern are MessageFormat
     * quote characters.
     */
    protected SnapshotSessionException(final int type, final String pattern, final Object[] arguments)
    {
        this(type, pattern, arguments, null);
    }

    protected SnapshotSessionException(final int type, final String pattern, final Object[] arguments, final Throwable rootCause)
    {
        super(MessageFormat.format(pattern, arguments), rootCause);
        mType = type;
        mPattern = pattern;
        mArguments = arguments;

        // Only a ContainerException cause fills the deepest-known fields. For any other cause,
        // including SectionException, they stay null and the getters fall back to this exception's
        // own values.
        if (rootCause != null)
        {
            if (rootCause instanceof SectionException)
            {
                SectionException s = (SectionException)rootCause;
            }
            else if (rootCause instanceof ContainerException)
            {
                ContainerException c = (ContainerException)rootCause;
                mCEMessage = c.getMessage();
                mCEPattern = c.getPattern();
                mCEArgs = c.getArguments();
            }
        }
    }

    public String getPattern()
    {
        return mPattern;
    }

    public Object[] getArguments()
    {
        return mArguments;
    }

    /**
     * The type is stored as passed and is not checked against the constants above.
     */
    protected int getType()
    {
        return mType;
    }

    /**
     * Returns the ContainerException cause's message when there is one, otherwise this exception's
     * own message.
     */
    public String getDeepestKnownMessage()
    {
        return mCEMessage == null ? getMessage() : mCEMessage;
    }

    public String getDeepestKnownPattern()
    {
        return mCEPattern == null ? getPattern() : mCEPattern;
    }

    public Object[] getDeepestKnownArguments()
    {
        return mCEArgs == null ? getArguments() : mCEArgs;
    }

    private int mType;
    private String mPattern;
    private Object[] mArguments;

    private String mCEMessage;
    private String mCEPattern;
    private Object[] mCEArgs;
}
