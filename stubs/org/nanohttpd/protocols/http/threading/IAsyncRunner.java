/*
 * Adapter for the NanoHTTPD 3.0 names the service imports: it hands on to NanoHTTPD 2.3.1
 * (fi.iki.elonen), the version the registry serves. Only the members the service calls.
 */
package org.nanohttpd.protocols.http.threading;

/**
 * Runs the client connections of the server: closeAll(), closed(ClientHandler) and
 * exec(ClientHandler) of NanoHTTPD 2.3.1.
 */
public interface IAsyncRunner extends fi.iki.elonen.NanoHTTPD.AsyncRunner {
}
