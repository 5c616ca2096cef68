/*
 * Writes leveled lines to a daily file through one eagerly built instance. Each public level
 * method funnels into the synchronized write, which filters by level, opens or rolls the file, and
 * appends one timestamped line. The setters change the shared settings under the same lock. A
 * changed path, close() or restart() drops the writer, so the next write reopens it.
 */
package ru.galtatra.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import ru.galtatra.util.Utils;

/**
 * File logger: one file a day, "dcservice-yyyy-MM-dd.log", in the log path (the default log
 * folder while the path is empty). It works before it is configured, and the file is opened
 * again on the next line after close() or restart().
 */
public class Log {

    /**
     * From quiet to verbose; a line is written when its level is at most the set level.
     */
    public enum LogLevel {
        /**
         * NONE is never loggable as a line level. As the set level it stops every line, since each
         * other level's ordinal is above 0.
         */
        NONE,
        ERROR,
        WARNING,
        INFO,
        ADVANCED,
        DEBUG
    }

    private static final String PREFIX = "dcservice-";
    private static final Log instance = new Log();

    /**
     * The default is ADVANCED: with it, INFO (3) passes and DEBUG (5) is dropped.
     */
    private LogLevel level = LogLevel.ADVANCED;
    private String logPath = "";
    private int clearTime = 30;
    private Writer writer;
    /**
     * This is the date of the open file, compared on each write to roll over when the current date
     * differs.
     */
    private String day;

    private Log() {
    }

    public static Log getInstance() {
        return instance;
    }

    /**
     * Closes the file, so the next line opens it again with the current settings.
     */
    public static void restart() {
        instance.close();
    }

    public boolean isLoggable(LogLevel logLevel) {
        return logLevel != LogLevel.NONE && logLevel.ordinal() <= level.ordinal();
    }

    public synchronized void setLogLevel(LogLevel logLevel) {
        if (logLevel != null) {
            level = logLevel;
        }
    }

    public synchronized void setLogPath(String path) {
        // Null counts as empty, which means the default folder. An equal path keeps the open file,
        // while a new path closes it so the next line opens under the new folder.
        String newPath = path == null ? "" : path;
        if (!newPath.equals(logPath)) {
            close();
            logPath = newPath;
        }
    }

    public synchronized void setLogClearTime(Integer days) {
        if (days != null && days > 0) {
            clearTime = days;
        }
    }

    public synchronized int getLogClearTime() {
        return clearTime;
    }

    public synchronized File getLogFolder() {
        return new File(Utils.isNullOrEmpty(logPath) ? Utils.getLogFolder() : logPath);
    }

    /**
     * @return true when the name is one of this logger's files
     */
    public static boolean isLogFile(File file) {
        return file.getName().startsWith(PREFIX) && file.getName().endsWith(".log");
    }

    public void e(String message) {
        write(LogLevel.ERROR, message);
    }

    public void e(String message, Throwable throwable) {
        StringWriter trace = new StringWriter();
        // The throwable must not be null; its stack trace follows the message on a new line.
        throwable.printStackTrace(new PrintWriter(trace));
        write(LogLevel.ERROR, message + System.lineSeparator() + trace);
    }

    public void w(String message) {
        write(LogLevel.WARNING, message);
    }

    public void i(String message) {
        write(LogLevel.INFO, message);
    }

    public void v(String message) {
        write(LogLevel.ADVANCED, message);
    }

    public void d(String message) {
        write(LogLevel.DEBUG, message);
    }

    public void d(String message, byte[] data) {
        // The level is checked before the hex string is built, so nothing is converted when DEBUG
        // is off; null data writes nothing.
        if (isLoggable(LogLevel.DEBUG) && data != null) {
            write(LogLevel.DEBUG, message + " " + Utils.byteToHexString(data));
        }
    }

    public void d(String message, byte[] data, int length) {
        if (isLoggable(LogLevel.DEBUG) && data != null) {
            // Clamps length into 0..data.length: a length of 10 on 4 bytes gives 4, and -1 gives 0
            // and an empty hex part.
            int count = Math.max(0, Math.min(length, data.length));
            write(LogLevel.DEBUG, message + " " + Utils.byteToHexString(Arrays.copyOf(data, count)));
        }
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                System.err.println("Log close: " + e.getMessage());
            }
            // The writer is cleared even when close fails, so the next line opens a fresh one.
            writer = null;
        }
    }

    private synchronized void write(LogLevel logLevel, String message) {
        if (!isLoggable(logLevel)) {
            return;
        }
        Date now = new Date();
        // The day and the time come from one Date, so a line written at midnight lands in the file
        // of the day its timestamp shows.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " " + logLevel + " ["
                + Thread.currentThread().getName() + "] " + message + System.lineSeparator();
        try {
            if (writer == null || !today.equals(day)) {
                close();
                File folder = getLogFolder();
                folder.mkdirs();
                // The file is opened in append mode, so reopening continues the day's file. If
                // opening fails, the writer stays null and day is unchanged, so the next line
                // tries again.
                writer = new OutputStreamWriter(new FileOutputStream(new File(folder, PREFIX + today + ".log"), true),
                        StandardCharsets.UTF_8);
                day = today;
            }
            writer.write(line);
            writer.flush();
        } catch (IOException e) {
            // On failure the line goes to standard error and is not retried.
            System.err.print(line);
        }
    }
}
