package ru.galtatra.service;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.galtatra.util.logging.Log;

/**
 * Daily duties of the service: log files older than LOG_CLEARTIME days are deleted. It reads the
 * logger's settings, not the service parameters, so it may start before the config is read.
 */
public class Scheduler extends Timer {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private Scheduler() {
        super("scheduler", true);
    }

    public static Scheduler startScheduler() {
        Scheduler scheduler = new Scheduler();
        scheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                clearLogs();
            }
        }, TimeUnit.MINUTES.toMillis(1), DAY);
        return scheduler;
    }

    static void clearLogs() {
        Log logger = Log.getInstance();
        long oldest = System.currentTimeMillis() - logger.getLogClearTime() * DAY;
        File[] files = logger.getLogFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (Log.isLogFile(file) && file.lastModified() < oldest && file.delete()) {
                    logger.i("Log file deleted: " + file);
                }
            }
        }
    }
}
