package ru.galtatra.DCPosGUI.Components.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings of the dialog GUI, read from a JSON file with these field names; a missing file or
 * field keeps the default.
 */
public class Configuration {

    /**
     * The port the GUI listens on: the port of the service's IPADDRESSGUI.
     */
    public int port = 6000;
    /**
     * Milliseconds a dialog waits when the request gives none.
     */
    public int readTimeoutms = 30000;
    public Integer positionX;
    public Integer positionY;
    public Boolean closeable = true;
    public Integer fontSize = 14;
    public Boolean autoSize = false;
    public int width;
    public int height;
    public int maxWidth;
    public int maxHeight;

    public static Configuration load(File file) throws IOException {
        if (!file.exists()) {
            return new Configuration();
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            Configuration configuration = new Gson().fromJson(reader, Configuration.class);
            return configuration != null ? configuration : new Configuration();
        } catch (JsonParseException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }
}
