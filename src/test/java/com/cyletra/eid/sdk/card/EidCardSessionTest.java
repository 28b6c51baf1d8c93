/*
 * Covers the EidCardSession layer that EidProtocolSelector builds from an NFCReader. Each session
 * must open with status 0, and most tests then call isCardReady before looking up containers,
 * reading binary files, signing and recovering with RSA, verifying PINs or hashing on the card.
 * Several checks loop over all four ATS values, so every command set must show the same behaviour.
 * Status codes come back as longs, while data lands in holders such as BoolResult.data,
 * ByteResult.arrData and UaiInfo.PinResult.
 */
package com.cyletra.eid.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.stubs.ShadowCardIsoDep;
import com.cyletra.eid.stubs.SimulatedEidCard;
import com.veltefen.sdk.NFCReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The old card layer as NativeBridge joins it: IsoDep, NFCReader, EidProtocolSelector, then the
 * EidCardSession it builds over the command set the ATS picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class EidCardSessionTest {

    /**
     * Container names for this layer are padded with zero bytes to 40, and getContainerInfo is
     * given all 40 bytes.
     */
    private static final byte[] RSA_NAME = Arrays.copyOf(SimulatedEidCard.RSA_CONTAINER.getBytes(StandardCharsets.US_ASCII), 40);
    private static final byte[] SM2_NAME = Arrays.copyOf(SimulatedEidCard.SM2_CONTAINER.getBytes(StandardCharsets.US_ASCII), 40);
    /**
     * Holds one ATS per command set, so a loop over this array runs its check on every set.
     */
    private static final byte[][] ALL_ATS = { SimulatedEidCard.ATS_NONE, SimulatedEidCard.ATS_TYPE4, SimulatedEidCard.ATS_TYPE16, SimulatedEidCard.ATS_TYPE17 };
    /**
     * Fifteen bytes that, followed by a 20-byte SHA-1 hash, make the DigestInfo that is verified
     * as a SHA1withRSA signature below.
     */
    private static final byte[] SHA1_DIGEST_INFO = ByteUtils.fromHex("3021300906052B0E03021A05000414");

    private static EidCardSession session(IsoDep isoDep) {
        // selectProtocol picks the command set from the tag's ATS, and open must succeed before
        // any other call on the session.
        EidCardSession session = new EidProtocolSelector(new NFCReader(isoDep)).selectProtocol();
        assertEquals(0L, session.open());
        return session;
    }

    private static EidCardSession session(SimulatedEidCard card) {
        return session(ShadowCardIsoDep.insert(card));
    }

    @Test
    public void atsPicksTheCommandSet() {
        // Each ATS maps to exactly one command set class, and assertSame rejects subclasses.
        assertSame(EidCardImpl.class, session(new SimulatedEidCard(SimulatedEidCard.ATS_NONE)).commandSet.getClass());
        assertSame(Type4CardCommands.class, session(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4)).commandSet.getClass());
        assertSame(UaiCard.class, session(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE16)).commandSet.getClass());
        assertSame(Type17CardCommands.class, session(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE17)).commandSet.getClass());
    }

    @Test
    public void isCardReadyAsksTheCard() {
        BoolResult ready = new BoolResult();
        assertEquals(0L, session(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4)).isCardReady(ready));
        assertTrue(ready.data);

        // A tag that is no eID card: every APDU, the application select included, gets 6A 82.
        IsoDep other = ShadowIsoDep.newInstance();
        ((ShadowIsoDep) Shadow.extract(other)).setTransceiveResponse(new byte[] { 0x6A, (byte) 0x82 });
        // The holder is preset to true so that the assertion below proves isCardReady wrote false;
        // the status stays 0, since a tag that is not an eID card is a valid answer and not an
        // error.
        BoolResult notReady = new BoolResult();
        notReady.data = true;
        assertEquals(0L, session(other).isCardReady(notReady));
        assertFalse(notReady.data);
    }

    @Test
    public void containerTableIsSearchedByName() {
        EidCardSession session = session(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4));
        assertEquals(0L, session.isCardReady(new BoolResult()));
        Constants.TEID_CONTAINER_INFO rsa = new Constants.TEID_CONTAINER_INFO();
        assertEquals(0L, session.getContainerInfo(RSA_NAME, rsa));
        // The RSA container reports RSA-1024 for both the key-exchange key and the signing key.
        assertEquals(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024, rsa.ulKeyExAlg);
        assertEquals(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024, rsa.ulSignAlg);
        Constants.TEID_CONTAINER_INFO sm2 = new Constants.TEID_CONTAINER_INFO();
        assertEquals(0L, session.getContainerInfo(SM2_NAME, sm2));
        // The SM2 container has no key-exchange key, which shows as a null algorithm rather than a
        // default value.
        assertNull(sm2.ulKeyExAlg);
        assertEquals(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_SM2_1, sm2.ulSignAlg);
        // Changing one byte of the 40 is enough for the lookup to miss with 0xE0110013, so the
        // name is not matched on its first character alone.
        byte[] unknown = RSA_NAME.clone();
        unknown[1] = 'X';
        assertEquals(0xE0110013L, session.getContainerInfo(unknown, new Constants.TEID_CONTAINER_INFO()));

        // Slot 0 free, slot 1 used: the SM2 container is still found.
        SimulatedEidCard gap = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
        // The first byte of EF 0FFD marks used slots bit by bit: 0x02 is binary 10, which is slot
        // 1 only. The file is replaced before the session opens, so the table read sees the gap.
        gap.putFile(0x0FFD, new byte[] { 0x02, 0x00 });
        EidCardSession gapped = session(gap);
        assertEquals(0L, gapped.isCardReady(new BoolResult()));
        assertEquals(0L, gapped.getContainerInfo(SM2_NAME, new Constants.TEID_CONTAINER_INFO()));
    }

    @Test
    public void readBinaryStartsAtTheOffset() {
        for (byte[] ats : ALL_ATS) {
            SimulatedEidCard card = new SimulatedEidCard(ats);
            EidCardSession session = session(card);
            assertEquals(0L, session.isCardReady(new BoolResult()));
            ArrayList<Byte> carrier = new ArrayList<>();
            // The arguments are file 0x4000, offset 8 and length 8; the eight bytes returned must
            // be exactly the card's ID carrier on every set, which proves the read starts at the
            // offset and not at byte 0.
            assertEquals(0L, session.commandSet.readBinary(0x4000, 8, 8, carrier));
            assertArrayEquals(card.getIdCarrier(), ByteUtils.toByteArray(carrier));
        }
    }

    @Test
    public void commandsWithoutAReaderReportNoReader() {
        // The command sets are built bare, with no reader attached.
        for (CardCommandSet cmd : new CardCommandSet[] { new EidCardImpl(), new Type4CardCommands(), new UaiCard(), new Type17CardCommands() }) {
            // On every set, both symmetricInit and hashData return 0xE0130019 instead of throwing
            // when no reader is attached.
            assertEquals(0xE0130019L, cmd.symmetricInit(1, Constants.TEID_SYMMERTIC_ALG.TEID_ALG_DES, new ArrayList<Byte>()));
            assertEquals(0xE0130019L, cmd.hashData(Constants.TEID_HASH_ALG.TEID_ALG_SHA1, 0x3000, ByteUtils.toByteList(new byte[8]), new ByteResult()));
        }
    }

    @Test
    public void rsaPaddingIsAddedForThePrivateKeyAndRemovedAfterThePublicKey() throws Exception {
        // RSA-1024 on the type 4 set, RSA-2048 on every set.
        for (SimulatedEidCard card : new SimulatedEidCard[] {new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4),
                new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4, false, "123456", true, 2048),
                new SimulatedEidCard(SimulatedEidCard.ATS_TYPE16, false, "123456", true, 2048),
                new SimulatedEidCard(SimulatedEidCard.ATS_TYPE17, false, "123456", true, 2048),
                new SimulatedEidCard(SimulatedEidCard.ATS_NONE, false, "123456", true, 2048)}) {
            // Each of the five cards gets a fresh session, and the PIN is verified before the
            // private-key step.
            EidCardSession session = session(card);
            assertEquals(0L, session.isCardReady(new BoolResult()));
            assertEquals(0L, session.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "123456", new UaiInfo.PinResult()));
            byte[] message = "old stack".getBytes(StandardCharsets.US_ASCII);
            byte[] digestInfo = concat(SHA1_DIGEST_INFO, MessageDigest.getInstance("SHA-1").digest(message));

            ArrayList<Byte> signature = new ArrayList<>();
            // asymmetricDecrypt with the flag true is the private-key step: it pads the 35-byte
            // DigestInfo, so the output verifies as a SHA1withRSA signature over message under the
            // card's public key.
            assertEquals(0L, session.asymmetricDecrypt(RSA_NAME, true, Constants.TEID_KEY_TYPE.TEID_SIGN, ByteUtils.toByteList(digestInfo), signature));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(card.getRsaPublicKey());
            verifier.update(message);
            assertTrue(verifier.verify(ByteUtils.toByteArray(signature)));

            ArrayList<Byte> recovered = new ArrayList<>();
            // asymmetricEncrypt with the flag false applies the public key and strips the padding,
            // returning the 35-byte DigestInfo alone.
            assertEquals(0L, session.asymmetricEncrypt(RSA_NAME, false, Constants.TEID_KEY_TYPE.TEID_SIGN, signature, recovered));
            assertArrayEquals(digestInfo, ByteUtils.toByteArray(recovered));
        }
    }

    @Test
    public void pinVerifyReportsRetriesAndLock() {
        EidCardSession session = session(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4));
        assertEquals(0L, session.isCardReady(new BoolResult()));
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        assertEquals(0L, session.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "123456", result));

        // After one correct PIN, a wrong one gives 0xE01063C2, whose low digit 2 matches
        // iRetryNum.
        assertEquals(0xE01063C2L, session.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "654321", result));
        assertEquals(2, result.iRetryNum);
        assertFalse(result.bIsLock);

        // The second wrong PIN is not asserted; it takes the count to 1, so the next failure
        // reaches 0.
        session.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "654321", result);
        // With zero tries left the status is 0xE01063C0 and bIsLock is set.
        assertEquals(0xE01063C0L, session.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "654321", result));
        assertTrue(result.bIsLock);
        // A locked PIN refuses even the right value, with 0xE0106983.
        assertEquals(0xE0106983L, session.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, "123456", result));
        assertTrue(result.bIsLock);
    }

    @Test
    public void onCardSha1OfAMultiChunkMessageMatchesMessageDigest() throws Exception {
        // The message is built once, as 150 bytes of the pattern i * 7, and its JCA SHA-1 is the
        // single expected value for every command set.
        byte[] message = new byte[150];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) (i * 7);
        }
        byte[] expected = MessageDigest.getInstance("SHA-1").digest(message);
        for (byte[] ats : ALL_ATS) {
            EidCardSession session = session(new SimulatedEidCard(ats));
            assertEquals(0L, session.isCardReady(new BoolResult()));
            ByteResult digest = new ByteResult();
            // hash takes the whole message in one call, and the card's digest lands in
            // digest.arrData.
            assertEquals(0L, session.hash(Constants.TEID_HASH_ALG.TEID_ALG_SHA1, ByteUtils.toByteList(message), digest, 0x3000));
            assertArrayEquals(expected, digest.arrData);
        }
    }

    /**
     * Returns a new array holding a followed by b, and neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
