/*
 * Sends one request to a GUI endpoint over TCP as an XML dialog and collects the reply into a
 * response SAParam. start echoes the request's identifying fields into the response, converts the
 * request to XML, connects and writes it. It then polls the socket until one reply is parsed, a
 * deadline passes or another thread calls setCondition(false), and maps a forced-request code in
 * the reply to SAF_RESULT. start is synchronized, so exchanges on one instance run one at a time;
 * setCondition is not, so it can stop a running exchange.
 */
package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.SAParam.ID;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.GUIXmlDialog;

public class CashierRequest {
	
	public static final int DEFAULT_CONN_TIMEOUT = 1*1000;//1 сек
	
	public static final int DEFAULT_READ_TIMEOUT = 30*1000;//30 сек

	private static Log logger = Log.getInstance();
	
	SocketAddress address;
	/**
	 * Connect timeout in milliseconds; the constructor converts its seconds argument.
	 */
	Integer connectionTimeOut = DEFAULT_CONN_TIMEOUT;
	
	SAParam request;
	SAParam response;
	
	/**
	 * Bit values; those used as case labels must stay final with constant initializers, because
	 * switch labels need constant expressions.
	 */
	final int dataUnknown = 0;
	final int dataOK = 1;
	final int dataYes = 2;
	final int dataCancel = 4;
	final int dataNo = 8;
	final int dataTimeout = 1 << 4;
	final int dataEscape = 1 << 5;
	final int dataError = 1 << 6;

	/**
	 * Cleared by setCondition(false) to end the receive loop early; start sets it to true before
	 * each loop, so an earlier false is discarded.
	 */
	AtomicBoolean conditionThread = new AtomicBoolean(false);
	
	public CashierRequest(SocketAddress socketAddress, Integer cTimeOut)
	{
		// A null address leaves address null, and start then fills only the echoed fields with
		// SAF_RESULT "0". cTimeOut is in seconds, 0 keeps the one-second default, and a null
		// cTimeOut throws NullPointerException when unboxed.
		if (socketAddress != null)
			address = socketAddress;
		if (cTimeOut != 0)
			connectionTimeOut = cTimeOut*1000;//в милисекундах
	}
	
	private void setRequest(SAParam request) {
		if (request==null || request.isEmpty())
			throw new IllegalArgumentException("Incorrect argument");
		this.request = request;
	}

	private void setResponse(SAParam response) {
		if (response==null)
			throw new IllegalArgumentException("Incorrect argument");
		if (!response.isEmpty())
			response.clear();
		this.response = response;
	}

	public synchronized void start(SAParam request, SAParam response)
	{
		if (request == null || request.isEmpty() || response == null)
		{
			throw new NullPointerException("Incorrect request or response");
		}
		setSAParams(request,response);
		if (!response.isEmpty())
			response.clear();
		ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
		Socket socket = null;
		Integer timeout = DEFAULT_READ_TIMEOUT;
		// A missing or non-positive SAF_CMD_MODE1 is set to 1 in the request itself, before it is
		// echoed and serialized.
		if (request.isEmpty(ID.SAF_CMD_MODE1) || request.getInteger(ID.SAF_CMD_MODE1)<1)
			request.putInteger(ID.SAF_CMD_MODE1, 1);
		// The response always starts with the identifying fields echoed back and SAF_RESULT "0",
		// even if nothing is received. A failed exchange with the GUI sets "3", as an error does.
		response.putString(ID.SAF_OPER_ID, request.getString(ID.SAF_OPER_ID));
		response.putString(ID.SAF_STAN, request.getString(ID.SAF_STAN));
		response.putString(ID.SAF_TERMINAL_ID, request.getString(ID.SAF_TERMINAL_ID));
		response.putInteger(ID.SAF_CMD_MODE1, request.getInteger(ID.SAF_CMD_MODE1));	
		response.putString(ID.SAF_RESULT, "0");
		if (address != null)
		{	
			if (!request.isEmpty(ID.SAF_CARD_TIMEOUT))//задан таймаут на чтение карты - корректировать таймаут ответа
				try
				{
					// For example "60" gives 60000 ms, so the socket timeout and the loop deadline
					// become 65000 ms; an unparsable value keeps 30000 and gives 35000.
					timeout = Integer.valueOf(request.getString(ID.SAF_CARD_TIMEOUT))*1000;//секунды -> милисекунды
				}catch(NumberFormatException ex)
				{
					logger.e("Field " + ID.SAF_CARD_TIMEOUT+"has wrong format");
				}
			try
			{
				GUIXmlDialog.saToXmlDialog(xmlData, request);
				socket = new Socket();
				socket.setSoTimeout(timeout+5000);
				socket.connect(address, connectionTimeOut);
				socket.getOutputStream().write(xmlData.toByteArray());
				long to = System.currentTimeMillis() + timeout + 5000L;
				conditionThread.set(true);
				while (true)
				{
					if (socket.isConnected() && !socket.isClosed() && to > System.currentTimeMillis() && conditionThread.get())
					{
						// Polls every 100 ms; the first time bytes are available the reply is
						// parsed and the loop exits, so only one reply is read.
						if (socket.getInputStream().available() > 0)
							GUIXmlDialog.xmlToSA(socket.getInputStream(), response);
						else {
							Thread.sleep(100);
							continue;
						}
					}	
					//выйдем по условиям
					break;				
				}
				if (!response.isEmpty(ID.SAF_FORCED_REQUEST)){
					int formResult = 0;
					try{
						formResult = Integer.parseInt(response.getString(ID.SAF_FORCED_REQUEST));					
					}catch(NumberFormatException ex){
						logger.e("Field " + ID.SAF_FORCED_REQUEST+"has wrong format");
					}
					// Timeout sets 2, escape sets 1 and error sets 3 in the response, and each
					// resets its forced flag to "0". An unparsable value counts as 0 and changes
					// nothing.
					switch (formResult){
					case dataOK:
							//не обрабатывается
						break;
					case dataTimeout:
							response.putString(ID.SAF_RESULT, "2");
							response.putString(ID.SAF_FORCED_REQUEST, "0");
						break;
					case dataEscape:
							response.putString(ID.SAF_RESULT, "1");
							response.putString(ID.SAF_FORCED_REQUEST, "0");
						break;
					case dataError:
							response.putString(ID.SAF_RESULT, "3");
							response.putString(ID.SAF_FORCED_REQUEST, "0");
						break;
					default:
						break;
					} 			
				};
			} catch (Exception ex)
			{
				// Also reached when the polling sleep is interrupted, so an interrupted thread
				// gets SAF_RESULT "3".
				logger.e(getClass().getName(), ex);
				response.putString(ID.SAF_RESULT, "3");
			}
			finally {					
				if (xmlData != null)
				{
					try
					{
						xmlData.close();
						if (socket != null)
							socket.close();
					}catch(IOException ex){
						logger.e(getClass().getName(), ex);}
					}
				}
		}
	}

	private void setSAParams(SAParam request, SAParam response) {
		setRequest(request);
		setResponse(response);		
	}

	public void setCondition(boolean value) 
	{
		conditionThread.set(value);		
	}	
}
