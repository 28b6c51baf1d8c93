package com.cyletra.eid.sdk.defines.filesystem;

/**
 * User asymmetric algorithm of the card, as in byte 26 of its ability file: 0 or 1 RSA, 2 SM2.
 */
public enum UserAsymAlg {
  TEID_USER_ASYM_ALG_DEFAULT(0),
  TEID_USER_ASYM_ALG_RSA(1),
  TEID_USER_ASYM_ALG_SM2(2);

  private final int value;

  UserAsymAlg(final int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
