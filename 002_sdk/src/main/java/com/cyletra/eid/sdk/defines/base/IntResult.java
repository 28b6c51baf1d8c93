package com.cyletra.eid.sdk.defines.base;

/**
 * Holder for a number that a callee fills in.
 */
public class IntResult {
	public int result;
}
