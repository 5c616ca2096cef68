/*
 * Holds the service's own settings on top of the parameters its superclass keeps: log level, log
 * path, log clear time, server port and an on/off flag. It converts them to and from a string map
 * by reflection. fill and get first delegate to the superclass, then walk this class's annotated
 * fields, using the annotation's name as the map key and its type string to pick the conversion. A
 * bad value for one field is logged and skipped, leaving that field at its old value while the
 * other fields still load. toString lists the annotated fields the same way.
 */
package ru.galtatra.parameters;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import ru.galtatra.util.logging.Log;

/**
Internal service parameters.

**/

public class ServiceParameters extends DeviceParameters {
    
    private static final String LOG_TAG = ServiceParameters.class.getSimpleName();

    /**
     * These strings are the map keys used by fill and get, through the annotations on the fields
     * below.
     */
    public static final String PARAM_SERVERPORT = "SERVERPORT";
    public static final String PARAM_LOG_TYPE = "LOG_TYPE";
    public static final String PARAM_LOG_PATH = "LOG_PATH";
    public static final String PARAM_LOG_CLEARTIME = "LOG_CLEARTIME";
    public static final String PARAM_CONFIG_WATCHER = "CONFIG_WATCHER";

    private static Log logger = Log.getInstance();

    //Log
    @AnnoParameters(name = PARAM_LOG_TYPE, type = "Enum")
    private Log.LogLevel logType;
    @AnnoParameters(name = PARAM_LOG_PATH, type = "String", show = false)
    private String logPath;
    /**
     * No type is given here, so the conversion in fill and get follows the annotation's default
     * type.
     */
    @AnnoParameters(name = PARAM_LOG_CLEARTIME)
    private Integer logClearTime;

    //Server
    @AnnoParameters(name = PARAM_SERVERPORT)
    private Integer serverPort;

    //Reload on a change of connector.xml
    @AnnoParameters(name = PARAM_CONFIG_WATCHER, type = "OnOff")
    private boolean configWatcher;

    /**
     * These defaults hold until fill finds values: ADVANCED logging, an empty log path, 30 for the
     * clear time and port 9015. configWatcher starts false, as a boolean field does.
     */
    public ServiceParameters() {
        logType = Log.LogLevel.ADVANCED;
        logPath = "";
        logClearTime = 30;

        serverPort = 9015;
    }

    /**
     * The superclass copies its own part first. The fields here hold Integer, String, enum and
     * boolean values, so setting a field on either object later does not change the other.
     */
    public ServiceParameters(ServiceParameters parameters) {
        super(parameters);

        this.logClearTime = parameters.logClearTime;
        this.logType = parameters.logType;
        this.logPath = parameters.logPath;
        this.logClearTime = parameters.logClearTime;

        this.serverPort = parameters.serverPort;
        this.configWatcher = parameters.configWatcher;
    }

    @Override
    public void fill(Map<String, String> paramTable) {
        // A null or empty map changes nothing, not even the superclass's fields.
        if(paramTable != null && !paramTable.isEmpty()) {
            super.fill(paramTable);
            // Only this class's own fields are visited, since super.fill has set the inherited
            // ones. Private fields can be set without setAccessible because the reflective access
            // comes from the declaring class.
            for(Field field: ServiceParameters.class.getDeclaredFields()) {
                if(field.isAnnotationPresent(AnnoParameters.class)) {
                    AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                    if (anno != null) {
                        String value = paramTable.get(anno.name());
                        // A missing or empty value is skipped, so the field keeps its current or
                        // default value.
                        if(value != null && !value.isEmpty()) {
                            try {
                                switch (anno.type()) {
                                    case "YesNo":
                                        // Only the exact string Yes sets true; yes, YES or any
                                        // other text sets false.
                                        if(value.equals("Yes")) {
                                            field.setBoolean(this, true);
                                        } else {
                                            field.setBoolean(this, false);
                                        }
                                        break;
                                    case "OnOff":
                                        // Case-insensitive, so on and On set true; any other text
                                        // sets false.
                                        field.setBoolean(this, value.equalsIgnoreCase("ON"));
                                        break;
                                    case "Integer":
                                        // A non-number throws NumberFormatException, which is an
                                        // IllegalArgumentException, so it is caught below and the
                                        // field keeps its value.
                                        field.set(this, Integer.valueOf(value));
                                        break;
                                    case "String":
                                        field.set(this, value);
                                        break;
                                    case "Address":
                                        String addr[] = value.split(":");
                                        if(addr.length == 2) {
                                            field.set(this, new InetSocketAddress(addr[0], Integer.valueOf(addr[1])));
                                        } else {
                                            throw new IllegalArgumentException("Incorrect address format");
                                        }
                                        break;
                                    case "Enum":
                                        if(field.getType().isEnum()) {
                                            // Each supported enum type is matched by name of
                                            // class; another enum field type ends in Unknown Enum
                                            // type here and in get. valueOf needs the exact
                                            // constant name, such as ADVANCED.
                                            if(field.getType().equals(Type.class)) {
                                                field.set(this, Type.valueOf(value));
                                            } else if(field.getType().equals(Connection.class)) {
                                                field.set(this, Connection.valueOf(value));
                                            } else if(field.getType().equals(Log.LogLevel.class)) {
                                                field.set(this, Log.LogLevel.valueOf(value));
                                            } else {
                                                throw new IllegalArgumentException("Unknown Enum type");
                                            }
                                        } else {
                                            throw new IllegalArgumentException("Field isn't Enum");
                                        }
                                        break;
                                    // An unrecognised type string leaves the field unchanged
                                    // without any log entry.
                                    default:
                                        break;
                                }
                            } catch (IllegalArgumentException e) {
                                logger.e("Parse error. " + anno.name() + "" + value + "'.", e);
                            } catch (IllegalAccessException e) {
                                logger.e(anno.name() + " parse error. ", e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public Map<String, String> get() {
        // Starts from the superclass's map, so keys from both levels land in one map, and a key of
        // this class replaces an inherited one with the same name.
        Map<String, String> tempMap = super.get();
        for(Field field: ServiceParameters.class.getDeclaredFields()) {
            if(field.isAnnotationPresent(AnnoParameters.class)) {
                AnnoParameters anno = field.getAnnotation(AnnoParameters.class);
                try {
                    // Null fields are left out of the map. configWatcher is a primitive boolean,
                    // so its boxed value is never null and it is always written.
                    if (anno != null && field.get(this) != null) {
                        switch (anno.type()) {
                            case "YesNo":
                                if(field.getBoolean(this)) {
                                    tempMap.put(anno.name(), "Yes");
                                } else {
                                    // False becomes an empty string, which fill skips, so reading
                                    // this map back leaves such a field at its current value
                                    // instead of setting it false.
                                    tempMap.put(anno.name(), "");
                                }
                                break;
                            case "OnOff":
                                if(field.getBoolean(this)) {
                                    tempMap.put(anno.name(), "ON");
                                } else {
                                    // False is written as OFF, which fill reads back as false.
                                    tempMap.put(anno.name(), "OFF");
                                }
                                break;
                            case "Integer":
                                tempMap.put(anno.name(), String.valueOf((Integer)field.get(this)));
                                break;
                            case "String":
                                tempMap.put(anno.name(), (String)field.get(this));
                                break;
                            case "Address":
                                InetSocketAddress addr = (InetSocketAddress)field.get(this);
                                tempMap.put(anno.name(), addr.toString().substring(1));
                                break;
                            case "Enum":
                                if(field.getType().isEnum()) {
                                    if(field.getType().equals(Type.class)) {
                                        // Enum values are written with toString and read back by
                                        // fill with valueOf, so the two match only while toString
                                        // returns the constant name.
                                        tempMap.put(anno.name(), ((Type)field.get(this)).toString());
                                    } else if(field.getType().equals(Connection.class)) {
                                        tempMap.put(anno.name(), ((Connection)field.get(this)).toString());
                                    }else if(field.getType().equals(Log.LogLevel.class)) {
                                        tempMap.put(anno.name(), ((Log.LogLevel)field.get(this)).toString());
                                    } else {
                                        throw new IllegalArgumentException("Unknown Enum type");
                                    }
                                } else {
                                    throw new IllegalArgumentException("Field isn't Enum");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Either failure drops only this key; the map still holds all the others.
                    logger.e("Parse error. " + anno.name(), e);
                } catch (IllegalAccessException e) {
                    logger.e(anno.name() + " parse error. ", e);
                }
            }
        }
        return tempMap;
    }

    public Integer getLogClearTime() {return logClearTime;}

    public String getLogPath() {
        return logPath;
    }

    public Log.LogLevel getLogType() {
        return logType;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setLogClearTime(Integer logClearTime) {
        this.logClearTime = logClearTime;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setLogType(Log.LogLevel logType) {
        this.logType = logType;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isConfigWatcher() {
        return configWatcher;
    }

    public void setConfigWatcher(boolean configWatcher) {
        this.configWatcher = configWatcher;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // Appends name=value; for each annotated field after the superclass's text, for example
        // serverPort=9015; with null fields printed as null.
        for(Field field: ServiceParameters.class.getDeclaredFields()) {
            try {
                if (field.getAnnotation(AnnoParameters.class) != null)
                    sb.append((field.getName() + "=" + field.get(this) + "; "));
            } catch (IllegalArgumentException e) {
                logger.e(getClass().getName(), e);
            } catch (IllegalAccessException e) {
                logger.e(getClass().getName(), e);
            }
        }
        return sb.toString();
    }
}
