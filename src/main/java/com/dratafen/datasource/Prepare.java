/*
 * Command-line tool that prepares each snapshot file named in the arguments. For each file it
 * opens a session and runs that session's section-generation task on a worker thread. Meanwhile
 * the main thread polls the task's percentage and prints a dot meter, then closes the session and
 * reports ok or the error text. The process exit status is the number of files that failed. All
 * user-visible text comes from a resource bundle formatted with MessageFormat, so the bundle field
 * must be initialized before the meter-string fields that read it.
 */
package com.dratafen.datasource;

import com.dratafen.datasource.session.md.MDSnapshotSession;
import com.dratafen.datasource.session.md.MDSnapshotSessionFactory;
import com.dratafen.datasource.util.Task;
import com.dratafen.util.Version;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Utility for preparing snapshot files for later viewing.
 * This program pre-generates the sections in the snapshot files named
 * on the command line without having to launch the snapshot viewer.
 */
public class Prepare
{
    private static final String[] HELP_OPTIONS =
    {
        "-jp_help", "-help", "--help", "-?", "/?", "/help"
    };

    public static void main(String[] args)
    {
        banner();

        // With no arguments or a leading help option, nothing is processed and the exit status is
        // 1.
        if (args.length == 0 || isHelpArg(args[0]))
        {
            usage();
            System.exit(1);
        }

        // Failures are counted rather than aborting, so later files are still attempted; zero
        // failures gives exit status 0.
        int failed = 0;
        for (int i=0; i<args.length; i++)
        {
            if (i == 0 && isHelpArg(args[i]))
            {
                usage();
                System.exit(1);
            }

            output(System.out, "snapshot", new Object[] { args[i] });
            String err = prepare(args[i]);
            if (err == null)
                output(System.out, "ok");
            else
            {
                output(System.out, "failed", new Object[] { err });
                failed++;
            }
        }
        if (failed > 0)
            output(System.err, "failures", new Object[] { new Integer(failed) });
        System.exit(failed);
    }

    /**
     * Returns null on success, otherwise a non-null message; a close error replaces any earlier
     * error message.
     */
    private static String prepare(String filename)
    {
        String err = null;
        MDSnapshotSession session = null;

        // The progress meter is fixed at one dot per two percent.
        System.out.print(METER_START);
        int pct = 0;
        try
        {
            session = MDSnapshotSessionFactory.createMDSnapshotSession(filename, null);

            final Task task = session.newGenerateSectionsTask();
            // A one-element array lets the anonymous worker hand its exception back, since
            // captured locals must be final.
            final Throwable[] failure = new Throwable[1];
            Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            task.process();
                        }
                        catch (Throwable e)
                        {
                            failure[0] = e;
                        }
                    }
                });
            t.start();

            // Stops when the task reports completion or the worker thread has died, for example
            // after throwing, so a crashed task cannot spin this loop forever.
            while (!task.complete() && t.isAlive())
            {
                Thread.currentThread().sleep(200);  // 1/5 second intervals
                int curr = task.getPercentageComplete();
                if (curr != pct)
                {
                    progress(pct, curr);
                    pct = curr;
                }
            }
            // Joining before reading failure[0] guarantees the worker's write is visible here.
            t.join();
            if (failure[0] != null)
                throw new Exception(failure[0].getMessage(), failure[0]);

        }
        catch (Exception e)
        {
            err = e.getMessage();
            if (err == null)
                err = message("unknown_session_err");
        }

        // Close runs even when generation failed, as long as a session was created.
        if (session != null)
        {
            try
            {
                session.close();
            }
            catch (Exception e)
            {
                err = e.getMessage();
                if (err == null)
                    err = message("unknown_close_err");
            }
        }

        // Completes the meter to 100 percent even on failure, so every line ends with the same
        // number of dots.
        progress(pct, 100);
        System.out.println(METER_END);
        return err;
    }

    private static void progress(int prev, int curr)
    {
        // Each dot is two percent; e.g. prev 18, curr 25 gives dots 9 to 11, and dot 10 prints as
        // the divider, marking every twenty percent after the first.
        int dots = prev / 2;
        int target = curr/2;
        while (dots < target)
        {
            System.out.print((dots > 0) && (dots % 10 == 0) ? METER_DIV : METER_DOT);
            dots++;
        }
    }

    private static void banner()
    {
        Object[] parms = new Object[] { Version.FULL, Version.YEAR };
        output(System.out, "banner", parms);
    }

    private static void usage()
    {
        output(System.err, "usage");
    }

    private static boolean isHelpArg(String arg)
    {
        for (int i=0; i<HELP_OPTIONS.length; i++)
            if (arg.equalsIgnoreCase(HELP_OPTIONS[i]))
                return true;
        return false;
    }

    //
    // BEGIN MESSAGES
    //

    private static final ResourceBundle msgResource = ResourceBundle.getBundle
        ("com.dratafen.datasource.PrepareMessages");

    private static final String METER_START = message("meter_start");
    private static final String METER_DOT   = message("meter_dot");
    private static final String METER_DIV   = message("meter_div");
    private static final String METER_END   = message("meter_end");

    private static String message(String key)
    {
        return msgResource.getString(key);
    }

    private static void output(PrintStream out, String message)
    {
        // The null literal resolves to the more specific Object[] overload, not the single-Object
        // one, so the format receives a null array.
        output(out, message, null);
    }

    private static void output(PrintStream out, String message, Object parm)
    {
        // Wraps a single argument so it fills placeholder {0}.
        Object[] parms = new Object[] { parm };
        output(out, message, parms);
    }

    private static void output(PrintStream out, String message, Object[] parms)
    {
        MessageFormat format = new MessageFormat(msgResource.getString(message));
        out.print(format.format(parms, new StringBuffer(), null));
    }


    //
    // END MESSAGES
    //
}
