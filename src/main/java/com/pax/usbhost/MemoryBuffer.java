/*
 * Keeps written bytes in a growable in-memory stream and hands them out in order, with readPos
 * marking how far reading has got. Each read copies the whole stream and skips what was already
 * consumed, so available, read and readAll all see the same unread tail. Every public method is
 * synchronized on the instance, so readPos and the stream always change together.
 */
package com.pax.usbhost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

class MemoryBuffer extends i {
    private static final int DEFAULT_CHUNK_SIZE = 1024;
    private final ByteArrayOutputStream buffer;
    private int readPos;

    public MemoryBuffer(int capacity) {
        super(capacity);
        buffer = new ByteArrayOutputStream(capacity);
    }

    @Override
    public synchronized int available() {
        // The stream still holds bytes already consumed, so readPos is subtracted from its full
        // size; after clear both are zero.
        return buffer.toByteArray().length - readPos;
    }

    @Override
    public synchronized int read(byte[] data, int offset, int length) {
        // zero asks for nothing; readBytes would take it as read-all
        if (length <= 0)
            return 0;
        int available = available();
        // Clamping keeps the copy below inside what readBytes returns; with nothing unread the
        // length drops to zero, which readBytes treats as read-all and so answers with an empty
        // array.
        if (length > available)
            length = available;
        byte[] rt = readBytes(length);
        System.arraycopy(rt, 0, data, offset, length);
        return length;
    }

    @Override
    public synchronized byte[] readAll() {
        return readBytes(-1);
    }

    @Override
    public synchronized void clear() {
        buffer.reset();
        readPos = 0;
    }

    @Override
    public synchronized int write(byte[] data, int length) {
        // The stream is reset only once readPos has caught up with it, so unread bytes are never
        // discarded while memory is reclaimed between bursts.
        if (readPos == buffer.size())
            clear();
        buffer.write(data, 0, length);
        try {
            buffer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    // A positive length reads at most that many bytes; otherwise reads everything left.
    private byte[] readBytes(int length) {
        // Read-all example with 2500 unread bytes: reads of 1024 and 1024 each grow the array by
        // 1024, then 452 < 1024 ends the loop; with exactly 2048 left the third read returns -1
        // instead. The final offset both advances readPos and trims the result.
        boolean exact = length > 0;
        int block = exact ? length : DEFAULT_CHUNK_SIZE;
        byte[] bytes = new byte[block];
        int offset = 0;
        int n;
        ByteArrayInputStream in = new ByteArrayInputStream(buffer.toByteArray());
        try {
            in.skip(readPos);
            while ((n = in.read(bytes, offset, block)) != -1) {
                offset += n;
                if (n < block || exact)
                    break;
                bytes = Arrays.copyOf(bytes, bytes.length + DEFAULT_CHUNK_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        readPos += offset;
        return Arrays.copyOf(bytes, offset);
    }
}
