package ru.galtatra.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;

import fi.iki.elonen.NanoHTTPD.Response.Status;
import ru.galtatra.communication.BufferedDevice;
import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.PosExchangeNotification;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.XMLCommon;

/**
 * One exchange with the terminal.
 * <p>
 * HTTP: the request body (XML, or JSON when the content type says so) becomes an SAParam, runs on
 * the terminal through PosExchange, and the answer is the terminal's fields, or an errorcode.
 * With CONTROL_SEND_DATA a request that carries a session id keeps the exchange open after its
 * answer (the terminal's answer is taken with ACK), and the next request of that session is sent
 * into it and ends it; without one within CONTROL_SEND_DATA_TIMEOUT seconds the exchange ends.
 * <p>
 * Device: listens for an exchange the terminal starts. An HTTP request cancels the listener while
 * the terminal is silent, and gets DEVICE_BUSY while the terminal talks.
 */
public class ExchangeThreadNano implements Callable<DecodeStates> {

    private static final Log logger = Log.getInstance();
    private static final long RELEASE_WAIT_MS = 5000;
    /**
     * The exchange that holds each device.
     */
    private static final Map<IDevice, ExchangeThreadNano> holders = new ConcurrentHashMap<>();
    /**
     * The HTTP request that has asked each device's listener to give way: no new listener takes it.
     */
    private static final Map<IDevice, ExchangeThreadNano> claims = new ConcurrentHashMap<>();
    /**
     * Controlled sessions that wait for their second request.
     */
    private static final Map<String, ExchangeThreadNano> openSessions = new ConcurrentHashMap<>();
    private static final Timer sessionTimer = new Timer("session-timeout", true);

    private final ExecutorService executorService;
    private final ServiceParameters parameters;
    private final CashierRequest cashierRequest;
    private final IHTTPSession session;
    private final LinkedList<ConfirmOperationData> confirmOperationsData;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private IDevice device;
    private String threadName;
    private volatile PosExchange posExchange;
    private Response response;

    public ExchangeThreadNano(ExecutorService executorService, ServiceParameters parameters,
                              CashierRequest cashierRequest, IHTTPSession session,
                              LinkedList<ConfirmOperationData> confirmOperationsData) {
        this.executorService = executorService;
        this.parameters = parameters;
        this.cashierRequest = cashierRequest;
        this.session = session;
        this.confirmOperationsData = confirmOperationsData;
    }

    public ExchangeThreadNano(ExecutorService executorService, ServiceParameters parameters,
                              CashierRequest cashierRequest, IDevice device,
                              LinkedList<ConfirmOperationData> confirmOperationsData) {
        this(executorService, parameters, cashierRequest, (IHTTPSession) null, confirmOperationsData);
        this.device = device;
        this.threadName = Thread.currentThread().getName();
    }

    @Override
    public DecodeStates call() {
        return session != null ? callHttp() : callDevice();
    }

    public Response getResponse() {
        return response;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Ends the exchange at once, whether the terminal talks or not.
     */
    public void close() {
        cancelled.set(true);
        PosExchange exchange = posExchange;
        if (exchange != null) {
            exchange.notification();
        }
    }

    /* *********************************************************************
     * Device listener
     */

    private DecodeStates callDevice() {
        // named after the device loop ("local-N"), whose reads keep what the terminal already sent
        Thread.currentThread().setName(threadName + "-" + Thread.currentThread().getId());
        if (!acquire(device, false)) {
            return DecodeStates.DEVICE_BUSY;
        }
        try {
            PosExchange exchange = new PosExchange(new SADecoder(device, parameters));
            exchange.setCashierRequest(cashierRequest);
            // no client socket to watch: the watcher stays idle, and stop() releases it
            exchange.setNotification(new PosExchangeNotification());
            posExchange = exchange;
            if (cancelled.get()) {
                return DecodeStates.CANCEL;
            }
            try {
                exchange.start();
            } catch (Exception e) {
                logger.e("Device listener: " + e.getMessage());
                exchange.stop(true, false);
                return exchange.getError();
            }
            SAParam result = exchange.call();
            DecodeStates state = exchange.getError();
            logger.d("Device listener " + state + (result.isEmpty() ? "" : result.toString()));
            exchange.stop(true, state == DecodeStates.OK);
            return state;
        } finally {
            holders.remove(device, this);
        }
    }

    /* *********************************************************************
     * HTTP request
     */

    private DecodeStates callHttp() {
        String contentType = session.getHeaders().get("content-type");
        XMLCommon.Format format = contentType != null && contentType.toLowerCase().contains("json")
                ? XMLCommon.Format.JSON : XMLCommon.Format.XML;
        Request request = new Request();
        SAParam saParam;
        try {
            saParam = request.getSAParam(new ByteArrayInputStream(readBody()), contentType);
            // the terminal's own settings, then the request's
            ServiceMain.readConfig(parameters, saParam.getString(SAParam.ID.SAF_TERMINAL_ID));
            applyRequest(request);
        } catch (Exception e) {
            logger.e("Request error", e);
            return answer(DecodeStates.FIELD_ERROR, null, format, e.getMessage());
        }
        if (saParam.isEmpty()) {
            return answer(DecodeStates.FIELD_ERROR, null, format, "No fields");
        }

        String sessionID = parameters.getSessionID();
        ExchangeThreadNano open = Utils.isNullOrEmpty(sessionID) ? null : openSessions.remove(sessionID);
        if (open != null && Sessions.isWait(sessionID)) {
            return confirmSession(open, saParam, format);
        }

        // a cashier request goes to the GUI only, so it takes no device
        device = new BufferedDevice(null);
        SADecoder decoder = new SADecoder(device, parameters);
        boolean cashier = decoder.isCashierRequest(saParam);
        String terminalID = saParam.getString(SAParam.ID.SAF_TERMINAL_ID);
        FactoryCommunication factory = FactoryCommunication.getInstance();
        if (!cashier) {
            IDevice terminal = factory.getTerminalByID(terminalID);
            device = terminal != null ? terminal : factory.getCommunication(parameters);
            if (device == null) {
                return answer(DecodeStates.DEVICE_ERROR, null, format, "No device");
            }
            if (!acquire(device, true)) {
                return answer(DecodeStates.DEVICE_BUSY, null, format, "The terminal is busy");
            }
            decoder = new SADecoder(device, parameters);
        }
        boolean keepOpen = false;
        PosExchange exchange = new PosExchange(saParam, decoder);
        try {
            posExchange = exchange;
            exchange.setCashierRequest(cashierRequest);
            exchange.setParameters(parameters);
            exchange.setSessionID(sessionID);
            exchange.setInputStream(session.getInputStream());
            exchange.setNotification(new PosExchangeNotification());
            if (!cashier) {
                exchange.start();
            }
            SAParam result = run(exchange);
            DecodeStates state = exchange.getError();
            if (state == DecodeStates.OK) {
                factory.setTerminalID(terminalID, device);
                keepConfirm(result);
                keepOpen = parameters.isControlSendData() && !Utils.isNullOrEmpty(sessionID) && !cashier;
            }
            return answer(state, result, format, state == DecodeStates.DEVICE_ERROR ? decoder.getDeviceErrorDescription() : state.toString());
        } catch (Exception e) {
            logger.e("Exchange error", e);
            DecodeStates state = exchange.getError() != DecodeStates.OK ? exchange.getError() : DecodeStates.ERROR;
            return answer(state, null, format, e.getMessage());
        } finally {
            if (keepOpen) {
                keepSession(exchange, sessionID);
            } else {
                exchange.stop(true, exchange.getError() == DecodeStates.OK);
                holders.remove(device, this);
            }
        }
    }

    private byte[] readBody() throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length != null ? Integer.parseInt(length.trim()) : 0];
        new DataInputStream(session.getInputStream()).readFully(body);
        return body;
    }

    /**
     * The request's own timeout, baud rate, port, address and session id take the place of the
     * configured ones.
     */
    private void applyRequest(Request request) {
        if (request.getTimeout() != null) {
            parameters.setTimeout(Integer.valueOf(request.getTimeout()));
        }
        if (request.getBaudrate() != null) {
            parameters.setBaudrate(Integer.valueOf(request.getBaudrate()));
        }
        if (request.getPort() != null) {
            parameters.setComPort(request.getPort());
            parameters.setConnection(DeviceParameters.Connection.COM);
        }
        if (request.getIpAddr() != null) {
            String[] address = request.getIpAddr().split(":");
            parameters.setIpAddress(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
            parameters.setConnection(DeviceParameters.Connection.IP);
        }
        if (request.getSessionID() != null) {
            parameters.setSessionID(request.getSessionID());
        }
    }

    /**
     * Runs the exchange on the pool, for at most EXCHANGE_TIMEOUT seconds when that is set.
     */
    private SAParam run(PosExchange exchange) throws InterruptedException, ExecutionException {
        Future<SAParam> future = executorService.submit(exchange);
        int timeout = parameters.getTimeout() != null ? parameters.getTimeout() : 0;
        if (timeout <= 0) {
            return future.get();
        }
        try {
            return future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            exchange.notification();
            future.get();
            exchange.setError(DecodeStates.EXCHANGE_TIMEOUT);
            return new SAParam();
        }
    }

    /**
     * Takes the device for this exchange. A listener gives way to an HTTP request while the
     * terminal is silent, and the device stays claimed for that request until it takes it or
     * gives up; anything else holding the device keeps it.
     */
    private boolean acquire(IDevice target, boolean http) {
        long deadline = System.currentTimeMillis() + RELEASE_WAIT_MS;
        try {
            while (true) {
                if (!http && claims.containsKey(target)) {
                    return false;
                }
                ExchangeThreadNano holder = holders.putIfAbsent(target, this);
                if (holder == null || holder == this) {
                    return true;
                }
                if (!http || holder.session != null) {
                    return false;
                }
                PosExchange listening = holder.posExchange;
                if (listening != null && listening.getStatus() == PosExchange.Status.ACTIVE) {
                    return false;
                }
                if (listening != null) {
                    claims.putIfAbsent(target, this);
                    listening.cancel();
                }
                if (System.currentTimeMillis() > deadline) {
                    return false;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        } finally {
            claims.remove(target, this);
        }
    }

    private void keepConfirm(SAParam result) {
        if (parameters.isConfirm()) {
            ConfirmOperationData data = new ConfirmOperationData(result.getString(SAParam.ID.SAF_TERMINAL_ID),
                    result.getString(SAParam.ID.SAF_STAN), result.getString(SAParam.ID.SAF_TRX_STATUS));
            synchronized (confirmOperationsData) {
                ConfirmOperationData.addLast(confirmOperationsData, data);
            }
        }
    }

    /**
     * The answer of the first request went out: the terminal's answer is taken, and the exchange
     * waits for the session's next request.
     */
    private void keepSession(PosExchange exchange, String sessionID) {
        // the first request's socket closes now; its watcher must not cancel the open exchange
        exchange.setInputStream(null);
        exchange.setNotification(new PosExchangeNotification());
        exchange.confirm();
        openSessions.put(sessionID, this);
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (openSessions.remove(sessionID, ExchangeThreadNano.this)) {
                    logger.i("Session " + sessionID + " timed out");
                    Sessions.setEnd(sessionID);
                    endSession(exchange);
                }
            }
        }, Math.max(1, parameters.getControlSendDataTimeout()) * 1000L);
    }

    private void endSession(PosExchange exchange) {
        exchange.stop(true, false);
        holders.remove(device, this);
    }

    /**
     * The second request of a session goes into the open exchange, which it ends.
     */
    private DecodeStates confirmSession(ExchangeThreadNano open, SAParam saParam, XMLCommon.Format format) {
        PosExchange exchange = open.posExchange;
        exchange.setSAData(saParam);
        exchange.call();
        DecodeStates state = exchange.getError();
        open.endSession(exchange);
        return answer(state, null, format, null);
    }

    private DecodeStates answer(DecodeStates state, SAParam result, XMLCommon.Format format, String description) {
        Charset charset = format == XMLCommon.Format.JSON ? StandardCharsets.UTF_8 : Utils.defaultCharset();
        byte[] body;
        if (state == DecodeStates.OK && result != null && !result.isEmpty()) {
            ru.galtatra.xml.Response answer = new ru.galtatra.xml.Response();
            answer.setSaParam(result);
            answer.setHexFields(parameters.isHexFormat());
            answer.setResponseHexFields(parameters.getResponseHexFields());
            body = answer.getData(format).toByteArray();
        } else {
            StringBuilder text = state == DecodeStates.OK || description == null ? null : new StringBuilder(description);
            body = new ru.galtatra.xml.Response(state, text, charset, format).getResponse().toByteArray();
        }
        String mime = (format == XMLCommon.Format.JSON ? "application/json" : "text/xml") + "; charset=" + charset.name();
        InputStream data = new ByteArrayInputStream(body);
        response = Response.newFixedLengthResponse(Status.OK, mime, data, body.length);
        // the link watcher reads the client's socket during the exchange, so it is not reused
        response.addHeader("Connection", "close");
        return state;
    }
}
