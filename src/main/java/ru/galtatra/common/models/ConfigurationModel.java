/*
 * Maps the imported configuration XML onto public fields through JAXB field access. unmarshalFile
 * turns a stream into one object through XMLCommon.
 */
package ru.galtatra.common.models;

import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import ru.galtatra.common.enums.SwitchState;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.XMLCommon;

/**
 * A DC configuration file that the settings tool imports:
 * <pre>
 * &lt;configuration&gt;
 *   &lt;logConfig&gt;&lt;logType&gt;ADVANCED&lt;/logType&gt;&lt;path/&gt;&lt;clearTime&gt;30&lt;/clearTime&gt;&lt;/logConfig&gt;
 *   &lt;confirmOperation&gt;OFF&lt;/confirmOperation&gt;&lt;tripleAck&gt;OFF&lt;/tripleAck&gt;
 *   &lt;output&gt;&lt;connectTimeOut&gt;0&lt;/connectTimeOut&gt;&lt;/output&gt;
 *   &lt;devices&gt;&lt;device&gt;…&lt;/device&gt;&lt;/devices&gt;
 * &lt;/configuration&gt;
 * </pre>
 */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationModel {

    /**
     * Nested classes are static so JAXB can create them without an outer instance.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LogConfig {
        /**
         * Read from the element text, which must match a Log.LogLevel constant name.
         */
        public Log.LogLevel logType;
        public String path;
        /**
         * Stays 0 when the element is absent.
         */
        public int clearTime;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Output {
        public int connectTimeOut;
    }

    /**
     * The device elements sit inside one devices element. The list stays null when devices is
     * absent, because it has no initializer.
     */
    @XmlElementWrapper(name = "devices")
    @XmlElement(name = "device")
    public List<DeviceModel> devices;
    /**
     * JAXB builds the object with the no-argument constructor, so these defaults stay when the
     * matching element is missing, and neither field is null then.
     */
    public LogConfig logConfig = new LogConfig();
    public Output output = new Output();
    /**
     * Both switches are null when their elements are absent.
     */
    public SwitchState confirmOperation;
    public SwitchState tripleAck;

    /**
     * Malformed XML or a mismatch with these fields is reported as a JAXBException.
     */
    public static ConfigurationModel unmarshalFile(InputStream input) throws JAXBException {
        return XMLCommon.deserializeXml(input, ConfigurationModel.class);
    }
}
