/*
 * Wraps the PAX library's USB host channel behind USBCommunication. getDevice() builds the channel
 * for mUsbDevice. open() runs getDevice() again after close() has dropped the channel, so the
 * object can be reopened. open() sets timeouts, connects and drains pending input. write() and
 * read() then pass byte arrays straight to the channel's send and recv, mapping CommException to
 * -1 and an error code.
 */
package ru.galtatra.communication.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import ru.galtatra.communication.IDevice;

/**
 * Создает коннект с USB через библиотеку PAX.
 */
public class USBPax extends USBCommunication {

  private IComm device = null;
  
  
  public USBPax(Context context, UsbDevice usbDevice) {
    super(context, "USB Pax ");
    mDeviceType = IDevice.DeviceType.USBTYPE;
    mUsbDevice = usbDevice;
    getDevice();
  }

  /**
   * Does nothing when the context or the device is null, leaving device null so that open() tries
   * again. The manager is fetched here because open() needs it for the permission check.
   */
  private void getDevice(){
    if(mContext != null && mUsbDevice != null) {
      mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
      ICommUsbHost manager = PaxGLComm.getInstance(mContext).createUsbHost();
      manager.setUsbDevice(mUsbDevice, null, 0);
      device = manager;
      logger.d(logName + "Create USB " + manager);
    }
  }

  @Override
  public synchronized boolean open() {
    logger.d(logName + "open");

    // close() sets device to null, so this rebuilds the channel before a reopen.
    if (device == null){
      getDevice();
    }

    error = IDevice.ErrorNetwork.ERR_OPEN;
    if (!isInit()) {
      error = IDevice.ErrorNetwork.NO_INIT;

    } else if (isOpen()) {
      logger.d(logName + "already open");
      error = IDevice.ErrorNetwork.OK;
    } else {
      boolean hasPermission = mUsbManager.hasPermission(mUsbDevice);
      logger.d("hasPermission = " + hasPermission);

      if (hasPermission && !isOpen()) {

          if (device != null) {
            try {
              // Receive uses the shared DEFAULT_RECV_TIMEOUT, while the send timeout is fixed at
              // 100.
              device.setRecvTimeout(DEFAULT_RECV_TIMEOUT);
              device.setSendTimeout(100);
              device.connect();
              // плохой способ, съесть без чтения все оставшиеся байты
              byte[] buffer = new byte[1];
              int countByte = 0;
              while (read(buffer) > 0) countByte++;
              logger.d(logName + "!!!! open read  " + countByte);
              open.set(true);
              error = IDevice.ErrorNetwork.OK;
              createBroadcastReceiver();

            } catch (CommException e) {
              logger.e(e.getMessage());
            }
          }

      } else if (!hasPermission){
        close();
        addErrDescription = "Request permission for USB device";
        logger.d(logName + "sets open " + open);
      }
    }

    if (error != IDevice.ErrorNetwork.OK) {
      logger.d(logName + "open error " + error);
    }
    return isOpen();
  }

  @Override
  public synchronized boolean close() {
    logger.d(logName + "close");
    super.close();
    if (device != null) {
      try {
        // finally drops the channel even when disconnect throws, so the next open() builds a new
        // one.
        device.disconnect();
      } catch (CommException e) {
        error = IDevice.ErrorNetwork.ERR_CLOSE;
        addErrDescription = e.getMessage();
        logger.d(logName + addErrDescription);
      } finally {
        device = null;
        mInterface = null;
        mOutEndpoint = null;
        mInEndpoint = null;
        open.set(false);
      }
    }
    return !isOpen();
  }

  @Override
  public int write(final byte[] write) {
    int result = 0;
    if ((write != null) && (write.length > 0)) {
      try {
        device.send(write);
        // send takes the whole array at once, so the result is either its full length or -1.
        result = write.length;
        logger.d("written", write);
      } catch (CommException ex) {
        result = -1;
        error = IDevice.ErrorNetwork.ERR_WRITE;
      }
    }
    return result;
  }


  // прочитать не более read.length байт за один вызов, возвратить сколько прочитали
  @Override
  public int read(final byte[] read) {
    int result = 0;

    if ((read != null) && (read.length > 0)) {
      byte[] buffer = null;
      try {
        // recv is asked for at most read.length bytes. Example: a 16-byte array with 5 bytes
        // received fills read[0..4], returns 5 and leaves the rest of read untouched.
        buffer = device.recv(read.length);
        if (buffer != null && buffer.length > 0) {
          System.arraycopy(buffer, 0, read, 0, buffer.length);
          result = buffer.length;
          error = (buffer != null && buffer.length > 0) ?
                          IDevice.ErrorNetwork.OK : IDevice.ErrorNetwork.ERR_READ;
        }
        // A null or empty reply returns 0 with error set to TIMEOUT.
        if (result <= 0){
          error = IDevice.ErrorNetwork.TIMEOUT;
        }
      } catch (CommException ex) {
        result = -1;
        error = IDevice.ErrorNetwork.ERR_READ;
      }
      if(error == IDevice.ErrorNetwork.OK && buffer != null) {
        logger.d("read", buffer);
      }
    }
    return result;
  }

}
