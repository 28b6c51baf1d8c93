package com.cyletra.eid.sdk.card;

/**
 * The key table's info block. Its bytes are read but not kept.
 */
final class KeyInfo
{
}
