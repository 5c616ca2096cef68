/*
 * Drives one jssc SerialPort through the IDevice calls: init checks the configured name against
 * the listed ports and creates the port, open opens it at 115200 baud 8N1, read and write move
 * bytes, and close drains output and clears both init and open, so init must run before the next
 * open. Each call records its outcome in error and may leave a detail in addErrDescription for
 * getErrorDescription. Static helpers find a matching device's port for ServiceParameters, on
 * Linux by USB vendor and product IDs in sysfs and on Windows through WMIC.
 */
package ru.galtatra.communication.pc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class Serial implements IDevice {

    /**
     * Upper bound on the byte count of one readBytes request in read.
     */
    public static final int MAX_INPUT_BUFFER_SIZE = 2048;

    /**
     * Last outcome of any call; it starts as NO_INIT until init finds the port.
     */
    private ErrorNetwork error = ErrorNetwork.NO_INIT;
	private boolean isInit = false;
	private boolean isOpen = false;
	private SerialPort serial = null;
	private String name = null;
	private String addErrDescription;
	/**
	 * Regex built from the configured port name by init; the static checkPort matches /dev entries
	 * against it.
	 */
	private Pattern pattern;

	private static Log logger = Log.getInstance();

    /**
     * Vendor IDs compared in searchCOMPortLinux with the idVendor value read from sysfs.
     */
    private static int verifoneVID = 0x11ca;
    private static int paxVID = 0x1234;

    private enum PaxPID {
        ALL_PAX(0x0101);

        private final int value;

        PaxPID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int value) {
            for (PaxPID e : values()) {
                if (e.getValue() == value) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Product IDs accepted by searchCOMPortLinux; together with PaxPID it is checked apart from
     * the vendor ID, so any listed product ID passes with either vendor ID.
     */
    private enum VerifonePID {
        VxUART_680 (0x0217),
        VxUART_520 (0x0218),
        VxUART_820 (0x0219),
        VxUART_805 (0x0220),
        VxUART_825 (0x0221),
        VxUART_52G (0x0222),
        VxUART_68C (0x0223),
        VxUART_68B (0x0225),
        VxUART_68W (0x0226),
        VxUART_52S (0x0227),
        VxUART_820D (0x0228),
        VxUART_805D (0x0229),
        VxUART_675 (0x022a),
        VxUART_68G (0x022b),
        VxUART_67G (0x022c),
        VxUART_6903G (0x022d),
        VxUART_685 (0x022e),
        VxUART_V200t_Composite(0xaaaa),
        VxUART_V200t_Serial(0x0300);

        private final int value;

        VerifonePID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static boolean contains(int value) {
            for (VerifonePID e : values()) {
                if (e.getValue() == value) {
                    return true;
                }
            }
            return false;
        }
    }

	/**
	 * On the first call the configured port must be listed, and the first name matching its
	 * pattern must equal it exactly. Otherwise the result is ERR_INIT_PARAMS and isInit stays
	 * false. Once initialised, threads not named "local…" read and log any waiting bytes instead.
	 * A failure there sets ERR_OPEN, but the method still returns true. Synchronized: the device
	 * loop re-inits the cached device while an HTTP exchange inits it, and only one creates the port.
	 */
	@Override
	public synchronized boolean init(IParameters param) {

		if (!isInit) {
			DeviceParameters deviceParameters = null;
			if (param instanceof DeviceParameters) {
				deviceParameters = (DeviceParameters) param;
                String comPortName = deviceParameters.getComPort();
                String validRegexFromPortName = Utils.createRegexByPortName(comPortName);
                pattern = Pattern.compile(validRegexFromPortName);

                String[] portNamesByPattern = SerialPortList.getPortNames(pattern);
                if (portNamesByPattern.length > 0 && portNamesByPattern[0].equals(comPortName)) {
                    name = comPortName;
                    serial = new SerialPort(name);
                    isInit = true;
                    error = ErrorNetwork.OK;
                    pattern = Pattern.compile(Utils.createRegexByPortName(name));
                } else {
                    isInit = false;
                    error = ErrorNetwork.ERR_INIT_PARAMS;
                    // The message shows the regex, not the configured name.
                    addErrDescription =
                            Serial.class.getSimpleName() + " port " + pattern + " not found";
                }
            } else {
                // A parameter object of another type leaves isInit false and sets no description.
                error = ErrorNetwork.ERR_INIT_PARAMS;
            }
		} else {
		    String threadName = Thread.currentThread().getName();
		    if (!threadName.startsWith("local")) {
                try {
                    byte[] data = serial.readBytes();
                    if (null != data) {
                        logger.d("!!!! open read " + new String(data));
                    }
                } catch (SerialPortException e) {
                    error = ErrorNetwork.ERR_OPEN;
                    addErrDescription = e.getMessage();
                }
            }
		}
		return isInit;
	}

	/**
	 * Returns isOpen. Before init it only sets NO_INIT. If already flagged open it re-checks the
	 * port and clears the flag when the port has closed, so the next call opens it again.
	 * Otherwise it opens the port and sets 115200 baud, 8 data bits, one stop bit, no parity. If
	 * the port is found already opened while the flag is false, nothing changes and false is
	 * returned.
	 */
	@Override
	public boolean open() {
		if (!isInit) {
			error = ErrorNetwork.NO_INIT;
		} else if (isOpen) {
			if (serial.isOpened()) {
				error = ErrorNetwork.OK;
			} else {
				isOpen = false;
				error = ErrorNetwork.NO_OPEN;
            }
        } else {
            try {
                if (!serial.isOpened()) {
                    // The assignment stores openPort's result; setParams or the read below may
                    // still throw, which sets ERR_OPEN while isOpen stays true.
                    if (isOpen = serial.openPort()) {
                        logger.d(getClass().getSimpleName() + " method: open");
                        serial.setParams(SerialPort.BAUDRATE_115200,
                                SerialPort.DATABITS_8,
                                SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE);
                        error = ErrorNetwork.OK;
                        // Takes any bytes already waiting and logs them, so a later read does not
                        // return them.
                        byte[] data = serial.readBytes();
                        if (null != data) {
                            logger.d("!!!! open read " + new String(data));
                        }
                    } else {
                        error = ErrorNetwork.ERR_OPEN;
                    }
                }
            } catch (SerialPortException e) {
                error = ErrorNetwork.ERR_OPEN;
                addErrDescription = e.getMessage();
            }
        }
		return isOpen;
	}

	/**
	 * Copies up to read.length bytes to the start of read and returns their count, or -1 with
	 * error set to TIMEOUT, ERR_READ or NO_OPEN; a null or empty array gives ERR_READ. It asks for
	 * the bytes already waiting, capped by the array length and MAX_INPUT_BUFFER_SIZE, or for the
	 * whole capped array when nothing is waiting, in which case readBytes waits up to
	 * DEFAULT_RECV_TIMEOUT for that many bytes.
	 */
	@Override
    public int read( byte[] read ) {
        int result = -1;

        if ( null != read && read.length > 0 ) {
            byte[] buffer = null;
            if (isOpen()) {
                error = ErrorNetwork.ERR_READ;
                try {
                    int inputCount = serial.getInputBufferBytesCount();
                    // For example 10 bytes waiting and a 64-byte array ask for 10; nothing waiting
                    // and a 4096-byte array ask for 4096, which the next line cuts to 2048.
                    int readBytes = Math.min(read.length, (inputCount > 0) ? inputCount : read.length);
                    readBytes = (readBytes <= MAX_INPUT_BUFFER_SIZE) ? readBytes : MAX_INPUT_BUFFER_SIZE;

                    buffer = serial.readBytes(readBytes, DEFAULT_RECV_TIMEOUT);

                    error = (null != buffer && buffer.length > 0) ?
                            ErrorNetwork.OK : ErrorNetwork.ERR_READ;
                    if (error == ErrorNetwork.OK) {
                        // buffer is never longer than read, since the request was capped by
                        // read.length.
                        System.arraycopy(buffer, 0, read, 0, buffer.length);
                        result = buffer.length;
                    }
                } catch (SerialPortTimeoutException e) {
                    error = ErrorNetwork.TIMEOUT;
                } catch (Exception ex) {
                    error = ErrorNetwork.ERR_READ;
                    addErrDescription = ex.getMessage();
                }
            } else {
                error = ErrorNetwork.NO_OPEN;
            }
            if (error == ErrorNetwork.OK && null != buffer)
                logger.d(name + " : read", buffer);
        } else {
            error = ErrorNetwork.ERR_READ;
        }
        return result;
    }

	/**
	 * Returns write.length when jssc reports the whole array written; a null array or a closed
	 * port returns -1 and leaves error unchanged.
	 */
	@Override
	public int write( byte[] write ) {
	    int result = -1;
		if ( null != write && isOpen() ) {
		    try {
                if (serial.writeBytes(write)) {
                    error = ErrorNetwork.OK;
                    result = write.length;
                    logger.d(name + " : written", write);
                } else {
                    error = ErrorNetwork.ERR_WRITE;
                }
            } catch (Exception ex) {
                error = ErrorNetwork.ERR_WRITE;
                addErrDescription = ex.getMessage();
            }
		}
		return result;
	}

	/**
	 * Polls every 100 ms until the output buffer is empty, with no time limit, then closes the
	 * port. The finally block clears both flags even on failure, so init must run again and will
	 * create a new SerialPort; the result is true on every path.
	 */
	@Override
	public boolean close() {
	    if (serial != null) {
            try {
                if (serial.isOpened()) {
                    while (serial.getOutputBufferBytesCount() > 0) {
                        Thread.sleep(100);
                    }
                    serial.closePort();
                }
            } catch (Exception ex) {
                error = ErrorNetwork.ERR_CLOSE;
                addErrDescription = ex.getMessage();
            } finally {
                isOpen = false;
                isInit = false;
            }
        }
		return !isOpen;
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}
	
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Hands out the last extra detail once, prefixed with ". ", then clears it, so a second call
	 * returns an empty string.
	 */
	@Override
	public String getErrorDescription() {
		StringBuilder description = new StringBuilder();
		if ( null != addErrDescription ) {
			description.append(". ");
			description.append(addErrDescription);
			addErrDescription = null;
		}
		return description.toString();
	}

    @Override
    public boolean isOpen() {
		return isOpen;
    }
	
	@Override
	public boolean isInit() {
		return isInit;
	}

    /**
     * Sleeps 100 ms first, then reports true only when the port exists, is open and both buffer
     * counts can be read; exceptions are logged and give false.
     */
    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(100);
            if ( null == serial || !serial.isOpened() ) {
                return false;
            }
            if ( serial.getOutputBufferBytesCount() >= 0 && serial.getInputBufferBytesCount() >= 0 ) {
                return true;
            }
        } catch (SerialPortException e) {
            logger.e("Serial checkDevice Error checkDevice SerialPortException", e);
        } catch (InterruptedException e) {
            logger.e("Serial checkDevice Error checkDevice InterruptedException", e);
        }
        logger.e("checkDevice");
        return false;
    }

    /**
     * Walks /sys/bus/usb/devices, reading each device's idVendor and idProduct as hex; a device
     * lacking either is skipped, and an unparsable one becomes 0 and never matches. For a device
     * with a listed vendor and product ID it checks that device's interface folders for an entry
     * named like one of the ports jssc lists, and stores the first such full port name. It returns
     * at the first hit and leaves parameters unchanged when none is found.
     */
    public static void searchCOMPortLinux(ServiceParameters parameters){

        String[] portNames = SerialPortList.getPortNames();
        List<String> portStringList = new ArrayList<String>(portNames.length);
        Collections.addAll(portStringList,portNames);

        File[] usbDevices = (new File("/sys/bus/usb/devices")).listFiles();
        for(File usbDevice : usbDevices) {

            // read vid and pid
            String uvid = Utils.readOneLine(new File(usbDevice, "idVendor"));
            String upid = Utils.readOneLine(new File(usbDevice, "idProduct"));
            String name = Utils.readOneLine(new File(usbDevice, "product"));
            if (uvid == null || upid == null) continue;
            if (name == null) name = "USB Serial Port";

            int vid,pid;
            try {
                vid = Integer.parseInt(uvid, 16);
                pid = Integer.parseInt(upid, 16);
            } catch (NumberFormatException ex) {
                vid = pid = 0;
            }
            if ((verifoneVID == vid || paxVID == vid) && (VerifonePID.contains(pid) || PaxPID.contains(pid))) {
                String usbId = usbDevice.getName();
                File[] fileList = usbDevice.listFiles();
                File fileV;
                for(File port : fileList) {
                    // Interface folders carry the device's own name, e.g. "1-1:1.0" inside device
                    // "1-1".
                    if (port.isDirectory() && port.getName().contains(usbId) == true) {
                        for(String portStr : portStringList) {
                            String pname = (new File(portStr)).getName();
                            fileV = new File(port,"tty");
                            // The tty entry sits either directly in the interface folder or under
                            // its tty folder, e.g. ".../1-1:1.0/tty/ttyACM0" for "/dev/ttyACM0".
                            if(new File(port,pname).exists() == true || new File(fileV,pname).exists() == true) {
                                parameters.setComPort(portStr);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only for a COM connection: asks WMIC for PnP entities whose caption contains "(COM" and
     * whose manufacturer fits the filter, then reads the digits after the first "(COM" in the
     * output as the port number, e.g. "... (COM7)" sets 7.
     */
    private static void searchCOMPortWindows(ServiceParameters parameters) {
        if (parameters != null && parameters.getConnection() == DeviceParameters.Connection.COM) {
            List<String> cmd = new ArrayList<>();
            cmd.add(0,"WMIC");
            cmd.add("Path");
            cmd.add("Win32_PnPEntity");
            cmd.add("where");
            cmd.add("Caption like '%(COM%' AND (Manufacturer like '%veri%' OR Manufacturer like '%pax%')");
            cmd.add("get");
            cmd.add("Name");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            try {
                Process process = pb.start();
                // WMIC waits for its standard input to close before it exits
                process.getOutputStream().close();
                try (BufferedInputStream processReader = new BufferedInputStream(process.getInputStream())) {
                    try (BufferedInputStream errReader = new BufferedInputStream(process.getErrorStream())) {
                        // Output is read only after the process ends and only when nothing was
                        // written to standard error; a single read of the bytes that available()
                        // reports is used.
                        process.waitFor();
                        if (errReader.read() == -1) {
                            byte[] buffer = new byte[processReader.available()];
                            int length = processReader.read(buffer);
                            if (length > 0) {
                                String output = new String(buffer, StandardCharsets.UTF_8);
                                String searchString = "(COM";
                                int start = output.indexOf(searchString) + searchString.length();
                                int end = start;
                                while (end < output.length() && Character.isDigit(output.charAt(end))) {
                                    end++;
                                }
                                if (end > start) {
                                    int comPort = Integer.parseInt(output.substring(start, end));
                                    parameters.setComPortNumber(comPort);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | NullPointerException | IndexOutOfBoundsException | SecurityException | InterruptedException e) {
                // Any of these failures prints its message and leaves parameters unchanged; an
                // interrupt restores the thread's interrupt flag.
                System.out.println(e.getMessage());
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Dispatches on the OS type: Android returns without searching, and any OS type without a case
     * throws FileNotFoundException.
     */
    public static void searchCOMPort(ServiceParameters parameters) throws FileNotFoundException {
        Utils.OSType os = Utils.getOSType();
        switch (os) {
            case WINDOWS:
                searchCOMPortWindows(parameters);
                break;
            case LINUX:
                searchCOMPortLinux(parameters);
                break;
            case ANDROID:
                break;
            default:
                throw new FileNotFoundException("No extended serial on " + os.name());
        }
    }

    /**
     * True when /dev holds a device node, neither directory nor regular file, whose name the
     * port's regex finds; false when the regex is unset or /dev is missing.
     */
    private static boolean checkPort(Serial serial, String portName) {
        String path = "/dev/";
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files.length > 0) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (!file.isDirectory() && !file.isFile() && serial.pattern != null &&
                            serial.pattern.matcher(fileName).find()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isClosed() {
        return !isOpen;
    }
}
