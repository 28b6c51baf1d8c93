package com.cyletra.eid.sdk.card;

public final class CardData {
	public CardStatus 		status;
	
	public CardSettings 	settings;
	
	public KeyRecord 		records[];
	
	public long 			sequence;
	
	public CardData() {
		// allocate the local resource
		status = new CardStatus();
		settings = new CardSettings();
		
		// Always eight records, each allocated so that no entry is null.
		records = new KeyRecord[8];
		for (int i = 0; i < 8; i++) {
			records[i] = new KeyRecord();
		}
		// reset to zero
		sequence = 0;
	}
	
}
