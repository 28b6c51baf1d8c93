/*
 * Picks the command set for the card in one reader. The ATS is offered to the Type4, Type16 and
 * Type17 detectors in that order, and the first match decides which CardCommandSet subclass is
 * created. A session is then linked both ways to that command set and also gets the reader and the
 * detector's file entries. A missing or empty ATS, or no match at all, gives EidCardImpl with the
 * fallback detector's file entries.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.abstractReader.CardReader;

import java.util.ArrayList;

public final class EidProtocolSelector
{
    private ArrayList<CardDetector> detectors;
    private ArrayList<CardReader> readerList;
    private CardReader reader;
    private FallbackDetector fallback;
    /**
     * After the loop this points at the detector that matched, and its files become the session's
     * entries.
     */
    private CardDetector current = null;
    
    public EidProtocolSelector(CardReader r) {
        this.readerList = new ArrayList<CardReader>();
        this.reader = r;
        this.readerList.add(this.reader);
        (this.detectors = new ArrayList<CardDetector>()).add(new Type4Detector());
        this.detectors.add(new Type16Detector());
        this.detectors.add(new Type17Detector());
    }
    
    public final EidCardSession selectProtocol() {
        if (this.reader == null) {
            return null;
        }
        // Without an ATS no detector can be asked, so the generic implementation is returned at
        // once.
        if (this.reader.arrATS == null || this.reader.arrATS.length == 0) {
            final EidCardSession session = new EidCardSession();
            final CardCommandSet card = new EidCardImpl();
            this.fallback = new FallbackDetector();
            card.setReader(this.reader);
            session.commandSet = card;
            session.reader = this.reader;
            session.entries = this.fallback.files;
            card.session = session;
            return session;
        }
        CardCommandSet card2 = null;
        EidCardSession session2 = null;
        // With no match, card2 stays null and the code after the loop builds the fallback session.
        for (int i = 0; i < this.detectors.size(); ++i) {
            this.current = this.detectors.get(i);
            if (this.current.matches(this.reader.arrATS)) {
                session2 = new EidCardSession();
                switch (this.current.type) {
                    case 4: {
                        card2 = new Type4CardCommands();
                        break;
                    }
                    case 16: {
                        card2 = new UaiCard();
                        break;
                    }
                    case 17: {
                        card2 = new Type17CardCommands();
                        break;
                    }
                    default: {
                        // A matching detector whose type has no case here is skipped, and the
                        // search goes on.
                        continue;
                    }
                }
                if (card2 != null) {
                    // Stops at the first match, so an ATS that several detectors accept goes to
                    // the earliest one in the list.
                    break;
                }
            }
        }
        if (card2 != null) {
            card2.setReader(this.reader);
            session2.commandSet = card2;
            session2.reader = this.reader;
            session2.entries = this.current.files;
            card2.session = session2;
            return session2;
        }
        // no detector recognised the ATS: use the generic card implementation
        final EidCardSession session3 = new EidCardSession();
        final CardCommandSet card3 = new EidCardImpl();
        this.fallback = new FallbackDetector();
        card3.setReader(this.reader);
        session3.commandSet = card3;
        session3.reader = this.reader;
        session3.entries = this.fallback.files;
        card3.session = session3;
        return session3;
    }
}
