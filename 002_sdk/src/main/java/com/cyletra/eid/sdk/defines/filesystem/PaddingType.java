package com.cyletra.eid.sdk.defines.filesystem;

/**
 * PKCS#1 v1.5 block type: 1 (0xFF filler, private-key input) or 2.
 */
public enum PaddingType {
  TEID_PADDING_TYPE_1, TEID_PADDING_TYPE_2
}
