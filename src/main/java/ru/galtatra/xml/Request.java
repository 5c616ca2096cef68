/*
 * Parses an incoming request body, in XML or JSON, into the inherited saParam field, and copies
 * the connection settings (timeout, baud rate, port, IP address, session ID) into the inherited
 * setters. The getSAParam methods clear saParam, then delegate to XMLToSA or JSONToSA, which fill
 * it through parseSAField. parseSAField maps each field's numeric id onto SAParam.ID by position.
 * The parse methods return 0 when the body carried at least one field, and 13 otherwise. On
 * Android, XML parsing is handed to the superclass instead of the model-based path.
 */
package ru.galtatra.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBException;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.xml.models.Field;
import ru.galtatra.xml.models.RequestModel;

public class Request extends XMLCommon
{
    private static final String ROOT_NODE_NAME = "request";

    public Request()
    {
        super(ROOT_NODE_NAME);
    }

    /**
     * The returned object is this instance's own saParam, not a copy, so a later call on the same
     * Request clears the result a caller still holds.
     */
    public SAParam getSAParam(InputStream input) throws Exception
    {
        saParam.clear();
        XMLToSA(input, true);
        return saParam;
    }


    public SAParam getSAParamFromJSON(InputStream input) throws Exception {
        saParam.clear();
        JSONToSA(input, true);
        return saParam;
    }

    /**
     * A null content type falls through to XML; any type containing "json" in any letter case,
     * such as "application/json; charset=utf-8", is parsed as JSON.
     */
    public SAParam getSAParam(InputStream input, String contentType) throws Exception
    {
        if (contentType != null && contentType.toLowerCase().contains("json")) {
            return getSAParamFromJSON(input);
        }
        return getSAParam(input);
    }


    @Override
    public int XMLToSA(InputStream input, boolean parserException) throws Exception
    {
        // 13 is the fallback result, which Response.getState maps to DEVICE_ERROR; it stays 13
        // when parsing fails without rethrowing or when the request has no fields.
        int result = 13;
        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            result = super.XMLToSA(input, parserException);
        } else {
            // Try-with-resources closes the caller's stream here, whether deserialization succeeds
            // or fails.
            try (InputStream inputStream = input) {
                RequestModel requestModel = deserializeXml(inputStream, RequestModel.class);
                parseSAField(saParam, requestModel);
                if (requestModel.getFields() != null && !requestModel.getFields().isEmpty()) {
                    result = 0;
                }
                // Параметры запроса, которые не входят в поля SA
                setTimeout(requestModel.getTimeout());
                setBaudrate(requestModel.getBaudrate());
                setPort(requestModel.getNcom());
                setIpAddr(requestModel.getIpaddr());
                setSessionID(requestModel.getSessionID());
            } catch (JAXBException | IOException e) {
                logger.e("Ошибка десериализации ответа", e);
                if (parserException) {
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Fields with an id outside the enum range are skipped silently; a valid id with an empty or
     * unconvertible value is only reported on stderr and leaves saParam unchanged for that id.
     */
    protected static void parseSAField(SAParam saParam, RequestModel requestModel)
    {
        List<Field> fields = requestModel.getFields();
        if (fields != null) {
            for (Field field : fields) {
                SAParam.ID fieldId = null;
                String value = null;
                byte[] valueByte = null;
                boolean ASCIIHex = field.isHex();
                SAParam.ID[] ids = SAParam.ID.values();
                // The id is an index into SAParam.ID.values(), so id 0 is the first enum constant;
                // reordering the enum changes which parameter each incoming id fills.
                if (field.getId() >= 0 && field.getId() < ids.length) {
                    fieldId = ids[field.getId()];
                }
                if (field.getValue() != null && !field.getValue().isEmpty()) {
                    if (ASCIIHex) {
                        // Hex values are trimmed before conversion, so " 0A1B " is converted by
                        // Utils.HexToBin as "0A1B".
                        valueByte = Utils.HexToBin(field.getValue().trim());
                    } else {
                        value = field.getValue();
                    }
                }
                if (fieldId != null) {
                    if (ASCIIHex && valueByte != null) {
                        saParam.putBytes(fieldId, valueByte);
                    } else if (value != null) {
                        saParam.putString(fieldId, value);
                    } else {
                        System.err.println("Error. Parse SA field " + fieldId.getValue());
                    }
                }
            }
        }
    }

    @Override
    public int JSONToSA(InputStream input, boolean parserException) throws Exception {
        int result = 13;
        // Only IOException is caught here, so any other exception from deserializeJson propagates
        // regardless of parserException.
        try (InputStream inputStream = input) {
            RequestModel requestModel = deserializeJson(inputStream, RequestModel.class);
            parseSAField(saParam, requestModel);
            if (requestModel.getFields() != null && !requestModel.getFields().isEmpty()) {
                result = 0;
            }
            // Параметры запроса, которые не входят в поля SA
            setTimeout(requestModel.getTimeout());
            setBaudrate(requestModel.getBaudrate());
            setPort(requestModel.getNcom());
            setIpAddr(requestModel.getIpaddr());
            setSessionID(requestModel.getSessionID());
        } catch (IOException e) {
            logger.e("Ошибка десериализации JSON запроса", e);
            if (parserException) {
                throw e;
            }
        }
         return result;
    }
}
