/*
 * Adapter for the NanoHTTPD 3.0 names the service imports: it hands on to NanoHTTPD 2.3.1
 * (fi.iki.elonen), the version the registry serves. Only the members the service calls.
 */
package org.nanohttpd.protocols.http;

import java.io.InputStream;
import java.util.Map;

public interface IHTTPSession {

    /**
     * @return the request headers, names in lower case
     */
    Map<String, String> getHeaders();

    InputStream getInputStream();
}
