package ru.galtatra.xml.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import ru.galtatra.xml.XMLCommon;

/**
 * One SA field: &lt;field id="N" [hex="true"]&gt;value&lt;/field&gt;, or {"id":N,"hex":true,"value":"…"}.
 * A missing id stays -1, so the field is skipped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute(name = XMLCommon.ATTRIBUTE_ID)
    private int id = -1;

    @XmlAttribute(name = XMLCommon.ATTRIBUTE_HEX)
    private boolean hex;

    @XmlValue
    private String value;

    public int getId() {
        return id;
    }

    public boolean isHex() {
        return hex;
    }

    public String getValue() {
        return value;
    }
}
