/*
 * Holds one device element's settings in three JAXB-mapped groups: the link, the GUI address and
 * two sa wait values.
 */
package ru.galtatra.common.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import ru.galtatra.common.enums.ConnectionType;

/**
 * One device of a ConfigurationModel:
 * &lt;connection&gt;&lt;type&gt;COM|Ethernet&lt;/type&gt;&lt;port/&gt;&lt;baudrate/&gt;&lt;ipAddres/&gt;&lt;/connection&gt;
 * &lt;guiConfig&gt;&lt;ipAddress/&gt;&lt;/guiConfig&gt; &lt;sa&gt;&lt;waitAck/&gt;&lt;waitPacket/&gt;&lt;/sa&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceModel {

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Connection {
        public ConnectionType type;
        public String port;
        public int baudrate;
        /**
         * Under field access the field name is the element name, so renaming this field changes
         * which element is read.
         */
        public String ipAddres;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GuiConfig {
        public String ipAddress;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Sa {
        public int waitAck;
        public int waitPacket;
    }

    public Connection connection = new Connection();
    /**
     * Unlike connection and sa, this has no default object, so it is null when guiConfig is
     * absent.
     */
    public GuiConfig guiConfig;
    public Sa sa = new Sa();
}
