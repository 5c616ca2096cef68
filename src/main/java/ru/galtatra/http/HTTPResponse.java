package ru.galtatra.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import ru.galtatra.util.Utils;

/**
 * An answer Sender received: status code, message and body.
 */
public class HTTPResponse {

    private final int code;
    private final String message;
    private final String body;

    public HTTPResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the body in the charset Sender read it with; empty when there was none
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(body != null ? body.getBytes(Utils.defaultCharset()) : new byte[0]);
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
