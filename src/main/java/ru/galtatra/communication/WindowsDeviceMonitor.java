/*
 * Watches for serial port arrivals and removals on Windows and passes them on as connect and
 * disconnect notifications through the base monitor. start launches a daemon thread that creates a
 * hidden top-level window, registers it for device-interface notifications, then polls that
 * window's message queue until the running flag is cleared or the thread is interrupted. Messages
 * flow from the window procedure and the poll loop into handleDeviceChange, which reads the native
 * broadcast structure behind lParam to get the port name. A node-change event instead starts a
 * port search when auto-search is enabled. The window, notification handle and callback are fields
 * shared between the monitor thread and stop, and cleanup releases them in reverse order of
 * creation.
 */
package ru.galtatra.communication;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.galtatra.communication.pc.Serial;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.service.ServiceMain;

/**
 * Реализация мониторинга устройств для Windows платформы
 * (JNA-based WM_DEVICECHANGE listener)
 */

class WindowsDeviceMonitor extends BaseDeviceMonitor {

    private static final String LOG_TAG = WindowsDeviceMonitor.class.getSimpleName();

    // Константы Windows
    private static final int WM_DEVICECHANGE = 0x0219;        // 537
    /**
     * Values of wParam in WM_DEVICECHANGE; handleDeviceChange acts on only these two and
     * DBT_DEVNODES_CHANGED, and ignores every other event code.
     */
    private static final int DBT_DEVICEARRIVAL = 0x8000;      // 32768
    private static final int DBT_DEVICEREMOVECOMPLETE = 0x8004; // 32772
    private static final int DBT_DEVNODES_CHANGED = 0x0007;
    /**
     * Values of the device-type field in the broadcast header; only the port type leads to a
     * notification.
     */
    private static final int DBT_DEVTYP_PORT = 0x00000003;
    private static final int DBT_DEVTYP_DEVICEINTERFACE = 0x00000005;
    /**
     * Makes PeekMessage take the message off the queue, so the same message is not returned again
     * on the next pass of the loop.
     */
    private static final int PM_REMOVE = 0x0001;
    /**
     * Flag for RegisterDeviceNotification saying its first argument is a window handle, so
     * notifications arrive as WM_DEVICECHANGE messages to that window.
     */
    private static final int DEVICE_NOTIFY_WINDOW_HANDLE = 0x00000000;


    /**
     * Built once when the class loads, so every instance in the same process uses the same class
     * name; dashes are replaced so only letters, digits and underscores remain.
     */
    private static final String WINDOW_CLASS_NAME = "DeviceMonitorWindowClass_" +
            UUID.randomUUID().toString().replace("-", "_");
    private static final String WINDOW_TITLE = "Device Monitor";



    // Windows-специфичные поля
    private WinDef.HWND hwnd;
    /**
     * Null until registration succeeds and again after cleanup; cleanup uses null to know there is
     * nothing to unregister.
     */
    private WinUser.HDEVNOTIFY deviceNotifyHandle;
    /**
     * Kept in a field so the callback object stays reachable for as long as the native window
     * class holds its function pointer, since JNA can release a callback that Java no longer
     * references.
     */
    private WindowProc windowProc;

    @Override
    public void start() {
        // The atomic check and set lets only one caller start a thread; a second start while
        // running only logs.
        if (!isRunning.compareAndSet(false, true)) {
            logger.i(LOG_TAG + " Monitor already running");
            return;
        }

        monitorThread = new Thread(this::runWindowsMonitoring, "Windows-Device-Monitor");
        // A daemon thread does not keep the JVM alive if stop is never called.
        monitorThread.setDaemon(true);
        monitorThread.start();

        logger.i(LOG_TAG + " Windows device monitoring started");
    }

    @Override
    public void stop() {
        // Only the call that moves the flag from true to false goes on to clean up, so a repeated
        // stop only logs.
        if (!isRunning.compareAndSet(true, false)) {
            logger.i(LOG_TAG + " Monitor already stopped");
            return;
        }

        logger.i(LOG_TAG + " Stopping Windows device monitoring...");

        // The monitor thread's finally block runs cleanup on the thread that owns the window, and
        // this pass runs after it has ended. Each pass nulls the handles it releases, so the second
        // pass skips them. Only UnregisterClass is tried both times.
        stopMonitorThread();

        cleanup();

        shutdownNotificationExecutor();

        logger.i(LOG_TAG + " Windows device monitoring stopped");
    }

    @Override
    protected void cleanup() {
        cleanupWindowsResources();
    }

    /**
     * Creates the window and pumps its messages on the same thread, because Windows delivers a
     * window's messages only to the thread that created it. If window creation fails, the early
     * return still passes through finally, so a registered class is unregistered.
     */
    private void runWindowsMonitoring() {
        try {
            // Создаем окно для получения сообщений
            hwnd = createMessageWindow();
            if (hwnd == null) {
                logger.e(LOG_TAG + " Failed to create message window");
                return;
            }

            // A null handle is logged inside the call, and the loop still runs without it.
            deviceNotifyHandle = registerForDeviceNotifications(hwnd);

            if (deviceNotifyHandle != null) {
                logger.i(LOG_TAG + " Successfully registered for device notifications");
            }

            logger.d(LOG_TAG + " Windows message window created: " + hwnd.toString());

            // Основной цикл сообщений Windows
            WinUser.MSG msg = new WinUser.MSG();
            // Clearing isRunning in stop or interrupting the thread ends the loop at the next
            // check, which is at most one poll timeout after a sleep begins.
            while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                // Messages sent to the window, not posted, reach WindowProc while PeekMessage
                // runs; this branch sees only posted messages.
                boolean hasMessage = User32.INSTANCE.PeekMessage(msg, hwnd, 0, 0, PM_REMOVE);

                if (hasMessage) {
                    if (msg.message == WM_DEVICECHANGE) {
                        handleDeviceChange(msg.wParam, msg.lParam);
                    }

                    User32.INSTANCE.TranslateMessage(msg);
                    User32.INSTANCE.DispatchMessage(msg);
                } else {
                    // Небольшая пауза если нет сообщений
                    try {
                        // With no message waiting, the thread sleeps instead of spinning, which
                        // sets the delay before a new message is handled.
                        Thread.sleep(POLL_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop so finally releases the
                        // window on this thread.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.e(LOG_TAG + " Windows monitoring error", e);
        } finally {
            cleanup();
        }
    }

    /**
     * Создание невидимого окна для получения Windows сообщений
     */
    private WinDef.HWND createMessageWindow() {
        try {
            // Module handle of the process; RegisterClassEx, CreateWindowEx and UnregisterClass
            // must all receive the same instance so the class can be found and later removed.
            WinDef.HINSTANCE hInstance = Kernel32.INSTANCE.GetModuleHandle("");

            windowProc = new WindowProc();

            WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
            wClass.hInstance = hInstance;
            wClass.lpfnWndProc = windowProc;
            wClass.lpszClassName = WINDOW_CLASS_NAME;
            // Win32 requires cbSize to hold the structure's byte size before RegisterClassEx
            // accepts it.
            wClass.cbSize = wClass.size();

            WinDef.ATOM classAtom = User32.INSTANCE.RegisterClassEx(wClass);
            if (classAtom == null) {
                int error = Kernel32.INSTANCE.GetLastError();
                logger.e(LOG_TAG + " Failed to register window class, error: " + error);
                return null;
            } else {
                logger.i(LOG_TAG + " Window class registered, atom: " + classAtom.longValue());
            }

            // Создание невидимого окна (размер 0x0)
            WinDef.HWND window = User32.INSTANCE.CreateWindowEx(
                    0,                      // dwExStyle
                    WINDOW_CLASS_NAME,      // lpClassName
                    WINDOW_TITLE,           // lpWindowName
                    0,                      // dwStyle (невидимое)
                    0, 0, 0, 0,            // x, y, width, height
                    null,                   // hWndParent
                    null,                   // hMenu
                    hInstance,              // hInstance
                    null                    // lpParam
            );

            // A null window is returned to runWindowsMonitoring, which stops there; the class
            // stays registered until cleanup removes it.
            if (window == null) {
                int error = Kernel32.INSTANCE.GetLastError();
                logger.e(LOG_TAG + " Failed to create window, error: " + error);
            }

            return window;

        } catch (Exception e) {
            logger.e(LOG_TAG + " Failed to create message window", e);
            return null;
        }
    }

    /**
     * Field order and types follow the native layout, so JNA places each field at the offset
     * Windows expects. The one-char name array only reserves room for the variable-length name and
     * adds to size().
     */
    public static class DEV_BROADCAST_DEVICEINTERFACE extends Structure {
        public int dbcc_size;
        public int dbcc_devicetype;
        public int dbcc_reserved;
        public Guid.GUID dbcc_classguid;
        public char[] dbcc_name = new char[1]; // дополнительная длина

        public DEV_BROADCAST_DEVICEINTERFACE() {
            super();
        }

        /**
         * Builds the structure over existing native memory and copies it into the Java fields at
         * once.
         */
        public DEV_BROADCAST_DEVICEINTERFACE(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbcc_size", "dbcc_devicetype", "dbcc_reserved", "dbcc_classguid", "dbcc_name");
        }
    }

    /**
     * Регистрация для уведомлений об устройствах
     */
    private WinUser.HDEVNOTIFY registerForDeviceNotifications(WinDef.HWND hwnd) {
        try {
            // Registers for device-interface notifications of one class GUID; Windows reads the
            // size and type fields to work out how to interpret the filter.
            DEV_BROADCAST_DEVICEINTERFACE devInterface = new DEV_BROADCAST_DEVICEINTERFACE();
            devInterface.dbcc_size = devInterface.size();
            devInterface.dbcc_devicetype = DBT_DEVTYP_DEVICEINTERFACE;
            devInterface.dbcc_reserved = 0;

            devInterface.dbcc_classguid = new Guid.GUID("{86e0d1e0-8089-11d0-9ce4-08003e301f73}");
            // Copies the Java fields into the structure's native memory so the pointer passed to
            // Windows carries the filled-in filter.
            devInterface.write();

            WinUser.HDEVNOTIFY handle = User32.INSTANCE.RegisterDeviceNotification(
                    hwnd,
                    devInterface,
                    DEVICE_NOTIFY_WINDOW_HANDLE
            );

            if (handle != null) {
                return handle;
            }

            int error = Kernel32.INSTANCE.GetLastError();
            logger.e(LOG_TAG + " RegisterDeviceNotification failed, error: " + error);
            return null;

        } catch (Exception e) {
            logger.e(LOG_TAG + " Failed to register for notifications", e);
            return null;
        }
    }

    /**
     * Очистка Windows ресурсов
     */
    private void cleanupWindowsResources() {
        try {
            // Notifications are unregistered before the window is destroyed, and the window before
            // its class, because Windows refuses to unregister a class while windows of it still
            // exist. Each handle is set to null even when its release fails, so it is never
            // released twice.
            if (deviceNotifyHandle != null) {
                boolean unregistered = User32.INSTANCE.UnregisterDeviceNotification(deviceNotifyHandle);
                if (!unregistered) {
                    int error = Kernel32.INSTANCE.GetLastError();
                    logger.w(LOG_TAG + " UnregisterDeviceNotification failed, error: " + error);
                }
                deviceNotifyHandle = null;
                logger.d(LOG_TAG + " Device notifications unregistered");
            }

            if (hwnd != null) {
                boolean destroyed = User32.INSTANCE.DestroyWindow(hwnd);
                if (!destroyed) {
                    int error = Kernel32.INSTANCE.GetLastError();
                    logger.i(LOG_TAG + " DestroyWindow failed, error: " + error);
                }
                hwnd = null;
                logger.d(LOG_TAG + " Window destroyed");
            }

            // Отмена регистрации класса окна
            WinDef.HINSTANCE hInstance = Kernel32.INSTANCE.GetModuleHandle("");
            // Runs on every call whether or not a window existed, so a call after the class is
            // already gone only logs the failure at info level.
            boolean unregistered = User32.INSTANCE.UnregisterClass(WINDOW_CLASS_NAME, hInstance);
            if (!unregistered) {
                int error = Kernel32.INSTANCE.GetLastError();
                logger.i(LOG_TAG + " UnregisterClass failed, error: " + error);
            } else {
                logger.i(LOG_TAG + " Window class unregistered");
            }

        } catch (Exception e) {
            logger.e(LOG_TAG + " Error cleaning up Windows resources", e);
        }
    }

    /**
     * Windows Procedure для обработки сообщений
     */
    private class WindowProc implements WinUser.WindowProc {

        /**
         * Runs on the monitor thread when a message is dispatched to the window. Catching the
         * exception means an error in handling never skips the DefWindowProc call, so Windows
         * always gets a result for every message.
         */
        @Override
        public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
            try {
                if (uMsg == WM_DEVICECHANGE) {
                    handleDeviceChange(wParam, lParam);
                }
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error in window procedure", e);
            }

            // Передача сообщения в стандартную процедуру окна
            return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
        }
    }

    /**
     * Common header at the start of every device broadcast structure; reading only these three
     * fields tells which larger structure lies behind lParam before reading it.
     */
    public static class DEV_BROADCAST_HDR extends Structure {
        public int dbch_size;
        public int dbch_devicetype;
        public int dbch_reserved;

        public DEV_BROADCAST_HDR() {
            super();
        }

        public DEV_BROADCAST_HDR(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbch_size", "dbch_devicetype", "dbch_reserved");
        }
    }

    /**
     * Port form of the broadcast structure. The 256-byte array only gives the structure a size for
     * JNA; the name itself is read straight from native memory.
     */
    public static class DEV_BROADCAST_PORT extends Structure {
        public int dbcp_size;
        public int dbcp_devicetype;
        public int dbcp_reserved;
        public byte[] dbcp_name = new byte[256]; // строка в UTF-16

        public DEV_BROADCAST_PORT() {
            super();
        }

        public DEV_BROADCAST_PORT(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbcp_size", "dbcp_devicetype", "dbcp_reserved", "dbcp_name");
        }

        public String getPortName() {
            // The window is registered through the wide-character API, so the name is UTF-16, read
            // up to its terminating zero.
            return getPointer().getWideString(fieldOffset("dbcp_name"));
        }
    }

    /**
     * Обработка события изменения устройств Windows
     */
    private void handleDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        // Event type comes from wParam. Node-change events carry no structure, so they are handled
        // before the lParam check.
        int eventType = wParam.intValue();

        // Логируем все события WM_DEVICECHANGE для диагностики
        logger.i(LOG_TAG + " WM_DEVICECHANGE eventType=" + eventType +
                " (0x" + Integer.toHexString(eventType) + ")" +
                " lParam=" + lParam.longValue());

        if (eventType == DBT_DEVNODES_CHANGED) {
            logger.d(LOG_TAG + " Device nodes changed - configuration updated");
            scanAvailablePorts();
            return;
        }

        // A zero lParam has no structure to read, so events without a pointer stop here.
        if (lParam == null || lParam.longValue() == 0) {
            logger.d(LOG_TAG + " lParam is null, skipping detailed processing");
            return;
        }

        try {
            // Читаем заголовок структуры из lParam (указатель на сообщение)
            DEV_BROADCAST_HDR header = new DEV_BROADCAST_HDR(lParam.toPointer());

            logger.d(LOG_TAG + " Device type: " + header.dbch_devicetype + " (expected PORT=" + DBT_DEVTYP_PORT + ")");

            // Only port broadcasts go on. For example, wParam 0x8000 with port type and name
            // "COM3" calls notifyDeviceConnected(COM, "COM3"), and 0x8004 with the same name calls
            // notifyDeviceDisconnected. Other event codes with a port type are ignored, as are
            // empty names.
            if (header.dbch_devicetype == DBT_DEVTYP_PORT) {
                DEV_BROADCAST_PORT portInfo = new DEV_BROADCAST_PORT(lParam.toPointer());
                String portName = portInfo.getPortName();

                if (portName != null && !portName.isEmpty()) {
                    if (eventType == DBT_DEVICEARRIVAL) {
                        logger.i(LOG_TAG + " Device connected: " + portName);
                        notifyDeviceConnected(DeviceParameters.Connection.COM, portName);
                    } else if (eventType == DBT_DEVICEREMOVECOMPLETE) {
                        logger.i(LOG_TAG + " Device disconnected: " + portName);
                        notifyDeviceDisconnected(DeviceParameters.Connection.COM, portName);
                    }
                }
            } else {
                logger.d(LOG_TAG + " Non-port device event, type=" + header.dbch_devicetype);
            }
        } catch (Exception e) {
            logger.e(LOG_TAG + " Error handling device change message", e);
        }
    }

    /**
     * Сканирование доступных портов после изменения устройств
     */
    private void scanAvailablePorts() {
        // Runs on the monitor thread, so the message loop waits until the search returns; any
        // exception is logged so the loop keeps running.
        try {
            ServiceParameters params = ServiceMain.getParameters();
            // Searches only when service parameters exist and auto-search is on; otherwise node
            // changes are just logged.
            if (params != null && params.isAutoSearch()) {
                logger.d(LOG_TAG + " Triggering port scan params");
                Serial.searchCOMPort(params);
            }
        } catch (Exception e) {
            logger.e(LOG_TAG + " Error scanning ports", e);
        }
    }

    /**
     * Checks only the start of the name, case-sensitively, for all-upper or all-lower prefixes.
     * "COM3" and "com3" pass; "Com3", an empty string and null are rejected.
     */
    @Override
    protected boolean isSerialDevice(String devicePath) {
        // Для Windows основная проверка на COM/com порты
        return devicePath != null &&
                !devicePath.isEmpty() &&
                (devicePath.startsWith("COM") || devicePath.startsWith("com"));
    }
}
