package com.dratafen.datasource.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * {@link InvocationHandler} that logs
 * all calls into a class before passing them through
 * to the actual implementation.  It does this by creating
 * a {@code Proxy} instance that is returned through
 * {@link #proxy()} method and that exposes the methods
 * of the given interface.
 */
public class LogPassThrough implements InvocationHandler
{

    /**
     * Constructs a new instance.
     * @param logName Name of a file to which to write the call
     *      entries.  If the file does not exist it is created,
     *      otherwise it is appended to.  The name "null" means
     *      called methods are written to {@link System#out}.
     * @param impl Instance of a class that implements
     *      the interface {@code iface}.
     * @param iface Interface to wrap.
     * @throws RuntimeException if {@code logName} cannot be
     *      used.
     */
    public LogPassThrough(String logName, Object impl, Class iface)
    {
        try {
            // A null logName throws inside the try and is wrapped like any other failure.
            if (logName.equals("null")) {
                mPS = System.out;
            } else {
                // Opened in append mode and buffered; output appears only when invoke flushes.
                mPS = new PrintStream(
                        new BufferedOutputStream(
                                new FileOutputStream(logName, true)));
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to build log file: " + logName, e);
        }
        mImpl = impl;
        mInterface = iface;
        // The proxy exposes only iface, so calls made directly on impl are not logged.
        mWrapped = Proxy.newProxyInstance(
                mImpl.getClass().getClassLoader(),
                new Class[] { mInterface }, this);
    }

    /**
     * Returns the wrapped instance represented by the
     * interface given in the constructor.
     * @return The proxy instance.
     */
    public Object proxy() {
        return mWrapped;
    }

    /**
     * Synchronized so call numbers and log lines from concurrent calls do not interleave. The
     * target call also runs under the lock, so calls through the proxy are serialized.
     */
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        StringBuffer buffer = new StringBuffer(LINE_SEPARATOR);
        buffer.append("[");
        // One number is shared by the entry, exception and return lines, so they can be paired in
        // the log.
        buffer.append(++mCallCount);
        buffer.append("]: ");
        buffer.append(mImpl);
        buffer.append(".");
        buffer.append(method.getName());
        buffer.append("(");
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                buffer.append(args[i]);
                if (i != (args.length - 1)) {
                    buffer.append(", ");
                }
            }
        }
        buffer.append(")");
        buffer.append(LINE_SEPARATOR);
        // getBytes uses the platform default charset.
        mPS.write(buffer.toString().getBytes());
        Object obj = null;
        try {
            obj = method.invoke(mImpl, args);
        } catch (Throwable t) {
            // Something threw an exception, feedback said so.
            if (t instanceof InvocationTargetException) t = t.getCause();
            mPS.write(LINE_SEPARATOR.getBytes());
            mPS.write((LINE_SEPARATOR + "[" + mCallCount + "]: Exception: " + t).getBytes());
            t.printStackTrace(mPS);
            mPS.flush();
            throw t;
        }
        // The buffer is reused for the return line.
        buffer.delete(0, buffer.length());
        buffer.append(LINE_SEPARATOR);
        buffer.append("[");
        buffer.append(mCallCount);
        buffer.append("]: returning ");
        buffer.append(obj);
        buffer.append(LINE_SEPARATOR);
        mPS.write(buffer.toString().getBytes());
        // Flushed after every call, because the stream is never closed.
        mPS.flush();
        return obj;
    }

    private PrintStream mPS;
    private long mCallCount;
    private final Object mImpl;
    private final Class mInterface;
    private final Object mWrapped;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
