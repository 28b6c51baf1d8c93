package com.cyletra.eid.sdk.defines.base;

/**
 * Holder for bytes that a callee fills in.
 */
public class ByteResult {
	public byte[] data;
}
