/*
 * Tests the DeviceReader facade. Each reader wraps an NFCReader over an IsoDep that holds a
 * SimulatedEidCard and is opened with openDevice before use. The jobs covered are card detection,
 * bank-card details, ability info, PIN login, change and logout, random numbers, certificate
 * reading, streaming hash, signing and verifying. The streaming jobs follow a fixed order of init,
 * one or more updates, then final, and their results are checked against JCA for SHA-1 and RSA and
 * against Bouncy Castle for SM2 with SM3. Calls return an int status, 0 for success, and deliver
 * data through result holders.
 */
package com.cyletra.eid.sdk.idspapi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyletra.eid.sdk.defines.base.BoolResult;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.StringResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.CertInfo;
import com.cyletra.eid.sdk.defines.common.FinancialCardInfo;
import com.cyletra.eid.sdk.defines.common.HashDataFrom;
import com.cyletra.eid.sdk.defines.common.HashResult;
import com.cyletra.eid.sdk.defines.common.RandomLen;
import com.cyletra.eid.sdk.defines.common.SignAlgInfo;
import com.cyletra.eid.sdk.defines.common.SignResult;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.alg.SignAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.stubs.ShadowCardIsoDep;
import com.cyletra.eid.stubs.SimulatedEidCard;
import com.veltefen.sdk.NFCReader;

import android.nfc.tech.IsoDep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * The IDSPAPI jobs: DeviceReader over NFCReader over a shadowed IsoDep holding the stand-in card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class DeviceReaderTest {
	private static final String PIN = "123456";
	/**
	 * The same 150 bytes, filled below as i * 13 + 1, are hashed, signed and verified in every
	 * test, so an expected digest can always be recomputed from them.
	 */
	private static final byte[] MESSAGE = new byte[150];

	static {
		for (int i = 0; i < MESSAGE.length; i++) {
			MESSAGE[i] = (byte) (i * 13 + 1);
		}
	}

	/**
	 * The default type 4 card, for which getSignAlg reports SHA1 with RSA.
	 */
	private static SimulatedEidCard rsaCard() {
		return new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4);
	}

	/**
	 * With the first flag true, the card's signing key is SM2, as getSignAlg confirms.
	 */
	private static SimulatedEidCard sm2Card() {
		return new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4, true, PIN, true);
	}

	private static DeviceReader open(IsoDep isoDep) throws Exception {
		DeviceReader reader = new DeviceReader(new NFCReader(isoDep));
		// openDevice must return 0 before any job; after closeDevice the jobs fail, as
		// openCloseResetLockUnlock shows.
		assertEquals(0, reader.openDevice());
		return reader;
	}

	private static DeviceReader open(SimulatedEidCard card) throws Exception {
		return open(ShadowCardIsoDep.insert(card));
	}

	/**
	 * The status must be 0 whatever the answer, and the card's verdict comes only through
	 * result.result.
	 */
	private static boolean isEidCard(DeviceReader reader) throws Exception {
		BoolResult result = new BoolResult();
		assertEquals(0, reader.iseIDCard(result));
		return result.result;
	}

	/** Logs in, then signs MESSAGE in three updates. */
	private static SignResult sign(DeviceReader reader) throws Exception {
		assertEquals(0, reader.login(PIN, new PinResult()));
		assertEquals(0, reader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL));
		// The updates take at most 70 bytes each: 0-70, 70-140, then the last 10 bytes 140-150, so
		// signing must combine three pieces.
		for (int from = 0; from < MESSAGE.length; from += 70) {
			assertEquals(0, reader.signUpdate(Arrays.copyOfRange(MESSAGE, from, Math.min(from + 70, MESSAGE.length))));
		}
		SignResult result = new SignResult();
		// signFinal returns the signature in result.data, either an RSA signature or a 64-byte SM2
		// one depending on the card.
		assertEquals(0, reader.signFinal(result));
		return result;
	}

	private static String attribute(X500Name name, ASN1ObjectIdentifier type) {
		// Takes the first RDN of the given type and returns its first value as a string, so the
		// name must hold that attribute.
		return IETFUtils.valueToString(name.getRDNs(type)[0].getFirst().getValue());
	}

	@Test
	public void getVersion() {
		// The version string is fixed and is returned without any card.
		assertEquals("3.0.11.10-beta-Nov19-2015", DeviceReader.getVersion());
	}

	@Test
	public void openCloseResetLockUnlock() throws Exception {
		DeviceReader reader = open(rsaCard());
		assertTrue(isEidCard(reader));
		assertEquals(0, reader.reset());
		assertEquals(0, reader.lock());
		assertEquals(0, reader.unlock());
		assertTrue(isEidCard(reader));
		assertEquals(0, reader.closeDevice());
		// After closeDevice the reader no longer reaches the card, and a job returns 0xE0120015
		// instead of a result.
		assertEquals(0xE0120015L, reader.iseIDCard(new BoolResult()));
	}

	@Test
	public void iseIDCard() throws Exception {
		assertTrue(isEidCard(open(rsaCard())));
		IsoDep other = ShadowIsoDep.newInstance();
		// This tag answers 6A 82 to every APDU, yet the status is still 0 and the answer is false.
		org.robolectric.Shadows.shadowOf(other).setTransceiveResponse(new byte[] { 0x6A, (byte) 0x82 });
		assertFalse(isEidCard(open(other)));
	}

	@Test
	public void financialCardInfoAndCardNumber() throws Exception {
		SimulatedEidCard card = rsaCard();
		DeviceReader reader = open(card);
		FinancialCardInfo info = new FinancialCardInfo();
		assertEquals(0, reader.getFinancialCardInfo(info));
		assertTrue(info.isOK());
		assertEquals(FinancialCardInfo.CardType.TYPE_DEBIT_CARD, info.getCardType());
		StringResult number = new StringResult();
		assertEquals(0, reader.getCardBankNO(number));
		assertEquals(card.getCardNumber(), number.data);

		// The last constructor argument false gives a card without the bank data.
		DeviceReader notBank = open(new SimulatedEidCard(SimulatedEidCard.ATS_TYPE4, false, PIN, false));
		// The call succeeds but marks info as not OK; the same info and number holders are reused,
		// so the checks below show both are overwritten.
		assertEquals(0, notBank.getFinancialCardInfo(info));
		assertFalse(info.isOK());
		assertEquals(0xE0106A82L, notBank.getCardBankNO(number));
		// On failure the number is reset to the empty string rather than left over from the
		// earlier call.
		assertEquals("", number.data);
	}

	@Test
	public void getAbilityInfo() throws Exception {
		SimulatedEidCard card = rsaCard();
		AbilityInfo info = new AbilityInfo();
		assertEquals(0, open(card).getAbilityInfo(info));
		assertArrayEquals(card.getIdCarrier(), info.idCarrier);
		assertEquals(0x0101, info.shFileSystemVer);
		assertEquals(1, info.shUserAsymAlgType);
	}

	@Test
	public void pinJobs() throws Exception {
		DeviceReader reader = open(rsaCard());
		PinLenRange range = new PinLenRange();
		assertEquals(0, reader.getPinRange(range));
		assertEquals(4, range.min);
		assertEquals(12, range.max);

		PinResult result = new PinResult();
		assertEquals(0, reader.login(PIN, result));
		// One wrong login after a correct one gives 0xE01063C2 and retryNum 2.
		assertEquals(0xE01063C2L, reader.login("654321", result));
		assertEquals(2, result.retryNum);

		// After logout the private-key operation needs the PIN again.
		sign(reader);
		// logout clears the login state: signInit and signUpdate still return 0, and only
		// signFinal, where the private key is used, fails with 0xE0106982.
		assertEquals(0, reader.logout());
		assertEquals(0, reader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL));
		assertEquals(0, reader.signUpdate(MESSAGE));
		assertEquals(0xE0106982L, reader.signFinal(new SignResult()));

		assertEquals(0, reader.changePin(PIN, "87654321", result));
		// The old PIN now fails with 0xE01063C2 rather than 0xE01063C1, so the successful PIN
		// checks since the wrong attempt above have brought the count back up.
		assertEquals(0xE01063C2L, reader.login(PIN, result));
		assertEquals(0, reader.login("87654321", result));
	}

	@Test
	public void getRandom() throws Exception {
		DeviceReader reader = open(rsaCard());
		ByteResult first = new ByteResult();
		ByteResult second = new ByteResult();
		assertEquals(0, reader.getRandom(RandomLen.TEID_LENGTH_16, first));
		assertEquals(0, reader.getRandom(RandomLen.TEID_LENGTH_16, second));
		assertEquals(16, first.data.length);
		assertEquals(16, second.data.length);
		// Two 16-byte draws must differ, since equal output would mean the card returns fixed
		// bytes.
		assertFalse(Arrays.equals(first.data, second.data));
	}

	@Test
	public void getCert() throws Exception {
		SimulatedEidCard card = rsaCard();
		DeviceReader reader = open(card);
		X509Certificate cert = card.getRsaCertificate();
		ByteResult encoded = new ByteResult();
		// getCert with a ByteResult returns the raw DER encoding of the card's RSA certificate.
		assertEquals(0, reader.getCert(encoded));
		assertArrayEquals(cert.getEncoded(), encoded.data);

		CertInfo info = new CertInfo();
		// The CertInfo overload parses that certificate into the subject and issuer CN, the
		// issuer's SERIALNUMBER attribute, and the serial number as lowercase hex from
		// BigInteger.toString(16), without leading zeros.
		assertEquals(0, reader.getCert(info));
		X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
		X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
		assertEquals(attribute(subject, BCStyle.CN), info.getSubject());
		assertEquals(attribute(issuer, BCStyle.CN), info.getIssuer());
		assertEquals(attribute(issuer, BCStyle.SERIALNUMBER), info.getIssuerSN());
		assertEquals(cert.getSerialNumber().toString(16), info.getSN());
	}

	@Test
	public void getSignAlg() throws Exception {
		SignAlgInfo info = new SignAlgInfo();
		assertEquals(0, open(rsaCard()).getSignAlg(info));
		assertEquals(SignAlg.TEID_ALG_SHA1_WITH_RSA, info.alg);
		assertEquals(0, open(sm2Card()).getSignAlg(info));
		assertEquals(SignAlg.TEID_ALG_SM3_WITH_SM2, info.alg);
	}

	@Test
	public void hashExternalAndOnCard() throws Exception {
		DeviceReader reader = open(rsaCard());
		byte[] expected = MessageDigest.getInstance("SHA-1").digest(MESSAGE);
		// Every HashDataFrom value runs the same split of 100, 10 and 40 bytes, and each must give
		// the same digest as JCA; the value's name labels a failing case.
		for (HashDataFrom from : HashDataFrom.values()) {
			assertEquals(0, reader.hashInit(HashAlg.TEID_ALG_SHA1, from));
			assertEquals(0, reader.hashUpdate(Arrays.copyOfRange(MESSAGE, 0, 100)));
			assertEquals(0, reader.hashUpdate(Arrays.copyOfRange(MESSAGE, 100, 110)));
			assertEquals(0, reader.hashUpdate(Arrays.copyOfRange(MESSAGE, 110, MESSAGE.length)));
			HashResult result = new HashResult();
			assertEquals(0, reader.hashFinal(result));
			assertEquals(HashAlg.TEID_ALG_SHA1, result.alg);
			assertArrayEquals(from.name(), expected, result.data);
		}
	}

	@Test
	public void signRsa() throws Exception {
		SimulatedEidCard card = rsaCard();
		SignResult result = sign(open(card));
		// The signature verifies as SHA1withRSA over the whole MESSAGE, so the three updates were
		// hashed as one stream before the RSA step.
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(card.getRsaCertificate().getPublicKey());
		verifier.update(MESSAGE);
		assertTrue(verifier.verify(result.data));
	}

	@Test
	public void signSm2() throws Exception {
		SimulatedEidCard card = sm2Card();
		SignResult result = sign(open(card));
		// The 64 bytes are r and s of 32 bytes each, placed side by side, which is the layout
		// PlainDSAEncoding reads.
		assertEquals(64, result.data.length);
		SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
		// The verifier uses the card's ID carrier as the SM2 user ID, so signing must have used
		// the same ID, and any other ID would make the check fail.
		verifier.init(false, new ParametersWithID(card.getSm2PublicKey(), card.getIdCarrier()));
		verifier.update(MESSAGE, 0, MESSAGE.length);
		assertTrue(verifier.verifySignature(result.data));
	}

	@Test
	public void verifyGoodAndChangedMessage() throws Exception {
		// Each card signs once, and that signature is then checked against the signed message and
		// against a changed one.
		for (SimulatedEidCard card : new SimulatedEidCard[] { rsaCard(), sm2Card() }) {
			DeviceReader reader = open(card);
			SignResult signature = sign(reader);
			for (byte[] message : new byte[][] { MESSAGE, "changed".getBytes(StandardCharsets.US_ASCII) }) {
				BoolResult valid = new BoolResult();
				// preset to the opposite answer, so verifyFinal must write it
				valid.result = message != MESSAGE;
				// verifyInit takes the SignResult from sign, and verifyFinal reports the answer in
				// valid.result while still returning 0 for a mismatch.
				assertEquals(0, reader.verifyInit(signature, HashDataFrom.EXTERNAL));
				assertEquals(0, reader.verifyUpdate(message));
				assertEquals(0, reader.verifyFinal(valid));
				assertEquals(message == MESSAGE, valid.result);
			}
		}
	}
}
