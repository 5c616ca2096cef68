/*
 * Holds a device's connection settings and converts them to and from a flat map of string names to
 * string values. Each setting is a field tagged with AnnoParameters, whose name is the map key and
 * whose type string picks how the value is parsed in fill and formatted in get. Both walk the
 * declared fields of this class by reflection, so adding a setting means adding a tagged field
 * whose type both switches handle. The constructor supplies defaults that fill overwrites only for
 * keys present with non-empty text, and the copy constructor duplicates every tagged field.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.galtatra.util.logging.Log;

public class DeviceParameters implements IParameters {
    /**
     * Map keys used as AnnoParameters names below; fill looks values up and get stores them under
     * exactly these strings.
     */
    public static final String PARAM_TRIPLEACK = "TRIPLEACK";
    public static final String PARAM_IPADDRESS = "IPADDRESS";
    public static final String PARAM_READTIMEOUT = "READTIMEOUT";
    public static final String PARAM_WAITPACKET = "WAITPACKET";
    public static final String PARAM_WAITACK = "WAITACK";
    public static final String PARAM_BAUDRATE = "CONNECTION_BAUDRATE";
    public static final String PARAM_TIMEOUT = "EXCHANGE_TIMEOUT";
    public static final String PARAM_COMPORT = "CONNECTION_PORT";
    public static final String PARAM_TYPEDEVICE = "DEVICES_TYPE";
    public static final String PARAM_CONNECTION = "CONNECTION_TYPE";
    public static final String PARAM_IPADDRESSGUI = "IPADDRESSGUI";
    public static final String PARAM_BT_NAME = "BLUETOOTH_NAME";
    public static final String PARAM_RECONNECTION_DELAY = "RECONNECTION_DELAY";
    public static final String PARAM_HEX_FORMAT = "HEX_STRING_FORMAT";
    public static final String PARAM_CONFIRM_OPERATION = "CONFIRM_OPERATION";
      
    /**
     * Type strings equal to the case labels of the switches in fill and get; a field whose type
     * matches none of those labels is skipped by both.
     */
    public static final String TYPE_PARAM_YES_NO = "YesNo";
    public static final String TYPE_PARAM_ON_OFF = "OnOff";
    public static final String TYPE_PARAM_ADDRESS = "Address";
    public static final String TYPE_PARAM_STRING = "String";
    public static final String TYPE_PARAM_ENUM = "Enum";
    
    private static Log logger = Log.getInstance();

    /**
     * Converted with valueOf and toString, so map values are the constant names COM, IP and BT,
     * matched case-sensitively.
     */
    public enum Connection {

        COM, // 0
        IP,
        BT
        ;
    }

    /**
     * Like Connection, mapped by constant name, so the map holds TERMINAL or PINPAD.
     */
    public enum Type {

        TERMINAL, // 0
        PINPAD // 1
    }

    public enum OnOff {
        ON, OFF
    }

    /**
     * One of the two field types the Enum branches accept; any other enum field type is logged as
     * an error.
     */
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.HIGHEST, name = PARAM_CONNECTION, type = TYPE_PARAM_ENUM)
    protected Connection connection;

    @AnnoParameters(name = PARAM_TYPEDEVICE, type = TYPE_PARAM_ENUM, show = false)
    protected Type typeDevice;
    
    /**
     * A plain string, so any text is stored as given, including the COM3 form that
     * setComPortNumber builds.
     */
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name = PARAM_COMPORT, type = TYPE_PARAM_STRING, show = false)
    protected String comPort;
    
    /**
     * Its annotation names no type, so which branch of fill and get handles it depends on the
     * default declared in AnnoParameters.
     */
    @AnnoParameters(name = PARAM_BAUDRATE, show = false)
    protected Integer baudrate;
    
    @AnnoParameters(name = PARAM_TIMEOUT)
    protected Integer timeout;
    
    @AnnoParameters(name = PARAM_WAITACK)
    protected Integer waitACK;
    
    @AnnoParameters(name = PARAM_WAITPACKET)
    protected Integer waitPacket;
    
    @AnnoParameters(name = PARAM_READTIMEOUT, show = false)
    protected Integer readTimeout;
    
    /**
     * Stored in the map as host:port text; fill rebuilds an InetSocketAddress from it and get
     * casts it back to InetSocketAddress.
     */
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name = PARAM_IPADDRESS, type = TYPE_PARAM_ADDRESS)
    protected SocketAddress ipAddress;
    
    /**
     * A primitive boolean, so get always finds a value here and writes ON or OFF.
     */
    @AnnoParameters(name = PARAM_TRIPLEACK, type = TYPE_PARAM_ON_OFF)
    protected boolean tripleACK;
    
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name = PARAM_BT_NAME, type = TYPE_PARAM_STRING)
    protected String bluetoothName;
    
    @AnnoParameters(name = PARAM_RECONNECTION_DELAY)
    protected Integer reconnectionDelay;
    
    @AnnoParameters(name = PARAM_HEX_FORMAT, type = TYPE_PARAM_ON_OFF)
    protected boolean hexFormat;
	
    @AnnoParameters(name = PARAM_CONFIRM_OPERATION, type = TYPE_PARAM_ON_OFF)
    protected boolean confirm;
    
    /**
     * Null by default, and get leaves out null fields, so this key appears in the map only after
     * it is set.
     */
    @AnnoParameters(name = PARAM_IPADDRESSGUI, type = TYPE_PARAM_ADDRESS, show = false)
    protected SocketAddress ipAddressGUI;

    /**
     * Gives every tagged field a value so a fresh instance is usable before fill runs; timeout and
     * reconnectionDelay start at 0 and bluetoothName empty.
     */
    public DeviceParameters() {
        connection = Connection.COM;
        typeDevice = Type.TERMINAL;
        comPort = "COM1";
        baudrate = 115200;
        waitACK = 5;
        waitPacket = 45;
        readTimeout = 60;
        tripleACK = true;
        ipAddressGUI = null;
        // An InetSocketAddress built from a host name and port tries to resolve the host at
        // construction time.
        ipAddress = new InetSocketAddress("10.35.1.96", 47657);
        bluetoothName = "";
        timeout = 0;
        reconnectionDelay = 0;
        hexFormat = true;
        confirm = false;
    }
    
    public DeviceParameters (DeviceParameters deviceParameters) {
        // Defaults come first, then every tagged field is overwritten from the source, so the
        // defaults matter only for a field later dropped from this list.
        this();
        baudrate = deviceParameters.baudrate;
        comPort = deviceParameters.comPort;
        connection = deviceParameters.connection;
        // The same SocketAddress, String and Integer objects are shared with the source rather
        // than duplicated.
        ipAddress = deviceParameters.ipAddress;
        readTimeout = deviceParameters.readTimeout;
        tripleACK = deviceParameters.tripleACK;
        typeDevice = deviceParameters.typeDevice;
        waitACK = deviceParameters.waitACK;
        waitPacket = deviceParameters.waitPacket;
        ipAddressGUI = deviceParameters.ipAddressGUI;
        bluetoothName = deviceParameters.bluetoothName;
        timeout = deviceParameters.timeout;
        reconnectionDelay = deviceParameters.reconnectionDelay;
        hexFormat = deviceParameters.hexFormat;
        confirm = deviceParameters.confirm;
    }

    @Override
    public void fill(Map<String, String> map) {
        // A null or empty map leaves every setting unchanged.
        if (map == null || map.isEmpty()) return;
        
        // Only fields declared directly in DeviceParameters are visited, so tagged fields added in
        // a subclass are never filled.
        for(Field field : DeviceParameters.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(AnnoParameters.class)) {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);

                if (anno != null) {
                    String value = map.get(anno.name());
                    // Missing keys and empty strings are skipped, so the field keeps its current
                    // value instead of being cleared.
                    if (value != null && !value.isEmpty() ) {
                        try {
                            // A type string with no matching case falls through the switch and
                            // leaves the field as it is.
                            switch (anno.type()) {
                                case "String":
                                    field.set(this, value);
                                    break;
                                case "Integer":
                                    // Integer.valueOf throws NumberFormatException, a kind of
                                    // IllegalArgumentException, on text such as 12a; the catch
                                    // below logs it and the old value stays.
                                    field.set(this, Integer.valueOf(value));
                                    break;
                                case "Enum":
                                    if (field.getType().isEnum()) {
                                        // valueOf is case-sensitive: IP parses, but ip throws
                                        // IllegalArgumentException, which is logged while the
                                        // field keeps its previous value.
                                        if (field.getType().equals(Connection.class)) {
                                            field.set(this, Connection.valueOf(value));
                                        } else if (field.getType().equals(Type.class)) {
                                            field.set(this, Type.valueOf(value));
                                        } else {
                                            throw   new IllegalArgumentException("Unknown Enum type");
                                        }
                                    } else {
                                        throw   new IllegalArgumentException("Field isn't Enum");
                                    }
                                    break;
                                case "Address":
                                    // Example: host:9000 splits into host and 9000 and becomes
                                    // that host on port 9000; text with no colon, or with several
                                    // such as an IPv6 literal, gives another part count and is
                                    // rejected.
                                    String[] addr = value.split(":");
                                    if (addr.length == 2) {
                                        // A port outside 0 to 65535 makes InetSocketAddress throw
                                        // IllegalArgumentException, which the catch below logs.
                                        field.set(this, new InetSocketAddress(addr[0], Integer.valueOf(addr[1])));
                                    } else {
                                        throw   new IllegalArgumentException("Incorrect address format");
                                    }
                                    break;
                                case "YesNo":
                                    // Only yes in any letter case gives true; any other text,
                                    // including a typo such as Yse, sets false rather than keeping
                                    // the old value.
                                    if (value.equalsIgnoreCase("Yes")) {
                                        field.setBoolean(this, true);
                                    } else {
                                        field.setBoolean(this, false);
                                    }
                                    break;

                                case "OnOff":
                                    // Same rule as YesNo: ON in any case gives true and every
                                    // other non-empty text gives false.
                                    if (value.equalsIgnoreCase("ON")) {
                                        field.setBoolean(this, true);
                                    } else {
                                        field.setBoolean(this, false);
                                    }
                                    break;
                            }
                        } catch (IllegalArgumentException e) {
                            // The try sits inside the loop, so one bad value is logged with its
                            // key and text and the remaining fields are still filled.
                            logger.e("Parse error. " + anno.name()  + " is '"+ value +"'.", e);
                        } catch (IllegalAccessException e) {
                            logger.e(anno.name() + " parse error. ", e);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds the map that fill reads, with the same keys and text forms, so get followed by fill
     * on a new instance restores the tagged settings. Null fields are left out, and the
     * LinkedHashMap keeps the order returned by getDeclaredFields, which the JDK does not promise
     * to be declaration order.
     */
    public Map<String, String> get() {
        Map<String, String> tempMap = new LinkedHashMap<>(32);
        
        for(Field field : DeviceParameters.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(AnnoParameters.class)) {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                
                try {
                    // Skipping null values keeps the casts below from seeing null and drops unset
                    // fields such as the default ipAddressGUI.
                    if (anno != null && field.get(this) != null) {
                        switch (anno.type()) {
                            case "String":
                                tempMap.put(anno.name(), (String)field.get(this));
                                break;
                            case "Integer":
                                tempMap.put(anno.name(), String.valueOf((Integer)field.get(this)));
                                break;
                            case "Enum":
                                if (field.getType().isEnum()) {
                                    if (field.getType().equals(Connection.class)) {
                                        // toString on these enums gives the constant name, the
                                        // exact text that valueOf in fill expects.
                                        tempMap.put(anno.name(), ((Connection)field.get(this)).toString());
                                    } else if (field.getType().equals(Type.class)) {
                                        tempMap.put(anno.name(), ((Type)field.get(this)).toString());
                                    } else {
                                        throw   new IllegalArgumentException("Unknown Enum type");
                                    }
                                } else {
                                    throw   new IllegalArgumentException("Field isn't Enum");
                                }
                                break;
                            case "Address":
                                InetSocketAddress addr = (InetSocketAddress)field.get(this);
                                // getHostString returns the host name or literal without a reverse
                                // lookup; host h with port 9000 becomes h:9000, the form fill
                                // splits on the colon.
                                tempMap.put(anno.name(), addr.getHostString() + ":" + addr.getPort());
                                break;
                            case "YesNo":
                                // getBoolean reads the primitive directly; the Yes or No written
                                // here is read back case-insensitively by fill.
                                if (field.getBoolean(this)) {
                                    tempMap.put(anno.name(), "Yes");
                                } else {
                                    tempMap.put(anno.name(), "No");
                                }
                                break;

                            case "OnOff":
                                if (field.getBoolean(this)) {
                                    tempMap.put(anno.name(), "ON");
                                } else {
                                    tempMap.put(anno.name(), "OFF");
                                }
                                break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // An enum field of an unexpected type is logged, and its key is left out of
                    // the returned map.
                    logger.e("Parse error. " + anno.name(), e);
                } catch (IllegalAccessException e) {
                    logger.e(anno.name() + " parse error. ", e);
                }
                
            }
        }
        return tempMap;
    }

    @Override
    public String toString() {
        // Uses the Java field names, not the map keys, and prints null values as null, for example
        // connection=COM; typeDevice=TERMINAL; with a trailing separator.
        StringBuilder sb = new StringBuilder();
        for (Field field : DeviceParameters.class.getDeclaredFields()) {
            try {
                if (field.getAnnotation(AnnoParameters.class) != null) {
                    sb.append(field.getName()).append("=").append(field.get(this)).append("; ");
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                logger.e(getClass().getName(), e);
            }
        }
        return sb.toString();
    }
    
    /**
     * Finds the field whose annotation has this name and the explicit type Integer; returns 0 when
     * none matches, the value is null or reflection fails, so a caller cannot tell a stored 0 from
     * a missing setting.
     */
    int getInteger(String paramName) {
        for(Field field : DeviceParameters.class.getDeclaredFields()) {
            try {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                if (anno != null) {
                    if (anno.name().equals(paramName) && anno.type().equals("Integer")) {
                        // the fields are Integer wrappers, so read them as objects
                        Object value = field.get(this);
                        return value != null ? (Integer) value : 0;
                    }
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                logger.e(getClass().getName(), e);
            }
        }
        return 0;
    }

    /**
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * @param connection the connection to set
     */
    public void setConnection(Connection connection) {
        // A null value is stored as is, and get then leaves CONNECTION_TYPE out of its map.
        this.connection = connection;
    }

    /**
     * @return the typeDevice
     */
    public Type getTypeDevice() {
        return typeDevice;
    }

    /**
     * @param typeDevice the typeDevice to set
     */
    public void setTypeDevice(Type typeDevice) {
        this.typeDevice = typeDevice;
    }

    /**
     * @return the comPort
     */
    public String getComPort() {
        return comPort;
    }

    /**
     * @param comPort the comPort to set
     */
    public void setComPort(String comPort) {
        this.comPort = comPort;
    }
    
    public void setComPortNumber(int comPort) {
        // The enum's toString is its constant name, so 3 yields COM3, the same form as the default
        // port.
        this.comPort = Connection.COM.toString() + String.valueOf(comPort);
    }

    /**
     * @return the baudrate
     */
    public Integer getBaudrate() {
        return baudrate;
    }

    /**
     * @param baudrate the baudrate to set
     */
    public void setBaudrate(Integer baudrate) {
        this.baudrate = baudrate;
    }

    /**
     * @return the timeout
     */
    public Integer getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
    
    /**
     * @return the waitACK
     */
    public Integer getWaitACK() {
        return waitACK;
    }

    /**
     * @param waitACK the waitACK to set
     */
    public void setWaitACK(Integer waitACK) {
        this.waitACK = waitACK;
    }

    /**
     * @return the waitPacket
     */
    public Integer getWaitPacket() {
        return waitPacket;
    }

    /**
     * @param waitPacket the waitPacket to set
     */
    public void setWaitPacket(Integer waitPacket) {
        this.waitPacket = waitPacket;
    }

    /**
     * @return the readTimeout
     */
    public Integer getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout the readTimeout to set
     */
    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * @return the ipAddress
     */
    public SocketAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * @param ipAddress the ipAddress to set
     */
    public void setIpAddress(SocketAddress ipAddress) {
        // Any SocketAddress is accepted here, but get casts a non-null value to InetSocketAddress.
        this.ipAddress = ipAddress;
    }

    /**
     * @return the tripleACK
     */
    public boolean isTripleACK() {
        return tripleACK;
    }

    /**
     * @param tripleACK the tripleACK to set
     */
    public void setTripleACK(boolean tripleACK) {
        this.tripleACK = tripleACK;
    }
    
    /**
     * @return the ipAddressGUI
     */
    public SocketAddress getIpAddressGUI() {
        return ipAddressGUI;
    }

    /**
     * @param ipAddressGUI the ipAddressGUI to set
     */
    public void setIpAddressGUI(SocketAddress ipAddressGUI) {
        // Setting null removes IPADDRESSGUI from the map that get builds.
        this.ipAddressGUI = ipAddressGUI;
    }

    public void setBluetoothName(String btName) {
        bluetoothName = btName;
    }
    
    public String getBluetoothName() {
        return bluetoothName;
    }
    
    /**
     * @return the reconnectionDelay
     */
    public Integer getReconnectionDelay() {
        return reconnectionDelay;
    }

    /**
     * @param reconnectionDelay the reconnectionDelay to set
     */
    public void setReconnectionDelay(Integer reconnectionDelay) {
        this.reconnectionDelay = reconnectionDelay;
    }
    
    /**
     * @return the hexFormat
     */
    public boolean isHexFormat() {
        return hexFormat;
    }

    /**
     * @param hexFormat the hexFormat to set
     */
    public void setHexFormat(boolean hexFormat) {
        this.hexFormat = hexFormat;
    }
	
    public boolean isConfirm() {
    	return confirm;
    }

    public void setConfirm(boolean confirm) {
    	this.confirm = confirm;
    }

}
