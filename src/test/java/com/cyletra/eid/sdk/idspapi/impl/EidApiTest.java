/*
 * Tests eIDDeviceReader and the public calls on the static EidReaderBase.api. Opening a reader
 * attaches its card to that shared api, so each test opens a reader first and then calls api
 * directly. Because api is static, it works on the card of the reader opened last, which
 * getSignAlgorithmFollowsTheCard relies on. The cases cover the reader life cycle, container info
 * and certificate reads with an injected read failure, container listing, sign-algorithm
 * detection, PIN change and length limits, logout, and RSA sign and verify. They also cover DES
 * blocks checked against JCA, key export and release, public-key import read back with raw APDUs,
 * and random file reads.
 */
package com.cyletra.eid.sdk.idspapi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.nfc.tech.IsoDep;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.stubs.ShadowCardIsoDep;
import com.cyletra.eid.stubs.SimulatedEidCard;
import com.veltefen.sdk.NFCReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * eIDDeviceReader and the public EidApi calls over the shared EidReaderBase.api, each through
 * IsoDep, the simulated card and NFCReader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class EidApiTest {

    /**
     * Names are zero-padded to 40 bytes, the width of each slot that readCertificates fills.
     */
    private static final byte[] RSA_NAME = Arrays.copyOf(SimulatedEidCard.RSA_CONTAINER.getBytes(StandardCharsets.US_ASCII), 40);
    private static final byte[] SM2_NAME = Arrays.copyOf(SimulatedEidCard.SM2_CONTAINER.getBytes(StandardCharsets.US_ASCII), 40);
    /**
     * An eight-byte DES key, imported into the card and also given to JCA as the reference key.
     */
    private static final byte[] DES_KEY = ByteUtils.fromHex("133457799BBCDFF1");

    private static eIDDeviceReader open(IsoDep isoDep) {
        eIDDeviceReader reader = new eIDDeviceReader(new NFCReader(isoDep));
        // open must return 0, and it is this call that gives EidReaderBase.api the card used in
        // the test.
        assertEquals(0L, reader.open());
        return reader;
    }

    private static eIDDeviceReader open(SimulatedEidCard card) {
        return open(ShadowCardIsoDep.insert(card));
    }

    private static SimulatedEidCard rsaCard() {
        return new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
    }

    private static KEY_HANDLE_STRUCT importDesKey() {
        KEY_HANDLE_STRUCT handle = new KEY_HANDLE_STRUCT();
        // The handle is filled by this call and is the only reference that later calls use for the
        // key.
        assertEquals(0L, EidReaderBase.api.initSymmetricKey(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_DES, DES_KEY, null,
                Constants.TEID_KEY_TYPE.TEID_SIGN, Constants.TEID_END_ORDER.TEID_SMALL_ORDER, handle));
        return handle;
    }

    private static byte[] signDigestInfo(byte[] digestInfo) {
        // The PIN is verified first, since sign uses the private key.
        assertEquals(0L, EidReaderBase.api.verifyPin("123456", new UaiInfo.PinResult()));
        // 128 bytes is the RSA-1024 signature length of the default card's key.
        byte[] signature = new byte[128];
        assertEquals(0L, EidReaderBase.api.sign(RSA_NAME, true, Constants.TEID_KEY_TYPE.TEID_SIGN, digestInfo, signature));
        return signature;
    }

    private static byte[] sha1DigestInfo(byte[] message) throws Exception {
        byte[] prefix = ByteUtils.fromHex("3021300906052B0E03021A05000414");
        // The 15 prefix bytes plus the 20-byte SHA-1 hash make 35 bytes in all.
        byte[] digestInfo = Arrays.copyOf(prefix, prefix.length + 20);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(message), 0, digestInfo, prefix.length, 20);
        return digestInfo;
    }

    private static byte[] unsigned(BigInteger value, int length) {
        // toByteArray is big-endian two's complement, so it may carry an extra leading zero or be
        // shorter than length.
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        // Copies the low n bytes right-aligned and leaves the rest zero. For example, a 1024-bit
        // modulus with its top bit set comes as 129 bytes with a leading zero, and that zero is
        // dropped; an exponent of 65537, which is 01 00 01, becomes five zeros followed by those
        // three bytes in an 8-byte array.
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    @Test
    public void openResetLockUnlockClose() {
        eIDDeviceReader reader = open(rsaCard());
        // With the card open, getState accepts null and returns 0.
        assertEquals(0L, reader.getState(null));
        assertEquals(0L, reader.reset());
        assertEquals(0L, reader.lock());
        assertEquals(0L, reader.unLock());
        assertEquals(0L, reader.close());
        // The bridge no longer holds the card.
        assertEquals(0xE0120015L, reader.getState(null));
    }

    @Test
    public void getContainerInfoAndReadKey() throws Exception {
        SimulatedEidCard card = rsaCard();
        open(card);
        Constants.TEID_CONTAINER_INFO info = new Constants.TEID_CONTAINER_INFO();
        // Looks up the container by its 40-byte name, and the RSA container's signing key is
        // RSA-1024.
        assertEquals(0L, EidReaderBase.api.getContainerInfo(RSA_NAME, info));
        assertEquals(Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024, info.ulSignAlg);
        ByteResult certificate = new ByteResult();
        // readKey returns the DER-encoded signing certificate in arrData.
        assertEquals(0L, EidReaderBase.api.readKey(RSA_NAME, Constants.TEID_KEY_TYPE.TEID_SIGN, certificate));
        assertArrayEquals(card.getRsaCertificate().getEncoded(), certificate.arrData);
        // The card answers 6A86 to the second chunk of the certificate body: the retry reads it all.
        card.failRead(6, 0x6A86);
        // A fresh holder is used so that the comparison sees only the second read.
        certificate = new ByteResult();
        assertEquals(0L, EidReaderBase.api.readKey(RSA_NAME, Constants.TEID_KEY_TYPE.TEID_SIGN, certificate));
        assertArrayEquals(card.getRsaCertificate().getEncoded(), certificate.arrData);
    }

    @Test
    public void readCertificatesListsTheContainers() {
        open(rsaCard());
        // There are eight slots of 40 bytes; containers fill the slots in table order, RSA then
        // SM2, and slot 2 stays all zero.
        byte[][] names = new byte[8][40];
        assertEquals(0L, EidReaderBase.api.readCertificates(names));
        assertArrayEquals(RSA_NAME, names[0]);
        assertArrayEquals(SM2_NAME, names[1]);
        assertArrayEquals(new byte[40], names[2]);
    }

    @Test
    public void getSignAlgorithmFollowsTheCard() {
        // The same holder is reused; the second open switches the shared api to an SM2 card, so
        // the next call must report SM3 with SM2.
        Constants.SignAlgInfo alg = new Constants.SignAlgInfo();
        open(rsaCard());
        assertEquals(0L, EidReaderBase.api.getSignAlgorithm(alg));
        assertEquals(Constants.TEID_SIGN_ALG.TEID_ALG_SHA1_WITH_RSA, alg.alg);
        open(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4, true, "123456", true));
        assertEquals(0L, EidReaderBase.api.getSignAlgorithm(alg));
        assertEquals(Constants.TEID_SIGN_ALG.TEID_ALG_SM3_WITH_SM2, alg.alg);
    }

    @Test
    public void changePinAndPinLengths() {
        open(rsaCard());
        UaiInfo.PinMinMaxLen range = new UaiInfo.PinMinMaxLen();
        assertEquals(0L, EidReaderBase.api.getPinMinMaxLen(range));
        // The PIN limits come back as longs, 4 and 12.
        assertEquals(4L, range.ulMin);
        assertEquals(12L, range.ulMax);
        // A wrong old PIN gives 0xE01063C2 and leaves the PIN unchanged, so the next call with the
        // right one succeeds.
        assertEquals(0xE01063C2L, EidReaderBase.api.changePin("000000", "24680", new UaiInfo.PinResult()));
        assertEquals(0L, EidReaderBase.api.changePin("123456", "24680", new UaiInfo.PinResult()));
        // The five-digit new PIN, which lies inside the 4 to 12 range, now verifies, and the old
        // one is refused.
        assertEquals(0L, EidReaderBase.api.verifyPin("24680", new UaiInfo.PinResult()));
        assertEquals(0xE01063C2L, EidReaderBase.api.verifyPin("123456", new UaiInfo.PinResult()));
    }

    @Test
    public void logoutClearsThePin() throws Exception {
        open(rsaCard());
        byte[] digestInfo = sha1DigestInfo(new byte[] { 1, 2, 3 });
        signDigestInfo(digestInfo);
        // After logout, the same sign call that just worked fails with 0xE0106982.
        assertEquals(0L, EidReaderBase.api.logout());
        assertEquals(0xE0106982L, EidReaderBase.api.sign(RSA_NAME, true, Constants.TEID_KEY_TYPE.TEID_SIGN, digestInfo, new byte[128]));
    }

    @Test
    public void verifyRecoversWhatSignSigned() throws Exception {
        open(rsaCard());
        byte[] digestInfo = sha1DigestInfo("verify me".getBytes(StandardCharsets.US_ASCII));
        byte[] recovered = new byte[128];
        // verify with the flag false applies the public key and strips the padding; the output
        // fills only the first 35 of the 128 bytes, so only those are compared.
        assertEquals(0L, EidReaderBase.api.verify(RSA_NAME, false, Constants.TEID_KEY_TYPE.TEID_SIGN, signDigestInfo(digestInfo), recovered));
        assertArrayEquals(digestInfo, Arrays.copyOf(recovered, digestInfo.length));
    }

    @Test
    public void symmetricBlocksRoundTrip() throws Exception {
        open(rsaCard());
        KEY_HANDLE_STRUCT handle = importDesKey();
        // Sixteen bytes are exactly two DES blocks, so ECB without padding accepts them.
        byte[] plain = "sixteen byte msg".getBytes(StandardCharsets.US_ASCII);
        ArrayList<Byte> cipher = new ArrayList<>();
        // ECB takes no IV, so null is passed.
        assertEquals(0L, EidReaderBase.api.encryptBlock(handle, Constants.TEID_SYMMERTIC_MODE.TEID_MODE_ECB, null, plain, cipher));
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
        // The card's ciphertext must equal JCA's DES/ECB/NoPadding result under the same key.
        assertArrayEquals(des.doFinal(plain), ByteUtils.toByteArray(cipher));
        ArrayList<Byte> decrypted = new ArrayList<>();
        assertEquals(0L, EidReaderBase.api.decryptBlock(handle, Constants.TEID_SYMMERTIC_MODE.TEID_MODE_ECB, null, ByteUtils.toByteArray(cipher), decrypted));
        assertArrayEquals(plain, ByteUtils.toByteArray(decrypted));
    }

    @Test
    public void encryptDataExportsTheKey() {
        open(rsaCard());
        ArrayList<Byte> key = new ArrayList<>();
        // encryptData on the handle returns the imported key bytes unchanged.
        assertEquals(0L, EidReaderBase.api.encryptData(importDesKey(), key));
        assertArrayEquals(DES_KEY, ByteUtils.toByteArray(key));
    }

    @Test
    public void releaseKeyHandleForgetsTheKey() {
        open(rsaCard());
        KEY_HANDLE_STRUCT handle = importDesKey();
        assertEquals(0L, EidReaderBase.api.releaseKeyHandle(handle));
        // The released handle is refused with 0xE011000A.
        assertEquals(0xE011000AL, EidReaderBase.api.encryptData(handle, new ArrayList<Byte>()));
    }

    @Test
    public void importPublicKeyWritesThePublicKeyFile() throws Exception {
        // The IsoDep is kept so that the file can be read back with raw APDUs after the import.
        IsoDep isoDep = ShadowCardIsoDep.insert(rsaCard());
        open(isoDep);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey publicKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        Constants.TEID_PUBLIC_KEY key = new Constants.TEID_PUBLIC_KEY();
        key.ulAlg = Constants.TEID_ASYMMERTIC_ALG.TEID_ALG_RSA1024;
        // uchM takes the 128-byte modulus, and uchE takes the exponent right-aligned in eight
        // bytes.
        System.arraycopy(unsigned(publicKey.getModulus(), 128), 0, key.uchM, 0, 128);
        System.arraycopy(unsigned(publicKey.getPublicExponent(), 8), 0, key.uchE, 0, 8);
        assertEquals(0L, EidReaderBase.api.importPublicKey(RSA_NAME, Constants.TEID_KEY_TYPE.TEID_SIGN, key));

        // Read EF 1013 back from the card.
        assertArrayEquals(ByteUtils.fromHex("9000"), isoDep.transceive(ByteUtils.fromHex("00A40000021013")));
        // The checks below reach byte 134, so this read must return at least that much of EF 1013.
        byte[] file = isoDep.transceive(ByteUtils.fromHex("00B0000086"));
        // The file starts with two header bytes, followed by the 128-byte modulus at bytes 2-129.
        assertArrayEquals(ByteUtils.fromHex("0400"), Arrays.copyOf(file, 2));
        assertArrayEquals(unsigned(publicKey.getModulus(), 128), Arrays.copyOfRange(file, 2, 130));
        // Only the low four exponent bytes are stored, at bytes 130-133, although eight were
        // supplied.
        assertArrayEquals(unsigned(publicKey.getPublicExponent(), 4), Arrays.copyOfRange(file, 130, 134));
    }

    @Test
    public void readFileReturnsRandomBytes() {
        open(rsaCard());
        byte[] first = new byte[20];
        byte[] second = new byte[20];
        // readFile fills the 20-byte buffer; the result must not be all zero, and two calls must
        // differ.
        assertEquals(0L, EidReaderBase.api.readFile(20, first));
        assertEquals(0L, EidReaderBase.api.readFile(20, second));
        assertFalse(Arrays.equals(new byte[20], first));
        assertNotEquals(Arrays.toString(first), Arrays.toString(second));
    }
}
