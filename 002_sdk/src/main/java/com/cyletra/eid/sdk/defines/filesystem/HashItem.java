package com.cyletra.eid.sdk.defines.filesystem;

/**
 * Bits of the card's hash item mask (ability file bytes 4-5).
 */
public enum HashItem {
  TEID_SM3(0x01),
  TEID_SHA1(0x02);

  private final int value;

  HashItem(final int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
