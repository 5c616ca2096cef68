/*
 * Terminal stand-in (a device): a small card terminal for runs and tests here. It listens on TCP
 * and, optionally, on a serial port (for example one end of a socat pty pair), speaks the SA link
 * protocol described in SADecoder (it uses SADecoder itself) and answers each request with values
 * computed from it: the operation, terminal id, amount and currency echoed, a status, a STAN,
 * reference numbers and receipt text built from the amount and the operation, and the model
 * number block the service sent. A settlement reports the sales since the last settlement.
 *
 * Field 90 of a request picks a fault to show: NAK (every packet NAKed), NOACK (no ACK), BADCRC
 * (an answer with a bad checksum), EOT (EOT instead of an answer), SILENT (ACK, then nothing) or
 * CASHIER (a cashier request before the answer; the cashier's answer bits come back in
 * SAF_FORCED_REQUEST). A settlement, or WAIT in field 90, sends a wait packet before its answer.
 *
 * On the serial port it can also start an exchange with a cashier request of its own: a line
 * "cashier" on its standard input sends one, again after each WAITACK without an ACK, and gives it
 * up after the third.
 *
 *   java -cp "target/classes:target/lib/*" standin.TerminalStandIn --tcp 47657 [--serial /dev/pts/N]
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.protocol.sa.enums.DecodeStates;

public class TerminalStandIn {

    private static final int CASHIER_TRIES = 3;
    private final ServerSocket server;
    private final AtomicInteger stan = new AtomicInteger();
    private final AtomicInteger sales = new AtomicInteger();
    private final AtomicLong salesTotal = new AtomicLong();
    private volatile StreamDevice serialDevice;
    private volatile SADecoder serialLink;
    private volatile boolean ownCashier;
    private volatile String lastCashierAnswer;

    private TerminalStandIn(int port) throws IOException {
        server = new ServerSocket(port);
        startThread("standin-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    StreamDevice device = new StreamDevice(socket.getInputStream(), socket.getOutputStream(), socket);
                    startThread("standin-tcp", () -> serve(device));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /**
     * Listens on the TCP port (0 takes a free one) until close().
     */
    public static TerminalStandIn listen(int port) throws IOException {
        return new TerminalStandIn(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * Serves a serial port, such as a pty, until it closes.
     */
    public void serveSerial(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        FileOutputStream out = new FileOutputStream(path);
        serialDevice = new StreamDevice(in, out, out);
        startThread("standin-serial", () -> serve(serialDevice));
    }

    /**
     * Starts an exchange on the serial port with a cashier request (a question), as a terminal
     * does: sent again after each WAITACK without an ACK (the service's port may be closed), and
     * given up after CASHIER_TRIES. The cashier's answer is taken with ACK, and EOT ends the
     * exchange.
     */
    public void sendCashierRequest() {
        // the serve thread reads nothing while the request waits for its ACK here
        synchronized (serialDevice) {
            ownCashier = false;
            for (int attempt = 0; attempt < CASHIER_TRIES && !ownCashier; attempt++) {
                ownCashier = serialLink.sendSA(cashierRequest("Продолжить работу?")) == DecodeStates.OK;
            }
        }
    }

    /**
     * A yes/no question to the cashier, answered within 30 seconds.
     */
    private static SAParam cashierRequest(String text) {
        SAParam cashier = new SAParam();
        cashier.putString(ID.SAF_COMMAND, SADecoder.CMD_CASHIER);
        cashier.putString(ID.SAF_CMD_MODE1, "2");
        cashier.putString(ID.SAF_CARD_TIMEOUT, "30");
        cashier.putString(ID.SAF_OPERATION_ID, text);
        return cashier;
    }

    /**
     * @return the result bits of the last answer to sendCashierRequest, or null
     */
    public String getLastCashierAnswer() {
        return lastCashierAnswer;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 47657;
        String serial = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--tcp")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--serial")) {
                serial = args[i + 1];
            }
        }
        TerminalStandIn terminal = listen(port);
        System.out.println("Terminal stand-in on TCP " + terminal.getPort());
        if (serial != null) {
            terminal.serveSerial(serial);
            System.out.println("Terminal stand-in on " + serial);
        }
        // a line "cashier" sends a cashier request on the serial port
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("cashier") && serial != null) {
                terminal.sendCashierRequest();
            }
        }
        Thread.currentThread().join();
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers requests on one link until it fails.
     */
    private void serve(StreamDevice device) {
        DeviceParameters parameters = new DeviceParameters();
        parameters.setWaitPacket(3600);
        SADecoder link = new SADecoder(device, parameters);
        if (device == serialDevice) {
            serialLink = link;
        }
        boolean answered = false;
        while (true) {
            SAParam request = new SAParam();
            DecodeStates state = link.receiveSA(request);
            if (state == DecodeStates.OK && ownCashier) {
                link.sendACK();
                lastCashierAnswer = request.getString(ID.SAF_FORCED_REQUEST);
                ownCashier = false;
                device.write(new byte[] {SADecoder.EOT});
            } else if (state == DecodeStates.OK && answered) {
                // a packet after the answer, before EOT, confirms a controlled session
                link.sendACK();
                answered = false;
            } else if (state == DecodeStates.OK) {
                answered = answer(link, device, request);
            } else if (state == DecodeStates.ERR_EOT) {
                answered = false;
            } else if (state == DecodeStates.DEVICE_ERROR) {
                device.close();
                return;
            }
        }
    }

    /**
     * @return whether the final answer went out
     */
    private boolean answer(SADecoder link, StreamDevice device, SAParam request) {
        String fault = String.valueOf(request.getString(ID.SAF_OPERATION_ID));
        if (fault.equals("NAK")) {
            device.write(new byte[] {SADecoder.NAK});
            return false;
        }
        if (fault.equals("NOACK")) {
            return false;
        }
        link.sendACK();
        if (fault.equals("SILENT")) {
            return false;
        }
        if (fault.equals("EOT")) {
            device.write(new byte[] {SADecoder.EOT});
            return false;
        }
        SAParam response = response(request);
        switch (fault) {
            case "BADCRC":
                byte[] frame = SADecoder.frame(response);
                frame[frame.length - 1] ^= 0x55;
                for (int i = 0; i < 3; i++) {
                    device.write(frame);
                    device.waitFor(SADecoder.NAK, 5000);
                }
                return false;
            case "CASHIER":
                SAParam cashier = cashierRequest("Подтвердите операцию");
                cashier.putString(ID.SAF_OPER_ID, String.valueOf(request.getString(ID.SAF_OPER_ID)));
                SAParam cashierAnswer = new SAParam();
                if (link.sendSA(cashier) != DecodeStates.OK || link.receiveSA(cashierAnswer) != DecodeStates.OK) {
                    return false;
                }
                link.sendACK();
                if (!cashierAnswer.isEmpty(ID.SAF_FORCED_REQUEST)) {
                    response.putString(ID.SAF_FORCED_REQUEST, cashierAnswer.getString(ID.SAF_FORCED_REQUEST));
                }
                break;
            default:
                if ("59".equals(request.getString(ID.SAF_OPER_ID)) || fault.equals("WAIT")) {
                    SAParam wait = new SAParam();
                    wait.putString(ID.SAF_COMMAND, SADecoder.CMD_WAIT);
                    if (link.sendSA(wait) != DecodeStates.OK) {
                        return false;
                    }
                }
        }
        // the service takes the answer with ACK and EOT when it stops
        return link.sendSA(response, false) == DecodeStates.OK;
    }

    /**
     * The answer to a request, computed from it.
     */
    private SAParam response(SAParam request) {
        SAParam response = new SAParam();
        String operation = request.getString(ID.SAF_OPER_ID);
        String terminalId = request.isEmpty(ID.SAF_TERMINAL_ID) ? "00000001" : request.getString(ID.SAF_TERMINAL_ID);
        int number = stan.incrementAndGet();
        response.putString(ID.SAF_OPER_ID, String.valueOf(operation));
        response.putString(ID.SAF_TERMINAL_ID, terminalId);
        response.putString(ID.SAF_STAN, String.valueOf(number));
        response.putString(ID.SAF_TRX_STATUS, "1");
        response.putString(ID.SAF_RESULT, "0");
        response.putString(ID.valueOf(19), "ОДОБРЕНО");
        response.putString(ID.valueOf(13), String.format("%06d", number * 7919 % 1000000));
        response.putString(ID.valueOf(14), String.format("%012d", System.currentTimeMillis() % 1000000 * 1000 + number));
        for (ID id : new ID[] {ID.SAF_TRX_AMOUNT, ID.SAF_CURRENCY, ID.SAF_MODELNO}) {
            if (!request.isEmpty(id)) {
                response.putBytes(id, request.getBytes(id));
            }
        }
        StringBuilder receipt = new StringBuilder("ТЕРМИНАЛ ").append(terminalId).append('\n');
        if ("59".equals(operation)) {
            receipt.append("СВЕРКА ИТОГОВ\nОПЕРАЦИЙ: ").append(sales.getAndSet(0))
                    .append("\nСУММА: ").append(amount(salesTotal.getAndSet(0))).append('\n');
        } else {
            long amount = 0;
            try {
                amount = Long.parseLong(String.valueOf(request.getString(ID.SAF_TRX_AMOUNT)).trim());
            } catch (NumberFormatException e) {
                // an operation without an amount
            }
            if ("1".equals(operation)) {
                sales.incrementAndGet();
                salesTotal.addAndGet(amount);
            }
            receipt.append("ОПЕРАЦИЯ ").append(operation).append("\nСУММА: ").append(amount(amount))
                    .append('\n').append("ЧЕК ").append(number).append('\n');
        }
        receipt.append("ОДОБРЕНО");
        response.putString(ID.SAF_OPERATION_ID, receipt.toString());
        return response;
    }

    private static String amount(long kopecks) {
        return String.format("%d.%02d", kopecks / 100, kopecks % 100);
    }

    /**
     * An IDevice over a stream pair: a reader thread queues what comes in, and read waits up to
     * 100 ms for it.
     */
    private static class StreamDevice implements IDevice {
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        private final OutputStream out;
        private final AutoCloseable resource;
        private byte[] pending = new byte[0];
        private volatile boolean failed;
        private ErrorNetwork error = ErrorNetwork.OK;

        StreamDevice(InputStream in, OutputStream out, AutoCloseable resource) {
            this.out = out;
            this.resource = resource;
            startThread("standin-read", () -> {
                byte[] buffer = new byte[4096];
                try {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        queue.add(Arrays.copyOf(buffer, count));
                    }
                } catch (IOException e) {
                    // the link is gone
                }
                failed = true;
            });
        }

        @Override
        public synchronized int read(byte[] buf) {
            try {
                if (pending.length == 0) {
                    byte[] chunk = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (chunk == null) {
                        error = failed ? ErrorNetwork.ERR_READ : ErrorNetwork.TIMEOUT;
                        return -1;
                    }
                    pending = chunk;
                }
            } catch (InterruptedException e) {
                error = ErrorNetwork.ERR_READ;
                return -1;
            }
            int count = Math.min(buf.length, pending.length);
            System.arraycopy(pending, 0, buf, 0, count);
            pending = Arrays.copyOfRange(pending, count, pending.length);
            error = ErrorNetwork.OK;
            return count;
        }

        void waitFor(byte expected, long millis) {
            long deadline = System.currentTimeMillis() + millis;
            byte[] one = new byte[1];
            while (System.currentTimeMillis() < deadline && !(read(one) > 0 && one[0] == expected)) {
                // skip what comes before it
            }
        }

        @Override
        public synchronized int write(byte[] buf) {
            try {
                out.write(buf);
                out.flush();
                return buf.length;
            } catch (IOException e) {
                error = ErrorNetwork.ERR_WRITE;
                return -1;
            }
        }

        @Override
        public boolean close() {
            try {
                resource.close();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        public boolean init(IParameters parameters) {
            return true;
        }

        @Override
        public boolean open() {
            return true;
        }

        @Override
        public ErrorNetwork getError() {
            return error;
        }

        @Override
        public String getName() {
            return "terminal stand-in";
        }

        @Override
        public String getErrorDescription() {
            return String.valueOf(error);
        }

        @Override
        public boolean isOpen() {
            return !failed;
        }

        @Override
        public boolean isInit() {
            return true;
        }

        @Override
        public boolean checkDevice() {
            return !failed;
        }

        @Override
        public boolean isClosed() {
            return failed;
        }
    }
}
