package com.cyletra.eid.sdk.defines.filesystem;

/**
 * Which key of a container is used: the key-exchange key or the sign key.
 */
public enum KeyUsage {
  TEID_KEY_EXCHANGE, TEID_SIGN
}
