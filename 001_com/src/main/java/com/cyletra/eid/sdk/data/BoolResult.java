package com.cyletra.eid.sdk.data;

/**
 * Holder for a boolean answer that a callee fills in.
 */
public class BoolResult {
	public boolean data;
}
