package ru.galtatra.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;

/**
 * The cashier dialog link between the service and the dialog GUI: one UTF-8 document each way,
 * <pre>
 * &lt;dialog&gt;&lt;type&gt;3&lt;/type&gt;&lt;timeout&gt;60&lt;/timeout&gt;&lt;data&gt;message&lt;/data&gt;&lt;adata&gt;A;B&lt;/adata&gt;&lt;/dialog&gt;
 * </pre>
 * The answer has the same root, with the result bits in data. An element whose value is null is
 * left out. Readers stop at the end of the root element, because the socket stays open.
 */
public class GUIXmlDialog {

    public static final String ROOT = "dialog", TYPE = "type", TIMEOUT = "timeout", DATA = "data", ADATA = "adata";
    /**
     * The seconds the GUI shows a dialog when the request gives none.
     */
    public static final int DEFAULT_TIMEOUT = 30;
    private static final SAParam.ID DATA_FIELD = SAParam.ID.SAF_OPERATION_ID;
    private static final SAParam.ID ADATA_FIELD = SAParam.ID.SAF_DISPLAY_DATA;

    /**
     * The dialog a cashier request asks for: its type (SAF_CMD_MODE1), seconds (SAF_CARD_TIMEOUT),
     * text and extra data.
     */
    public static void saToXmlDialog(OutputStream out, SAParam request) throws XMLStreamException {
        Map<String, String> dialog = new LinkedHashMap<>();
        dialog.put(TYPE, request.getString(SAParam.ID.SAF_CMD_MODE1));
        int timeout = request.isEmpty(SAParam.ID.SAF_CARD_TIMEOUT) ? -1 : Utils.tryParseInt(request.getString(SAParam.ID.SAF_CARD_TIMEOUT));
        dialog.put(TIMEOUT, String.valueOf(timeout > 0 ? timeout : DEFAULT_TIMEOUT));
        dialog.put(DATA, request.getString(DATA_FIELD));
        dialog.put(ADATA, request.getString(ADATA_FIELD));
        writeDialog(out, dialog);
    }

    /**
     * The GUI's answer into the response: the result bits into SAF_FORCED_REQUEST, the extra data
     * into its field. The fields already in the response stay.
     */
    public static void xmlToSA(InputStream in, SAParam response) throws XMLStreamException {
        Map<String, String> dialog = readDialog(in);
        if (dialog.get(TYPE) != null) {
            response.putString(SAParam.ID.SAF_CMD_MODE1, dialog.get(TYPE));
        }
        if (dialog.get(DATA) != null) {
            response.putString(SAParam.ID.SAF_FORCED_REQUEST, dialog.get(DATA));
        }
        if (dialog.get(ADATA) != null) {
            response.putString(ADATA_FIELD, dialog.get(ADATA));
        }
    }

    public static void writeDialog(OutputStream out, Map<String, String> dialog) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement(ROOT);
        for (Map.Entry<String, String> entry : dialog.entrySet()) {
            if (entry.getValue() != null) {
                writer.writeStartElement(entry.getKey());
                writer.writeCharacters(XMLCommon.normalize(entry.getValue()));
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * @return the elements of one dialog document, text trimmed; reading stops at its end
     */
    public static Map<String, String> readDialog(InputStream in) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        Map<String, String> dialog = new LinkedHashMap<>();
        int depth = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                if (depth == 2) {
                    dialog.put(reader.getLocalName(), reader.getElementText().trim());
                    depth--;
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && --depth == 0) {
                break;
            }
        }
        return dialog;
    }
}
