/*
 * Loads connector.xml into an ordered map of global params and an optional list of per-device
 * maps, and writes the same shape back, keeping insertion order. Reading and writing both go
 * through the DOM: children() and readParams() turn param elements into name/value entries, and
 * writeParams() does the reverse. The getters hand out the stored map and list themselves, so
 * callers can edit them before calling writeStream.
 */
package ru.galtatra.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.util.Xml;

/**
 * connector.xml:
 * <pre>
 * &lt;connector&gt;
 *   &lt;params&gt;&lt;param name="CONNECTION_TYPE"&gt;IP&lt;/param&gt;…&lt;/params&gt;
 *   &lt;devices&gt;&lt;device&gt;&lt;param name="TERMINAL_ID"&gt;T1&lt;/param&gt;…&lt;/device&gt;…&lt;/devices&gt;
 * &lt;/connector&gt;
 * </pre>
 * The devices part is optional; an empty file is an empty config.
 */
public class Config {

    public static final String TERMINAL_ID = "TERMINAL_ID";
    private static final String ROOT = "connector", PARAMS = "params", PARAM = "param", NAME = "name",
            DEVICES = "devices", DEVICE = "device";

    private Map<String, String> params = new LinkedHashMap<>();
    /**
     * Null means the file had no devices element, which hasDevices() reports; an empty devices
     * element gives an empty list instead.
     */
    private List<Map<String, String>> deviceMaps;

    public Config() {
    }

    /**
     * @throws IOException when the stream can't be read or is no connector.xml
     */
    public Config(InputStream input) throws IOException {
        BufferedInputStream in = new BufferedInputStream(input);
        // One byte is read ahead to spot an empty stream. Zero bytes leave an empty config with no
        // devices; otherwise reset() puts the byte back for the parser.
        in.mark(1);
        if (in.read() < 0) {
            return;
        }
        in.reset();
        try {
            Element root = builder().parse(in).getDocumentElement();
            if (!ROOT.equals(root.getNodeName())) {
                throw new IOException("Not a " + ROOT + " document: " + root.getNodeName());
            }
            // Several params elements merge, and a name repeated later overrides the earlier
            // value.
            for (Element element : children(root, PARAMS)) {
                params.putAll(readParams(element));
            }
            for (Element devices : children(root, DEVICES)) {
                // Each devices element starts a new list, so when there are several, only the last
                // one's devices are kept.
                deviceMaps = new ArrayList<>();
                for (Element device : children(devices, DEVICE)) {
                    deviceMaps.add(readParams(device));
                }
            }
        } catch (SAXException | ParserConfigurationException e) {
            // Parser errors surface as IOException, the one checked type callers handle.
            throw new IOException(e.getMessage(), e);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        // The map is copied, so later changes to the caller's map don't reach this config;
        // setDeviceMaps keeps the list as given.
        this.params = new LinkedHashMap<>(params);
    }

    public boolean hasDevices() {
        return deviceMaps != null;
    }

    public List<Map<String, String>> getDeviceMaps() {
        return deviceMaps;
    }

    public void setDeviceMaps(List<Map<String, String>> deviceMaps) {
        this.deviceMaps = deviceMaps;
    }

    /**
     * @return the device whose TERMINAL_ID is terminalID, or null
     */
    public Map<String, String> getDeviceParams(String terminalID) {
        if (deviceMaps != null) {
            for (Map<String, String> device : deviceMaps) {
                // The first device with a matching TERMINAL_ID wins. terminalID must not be null,
                // and a device without the key never matches.
                if (terminalID.equals(device.get(TERMINAL_ID))) {
                    return device;
                }
            }
        }
        return null;
    }

    public void writeStream(OutputStream output) throws IOException {
        try {
            Document doc = builder().newDocument();
            Element root = doc.createElement(ROOT);
            doc.appendChild(root);
            // The params element is always written, even when empty. Devices are written only when
            // the list is non-null, so the has/has-not distinction survives the next read.
            root.appendChild(writeParams(doc, PARAMS, params));
            if (deviceMaps != null) {
                Element devices = doc.createElement(DEVICES);
                root.appendChild(devices);
                for (Map<String, String> device : deviceMaps) {
                    devices.appendChild(writeParams(doc, DEVICE, device));
                }
            }
            // Transformer errors are logged inside writeDocument, not thrown, so only builder
            // failures reach the caller.
            Xml.writeDocument(doc, output, StandardCharsets.UTF_8);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static DocumentBuilder builder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Only direct children matched by name are returned; text, comments and deeper elements are
     * skipped.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Map<String, String> readParams(Element parent) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Element param : children(parent, PARAM)) {
            // Values are trimmed, and a repeated name keeps its last value.
            map.put(param.getAttribute(NAME), param.getTextContent().trim());
        }
        return map;
    }

    private static Element writeParams(Document doc, String name, Map<String, String> map) {
        Element element = doc.createElement(name);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Element param = doc.createElement(PARAM);
            param.setAttribute(NAME, entry.getKey());
            param.setTextContent(entry.getValue());
            element.appendChild(param);
        }
        return element;
    }
}
