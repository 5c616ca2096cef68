/*
 * Runs one outgoing exchange with a payment terminal through an SADecoder and, as a Callable,
 * returns the terminal's final answer packet from call(). The expected order is start() to init
 * and open the decoder, then call() to send the request (or only listen when no request was
 * given), then stop() to send EOT, wait for any cashier GUI worker, close the decoder and
 * unsubscribe. Inside call(), exchange() loops over received packets: it acknowledges wait
 * packets, runs custom commands and hands cashier requests to a background thread until a final
 * packet arrives. cancel() and notification() may come from other threads; they cancel the decoder
 * and share state through the atomic flags, the status and the error field. The static Sessions
 * registry keyed by session ID links confirm(), start() and the resend branch of call().
 */
package ru.galtatra.connector.core;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import ru.galtatra.common.models.TerminalFunctionality;
import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.communication.notification.ISubscriber;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.XMLCommon;

/**
 * Класс исходящей процедуры обмена 
 */
public class PosExchange  implements Callable<SAParam>, INotification {
    
    /**
     * Moves from INIT in the constructor to WORK when call() starts its main branch, to ACTIVE
     * once a packet is sent or received successfully, and to END when stop() tears down.
     */
    public enum Status {
        INIT,
        WORK,
        ACTIVE,
        END
    }

    private static Log logger = Log.getInstance();
    private static Sessions sessions = Sessions.getInstance();
    
    private SADecoder saDecoder;
    private SAParam saParameters;
    /**
     * Set by check() when no request parameters exist, so call() only listens for a terminal
     * command; setSAData clears it.
     */
    private boolean waitCommand = false;
    private InputStream inputStream;
    /**
     * cancel() acts only while this is true; stop() sets it back to true.
     */
    private AtomicBoolean cancelable = new AtomicBoolean(true);
    private AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * Becomes true after the first successful send or receive; stop() sends EOT only in that case.
     */
    private AtomicBoolean exchange = new AtomicBoolean(false);
    /**
     * Once stop() has done its teardown this is true and later stop() calls do nothing.
     */
    private AtomicBoolean isStop = new AtomicBoolean(false);
    /**
     * Outcome of the last call() or failed start(); stop() reads it to decide whether to tear
     * down.
     */
    private DecodeStates error = DecodeStates.OK;
    private Status workStatus;
    private CashierRequest cashierRequest;
    /**
     * Latest cashier-request worker; exchange() joins it before starting another, and stop() waits
     * for it up to 5 s.
     */
    Thread processGuiThread;
    private ISubscriber subscriber;
    /**
     * Starts empty; setSessionID ignores null or empty values, so the setter never makes it null.
     */
    private String sessionID = "";
    /**
     * When above zero, start() does not open the decoder for a session that is waiting for
     * confirmation.
     */
    private int confirmTimeout;
    /**
     * Written into the settlement info by addDCInfo only when above zero.
     */
    private long timeout;
    private String threadName;

    public PosExchange() {
        // Kept so call() can rename its worker thread to this name plus the worker's id, e.g.
        // "main" becomes "main-42".
        this.threadName = Thread.currentThread().getName();
        logger.d(getClass().getSimpleName() + " method: create PosExchange threadName = " + threadName);
        workStatus = Status.INIT;
    }
    
    /**
     * Parameters stay null here, so call() will only wait for a terminal command unless setSAData
     * supplies a request first.
     */
    public PosExchange(SADecoder saDecoder) {
        this();
        setSADecoder(saDecoder);
    }
    
    /**
     * The message names every null argument, e.g. both null gives "SAParam is null. SADecoder is
     * null. "; an empty request is rejected the same way.
     */
    public PosExchange(SAParam saParameters, SADecoder saDecoder) {
        this();
        if (saParameters == null || saDecoder == null) {
            String exception = saParameters == null ? SAParam.class.getSimpleName() + " is null. " : "";
            exception += saDecoder == null ? SADecoder.class.getSimpleName() + " is null. " : "";
            throw new NullPointerException(exception);
        }
        if (saParameters.isEmpty()) {
            String exception = SAParam.class.getSimpleName() + " is Empty. ";
            throw new NullPointerException(exception);
        }
        this.saParameters = saParameters;
        this.saDecoder = saDecoder;
    }
    
    /**
     * Проверка корректности установки параметров объекта. 
     */
    private void check() {
        // Runs at the start of call(); a decoder is mandatory, a request is not.
        if (this.saDecoder == null) {
            String exception = SADecoder.class.getSimpleName() + " is null. ";
            throw new NullPointerException(exception);
        }
        if (this.saParameters == null) {
            waitCommand = true;
        }
    }
    
    @Override
    public SAParam call() {
        check();
        Thread.currentThread().setName(threadName+"-"+ Thread.currentThread().getId());
        logger.d(getClass().getSimpleName() + " method: call");

        DecodeStates result = DecodeStates.ERROR;
        SAParam saResponse = new SAParam();

        try {
            // A session marked waiting by confirm() only resends the request and is marked ended;
            // nothing is received, so saResponse comes back empty.
            if (Sessions.isWait(getSessionID())) {
                logger.v("WAIT CONFIRMATION send SA");
                result = saDecoder.sendSA(saParameters);
                logger.i("sessions.setEnd");
                Sessions.setEnd(getSessionID());
            } else {
                setStatus(Status.WORK);
                // Result is preset to OK so the receive loop in exchange() runs at least once.
                if (waitCommand) {
                    logger.d("wait command from terminal");
                    result = DecodeStates.OK;
                    result = exchange(result, saResponse);
                } else {
                    // Cashier requests are answered locally without contacting the terminal;
                    // cashierRequest must have been set by setCashierRequest, and on
                    // IllegalArgumentException the result stays ERROR and the empty responseParam
                    // is returned.
                    if (saDecoder.isCashierRequest(saParameters)) {
                        SAParam responseParam = new SAParam();
                        try {
                            cashierRequest.start(saParameters, responseParam);
                            result = DecodeStates.OK;
                        } catch (IllegalArgumentException e) {
                            logger.e("Error GUI data", e);
                        }
                        setError(result);
                        return responseParam;
                    }
                    
                    // Answers from a local XML file instead of the terminal, only off Android or
                    // on API level 26 and above, with the decoder's functionality flag on and the
                    // operation id and processing flag equal to these two literals.
                    if (((Utils.getOSType() != Utils.OSType.ANDROID)
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) &&
                            saDecoder.getParameters().isFlagFunc() &&
                            Objects.equals(saParameters.getString(SAParam.ID.SAF_OPER_ID), "26") &&
                        Objects.equals(saParameters.getString(SAParam.ID.SAF_PROCESSING_FLAG), "2")){
                        File terminalFunctionFile = Paths.get(Utils.getInstallFolder(), "terminalfunctionality.xml").toFile();
                        try (final InputStream fileInputStream = new FileInputStream(terminalFunctionFile)) {
                            final TerminalFunctionality terminalFunctionPacketXML = XMLCommon.deserializeXml(fileInputStream, TerminalFunctionality.class);
                            // The request is copied into the response first, so the answer carries
                            // every request field and only MODELNO is then replaced.
                            saParameters.copy(saResponse);
                            // With functionalities ["A","B"] and MODELNO "M1" the result is
                            // "M1^FAN:A;B;"; a missing or empty list throws IOException, which is
                            // caught below.
                            if (terminalFunctionPacketXML != null && terminalFunctionPacketXML.getFunctionalities() != null && terminalFunctionPacketXML.getFunctionalities().size() > 0) {
                                    StringBuilder buffer = new StringBuilder();
                                    buffer.append("FAN:");
                                    buffer.append(String.join(";", terminalFunctionPacketXML.getFunctionalities())).append(";");
                                    String modelno = saParameters.getString(SAParam.ID.SAF_MODELNO);
                                    if (modelno != null) {
                                        modelno = modelno + "^";
                                    } else {
                                        modelno = "";
                                    }
                                    modelno += buffer.toString();
                                    saResponse.putString(SAParam.ID.SAF_MODELNO, modelno);
                                    setError(DecodeStates.OK);
                                    return saResponse;
                            } else {
                                throw new IOException("File is empty");
                            }
                        } catch (JAXBException | IOException e) {
                            // A missing, unreadable or empty file does not end the call; execution
                            // falls through to the normal send.
                            logger.e(" File: terminalfunctionality.xml. Error: " + e.getMessage());
                        }
                    }

                    // Extends MODELNO of the request in place before it is sent.
                    addDCInfo(saParameters);
                    result = saDecoder.sendSA(saParameters);

                    // After a successful send the custom-command waiting flag is cleared and the
                    // receive loop takes over.
                    if(result == DecodeStates.OK) {
                        setExchange(true);
                        setStatus(Status.ACTIVE);
                        saDecoder.setWaitCustomCommand(false);
                        result = exchange(result, saResponse);
                    }
                    else {
                        logger.e("error send packet");
                    }
                }
            }
        } catch (Exception e){
            // Any exception reports ERROR while saResponse is returned as it stands.
            logger.e("PosExchange call error ",e);
            result = DecodeStates.ERROR;
        }

        // Branches that return early set the error themselves; every other path records its result
        // here.
        setError(result);

        return saResponse;
    }

    /**
     * Returns whether info was appended; a missing or non-numeric operation id raises
     * NumberFormatException, which is caught, so MODELNO is left unchanged.
     */
    private boolean addDCInfo(SAParam saParameters) {
        boolean needDCInfo = false;
        try {
            SAOperation operation = SAOperation.valueOf(Integer.parseInt(saParameters.getString(SAParam.ID.SAF_OPER_ID)));
            switch (operation) {
                case SAO_SALE:
                case SAO_CASH:
                case SAO_REFUND:
                case SAO_COMPLETE:
                case SAO_MAIL_ORDER:
                case SAO_RETURN:
                case SAO_SERVICES:
                case SAO_SETTLEMENT:
                case SAO_PAYMENT:
                    needDCInfo = true;
                    break;
                // Customised operations get the info only when mode2 is "20" or "21".
                case SAO_CUSTOMIZED:
                    String mode2 = saParameters.getString(SAParam.ID.SAF_CMD_MODE2);
                    if (mode2 != null && (mode2.equals("20") || mode2.equals("21"))) {
                        needDCInfo = true;
                    }
                    break;
            }
            // The fixed part carries the service version; settlements also get the timeout,
            // monitoring data, USB driver info and the JVM version.
            if (needDCInfo) {
                String modelno = saParameters.getString(SAParam.ID.SAF_MODELNO);
                StringBuilder builder = new StringBuilder();
                builder.append("CON:SW:DCS;");
                builder.append(ServiceMain.Version);
                builder.append(";SA:;2;");
                if (operation == SAOperation.SAO_SETTLEMENT) {
                    if (timeout > 0) {
                        builder.append(timeout).append(";");
                    }
                    builder = new StringBuilder(dcDataAddInfoMonitoring(builder.toString(), saParameters));
                    String usb = ServiceMain.getCOMPortDriverInfo(saDecoder.getDeviceName());
                    if (!Utils.isNullOrEmpty(usb)) {
                        builder.append("USB:").append(usb).append(";");
                    }
                    builder.append("JVM:").append(System.getProperty("java.version")).append(";");
                }
                // Uses the same "^" separator as the file shortcut, e.g. "M1" becomes
                // "M1^CON:SW:DCS;" followed by the version and ";SA:;2;".
                if (modelno != null && !modelno.isEmpty()) {
                    modelno += "^" + builder.toString();
                } else {
                    modelno = builder.toString();
                }
                saParameters.putString(SAParam.ID.SAF_MODELNO, modelno);
            }
        } catch (NumberFormatException e) {
            logger.e("PosExchange addDCInfo ",e);
        }
        return needDCInfo;
    }

    /**
     * Each OK packet marks the exchange active. Wait packets are acknowledged and custom commands
     * executed before the next receive. A custom command that is not executable ends the loop as
     * the answer, and cashier requests go to a worker thread while receiving goes on. Any other
     * packet is the final answer. A non-OK receive or an exception ends the loop through its
     * condition.
     */
    private DecodeStates exchange(DecodeStates result, SAParam saResponse) {
        SAParam saBuffer = new SAParam();
        // Registered with the decoder only for the loop's duration and released at the end.
        CustomCommand customCommand = new CustomCommand(this);
        saDecoder.setCustomCommand(customCommand);
        
        while (!saDecoder.isCancelled() && result == DecodeStates.OK) {
			try {
				result = saDecoder.receiveSA(saBuffer);
				logger.d("SADecoder receiveSA returns " + result + " " + saDecoder.name);
				if (result == DecodeStates.OK) {
					if (logger.isLoggable(Log.LogLevel.DEBUG)) {
						logger.d("Receive" + saBuffer.toString());
					}
					setExchange(true);
					setStatus(Status.ACTIVE);

					if (saDecoder.isCommand(saBuffer)) {
						if (saDecoder.isWaitPacket(saBuffer)) {
							logger.d("Wait packet");
							saDecoder.sendACK();
							continue;
						}
						if (saDecoder.isCustomCommand(saBuffer)) {
							if (saDecoder.isCustomCommandExecute(saBuffer)) {
								result = saDecoder.executeCustomCommand(saBuffer);
								logger.d("execute CustomCommand");
								continue;
							}
							// Ends with result still OK, so this custom command packet becomes the
							// response.
							break;
						}
						if (saDecoder.isCashierRequest(saBuffer)) {
							saDecoder.sendACK();
							SAParam responseParam = new SAParam();
							// the GUI thread gets its own copy: the loop goes on receiving into saBuffer
							SAParam requestParam = new SAParam();
							saBuffer.copy(requestParam);

							try {
								// Keeps one GUI worker at a time: setCondition(false) asks the
								// previous one to finish and join waits for it without a limit.
								if (processGuiThread != null) {
									cashierRequest.setCondition(false);
									if (processGuiThread != null) processGuiThread.join();
								}
								processGuiThread = new Thread() {
									public void run() {
										Thread.currentThread().setName("cashier-"+Thread.currentThread().getId());
										cashierRequest.start(requestParam, responseParam);
										// The worker sends the cashier answer itself, alongside
										// the loop's next receive.
										if (saDecoder != null) saDecoder.sendSA(responseParam, false);
									}
								};
								processGuiThread.start();
							} catch (IllegalArgumentException e) {
								logger.e("Error GUI data", e);
							}

							continue;
						}
					}
					// An OK packet that is not a handled command is the final answer.
					break;
				}
				break;
			} catch (Exception e) {
				result = DecodeStates.ERROR;
                logger.e(getClass().getName(), e);
            }
		}

		logger.d("saDecoder.isCancelled() = " + saDecoder.isCancelled());

		// Cancellation turns an OK result into CANCEL and leaves saResponse unfilled.
		if (saDecoder.isCancelled() && result == DecodeStates.OK)
        	result = DecodeStates.CANCEL;
		else {
			if (result == DecodeStates.OK) {
				// Связь корректно завершена 
				saBuffer.copy(saResponse);
				logger.d("response");
			}
		}
        
		// Unregistered before release so the decoder holds no reference to the released command.
		saDecoder.setCustomCommand(null);
		customCommand.release();

		return result;
    }
        
    public DecodeStates getError() {
        synchronized (error) {
            return error;
        }
    }
    
    public boolean isCancelable() {
        return cancelable.get();
    }
    
    private boolean isExchange() {
        return exchange.get();
    }
    
    public void setCancelable(boolean cancelable) {
        this.cancelable.set(cancelable);
    }
    
    public void setError(DecodeStates error) {
        synchronized (error) {
            this.error = error;
            return;
        }
    }
    
    private void setExchange(boolean exchange) {
        this.exchange.set(exchange);
    }
    
    /**
     * Null is ignored and an empty request throws; a valid one switches call() from listening to
     * sending.
     */
    public void setSAData(SAParam saParameters) {
        if (saParameters != null) {
            if (saParameters.isEmpty()) {
                String exception = SAParam.class.getSimpleName() + " is Empty. ";
                throw new NullPointerException(exception);
            }
            this.saParameters = saParameters;
            waitCommand = false;
        }
    }
    
    /**
     * With a confirmation timeout and a waiting session, init and open are skipped and call()
     * takes its resend branch. open() is not attempted when init() fails, and the failure is
     * stored in error before CommunicationException is thrown.
     */
    public void start() throws Exception {
        if (getConfirmTimeout() > 0) {
            if (Sessions.isWait(getSessionID()))
                return;
        }

        if ( !(saDecoder.init() && saDecoder.open()) ) {
            final String description = saDecoder.getDeviceErrorDescription();
            error = CommunicationException.getTypeError(saDecoder.getDeviceError(), description);
            throw new CommunicationException(description);
        }
    }

    public void stop(boolean isComplete, boolean isEVRTerminalMode) {
        logger.v("PosExchange stop (ok=" + isComplete + " ack=" + isEVRTerminalMode + ");");
        // Tears down when the exchange is complete, never got past INIT, or ended in error. Each
        // step has its own try so one failure does not skip the later ones.
        if (!isStop.get()  &&  (isComplete ||  getStatus() == PosExchange.Status.INIT || error != DecodeStates.OK) ) {
            // Если обмен был запущен, завершим его
            try {
                if (isExchange()) {
                    // EOT goes out before the decoder is closed below, and only if something was
                    // actually exchanged.
                    saDecoder.sendEOT(isEVRTerminalMode);
                }
            } catch (Exception e) {
                logger.e("PosExchange stop Error sending EOT: ", e);
            }
            try {
                cashierRequest.setCondition(false);
            } catch (Exception e) {
                logger.e("PosExchange stop Error setting cashier request condition to false: ", e);
            }
            if (processGuiThread != null) {
                try {
                    // Gives the cashier worker up to 5 s to finish before the decoder it sends
                    // through is closed.
                    processGuiThread.join(5000);
                } catch (InterruptedException e) {
                    logger.e("PosExchange stop Interrupted while waiting for GUI thread to finish", e);
                }
            }
            try {
                saDecoder.close();
            } catch (Exception e) {
                logger.e("PosExchange stop Error closing saDecoder: ", e);
            }
            isStop.set(true);
            setStatus(Status.END);
            setCancelable(true);
            try {
                subscriber.unsubscribe();
            } catch (Exception e) {
                logger.e("PosExchange stop Error during unsubscription: ", e);
            }
        }
    }

    public boolean isStop() {
        return isStop.get();
    }

    /**
     * A null decoder throws NullPointerException with the class name as message.
     */
    public void setSADecoder(SADecoder saDecoder) {
        if (saDecoder != null) {
            this.saDecoder = saDecoder;
            return;
        }
        String exception = saDecoder == null ? SADecoder.class.getSimpleName() + " is null. " : "";
        throw new NullPointerException(exception);
    }

    public void setCashierRequest(CashierRequest cashierRequest){
        this.cashierRequest = cashierRequest;
    }
    
    public Status getStatus() {
        synchronized (workStatus) {
            return workStatus;
        }
    }
        
    private void setStatus(Status status) {
        synchronized (workStatus) {
            this.workStatus = status;
        }
    }
    
    /**
     * cancel is marked only when the decoder was actually cancelled; with cancelable false the
     * call does nothing.
     */
    public void cancel(){
    	//Отменяем только если флаг setCancelable = true
    	if(isCancelable()){
	        this.saDecoder.cancel();
	        logger.d(saDecoder.getClass().getSimpleName() + " canceled " + saDecoder.name);
	        this.cancel.set(true);
    	}
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Unlike cancel(), cancels regardless of the cancelable flag.
     */
    @Override
    public void notification() {
        logger.d(getClass().getSimpleName() + " notification " );
        this.saDecoder.cancel();
        logger.d(saDecoder.getClass().getSimpleName() + " canceled " + saDecoder.name);
        this.cancel.set(true);
    }

    /**
     * Marks the session waiting and acknowledges to the terminal; a later start() and call() for
     * this session then take the confirmation path.
     */
    public void confirm () {
        Sessions.setWait(sessionID);
        if (saDecoder != null)
          saDecoder.sendACK();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        if (!Utils.isNullOrEmpty(sessionID) )
            this.sessionID = sessionID;
    }

    public int getConfirmTimeout() {
        return confirmTimeout;
    }

    public void setConfirmTimeout(int confirmTimeout) {
        this.confirmTimeout = confirmTimeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Session ID and confirmation timeout are taken only when send-data control is on and no
     * session ID is set yet; the device timeout is copied only when positive.
     */
    public void setParameters(DeviceParameters parameters) {
        if(parameters.isControlSendData() && Utils.isNullOrEmpty(this.getSessionID())) {
            setSessionID(parameters.getSessionID());
            setConfirmTimeout(parameters.getControlSendDataTimeout());
        }
        if (parameters.getTimeout().intValue() > 0) {
            setTimeout(parameters.getTimeout().intValue());
        }
    }

    public boolean isCancelled() {
        return this.cancel.get();
    }

    /**
     * Any previous subscriber is unsubscribed before the new one subscribes this object.
     */
    public void setNotification(ISubscriber notification) {
        if (subscriber != null)
            subscriber.unsubscribe();

        subscriber = notification;
        subscriber.subscribe(this);
    }

    /**
     * Appends the log type and the global connection settings. When readConfig succeeds for the
     * request's terminal ID, the same param object is passed to addConfigInfo again, so a second
     * TW/CT block follows the first.
     */
    private String dcDataAddInfoMonitoring(String oldDcData, SAParam saParam) {
        StringBuilder dcDataAddInfo = new StringBuilder(oldDcData);

        String saf_terminalID = saParam.getString(SAParam.ID.SAF_TERMINAL_ID);
        ServiceParameters param = ServiceMain.getParameters();

        dcDataAddInfo.append("LOG:").append(param.getLogType()).append(";");

        addConfigInfo(dcDataAddInfo, param);

        if (ServiceMain.readConfig(param, saf_terminalID)) {
            addConfigInfo(dcDataAddInfo, param);
        }
        else {
            logger.d("PosExchange dcDataAddInfo конфиг для терминала " + saf_terminalID + " не найден.");
        }
        return dcDataAddInfo.toString();
    }

    /**
     * E.g. GUI address set, COM connection on "COM3" at 115200 gives
     * "TW:ON;CT:COM;COM:COM3;SP:115200;"; connection types other than COM and IP add only the TW
     * part.
     */
    private static void addConfigInfo(StringBuilder dcDataAddInfo, ServiceParameters param) {
        dcDataAddInfo.append(
                param.getIpAddressGUI() != null ? "TW:ON;" : "TW:OFF;");

        if (param.getConnection() == DeviceParameters.Connection.COM) {
            dcDataAddInfo.append("CT:COM;").append("COM:").append(param.getComPort()).append(";");
            dcDataAddInfo.append("SP:").append(param.getBaudrate()).append(";");
        }
        else if (param.getConnection() == DeviceParameters.Connection.IP) {
            dcDataAddInfo.append("CT:IP;").append("IP:").append(param.getIpAddress()).append(";");
        }
    }
}
