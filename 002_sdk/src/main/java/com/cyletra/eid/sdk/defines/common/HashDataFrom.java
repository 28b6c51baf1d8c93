package com.cyletra.eid.sdk.defines.common;

/**
 * Where a hash is computed: EXTERNAL in Java (hash, sign, verify), EXTERNAL_AND_CARD on the card
 * (hash only).
 */
public enum HashDataFrom {
	EXTERNAL(0x01),
	EXTERNAL_AND_CARD(0x11);

	private final int value;

	HashDataFrom(int value) {
		this.value = value;
	}
}
