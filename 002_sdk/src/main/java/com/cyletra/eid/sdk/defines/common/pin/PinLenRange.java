package com.cyletra.eid.sdk.defines.common.pin;

/**
 * Shortest and longest PIN the card accepts.
 */
public class PinLenRange {
	public long min;
	public long max;

	public void reset() {
		this.min = 0;
		this.max = 0;
	}
}
