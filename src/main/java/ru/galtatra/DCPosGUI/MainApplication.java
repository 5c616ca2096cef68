/*
 * Loads the GUI settings, then serves dialog requests on a loopback-only socket, one connection at
 * a time. Each connection carries one XML request, MainForm.show fills a DataResponse, and the
 * answer is written back on the same socket before the next connection is accepted. A global key
 * dispatcher passes the key code of every key press to MainForm.close.
 */
package ru.galtatra.DCPosGUI;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import ru.galtatra.DCPosGUI.Components.models.Configuration;
import ru.galtatra.DCPosGUI.Components.models.DataRequest;
import ru.galtatra.DCPosGUI.Components.models.DataResponse;
import ru.galtatra.util.Utils;
import ru.galtatra.xml.GUIXmlDialog;

/**
 * The cashier dialog GUI: listens on the configured port (dcposgui.json in the current folder,
 * 6000 by default) and shows one dialog per connection, one at a time, answering on the same
 * socket.
 */
public class MainApplication {

    public static final String CONFIG_FILE = "dcposgui.json";
    /**
     * Put into the answer's data field when reading or showing a request throws.
     */
    private static final String DATA_ERROR = "64";

    public static void main(String[] args) throws IOException {
        Configuration configuration = Configuration.load(new File(CONFIG_FILE));
        MainForm.setConfiguration(configuration);
        // Only KEY_PRESSED events are passed on. Returning false lets every key event continue to
        // its normal target.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                MainForm.close(e.getKeyCode());
            }
            return false;
        });
        // A backlog of 50 is used, and the loopback binding accepts only local connections.
        // getLocalPort shows the real port, which the system picks when the configured port is 0.
        try (ServerSocket server = new ServerSocket(configuration.port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("DC POS GUI on port " + server.getLocalPort());
            while (true) {
                // A failure from accept(), reading or writing is logged and the loop moves on.
                // Try-with-resources closes each socket after its answer.
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException | XMLStreamException e) {
                    System.err.println("Dialog link: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads one dialog request, shows it and writes the answer; any failure answers 64 (error).
     */
    private static void serve(Socket socket) throws IOException, XMLStreamException {
        DataResponse response = new DataResponse();
        try {
            Map<String, String> dialog = GUIXmlDialog.readDialog(socket.getInputStream());
            // A missing timeout becomes the string "null" here. Any result of zero or below is
            // turned into null, meaning no timeout was given.
            int timeout = Utils.tryParseInt(String.valueOf(dialog.get(GUIXmlDialog.TIMEOUT)));
            // A missing or non-numeric type throws NumberFormatException, which the catch below
            // turns into an error answer.
            DataRequest request = new DataRequest(Integer.parseInt(dialog.get(GUIXmlDialog.TYPE)),
                    dialog.get(GUIXmlDialog.DATA), dialog.get(GUIXmlDialog.ADATA), timeout > 0 ? timeout : null);
            MainForm.show(request, response);
        } catch (RuntimeException | XMLStreamException e) {
            System.err.println("Dialog error: " + e);
            // The type stays 0 and adata stays null, so the answer becomes type "0", data "64".
            response.setData(DATA_ERROR);
        }
        // LinkedHashMap keeps the insertion order, so writeDialog receives type, data, then adata.
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put(GUIXmlDialog.TYPE, String.valueOf(response.getType()));
        answer.put(GUIXmlDialog.DATA, response.getData());
        answer.put(GUIXmlDialog.ADATA, response.getAdata());
        GUIXmlDialog.writeDialog(socket.getOutputStream(), answer);
        // Flushed before try-with-resources closes the socket.
        socket.getOutputStream().flush();
    }
}
