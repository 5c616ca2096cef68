/*
 * Keeps one TCP socket to a terminal behind the IDevice life cycle. init reads the address from
 * DeviceParameters and creates an unconnected socket with a read timeout. open connects it, read
 * connects on demand, and write needs an already open connection. Each call records its outcome in
 * error, and a caught exception's message in addErrDescription, so callers check getError after a
 * false or -1 result. close clears both flags, so init must run again before the next use.
 */
package ru.galtatra.communication.pc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

/**
 * Клиент для работы с терминалом через сетевой канал 
 */
public class TcpClient implements IDevice {
	
	private Socket client;
	private SocketAddress termAddr;
	private boolean isInit;//инициализирован	
	private boolean isOpen;
	/**
	 * Message of the last caught exception; successful calls never clear it.
	 */
	private String addErrDescription;
	private ErrorNetwork error; 
	
	private static Log logger = Log.getInstance();
	
	@Override
	public boolean init(IParameters param) {
		if (isInit)
			return isInit;
		DeviceParameters deviceParameters = null;
		if (param instanceof DeviceParameters)
		{
			deviceParameters = (DeviceParameters)param;
		}else
		{
			error = ErrorNetwork.ERR_INIT_PARAMS;
			return isInit;
		}
		termAddr = deviceParameters.getIpAddress();
		// The socket is only created here and connects in open; the read timeout makes a blocking
		// read end with SocketTimeoutException instead of waiting forever.
		client = new Socket();
		try {
			client.setSoTimeout(DEFAULT_RECV_TIMEOUT);
		} catch (SocketException e) {
			// A failure to set the timeout is only logged, and init still reports success.
			logger.e(getClass().getName(), e);
		}
        logger.i(termAddr.toString());
        isInit = true;
    	error = ErrorNetwork.OK;		
		return isInit;
	}

	@Override
	public boolean open() {
		if (!isInit)
		{
			error = ErrorNetwork.NO_INIT;
		}else if (isOpen)
		{
			error = ErrorNetwork.OK;
		}else
		{
			try{
				// Uses no connect timeout, so this waits as long as the connection attempt lasts;
				// a failure leaves isOpen false and is reported through error.
				client.connect(termAddr);
				client.setTcpNoDelay(false);
				isOpen = true;
				
			}catch (Exception ex)
			{
				error = ErrorNetwork.ERR_OPEN;
				addErrDescription = ex.getMessage();			
			}
		}		
		return isOpen;
	}

	@Override
	public int read(byte[] read) {
		int result = -1;
		if (read == null || read.length <= 0){
			error = ErrorNetwork.ERR_READ;
		}else{	
			if (open()){
				try{
					// readBytes only guards the call; the read itself may fill up to read.length
					// bytes, and a -1 at end of stream is reported as ERR_READ.
					int readBytes = Math.min(read.length, client.getReceiveBufferSize());
					if (readBytes > 0){
						result = client.getInputStream().read(read);
						error = (result > 0)?ErrorNetwork.OK:ErrorNetwork.ERR_READ;
					}else{
						error = ErrorNetwork.OK;						
					}
				}catch (SocketException ex){
					error = ErrorNetwork.ERR_READ;
					addErrDescription = ex.getMessage();
				}catch (SocketTimeoutException ex){
					error = ErrorNetwork.TIMEOUT;
					addErrDescription = ex.getMessage();
				}catch (Exception ex){
					error = ErrorNetwork.ERR_READ;
					addErrDescription = ex.getMessage();
				}
			}
			if (result>0){
				logger.d(termAddr + " : read", read, result);
			}
		}
		return result;
	}

	@Override
	public int write(byte[] write) {
		int result = -1;
		// With a null array or no open connection this returns -1 and leaves error as it was.
		if (write != null && isOpen()){
			if (isOpen){
				try{
					client.getOutputStream().write(write);
					result = write.length;
					logger.d(termAddr + " : written", write);
					error = ErrorNetwork.OK;
				}catch (SocketException ex){
					error = ErrorNetwork.ERR_WRITE;
					addErrDescription = ex.getMessage();
				}catch (SocketTimeoutException ex){
					error = ErrorNetwork.TIMEOUT;
					addErrDescription = ex.getMessage();
				}catch (Exception ex){
					error = ErrorNetwork.ERR_WRITE;
					addErrDescription = ex.getMessage();
				}
			}else{
				error = ErrorNetwork.NO_OPEN;
			}
		}
		return result;
	}

	@Override
	public boolean close() {
		if (isOpen){
			try {
				if (client.isConnected()){
					// Clearing isInit as well forces a new init, since a closed Socket cannot be
					// connected again.
					isOpen = false;
					isInit = false;
					client.close();
				}
			} catch (IOException ex) {
				error = ErrorNetwork.ERR_CLOSE;
			}			
		}else if (isInit){
			try{
				isOpen = false;
				isInit = false;
				client.close();
			}catch (IOException ex){
				error = ErrorNetwork.ERR_CLOSE;
			}
		}
		return !isOpen;
	}
	
	@Override
	public ErrorNetwork getError(){
		return error;
	}
	
	public String getName() {
		return (termAddr==null)?"":termAddr.toString();
	}

	/**
	 * вернуть текукщую ошибку с дополнительным описанием
	 * @return
	 */
	@Override
	public String getErrorDescription() {		
		return addErrDescription;
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public boolean isInit() {
		return isInit;
	}
	
	/**
	 * Пауза 1 секунда; false, если поток прерван
	 * @return
	 */
	public boolean checkDevice()
	{
		// It never touches the socket, so it says nothing about the terminal's state.
		try {
			Thread.sleep(1000);
			return true;
		} catch (InterruptedException e) {
			// Do nothing
		}
		return false;		
	}

	@Override
	public boolean isClosed()
	{
		return !isOpen;
	}

}
