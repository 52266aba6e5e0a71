package com.sellerex.titan;

/**
 * Declares no members, and being abstract it can never be instantiated.
 */
public abstract class SentryTitan$EventFileAttachment$$ExternalSyntheticRecord0 {
}
