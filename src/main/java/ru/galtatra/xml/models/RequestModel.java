/*
 * Holds one incoming request as bound by JAXB from XML and by gson from JSON, both through field
 * access: the list of SA fields plus the connection settings that arrive beside them. Members with
 * no matching element or key stay null. There are only getters, so instances come from
 * unmarshalling.
 */
package ru.galtatra.xml.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.galtatra.xml.XMLCommon;

/**
 * A request as XMLCommon writes it, in XML (JAXB) and JSON (gson).
 */
@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestModel {

    /**
     * In XML each field is its own repeated element, gathered into this list; in JSON the list is
     * one array under JSON_FIELDS.
     */
    @XmlElement(name = XMLCommon.FIELD_NAME)
    @SerializedName(XMLCommon.JSON_FIELDS)
    private List<Field> fields;

    @XmlElement(name = XMLCommon.PARAM_TIMEOUT)
    @SerializedName(XMLCommon.PARAM_TIMEOUT)
    private String timeout;

    @XmlElement(name = XMLCommon.PARAM_COMB)
    @SerializedName(XMLCommon.PARAM_COMB)
    private String baudrate;

    @XmlElement(name = XMLCommon.PARAM_COM)
    @SerializedName(XMLCommon.PARAM_COM)
    private String ncom;

    @XmlElement(name = XMLCommon.PARAM_IP)
    @SerializedName(XMLCommon.PARAM_IP)
    private String ipaddr;

    @XmlElement(name = XMLCommon.PARAM_SESSION_ID)
    @SerializedName(XMLCommon.PARAM_SESSION_ID)
    private String sessionID;

    public List<Field> getFields() {
        return fields;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getBaudrate() {
        return baudrate;
    }

    public String getNcom() {
        return ncom;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public String getSessionID() {
        return sessionID;
    }
}
