/*
 * Holds the connection and exchange settings of a terminal or pinpad, and converts them to and
 * from a flat map of string keys to string values. Each setting field carries an AnnoParameters
 * annotation. Its name is the map key, and its type string selects how fill parses the text and
 * how get formats it, so both methods walk the same declared fields by reflection instead of
 * naming them. Defaults come from field initialisers and the no-argument constructor. fill then
 * overwrites only the fields whose keys are present with non-empty text; a value that fails to
 * parse is logged, and that field keeps what it had. The rest are accessors, a copy constructor
 * and a reflective integer lookup.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.galtatra.util.logging.Log;

/**
 * The параметры устройств.
 */
@SuppressWarnings("WeakerAccess")
public class DeviceParameters implements IParameters {

    // Наименование параметров.
    public static final String PARAM_TRIPLEACK = "TRIPLEACK";
    /**
     * Each of these strings is used as an annotation name below, so it becomes the map key that
     * fill reads and get writes; changing a value changes the stored settings format.
     */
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
    public static final String PARAM_CONTROL_SEND_DATA = "CONTROL_SEND_DATA";
    public static final String PARAM_CONTROL_SEND_DATA_TIMEOUT = "CONTROL_SEND_DATA_TIMEOUT";
    public static final String PARAM_CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    public static final String PARAM_FLAG_FUNCTIONALITY = "FLAG_FUNCTIONALITY";
    public static final String PARAM_AUTO_SEARCH = "AUTO_SEARCH";

    // Типы параметров.
    public static final String TYPE_PARAM_YES_NO = "YesNo";
    /**
     * fill and get compare annotation types against these same literals, plus "Integer", which has
     * no constant here; a type string outside that set matches no branch in either method, so the
     * field is neither read nor written.
     */
    public static final String TYPE_PARAM_ON_OFF = "OnOff";
    public static final String TYPE_PARAM_ADDRESS = "Address";
    public static final String TYPE_PARAM_STRING = "String";
    public static final String TYPE_PARAM_ENUM = "Enum";

    /**
     * One logger is shared by every instance; parse and access failures are reported through it
     * instead of being thrown to the caller.
     */
    private static Log logger = Log.getInstance();

    // Тип подключения.
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.HIGHEST,
            name = PARAM_CONNECTION,
            type = TYPE_PARAM_ENUM)
    protected Connection connection = Connection.COM;

    // Тип устройства.
    @AnnoParameters(name = PARAM_TYPEDEVICE,
            type = TYPE_PARAM_ENUM,
            show = false)
    protected Type typeDevice = Type.TERMINAL;

    // Имя com порта.
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT,
            name = PARAM_COMPORT,
            type = TYPE_PARAM_STRING,
            show = false)
    protected String comPort = "COM1";

    // Скорость.
    @AnnoParameters(name = PARAM_BAUDRATE,
            show = false)
    protected Integer baudrate = 115200;

    // Прочие таймауты.
    @AnnoParameters(name = PARAM_TIMEOUT,
            show = false)
    protected Integer timeout;

    /**
     * No type is given here, so the annotation's default applies, and fill and get handle this
     * field only if that default is one of the strings their switches know.
     */
    @AnnoParameters(name = PARAM_WAITACK)
    protected Integer waitACK = 5;

    @AnnoParameters(name = PARAM_WAITPACKET)
    protected Integer waitPacket = 45;

    /**
     * fill, get and toString read only the name and type attributes, so show=false and the order
     * attribute do not keep a field out of the settings map.
     */
    @AnnoParameters(name = PARAM_READTIMEOUT,
            show = false)
    protected Integer readTimeout = 60;

    // Ip адрес.
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT,
            name = PARAM_IPADDRESS,
            type = TYPE_PARAM_ADDRESS)
    protected SocketAddress ipAddress;

    /**
     * fill sets this to true only for the text "ON" in any letter case, so "on" gives true while
     * "yes" or "1" give false; get writes back "ON" or "OFF".
     */
    @AnnoParameters(name = PARAM_TRIPLEACK,
            type = TYPE_PARAM_ON_OFF)
    protected boolean tripleACK = false;

    // Имя BT устройства.
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT,
            name = PARAM_BT_NAME,
            type = TYPE_PARAM_STRING)
    protected String bluetoothName;

    /**
     * Starts as null, but the constructor sets 0, so get includes this key from the start.
     */
    @AnnoParameters(name = PARAM_RECONNECTION_DELAY,
            show = false)
    protected Integer reconnectionDelay;

    // Формат обмена данными.
    @AnnoParameters(name = PARAM_HEX_FORMAT,
            type = TYPE_PARAM_ON_OFF)
    protected boolean hexFormat;

    // Спрашивать подтверждение перед операцией.
    @AnnoParameters(name = PARAM_CONFIRM_OPERATION,
            type = TYPE_PARAM_ON_OFF)
    protected boolean confirm;

    // Контроль отправки данных.
    @AnnoParameters(name = PARAM_CONTROL_SEND_DATA,
            type = TYPE_PARAM_ON_OFF)
    protected boolean controlSendData;

    @AnnoParameters(name = PARAM_CONTROL_SEND_DATA_TIMEOUT,
            show = false)
    protected Integer controlSendDataTimeout;

    /**
     * Neither an initialiser nor the constructor sets this, so it stays null until fill or the
     * setter supplies it; get omits the key meanwhile and getConnectTimeOut returns null.
     */
    @AnnoParameters(name = PARAM_CONNECT_TIMEOUT)
    protected Integer connectTimeOut;

    // Функциональность флагов
    @AnnoParameters(name = PARAM_FLAG_FUNCTIONALITY,
            type = TYPE_PARAM_ON_OFF)
    protected boolean flagFunc;

    // для ProtocolGUI
    @AnnoParameters(name = PARAM_IPADDRESSGUI,
            type = TYPE_PARAM_ADDRESS,
            show = false)
    private SocketAddress ipAddressGUI;

    @AnnoParameters(name = PARAM_AUTO_SEARCH,
            type = TYPE_PARAM_ON_OFF)
    private boolean autoSearch;

    /**
     * Carries no annotation, so fill, get and toString never touch it; only the constructors and
     * its accessors do.
     */
    private String sessionID;

    /**
     * The constant names are the exact text fill accepts through valueOf and get writes through
     * toString, for example "PINPAD"; letter case must match.
     */
    public enum Type {
        TERMINAL,
        PINPAD
    }

    /**
     * Runs after the field initialisers and gives values to most fields that have none;
     * connectTimeOut is the only annotated field left null.
     */
    public DeviceParameters() {

        // An IP literal needs no name lookup, and get writes it back as the same host and port
        // text.
        ipAddress = new InetSocketAddress("10.35.1.96", 47657);
        ipAddressGUI = null;
        bluetoothName = "";
        timeout = 0;

        // так как параметры  reconnectionDelay, controlSendDataTimeout не отображаться в GUI,
        // то задаем значения по умолчанию
        reconnectionDelay = 0;
        hexFormat = true;
        confirm = false;
        controlSendData = false;
        controlSendDataTimeout = 0;
        sessionID = "";
        flagFunc = false;
        autoSearch = true;
    }

    /**
     * this() runs first, then every field is overwritten from the source; a null argument throws
     * NullPointerException at the first read.
     */
    public DeviceParameters(DeviceParameters deviceParameters) {

        // задаем параметры по умолчанию
        this();

        // Object values are shared with the source, not cloned.
        baudrate = deviceParameters.baudrate;
        comPort = deviceParameters.comPort;
        connection = deviceParameters.connection;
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
        controlSendData = deviceParameters.controlSendData;
        controlSendDataTimeout = deviceParameters.controlSendDataTimeout;
        flagFunc = deviceParameters.flagFunc;
        connectTimeOut = deviceParameters.connectTimeOut;
        autoSearch = deviceParameters.autoSearch;
        sessionID = deviceParameters.sessionID;
    }

    @Override
    public void fill(Map<String, String> param) {

        // A null or empty map returns at once and changes nothing.
        if ((param == null) || param.isEmpty()) {
            return;
        }

        // Only fields declared in DeviceParameters itself are visited, not those of subclasses,
        // and reflection gives them in no defined order; each key is handled on its own, so the
        // order does not change the result.
        for (Field field : DeviceParameters.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(AnnoParameters.class)) {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                if (anno != null) {
                    String value = param.get(anno.name());
                    // Empty text is treated like a missing key, so fill can never clear a field,
                    // only replace it.
                    if ((value != null) && !value.isEmpty()) {
                        try {
                            switch (anno.type()) {
                                case "Integer":
                                    // Text such as "abc" makes valueOf throw
                                    // NumberFormatException, a subclass of
                                    // IllegalArgumentException, so it reaches the first catch
                                    // below and is logged.
                                    field.set(this, Integer.valueOf(value));
                                    break;

                                case "String":
                                    field.set(this, value);
                                    break;

                                case "Address":
                                    String[] addr = value.split(":");
                                    if (addr.length == 2) {
                                        field.set(this, new InetSocketAddress(addr[0], Integer.valueOf(addr[1])));
                                    } else {
                                        throw new IllegalArgumentException("Incorrect address format");
                                    }
                                    break;

                                case "Enum":
                                    // Only Type and Connection fields are known; valueOf needs the
                                    // exact constant name, so "com" fails and is logged while
                                    // "COM" succeeds. Another enum field would need a branch here
                                    // and in get.
                                    if (field.getType().isEnum()) {
                                        if (field.getType().equals(Type.class)) {
                                            field.set(this, Type.valueOf(value));
                                        } else if (field.getType().equals(Connection.class)) {
                                            field.set(this, Connection.valueOf(value));
                                        } else {
                                            throw new IllegalArgumentException("Unknown Enum type");
                                        }
                                    } else {
                                        throw new IllegalArgumentException("Field isn't Enum");
                                    }
                                    break;

                                case "YesNo":
                                    if (value.equalsIgnoreCase("Yes")) {
                                        field.setBoolean(this, true);
                                    } else {
                                        field.setBoolean(this, false);
                                    }
                            }

                            // Runs after the first switch; for "OnOff" fields this is the only
                            // branch that sets a value.
                            switch (anno.type()) {
                                case "YesNo":
                                case "OnOff":
                                    if (value.equalsIgnoreCase("ON")) {
                                        field.setBoolean(this, true);
                                    } else {
                                        field.setBoolean(this, false);
                                    }
                            }
                        } catch (IllegalArgumentException e) {

                            // The log shows the key and the raw text. The field keeps its previous
                            // value, because the set call either never ran or threw before
                            // storing.
                            logger.e("Parse error. " + anno.name() + " is '" + value + "'.", e);

                        } catch (IllegalAccessException e) {
                            logger.e(anno.name() + " parse error. ", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Метод для записи значений полей в ключи settings.
     */
    public Map<String, String> get() {

        // LinkedHashMap keeps insertion order, so the map lists keys in the order
        // getDeclaredFields returned the fields.
        Map<String, String> temp = new LinkedHashMap<>(32);

        for (Field field : DeviceParameters.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(AnnoParameters.class)) {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                try {
                    if (anno != null) {
                        // A null field yields no key at all, so passing this map back to fill
                        // leaves that field as it is on the receiving object.
                        if (field.get(this) != null) {
                            switch (anno.type()) {
                                case "Integer":
                                    temp.put(anno.name(), String.valueOf((Integer) field.get(this)));
                                    break;

                                case "String":
                                    temp.put(anno.name(), (String) field.get(this));
                                    break;

                                case "Address":
                                    // The cast needs an InetSocketAddress; the setters accept any
                                    // SocketAddress, so values set through them must be of this
                                    // class for get to format them.
                                    InetSocketAddress addr = (InetSocketAddress) field.get(this);
                                    // The host as given, IP literal or name, and the port, so
                                    // that fill can read the text back.
                                    temp.put(anno.name(), addr.getHostString() + ":" + addr.getPort());
                                    break;

                                case "Enum":
                                    if (field.getType().isEnum()) {
                                        if (field.getType().equals(Type.class)) {
                                            // An enum's toString gives its constant name, which
                                            // valueOf in fill accepts, so "TERMINAL" survives a
                                            // get and fill round trip.
                                            temp.put(anno.name(), ((Type) field.get(this)).toString());
                                        } else if (field.getType().equals(Connection.class)) {
                                            temp.put(anno.name(), ((Connection) field.get(this)).toString());
                                        } else {
                                            throw new IllegalArgumentException("Unknown Enum type");
                                        }
                                    } else {
                                        throw new IllegalArgumentException("Field isn't Enum");
                                    }
                                    break;

                                case "YesNo":
                                    if (field.getBoolean(this)) {
                                        temp.put(anno.name(), "Yes");
                                    } else {
                                        temp.put(anno.name(), "No");
                                    }
                                    break;
                            }

                            // Boolean fields are never null, so every OnOff field always appears.
                            // With the defaults, HEX_STRING_FORMAT is "ON" and CONFIRM_OPERATION
                            // is "OFF".
                            switch (anno.type()) {
                                case "YesNo":
                                case "OnOff":
                                    if (field.getBoolean(this)) {
                                        temp.put(anno.name(), "ON");
                                    } else {
                                        temp.put(anno.name(), "OFF");
                                    }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // A failure is logged and the loop moves on, so one bad field drops only its
                    // own key from the result.
                    logger.e("Parse error. " + anno.name(), e);
                } catch (IllegalAccessException e) {
                    logger.e(anno.name() + " parse error. ", e);
                }
            }
        }

        return temp;
    }

    @Override
    public String toString() {

        // Produces text such as "comPort=COM1; baudrate=115200; " using Java field names rather
        // than map keys, in reflection order, with a trailing separator; null values print as
        // "null".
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
     * Returns the value of the first annotated field with this name and type "Integer". It returns
     * 0 if no field matches, the field is null or every matching read fails; each failed read is
     * logged.
     */
    int getInteger(String inputParam) {

        for (Field field : DeviceParameters.class.getDeclaredFields()) {
            try {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                // Name and type must both match, so a field with the right name but a different
                // annotation type is passed over.
                if ((anno != null) && anno.name().equals(inputParam) && (anno.type().equals("Integer"))) {
                    // the fields are Integer wrappers, so read them as objects
                    Object value = field.get(this);
                    return value != null ? (Integer) value : 0;
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                logger.e(getClass().getName(), e);
            }
        }

        return 0;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Type getTypeDevice() {
        return typeDevice;
    }

    public void setTypeDevice(Type typeDevice) {
        this.typeDevice = typeDevice;
    }

    public String getComPort() {
        return comPort;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    /**
     * Builds the port name from the COM constant's name, so 3 becomes "COM3"; the number is not
     * range-checked.
     */
    public void setComPortNumber(int comPort) {
        this.comPort = Connection.COM.toString() + String.valueOf(comPort);
    }

    public Integer getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(Integer baudrate) {
        this.baudrate = baudrate;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getWaitACK() {
        return waitACK;
    }

    public void setWaitACK(Integer waitACK) {
        this.waitACK = waitACK;
    }

    public Integer getWaitPacket() {
        return waitPacket;
    }

    public void setWaitPacket(Integer waitPacket) {
        this.waitPacket = waitPacket;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public SocketAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(SocketAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isTripleACK() {
        return tripleACK;
    }

    public void setTripleACK(boolean tripleACK) {
        this.tripleACK = tripleACK;
    }

    public SocketAddress getIpAddressGUI() {
        return ipAddressGUI;
    }

    public void setIpAddressGUI(SocketAddress ipAddressGUI) {
        this.ipAddressGUI = ipAddressGUI;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String btName) {
        this.bluetoothName = btName;
    }

    public Integer getReconnectionDelay() {
        return reconnectionDelay;
    }

    public void setReconnectionDelay(Integer reconnectionDelay) {
        this.reconnectionDelay = reconnectionDelay;
    }

    public boolean isHexFormat() {
        return hexFormat;
    }

    public void setHexFormat(boolean hexFormat) {
        this.hexFormat = hexFormat;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isControlSendData() {
        return controlSendData;
    }

    public void setControlSendData(boolean controlSendData) {
        this.controlSendData = controlSendData;
    }

    public Integer getControlSendDataTimeout() {
        return controlSendDataTimeout;
    }

    public void setControlSendDataTimeout(Integer controlSendDataTimeout) {
        this.controlSendDataTimeout = controlSendDataTimeout;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public Integer getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(Integer timeout) {
        this.connectTimeOut = timeout;
    }

    public boolean isFlagFunc() {
        return flagFunc;
    }

    public void setFlagFunc(boolean flagFunc) {
        this.flagFunc = flagFunc;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    /**
     * The constant names are the text stored under CONNECTION_TYPE, for example "BT".
     */
    public enum Connection {
        COM,
        IP,
        BT
    }

    /**
     * The constant names match the "ON" and "OFF" text that fill and get use for OnOff parameters.
     */
    public enum OnOff {
        ON,
        OFF
    }
}
