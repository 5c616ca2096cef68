/*
 * Adapter for the NanoHTTPD 3.0 names the service imports: it hands on to NanoHTTPD 2.3.1
 * (fi.iki.elonen), the version the registry serves. Only the members the service calls.
 */
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                    @Override
                    public Map<String, String> getHeaders() {
                        return session.getHeaders();
                    }

                    @Override
                    public InputStream getInputStream() {
                        return session.getInputStream();
                    }
                }).toResponse();
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    public void setAsyncRunner(IAsyncRunner asyncRunner) {
        server.setAsyncRunner(asyncRunner);
    }

    /**
     * @param timeout socket read timeout in ms
     * @param daemon  whether the listening thread is a daemon
     */
    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public void stop() {
        server.stop();
    }
}
