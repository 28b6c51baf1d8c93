package com.cyletra.eid.sdk.card;

/**
 * Key info header of a card (EF keyHeaderFile); its 24 bytes are read but not kept.
 */
public final class KeyInfoHeader {
}
