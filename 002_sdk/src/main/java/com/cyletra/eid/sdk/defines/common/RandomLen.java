package com.cyletra.eid.sdk.defines.common;

/**
 * Length of a card challenge in bytes.
 */
public enum RandomLen {
	TEID_LENGTH_16(16);

	private final int value;

	RandomLen(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
