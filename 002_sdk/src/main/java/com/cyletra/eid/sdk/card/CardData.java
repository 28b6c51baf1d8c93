/*
 * Mutable holder for a key header, key flags, a sequence counter starting at zero, and eight
 * KeyRecord slots, each allocated up front.
 */
package com.cyletra.eid.sdk.card;

public final class CardData {
	public KeyInfoHeader 		keyHeader;
	
	public KeyRecordFlags 	keyFlags;
	
	public KeyRecord 		records[];
	
	public long 			sequence;
	
	public CardData() {
		// allocate the local resource
		keyHeader = new KeyInfoHeader();
		keyFlags = new KeyRecordFlags();
		
		records = new KeyRecord[8];
		for (int i = 0; i < 8; i++) {
			records[i] = new KeyRecord();
		}
		// reset to zero
		sequence = 0;
	}
	
}
