/*
 * Builds the outgoing response in the inherited ByteArrayOutputStream output, and parses a
 * response body back into the inherited saParam. Constructors that take a DecodeStates write only
 * an error code and an optional error description, as an XML document or a JSON object. getData
 * and getText instead serialise the current saParam as XML, JSON or text lines. getResult and
 * getState translate between DecodeStates and the numeric codes placed in errorcode. The mapping
 * does not round-trip: TIMEOUT becomes 13 in getResult, and 13 comes back as DEVICE_ERROR in
 * getState. XMLToSA and JSONToSA take an explicit errorcode from the body in preference to
 * inferring success from the presence of fields.
 */
package ru.galtatra.xml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.util.Utils;
import ru.galtatra.util.Xml;
import ru.galtatra.xml.models.Field;
import ru.galtatra.xml.models.ResponseModel;

public class Response extends XMLCommon
{
    private static final String ROOT_NODE_NAME = "response";

    public Response()
    {
        super(ROOT_NODE_NAME);
    }

    /**
     * Создание структуры данных ответа
     * @param state результат выполнения операции
     * @param errorDescription описание ошибки
     * @param charset кодировка сообщения
     */
    @SuppressWarnings("unused")
    public Response(DecodeStates state, StringBuilder errorDescription, Charset charset)
    {
        super(ROOT_NODE_NAME);
        stateToData(state, errorDescription, charset);
    }

    /**
     * Создание структуры данных ответа
     * @param state результат выполнения операции
     * @param errorDescription описание ошибки
     * @param charset кодировка сообщения
     * @param format заданный формат ответа
     */
    public Response(DecodeStates state, StringBuilder errorDescription,  Charset charset, Format format)
    {
        // Any format other than JSON, including null, produces the XML form.
        super(ROOT_NODE_NAME);
        if (format == Format.JSON) {
            stateToDataJSON(state, errorDescription, charset);
        } else {
            stateToData(state, errorDescription, charset);
        }
    }

    /**
     * Выходной поток с данными ответа
     * @return выходной поток
     */
    public ByteArrayOutputStream getResponse()
    {
        return output;
    }

    /**
     * Запись данных в выходной поток
     * @param format заданный формат ответа
     * @return выходной поток
     */
    public ByteArrayOutputStream getData(Format format)
    {
        // The buffer is reused when present, so each call discards what an earlier call or
        // constructor wrote, and the returned stream is the same object as getResponse returns.
        if (output != null) {
            output.reset();
        } else {
            output = new ByteArrayOutputStream();
        }
        switch (format) {
            case XML:
                SAToXML();
                break;
            case JSON:
                SAToJSON();
                break;
            default:
                // Every format other than XML and JSON falls back to the text form.
                saToText();
                break;
        }
        return output;
    }


    /**
     *  Запись данных из статуса результата выполнения в выходной поток
     * @param state результат выполнения операции
     * @param errorDescription описание ошибки
     */
    private void stateToData(DecodeStates state, StringBuilder errorDescription,  Charset charset)
    {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder(); // Может прокинуть эксепшн ParserConfigurationException недостающие парсеры
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement(Response.ROOT_NODE_NAME);
            Element errorCode = doc.createElement("errorcode");
            // The numeric code rather than the enum name is written, so a reader of this XML needs
            // getState to recover the state.
            int result = getResult(state);
            errorCode.setTextContent(Integer.toString(result));
            rootElement.appendChild(errorCode);
            // errordescription is omitted entirely when the builder is null or empty, leaving
            // errorcode as the only child of the root element.
            if (errorDescription != null && errorDescription.length() > 0) {
                Element itemErrorDescription = doc.createElement("errordescription");
                itemErrorDescription.setTextContent(errorDescription.toString());
                rootElement.appendChild(itemErrorDescription);
            }
            doc.appendChild(rootElement);
            Xml.writeDocument(doc, output, charset);
        } catch (ParserConfigurationException e) {
            logger.e(Response.class.getName(), e);
        }
    }

    /**
     * Состояние выполнения в зависимости от параметра
     * @param code код
     * @return результат из enum DecodeStates
     */
    public static DecodeStates getState(int code)
    {
        DecodeStates d;
        switch (code) {
            case 0:
                d = DecodeStates.OK;
                break;
            case 1:
                d = DecodeStates.EXCHANGE_TIMEOUT;
                break;
            case 15:
                d = DecodeStates.CANCEL;
                break;
            case 3:
                d = DecodeStates.ERROR;
                break;
            case 4:
                d = DecodeStates.FIELD_ERROR;
                break;
            case 16:
                d = DecodeStates.DEVICE_BUSY;
                break;
            case 13:
                d = DecodeStates.DEVICE_ERROR;
                break;
            case 17:
                d = DecodeStates.EXCHANGE_END_WITH_TERMINAL;
                break;
            default:
                d = DecodeStates.ERROR;
                break;
        }
        return d;
    }

    /**
     * Код состояния выполнения в зависимости от параметра результата выполнения
     * @param state результат выполнения операции
     * @return код возврата
     */
    public static int getResult(DecodeStates state)
    {
        int result;
        switch (state) {
            case OK:
                result = 0;
                break;
            case DATA_LEN_ERROR:
            case ACK_ERROR:
            case CRC_ERROR:
            case NAK_ERROR:
            case PACKET_ERROR:
            case TIMEOUT:
            case DEVICE_ERROR:
                result = 13;
                break;
            case EXCHANGE_TIMEOUT:
                result = 1;
                break;
            case DEVICE_BUSY:
                result = 16;
                break;
            case CANCEL:
                result = 15;
                break;
            case FIELD_ERROR:
                result = 4;
                break;
            case EXCHANGE_END_WITH_TERMINAL:
            case ERR_EOT:
                result = 17;
                break;
            default:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * Задать ответ терминала для вывода в текстовом формате
     * @param saParam результат от терминала
     * @return поток ответа
     */
    public ByteArrayOutputStream getText(SAParam saParam)
    {
        if (output != null) {
            output.reset(); // Стереть все из буфера
        } else {
            output = new ByteArrayOutputStream();
        }
        // A null argument keeps the saParam already held, so the text is then built from whatever
        // this instance parsed or was given before.
        if (saParam != null) {
            this.saParam = saParam;
        }
        saToText();
        return output;
    }


    /**
     * Сохранение в файл
     * @param fileName имя файла
     * @param charset кодировка
     * @return false - ошибка записи в файл или нет данных
     */
    public boolean saveToFile(String fileName, Charset charset)
    {
        boolean result = false;
        // Nothing is written and false is returned when the buffer is empty, so no file is created
        // in that case.
        if (output.size() > 0) {
            try (OutputStream fos = new FileOutputStream(fileName)) {
                // With a usable charset, the buffer is decoded with the default charset and
                // re-encoded in the target one; otherwise the raw bytes are copied as they are.
                if (charset != null && charset.canEncode()) {
                    fos.write(output.toString(Utils.defaultCharset().name()).getBytes(charset));
                } else {
                    output.writeTo(fos);
                }
                result = true; // успешное выполнение
            } catch (IOException e) {
                logger.e("Error write to file: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Вывод полей SA в выходной поток в текстовом формате (в кодировке по умолчанию)
     * Каждая строка имеет вид: [id] = 'значение'
     */
    private void saToText()
    {
        // With an empty or null saParam the buffer is left untouched, so after getData's reset the
        // output is empty.
        if (saParam != null && !saParam.isEmpty() && output != null) {
            output.reset();
            // Lines follow the SAParam.ID declaration order, not the order in which values were
            // stored.
            for (SAParam.ID id: SAParam.ID.values()) {
                // A failed write of one line is logged and the loop continues, so the remaining
                // fields are still written.
                if(!saParam.isEmpty(id)) {
                    String str = "[" + id.getValue() + "] = '" + saParam.getString(id) + "'" + System.lineSeparator();
                    try {
                        output.write(str.getBytes(Utils.defaultCharset()));
                    } catch (IOException e) {
                        logger.e("Error write to stream", e);
                    }
                }
            }
        }
    }

    @Override
    public int XMLToSA(InputStream input, boolean parserException) throws Exception
    {
        int result = 13;
        if (Utils.getOSType() == Utils.OSType.ANDROID) {
            result = super.XMLToSA(input, parserException);
        } else {
            try (InputStream inputStream = input) {
                ResponseModel response = deserializeXml(inputStream, ResponseModel.class);
                parseSAField(saParam, response);

                // An explicit errorcode wins even when fields are present, so a body with
                // errorcode 4 and fields returns 4, not 0.
                if (response.getErrorCode() != null) {
                    // A non-numeric errorcode raises NumberFormatException, which neither catch
                    // clause here handles, so it propagates whatever parserException says.
                    result = Integer.parseInt(response.getErrorCode());
                } else if (response.getFields() != null && !response.getFields().isEmpty()) {
                    result = 0;
                }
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
     * This applies the same id-by-position and hex-versus-text rules as Request.parseSAField, but
     * reads the fields from a ResponseModel.
     */
    protected static void parseSAField(SAParam saParam, ResponseModel responseModel)
    {
        List<Field> fields = responseModel.getFields();
        if (fields != null) {
            for (Field field : fields) {
                SAParam.ID fieldId = null;
                String value = null;
                byte[] valueByte = null;
                boolean ASCIIHex = field.isHex();
                SAParam.ID[] ids = SAParam.ID.values();
                if (field.getId() >= 0 && field.getId() < ids.length) {
                    fieldId = ids[field.getId()];
                }
                // An empty value string is treated like a missing one, so neither putBytes nor
                // putString is called for that field.
                if (field.getValue() != null && !field.getValue().isEmpty()) {
                    if (ASCIIHex) {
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

    private void stateToDataJSON(DecodeStates state, StringBuilder errorDescription, Charset charset) {
        try
        {
            JsonObject responseJson = new JsonObject();
            int result = getResult(state);
            // The code is stored as a JSON string, not a number: DEVICE_BUSY is written as
            // "errorcode":"16".
            responseJson.addProperty("errorcode", String.valueOf(result));
            if (errorDescription != null && errorDescription.length() > 0) {
                responseJson.addProperty("errordescription", errorDescription.toString());
            }
            Gson gson = new Gson();
            // The given charset is used for encoding, whereas text output from saToText uses
            // Utils.defaultCharset.
            byte[] jsonBytes = gson.toJson(responseJson).getBytes(charset);
            output.write(jsonBytes);
        }
        catch (IOException e)
        {
            logger.e(Response.class.getName() + " stateToDataJSON error", e);
        }
    }

    @Override
    public int JSONToSA(InputStream input, boolean parserException) throws Exception
    {
        int result = 13;
        try (InputStream inputStream = input) {
            ResponseModel response = deserializeJson(inputStream, ResponseModel.class);
            parseSAField(saParam, response);
            // As in the XML path, an explicit errorcode takes priority over the field check, and a
            // non-numeric one is not caught by the IOException handler.
            if (response.getErrorCode() != null) {
                result = Integer.parseInt(response.getErrorCode());
            } else if (response.getFields() != null && !response.getFields().isEmpty()) {
                result = 0;
            }
        } catch (IOException e) {
            logger.e("Ошибка десериализации JSON ответа", e);
            if (parserException) {
                throw e;
            }
        }
        return result;
    }

}
