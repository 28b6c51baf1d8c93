package com.cyletra.eid.sdk.idspapi.codec;

import com.cyletra.eid.sdk.apdu.HashDigest;

/**
 * SM3 digest of a whole buffer, as used for the SM2 Z value.
 */
public final class Sm3Hash {
	public static byte[] hash(byte[] data) {
		byte[] out = new byte[32];
		HashDigest digest = new HashDigest();
		digest.reset();
		digest.update(data);
		digest.digest(out);
		return out;
	}
}
