/*
 * Hands out IDevice connections for COM, IP and Bluetooth settings and caches each one that
 * initializes, so a later request with matching settings gets the same object back. The single
 * instance is made on demand, and its constructor records the OS type that picks the platform
 * class behind each connection. Every new device is wrapped in a BufferedDevice. Cached entries
 * can be tagged with a terminal ID and looked up by it, and freeOpenedCommunications empties the
 * cache.
 */
package ru.galtatra.communication;

import android.bluetooth.BluetoothAdapter;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import ru.galtatra.communication.android.Bluetooth;
import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.communication.pc.TcpClient;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class FactoryCommunication {
    private static final String LOG_TAG = FactoryCommunication.class.getSimpleName();
    private static Log logger = Log.getInstance();
    /**
     * Stays UNKNOWN until getInstance first builds the instance; all three create methods switch
     * on it.
     */
    private static Utils.OSType os = Utils.OSType.UNKNOWN;
    private static FactoryCommunication factoryComm = null;
    private static ConcurrentLinkedDeque<DeviceInformation> deviceList = new ConcurrentLinkedDeque<>();

    private FactoryCommunication() {
        os = Utils.getOSType();
    }

    public static synchronized FactoryCommunication getInstance() {
        if (factoryComm == null) {
            factoryComm = new FactoryCommunication();
        }

        return factoryComm;
    }

    public synchronized IDevice getCommunication(DeviceParameters parameters) {
        DeviceParameters.Connection connection = parameters.getConnection();
        IDevice device = null;
        //начинаем поиск девайса в списке ранее иницализируемых
        String addParam = null;
        switch (connection) {
            case COM:
                addParam = parameters.getComPort();
                break;

            case IP:
                addParam = parameters.getIpAddress().toString();
                break;

            case BT:
                addParam = parameters.getBluetoothName();
                break;
        }
        DeviceInformation deviceInformation = new DeviceInformation(null, connection, addParam);
        if (deviceList.contains(deviceInformation)) {
            Iterator<DeviceInformation> iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                DeviceInformation tempInfo = iterator.next();
                if (tempInfo.equals(deviceInformation)) {
                    logger.v(LOG_TAG + " found device info");
                    // On Android a cached COM device that reports closed is dropped and closed and
                    // the search goes on; if nothing else matches, a fresh device is built below.
                    if (connection == DeviceParameters.Connection.COM
                            && os == Utils.OSType.ANDROID
                            && tempInfo.getDevice().isClosed() == true) {
                        boolean remove = deviceList.remove(tempInfo);
                        tempInfo.getDevice().close();
                        logger.v(LOG_TAG + " device info remove = " + remove);
                        continue;
                    }
                    // A cached device that lost its init state is re-initialized with the current
                    // parameters and returned whatever init reports.
                    if (tempInfo.getDevice().isInit() == false) {
                        tempInfo.getDevice().init(parameters);
                    }
                    return tempInfo.getDevice();
                }
            }
        }

        try {
            switch (connection) {
                case COM:
                    device = new BufferedDevice(createUsbHost(parameters.isModeCDC()));
                    break;

                case IP:
                    device = new BufferedDevice(createTcpClient());
                    break;

                case BT:
                    device = new BufferedDevice(createBTClient(parameters.getBluetoothName()));
                    break;
                default:
                    break;

            }

            // Reached only for connection types other than COM, IP and BT, since those cases
            // always build a BufferedDevice, even around a null inner device.
            if (device == null) {
                return device;
            }

            logger.v(LOG_TAG + " try device init");
            // A failed init returns the device uncached, so the next call builds a new one; a
            // BufferedDevice around null, such as BT off Android, fails here because its init
            // returns false.
            if (!device.init(parameters)) {
                return device;
            }

            DeviceInformation devInfo = new DeviceInformation(device, connection, addParam);
            deviceList.add(devInfo);
            logger.v(LOG_TAG + " device info add = " + device);
            return devInfo.getDevice();

        } catch (Exception e) {
            logger.e(LOG_TAG + " error initializing device: " + e.getMessage(), e);
        }
        // After an exception this is null if building the device threw, or the uncached device if
        // init threw.
        return device;
    }

    public synchronized void freeOpenedCommunications() {
        // Every entry is removed, but only devices reporting open are closed.
        while (deviceList.size() > 0) {
            DeviceInformation deviceInformation = deviceList.remove();

            IDevice device = deviceInformation.getDevice();
            if (device != null) {
                if (device.isOpen()) {
                    device.close();
                }
            }
        }
    }

    private IDevice createTcpClient() {
        IDevice pTcpClient = null;

        switch (os) {
            case WINDOWS:
            case LINUX:
            case ANDROID:
                pTcpClient = new TcpClient();
                break;

            default:
                break;
        }
        return pTcpClient;
    }

    private IDevice createBTClient(String btConnName) {
        IDevice pBTClient = null;

        switch (os) {
            case ANDROID:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A Bluetooth client is made only on Android with a default adapter that exists
                // and is enabled; otherwise null.
                if (adapter != null && adapter.isEnabled()) {
                    pBTClient = new Bluetooth(btConnName);
                }
                break;

            default:
                break;
        }
        return pBTClient;
    }

    private IDevice createUsbHost(boolean isModeCDC) {
        IDevice pUsbHost = null;

        switch (os) {
            case WINDOWS:
            case LINUX:
                pUsbHost = new Serial();
                break;

            case ANDROID:
                pUsbHost = USBFactory.getCommunication(AndroidContextProvider.getInstance().getContext(), null, isModeCDC);
                break;

            default:

                break;
        }

        return pUsbHost;
    }

    /**
     * Tags the first cached entry whose device equals the given one; an empty ID, a null device or
     * an uncached device changes nothing.
     */
    public void setTerminalID(String terminalID, IDevice device) {
        if (Utils.isNullOrEmpty(terminalID) || device == null) {
            return;
        }

        for (DeviceInformation deviceInformation : deviceList) {
            if (device.equals(deviceInformation.getDevice())) {
                deviceInformation.setIdTerminal(terminalID);
                break;
            }
        }
    }

    /**
     * Returns the first cached device tagged with this ID, or null for an empty ID or no match.
     */
    public IDevice getTerminalByID(String terminalID) {
        if (Utils.isNullOrEmpty(terminalID)) {
            return null;
        }

        for (DeviceInformation deviceInformation : deviceList) {
            if (terminalID.equals(deviceInformation.getIdTerminal())) {
                return deviceInformation.getDevice();
            }
        }

        return null;
    }
}
