package ru.galtatra.xml;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.util.logging.Log;

/**
Common base class for XML data.

**/

public class XMLCommon {

    //XML tags
    public static final String FIELD_NAME = "field";
    public static final String ERROR_CODE = "errorcode";
    public static final String ERROR_DESCRIPTION = "errordescription";
    public static final String ATTRIBUTE_ID = "id";
    public static final String ATTRIBUTE_HEX = "hex";

    public static final String PARAM_COM = "ncom";
    public static final String PARAM_COMB = "baudrate";
    public static final String PARAM_IP = "ipaddr";
    public static final String PARAM_TIMEOUT = "timeout";
    public static final String PARAM_SESSION_ID = "sessionid";
    //JSON key of the field list
    public static final String JSON_FIELDS = "fields";
    private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();
    protected static Log logger = Log.getInstance();
    protected SAParam saParam = null;

    protected ByteArrayOutputStream output;
    private String port = null;
    private String baudrate = null;
    private String ipAddr = null;
    private String timeout = null;
    private String sessionID = null;
    private boolean hexFields = true;
    //field ids always written in hex
    private List<Integer> responseHexFields = new ArrayList<>();

    private String rootName;

    public XMLCommon(String rootName) {
        this.rootName = (rootName != null) ? rootName : "root";
        output = new ByteArrayOutputStream();
        saParam = new SAParam();
    }

    /**
     * Получение данных поля с тэгом field
     * @param saParam Структура с полученными полями
     * @param field Поле
     * @throws NumberFormatException Ошибка преобразования числа
     * @throws DOMException Ошибка поиска элемента
     */
    protected static void parseSAField(SAParam saParam, Node field) throws NumberFormatException, DOMException {

        SAParam.ID id = null;
        String str = null;
        byte[] bytes = null;
        boolean hex = false;

        for (int j = 0; j < field.getAttributes().getLength(); j++) {
            Node node = field.getAttributes().item(j);
            if (node.getNodeName().equals(ATTRIBUTE_ID)) {
                SAParam.ID value[] = SAParam.ID.values();
                id = value[Integer.parseInt(node.getTextContent())];
            }
            if (node.getNodeName().equals(ATTRIBUTE_HEX)) {
                hex = true;
            }
        }
        for (int j = 0; j < field.getChildNodes().getLength(); j++) {
            Node node = field.getChildNodes().item(j);
            if (node.getNodeType() != Node.TEXT_NODE || node.getTextContent().isEmpty())
                ;
            else if (hex) {
                bytes = Utils.HexToBin(node.getTextContent().trim());
            } else {
                str = node.getTextContent();
            }
        }
        if (id != null) {
            if (hex && bytes != null) {
                saParam.putBytes(id, bytes);
            } else if (str != null) {
                saParam.putString(id, str);
            } else {
                logger.e("Error. Parse SA field " + id.getValue());
            }
        }
    }

    public static String normalize(String str) {
        //characters that XML 1.0 can't hold
        String regex = "[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD]";
        return str.replaceAll(regex, "");
    }

    public String getPort () {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(String baudrate) {
        this.baudrate = baudrate;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setResponseHexFields(List<Integer> responseHexFields) {
        this.responseHexFields = responseHexFields;
    }

    public SAParam getSaParam() {
        return saParam;
    }

    public void setSaParam(SAParam saParam) {
        if(saParam != null) {
            this.saParam = saParam;
        }
    }

    public boolean isHexFields() {
        return hexFields;
    }

    public void setHexFields(boolean hexFields) {
        this.hexFields = hexFields;
    }

    /**
     * Get data in XML format
     * @return data in XML format
     */
    public ByteArrayOutputStream getXML() {

        if(output != null) {
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }

        SAToXML();

        return output;
    }

    /**
     * Convert data to XML format
     */
    protected void SAToXML() {
        if (saParam != null && !saParam.isEmpty()) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.newDocument();

                Node root = doc.createElement(rootName);

                for (SAParam.ID id : SAParam.ID.values()) {
                    if (!saParam.isEmpty(id)) {
                        Element node = doc.createElement(FIELD_NAME);
                        node.setAttribute(ATTRIBUTE_ID, Integer.toString(id.getValue()));

                        if (isText(id)) {
                            node.setTextContent(saParam.getString(id));
                        } else {
                            if (hexFields || responseHexFields.contains(id.getValue())) {
                                node.setAttribute(ATTRIBUTE_HEX, String.valueOf(true));
                                node.setTextContent(Utils.binToHex(saParam.getBytes(id), null, -1, null));
                            } else {
                                node.setTextContent(normalize(saParam.getString(id)));
                            }
                        }
                        root.appendChild(node);
                    }
                }

                //Settings parameters
                setAdditionalParameters(doc, root);

                doc.appendChild(root);
                Xml.writeDocument(doc, output);
            } catch (ParserConfigurationException pce) {
                logger.e("Error create xml document: " + pce.getMessage());
            }
        }
    }

    /**
     * A field is written as text unless its id is listed as hex or its bytes are no plain text.
     */
    private boolean isText(SAParam.ID id) {
        return !responseHexFields.contains(id.getValue()) && Utils.checkXMLText(saParam.getString(id))
                && saParam.getBytes(id).length == new String(saParam.getBytes(id), Utils.defaultCharset()).length();
    }

    /**
     * Convert data to JSON format: {"fields":[{"id":N,"value":"…"},{"id":M,"hex":true,"value":"…"}],
     * "timeout":"…", …}, in UTF-8.
     */
    protected void SAToJSON() {
        if (saParam != null && !saParam.isEmpty()) {
            JsonArray fields = new JsonArray();
            for (SAParam.ID id : SAParam.ID.values()) {
                if (!saParam.isEmpty(id)) {
                    JsonObject field = new JsonObject();
                    field.addProperty(ATTRIBUTE_ID, id.getValue());
                    if (isText(id) || !(hexFields || responseHexFields.contains(id.getValue()))) {
                        field.addProperty("value", saParam.getString(id));
                    } else {
                        field.addProperty(ATTRIBUTE_HEX, true);
                        field.addProperty("value", Utils.binToHex(saParam.getBytes(id), null, -1, null));
                    }
                    fields.add(field);
                }
            }
            JsonObject root = new JsonObject();
            root.add(JSON_FIELDS, fields);
            root.addProperty(PARAM_COM, getPort());
            root.addProperty(PARAM_COMB, getBaudrate());
            root.addProperty(PARAM_TIMEOUT, getTimeout());
            root.addProperty(PARAM_IP, getIpAddr());
            root.addProperty(PARAM_SESSION_ID, getSessionID());
            byte[] bytes = new Gson().toJson(root).getBytes(StandardCharsets.UTF_8);
            output.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Read JSON data into the SA structure; Request and Response know their models.
     */
    public int JSONToSA(InputStream input, boolean except) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no JSON model");
    }

    private static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = contexts.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            contexts.put(type, context);
        }
        return context;
    }

    public static <T> T deserializeXml(InputStream input, Class<T> type) throws JAXBException {
        return type.cast(context(type).createUnmarshaller().unmarshal(input));
    }

    /**
     * JSON is read as UTF-8; a syntax error is an IOException.
     */
    public static <T> T deserializeJson(InputStream input, Class<T> type) throws IOException {
        try {
            T result = new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), type);
            if (result == null) {
                throw new IOException("Empty JSON");
            }
            return result;
        } catch (JsonParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> void serializeToXml(T object, String path, Class<T> type) throws JAXBException {
        Marshaller marshaller = context(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(object, new File(path));
    }

    /**
     * Write XML data to SA structure
     * @return result code
     * @throws Exception Setting exception: illegal arguments or parser error
     */
    public int XMLToSA(InputStream input, boolean except) throws Exception {

        int result = 13;

        if(input != null && saParam != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                //external entities are not resolved
                dbf.setExpandEntityReferences(false);
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException fe) {
                    logger.d("XML parser feature unsupported: " + fe.getMessage());
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc = null;
                try {
                    doc = db.parse(input);
                } catch (SAXException | IOException e) {
                    //retry reading the stream with the default charset
                    input.reset();
                    doc = db.newDocument();

                    TransformerFactory tf = TransformerFactory.newInstance();
                    try {
                        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                    } catch (IllegalArgumentException iae) {
                        logger.d("Transformer attribute unsupported: " + iae.getMessage());
                    }
                    Transformer tr = tf.newTransformer();
                    tr.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
                    DOMResult domResult = new DOMResult(doc);
                    //read data with fixed charset
                    InputStreamReader fis = new InputStreamReader(input, Utils.defaultCharset());
                    StreamSource source = new StreamSource(fis);
                    tr.transform(source, domResult);
                }

                org.w3c.dom.Node root = doc.getDocumentElement();

                if (root.getNodeName().equals(rootName)) {
                  {
                    NodeList list = root.getChildNodes();

                    for (int i = 0; i < list.getLength(); i++) {
                      {
                        Node node = list.item(i);
                        if (node.getNodeName().equals(FIELD_NAME) && node.getNodeType()!=Node.TEXT_NODE) {

                          parseSAField(saParam, node);
                          result = 0;

                        } else if (node.getNodeName().equals(XMLCommon.ERROR_CODE) && node.getNodeType()!=Node.TEXT_NODE) {
                            //errorcode
                            for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                Node child = node.getChildNodes().item(j);
                                if (child.getNodeType() != Node.TEXT_NODE || child.getTextContent().trim().isEmpty())
                                    ;
                                else {
                                    //obtain errorCode
                                      result = Utils.tryParseInt(child.getTextContent().trim());
                                      if (result < 0) {
                                          result = 13;
                                      }
                                }
                            }
                        } else if (node.getNodeName().equals(XMLCommon.ERROR_DESCRIPTION) && node.getNodeType()!=Node.TEXT_NODE) {
                            //errordescription
                            for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                Node child = node.getChildNodes().item(j);
                                if (child.getNodeType() != Node.TEXT_NODE || child.getTextContent().trim().isEmpty())
                                    ;
                                else {
                                    logger.i(XMLCommon.ERROR_DESCRIPTION + ": " + child.getTextContent().trim());
                                }
                            }
                        } else if (!node.getNodeName().equals(FIELD_NAME) && node.getNodeType()!=Node.TEXT_NODE && node.getChildNodes().getLength() == 1) {

                              parseSettingsField(node);

                        } else if (node.getTextContent() != null && node.getNodeType()!=Node.TEXT_NODE){
                            StringBuilder str = new StringBuilder("Unknown field " + node.getNodeName() + " ");
                            if (!node.getTextContent().trim().isEmpty()) {
                              str.append(node.getTextContent().trim() + " ");
                            }
                            if (node.getAttributes().getLength() > 0) {
                                str.append(node.getAttributes().item(0) + " ");
                            }
                            logger.e("Parser error: " + str.toString());
                        }
                      }
                    }
                  }
                }
            } catch (ParserConfigurationException pce) {
                logger.e("XML Parser error: ", pce);
                if (except) {
                    throw new Exception(pce.getMessage(), pce);
                }
            }
        }
        if(saParam.isEmpty())
            logger.e("XML error: SA data is empty ");
        else
            logger.d(saParam.toString());

        return result;
    }

    private void setAdditionalParameters(Document document, Node root) {
        int temp = -1;
        //additional parameters
        if (getPort() != null) {
            Element node = document.createElement(XMLCommon.PARAM_COM);
            node.setTextContent(getPort());
            root.appendChild(node);
        }
        if (getBaudrate() != null) {
            Element node = document.createElement(XMLCommon.PARAM_COMB);
            temp = Utils.tryParseInt(getBaudrate());
            if(temp >= 0) {
                node.setTextContent(Integer.toString(temp));
            }
            root.appendChild(node);
        }
        if (getTimeout() != null) {
            Element node = document.createElement(XMLCommon.PARAM_TIMEOUT);
            temp = Utils.tryParseInt(getTimeout());
            if(temp >= 0) {
                node.setTextContent(Integer.toString(temp));
            }
            root.appendChild(node);
        }
        if (getSessionID() != null) {
            Element node = document.createElement(XMLCommon.PARAM_SESSION_ID);
            node.setTextContent(getSessionID());
            root.appendChild(node);
        }
        if (getIpAddr() != null) {
            Element node = document.createElement(XMLCommon.PARAM_IP);
            if(Utils.isInetAddress(getIpAddr(), ":")){
                node.setTextContent(getIpAddr());
            }
            root.appendChild(node);
        }
    }

    protected void parseSettingsField(Node node) {

        if(node != null) {
            Node text = node.getChildNodes().item(0);
            String str = null;
            if (text.getNodeType() != Node.TEXT_NODE || text.getTextContent().trim().isEmpty()) {
                str = null;
            } else {
                str = text.getTextContent().trim();
            }
            if (node.getNodeName().equals(XMLCommon.PARAM_COM)) {
                port = str;
            } else if (node.getNodeName().equals(XMLCommon.PARAM_COMB)) {
                if (Utils.tryParseInt(str) > 0) {
                    baudrate = str;
                }
            } else if (node.getNodeName().equals(XMLCommon.PARAM_TIMEOUT)) {
                if (Utils.tryParseInt(str) >= 0) {
                    timeout = str;
                }
            } else if (node.getNodeName().equals(XMLCommon.PARAM_SESSION_ID)) {
                sessionID = str;
            } else if (node.getNodeName().equals(XMLCommon.PARAM_IP)) {
                // an empty address is taken as none, as the other fields take it
                String addr[] = str != null ? str.split(":") : new String[0];
                if (str == null || addr.length == 2 && new InetSocketAddress(addr[0], Integer.valueOf(addr[1])) != null) {
                    ipAddr = str;
                } else {
                    throw new IllegalArgumentException("Incorrect address format");
                }
            } else {
                StringBuilder stb = new StringBuilder("Unknown field " + node.getNodeName() + " ");
                if (node.getAttributes().getLength() > 0) {
                    stb.append(node.getAttributes().item(0) + " ");
                }
                if (str != null) {
                    stb.append(str);
                }
                logger.e(stb.toString());
            }
        }
    }

    public enum Format {
        TEXT, XML, JSON
    }

}
