package ru.galtatra.parameters;

import java.util.Map;

/**
 * Parameters that are set from a key-to-value map, such as the params of connector.xml.
 */
public interface IParameters {
    void fill(Map<String, String> params);
}
