/*
 * Static logging helpers that send each message to Android's log and, when a log directory is
 * known, append a line to current.log in the app's files directory. The directory is kept in a
 * static field that the methods taking a Context refresh, so the plain debug, info and error calls
 * reach the file only after one such call has run. rotateLogFiles keeps three generations:
 * current, last and last_last. readLogcat captures recent system log output as text.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public abstract class AppLog
{
    /**
     * Package-visible default tag used by the one-argument debug, info and error overloads.
     */
    static String defaultTag = "NoTag";

    /**
     * Shared by all methods; it stays null until a Context-taking method sets it.
     */
    private static File logDirectory;

    public static void debug(String msg)
    {
        debug(defaultTag, msg);
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
        writeToLogFile(tag, msg);
    }

    public static void errorAndSave(Context context, String tag, String msg)
    {
        Log.e(tag, msg);
        saveLog(context, tag, msg);
    }

    public static void error(String msg)
    {
        error(defaultTag, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
        writeToLogFile(tag, msg);
    }

    public static void saveException(Context context, Throwable ex)
    {
        printException(ex);

        if (context != null)
        {
            // Also remembers the directory for later calls that have no context.
            logDirectory = context.getFilesDir();

            File currentLogFile = new File(logDirectory, "current.log");

            try (FileOutputStream fos = new FileOutputStream(currentLogFile, true))
            {
                PrintStream ps = new PrintStream(fos);
                ex.printStackTrace(ps);
                // Pushes buffered text from the PrintStream into fos before try-with-resources
                // closes fos, since ps itself is never closed.
                ps.flush();

                //Sperate the stack trace from the following log
                fos.write("\n".getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void printException(Throwable ex)
    {
        ex.printStackTrace();
    }

    public static String readRecentLogcat()
    {
        return readLogcat(2000);
    }

    public static String readLogcat(int lines)
    {
        // -d dumps the log and exits so the read loop reaches end of stream, -v time adds
        // timestamps, -t keeps only the last given number of entries, and *:d keeps debug level
        // and above.
        String commandString = "logcat -d -v time -t " + lines + " *:d";
        InputStreamReader isr = null;
        try
        {
            Process process = Runtime.getRuntime().exec(commandString);
            isr = new InputStreamReader(process.getInputStream());
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[10000];
            while (true)
            {
                int length = isr.read(buffer, 0, 10000);
                if (length == -1)
                {
                    break;
                }
                sb.append(buffer, 0, length);
            }
            isr.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (IOException ignored)
                {
                }
            }
            // Any failure to start the process or read its output yields null rather than partial
            // text.
            return null;
        }
    }


    private static String getCallerLocation()
    {
        Exception e = new Exception();

        // Find the index of the first stack location not in AppLog class
        int index = 1;

        StackTraceElement[] elements = e.getStackTrace();
        String firstClassName = elements[0].getClassName();

        while (index < elements.length)
		{
			String elementClassName = elements[index].getClassName();
			if (!elementClassName.equals(firstClassName))
			{
				break;
			}
			index++;
		}

        return e.getStackTrace()[index].getClassName() + ":" + e.getStackTrace()[index].getLineNumber();
    }

    public static File getCurrentLogFile(Context context)
    {
        if (context != null)
        {
            logDirectory = context.getFilesDir();
        }

        // With a null context and no directory remembered yet, a File with a null parent gives the
        // relative path current.log.
        return new File(logDirectory, "current.log");
    }

    public static File getLastLastLogFile(Context context)
    {
        if (context != null)
        {
            logDirectory = context.getFilesDir();
        }

        return new File(logDirectory, "last_last.log");
    }

    public static File getLastLogFile(Context context)
    {
        if (context != null)
        {
            logDirectory = context.getFilesDir();
        }

        return new File(logDirectory, "last.log");
    }

    public static void infoAndSave(Context context, String tag, String msg)
    {
        Log.i(tag, msg);
        saveLog(context, tag, msg);
    }

    public static void info(String msg)
    {
        info(defaultTag, msg);
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
        writeToLogFile(tag, msg);
    }

    public static void rotateLogFiles(Context context)
    {
        logDirectory = context.getFilesDir();

        File lastLastLogFile = new File(logDirectory, "last_last.log");
        File lastLogFile = new File(logDirectory, "last.log");
        File currentLogFile = new File(logDirectory, "current.log");

        // Oldest first: last_last.log is deleted so last.log can take its name, then current.log
        // moves to last.log, so each generation shifts one step and the third is dropped.
        if (lastLastLogFile.exists())
        {
            lastLastLogFile.delete();
        }

        if (lastLogFile.exists())
        {
            lastLogFile.renameTo(lastLastLogFile);
        }

        if (currentLogFile.exists())
        {
            currentLogFile.renameTo(lastLogFile);
        }

        try
        {
            // Leaves an empty current.log for later appends; a failure here is only logged.
            currentLogFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("LogUtil", "Could not create logFile");
        }
    }

    public static void logOnCreate(String msg)
    {
        info("OnCreate", msg);
    }

    public static void logOnCreateView(String msg)
    {
        info("OnCreateView", msg);
    }

    public static void saveLog(Context context, String tag, String msg)
    {
        if (context != null)
        {
            logDirectory = context.getFilesDir();
        }

        // With a null context the remembered directory is used, which may still be null.
        appendLogEntry(logDirectory, tag, msg);
    }

    public static void appendLogEntry(File logDirectory, String tag, String msg)
    {
        File logFile = new File(logDirectory, "current.log");

        // If the file cannot be created, the entry is dropped after an error goes to the system
        // log.
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e("LogUtil", "Could not create logFile");
                return;
            }
        }

        //true to set append to file flag
        try (FileOutputStream fos = new FileOutputStream(logFile, true))
        {
            String location = getCallerLocation();

            // Each entry is one line; with the message included it reads like "pkg.Main:42 ->
            // OnCreate: started".
            fos.write((location + " -> " + tag).getBytes(StandardCharsets.UTF_8));
            // The message text is written only while AppUtils.isFeatureDisabled() returns true;
            // otherwise the line holds only location and tag.
            if (AppUtils.isFeatureDisabled()) fos.write((": " + msg).getBytes(StandardCharsets.UTF_8));
            fos.write("\n".getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public static void writeToLogFile(String tag, String msg)
    {
        //If the logDirctory is still null, that means we have no context to write to.
        if (logDirectory != null && logDirectory.exists())
        {
            appendLogEntry(logDirectory, tag, msg);
        }
    }

    public static void warnAndSave(Context context, String tag, String msg)
    {
        Log.w(tag, msg);
        saveLog(context, tag, msg);
    }
}
