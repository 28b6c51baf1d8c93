package com.veltefen.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyletra.eid.sdk.apdu.ByteUtils;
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
import java.util.Arrays;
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
        // No tag 57 in record 1: the number comes from tag 5A, 16 digits with no F pad.
        card.putRecord(0x0101, ByteUtils.fromHex("70039F0801"));
        card.putRecord(0x0301, ByteUtils.fromHex("700A5A086222021234567890"));
        assertEquals("6222021234567890", open(card).getCarrierNumber());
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

        // The SM2 container listed first: sign still takes the RSA one.
        IsoDep isoDep = ShadowCardIsoDep.insert(card);
        isoDep.transceive(ByteUtils.fromHex("00A4040008A000000003454944"));
        isoDep.transceive(ByteUtils.fromHex("00A40000020FFF"));
        byte[] records = isoDep.transceive(ByteUtils.fromHex("00B0000078"));
        byte[] swapped = Arrays.copyOfRange(records, 60, 180);
        System.arraycopy(records, 0, swapped, 60, 60);
        card.putFile(0x0FFF, swapped);
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(EidCardImplForNfc.newInstance(isoDep).sign("123456", MESSAGE, 20)));
    }
}
