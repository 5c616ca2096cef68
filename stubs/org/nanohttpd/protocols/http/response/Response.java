/*
 * Adapter for the NanoHTTPD 3.0 names the service imports: it hands on to NanoHTTPD 2.3.1
 * (fi.iki.elonen), the version the registry serves. Only the members the service calls.
 */
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {

    private final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.IStatus status, String mimeType,
                                                  InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, data, totalBytes));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    public fi.iki.elonen.NanoHTTPD.Response toResponse() {
        return response;
    }
}
