package ru.galtatra.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings tool's texts, from strings.properties (UTF-8) beside this class. The dictionary is
 * shared and mutable: the test panels keep receipt text in it under the name of the button that
 * shows it.
 */
public class ResourceStrings {

    private final Map<String, String> dictionary = new HashMap<>();

    public ResourceStrings() {
        Properties properties = new Properties();
        try (InputStream in = ResourceStrings.class.getResourceAsStream("strings.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("strings.properties can't be read", e);
        }
        for (String key : properties.stringPropertyNames()) {
            dictionary.put(key, properties.getProperty(key));
        }
    }

    public Map<String, String> getResourceDictionary() {
        return dictionary;
    }
}
