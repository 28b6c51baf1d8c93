package com.cyletra.eid.sdk.defines.common;

import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;

/**
 * A signature and the key algorithm that made it: RSA1024 128 bytes, SM2 r ‖ s 64 bytes.
 */
public class SignResult {
	public AsymmetricAlg alg;
	public byte[] data;
}
