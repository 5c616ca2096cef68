/*
 * Watches for serial devices being plugged in and unplugged on Linux and reports them as COM
 * connections through the base monitor's notify methods. start() launches one daemon thread that
 * picks a strategy: libudev netlink events when the native library loads, otherwise a java.nio
 * watch on /dev combined with a periodic directory scan. The chosen strategy's start() blocks that
 * thread for the whole monitoring session, looping while the shared isRunning flag is set. stop()
 * clears the flag, ends the thread, and then cleanup() releases the active strategy's handles,
 * sockets or executors.
 */
package ru.galtatra.communication;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.galtatra.parameters.DeviceParameters;

class LinuxDeviceMonitor extends BaseDeviceMonitor {
    private static final String LOG_TAG = LinuxDeviceMonitor.class.getSimpleName();

    /**
     * Both strategies are built up front, but at most one is started per monitoring thread and
     * recorded in activeStrategy.
     */
    private final UdevMonitoringStrategy udevStrategy = new UdevMonitoringStrategy();
    private final InotifyMonitoringStrategy inotifyStrategy = new InotifyMonitoringStrategy();
    /**
     * Set on the monitor thread just before the chosen strategy starts, and cleared by cleanup()
     * so a second cleanup does nothing.
     */
    private DeviceMonitoringStrategy activeStrategy;

    /**
     * Стратегия мониторинга устройств
     */
    private interface DeviceMonitoringStrategy {
        /**
         * Probe called before start(); a false result makes runLinuxMonitoring try the next
         * strategy.
         */
        boolean isAvailable();
        /**
         * Runs on the monitor thread and returns only when its loop ends or setup fails; on
         * failure it releases its own resources.
         */
        void start();
        /**
         * Releases the strategy's resources and may be called twice, once by a failed start() and
         * again by the outer cleanup().
         */
        void stop();
    }

    /**
     * Стратегия мониторинга через udev
     */
    private class UdevMonitoringStrategy implements DeviceMonitoringStrategy {
        /**
         * These three handles are created by initializeUdev on the monitor thread and released by
         * cleanupUdevResources, which resets the monitor and context handles to null.
         */
        private LinuxUdev udevLib;
        private LinuxUdev.udev udevContext;
        private LinuxUdev.udev_monitor udevMonitor;

        @Override
        public boolean isAvailable() {
            // Only a failure to load the native library counts as unavailable; after a first
            // failure later accesses throw NoClassDefFoundError. Whether a monitor
            // can actually be created is found out later, in start().
            try {
                // Обращение к LinuxUdev.INSTANCE загружает нативную библиотеку
                LinuxUdev.INSTANCE.toString();
                return true;
            } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                logger.e(LOG_TAG + " Udev library not available: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void start() {
            try {
                initializeUdev();
                detectExistingDevices();
                runUdevMonitoringLoop();
            } catch (Exception e) {
                logger.e(LOG_TAG + " Failed to start udev monitoring", e);
                stop();
            }
        }

        @Override
        public void stop() {
            cleanupUdevResources();
        }

        /**
         * Each step is checked; the first failure releases whatever was already created and
         * rethrows, so start() logs it and calls stop(), which then finds nothing left to release.
         */
        private void initializeUdev() {
            try {
                udevLib = LinuxUdev.INSTANCE;
                udevContext = udevLib.udev_new();
                if (udevContext == null || udevContext.getPointer() == null) {
                    throw new RuntimeException("Failed to create udev context");
                }

                udevMonitor = udevLib.udev_monitor_new_from_netlink(udevContext, "udev");
                if (udevMonitor == null || udevMonitor.getPointer() == null) {
                    throw new RuntimeException("Failed to create udev monitor");
                }

                // A null devtype matches every device type in the tty subsystem; libudev reports
                // errors as negative return values, so only values below zero abort here.
                int filterResult = udevLib.udev_monitor_filter_add_match_subsystem_devtype(
                        udevMonitor, "tty", null
                );
                if (filterResult < 0) {
                    throw new RuntimeException("Failed to add udev filter, error: " + filterResult);
                }

                int enableResult = udevLib.udev_monitor_enable_receiving(udevMonitor);
                if (enableResult < 0) {
                    throw new RuntimeException("Failed to enable udev monitor, error: " + enableResult);
                }

                logger.i(LOG_TAG + " Udev monitoring initialized successfully");

            } catch (Exception e) {
                cleanupUdevResources();
                throw e;
            }
        }

        /**
         * Failures here are only logged and never thrown, so live monitoring still starts even if
         * the initial enumeration breaks.
         */
        private void detectExistingDevices() {
            LinuxUdev.udev_enumerate enumerate = null;
            try {
                enumerate = udevLib.udev_enumerate_new(udevContext);
                if (enumerate == null || enumerate.getPointer() == null) {
                    logger.e(LOG_TAG + " Failed to create udev enumerate");
                    return;
                }

                udevLib.udev_enumerate_add_match_subsystem(enumerate, "tty");
                udevLib.udev_enumerate_scan_devices(enumerate);

                LinuxUdev.udev_list_entry devices = udevLib.udev_enumerate_get_list_entry(enumerate);
                // The list is walked until the next entry is a null wrapper or wraps a null
                // pointer; each entry's name is a sysfs path, not a /dev path.
                for (LinuxUdev.udev_list_entry entry = devices;
                     entry != null && entry.getPointer() != null;
                     entry = udevLib.udev_list_entry_get_next(entry)) {

                    String syspath = udevLib.udev_list_entry_get_name(entry);
                    if (syspath != null && !syspath.isEmpty()) {
                        processDevice(syspath, true);
                    }
                }
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error detecting existing devices", e);
            } finally {
                if (enumerate != null) {
                    udevLib.udev_enumerate_unref(enumerate);
                }
            }
        }

        /**
         * A tty device without a device node, or whose node fails the serial check, is skipped;
         * the device handle is released in finally even if notification throws.
         */
        private void processDevice(String syspath, boolean isExisting) {
            LinuxUdev.udev_device device = null;
            try {
                device = udevLib.udev_device_new_from_syspath(udevContext, syspath);
                if (device != null && device.getPointer() != null) {
                    String devnode = udevLib.udev_device_get_devnode(device);
                    if (devnode != null && !devnode.isEmpty() && isSerialDevice(devnode)) {
                        if (isExisting) {
                            logger.i(LOG_TAG + " Existing device detected: " + devnode);
                        }
                        notifyDeviceConnected(DeviceParameters.Connection.COM, devnode);
                    }
                }
            } finally {
                if (device != null) {
                    udevLib.udev_device_unref(device);
                }
            }
        }

        /**
         * A null result from the receive call is treated as no pending event, and the thread
         * sleeps POLL_TIMEOUT_MS before asking again. Any exception ends the loop, and it is
         * logged only while isRunning is still set, so errors raised during shutdown stay silent.
         */
        private void runUdevMonitoringLoop() {
            try {
                while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                    LinuxUdev.udev_device device = udevLib.udev_monitor_receive_device(udevMonitor);

                    if (device != null && device.getPointer() != null) {
                        try {
                            processUdevEvent(device);
                        } finally {
                            // Every received device is released after processing, even when
                            // processUdevEvent throws.
                            udevLib.udev_device_unref(device);
                        }
                    } else {
                        try {
                            Thread.sleep(POLL_TIMEOUT_MS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                if (isRunning.get()) {
                    logger.e(LOG_TAG + " Error in udev monitoring loop", e);
                }
            }
        }

        /**
         * Only add/bind and remove/unbind actions are acted on; other actions on a serial node,
         * such as change, are ignored.
         */
        private void processUdevEvent(LinuxUdev.udev_device device) {
            try {
                String action = udevLib.udev_device_get_action(device);
                String devicePath = udevLib.udev_device_get_devnode(device);
                String subsystem = udevLib.udev_device_get_subsystem(device);

                if (devicePath == null || devicePath.isEmpty() || !isSerialDevice(devicePath)) {
                    return;
                }

                // Добавляем задержку для стабилизации устройства
                if ("add".equals(action) || "bind".equals(action)) {
                    try {
                        // The sleep runs on the monitor thread, so later events wait behind it. If
                        // it is interrupted, the device is not reported and the restored interrupt
                        // flag makes the loop exit.
                        Thread.sleep(DEVICE_INIT_DELAY_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    logger.i(LOG_TAG + " Device connected: " + devicePath +
                            " (action: " + action + ", subsystem: " +
                            (subsystem != null ? subsystem : "unknown") + ")");
                    notifyDeviceConnected(DeviceParameters.Connection.COM, devicePath);

                } else if ("remove".equals(action) || "unbind".equals(action)) {
                    logger.i(LOG_TAG + " Device disconnected: " + devicePath);
                    notifyDeviceDisconnected(DeviceParameters.Connection.COM, devicePath);
                }

            } catch (Exception e) {
                logger.e(LOG_TAG + " Error processing udev event", e);
            }
        }

        /**
         * The monitor is released before the context it was created from; a null monitor or
         * context handle is skipped.
         */
        private void cleanupUdevResources() {
            try {
                if (udevMonitor != null) {
                    udevLib.udev_monitor_unref(udevMonitor);
                    udevMonitor = null;
                }
                if (udevContext != null) {
                    udevLib.udev_unref(udevContext);
                    udevContext = null;
                }
                logger.d(LOG_TAG + " Udev resources cleaned up");
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error cleaning up udev resources", e);
            }
        }
    }

    /**
     * Стратегия мониторинга через inotify
     */
    private class InotifyMonitoringStrategy implements DeviceMonitoringStrategy {
        private WatchService watchService;
        /**
         * Watched as a single directory, so event contexts are bare file names such as ttyUSB0 and
         * must be resolved against this path.
         */
        private final Path devPath = Paths.get("/dev");
        private ScheduledExecutorService scannerExecutor;

        @Override
        public boolean isAvailable() {
            try {
                // Opens and immediately closes a watch service, only to check that the default
                // file system supports one.
                FileSystems.getDefault().newWatchService().close();
                return true;
            } catch (IOException | UnsupportedOperationException e) {
                logger.d(LOG_TAG + " Inotify not available: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void start() {
            try {
                initializeInotify();
                runInotifyMonitoringLoop();
            } catch (Exception e) {
                logger.e(LOG_TAG + " Failed to start inotify monitoring", e);
                stop();
            }
        }

        @Override
        public void stop() {
            cleanupInotifyResources();
        }

        private void initializeInotify() throws IOException {
            // The service is created before the /dev check, so a missing /dev still leaves a
            // service for stop() to close.
            watchService = FileSystems.getDefault().newWatchService();

            if (!Files.exists(devPath)) {
                throw new IOException("/dev directory does not exist");
            }

            // Only creation and deletion are watched; a node that appears without being readable
            // yet is not re-examined on later attribute changes.
            devPath.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE);

            // A daemon thread, so a scanner left running does not keep the JVM alive.
            scannerExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Device-Scanner");
                t.setDaemon(true);
                return t;
            });

            // The first scan runs at once, then every SCAN_PERIOD_SEC seconds, concurrently with
            // the watch loop on the monitor thread.
            scannerExecutor.scheduleAtFixedRate(
                    this::scanExistingDevices,
                    0, SCAN_PERIOD_SEC, TimeUnit.SECONDS);

            logger.i(LOG_TAG + " Inotify monitoring initialized");
        }

        /**
         * Each pass reports every readable serial node found in /dev again; no record of
         * already-reported devices is kept here. The isRunning check skips passes that fire after
         * stop() has cleared the flag.
         */
        private void scanExistingDevices() {
            if (!isRunning.get()) return;

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(devPath)) {
                for (Path path : stream) {
                    String fileName = path.getFileName().toString();

                    // The name is checked without a /dev/ prefix; for example ttyUSB0 matches the
                    // ttyUSB prefix.
                    if (isSerialDevice(fileName)) {
                        String devicePath = path.toString();

                        if (Files.exists(path) && Files.isReadable(path)) {
                            logger.d(LOG_TAG + " Scanner found device: " + devicePath);
                            notifyDeviceConnected(DeviceParameters.Connection.COM, devicePath);
                        }
                    }
                }
            } catch (IOException e) {
                logger.e(LOG_TAG + " Error scanning devices", e);
            }
        }

        private void runInotifyMonitoringLoop() {
            try {
                while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                    WatchKey key;
                    try {
                        // Polling with a timeout instead of take() lets the loop recheck isRunning
                        // at least every POLL_TIMEOUT_MS.
                        key = watchService.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        if (key == null) continue;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (ClosedWatchServiceException e) {
                        logger.i(LOG_TAG + " Watch service closed");
                        break;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        // Overflow events carry no file name; devices created during an overflow
                        // are picked up by the next periodic scan.
                        if (kind == StandardWatchEventKinds.OVERFLOW) continue;

                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> ev = (WatchEvent<Path>) event;

                        Path filename = ev.context();
                        if (filename == null) continue;

                        String deviceName = filename.toString();

                        if (isSerialDevice(deviceName)) {
                            String devicePath = devPath.resolve(filename).toString();

                            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                                try {
                                    // Gives the new node time to become readable; a node still
                                    // unreadable afterwards is left to the periodic scan.
                                    Thread.sleep(DEVICE_DETECT_DELAY_MS);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    // This only leaves the event loop; the key is still reset, and
                                    // then the while condition sees the interrupt and exits.
                                    break;
                                }

                                Path fullPath = Paths.get(devicePath);
                                if (Files.exists(fullPath) && Files.isReadable(fullPath)) {
                                    logger.i(LOG_TAG + " Inotify device connected: " + devicePath);
                                    notifyDeviceConnected(DeviceParameters.Connection.COM, devicePath);
                                }
                            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                                logger.i(LOG_TAG + " Inotify device disconnected: " + devicePath);
                                // No existence or readability check here, because the node is
                                // already gone.
                                notifyDeviceDisconnected(DeviceParameters.Connection.COM, devicePath);
                            }
                        }
                    }

                    // Without reset the key would deliver no further events; it turns invalid when
                    // the watch is cancelled or the service is closed.
                    boolean valid = key.reset();
                    if (!valid) {
                        logger.i(LOG_TAG + " Watch key invalid, stopping inotify");
                        break;
                    }
                }
            } catch (Exception e) {
                if (isRunning.get()) {
                    logger.e(LOG_TAG + " Inotify monitoring error", e);
                }
            }
        }

        private void cleanupInotifyResources() {
            try {
                if (scannerExecutor != null) {
                    // shutdownNow interrupts a scan in progress; the wait is bounded at two
                    // seconds, and an interrupt during it is recorded again so the watch service
                    // is still closed.
                    scannerExecutor.shutdownNow();
                    try {
                        if (!scannerExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                            logger.i(LOG_TAG + " Scanner executor did not terminate");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    scannerExecutor = null;
                }

                if (watchService != null) {
                    // Closing the service wakes a thread blocked in poll with
                    // ClosedWatchServiceException.
                    watchService.close();
                    watchService = null;
                }

                logger.i(LOG_TAG + " Inotify resources cleaned up");
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error cleaning up inotify resources", e);
            }
        }
    }

    @Override
    public void start() {
        // The compare-and-set lets only one caller create the monitor thread; later calls return
        // until stop() resets the flag.
        if (!isRunning.compareAndSet(false, true)) {
            logger.i(LOG_TAG + " Monitor already running");
            return;
        }

        // A daemon thread, so an active monitor does not keep the JVM from exiting.
        monitorThread = new Thread(this::runLinuxMonitoring, "Linux-Device-Monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();

        logger.i(LOG_TAG + " Linux device monitoring started");
    }

    @Override
    public void stop() {
        // Only the caller that flips the flag from true to false runs the teardown, so concurrent
        // or repeated stop() calls do it once.
        if (!isRunning.compareAndSet(true, false)) {
            logger.w(LOG_TAG + " Monitor already stopped");
            return;
        }

        logger.i(LOG_TAG + " Stopping Linux device monitoring...");

        // The monitor thread is stopped before the strategy is torn down, so no native handle is
        // released while the loop still uses it. Both loops notice the cleared flag within a
        // second, and the interrupt ends their sleep or poll.
        stopMonitorThread();
        cleanup();
        shutdownNotificationExecutor();

        logger.i(LOG_TAG + " Linux device monitoring stopped");
    }

    @Override
    protected void cleanup() {
        if (activeStrategy != null) {
            activeStrategy.stop();
            activeStrategy = null;
        }
    }

    /**
     * udev is preferred; inotify is used only when the udev library cannot load, not when udev
     * setup fails later. activeStrategy is assigned before start() because start() blocks, and
     * cleanup() must be able to find it. If neither strategy is available, the thread logs and
     * ends.
     */
    private void runLinuxMonitoring() {
        try {
            if (udevStrategy.isAvailable()) {
                logger.i(LOG_TAG + " Using udev monitoring strategy");
                activeStrategy = udevStrategy;
                udevStrategy.start();
                return;
            }

            logger.w(LOG_TAG + " Udev not available, falling back to inotify");
            if (inotifyStrategy.isAvailable()) {
                activeStrategy = inotifyStrategy;
                inotifyStrategy.start();
                return;
            }

            logger.e(LOG_TAG + " No monitoring strategy available for Linux");

        } catch (Exception e) {
            logger.e(LOG_TAG + " Linux monitoring error", e);
        }
    }

    @Override
    protected boolean isSerialDevice(String devicePath) {
        // Both strategies pass values through here: udev passes full /dev paths, inotify passes
        // bare file names, and the detector accepts either form.
        return SerialDeviceDetector.isSerialDevice(devicePath);
    }
}
