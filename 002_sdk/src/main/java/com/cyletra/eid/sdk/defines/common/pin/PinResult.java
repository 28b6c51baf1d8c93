package com.cyletra.eid.sdk.defines.common.pin;

/**
 * Outcome of a PIN check: whether the PIN is locked and how many tries are left.
 */
public class PinResult {
	public boolean isLock;
	public int retryNum;
}
