package ru.galtatra.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.logging.Log;

/**
 * Base class for device monitoring implementations.
 * Provides common functionality for managing listeners,
 * notification handling, and thread lifecycle.
 *
 */
public abstract class BaseDeviceMonitor implements DeviceMonitor {
    
    // Logging
    protected static final String LOG_TAG = BaseDeviceMonitor.class.getSimpleName();
    protected static final Log logger = Log.getInstance();
    
    // Configuration constants
    protected static final int DEVICE_INIT_DELAY_MS = 300;
    protected static final int DEVICE_DETECT_DELAY_MS = 1000;
    protected static final int POLL_TIMEOUT_MS = 1000;
    protected static final int THREAD_TERMINATION_TIMEOUT_MS = 5000;
    protected static final int SCAN_PERIOD_SEC = 5;
    
    // State management
    protected final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
    protected final AtomicBoolean isRunning = new AtomicBoolean(false);
    protected Thread monitorThread;
    
    // Executor for notifying listeners asynchronously
    protected final ExecutorService notificationExecutor = 
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Device-Notification-Thread");
            t.setDaemon(true);
            return t;
        });
    
    @Override
    public boolean isRunning() {
        return isRunning.get();
    }
    
    @Override
    public void addListener(DeviceEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
            logger.d(LOG_TAG + " Listener added, total listeners: " + listeners.size());
        }
    }
    
    @Override
    public void removeListener(DeviceEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            logger.d(LOG_TAG + " Listener removed, total listeners: " + listeners.size());
        }
    }
    
    /**
     * Notify all registered listeners about device connection.
     * Notifications are sent asynchronously to avoid blocking the monitor thread.
     * 
     * @param type Type of connection
     * @param identifier Unique device identifier
     */
    protected void notifyDeviceConnected(DeviceParameters.Connection type, String identifier) {
        // With no listeners at posting time the event is dropped, not held for listeners added
        // later.
        if (listeners.isEmpty()) {
            return;
        }

        notificationExecutor.submit(() -> {
            for (DeviceEventListener listener : listeners) {
                try {
                    listener.onDeviceConnected(type, identifier);
                } catch (Exception e) {
                    logger.e(LOG_TAG + " Error in onDeviceConnected listener: " + 
                            listener.getClass().getSimpleName(), e);
                }
            }
        });
    }
    
    /**
     * Notify all listeners about device disconnection.
     * Notifications are sent asynchronously to avoid blocking the monitor thread.
     *
     * @param type Type of connection
     * @param identifier Unique device identifier
     */
    protected void notifyDeviceDisconnected(DeviceParameters.Connection type, String identifier) {
        if (listeners.isEmpty()) {
            return;
        }

        notificationExecutor.submit(() -> {
            for (DeviceEventListener listener : listeners) {
                try {
                    listener.onDeviceDisconnected(type, identifier);
                } catch (Exception e) {
                    logger.e(LOG_TAG + " Error in onDeviceDisconnected listener: " + 
                            listener.getClass().getSimpleName(), e);
                }
            }
        });
    }
    
    /**
     * Safely stop the monitor thread with timeout and release the reference to it.
     */
    protected void stopMonitorThread() {
        // Only a live thread is interrupted and joined; a finished thread's reference is left as
        // it is.
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
            
            try {
                // Waits at most 5 seconds. A thread that ignores the interrupt keeps running, but
                // the reference is cleared anyway.
                monitorThread.join(THREAD_TERMINATION_TIMEOUT_MS);
                
                if (monitorThread.isAlive()) {
                    logger.w(LOG_TAG + " Monitor thread did not terminate within timeout");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
                logger.e(LOG_TAG + " Interrupted while waiting for monitor thread", e);
            } finally {
                monitorThread = null;
            }
        }
    }
    
    /**
     * Shutdown notification executor gracefully.
     */
    protected void shutdownNotificationExecutor() {
        // Queued notifications get up to 2 seconds to finish before shutdownNow cancels them. The
        // executor is final, so it cannot be used again after this.
        notificationExecutor.shutdown();
        
        try {
            if (!notificationExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                notificationExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            notificationExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Platform-specific cleanup method to be implemented by subclasses.
     */
    protected abstract void cleanup();
    
    /**
     * Check if a device path represents a serial device.
     * Platform-specific implementation to be provided by subclasses.
     * 
     * @param devicePath The device path to check
     * @return true if it's a serial device
     */
    protected abstract boolean isSerialDevice(String devicePath);
}
