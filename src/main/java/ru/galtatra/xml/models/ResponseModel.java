/*
 * Bound by JAXB and gson through field access, with the same field list format as the request plus
 * an error code. Either member stays null when absent. There are no setters, so it is read-only
 * once built.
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
 * An answer of the service: the terminal's fields, or an error code.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseModel {

    @XmlElement(name = XMLCommon.FIELD_NAME)
    @SerializedName(XMLCommon.JSON_FIELDS)
    private List<Field> fields;

    @XmlElement(name = XMLCommon.ERROR_CODE)
    @SerializedName(XMLCommon.ERROR_CODE)
    private String errorCode;

    public List<Field> getFields() {
        return fields;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
