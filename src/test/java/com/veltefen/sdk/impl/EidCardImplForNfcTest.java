package com.veltefen.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyletra.eid.stubs.ShadowCardIsoDep;
import com.cyletra.eid.stubs.SimulatedEidCard;
import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;

import android.nfc.tech.IsoDep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

/**
 * The public EidCard jobs, each through IsoDep, the simulated card, NFCReader and newInstance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class EidCardImplForNfcTest {

    private static final byte[] MESSAGE = "login challenge 0123456789".getBytes(StandardCharsets.US_ASCII);

    private static EidCard open(SimulatedEidCard card) throws EidCardException {
        return EidCardImplForNfc.newInstance(ShadowCardIsoDep.insert(card));
    }

    private static EidCard open() throws EidCardException {
        return open(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4));
    }

    private static void assertThrows(int errorCode, ThrowingCall call) {
        try {
            call.run();
            fail("expected EidCardException " + errorCode);
        } catch (EidCardException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    private interface ThrowingCall {
        void run() throws EidCardException;
    }

    @Test
    public void isEidCard() throws Exception {
        assertTrue(open().isEidCard());
    }

    @Test
    public void replyWithoutStatusWordIsACardCallError() throws Exception {
        // NFCReader reports a reply shorter than a status word as 0xE0130001.
        IsoDep isoDep = ShadowIsoDep.newInstance();
        org.robolectric.Shadows.shadowOf(isoDep).setTransceiveResponse(new byte[] { (byte) 0x90 });
        EidCard eid = EidCardImplForNfc.newInstance(isoDep);
        assertThrows(ErrorCodes.ERR_CARD_CALL, eid::isEidCard);
    }

    @Test
    public void isFinancialICCard() throws Exception {
        assertTrue(open().isFinancialICCard());
        assertFalse(open(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4, false, "123456", false)).isFinancialICCard());
    }

    @Test
    public void isActivated() throws Exception {
        assertTrue(open().isActivated());
    }

    @Test
    public void verifyPin() throws Exception {
        EidCard eid = open();
        eid.verifyPIN("123456");
        assertThrows(ErrorCodes.ERR_PIN, () -> eid.verifyPIN("654321"));
    }

    @Test
    public void getCarrierNumber() throws Exception {
        SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
        assertEquals(card.getCardNumber(), open(card).getCarrierNumber());
    }

    @Test
    public void getCarrierId() throws Exception {
        SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
        assertEquals(Base64.getEncoder().encodeToString(card.getIdCarrier()), open(card).getCarrierId());
    }

    @Test
    public void getEidCertId() throws Exception {
        SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
        String serial = card.getRsaCertificate().getSerialNumber().toString(16);
        assertEquals("{\"eid_issuer\":\"Test eID CA\",\"eid_sn\":\"" + serial + "\",\"eid_issuer_sn\":\"ISN0001\"}", open(card).getEidCertId());
    }

    @Test
    public void macIsTheSha1OfTheMessage() throws Exception {
        EidCard eid = open();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MESSAGE), eid.mac(MESSAGE, 10));
        assertThrows(ErrorCodes.ERR_ALG_UNSUPPORTED, () -> eid.mac(MESSAGE, 11));
    }

    @Test
    public void signVerifiesAsSha1WithRsa() throws Exception {
        SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
        EidCard eid = open(card);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(card.getRsaPublicKey());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(eid.sign("123456", MESSAGE, 20)));
        assertThrows(ErrorCodes.ERR_PIN, () -> eid.sign("654321", MESSAGE, 20));
    }
}
