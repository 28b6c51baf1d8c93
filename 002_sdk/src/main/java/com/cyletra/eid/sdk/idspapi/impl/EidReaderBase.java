package com.cyletra.eid.sdk.idspapi.impl;

/**
 * Base of the old-stack readers and entity classes: the one EidApi they all share, whose bridge
 * holds the card once a reader has opened it.
 */
public abstract class EidReaderBase {
	protected static final EidApi api = new EidApi();
}
