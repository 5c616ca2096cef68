/*
 * Shared base for USB links behind IDevice. Subclasses supply open(), read() and write() and fill
 * the device, endpoint, interface and connection fields. The base keeps atomic flags for init,
 * open, closed and device liveness. It can register a broadcast receiver that, when the watched
 * device is detached, marks it dead and calls close(). close() here unregisters that receiver once
 * and marks the object closed, and checkDevice() reports liveness to callers.
 */
package ru.galtatra.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

public abstract class USBCommunication implements IDevice {
	/**
	 * Static and non-final, so a change affects every subclass instance.
	 */
	static protected int MAX_BULK_READ_SIZE = 64; //максимальный размер передаваемого пакета равен 64 байта

	protected final String logName;
	protected DeviceType mDeviceType; 
	protected ErrorNetwork error = ErrorNetwork.NO_INIT;
	protected String addErrDescription = "";
	
	protected AtomicBoolean init = new AtomicBoolean(false);
	protected AtomicBoolean open = new AtomicBoolean(false);
	/**
	 * Set by close() and by the detach handler; nothing in this class sets it back to false.
	 */
	protected AtomicBoolean closed = new AtomicBoolean(false); 
	/**
	 * Set true when the receiver is created and false on detach; checkDevice() reports it.
	 */
	protected AtomicBoolean deviceIsLive = new AtomicBoolean(false);
	protected static  Log logger = Log.getInstance();
	
	private BroadcastReceiver br;
	protected UsbManager mUsbManager = null;
	protected Context mContext = null;
	protected  UsbDevice mUsbDevice;
	protected UsbEndpoint mOutEndpoint = null;
	protected UsbEndpoint mInEndpoint = null;
	protected UsbDeviceConnection mUSBConnection = null;
	protected UsbInterface mInterface = null;
	
	protected int connectTimeOut = 30;
	protected int receiveTimeOut = 30;

	
	public USBCommunication(Context mContext, String logName){
		this.logName = logName;
		// Keeps the application context, so the receiver is not tied to a shorter-lived context; a
		// null argument throws here.
		this.mContext = mContext.getApplicationContext();
	}
	
	protected void createBroadcastReceiver() {
		if(mContext == null) {
			logger.e(logName + " Context is null, cannot register receiver");
			return;
		}
		// Repeated calls reuse the one receiver, so it is never registered twice.
		if(br != null) return; 
		br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context mContext, Intent intent)
			{
				if (intent!=null) {
					String action = intent.getAction();
					UsbDevice usb_device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Attach events are accepted but change nothing; only a detach of the very
					// device held in mUsbDevice acts.
					if(usb_device != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){
						// все хорошо
					}
					// вот здесь отключаем девайс
					else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) && 
							usb_device != null &&
							usb_device.equals(USBCommunication.this.mUsbDevice)
						){
						logger.d("Communication received Intent with action: " + action);
						deviceIsLive.set(false);
						// close() is overridable, so a subclass version runs here; closed is then
						// set true whatever that version did.
						close();
						closed.set(true);
					}
				}
			}
		};
		
		try {
			IntentFilter intf = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			intf.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(br, intf);
			
		}catch (Exception e) {
			br = null;
			logger.e("USBCommunication createBroadcastReceiver ",e);
		}finally {
			// Runs even when registration fails, so the device counts as live with no receiver to
			// report its detach.
			deviceIsLive.set(true);
		}
	}

	@Override
	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public synchronized boolean init(IParameters par) {
		logger.d( logName + "init");
		if(!this.init.get()) {
			this.init.set(true);
			error = ErrorNetwork.OK;
		}
		return this.init.get();
	}

	@Override
	public boolean isInit() {
		logger.v(logName + " isInit ");
		return this.init.get();
	}

	public boolean isOpen() {
		logger.v(logName + " isOpen ");
		return this.open.get(); 
	}

	@Override
	public abstract boolean open();

	@Override
	public abstract int read(byte[] read);

	@Override
	public abstract int write(byte[] write);
	
	@Override
	public synchronized boolean close() {
		// Later calls return at once, so the receiver is unregistered at most once, whether
		// close() came from a caller or from the detach handler.
		if(closed.get()) {
			logger.d(logName + " closed.get() sub close" );
			return true;
		}
		 
		logger.v(logName + " sub close" );
		try {
			if(br != null && mContext != null) {
				mContext.unregisterReceiver(br);
			}
		} catch (IllegalArgumentException e){
			logger.e(logName + " Receiver not registered: " + e.getMessage());
			// The finally block below still clears br and sets closed before this returns.
			return true;	
		} finally {
			br = null;
			closed.set(true);
		}
		return true;
	}

	@Override
	public ErrorNetwork getError() {
		return error;
	}

	@Override
	public synchronized String getName() {
		return "USBCommunication base class";
	}

	@Override
	public synchronized String getErrorDescription() {
		return addErrDescription;
	}
	
	/**
	 * Sleeps 100 ms, then returns false if a detach was seen or the thread was interrupted; before
	 * createBroadcastReceiver() runs, deviceIsLive is false, so this returns false.
	 */
	public boolean checkDevice() {
		try {
			Thread.sleep(100L);
			if(!deviceIsLive.get()) {				
				return false;
			}
		} catch (InterruptedException e) { return false; }
		return true;
	}

	
}
