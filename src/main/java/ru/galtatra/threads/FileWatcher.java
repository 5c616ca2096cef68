package ru.galtatra.threads;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.logging.Log;

/**
 * Watches the config file and restarts the service when it changes. Changes that come together
 * (an editor writes a file in several steps) give one restart.
 */
public class FileWatcher extends Thread {

    private static final Log logger = Log.getInstance();
    private static final long SETTLE_MS = 500;
    private final File file;
    private volatile boolean stopped;

    public FileWatcher(File file) {
        this.file = file.getAbsoluteFile();
        setName("config-watcher");
        setDaemon(true);
    }

    @Override
    public void run() {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            file.getParentFile().toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            while (!stopped) {
                WatchKey key = watchService.poll(1, TimeUnit.SECONDS);
                if (key == null) {
                    continue;
                }
                boolean changed = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    changed |= file.getName().equals(String.valueOf(event.context()));
                }
                key.reset();
                if (changed && !stopped) {
                    Thread.sleep(SETTLE_MS);
                    WatchKey more = watchService.poll();
                    if (more != null) {
                        more.pollEvents();
                        more.reset();
                    }
                    logger.i("Config file changed: " + file);
                    // restart stops this watcher and starts a new one
                    ServiceMain.restart(null);
                }
            }
        } catch (IOException e) {
            logger.e("Config watcher", e);
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Ends the watch within a second; safe to call from the watcher itself.
     */
    public void stopThread() {
        stopped = true;
    }
}
