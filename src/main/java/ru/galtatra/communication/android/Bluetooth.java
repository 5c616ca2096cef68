/*
 * Wraps an RFCOMM serial link to a paired Bluetooth device, chosen by exact name, behind the
 * IDevice interface. Callers first call init(), which only sets a flag and sets error to OK. They
 * then call open(), which scans bonded devices, connects a socket to the first match and keeps its
 * streams; read(), write() and close() then work on those streams. Calls record their outcome in
 * the error field and open() also sets a text in addErrDescription, both read back through
 * getError() and getErrorDescription(). A failed open leaves the socket and streams null, so a
 * later open() can try again.
 */
package ru.galtatra.communication.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.logging.Log;

public class Bluetooth implements IDevice {
	
	final static private Log logger = Log.getInstance();

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private final String logName="Bluetooth ";
	private final IDevice.DeviceType mDeviceType;
	private BluetoothSocket btSocket=null;
	private final String name;
	/**
	 * Starts as NO_INIT and is overwritten by init, open, read and a failing write, so it holds
	 * only the latest of those outcomes.
	 */
	private IDevice.ErrorNetwork error = IDevice.ErrorNetwork.NO_INIT;
	private String addErrDescription = "";
	private boolean open = false;
	private boolean init = false;
	protected Context mContext = null;
	
	/**
	 * The name is matched exactly against bonded device names in open(); the Android context comes
	 * from the shared provider, not from the caller.
	 */
	public Bluetooth(String btName){
		mDeviceType = IDevice.DeviceType.NONETYPE;
		logger.d("Bluetooth creating connection");
		name = btName;
		mContext = AndroidContextProvider.getInstance().getContext();
	}

	public boolean isInit(){
		return init;
	}
	public boolean isOpen(){
		return open;
	}
	public boolean init(IParameters par) {		
		logger.d("Bluetooth init");		
		if(!init) {			
			init = true;
			error = IDevice.ErrorNetwork.OK;
		}			
		return init;
	}

	@Override
	public boolean open() {
		// Preset to ERR_OPEN so that every early return below reports a failed open unless the
		// success branch replaces it with OK.
		error = IDevice.ErrorNetwork.ERR_OPEN;
		if(!this.init)	{
			logger.d("Bluetooth error open, not init");
			error = IDevice.ErrorNetwork.NO_INIT ;			
		}
		else if(!open) {
			logger.d("Bluetooth opening");
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 
			if(adapter == null){
				logger.e("bluetooth adapter not found");
				addErrDescription = "bluetooth adapter not found";
				return false;
			}
			if(adapter.isEnabled() == false){
				logger.e("bluetooth adapter disabled");
				addErrDescription = "bluetooth adapter disabled";
				return false;
			}

			Set<BluetoothDevice> pairedDevices = null;
			if((pairedDevices = adapter.getBondedDevices()) == null || pairedDevices.isEmpty()){
				logger.e("bluetooth not paired devices");
				addErrDescription = "bluetooth not paired devices";
				return false;	
			}
			// Получаем список спаренных устройств
			boolean foundSmartCard = false;
			logger.v("Found " + pairedDevices.size() + " devices");

			// Определяем, есть ли то, к чему нужно подключиться
			for(BluetoothDevice bt: pairedDevices) {
				logger.v("Device name: " + bt.getName());

				// Skips devices whose bond is not complete, so only fully paired ones are tried.
				if(bt.getBondState() != BluetoothDevice.BOND_BONDED){
					continue;
				}

				// Exact, case-sensitive comparison with the name passed to the constructor. A device
				// whose name is not known yet is skipped.
				if(bt.getName() == null || !bt.getName().equals(name)){
					continue;
				}
				// Set before connecting so that a failed connect to a found device keeps the
				// connect error text instead of being replaced by the not-found text after the
				// loop.
				foundSmartCard = true;
				try {
					// стандартный UUID профиля последовательного порта (SPP)
					btSocket = bt.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					btSocket.connect();
					mInputStream = btSocket.getInputStream();
					mOutputStream = btSocket.getOutputStream();
				}
				catch(IOException err){
					logger.e(err.getMessage());
					addErrDescription = "bluetooth connect error: " + err.getMessage();
					try {
						if (btSocket!=null) btSocket.close();
					} catch (IOException er) { } finally {
						btSocket=null;
						mInputStream = null;
						mOutputStream = null;
					}
				}
				finally {		
					// Runs whether the connect succeeded or threw.
					adapter.cancelDiscovery();
				}
				// Only the first bonded device with a matching name is tried; a second device with
				// the same name is never reached, even if this connect failed.
				break;
			}
			if (btSocket==null){
				if (!foundSmartCard){
					logger.e("bluetooth device not found");
					addErrDescription = "bluetooth device not found";
				}
			}
			else {
				logger.d("Bluetooth open");				
				addErrDescription = "";
				open = true;
				error = IDevice.ErrorNetwork.OK;			
			}
		}
		else {
			logger.d("Bluetooth connection already opened");
		}
			
		// Also returns true when the connection was already open.
		return isOpen();
	}

	/**
	 * Reads only when available() reports bytes, so it never waits: with nothing waiting the
	 * result is -1 with TIMEOUT. Example: with 5 bytes waiting and a 64-byte buffer it returns 5
	 * with OK; a null or empty buffer gives -1 with ERR_READ; a link that is not open gives -1
	 * with NO_OPEN.
	 */
	@Override
	public int read(byte[] read) {
		int read_cnt = -1;
		if(	 read != null && read.length > 0) {
			if(isOpen() == true) {
				try {
					if(mInputStream.available() > 0) {
						read_cnt = mInputStream.read(read);
					}
					if(read_cnt <= 0) {
						error = IDevice.ErrorNetwork.TIMEOUT;
					}
					else {
						error = IDevice.ErrorNetwork.OK;
					}
				} catch (IOException e) {
					read_cnt = -1;
					error = IDevice.ErrorNetwork.ERR_READ;
				}
			}
			else {
				error = IDevice.ErrorNetwork.NO_OPEN;
			}
			if(read_cnt > 0) logger.d("read", read , read_cnt );
		}
		else {
			error = IDevice.ErrorNetwork.ERR_READ;
		}
		return read_cnt;
	}

	/**
	 * Returns 0 for a null or empty buffer, the buffer length after a successful write, and -1
	 * with ERR_WRITE on IOException; on success error keeps its previous value.
	 */
	@Override
	public int write(byte[] write) {
		int wr_cnt = 0;
		if(	 write != null && write.length > 0) {
				try {
					mOutputStream.write(write);
					logger.d("written", write);
					wr_cnt = write.length;
				} catch (IOException e) {
					wr_cnt = -1;
					error = IDevice.ErrorNetwork.ERR_WRITE;
				}
		}
		return wr_cnt;
	}

	@Override
	public boolean close() {
		// Streams are closed before the socket, each in its own try, so one failure does not stop
		// the others from being released and nulled.
		if(this.isOpen())  {
			logger.d("Bluetooth close");
			this.open = false;
			if (mInputStream!=null){
				try {
					mInputStream.close();
				} catch (IOException e) {
					logger.d("Error closing InputStream: " + e.getMessage());
				} finally {
					mInputStream=null;
				}
			}
			if (mOutputStream!=null){
				try {
					mOutputStream.close();
				} catch (IOException e) {
					logger.d("Error closing OutputStream: " + e.getMessage());
				} finally {
					mOutputStream=null;
				}
			}
			if (btSocket!=null){
				try {
					btSocket.close();
				} catch (IOException er) {
					logger.d("Error closing BluetoothSocket: " + er.getMessage());
				} finally {
					btSocket=null;
				}
			}
		}
		else {
			logger.d("Bluetooth connection is already closed");
			// Returns false when nothing was open, so callers can tell a real close from a
			// repeated one.
			return false;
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
		return "Bluetooth";
	}
	
	/**
	 * Waits one second and returns true unless the thread is interrupted; the link itself is not
	 * probed.
	 */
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
