package com.cyletra.eid.sdk.defines.base;

/**
 * Holder for a text that a callee fills in.
 */
public class StringResult {
	public String data;
}
