/*
 * Runs the service in a child JVM for tests and talks to it over HTTP on the loopback address. The
 * constructor makes a temporary folder, picks a free port, adds it to the caller's params as
 * SERVERPORT and writes them to connector.xml in that folder. start then launches ServiceMain
 * there and blocks until the port accepts TCP connections. post sends one request to the root
 * path, and stop or close ends the child; the process field is the state start and stop share.
 */
package ru.galtatra.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The service as a user starts it: its own JVM, in a folder of its own with connector.xml.
 */
public class ServiceProcess implements AutoCloseable {

    /**
     * Working directory and user.home of the child; console.txt with its merged output is written
     * here too.
     */
    public final File folder;
    final int port;
    private Process process;

    /**
     * The map must be mutable, since SERVERPORT is put into it; the caller sees that entry
     * afterwards.
     */
    public ServiceProcess(Map<String, String> params) throws IOException {
        folder = Files.createTempDirectory("service").toFile();
        port = freePort();
        params.put("SERVERPORT", String.valueOf(port));
        writeConfig(params);
    }

    static int freePort() throws IOException {
        // Binding to port 0 lets the system choose a free port; the socket is closed before
        // returning so the child can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each entry becomes one param element under connector/params, in the map's iteration order,
     * with key and value written as they are.
     */
    void writeConfig(Map<String, String> params) throws IOException {
        StringBuilder xml = new StringBuilder("<connector><params>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            xml.append("<param name=\"").append(entry.getKey()).append("\">").append(entry.getValue()).append("</param>");
        }
        xml.append("</params></connector>");
        Files.write(new File(folder, "connector.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String classPath() {
        // Maven Surefire puts the test class path in this property; without it the JVM's own class
        // path is used.
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    Process run(String... args) throws IOException {
        // Five fixed slots hold the java binary of the running JVM, user.home, -cp, the class path
        // and the main class; the args follow from index 5.
        String[] command = new String[5 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Duser.home=" + folder;
        command[2] = "-cp";
        command[3] = classPath();
        command[4] = ServiceMain.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        return new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
                .redirectOutput(new File(folder, "console.txt")).start();
    }

    public void start() throws Exception {
        process = run();
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 100 ms with a plain TCP connect, and the first connect that succeeds means
        // the service listens; it gives up after 20 seconds, or at once if the child has exited.
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw new IllegalStateException("The service did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Stops the service as the system does (its shutdown hook runs).
     */
    void stop() throws InterruptedException {
        // Null before start and after a first stop, so a second stop or close does nothing.
        if (process != null) {
            process.destroy();
            process.waitFor(20, TimeUnit.SECONDS);
            process = null;
        }
    }

    public String post(String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails with its code before the body is read.
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        String type = connection.getContentType();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, count);
            }
            // The charset name is everything after "charset=" in Content-Type, so "text/xml;
            // charset=UTF-8" decodes as UTF-8; the answer must carry one.
            return new String(data.toByteArray(), type.substring(type.indexOf("charset=") + 8));
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Lets try-with-resources stop the child.
        stop();
    }
}
