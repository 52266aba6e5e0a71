/*
 * A growable byte queue built on two views of one direct buffer. The position of writeBuffer marks
 * the end of written data, and readBuffer runs from the read cursor to that same end. The write,
 * read and available methods all lock on the instance.
 */
package com.sellerex.titan;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteFIFO implements ByteSource {
    public ByteBuffer writeBuffer;
    public ByteBuffer readBuffer;

    public ByteFIFO() {
        resize(16 * 1024);
    }

    /**
     * Copies the unread bytes into a new buffer of the given size, then restarts the read view at
     * 0 with its limit at the copied count.
     */
    public final void resize(int size) {
        writeBuffer = ByteBuffer.allocateDirect(size);
        if (readBuffer != null) {
            writeBuffer.put(readBuffer);
        }
        readBuffer = writeBuffer.duplicate();
        ((Buffer) readBuffer).flip();
    }

    @Override
    public ByteBuffer getReadBuffer() {
        return readBuffer;
    }

    public void write(ByteBuffer buffer) {
        synchronized (this) {
            int remaining = writeBuffer.remaining();

            if (remaining < buffer.remaining()) {
                int bufferCapacity = readBuffer.capacity();
                int unreadAmount = readBuffer.remaining();
                remaining = bufferCapacity - unreadAmount;

                // Compacts when free space covers both the incoming data and half the capacity.
                // For example, capacity 16384 with 1000 unread bytes and 9000 incoming leaves
                // 15384 free, so the unread bytes move to the front. Otherwise the capacity at
                // least doubles.
                if (remaining >= Math.max(buffer.remaining(), bufferCapacity / 2)) {
                    readBuffer.compact();
                    ((Buffer) writeBuffer).position(((Buffer) readBuffer).flip().limit());
                } else {
                    int grow = Math.max(bufferCapacity * 2, unreadAmount + buffer.remaining());
                    resize(grow);
                }
            }
            writeBuffer.put(buffer);
            ((Buffer) readBuffer).limit(writeBuffer.position());
        }
    }

    @Override
    public int read(ByteBuffer buffer) {
        synchronized (this) {
            int bytesRead = readBuffer.remaining();
            int remainingInTarget = buffer.remaining();
            if (remainingInTarget >= bytesRead) {
                buffer.put(readBuffer);
            } else {
                bytesRead = remainingInTarget;
                byte[] bytes = new byte[remainingInTarget];
                readBuffer.get(bytes);
                buffer.put(bytes);
            }
            return bytesRead;
        }
    }

    @Override
    public int available() {
        synchronized (this) {
            return readBuffer.remaining();
        }
    }
}
