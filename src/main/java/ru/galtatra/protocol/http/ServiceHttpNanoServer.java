/*
 * Runs an embedded HTTP server and a background device loop that share static parameters, a thread
 * pool, a GUI client and a list of confirmation records. start stores the parameters, creates the
 * pool if needed and loads confirmations when enabled; startHttpServer then starts NanoHTTPD on
 * that pool, starts OS device monitoring and launches the device thread. Each HTTP request runs an
 * ExchangeThreadNano on the serving thread. The device thread repeatedly opens a communication,
 * submits an exchange to the pool and polls it. Connect and disconnect events update
 * lastDetectedDevice and restart or cancel the device thread; stop undoes these steps in a fixed
 * order.
 */
package ru.galtatra.protocol.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.communication.DeviceEventListener;
import ru.galtatra.communication.DeviceMonitor;
import ru.galtatra.communication.DeviceMonitorFactory;
import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Reached through getInstance only; most state is static, so start and stop act on class-wide
 * fields while the instance holds the run flags, the monitor and the detected port.
 */
public class ServiceHttpNanoServer {
    private final static String LOG_TAG = ServiceHttpNanoServer.class.getSimpleName();
    /**
     * Shared by HTTP exchanges and device exchanges; it is filled from the user home file on start
     * and written back on stop, both only when isConfirm() is true.
     */
    private static LinkedList<ConfirmOperationData> confirmOperationsData = new LinkedList<>();
    private final static int DELAY_SHUTDOWN = 5;
    /**
     * Pause in milliseconds after a device exchange that ended with neither CANCEL nor
     * DEVICE_BUSY.
     */
    private final static int DELAY_DEVICE_EXCHANGE = 1000;
    /**
     * Pause in milliseconds when no device could be opened, or when the device reported
     * DEVICE_BUSY.
     */
    private final static int DELAY_DEVICE_NULL = 10_000;
    /**
     * Step in milliseconds for polling the exchange future, so cancellation is checked about once
     * a second.
     */
    private final static int DELAY_DEVICE_CANCEL = 1000;
    /**
     * Pause in milliseconds between cancelling the old device thread and opening a new one on a
     * newly detected port.
     */
    private final static int DEVICE_RESTART_DELAY_MS = 1000;

    static class NanoHTTPDImpl extends NanoHTTPD {

        NanoHTTPDImpl(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Renames the pooled worker for the logs; a thread with id 42 becomes "http-42".
            Thread.currentThread().setName("http-" + Thread.currentThread().getId());
            // getCopyParameters never returns null, so a request is still served with default
            // parameters if start never set any.
            final ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService
                    , getCopyParameters(), cashierRequest, session, confirmOperationsData);
            // The exchange runs on the calling NanoHTTPD thread rather than being submitted to the
            // pool, so the response is ready once call() returns.
            DecodeStates result = exchangeThread.call();
            logger.i("ExchangeHttpHandler " + result);
            return exchangeThread.getResponse();
        }
    }

    /**
     * Both flags start true, so before the first start the server reports itself cancelled and
     * stopped; startHttpServer clears both.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(true);
    private final AtomicBoolean mStopped = new AtomicBoolean(true);
    /**
     * Created once and kept across stop and start, so a later start reuses the port given at the
     * first start.
     */
    private static NanoHTTPDImpl server = null;
    private final static Log logger = Log.getInstance();

    /**
     * Volatile because it is replaced by setConfig and read from the device thread and HTTP
     * threads.
     */
    private volatile static ServiceParameters parameters;
    private static ServiceHttpNanoServer instance;
    /**
     * GUI client, rebuilt on each start; if construction fails the previous value is kept.
     */
    private static CashierRequest cashierRequest;
    private static ExecutorService executorService = null;
    /**
     * Replaced by each openDevice and set to null by cancelDeviceThread.
     */
    private static Thread deviceThread;
    private DeviceMonitor deviceMonitor;
    /**
     * Port name from the last matching connect event; cleared after a successful exchange or when
     * that port is disconnected.
     */
    private volatile String lastDetectedDevice;
    private final Object deviceThreadLock = new Object();
    /**
     * Set only while cancelDeviceThread runs, so the device loop ends without setting mCancelled,
     * which would block later stop calls.
     */
    private volatile boolean isCancelled = false;

    // Private constructor prevent instantiation from other classes
    private ServiceHttpNanoServer() {
        // Sets the JVM-wide default handler; as the constructor runs once, this happens at the
        // first getInstance call.
        Thread.setDefaultUncaughtExceptionHandler(new ru.galtatra.threads.UncaughtExceptionHandler());
    }

    /**
     * Has the operation been cancelled?
     *
     * @return boolean true if the operation has been explicitly cancelled, or its device loop is
     * being cancelled, false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean isCancelled() {
        // Combines a full server cancel with a temporary device-thread cancel; the device loop
        // checks this at each pass and each poll step.
        return mCancelled.get() || isCancelled;
    }

    /**
     * Has the operation been stopped?
     *
     * @return boolean true if the operation has been explicitly stopped, false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean isStopped() {
        return mStopped.get();
    }

    public final void setStopped(boolean stopped) {
        mStopped.set(stopped);
    }

    /**
     * Cancel the server.
     */
    private void cancel() {
        // Logged at error level so shutdowns stand out in the logs.
        logger.e(LOG_TAG + " cancel");
        mCancelled.set(true);
    }

    /**
     * Start the device.
     */
    private void openDevice() {
        try {
            // Loops until cancelled for serial-type connections; with an IP connection the thread
            // only logs and ends.
            deviceThread = new Thread() {
                @Override
                public void run() {
                    IDevice device = null;
                    Thread.currentThread().setName("local");
                    logger.i(parameters.toString());
                    String lastError = "";
                    if (getParameters().getConnection() != DeviceParameters.Connection.IP) {
                        while (!isCancelled()) {
                            DecodeStates result = null;
                            try {
                                // Locks the same monitor as the event handlers, so the port is not
                                // switched while an event is being handled.
                                synchronized (ServiceHttpNanoServer.this) {
                                    if (lastDetectedDevice != null && getParameters().isAutoSearch() &&
                                            getParameters().getConnection() == DeviceParameters.Connection.COM) {
                                        getParameters().setComPort(lastDetectedDevice);
                                        logger.i("Using system-detected device: " + lastDetectedDevice);
                                    }
                                }
                                FactoryCommunication fc = FactoryCommunication.getInstance();
                                // Either null, logged as ERR_INIT_PARAMS, or a device that may
                                // have failed to initialise.
                                device = fc.getCommunication(getParameters());
                                if (device != null && device.isInit()) {
                                    // Unlike HTTP requests, the device exchange receives the
                                    // shared parameters object returned by getParameters.
                                    final ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService,
                                            getParameters(), cashierRequest, device, confirmOperationsData);
                                    final Future<DecodeStates> future = executorService.submit(exchangeThread);
                                    // Waits in 1000 ms steps; once cancellation is seen the
                                    // exchange is closed a single time, guarded by its own
                                    // isCancelled, and waiting goes on until the future finishes.
                                    while (true) {
                                        if (isCancelled() && !exchangeThread.isCancelled()) {
                                            logger.d("future exchangeThread close");
                                            exchangeThread.close();
                                        }
                                        try {
                                            result = future.get(DELAY_DEVICE_CANCEL, TimeUnit.MILLISECONDS);
                                            logger.v("openDevice " + result);
                                            // After a good exchange the detected port is dropped,
                                            // so later passes use the port already stored in the
                                            // parameters.
                                            if (result == DecodeStates.OK) {
                                                synchronized (ServiceHttpNanoServer.this) {
                                                    lastDetectedDevice = null;
                                                }
                                            }
                                            break;
                                        } catch (TimeoutException toe) {
                                            // Повторяем ожидание дальше.
                                        }
                                    }
                                } else if (device != null) {
                                    // Identical errors are logged at verbose level after the
                                    // first; a new text is logged as an error and remembered.
                                    String str = device.getErrorDescription();
                                    String tempStr = str != null ? str : device.getError().toString();
                                    if (tempStr.equals(lastError)) {
                                        logger.v("Device error" + tempStr);
                                    } else {
                                        lastError = tempStr;
                                        logger.e("Device error" + tempStr);
                                    }
                                    // Clearing the device makes the finally block use the long
                                    // pause and, for COM with auto search, rescan ports.
                                    device = null;
                                } else {
                                    logger.e(IDevice.ErrorNetwork.ERR_INIT_PARAMS.toString());
                                }
                            } catch (InterruptedException ie) {
                                // An interrupt is expected while a cancel is in progress; only an
                                // unexpected one is logged and turns into a full cancel.
                                if (!isCancelled()) {
                                    logger.e(LOG_TAG, ie);
                                    cancel();
                                }
                            } catch (Exception ie) {
                                logger.e(LOG_TAG, ie);
                            } finally {
                                try {
                                    // Pacing per outcome: no device or DEVICE_BUSY waits 10000 ms,
                                    // CANCEL loops at once, and anything else, including a null
                                    // result after an exception, waits 1000 ms.
                                    if (device == null) {
                                        Thread.sleep(DELAY_DEVICE_NULL);
                                    } else if (result != DecodeStates.CANCEL) {
                                        if (result == DecodeStates.DEVICE_BUSY) {
                                            Thread.sleep(DELAY_DEVICE_NULL);
                                        } else {
                                            Thread.sleep(DELAY_DEVICE_EXCHANGE);
                                        }
                                    }
                                    // Rescans serial ports only after a pass without a usable
                                    // device, and only for COM with auto search on.
                                    if (device == null && getParameters().getConnection() == DeviceParameters.Connection.COM &&
                                            parameters.isAutoSearch()) {
                                        Serial.searchCOMPort(getParameters());
                                    }
                                } catch (InterruptedException e) {
                                    // cancelDeviceThread interrupts this sleep; with its flag set
                                    // the interrupt is not logged.
                                    if (!isCancelled()) {
                                        logger.e(LOG_TAG, e);
                                        cancel();
                                    }
                                } catch (FileNotFoundException fnf) {
                                    logger.e(LOG_TAG, fnf);
                                }
                            }
                        }
                        logger.i("openDevice while is isCancelled() = " + isCancelled());
                    } else {
                        logger.i("Start without listener");
                    }
                }
            };
            // Daemon status keeps this thread from holding the JVM open at exit.
            deviceThread.setDaemon(true);
            deviceThread.start();
            logger.v("openDevice deviceThread isDaemon = " + deviceThread.isDaemon());
        } catch (Exception e) {
            logger.e(LOG_TAG, e);
        }
    }

    private static ServiceParameters getCopyParameters() {
        // Reads the volatile field once so the null check and the copy use the same object.
        ServiceParameters params = ServiceHttpNanoServer.parameters;
        if (params == null) {
            logger.e(LOG_TAG + " getCopyParameters: parameters is null, returning default instance");
            return new ServiceParameters();
        }
        return new ServiceParameters(params);
    }

    /**
     * Lazy creation under the class lock, shared with start and stop.
     */
    public static synchronized ServiceHttpNanoServer getInstance() {
        if (instance == null) {
            instance = new ServiceHttpNanoServer();
        }
        return instance;
    }

    private static ServiceParameters getParameters() {
        return ServiceHttpNanoServer.parameters;
    }

    /**
     * Set the service's parameters.
     *
     * @param param - parameters
     */
    public static boolean setConfig(IParameters param) {
        // The same object is accepted without change; any IParameters that is not a
        // ServiceParameters is rejected with false.
        if (ServiceHttpNanoServer.parameters == param) {
            return true;
        }
        if (param instanceof  ServiceParameters) {
            ServiceHttpNanoServer.parameters = (ServiceParameters) param;
            return true;
        }
        return false;
    }

    /**
     * Holding the class lock keeps start and stop from running at the same time.
     */
    public static synchronized void start(IParameters param) throws IllegalArgumentException {
        final ServiceHttpNanoServer service = getInstance();
        if (param != null) {
            if (!setConfig(param)) {
                throw new IllegalArgumentException("bad instance of parameters");
            }
        } else {
            // A null argument is allowed only when parameters were set earlier, for example by a
            // previous start.
            if (getParameters() == null) {
                throw new IllegalArgumentException("parameters cannot be initialized");
            }
        }
        // stop shuts the pool down and clears this field, so each start after a stop gets a new
        // pool.
        if (ServiceHttpNanoServer.executorService == null) {
            ServiceHttpNanoServer.executorService = Executors.newCachedThreadPool();
        }
        // parameters is non-null here, because both branches above throw when it would be null.
        if (parameters.isConfirm()) {
            ConfirmOperationData.loadConfirms(new File(Utils.getUserHomeFolder(), ConfirmOperationData.FILE_NAME), confirmOperationsData);
        }
        logger.i("Version " + ServiceMain.Version);
        service.startHttpServer();
    }

    private void startHttpServer() {
        try {
            // Cleared first, so the device loop started below does not see the cancelled state
            // left by stop or by the initial values.
            mCancelled.set(false);
            mStopped.set(false);
            if (server == null) {
                server = new NanoHTTPDImpl(getParameters().getServerPort());
            }
            logger.i("Start server " + getParameters().getServerPort());
            try {
                // create GUI client
                cashierRequest = new CashierRequest(getParameters().getIpAddressGUI(),
                        getParameters().getConnectTimeOutGui());
            } catch (IllegalArgumentException e1) {
                logger.e("GUI " + e1.getMessage());
            }
            // NanoHTTPD's connection handling is run through a BoundRunner built on the shared
            // pool.
            server.setAsyncRunner(new BoundRunner(executorService));
            // Starts listening with a 5000 ms socket read timeout and non-daemon server threads.
            server.start(5000, false);

            // Start monitoring system for device events
            startSystemDeviceMonitoring();

            // Started after monitoring, so the device thread can pick up a port from an early
            // connect event.
            openDevice();
        } catch (NullPointerException nptrE) {
            logger.e(LOG_TAG, nptrE);
        } catch (BindException bindE) {
            // if the port doesn't work, quit
            logger.e(LOG_TAG, bindE);
            // mCancelled was just cleared, so stop goes through its full teardown; the class lock
            // is already held by this thread.
            stop();
            logger.e("HTTP server cannot bind to port! Service stopped.");
        } catch (IOException ioE) {
            logger.e(LOG_TAG, ioE);
        }
    }

    /**
     * Stop the server.
     */
    public static synchronized void stop() {
        final ServiceHttpNanoServer service = getInstance();
        // Runs only when a server exists and was not cancelled, so a second stop call does
        // nothing.
        if (service != null && ServiceHttpNanoServer.server != null && !service.mCancelled.get()) {
            service.cancel();
            logger.e(service.toString() + " stop");

            // Stop device monitoring first
            service.stopDeviceMonitoring();
            service.cancelDeviceThread();

            if (deviceThread != null)
                logger.e("deviceThread " +deviceThread.isAlive() + " " + deviceThread.isInterrupted() + " " + deviceThread.isDaemon());

            // Saves to the same user home file that start loaded from.
            if (parameters.isConfirm()) {
                ConfirmOperationData.saveConfirms(new File(Utils.getUserHomeFolder(), ConfirmOperationData.FILE_NAME), confirmOperationsData);
            }
            FactoryCommunication fc = FactoryCommunication.getInstance();
            if (fc != null) {
                // Releases communications the factory has opened, after the device thread has been
                // cancelled.
                fc.freeOpenedCommunications();
                logger.v("FactoryCommunications free'd");
            }
            if (ServiceHttpNanoServer.executorService != null) {
                executorService.shutdown();
                try {
                    // Waits with no limit for the exchanges; the device loop has already ended.
                    while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                        logger.d("Service shutdown wait...");
                    }
                } catch (InterruptedException e) {
                    logger.e("executorService", e);
                }
                // Clearing the field makes the next start build a new pool.
                ServiceHttpNanoServer.executorService = null;
                logger.v("executorService shutdown");
            }
            // The HTTP server stops last; the instance itself is kept for reuse.
            ServiceHttpNanoServer.server.stop();
            logger.e("server " + service + " stop OK");
            service.setStopped(true);
        }
    }

    /**
     * Stop system device monitoring
     */
    public void stopDeviceMonitoring() {
        // Null when monitoring was never started, is unsupported or failed; it is reset after a
        // successful stop, so repeated calls do nothing, but a stop that throws leaves it set.
        if (deviceMonitor != null) {
            try {
                deviceMonitor.stop();
                deviceMonitor = null;
                logger.i(LOG_TAG + " Device monitoring stopped");
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error stopping device monitoring", e);
            }
        }
    }

    /**
     * Start monitoring system events for USB-COM device connections
     */
    private void startSystemDeviceMonitoring() {
        Utils.OSType os = Utils.getOSType();

        // Monitoring is tried only on Windows and Linux; on other systems the field stays as it
        // was.
        if (os == Utils.OSType.WINDOWS || os == Utils.OSType.LINUX) {
            try {
                deviceMonitor = DeviceMonitorFactory.create();

                // Both callbacks go to synchronized handlers, so events are handled one at a time
                // and under the same lock the device loop uses to read the detected port.
                deviceMonitor.addListener(new DeviceEventListener() {
                    @Override
                    public void onDeviceConnected(DeviceParameters.Connection type, String devicePath) {
                        handleSystemDeviceConnected(type, devicePath);
                    }

                    @Override
                    public void onDeviceDisconnected(DeviceParameters.Connection type, String devicePath) {
                        handleSystemDeviceDisconnected(type, devicePath);
                    }
                });

                deviceMonitor.start();
                logger.i(LOG_TAG + " System device monitoring started for OS: " + os);

            } catch (UnsupportedOperationException e) {
                logger.i(LOG_TAG + " OS not supported for device monitoring: " + os);
                deviceMonitor = null;  // Явно устанавливаем null
            } catch (Exception e) {
                logger.e(LOG_TAG + " Failed to start system device monitoring", e);
                deviceMonitor = null;
            }
        } else {
            logger.i(LOG_TAG + " System device monitoring not supported for OS: " + os);
        }
    }

    /**
     * Handle device connection from system events
     *
     * @param type Connection type
     * @param devicePath Device path
     */
    private synchronized void handleSystemDeviceConnected(DeviceParameters.Connection type, String devicePath) {
        logger.i(LOG_TAG + " Device connected: " + type + " on " + devicePath);

        // Only a COM event with COM and auto search both configured changes the port; other events
        // are only logged.
        if (type == DeviceParameters.Connection.COM &&
                getParameters().getConnection() == DeviceParameters.Connection.COM &&
                getParameters().isAutoSearch()) {

            // Нормализуем путь (убираем \\.\ на Windows)
            String normalizedPath = normalizeDevicePath(devicePath);
            lastDetectedDevice = normalizedPath; // Сохраняем нормализованный путь
            logger.i(LOG_TAG + " Auto-connect triggered for device: " + lastDetectedDevice);
            // Restarts the device thread on the new port while still holding this instance's lock.
            restartDeviceConnection();
        }
    }

    /**
     * Handle device disconnection from system events
     *
     * @param type Connection type
     * @param devicePath Device path
     */
    private synchronized void handleSystemDeviceDisconnected(DeviceParameters.Connection type, String devicePath) {
        logger.i(LOG_TAG  + " handleSystemDeviceDisconnected System notification: Device disconnected - " + type + " on " + devicePath);

        // Обрабатываем отключение только если это то самое устройство, которое мы используем
        if ((devicePath.equals(lastDetectedDevice)) ||
                // На Windows сравниваем игнорируя префикс \\.\
                (Utils.getOSType() == Utils.OSType.WINDOWS &&
                        normalizeDevicePath(devicePath).equals(lastDetectedDevice))) {

            // Cleared first so restartDeviceConnection and the device loop no longer use the
            // removed port.
            lastDetectedDevice = null;
            logger.i(LOG_TAG + " handleSystemDeviceDisconnected Auto-connected device was disconnected");

            // Принудительно прерываем работу с устройством
            if (deviceThread != null && deviceThread.isAlive()) {
                cancelDeviceThread();
            }
        }
    }

    /**
     * Нормализация пути устройства для разных ОС
     */
    private String normalizeDevicePath(String path) {
        // On Windows "\\.\COM3" splits on backslashes into "", "", "." and "COM3", and "COM3" is
        // returned; a bare "COM" part is skipped, and a path with no match, or any path on other
        // systems, is returned unchanged.
        if (path == null) return null;

        // На Windows пути могут быть в формате \\.\COM3
        if (Utils.getOSType() == Utils.OSType.WINDOWS) {
            // Извлекаем COM порт из формата \\.\COM3
            if (path.contains("\\")) {
                String[] parts = path.split("\\\\");
                for (String part : parts) {
                    if (part.startsWith("COM") && part.length() > 3) {
                        return part;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Restart device connection with newly detected device
     */
    private synchronized void restartDeviceConnection() {
        // Nothing to restart with when no port was detected.
        if (lastDetectedDevice == null) {
            return;
        }

        logger.i(LOG_TAG + " Restarting device connection with: " + lastDetectedDevice);

        // Update parameters with new device
        getParameters().setComPort(lastDetectedDevice);

        // Only a running thread is cancelled, followed by a fixed pause before the new one starts.
        if (deviceThread != null && deviceThread.isAlive()) {
            cancelDeviceThread();
            try {
                Thread.sleep(DEVICE_RESTART_DELAY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and skips opening a new device thread.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Opens a new device thread even if none was running before.
        openDevice();
    }

    /**
     * Safely cancel the device communication thread
     */
    private void cancelDeviceThread() {
        // Serializes cancellations coming from stop and from the event handlers.
        synchronized (deviceThreadLock) {
            if (deviceThread != null && deviceThread.isAlive()) {
                logger.i(LOG_TAG + " cancelDeviceThread Cancelling device thread: " + deviceThread.getName());

                // The flag makes isCancelled() true so the loop and its poll step end, and the
                // interrupt wakes a sleep or future.get.
                isCancelled = true;
                deviceThread.interrupt();

                try {
                    // Ждем завершения потока с таймаутом
                    deviceThread.join(3000); // 3 секунды таймаут
                    if (deviceThread.isAlive()) {
                        logger.i(LOG_TAG + " cancelDeviceThread  Device thread did not stop gracefully, forcing stop");
                        deviceThread.stop(); // Крайняя мера (не рекомендуется в новых версиях Java)
                    }
                } catch (InterruptedException e) {
                    logger.e(LOG_TAG + " cancelDeviceThread  Interrupted while waiting for device thread to stop", e);
                    Thread.currentThread().interrupt();
                } finally {
                    // Runs on every path, so the reference is dropped and the flag reset, letting
                    // a later openDevice loop run.
                    deviceThread = null;
                    isCancelled = false;
                    logger.i(LOG_TAG + " cancelDeviceThread  Device thread cancelled successfully");
                }
            } else {
                logger.i(LOG_TAG + " cancelDeviceThread  Device thread is not running or already stopped");
            }
        }
    }
}
