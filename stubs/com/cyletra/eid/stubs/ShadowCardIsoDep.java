// Test stand-in: a Robolectric shadow of android.nfc.tech.IsoDep that connects to a
// SimulatedEidCard instead of a real NFC tag. Without a card it behaves like the stock ShadowIsoDep.
package com.cyletra.eid.stubs;

import android.nfc.tech.IsoDep;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

    private SimulatedEidCard card;

    /** Returns an IsoDep whose APDUs go to the given card; needs @Config(shadows = ShadowCardIsoDep.class). */
    public static IsoDep insert(SimulatedEidCard card) {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ShadowCardIsoDep shadow = Shadow.extract(isoDep);
        shadow.card = card;
        return isoDep;
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return card == null ? super.transceive(data) : card.transceive(data);
    }

    /** The card's ATS; an empty array for ATS_NONE; null without a card, like the stock IsoDep here. */
    @Implementation
    protected byte[] getHistoricalBytes() {
        return card == null ? null : card.getAts();
    }

    // connect, close and isConnected are declared in BasicTagTechnology. Robolectric runs
    // ShadowBasicTagTechnology's methods on this shadow instance with virtual dispatch, so this
    // override takes effect; close() and isConnected() are the inherited ones.
    @Override
    @Implementation
    protected void connect() throws IOException {
        super.connect();
        if (card != null) {
            card.powerOn();
        }
    }
}
