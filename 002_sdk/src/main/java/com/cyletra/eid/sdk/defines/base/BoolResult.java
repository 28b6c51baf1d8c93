package com.cyletra.eid.sdk.defines.base;

/**
 * Holder for a boolean answer that a callee fills in.
 */
public class BoolResult {
	public boolean result;
}
