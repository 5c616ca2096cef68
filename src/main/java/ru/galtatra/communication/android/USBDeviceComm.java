/*
 * Talks to a USB device over one claimed interface that has a bulk OUT and a bulk IN endpoint,
 * using the platform UsbManager and a UsbDeviceConnection. The constructor only asks for
 * permission. open() must succeed before write() or read() transfer anything, since both use the
 * connection and endpoints that open() fills in. write() splits outgoing data into packets of the
 * OUT endpoint's size. read() goes through an inner buffer that holds one IN packet and hands its
 * bytes out across calls. close() drops the connection and endpoints, so a later open() searches
 * for them again.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.Utils;

/**
 * Создает коннект с USB.
 */
public class USBDeviceComm extends USBCommunication {

  /**
   * Created in open() with the IN endpoint's packet size. It stays null until the first successful
   * open, and until then read() returns 0.
   */
  private InternalBufferManager mBuffer;


  /**
   * Permission is only requested here, not awaited: the request is asynchronous, so open() checks
   * permission again and keeps failing until it is granted. Any exception from the check is logged
   * and swallowed, so construction does not fail because of it.
   */
  public USBDeviceComm(String name, Context context, UsbDevice usbDevice) {
    super(context, name);
    mDeviceType = IDevice.DeviceType.USBTYPE;
    mUsbDevice = usbDevice;
    mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

    try {
      boolean hasPermission = mUsbManager.hasPermission(mUsbDevice);
      if (!hasPermission) {
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
        logger.i("USBVerifone:  Request permission for USB device");
        mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
      }
    } catch (Exception e) {
      logger.d(getName() + e.getMessage());
    }

    logger.d(logName + "Create");
  }


  @Override
  public synchronized boolean open() {
    logger.d(logName + "open");

    boolean hasPermission = mUsbManager.hasPermission(mUsbDevice);
    logger.d(logName + "hasPermission = " + hasPermission);

    // error starts as ERR_OPEN and becomes OK only after a successful claim or when the connection
    // is already open, so every other branch reports a failed open.
    error = IDevice.ErrorNetwork.ERR_OPEN;
    if (!isInit()) {
      error = IDevice.ErrorNetwork.NO_INIT;

    } else if (hasPermission && !isOpen()) {
      mUSBConnection = mUsbManager.openDevice(mUsbDevice);
      if (mUSBConnection != null) {

        // The endpoint fields keep the first bulk OUT and the first bulk IN endpoint found. The
        // scan stops at the first interface after which both are set.
        for (int nIf = 0; nIf < mUsbDevice.getInterfaceCount(); nIf++) {
          UsbInterface mUsbInterface = mUsbDevice.getInterface(nIf);
          // ищем интерфейс класса CDC Data (10) с нулевыми подклассом и протоколом
          if ((mUsbInterface.getInterfaceClass() == 10)
              && (mUsbInterface.getInterfaceSubclass() == 0)
              && (mUsbInterface.getInterfaceProtocol() == 0)) {
            for (int nEp = 0; nEp < mUsbInterface.getEndpointCount(); nEp++) {
              UsbEndpoint tmpEndpoint = mUsbInterface.getEndpoint(nEp);
              if (tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if ((mOutEndpoint == null) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)) {
                  mOutEndpoint = tmpEndpoint;
                } else if ((mInEndpoint == null) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN)) {
                  mInEndpoint = tmpEndpoint;
                }
                if (mInterface == null) {
                  mInterface = mUsbInterface;
                }
              }
            }
            if ((mOutEndpoint != null) && (mInEndpoint != null)) {
              // Endpoints найдены -> это то что надо
              break;
            }
          }
        }

        if ((mOutEndpoint != null) && (mInEndpoint != null)) {
          // A true second argument forces the claim, detaching a kernel driver bound to the
          // interface if there is one.
          if (mUSBConnection.claimInterface(mInterface, true)) {
            logger.d(logName + "getMaxPacketSize = " + mInEndpoint.getMaxPacketSize());
            // The buffer size equals the IN packet size, which also bounds every bulk read in
            // InternalBufferManager.
            mBuffer = new InternalBufferManager(mInEndpoint.getMaxPacketSize()) ;
            // плохой способ, съесть без чтения все оставшиеся байты
            byte[] buffer = new byte[1];
            // Each one-byte read returns 1 while stale data is pending and 0 once a bulk read
            // times out, so countByte ends as the number of discarded bytes.
            int countByte = 0;
            while (read(buffer) > 0) countByte ++;
            logger.d(logName + "!!!! open read  " + countByte);
            open.set(true);

            error = IDevice.ErrorNetwork.OK;
            createBroadcastReceiver();

          } else {
            // не удалось открыть интерфейс -> закрываем соединение
            mUSBConnection.releaseInterface(mInterface);
            mUSBConnection.close();
            mUSBConnection = null;
            mInEndpoint = null;
            mOutEndpoint = null;
            mInterface = null;
          }
        }
      } else {
        logger.d("mUsbManager.openDevice(mUsbDevice) is null");
      }
    } else if (!hasPermission) {
      // Приложение не имеет разрешения использовать данное устройство
      close();
      logger.d(logName + "sets open " + open);
      // Set after close() so that any message close() writes on failure is replaced by this one.
      addErrDescription = "Request permission for USB device";
    } else if (isOpen()) {
      logger.d(logName + "already open");
      error = IDevice.ErrorNetwork.OK;
    }

    if (error != IDevice.ErrorNetwork.OK) {
      logger.d(logName + "open error " + error);
    }
    // The result comes from the open flag rather than from error, so an already open connection
    // also returns true.
    return isOpen();
  }

  @Override
  public synchronized boolean close() {
    logger.d(logName + "close");
    // The parent's close runs first. Local state is cleared only while a connection exists, so a
    // second call only runs the parent's close.
    super.close();
    if (mUSBConnection != null) {
      try {
        mUSBConnection.close();
        mUSBConnection = null;
        mInterface = null;
        mOutEndpoint = null;
        mInEndpoint = null;
        open.set(false);
      } catch (RuntimeException rEx) {
        error = IDevice.ErrorNetwork.ERR_CLOSE;
        addErrDescription = rEx.getMessage();
        logger.d(logName + "addErrDescription");
      }
    }
    return !isOpen();
  }

  @Override
  public int write(final byte[] write) {
    int result = 0;
    if ((write != null) && (write.length > 0)) {
      try {
        result = 0;
        // посылаем данные пакетами не больше maxPacketSize
        int maxPacketSize = mOutEndpoint.getMaxPacketSize();
        // Example: 150 bytes with a 64-byte packet size go out as chunks of 64, 64 and 22, each
        // copied to its own array and sent with a 50 ms timeout.
        while (result < write.length) {
          int size = Math.min(write.length - result, maxPacketSize);
          byte[] bufTemp = new byte[size];
          System.arraycopy(write, result, bufTemp, 0, size);
          int send = mUSBConnection.bulkTransfer(mOutEndpoint, bufTemp, size, 50);
          // A transfer that returns 0 is counted as the whole chunk sent.
          if (send == 0) {
            send = size;
          }
          logger.d("written (" + send + ") " + Utils.byteToHexString(bufTemp));
          // A negative result stops the loop. If earlier chunks went out, their byte count is
          // returned instead of the error code, for example 128 when the third chunk fails.
          if (send < 0) {
            error = IDevice.ErrorNetwork.ERR_WRITE;
            // если ничего не отправлено, возвращаем код ошибки
            if (result == 0) {
              result = send;
            }
            break;
          }
          result += send;
        }

      } catch (Exception ex) {
        // Exceptions, including a null connection or endpoint before open(), become -1 with
        // ERR_WRITE.
        logger.e(logName + " Exception = " + ex.getMessage(), ex);
        result = -1;
        error = IDevice.ErrorNetwork.ERR_WRITE;
      }
    }
    return result;
  }


  /**
   * Читает данные из порта через внутренний буфер.
   *
   * @param read - куда читать
   * @return сколько считано или -1 если проблемы с адаптером(см. error)
   */
  @Override
  public int read(final byte[] read) {
    // Returns 0 for a null or empty array, and before open() has created mBuffer.
    int bytesRead = 0;

    if ((read != null) && (read.length > 0)) {
      if (mBuffer != null) {
        bytesRead = mBuffer.read(read);
      }
    }

    return bytesRead;
  }

  /**
   * Читает данные из USB пакетами и отдает их из внутреннего буфера.
   */
  private class InternalBufferManager {
    /**
     * Внутренний буфер чтения
     */
    private byte[] mUSBBuffer= null ;
    /**
     * Позиция в буфере, с которой начинаются еще не отданные данные
     */
    private int mReadFrom = 0;
    /**
     * Количество байт, оставшихся во внутреннем буфере.
     */
    private int mRemainingBytesToRead = 0;


    InternalBufferManager(int sizeBytes) {
      mUSBBuffer = new byte[sizeBytes];
    }

    /**
     * Заполняет {@code dest} данными из внутреннего буфера, дочитывая из USB,
     * пока массив не заполнен или чтение не вернуло пустой результат.
     *
     * @return сколько байт прочитано или -1 если произошла ошибка при чтении из USB.
     */
    public int read(byte[] dest) {
      // bytesRead accumulates across passes: buffered bytes are copied first, and a new packet is
      // fetched only while dest is not yet full.
      int bytesRead = 0;
      int result = 0 ;
      do {
        // Example with a 100-byte dest and 64-byte packets: the first pass copies 0 and fetches
        // 64. The next copies 64 and fetches, say, 40. The third copies 36 and stops, leaving 4
        // bytes buffered for the next call.
        bytesRead += readBytesFromBuffer(dest, bytesRead);
        if (bytesRead >= dest.length) {
          // в целевом массиве уже достаточно данных
          break;
        }

        try {
          // size never exceeds the buffer length, so the copy into mUSBBuffer below stays in
          // bounds.
          final int size = Math.min(mUSBBuffer.length, mInEndpoint.getMaxPacketSize());

          // попытка прочитать НЕ БОЛЕЕ `size`-байт
          final byte[] tempArr = new byte[size];
          // результат <= 0 означает, что за время ожидания данных не получено
          result = mUSBConnection.bulkTransfer(mInEndpoint, tempArr, size, DEFAULT_RECV_TIMEOUT);
          if (result > 0) {
            // flush() discards nothing unread, because a fetch is reached only after the copy
            // above has emptied the buffer without filling dest.
            flush();
            // The whole size is copied, but only result bytes are marked as available to hand out.
            System.arraycopy(tempArr, 0, mUSBBuffer, 0, size);
            mRemainingBytesToRead = result;
            logger.d("read", tempArr, result);

          } else {
            // A timeout ends the call with the bytes gathered so far, possibly 0, and sets error
            // to TIMEOUT even when some bytes were returned.
            error = IDevice.ErrorNetwork.TIMEOUT;
            break;
          }
        } catch (Exception ex) {
          error = IDevice.ErrorNetwork.ERR_READ;
          // An exception returns -1, dropping the count of bytes already copied into dest during
          // this call.
          bytesRead = -1;
          break;
        }
      } while (true);

      return  bytesRead;
    }

    /**
     * Copies the smaller of dest's free space and the unread bytes, starting at mReadFrom, then
     * advances the position. It returns 0 when either is empty.
     */
    private int readBytesFromBuffer(byte[] dest, int startFrom) {
      int howMuchWeCanCopy = ((dest.length - startFrom) > mRemainingBytesToRead) ?
          mRemainingBytesToRead :
          (dest.length - startFrom)
      ;
      System.arraycopy(mUSBBuffer, mReadFrom, dest, startFrom, howMuchWeCanCopy);
      mReadFrom += howMuchWeCanCopy;
      mRemainingBytesToRead -= howMuchWeCanCopy;
      return howMuchWeCanCopy;
    }

    /**
     * Zeroes the buffer and resets both counters, so the next packet is handed out from index 0.
     */
    private void flush() {
      Arrays.fill(mUSBBuffer, (byte) 0);
      mReadFrom = 0;
      mRemainingBytesToRead = 0;
    }
  }

}
