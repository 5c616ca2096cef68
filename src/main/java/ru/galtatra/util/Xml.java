/*
 * Serializes a DOM document to a byte stream through the platform's default JAXP identity
 * transformer, declaring and encoding the output in the given charset; the two-argument form uses
 * Utils.defaultCharset(). Failures are logged and swallowed, so callers never see an exception.
 */
package ru.galtatra.util;

import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.galtatra.util.logging.Log;

public class Xml {

    public static void writeDocument(Document document, OutputStream output) {
        writeDocument(document, output, Utils.defaultCharset());
    }

    /**
     * Transformer errors are logged; the stream then holds what was written before.
     */
    public static void writeDocument(Document document, OutputStream output, Charset charset) {
        try {
            // A new factory and transformer are made on each call, and with no stylesheet the tree
            // is copied unchanged.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
            transformer.transform(new DOMSource(document), new StreamResult(output));
        } catch (TransformerException e) {
            Log.getInstance().e("Error write xml document", e);
        }
    }
}
