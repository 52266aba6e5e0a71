package com.sellerex.titan;

import java.util.Objects;

public abstract class SentryTitan$EventBytesAttachment$$ExternalSyntheticRecord0 {
    /**
     * Null hashes as 0. For example, hashes 2 and 5 give 67, and int overflow wraps.
     */
    public static int hashCombine(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }
}
