/*
 * Chooses a connection class for a USB device from its vendor and product IDs. USBPax is chosen
 * for devices handled through the PAX library and USBDeviceComm for plain bulk transfer; null is
 * returned when nothing matches and CDC mode is off. Given a device, only that device is
 * classified. Given null, UsbManager's device list is scanned and the first matching device is
 * taken, with a CDC fallback on the first listed device. Fixed IDs come from the constants and the
 * two PID enums, and further pairs come from DEVICE_STORAGE, whose mode string decides between the
 * two classes.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.android.vidpid.DeviceInfo;
import ru.galtatra.communication.android.vidpid.DeviceStorage;
import ru.galtatra.util.logging.Log;

public class USBFactory {
    private static Log logger = Log.getInstance();
    private static final int verifoneVID = 0x11ca;
    private static final int paxVID = 0x1234;
    private static final int paxVIDExt = 0x327;
    private static final int paxAndroidVID = 0x2fb8;
    private static final int paxAndroidVIDExt3 = 0x1a86;
    private static final int paxAndroidVIDExt4 = 0x2FB;

    /**
     * Shared lookup of extra VID/PID pairs. It is read on every call, so entries present at call
     * time take part in matching.
     */
    public static DeviceStorage DEVICE_STORAGE = DeviceStorage.getInstance();


    private USBFactory() {}


    /**
     * Product IDs accepted under verifoneVID. contains() scans all values linearly, so their order
     * does not affect the result.
     */
    private enum VerifonePID {
        VxUART_680 ( 0x217),
        VxUART_520 ( 0x218),
        VxUART_820 ( 0x219),
        VxUART_805 ( 0x220),
        VxUART_825 ( 0x221),
        VxUART_52G ( 0x222),
        VxUART_68C ( 0x223),
        VxUART_68B ( 0x225),
        VxUART_68W ( 0x226),
        VxUART_52S ( 0x227),
        VxUART_820D( 0x228),
        VxUART_805D( 0x229),
        VxUART_675 ( 0x22a),
        VxUART_68G ( 0x22b),
        VxUART_67G ( 0x22c),
        VxUART_6903G( 0x22d),
        VxUART_685 ( 0x22e),
        VxUART_V200t_Composite ( 0xAAAA),
        VxUART_V200t_Serial ( 0x0300);

        private final int value;

        VerifonePID(int newValue) {
            value = newValue;
        }

        public static boolean contains(int code) {
            for (VerifonePID e : values()) {
                if (e.getValue() == code) return true;
            }
            return false;
        }

        public int getValue() { return value; }
    }

    /**
     * Product IDs for the PAX vendors. contains() is used only with paxVID and paxVIDExt; for the
     * Android vendor IDs, single members are compared by value.
     */
    private enum PaxPID {
        PAX_TRADITIONAL_1 (0x101),
        PAX_TRADITIONAL_2 (0x102),
        PAX_TRADITIONAL_3 (0x103),
        PAX_TRADITIONAL_4 (0x104),
        PAX_TRADITIONAL_5 (0x105),
        PAX_TRADITIONAL_6 (0x106),
        PAX_TRADITIONAL_7 (0x107),
        PAX_TRADITIONAL_8 (0x108),
        PAX_TRADITIONAL_9 (0x109),
        PAX_TRADITIONAL_EXT_1 (0x920B),
        PAX_TRADITIONAL_EXT_2 (0x920D),
        PAX_TRADITIONAL_EXT_3 (0x920F),
        PAX_D230 (0x1101),
        PAX_D230_CDC (0x1102),
        ALL_PAX_ANDROID(0x21A6),

        PAX_MODULE_CM8F (0xFE0C),
        PAX_ANDROID_AF6 (0x2556),
        PAX_ANDROID_PS300 (0x412),
        PAX_ANDROID_IM30 (0x2259),
        PAX_ANDROID_A8900 (0x2569);


        private final int value;

        PaxPID(int newValue) {
            value = newValue;
        }

        public static boolean contains(int code) {
            for (PaxPID e : values()) {
                if (e.getValue() == code) return true;
            }
            return false;
        }

        public int getValue() { return value; }
    }

    private enum TerminalType {TYPE_UNKNOWN, TYPE_PAX, TYPE_PAX_ANDROID, TYPE_VERIFONE}


    /**
     * A null usbDevice makes the method search all attached devices. isModeCDC lets unmatched
     * devices fall back to USBDeviceComm; without it, such devices yield null.
     */
    public static IDevice getCommunication(Context context, UsbDevice usbDevice, boolean isModeCDC) {
        IDevice communication = null;
        // Fetched once per call. The map goes from a vendor ID to the set of product IDs stored
        // for it.
        Map<Integer, Set<Integer>> deviceVidPid = DEVICE_STORAGE.getVidPidMapping();

        if (usbDevice == null) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            logger.d("count USB device = " + usbManager.getDeviceList().size());

            for(UsbDevice device : usbManager.getDeviceList().values()) {
                logger.v(device.toString());
                // For each device, the rules are tried in a fixed order: the VerifonePID list, the
                // PaxPID list under the PAX vendors, the Android vendors, the stored mapping, and
                // finally the single-device CDC case.
                if (verifoneVID == device.getVendorId() && VerifonePID.contains(device.getProductId())){
                    // Permission is requested without waiting for the answer. The trial open below
                    // decides whether the device is taken now.
                    boolean hasPermission = usbManager.hasPermission(device);
                    if (!hasPermission){
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
                        logger.i("USBFactory:  Request permission for USB device");
                        usbManager.requestPermission(device, mPermissionIntent);
                    }

                    // A trial open: a null connection skips this device and the scan moves on.
                    // Otherwise the connection is closed at once, so USBDeviceComm can open its
                    // own later.
                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);

                    if (usbDeviceConnection == null){
                        logger.d("usbDeviceConnection = null");
                        continue;
                    }
                    usbDeviceConnection.close();
                    communication = new USBDeviceComm("USB Verifone ", context, device);
                    logger.d("Find USB VeriFone adapter " + device.getVendorId() + " " + device.getProductId());

                    break;

                } else if ((paxVID == device.getVendorId() || paxVIDExt == device.getVendorId()) && PaxPID.contains(device.getProductId())) {
                    communication = new USBPax(context, device);
                    logger.d("Find USB PAX adapter " + device.getVendorId() + " " + device.getProductId());

                    break;
                } else if ((paxAndroidVID == device.getVendorId() || paxAndroidVIDExt3 == device.getVendorId() || paxAndroidVIDExt4 == device.getVendorId())) {
                    // Product IDs split on their top hex digit: 0 or 1, meaning below 0x2000, goes
                    // to the first group and anything else to the named modules. Example: 0x1102 &
                    // 0xF000 = 0x1000 picks the first group and matches PAX_D230_CDC, giving
                    // USBDeviceComm. 0x2556 & 0xF000 = 0x2000 picks the second group and matches
                    // PAX_ANDROID_AF6, giving USBPax.
                    if((device.getProductId() & 0xF000) == 0 || (device.getProductId() & 0xF000) == 0x1000) {
                        if (PaxPID.PAX_D230_CDC.value == device.getProductId()) {
                            communication = new USBDeviceComm("USB PAX D230 CDC ", context, device);
                            logger.d("Find USB PAX D230 CDC adapter " + device.getVendorId() + " " + device.getProductId());
                        } else {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX adapter " + device.getVendorId() + " " + device.getProductId());
                        }
                    } else {
                        if (PaxPID.PAX_MODULE_CM8F.value == device.getProductId()) {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX module CM8F " + device.getVendorId() + " " + device.getProductId());
                        } else if (PaxPID.PAX_ANDROID_AF6.value == device.getProductId()) {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX module AF6 " + device.getVendorId() + " " + device.getProductId());
                        } else if (PaxPID.PAX_ANDROID_PS300.value == device.getProductId()) {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX module PS300 " + device.getVendorId() + " " + device.getProductId());
                        } else if (PaxPID.PAX_ANDROID_A8900.value == device.getProductId()) {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX module A8900 " + device.getVendorId() + " " + device.getProductId());
                        } else if (PaxPID.PAX_ANDROID_IM30.value == device.getProductId()) {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX module IM30 " + device.getVendorId() + " " + device.getProductId());
                        } else {
                            // Any other product ID under these vendors in the upper range uses
                            // plain bulk transfer.
                            communication = new USBDeviceComm("USB PAX Android ", context, device);
                            logger.d("Find USB PAX Android adapter " + device.getVendorId() + " " + device.getProductId());
                        }
                    }

                    // Every device of these vendors ends the scan, whichever class was chosen.
                    break;
                } else if (deviceVidPid.containsKey(device.getVendorId()) && Objects.requireNonNull(deviceVidPid.get(device.getVendorId())).contains(device.getProductId())) {
                        // The stored mode "PAX", compared ignoring case, selects USBPax; a null or
                        // other mode selects USBDeviceComm. The requireNonNull check above throws
                        // if the vendor key maps to null.
                        DeviceInfo deviceInfo = DEVICE_STORAGE.getDeviceByPidAndVid(device.getVendorId(), device.getProductId());
                        if (deviceInfo.getMode() != null && deviceInfo.getMode().equalsIgnoreCase("PAX")) {
                            communication = new USBPax(context, device);
                            logger.d("Find USB PAX module " + deviceInfo.getModel() + " " + device.getVendorId() + " " + device.getProductId());
                        } else {
                            logger.d("Find USB " + deviceInfo.getModel());
                            communication = new USBDeviceComm("USB Device ", context, device);
                        }
                } else if (usbManager.getDeviceList().size() == 1 && isModeCDC) {
                    // Reached only when the list holds exactly one device and CDC mode is on, so
                    // that device gets a CDC connection.
                    logger.d("Unknown device. Create CDC connection");
                    communication = new USBDeviceComm("USB Device ", context, device);
                } else {
                    logger.d("Unknown device.");
                }
            }

            // Fallback after the scan: with no match, a non-empty list and CDC mode on, the first
            // device returned by the map's iterator gets a CDC connection, whatever its IDs.
            if (communication == null && !usbManager.getDeviceList().isEmpty() && isModeCDC) {
                Iterator<UsbDevice> itDevices = usbManager.getDeviceList().values().iterator();
                if (itDevices.hasNext()) {
                    UsbDevice device = itDevices.next();
                    logger.d("Unknown device. Create CDC connection");
                    communication = new USBDeviceComm("USB Device ",
                            context, device);
                }
            }
        } else {
            int productId = usbDevice.getProductId();
            int vendorId = usbDevice.getVendorId();

            // Unlike the scan, this path has no permission request and no trial open here; the
            // USBDeviceComm constructor requests permission itself.
            if (verifoneVID == vendorId && VerifonePID.contains(productId)){
                logger.d("checking USB VeriFone adapter " + vendorId + " " + productId);
                communication = new USBDeviceComm("USB Verifone ", context, usbDevice);
            } else if ((paxVID == vendorId || paxVIDExt == vendorId) && PaxPID.contains(productId)) {
                logger.d("Find USB PAX adapter " + vendorId + " " + productId);
                communication = new USBPax(context, usbDevice);
            } else {
                if ((paxAndroidVID == vendorId || paxAndroidVIDExt3 == vendorId || paxAndroidVIDExt4 == vendorId)){
                    if((productId & 0xF000) == 0 || (productId & 0xF000) == 0x1000) {

                        if (PaxPID.PAX_D230_CDC.value == productId) {
                            logger.d("Find USB PAX D230 CDC adapter " + vendorId + " " + productId);

                            communication = new USBDeviceComm("USB PAX Android ", context, usbDevice);
                        } else {
                            logger.d("Find USB PAX adapter " + vendorId + " " + productId);
                            communication = new USBPax(context, usbDevice);
                        }
                    } else {
                        if (PaxPID.PAX_MODULE_CM8F.value == productId) {
                            communication = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module CM8F " + vendorId + " " + productId);
                        } else if (PaxPID.PAX_ANDROID_AF6.value == productId) {
                            communication = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module AF6 " + vendorId + " " + productId);
                        } else if (PaxPID.PAX_ANDROID_PS300.value == productId) {
                            communication = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module PS300 " + vendorId + " " + productId);
                        } else if (PaxPID.PAX_ANDROID_A8900.value == productId) {
                            communication = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module A8900 " + vendorId + " " + productId);
                        } else if (PaxPID.PAX_ANDROID_IM30.value == productId) {
                            communication = new USBPax(context, usbDevice);
                            logger.d("Find USB PAX module IM30 " + vendorId + " " + productId);
                        } else {
                            logger.d("Find USB PAX Android adapter " + vendorId + " " + productId);
                            communication = new USBDeviceComm("USB PAX Android ", context, usbDevice);
                        }
                    }
                } else if (deviceVidPid.containsKey(vendorId) && Objects.requireNonNull(deviceVidPid.get(vendorId)).contains(productId)) {
                    // Same mode rule as in the scan: "PAX" selects USBPax, and anything else
                    // selects USBDeviceComm.
                    DeviceInfo deviceInfo = DEVICE_STORAGE.getDeviceByPidAndVid(vendorId, productId);
                    if (deviceInfo.getMode() != null && deviceInfo.getMode().equalsIgnoreCase("PAX")) {
                        communication = new USBPax(context, usbDevice);
                        logger.d("Find USB PAX module " + deviceInfo.getModel() + " " + vendorId + " " + productId);
                    } else {
                        logger.d("Find USB " + deviceInfo.getModel());
                        communication = new USBDeviceComm("USB Device ", context, usbDevice);
                    }
                } else {
                    // Without CDC mode, an unknown device leaves communication null.
                    if (isModeCDC) {
                        logger.d("Unknown device. Create CDC connection");
                        communication = new USBDeviceComm ("USB Device ", context, usbDevice);
                    }
                    logger.d("Unknown device. ModeCDC false");
                }
            }
        }
        // communication is null here when no rule applied.
        logger.d("communication = " + communication);
        return communication;
    }
}
