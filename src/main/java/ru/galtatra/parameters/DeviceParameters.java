/*
 * Holds the connection and exchange settings for one device and converts them to and from a flat
 * map of strings keyed by parameter name. Each setting is a field tagged with AnnoParameters, and
 * the tag's name and type drive the reflection in fill, get, toString and getInteger, so a newly
 * annotated field joins all four without further code. fill parses strings into fields by type
 * tag, get formats them back, and parse errors are logged rather than thrown. Typed getters and
 * setters give direct access. The copy constructor assigns every instance field from the source,
 * including sessionID, which the map methods ignore.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class DeviceParameters implements IParameters {

    /**
     * Transport kinds. fill accepts them only by exact, case-sensitive constant name, and get
     * writes them back with toString, which for these constants is that same name.
     */
    public enum Connection{
		COM,
		IP,
		BT
	}
    
    public enum Type{
    	TERMINAL,
    	PINPAD 
    }

    public enum OnOff {
        ON,
        OFF
    }

	// Name of parameters
	public static final String
			PARAM_TRIPLEACK = "TRIPLEACK",
			PARAM_IPADDRESS = "IPADDRESS",
			PARAM_READTIMEOUT = "READTIMEOUT",
			PARAM_WAITPACKET = "WAITPACKET",
			PARAM_WAITACK = "WAITACK",
			PARAM_BAUDRATE = "CONNECTION_BAUDRATE",
			PARAM_TIMEOUT = "EXCHANGE_TIMEOUT",
			PARAM_COMPORT = "CONNECTION_PORT",
			PARAM_TYPEDEVICE = "DEVICES_TYPE",
			PARAM_CONNECTION = "CONNECTION_TYPE",
			PARAM_IPADDRESSGUI = "IPADDRESSGUI",
			PARAM_BT_NAME = "BLUETOOTH_NAME",
    		PARAM_RECONNECTION_DELAY = "RECONNECTION_DELAY",
    		PARAM_HEX_FORMAT = "HEX_STRING_FORMAT",
    		PARAM_CONFIRM_OPERATION = "CONFIRM_OPERATION",
			PARAM_CONTROL_SEND_DATA = "CONTROL_SEND_DATA",
			PARAM_CONTROL_SEND_DATA_TIMEOUT = "CONTROL_SEND_DATA_TIMEOUT",
    		PARAM_CONNECT_TIMEOUT = "CONNECT_TIMEOUT",
    		PARAM_CONNECT_TIMEOUT_GUI = "CONNECT_TIMEOUT_GUI",
			PARAM_FLAG_FUNCTIONALITY = "FLAG_FUNCTIONALITY",
            PARAM_AUTO_SEARCH = "AUTO_SEARCH",
            PARAM_RESPONSE_HEX_FIELDS = "RESPONSE_HEX_FIELDS",
            PARAM_IS_MODE_CDC = "ANY_DEVICE";


    /**
     * Type tags compared by the switch statements in fill and get; a field whose tag matches no
     * case is left alone by both. The switches also handle the literal tag "Integer", which has no
     * constant here.
     */
    public static final String
            TYPE_PARAM_YES_NO = "YesNo",
            TYPE_PARAM_ON_OFF = "OnOff",
            TYPE_PARAM_ADDRESS = "Address",
            TYPE_PARAM_STRING = "String",
            TYPE_PARAM_ENUM = "Enum";
	
	/**
	 * Shared by all instances; every parse or reflection error raised in this class is reported
	 * here instead of being rethrown.
	 */
	private static Log logger = Log.getInstance();
    
    // General params
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.HIGHEST, name = PARAM_CONNECTION, type = TYPE_PARAM_ENUM)
	protected Connection connection = Connection.COM;
    @AnnoParameters(name = PARAM_TYPEDEVICE, type = TYPE_PARAM_ENUM, show = false)
	protected Type typeDevice = Type.TERMINAL;
    
    // COM params
    @AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name = PARAM_COMPORT, type = TYPE_PARAM_STRING, show = false)
	protected String comPort = "COM1";
	/**
	 * Field initializers run before the constructor body and the constructors do not reassign
	 * these, so 115200, 5, 45 and 60 stay the defaults until fill or a setter changes them.
	 */
	@AnnoParameters(name = PARAM_BAUDRATE, show = false)
	protected Integer baudrate = 115200;
	
	@AnnoParameters(name = PARAM_TIMEOUT, show = false)
	protected Integer timeout;
	@AnnoParameters(name = PARAM_WAITACK)
	protected Integer waitACK = 5;
	@AnnoParameters(name = PARAM_WAITPACKET)
	protected Integer waitPacket = 45;
	@AnnoParameters(name = PARAM_READTIMEOUT, show = false)
	protected Integer readTimeout = 60;
	
	// TCP/IP params
	@AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name = PARAM_IPADDRESS, type = TYPE_PARAM_ADDRESS)
	protected SocketAddress ipAddress;
	@AnnoParameters(name = PARAM_TRIPLEACK, type = TYPE_PARAM_ON_OFF)
	protected boolean tripleACK = false;
	
	// Bluetooth params
	@AnnoParameters(order = AnnoParameters.PARAM_ORDER.PARAM_DEPENDENT, name = PARAM_BT_NAME, type = TYPE_PARAM_STRING)
	protected String bluetoothName;
	@AnnoParameters(name = PARAM_RECONNECTION_DELAY, show = false)
	protected Integer reconnectionDelay;
	
	// Misc params
	@AnnoParameters(name = PARAM_HEX_FORMAT, type = TYPE_PARAM_ON_OFF)
	protected boolean hexFormat;

	@AnnoParameters(name = PARAM_CONFIRM_OPERATION, type = TYPE_PARAM_ON_OFF)
	protected boolean confirm;


	@AnnoParameters(name = PARAM_CONTROL_SEND_DATA, type = TYPE_PARAM_ON_OFF)
	protected boolean controlSendData;

	@AnnoParameters(name = PARAM_CONTROL_SEND_DATA_TIMEOUT, show = false)
	protected Integer controlSendDataTimeout;

	@AnnoParameters(name = PARAM_CONNECT_TIMEOUT)
    protected Integer connectTimeOut;

	@AnnoParameters(name = PARAM_CONNECT_TIMEOUT_GUI)
	protected Integer connectTimeOutGui;
	
	

	@AnnoParameters(name = PARAM_FLAG_FUNCTIONALITY, type = TYPE_PARAM_ON_OFF)
	protected boolean flagFunc;
    
	/**
	 * Private fields are still readable and writable by fill and get without setAccessible,
	 * because those reflective calls are made from inside this class.
	 */
	@AnnoParameters(name = PARAM_IPADDRESSGUI, type = TYPE_PARAM_ADDRESS, show = false)
	private SocketAddress ipAddressGUI;

    @AnnoParameters(name = PARAM_AUTO_SEARCH, type = TYPE_PARAM_ON_OFF)
    private boolean autoSearch;

    @AnnoParameters(name = PARAM_RESPONSE_HEX_FIELDS, type = TYPE_PARAM_STRING)
    private String responseHexFields;

    @AnnoParameters(name = PARAM_IS_MODE_CDC, type = TYPE_PARAM_ON_OFF)
	protected boolean modeCDC;

	/**
	 * Has no AnnoParameters tag, so fill, get and toString never see it; only the accessors and
	 * the copy constructor touch it.
	 */
	private String sessionID;

    /**
     * Gives every field that lacks an initializer a non-null value, so get emits these keys even
     * on a fresh object.
     */
    public DeviceParameters() {
		// A fixed default host and port. ipAddressGUI is left null, so get omits its key until
		// something sets it.
		ipAddress = new InetSocketAddress("10.35.1.96", 47657);
		ipAddressGUI = null;
		bluetoothName = "";
		timeout = 0;
		reconnectionDelay = 0;
		hexFormat = true;
		confirm = false;
        controlSendData = false;
		controlSendDataTimeout = 0;
		sessionID = "";
		connectTimeOut = 0;
		flagFunc = false;
        autoSearch = true;
        responseHexFields = "";
		connectTimeOutGui = 0;
		modeCDC = false;
	}

	/**
	 * Calls this() first so that a null source still yields a fully defaulted object. Fields are
	 * assigned directly, so reference values such as the socket addresses are shared with the
	 * source rather than rebuilt.
	 */
	public DeviceParameters(DeviceParameters parameters) {
		this();
		if (parameters != null) {
			baudrate = parameters.baudrate;
			comPort = parameters.comPort;
			connection = parameters.connection;
			ipAddress = parameters.ipAddress;
			readTimeout = parameters.readTimeout;
			tripleACK = parameters.tripleACK;
			typeDevice = parameters.typeDevice;
			waitACK = parameters.waitACK;
			waitPacket = parameters.waitPacket;
			ipAddressGUI = parameters.ipAddressGUI;
			bluetoothName = parameters.bluetoothName;
			timeout = parameters.timeout;
			reconnectionDelay = parameters.reconnectionDelay;
			hexFormat = parameters.hexFormat;
			confirm = parameters.confirm;
			controlSendData = parameters.controlSendData;
			controlSendDataTimeout = parameters.controlSendDataTimeout;
			flagFunc = parameters.flagFunc;
            responseHexFields = parameters.responseHexFields;
            modeCDC = parameters.modeCDC;
			connectTimeOut = parameters.connectTimeOut;
            autoSearch = parameters.autoSearch;
			connectTimeOutGui = parameters.connectTimeOutGui;
			sessionID = parameters.sessionID;
		}
	}
    
    /* *********************************************************************
     * Parameter methods
     */
    
    @Override
    public void fill(Map<String, String> newParams) {
		// A null or empty map leaves every field as it was.
		if (newParams == null || newParams.isEmpty())
			return;
		// Only fields declared in DeviceParameters itself are scanned, so annotated fields added
		// by a subclass are neither filled here nor emitted by get or toString.
		for (Field f : DeviceParameters.class.getDeclaredFields())
			if (f.isAnnotationPresent(AnnoParameters.class)) {
				AnnoParameters param = f.getAnnotation(AnnoParameters.class);
				if(param != null) {
					String value = newParams.get(param.name());
					// A missing or empty value keeps the current value, so an empty string can
					// never clear a field through fill.
					if(value == null || value.isEmpty())
						continue;
					
					try {
						switch (param.type()) {
							case "Integer":
								// A non-numeric value makes Integer.valueOf throw
								// NumberFormatException, a subclass of IllegalArgumentException,
								// which the handler below logs; the field keeps its old value.
								f.set(this, Integer.valueOf(value));
								break;
							case "String":
								f.set(this, value);
								break;
							case "Address":
								// Expects exactly "host:port": for example "host:8080" splits into
								// two parts and becomes host "host", port 8080. A value with no
								// colon or with more than one gives a different length and is
								// rejected, and a port outside 0 to 65535 makes the
								// InetSocketAddress constructor throw.
								String[] addrStr = value.split(":");
								if(addrStr.length == 2)
									f.set(this, new InetSocketAddress(addrStr[0], Integer.valueOf(addrStr[1])));
								else
									throw new IllegalArgumentException("Incorrect address format");
								break;
							case "Enum":
								if(f.getType().isEnum()){
									// valueOf is case-sensitive, so "ip" throws and is logged
									// while "IP" sets Connection.IP.
									if(f.getType().equals(Type.class))
										f.set(this, Type.valueOf(value));
									else if(f.getType().equals(Connection.class))
										f.set(this, Connection.valueOf(value));
									else 
										throw new IllegalArgumentException("Unknown Enum type");
								} else
									throw new IllegalArgumentException("Field isn't Enum");
								break;
							case "YesNo":
								// Any value other than a case-insensitive "yes" sets false, so
								// "YES" gives true but "Y" or "1" gives false; the OnOff case
								// below works the same way with "ON".
								if (value.equalsIgnoreCase("Yes"))
									f.setBoolean(this, true);
								else
									f.setBoolean(this, false);
								break;
							case "OnOff":
								if (value.equalsIgnoreCase("ON"))
									f.setBoolean(this, true);
								else
									f.setBoolean(this, false);
								break;
						}
					} catch (IllegalArgumentException ex) {
						// The loop carries on with the next field, so one bad entry does not stop
						// the rest of the map from being applied.
						logger.e("Parse error. " + param.name() + " is '" + value + "'.", ex);
					} catch (IllegalAccessException e) {
						logger.e(param.name() + " parse error. ", e);
					}
				}
		}
	}
    
    @Override
    public String toString() {
    	StringBuilder str = new StringBuilder();
    	// Uses Java field names such as waitACK rather than parameter names, includes every
    	// annotated field whatever its show setting, and prints null values as "null".
    	for (Field f : DeviceParameters.class.getDeclaredFields()) {
			try {
				if(f.getAnnotation(AnnoParameters.class) == null)
					continue;
				str.append(f.getName()).append("=").append(f.get(this)).append("; ");
			} catch (IllegalArgumentException | IllegalAccessException e){
				logger.e(this.getClass().getName(), e);
			}
		}
		return str.toString();
    }
    
    public Map<String, String> get() {
        // Insertion order follows getDeclaredFields, whose order the JVM does not guarantee to
        // match source order, so callers should look entries up by key.
        Map<String, String> tempMap = new LinkedHashMap<>(32);
        
        for(Field field : DeviceParameters.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(AnnoParameters.class)) {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                
                try {
                    // Null fields are skipped. Keys are the same parameter names fill reads, so
                    // this map can be passed back to fill to restore the values of each tagged
                    // field.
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
                                // getHostString returns the host as stored without a reverse
                                // lookup, giving the same "host:port" form that fill parses.
                                InetSocketAddress addr = (InetSocketAddress)field.get(this);
                                tempMap.put(anno.name(), addr.getHostString() + ":" + addr.getPort());
                                break;
                            case "YesNo":
                                // getBoolean works only on primitive boolean fields, which is what
                                // the YesNo and OnOff fields here are.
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
                    logger.e("Parse error. " + anno.name(), e);
                } catch (IllegalAccessException e) {
                    logger.e(anno.name() + " parse error. ", e);
                }
                
            }
        }
        return tempMap;
    }

    /**
     * Looks a value up by parameter name rather than field name, and only among fields tagged
     * "Integer"; an unknown name, a different tag or a null value all give 0, so callers cannot
     * tell these cases apart.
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

	/**
	 * @param comPort the comPort number to set
	 */
	public void setComPortNumber(int comPort) {
		// The prefix is the enum constant's name, so 3 becomes "COM3".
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
		this.ipAddressGUI = ipAddressGUI;
	}

	/**
	 * @return the bluetoothName
	 */
	public String getBluetoothName() {
		return bluetoothName;
	}

	/**
	 * @param btName the bluetoothName to set
	 */
	public void setBluetoothName(String btName) {
		this.bluetoothName = btName;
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

	public Integer getControlSendDataTimeout() { return controlSendDataTimeout; }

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
		connectTimeOut = timeout;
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
     * Parses the semicolon-separated text into non-negative integers: "2;5;;7" gives [2, 5, 7],
     * because the empty segment stays at -1 and is skipped.
     */
    public List<Integer> getResponseHexFields(){
        List<Integer> result = new ArrayList<>();

        try {
			if (! Utils.isNullOrEmpty(responseHexFields)) {
				String[] fields = responseHexFields.split(";");
				for (String val : fields) {
					// -1 marks a segment with nothing to parse, and the check below also drops
					// explicitly negative numbers such as "-4".
					int value = -1;
					if (!Utils.isNullOrEmpty(val))
						value = Integer.parseInt(val);
					if (value >= 0)
						result.add(value);
				}
			}
        } catch (Exception ex){
            // Parsing stops at the first non-numeric segment, so "2;x;7" logs an error and returns
            // [2]; the stored text is not changed.
            logger.e("Error: " + ex.getMessage() +
                     ". Field " + PARAM_RESPONSE_HEX_FIELDS + " = " + responseHexFields);
        }

        return result;
    }

    /**
     * Returns the raw stored text, which the two methods above and fill keep as a string.
     */
    public String getResponseHexFieldsText() {
        return responseHexFields;
    }

    public void setResponseHexFields(String responseHexFields) {
        this.responseHexFields = responseHexFields;
    }

	public Integer getConnectTimeOutGui() {
		return connectTimeOutGui;
	}

	public void setConnectTimeOutGui(Integer connectTimeOutGui) {
		this.connectTimeOutGui = connectTimeOutGui;
	}

	/**
	 * No setter is declared for this flag; within this class only fill and the copy constructor
	 * set it.
	 */
	public boolean isModeCDC() {
		return modeCDC;
	}
}
