package com.cyletra.eid.sdk.card;

/**
 * Key record presence flags of a card (EF idMid): bit i set = record i present.
 */
public final class CardSettings {
	public short flags;
}
