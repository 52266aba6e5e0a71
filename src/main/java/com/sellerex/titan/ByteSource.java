package com.sellerex.titan;

import java.nio.ByteBuffer;

/**
 * Bytes that arrive over time and are read by their consumer.
 */
public interface ByteSource {
    /** The bytes that can be read now, without copying. */
    ByteBuffer getReadBuffer();

    /** Copies up to buffer's remaining bytes into it; returns how many were copied. */
    int read(ByteBuffer buffer);

    int available();
}
