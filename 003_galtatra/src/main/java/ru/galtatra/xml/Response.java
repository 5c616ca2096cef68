/*
 * Turns a decoded SA parameter set, or a device state with a description, into bytes in the
 * inherited output buffer, and maps device states to numeric error codes and back. The state
 * constructor builds a small response document at once, holding an errorcode and an optional
 * errordescription. getData and getText instead reset the buffer and render saParam as XML or as
 * text lines. The same buffer is handed to callers and reused, so each render overwrites the last
 * one, and saveToFile writes whatever the last render left in it.
 */
package ru.galtatra.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;

/**
Responses prepared in XML format. Used to convert SA data or describe the error code.

**/
public class Response extends XMLCommon {

    private static final String ROOT_NODE_NAME = "response";

    public Response() {
        super(ROOT_NODE_NAME);
    }

    public Response(DecodeStates state, StringBuilder description) {
        super(ROOT_NODE_NAME);
        // The superclass constructor has already created an empty output buffer, so the document
        // goes into it without a reset.
        stateToData(state, description);
    }

    /**
     * Returns the buffer field itself, so a later getData or getText call changes what the caller
     * holds.
     */
    public ByteArrayOutputStream getResponse() {
        return output;
    }

    /**
     * Create data from response
     * @param format data format
     * @return data in selected format
     */
    public ByteArrayOutputStream getData(XMLCommon.Format format) {

        // Clearing the buffer first keeps an earlier render from ending up in front of this one.
        if(output != null) {
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }

        switch (format) {
            case XML:
                SAToXML();
                break;
            case TEXT:
                saToText();
                break;
            // JSON has no case of its own here, so it gets the text rendering as well.
            default:
                saToText();
                break;
        }

        return output;
    }

    /**
     * Write device state information to output
     * @param state device state
     * @param description text description
     */
    private void stateToData(DecodeStates state, StringBuilder description) {
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document document = documentBuilder.newDocument();

            //root node
            Node root = document.createElement(ROOT_NODE_NAME);

            //error code
            Element node = document.createElement(XMLCommon.ERROR_CODE);
            // For example, CRC_ERROR becomes code 13 and DEVICE_BUSY becomes 16.
            int result = getResult(state);
            node.setTextContent(Integer.toString(result));
            root.appendChild(node);

            //error description
            if(description != null && description.length() > 0) {
                // A null or empty description leaves out the errordescription element entirely.
                node = document.createElement(XMLCommon.ERROR_DESCRIPTION);
                node.setTextContent(description.toString());
                root.appendChild(node);
            }

            document.appendChild(root);
            //write structure to stream
            Xml.writeDocument(document, output);
        } catch (ParserConfigurationException e) {
            // On this failure nothing is written and the buffer stays empty.
            logger.e(Response.class.getName(), e);
        }
    }

    /**
     * Not the exact inverse of getResult, because several states share one code: TIMEOUT gives 13,
     * which comes back as DEVICE_ERROR. Codes 2, 5 to 12, 14, anything above 16 and negatives all
     * fall to ERROR.
     */
    public static DecodeStates getState(int errorCode) {
        DecodeStates state = DecodeStates.OK;
        switch(errorCode) {
            case 0:
                state = DecodeStates.OK;
                break;
            case 1:
                state = DecodeStates.EXCHANGE_TIMEOUT;
                break;
            case 3:
                state = DecodeStates.ERROR;
                break;
            case 4:
                state = DecodeStates.FIELD_ERROR;
                break;
            case 13:
                state = DecodeStates.DEVICE_ERROR;
                break;
            case 15:
                state = DecodeStates.CANCEL;
                break;
            case 16:
                state = DecodeStates.DEVICE_BUSY;
                break;
            default:
                state = DecodeStates.ERROR;
                break;
        }
        return state;
    }

    public static int getResult(DecodeStates state) {
        // States with no case, such as OK_PARTIAL or RESPONSE_ERROR, end as the generic code 3.
        int result = 3;
        switch(state) {
            case OK:
                result = 0;
                break;
            case EXCHANGE_TIMEOUT:
                result = 1;
                break;
            case ERROR:
                result = 3;
                break;
            case FIELD_ERROR:
                result = 4;
                break;
            case DATA_LEN_ERROR:
            case ACK_ERROR:
            case CRC_ERROR:
            case NAK_ERROR:
            case PACKET_ERROR:
            case DEVICE_ERROR:
            case TIMEOUT:
                result = 13;
                break;
            case CANCEL:
                result = 15;
                break;
            case ERR_EOT:
            case DEVICE_BUSY:
                result = 16;
                break;
            default:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * A null argument keeps the current saParam, so the last data set is rendered again.
     */
    public ByteArrayOutputStream getText(SAParam parameters) {

        if(output != null) {
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }
        if(parameters != null) {
            saParam = parameters;
        }

        saToText();

        return output;
    }

    /**
     * Save response to file
     * @param path file path
     * @param charset output charset
     * @return true if data saved successfully
     */
    public boolean saveToFile(String path, Charset charset) {

        boolean result = false;
        // An empty buffer returns false before any file is opened, so no file is created or
        // truncated.
        if(output.size() > 0) {
            try (OutputStream fos = new FileOutputStream(path);
            ) {
                // With a usable charset, the buffer is decoded with the default charset and
                // encoded again in the target one. A null charset, or one that cannot encode, gets
                // the raw bytes.
                if (charset != null && charset.canEncode()) {
                    fos.write(output.toString(Utils.defaultCharset().name()).getBytes(charset));
                } else {
                    output.writeTo(fos);
                }
                // Set only after the whole write succeeded; an IOException is logged and false is
                // returned.
                result = true;
            } catch (IOException e) {
                logger.e("Error write to file: " + e.getMessage());
            }
        }

        return result;
    }

    private void saToText() {
        // A missing or empty parameter set leaves the buffer untouched, so after getData's reset
        // it stays empty.
        if (saParam != null && !saParam.isEmpty() && output != null) {
            output.reset();

            for (SAParam.ID parameter : SAParam.ID.values()) {
                if (!saParam.isEmpty(parameter)) {
                    // Each non-empty parameter gives one line, in the enum's declaration order.
                    // For example, id 5 with value abc becomes [5] = 'abc' followed by the
                    // platform line separator.
                    String str = "[" + parameter.getValue() + "] = '" + saParam.getString(parameter) + "'" + System.lineSeparator();
                    try {
                        // A write failure is logged and the loop goes on with the next parameter.
                        output.write(str.getBytes(Utils.defaultCharset()));
                    } catch (IOException e) {
                        logger.e("Error write to stream", e);
                    }
                }
            }
        }
    }
}
