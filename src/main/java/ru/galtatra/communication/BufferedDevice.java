/*
 * Wraps another IDevice and buffers its reads: each device read lands in a fixed 65535-byte array,
 * the part that fits the caller's array is returned and the rest is parked in an
 * ExternalBufferManager for later reads. All other calls pass straight to the wrapped device, and
 * with a null device each method returns a fixed default (-1, false, "null", NO_INIT or closed).
 * close also drops the parked bytes so none carry into a later session.
 */
package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

public class BufferedDevice implements IDevice {
    private ExternalBufferManager bufferManager;
    private IDevice device;
    /**
     * Target of every device read, and also handed to the buffer manager as scratch space when it
     * shifts leftover bytes.
     */
    private byte[] buffer;

    /**
     * Конструктор класса
     * @param device тип IDevice который работает с физическим устройством
     */
    public BufferedDevice(IDevice device) {
        this.device = device;
        this.buffer = new byte[65535];
        this.bufferManager = new ExternalBufferManager(buffer.length);
    }

    @Override
    public boolean init(IParameters param) {
        boolean result = false;
        if (device != null) {
            result = device.init(param);
        }

        return result;
    }

    @Override
    public boolean open() {
        boolean result = false;
        if (device != null) {
            result = device.open();
        }
        return result;
    }

    /**
     * Example: caller array of 10, 4 bytes parked, device returns 20, so 4 come from the manager,
     * 6 are copied from buffer, the remaining 14 from buffer[6] are parked, and 10 is returned.
     * The device is not read at all when parked bytes alone fill the array.
     */
    @Override
    public int read(byte[] read) {
        int result = -1;
        if (device != null) {
            // Parked bytes go first to keep stream order, and this must finish before device.read
            // below overwrites buffer, which this call may use as scratch.
            int sizeFromBuffer = bufferManager.readBytesFromBuffer(read, buffer);
            if(sizeFromBuffer < read.length) {          //в буфере не хватило данных
                result = device.read(buffer);           //читаем из физ. устройства во внешний буфер
                if(result > 0) {                        //если что-то прочитали
                    int sizeReserve = 0;                //сколько скопировать в целевой массив
                    if(read.length > sizeFromBuffer) {  //если в целевом массиве осталось место
                        sizeReserve = (read.length - sizeFromBuffer) > result ? result : (read.length - sizeFromBuffer);   //если больше, читаем все байты иначе кол-во попадающее полностью
                        System.arraycopy(buffer, 0, read, sizeFromBuffer, sizeReserve);
                    }
                    // Only the surplus the caller had no room for is parked, starting right after
                    // the copied part.
                    bufferManager.writeBytesToBuffer(buffer, sizeReserve, result - sizeReserve);
                    result = sizeFromBuffer + sizeReserve;
                } else if (sizeFromBuffer > 0 || result == 0)
                    result = sizeFromBuffer;     // a device error with nothing buffered is passed on
            } else
                result = sizeFromBuffer;
        }
        return result;
    }

    @Override
    public int write(byte[] write) {
        int result = -1;
        if (device != null) {
            result = device.write(write);
        }
        return result;
    }

    @Override
    public boolean close() {
        boolean result = false;
        if (device != null) {
            result = device.close();
            this.bufferManager.flush();
        }
        return result;
    }

    @Override
    public ErrorNetwork getError() {
        ErrorNetwork result = ErrorNetwork.NO_INIT;
        if (device != null) {
            result = device.getError();
        }
        return result;
    }

    @Override
    public String getName() {
        String result = "null";
        if (device != null) {
            result = device.getName();
        }
        return result;
    }

    @Override
    public String getErrorDescription() {
        String result = "null";
        if (device != null) {
            result = device.getErrorDescription();
        }
        return result;
    }

    @Override
    public boolean isOpen() {
        boolean result = false;
        if (device != null) {
            result = device.isOpen();
        }
        return result;
    }

    @Override
    public boolean isInit() {
        boolean result = false;
        if (device != null) {
            result = device.isInit();
        }

        return result;
    }

    @Override
    public boolean checkDevice() {
        boolean result = false;
        if (device != null) {
            result = device.checkDevice();
        }
        return result;
    }

    @Override
    public boolean isClosed() {
        boolean isClosed = true;
        if (device != null) {
            isClosed = device.isClosed();
        }
        return isClosed;
    }
}
