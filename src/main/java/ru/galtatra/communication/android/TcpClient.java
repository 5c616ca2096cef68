/*
 * Client-side TCP link behind the IDevice interface, to an address and port given at construction.
 * init() only marks the object ready. open() connects a non-blocking SocketChannel and polls it
 * until it connects or time runs out. It then switches the channel to blocking mode with a receive
 * timeout and keeps the socket's streams for read() and write(). error holds the outcome of the
 * latest init, open or read, or of a failing write; close() drops the channel and both streams
 * together.
 */
package ru.galtatra.communication.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public class TcpClient implements IDevice {
	private static Log logger = Log.getInstance();
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private SocketChannel mSocketChannel=null;
	private String terminalIPAddress = null;
	private int terminalIPPort = 0;
	private String logName = "TCPIP ";
	private DeviceType mDeviceType;
	ErrorNetwork error = ErrorNetwork.NO_INIT;
	private String addErrDescription="";
	private boolean init = false;
	private boolean open = false;
	/**
	 * Used by open() as a count of 100 ms polling steps, not as seconds.
	 */
	private int connectTimeOut=30;
	private int receiveTimeOut=30;

	public TcpClient (){
		mDeviceType = DeviceType.TCPIPTYPE;
		logger.d(logName + "Create TCPIP connection");
	}

	/**
	 * Only this constructor sets address and port; with the no-argument one they stay null and 0,
	 * and open() refuses to connect.
	 */
	public TcpClient (String ip, int port) {
		this();
		terminalIPAddress = ip;
		terminalIPPort = port;
	}

	public boolean isInit(){
		return init;
	}
	public boolean isOpen(){
		return open;
	}
	
	public boolean init(IParameters par){
		logger.d(logName + "init");
		if(!init) {
			init = true;
			error = ErrorNetwork.OK;
		}
		return init;
	}

	@Override
	public boolean open() {
		logger.d(logName + "open");
		// Preset so that any path not reaching the success branch reports ERR_OPEN, or NO_INIT
		// just below.
		error = ErrorNetwork.ERR_OPEN;
		if(!this.init)error = ErrorNetwork.NO_INIT;
		else {	
			if(terminalIPAddress == null || terminalIPPort == 0) {
				logger.e("IP address is " + terminalIPAddress + " IP port is " + terminalIPPort);
			}
			else {
				try {
					mSocketChannel=SocketChannel.open();
					mSocketChannel.configureBlocking(false);
					// In non-blocking mode connect() can return before the handshake ends, so
					// finishConnect() is polled below.
					mSocketChannel.connect(new InetSocketAddress(terminalIPAddress, terminalIPPort));
					logger.d("Connect to " + terminalIPAddress+":"+ terminalIPPort);
					// Worked case with 30: the loop sleeps 100 ms after each of 30 unfinished
					// checks; on the 31st check the count drops below zero, and the channel is
					// closed and nulled. The wait is therefore about 3 seconds, after which open()
					// returns false with ERR_OPEN.
					int attemptsLeft = connectTimeOut;
		            while(!mSocketChannel.finishConnect()){
		                try {
							attemptsLeft--;
							if(attemptsLeft<0)	{
				            	try{ mSocketChannel.close(); mSocketChannel=null; break; }catch(Exception e){};
				            	//если соединения нет дольше 3 секунд - выходим	
			                }
							Thread.sleep(100);
						} catch (InterruptedException e) {
			            	try{ mSocketChannel.close(); mSocketChannel=null; }catch(Exception e1){ continue; };
			            	break;
						}
		            }
		            
		            if(mSocketChannel!=null){
		            	// Back to blocking mode so the streams and SO timeout below apply; each
		            	// read() then waits at most DEFAULT_RECV_TIMEOUT milliseconds.
		            	mSocketChannel.configureBlocking(true);
		            	mSocketChannel.socket().setSoTimeout(DEFAULT_RECV_TIMEOUT);
		            	mInputStream=mSocketChannel.socket().getInputStream();
		            	mOutputStream=mSocketChannel.socket().getOutputStream();
		            	logger.d("mInputStream "+mInputStream);
		            	logger.d("mOutputStream "+mOutputStream);

		            	error = ErrorNetwork.OK;
		            	open = true;
		            }
				}catch(Throwable ex) { 
					logger.d("ERROR");
					try{ mSocketChannel.close(); }catch(Exception e){};
					mSocketChannel=null;
					mInputStream=null;
					mOutputStream=null;
				}
			}
		}
		if(error != ErrorNetwork.OK) {
			logger.d(logName + "open error");
		}
				
		return isOpen();
	}

	/**
	 * Blocking read bounded by the socket timeout. A timeout returns 0 with TIMEOUT and puts the
	 * exception text in addErrDescription; end of stream or another IOException returns -1 with
	 * ERR_READ. A null or empty buffer returns 0 and leaves error unchanged.
	 */
	@Override
	public int read(byte[] read) {
		int readLen;
		int read_cnt = 0;
		if(	 read != null && read.length > 0) {
			try {
				readLen = mInputStream.read(read);
				read_cnt=readLen;
				error = read_cnt>0 ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
			} catch (SocketTimeoutException em) {
				error = ErrorNetwork.TIMEOUT;
				addErrDescription=em.getMessage();
			} catch (IOException e) {
				read_cnt = -1;
				error = ErrorNetwork.ERR_READ;
			}
			if( error == ErrorNetwork.OK && read_cnt > 0) logger.d("read",read,read_cnt);
		}
		return read_cnt;
	}

	/**
	 * Returns 0 for a null or empty buffer, the full length after writing, or -1 with ERR_WRITE.
	 */
	@Override
	public int write(byte[] write) {
		int wr_cnt = 0;
		if(	 write != null && write.length > 0) {
			try {
				mOutputStream.write(write);
				wr_cnt = write.length;
				logger.d("written", write);
			} catch (IOException e) {
				wr_cnt = -1;
				error = ErrorNetwork.ERR_WRITE;
			}
		}
		return wr_cnt;
	}

	/**
	 * Always returns true. Closing the channel also closes the streams taken from its socket, so
	 * only their references are dropped here.
	 */
	@Override
	public boolean close() {
		logger.d(logName + "close");
		open = false;
		if (mSocketChannel!=null) {
			try {
				mSocketChannel.close();
			} catch (IOException e) {
				logger.e(logName + "Socket Disconnect error " + e.getMessage());
			} finally {
				mSocketChannel=null;
				mInputStream=null;
				mOutputStream=null;
			}
		}
		return !isOpen();
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public String getErrorDescription() {
		return addErrDescription;
	}

	@Override
	public String getName() {
		return terminalIPAddress + ":" + terminalIPPort;
	}

	/**
	 * Only sleeps one second and returns true unless interrupted.
	 */
	@Override
	public boolean checkDevice() {
		try {
			Thread.sleep(1000l);			
		} catch (InterruptedException e) { 
			return false;
		}
		return true;
	}

	@Override
	public boolean isClosed() {
		return !open;
	}

	
}
