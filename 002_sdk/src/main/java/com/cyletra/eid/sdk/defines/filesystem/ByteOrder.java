package com.cyletra.eid.sdk.defines.filesystem;

/**
 * Byte order of key data sent to the card.
 */
public enum ByteOrder {
  TEID_BIG_ORDER, TEID_LITTLE_ORDER
}
