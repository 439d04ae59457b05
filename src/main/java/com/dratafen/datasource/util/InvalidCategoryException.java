package com.dratafen.datasource.util;

/**
 * An exception related to parsing of category
 * configuration files.
 */
public class InvalidCategoryException extends CategoryException
{
    InvalidCategoryException(String msg, Category source)
    {
        super(msg, source);
    }

    /**
     * Constructs an exception with {@code msg}.
     * @param msg The exception message.
     */
    public InvalidCategoryException(String msg)
    {
        // A null source is used for errors that are not tied to a particular category.
        this(msg, null);
    }

    static InvalidCategoryException create(Category source, String key, Object... args)
    {
        // The message text is looked up by key from the resources, with args formatted into it.
        String msg = Resources.instance().getMessage(key, args);
        return new InvalidCategoryException(msg, source);
    }
}
