package ru.galtatra.communication;

/**
 * Interface for monitoring device connections and disconnections.
 * Provides platform-agnostic API for detecting serial, USB, and other device changes.
 *
 */

public interface DeviceMonitor {
    
    /**
     * Start monitoring device connections.
     * Starts a background thread that periodically checks for device changes
     * and notifies registered listeners.
     */
    void start();
    
    /**
     * Stop monitoring device connections.
     * Stops the background monitoring thread and cleans up resources.
     */
    void stop();
    
    /**
     * Add a listener for device connection events.
     *
     * @param listener Listener to be notified about device changes
     */
    void addListener(DeviceEventListener listener);
    
    /**
     * Remove a device event listener.
     *
     * @param listener Listener to remove
     */
    void removeListener(DeviceEventListener listener);
    
    /**
     * Check if the monitor is currently running.
     *
     * @return true if monitoring is active, false otherwise
     */
    boolean isRunning();
}
