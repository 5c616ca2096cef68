package ru.galtatra.communication;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Factory for creating platform-specific device monitor implementations.
 *
 */
public class DeviceMonitorFactory {
    private static final String LOG_TAG = DeviceMonitorFactory.class.getSimpleName();
    private static final Log logger = Log.getInstance();
    
    private DeviceMonitorFactory() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Create a device monitor for the current platform.
     * Only Windows and Linux are supported.
     * 
     * @return DeviceMonitor implementation for the current platform
     * @throws UnsupportedOperationException if platform is not supported
     */
    public static DeviceMonitor create() {
        // Each call builds a new monitor, and the caller is responsible for starting and stopping
        // it.
        Utils.OSType os = Utils.getOSType();
        
        switch (os) {
            case WINDOWS:
                logger.i(LOG_TAG + " Creating Windows device monitor");
                return new WindowsDeviceMonitor();
                
            case LINUX:
                logger.i(LOG_TAG + " Creating Linux device monitor");
                return new LinuxDeviceMonitor();
                
            // Every other OS type, Android included, throws here instead of returning null.
            default:
                String error = "OS not supported for device monitoring: " + os;
                logger.e(LOG_TAG + " " + error);
                throw new UnsupportedOperationException(error);
        }
    }
}
