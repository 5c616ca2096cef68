/*
 * Runs a card sale over each Android link kind under Robolectric, against one TerminalStandIn TCP
 * server started for the whole class. Each test opens a fresh TCP socket to that server in setUp.
 * USB tests route bulk transfers through ShadowTerminalConnection onto that socket, the Bluetooth
 * test copies bytes between the shadowed socket's streams and the socket, and the IP test connects
 * directly. sale() builds the device through FactoryCommunication, starts a PosExchange, lets a
 * per-test Joiner act before call(), and then checks the answer. tearDown clears the project
 * statics and closes the socket so the next test starts from nothing.
 */
package ru.galtatra.communication.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.android.vidpid.DeviceInfo;
import ru.galtatra.communication.android.vidpid.DeviceStorage;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.Utils;
import standin.TerminalStandIn;

/**
 * The Android links under Robolectric. The host's part: it sets the context, attaches USB devices
 * (their bulk transfers go to the terminal stand-in through the connection shadow below), bonds
 * a Bluetooth device (its socket's streams are joined to the stand-in), and runs a sale through
 * FactoryCommunication, SADecoder and PosExchange over each link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLinksTest.ShadowTerminalConnection.class)
public class AndroidLinksTest {

    /**
     * Shared by every test in the class. It listens on a port the OS picks, which the tests read
     * back through getPort().
     */
    private static TerminalStandIn terminal;
    private Context context;
    /**
     * attach() registers devices here through the shadow, so FactoryCommunication can find them
     * when it looks for a USB device.
     */
    private UsbManager usbManager;

    /**
     * A USB connection whose bulk transfers go to the terminal stand-in over TCP: OUT writes, IN
     * waits up to the timeout and gives -1 when nothing came.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowTerminalConnection {
        /**
         * Static because Robolectric creates shadow instances itself and no test gets a reference
         * to them. setUp replaces it for each test and tearDown closes it, so every USB connection
         * opened in one test shares this single socket.
         */
        static Socket link;

        /**
         * Always grants the claim, so the code under test can go on to the bulk endpoints.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        /**
         * An OUT endpoint writes the whole buffer and reports length as sent. For IN, the USB
         * timeout becomes the socket read timeout; Math.max(1, …) matters because a socket timeout
         * of 0 means wait forever, so a USB timeout of 0 becomes 1 ms instead of blocking. A read
         * returns up to length bytes, and a timeout gives the same -1 as end of stream.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws IOException {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                link.getOutputStream().write(buffer, 0, length);
                return length;
            }
            link.setSoTimeout(Math.max(1, timeout));
            try {
                return link.getInputStream().read(buffer, 0, length);
            } catch (SocketTimeoutException e) {
                return -1;
            }
        }

        /**
         * Left empty so closing the USB connection leaves the shared socket open; tearDown closes
         * it.
         */
        @Implementation
        protected void close() {
        }
    }

    @BeforeClass
    public static void startTerminal() throws IOException {
        terminal = TerminalStandIn.listen(0);
    }

    @AfterClass
    public static void stopTerminal() throws IOException {
        terminal.close();
    }

    @Before
    public void setUp() throws IOException {
        // The provider is handed the Robolectric application, so project code that asks it for a
        // context finds one before any device is built.
        context = RuntimeEnvironment.getApplication();
        AndroidContextProvider.getInstance().setContext(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Each test gets a new connection, so bytes left in the previous test's socket stay there.
        ShadowTerminalConnection.link = new Socket("127.0.0.1", terminal.getPort());
    }

    /**
     * Robolectric resets Android's state between tests, not the project's statics.
     */
    @After
    public void tearDown() throws IOException {
        FactoryCommunication.getInstance().freeOpenedCommunications();
        DeviceStorage.getInstance().clear();
        AndroidContextProvider.getInstance().setContext(null);
        ShadowTerminalConnection.link.close();
    }

    /**
     * Builds one configuration holding one interface with two 64-byte bulk endpoints. 0x81 has the
     * IN direction bit set and 0x02 is OUT, which is what bulkTransfer's getDirection check splits
     * on. The interface class 10 is the USB CDC data class. The true argument adds the device with
     * permission already granted, so opening it needs no user prompt.
     */
    private UsbDevice attach(String name, int vendorId, int productId) {
        UsbInterface cdcData = new UsbInterface(0, 0, "data", 10, 0, 0);
        cdcData.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
        configuration.setInterfaces(new Parcelable[] {cdcData});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "terminal", "1.0",
                new UsbConfiguration[] {configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Reads the private field named device from the wrapper FactoryCommunication returns, to see
     * which concrete link it chose. Renaming that field breaks these tests only at runtime, not at
     * compile time.
     */
    private static IDevice inner(IDevice buffered) throws Exception {
        Field field = buffered.getClass().getDeclaredField("device");
        field.setAccessible(true);
        return (IDevice) field.get(buffered);
    }

    /**
     * A sale through the link the parameters choose; between opening and the exchange, joined
     * runs what the host does to reach the terminal.
     */
    private static void sale(DeviceParameters parameters, Joiner joined) throws Exception {
        IDevice device = FactoryCommunication.getInstance().getCommunication(parameters);
        SAParam request = new SAParam();
        // The amount 700 is expected back as 7.00 in the operation-id field, which the last
        // assertion checks.
        request.putString(SAParam.ID.SAF_TRX_AMOUNT, "700");
        request.putString(SAParam.ID.SAF_OPER_ID, "1");
        PosExchange exchange = new PosExchange(request, new SADecoder(device, parameters));
        exchange.setCashierRequest(new CashierRequest(null, 0));
        exchange.setNotification(new PosExchangeNotification());
        exchange.start();
        joined.join(device);
        SAParam result = exchange.call();
        // stop is called before the asserts, so the exchange is stopped even when an assertion
        // then fails. It is told whether the exchange ended OK.
        exchange.stop(true, exchange.getError() == DecodeStates.OK);
        assertEquals(DecodeStates.OK, exchange.getError());
        assertEquals("1", result.getString(SAParam.ID.SAF_TRX_STATUS));
        assertTrue(result.getString(SAParam.ID.SAF_OPERATION_ID).contains("7.00"));
    }

    interface Joiner {
        void join(IDevice device) throws Exception;
    }

    @Test
    public void robolectricIsAndroid() {
        assertEquals(Utils.OSType.ANDROID, Utils.getOSType());
    }

    @Test
    public void paxUsbCarriesASale() throws Exception {
        // Only the asserted classes tie each vendor and product pair to a link: this pair to
        // USBPax, and 0x11ca/0x219 in the next test to USBDeviceComm.
        attach("/dev/bus/usb/001/002", 0x1234, 0x101);
        sale(new DeviceParameters(), device -> assertTrue(inner(device) instanceof USBPax));
    }

    @Test
    public void cdcUsbCarriesASale() throws Exception {
        attach("/dev/bus/usb/001/003", 0x11ca, 0x219);
        sale(new DeviceParameters(), device -> assertTrue(inner(device) instanceof USBDeviceComm));
    }

    @Test
    public void bluetoothCarriesASale() throws Exception {
        // The adapter is enabled and exactly one bonded device is registered, under the name the
        // parameters then ask for.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bonded).setName("DC-T1");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        DeviceParameters parameters = new DeviceParameters();
        parameters.setConnection(DeviceParameters.Connection.BT);
        parameters.setBluetoothName("DC-T1");
        sale(parameters, device -> {
            // Once the exchange has opened the link, its BluetoothSocket is read from Bluetooth's
            // private btSocket field. Two pumps then join what the code writes to the shadow
            // socket to the TCP socket, and feed the TCP socket's replies into the shadow's input.
            Field field = Bluetooth.class.getDeclaredField("btSocket");
            field.setAccessible(true);
            BluetoothSocket socket = (BluetoothSocket) field.get(inner(device));
            pump(shadowOf(socket).getOutputStreamSink(), ShadowTerminalConnection.link.getOutputStream());
            pump(ShadowTerminalConnection.link.getInputStream(), shadowOf(socket).getInputStreamFeeder());
        });
    }

    /**
     * Copies from one stream to the other on its own thread until a read returns 0 or -1 or an
     * IOException ends it. It flushes after each chunk so bytes reach the far side at once. The
     * thread is a daemon, so a pump still blocked in read does not keep the JVM alive.
     */
    private static void pump(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // A read of 0 also ends the loop, not only end of stream.
                for (int count; (count = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, count);
                    to.flush();
                }
            } catch (IOException e) {
                // the link closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void tcpCarriesASale() throws Exception {
        DeviceParameters parameters = new DeviceParameters();
        parameters.setConnection(DeviceParameters.Connection.IP);
        // The joiner does nothing here, because the IP link connects straight to TerminalStandIn's
        // port.
        parameters.setIpAddress(new InetSocketAddress("127.0.0.1", terminal.getPort()));
        sale(parameters, device -> {
        });
    }

    @Test
    public void registeredPaxDeviceIsReachedThroughThePaxLibrary() throws Exception {
        // Registers the vendor and product pair as pax in DeviceStorage before attaching. tearDown
        // clears the storage so this entry does not reach other tests.
        DeviceStorage.getInstance().save(new DeviceInfo("abcd", "1234", "pax", "Model X"));
        attach("/dev/bus/usb/001/004", 0xabcd, 0x1234);
        IDevice device = FactoryCommunication.getInstance().getCommunication(new DeviceParameters());
        assertTrue(inner(device) instanceof USBPax);
    }

    @Test
    public void detachedDeviceIsBuiltAnew() throws Exception {
        UsbDevice usb = attach("/dev/bus/usb/001/005", 0x11ca, 0x219);
        FactoryCommunication factory = FactoryCommunication.getInstance();
        IDevice device = factory.getCommunication(new DeviceParameters());
        assertTrue(device.open());
        // While the device is open, a second lookup with equal parameters returns the same
        // instance.
        assertSame(device, factory.getCommunication(new DeviceParameters()));

        // The detach broadcast is delivered on the main looper, so idle() runs the receivers
        // before the asserts check that the device closed and that a new one is built.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(device.isClosed());
        assertNotSame(device, factory.getCommunication(new DeviceParameters()));
    }
}
