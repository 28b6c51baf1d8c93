package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.reader.CardReader;

import java.util.ArrayList;

/**
 * Picks a command set for the reader by matching its ATS against the profiles in list order. It
 * falls back to DefaultProfile with EidCardCommands.
 */
public final class ProtocolSelector {
	private ArrayList<CardReader>               readers;
	private ArrayList<FileTable>                protocols;
	private FileTable                   		current;
	private CardReader                        	reader;
	private DefaultProfile  					fallback;
	
	public ProtocolSelector(CardReader device) {
		// initialize the reader information
		current = null;
		
		readers = new ArrayList<CardReader>();
		reader = device;
		readers.add(reader);
		
		// The order here decides precedence: the first matching profile with a known type
		// wins.
		protocols = new ArrayList<FileTable>();
		ThirdSignatureProfile third = new ThirdSignatureProfile();
		protocols.add(third);
		FirstSignatureProfile mifare = new FirstSignatureProfile();
		protocols.add(mifare);
		SecondSignatureProfile uim = new SecondSignatureProfile();
		protocols.add(uim);		
	}
	
	public final CardChannel selectChannel() {
		// no reader
		if (null == reader) {
			return null;
		}
		
		CardChannel session = null;
		CardOperation channel = null;
		
		// no ATS, use the default profile
		if ((null == reader.arrATS) || (reader.arrATS.length == 0)) {
			session = new CardChannel();
			channel = new EidCardCommands();
			fallback = new DefaultProfile();			
			channel.setCardReader(reader);
			session.channel = channel;
			session.reader = reader;
			session.entries = fallback.entries;
			channel.cardChannel = session;
			return session;			
		}
		
		// match the ATS against the known profiles
		for (int i = 0; i < protocols.size(); i++) {
			current = protocols.get(i);
			// A match with an unknown type does not end the search, so later profiles still
			// get a chance.
			if (!current.matches(reader.arrATS)) {
				continue;
			}
			
			session = new CardChannel();
			switch (current.type) {
			case 0x04:
				channel = new CardCommands();
				break;
				
			case 0x11:
				channel = new SmartCardCommands();
				break;
				
			case 0x10:
				channel = new EidCard();
				break;
			
			default:
				channel = null;
				break;
			}
	
			// validate the command channel object
			if (null != channel) {
				break;
			}
		}
	
		// Also reached when no profile matches at all.
		if (channel == null) {
			session = new CardChannel();
			channel = new EidCardCommands();
			fallback = new DefaultProfile();			
			channel.setCardReader(reader);
			session.channel = channel;
			session.reader = reader;
			session.entries = fallback.entries;
			channel.cardChannel = session;
			return session;
		}
		
		channel.setCardReader(reader);
		
		session.channel = channel;
		session.reader = reader;
		session.entries = current.entries;

		// update the back reference
		channel.cardChannel = session;
		return session;
	}
}
