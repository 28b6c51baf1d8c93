package com.cyletra.eid.sdk.defines.filesystem.alg;

/**
 * Symmetric algorithm of a key handle; TEID_ALG_0XFF releases a handle.
 */
public enum FileMeta {
  TEID_ALG_SM1,
  TEID_ALG_SMS4,
  TEID_ALG_DES,
  TEID_ALG_TDES,
  TEID_ALG_TDES_192,
  TEID_ALG_AES,
  TEID_ALG_SM1_16,
  TEID_ALG_SSF33,
  TEID_ALG_0XFF
}
