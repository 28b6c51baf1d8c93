package com.cyletra.eid.sdk.data;

/**
 * Holder for bytes that a callee fills in; null until then.
 */
public class ByteResult {
	public byte[] arrData;
}
