package com.cyletra.eid.sdk.defines.common;

import com.cyletra.eid.sdk.defines.common.alg.HashAlg;

/**
 * A digest and the algorithm that produced it.
 */
public class HashResult {
	public HashAlg alg;
	public byte[] data;
}
