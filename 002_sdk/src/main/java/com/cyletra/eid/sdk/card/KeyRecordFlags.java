package com.cyletra.eid.sdk.card;

/**
 * Key record presence flags of a card (EF keyFlagsFile): bit i set = record i present.
 */
public final class KeyRecordFlags {
	public short flags;
}
