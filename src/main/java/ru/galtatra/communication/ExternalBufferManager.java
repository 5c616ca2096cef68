package ru.galtatra.communication;

import java.util.Arrays;

/**
 *  Класс описывающий внешний буфер чтения данных с физ. устройства
 *  Используется, когда в целевом буфере, куда должны попасть байты, места не хватает
 */
public class ExternalBufferManager {
    private byte[] buffer = null;
    private int remainingBytesToRead = 0;

    public ExternalBufferManager(int sizeBytes) {
        this.buffer = new byte[sizeBytes];
    }

    /**
     *  Записать байты во внешний буфер
     *  @param write источник байт
     *  @param pos положение, с которого надо начать копировать байты
     *  @param size размер
     */
    public void writeBytesToBuffer(byte[] write, int pos, int size) {
        // Appends after bytes still unread. The total must stay within the buffer size, or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(write, pos, buffer, remainingBytesToRead, size);
        remainingBytesToRead = remainingBytesToRead + size;
    }

    /**
     *  Получить размер буфера
     *  @return размер буфера
     */
    public int getBufferSize() {
        return this.buffer.length;
    }

    /**
     *  Прочитать байты из внешнего буфера
     *  @param dest куда скопировать байты
     *  @param temp временный массив для записи оставшихся в буфере байтов (необяз.)
     *  @return кол-во прочитанных байтов
     */
    public int readBytesFromBuffer(byte[] dest, byte[] temp) {
        int arrCopyIndex = 0;
        if (remainingBytesToRead > 0) {
            // Copies min(dest.length, remaining). For example, 10 stored and a 4-byte dest gives 4
            // copied and 6 left.
            arrCopyIndex = dest.length > remainingBytesToRead ? remainingBytesToRead : dest.length;
            System.arraycopy(buffer, 0, dest, 0, arrCopyIndex);        // записываем нужное кол-во байтов, если в буфере больше - не страшно, уйдет минимум
            remainingBytesToRead = remainingBytesToRead - arrCopyIndex; // вычитаем кол-во оставшихся байтов в буфере
            // What remains is moved to index 0 only when temp is given and strictly longer than
            // the remaining count.
            if (remainingBytesToRead > 0 && temp != null && temp.length > remainingBytesToRead) { //если переданный массив временный существует и больше, чем нужно
                System.arraycopy(buffer, arrCopyIndex, temp, 0, remainingBytesToRead);
                System.arraycopy(temp, 0, buffer, 0, remainingBytesToRead);
            }
        }

        return arrCopyIndex;
    }

    /**
     * Очистка внешнего буфера
     */
    public void flush() {
        // Zeroes the bytes and resets the count, so earlier data is never returned after this.
        Arrays.fill(this.buffer, (byte) 0);
        this.remainingBytesToRead = 0;
     }
}
