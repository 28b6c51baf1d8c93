package com.cyletra.eid.sdk.card;

/**
 * The old stack's name for the APDU builder, with the byte-combining helpers its parsers use.
 */
final class ApduBuilder extends com.cyletra.eid.sdk.apdu.ApduCommand
{
    public ApduBuilder(final long handle, final CardType type) {
        super(handle, type);
    }
    
    /**
     * The first argument is the most significant byte.
     */
    static short toShort(final byte hi, final byte lo) {
        return (short)((hi & 0xFF) << 8 | (lo & 0xFF));
    }
    
    /**
     * Big-endian: b3 is the most significant byte.
     */
    static int toInt(final byte b3, final byte b2, final byte b1, final byte b0) {
        return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | (b0 & 0xFF);
    }
    
    /**
     * The first argument is the least significant byte.
     */
    static int combine(final byte lo, final byte hi) {
        return (lo & 0xFF) | (hi & 0xFF) << 8;
    }
}
