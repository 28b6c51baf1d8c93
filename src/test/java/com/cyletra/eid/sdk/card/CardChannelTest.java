/*
 * Drives the CardChannel layer against a SimulatedEidCard held by a shadowed IsoDep, building each
 * channel through NFCReader and ProtocolSelector.selectChannel(). Most tests first require
 * checkStatus to report the card ready. They then exercise certificate reads by container name,
 * RSA padding in both directions, PIN retry counting and on-card hashing, and check the results
 * against the card's own certificates and keys or against JCA. Where a test rewrites card files or
 * arms a read failure, it does so on the card object before the next channel is built, so that
 * channel's first reads see the change. Calls return a status code, 0 on success, and deliver data
 * through output lists or result holders.
 */
package com.cyletra.eid.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.defines.base.BoolResult;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.KeyUsage;
import com.cyletra.eid.sdk.defines.filesystem.UserRole;
import com.cyletra.eid.stubs.ShadowCardIsoDep;
import com.cyletra.eid.stubs.SimulatedEidCard;
import com.veltefen.sdk.NFCReader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The new card layer over the stand-in card, joined as the 002 CardSession joins it: IsoDep,
 * NFCReader, ProtocolSelector.selectChannel().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardChannelTest {
	/**
	 * Container names reach this layer as their bare ASCII bytes, with no padding to a fixed
	 * width.
	 */
	private static final byte[] RSA_NAME = SimulatedEidCard.RSA_CONTAINER.getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SM2_NAME = SimulatedEidCard.SM2_CONTAINER.getBytes(StandardCharsets.US_ASCII);
	/**
	 * The PIN that every card in this file accepts, as the successful verifyPin calls show.
	 */
	private static final String PIN = "123456";

	/**
	 * Returns the channel without any status check, so a test can build a channel over a card
	 * whose files it has just altered and check every call's code itself.
	 */
	private static CardChannel session(SimulatedEidCard card) {
		return new ProtocolSelector(new NFCReader(ShadowCardIsoDep.insert(card))).selectChannel();
	}

	/** A session whose first checkStatus found the card ready. */
	private static CardChannel readySession(SimulatedEidCard card) {
		// Every later operation in these tests starts from a channel whose checkStatus returned 0
		// and set ready to true; if either fails, the test stops here.
		CardChannel s = session(card);
		BoolResult ready = new BoolResult();
		assertEquals(0, s.checkStatus(ready));
		assertTrue(ready.result);
		return s;
	}

	private static byte[] sha1DigestInfo(byte[] message) throws Exception {
		// These 15 bytes, followed by the 20-byte SHA-1 hash, form the DigestInfo that a
		// SHA1withRSA verifier expects inside the padded signature, so the result is always 15 +
		// 20 = 35 bytes.
		byte[] prefix = ByteUtils.fromHex("3021300906052B0E03021A05000414");
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(message);
		byte[] out = Arrays.copyOf(prefix, prefix.length + hash.length);
		System.arraycopy(hash, 0, out, prefix.length, hash.length);
		return out;
	}

	@Test
	public void atsPicksProfileAndCommandSet() {
		// The two arrays pair up by index, for example ATS_TYPE16 with EidCard and ATS_NONE with
		// EidCardCommands, so their orders must stay in step.
		byte[][] ats = { SimulatedEidCard.ATS_NONE, SimulatedEidCard.ATS_TYPE4, SimulatedEidCard.ATS_TYPE16,
				SimulatedEidCard.ATS_TYPE17 };
		Class<?>[] expected = { EidCardCommands.class, CardCommands.class, EidCard.class, SmartCardCommands.class };
		for (int i = 0; i < ats.length; i++) {
			CardChannel s = readySession(new SimulatedEidCard(ats[i]));
			assertSame(expected[i], s.channel.getClass());
		}
	}

	@Test
	public void checkStatusReadyAndUnknownFileSystem() {
		readySession(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4));

		// File-system version 0x0201 in EF 4000 bytes 24-25: no layout, so no key table.
		SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
		// These APDUs go straight to the card object, not through a channel, so the changed
		// version is already on the card before session(card) builds the channel.
		for (String apdu : new String[] { "00A40000023F00", "00A4040008A000000003454944", "00A40000024000",
				"00D60018020201" }) {
			card.transceive(ByteUtils.fromHex(apdu));
		}
		CardChannel unknown = session(card);
		// An unknown file-system version still passes the status check; the missing layout only
		// shows once a key-table lookup is needed, as the 0xE0110025 on the next call shows.
		assertEquals(0, unknown.checkStatus(new BoolResult()));
		assertEquals(0xE0110025L, unknown.readCertificate(RSA_NAME, KeyUsage.TEID_SIGN, new ArrayList<Byte>()));
	}

	@Test
	public void keyRecordLookupByContainerName() throws Exception {
		SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
		CardChannel s = readySession(card);
		ArrayList<Byte> rsa = new ArrayList<Byte>();
		// readCertificate finds the record whose name matches and puts the certificate into the
		// list, which must equal the certificate's DER encoding exactly.
		assertEquals(0, s.readCertificate(RSA_NAME, KeyUsage.TEID_SIGN, rsa));
		assertArrayEquals(card.getRsaCertificate().getEncoded(), ByteUtils.toByteArray(rsa));
		ArrayList<Byte> sm2 = new ArrayList<Byte>();
		assertEquals(0, s.readCertificate(SM2_NAME, KeyUsage.TEID_SIGN, sm2));
		assertArrayEquals(card.getSm2Certificate().getEncoded(), ByteUtils.toByteArray(sm2));
		// The SM2 record has no key-exchange certificate; an unknown name has no record.
		assertEquals(0xE011000DL, s.readCertificate(SM2_NAME, KeyUsage.TEID_KEY_EXCHANGE, new ArrayList<Byte>()));
		assertEquals(0xE0110013L, s.readCertificate("{unknown}".getBytes(StandardCharsets.US_ASCII),
				KeyUsage.TEID_SIGN, new ArrayList<Byte>()));
		// The second certificate chunk fails with 6A86; the retry reads the whole certificate.
		card.failRead(6, 0x6A86);
		// The list is reused, so it is emptied first; otherwise the comparison would also include
		// the certificate read above.
		rsa.clear();
		// A return of 0 while the failure is armed shows that the failed chunk is absorbed inside
		// readCertificate instead of reaching the caller.
		assertEquals(0, s.readCertificate(RSA_NAME, KeyUsage.TEID_SIGN, rsa));
		assertArrayEquals(card.getRsaCertificate().getEncoded(), ByteUtils.toByteArray(rsa));
	}

	@Test
	public void keyTableWithGapAndSm2KeyExchangeRecord() throws Exception {
		SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
		ArrayList<Byte> table = new ArrayList<Byte>();
		// Reads the first 120 bytes of the key table 0x0FFF; the shifting below treats it as
		// 60-byte records, so this covers records 0 and 1.
		assertEquals(0, readySession(card).channel.readRecord(0x0FFF, 0, 120, table));
		// Records 0 and 2 flagged; the SM2 record moves to 2 and gets an SM2 key-exchange key.
		byte[] records = Arrays.copyOf(ByteUtils.toByteArray(table), 180);
		// Copies record 1 (bytes 60-119) to record 2 (bytes 120-179) and zeroes its old place,
		// leaving a gap; byte 160 is offset 40 inside the moved record.
		System.arraycopy(records, 60, records, 120, 60);
		Arrays.fill(records, 60, 120, (byte) 0);
		records[160] = 4;
		card.putFile(0x3001, new byte[] { 3 });
		// The first byte of EF 0FFD marks used records bit by bit: 5 is binary 101, which is
		// records 0 and 2 and matches the gap made above.
		card.putFile(0x0FFD, new byte[] { 5, 0 });
		card.putFile(0x0FFF, records);
		// The files are rewritten before this new channel exists, so its status check reads the
		// changed table.
		CardChannel s = readySession(card);
		ArrayList<Byte> sm2 = new ArrayList<Byte>();
		assertEquals(0, s.readCertificate(SM2_NAME, KeyUsage.TEID_SIGN, sm2));
		assertArrayEquals(card.getSm2Certificate().getEncoded(), ByteUtils.toByteArray(sm2));
		// Using the moved SM2 record's new key-exchange key returns 0xE0110026, a code distinct
		// from the no-record and no-certificate cases above.
		assertEquals(0xE0110026L, s.encryptData(SM2_NAME, false, KeyUsage.TEID_KEY_EXCHANGE,
				ByteUtils.toByteList(new byte[32]), new ArrayList<Byte>()));
	}

	/** Signs the DigestInfo of message with the private key and recovers it with the public key. */
	private static CardChannel signAndRecover(SimulatedEidCard card, byte[] message) throws Exception {
		CardChannel s = readySession(card);
		// The PIN is verified before any private-key operation on the channel.
		assertEquals(0, s.verifyPin(UserRole.TEID_ROLE_USER, PIN, new PinResult()));
		byte[] digestInfo = sha1DigestInfo(message);

		ArrayList<Byte> signature = new ArrayList<Byte>();
		// decryptData with the flag true is the private-key step: the card pads the 35-byte
		// DigestInfo, and the output verifies below as an ordinary SHA1withRSA signature.
		assertEquals(0, s.decryptData(RSA_NAME, true, KeyUsage.TEID_SIGN, ByteUtils.toByteList(digestInfo), signature));
		// The signature is exactly the modulus length in bytes, 1024 / 8 = 128 or 2048 / 8 = 256,
		// with no leading byte dropped.
		assertEquals(((RSAPublicKey) card.getRsaPublicKey()).getModulus().bitLength() / 8, signature.size());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(card.getRsaPublicKey());
		verifier.update(message);
		assertTrue(verifier.verify(ByteUtils.toByteArray(signature)));

		ArrayList<Byte> recovered = new ArrayList<Byte>();
		// encryptData with the flag false applies the public key and strips the padding, so the
		// result is the 35-byte DigestInfo alone and not the full block.
		assertEquals(0, s.encryptData(RSA_NAME, false, KeyUsage.TEID_SIGN, signature, recovered));
		assertArrayEquals(digestInfo, ByteUtils.toByteArray(recovered));
		return s;
	}

	@Test
	public void paddingAddedForPrivateKeyAndRemovedAfterPublicKey() throws Exception {
		byte[] message = "new stack".getBytes(StandardCharsets.US_ASCII);
		CardChannel s = signAndRecover(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4), message);

		// Type 2 padding has a random filler: two encryptions differ, the private key recovers both.
		ArrayList<Byte> first = new ArrayList<Byte>();
		ArrayList<Byte> second = new ArrayList<Byte>();
		// Here encryptData gets the flag true, and because of the random filler two calls on the
		// same message must give different output.
		assertEquals(0, s.encryptData(RSA_NAME, true, KeyUsage.TEID_SIGN, ByteUtils.toByteList(message), first));
		assertEquals(0, s.encryptData(RSA_NAME, true, KeyUsage.TEID_SIGN, ByteUtils.toByteList(message), second));
		assertFalse(first.equals(second));
		for (ArrayList<Byte> cipher : Arrays.asList(first, second)) {
			ArrayList<Byte> plain = new ArrayList<Byte>();
			// Each ciphertext goes back through decryptData with the flag false and must lose its
			// padding, leaving exactly the nine message bytes.
			assertEquals(0, s.decryptData(RSA_NAME, false, KeyUsage.TEID_SIGN, cipher, plain));
			assertArrayEquals(message, ByteUtils.toByteArray(plain));
		}
		// A null container name yields status 0xE0110005 rather than an exception.
		assertEquals(0xE0110005L, s.decryptData(null, true, KeyUsage.TEID_SIGN, first, new ArrayList<Byte>()));
	}

	@Test
	public void rsa2048PrivateAndPublicKeyOnEveryCommandSet() throws Exception {
		for (byte[] ats : new byte[][] { SimulatedEidCard.ATS_TYPE4, SimulatedEidCard.ATS_TYPE16,
				SimulatedEidCard.ATS_TYPE17, SimulatedEidCard.ATS_NONE }) {
			// The last constructor argument 2048 gives the card a 2048-bit RSA key, which
			// signAndRecover checks through a signature length of 256 bytes.
			signAndRecover(new SimulatedEidCard(ats, false, PIN, true, 2048), "new stack".getBytes(StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void verifyPinRightWrongAndLocked() {
		CardChannel s = readySession(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4));
		PinResult result = new PinResult();
		assertEquals(0, s.verifyPin(UserRole.TEID_ROLE_USER, PIN, result));
		assertFalse(result.isLock);
		// After a correct PIN, each wrong one lowers the count carried in the status's low bits:
		// left = 2 gives 0xE01063C2 and retryNum 2, then left = 1 gives 0xE01063C1 and retryNum 1.
		for (int left = 2; left > 0; left--) {
			assertEquals(0xE01063C0L | left, s.verifyPin(UserRole.TEID_ROLE_USER, "654321", result));
			assertEquals(left, result.retryNum);
			assertFalse(result.isLock);
		}
		// The third wrong PIN leaves zero tries, which gives status 0xE01063C0 and sets isLock.
		assertEquals(0xE01063C0L, s.verifyPin(UserRole.TEID_ROLE_USER, "654321", result));
		assertTrue(result.isLock);
		// Once the PIN is locked, even the right PIN is refused with a different code, and isLock
		// stays true.
		assertEquals(0xE0106983L, s.verifyPin(UserRole.TEID_ROLE_USER, PIN, result));
		assertTrue(result.isLock);
	}

	@Test
	public void onCardHashOfMultiChunkMessage() throws Exception {
		CardChannel s = readySession(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4));
		byte[] message = new byte[250];
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) (i * 7);
		}
		ByteResult digest = new ByteResult();
		// The caller supplies a 20-byte buffer, the SHA-1 length, before the final call.
		digest.data = new byte[20];
		assertEquals(0, s.initHash(HashAlg.TEID_ALG_SHA1, 0x3000));
		// The message is split 100 + 150 across computeHash and computeHashTo, and the result must
		// equal the one-shot digest of all 250 bytes, so the hash state must carry over between
		// the calls.
		assertEquals(0, s.computeHash(HashAlg.TEID_ALG_SHA1, Arrays.copyOf(message, 100)));
		assertEquals(0, s.computeHashTo(HashAlg.TEID_ALG_SHA1, Arrays.copyOfRange(message, 100, 250), digest));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(message), digest.data);
	}
}
