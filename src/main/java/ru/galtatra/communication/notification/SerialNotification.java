/*
 * Watches a wired COM port from one daemon thread and calls the decoder's notification() once when
 * the port goes away. All state is static, so only one port is watched per process. subscribe
 * accepts an SADecoder whose parameters select COM on a system other than Android, and stores the
 * port name and a regex built from it for the thread's once-a-second checks. unsubscribe sets
 * cancel and drops the thread, which ends after its current sleep.
 */
package ru.galtatra.communication.notification;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import jssc.SerialPortList;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * This class will use SADecoder object fields for notification
 */
@Deprecated
public class SerialNotification {

    private static final int DELAY = 1000;
    private static volatile Thread notificationThread = null;
    private static AtomicBoolean cancel = new AtomicBoolean(false);
    private static SADecoder saDecoder = null;
    private static Pattern pattern = null;
    private static String ComPortName = null;
    private static Utils.OSType os;
    private static Log logger = Log.getInstance();

    public static boolean subscribe(Object obj) {
        // Set on every call, including rejected ones, and read by the thread on each pass.
        os = Utils.getOSType();
        if ( obj instanceof SADecoder && null == notificationThread ) {
            saDecoder = (SADecoder) obj;
            DeviceParameters param = saDecoder.getParameters();
            if (param.getConnection() == DeviceParameters.Connection.COM && os!=Utils.OSType.ANDROID) {
                ComPortName = param.getComPort();
                pattern = Pattern.compile(Utils.createRegexByPortName(ComPortName));
                cancel.set(false);
                notificationThread = getThread();
                notificationThread.setDaemon(true);
                notificationThread.start();
                return true;
            }
        }
        return false;
    }

    public static Thread getThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("com_notification-" + Thread.currentThread().getId());
                while ( !SerialNotification.cancel.get() && notificationThread == this ) {
                    // An interrupt only cuts the sleep short; the loop stops through cancel,
                    // replacement or a notification.
                    try {
                        Thread.sleep(DELAY);
                    } catch (InterruptedException e) {
                    	//ignore
                    }
                    // On Windows it notifies as soon as the first listed port matching the pattern
                    // is no longer ComPortName. On other systems it notifies once the device node
                    // is missing. Either way the loop then ends, as it does once another
                    // subscription has replaced this thread.
                    if ( SerialNotification.os == Utils.OSType.WINDOWS ) {
                        String[] array = SerialPortList.getPortNames(pattern);
                        logger.e("notification count = " + array.length);
                        if (array.length == 0 || !array[0].equals(ComPortName)) saDecoder.notification(); else continue;
                    } else {
                        if (checkPort( ComPortName )) continue; else saDecoder.notification();
                    }
                    break;
                }
            }
        };
        return thread;
    }
    /**
     * True when /dev holds an entry that is neither a directory nor a regular file, so a device
     * node, whose name matches the pattern and ends the configured port name, e.g. "ttyUSB0" for
     * "/dev/ttyUSB0". A missing /dev gives false, so the thread notifies.
     */
    private static boolean checkPort(String portName) {
        String path = "/dev/";
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (!file.isDirectory() && !file.isFile() && pattern.matcher(fileName).find() &&
                            portName.endsWith(fileName)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false when no thread is running; otherwise the running thread sees cancel on its
     * next loop test.
     */
    public static boolean unsubscribe() {
        if (null != notificationThread) {
            cancel.set(true);
            notificationThread = null;
            return true;
        }
        return false;
    }
}
