package com.cyletra.eid.sdk.defines.filesystem;

import com.cyletra.eid.sdk.defines.common.Constants;

import java.util.Arrays;

/**
 * Public key of a container as read from the card: RSA modulus and exponent, or the SM2 point.
 */
public final class SignContext {
  public byte[] modulus;

  public byte[] exponent;

  public byte[] eccPublicKey;

  public SignContext() {
    reset();
  }

  /**
   * Reallocates any array that is null or of the wrong size, then zero-fills all three.
   */
  public void reset() {
    if (modulus == null || modulus.length != Constants.TEID_MAX_RSA_PUBLIC_MODULUS_LEN)
      modulus = new byte[Constants.TEID_MAX_RSA_PUBLIC_MODULUS_LEN];
    Arrays.fill(modulus, (byte) 0);

    if (exponent == null || exponent.length != Constants.TEID_MAX_RSA_PUBLIC_E_LEN)
      exponent = new byte[Constants.TEID_MAX_RSA_PUBLIC_E_LEN];
    Arrays.fill(exponent, (byte) 0);

    if (eccPublicKey == null || eccPublicKey.length != Constants.TEID_SM2_PUBLIC_PRIME_LEN)
      eccPublicKey = new byte[Constants.TEID_SM2_PUBLIC_PRIME_LEN];
    Arrays.fill(eccPublicKey, (byte) 0);
  }
}
