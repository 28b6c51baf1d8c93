/*
 * Drives one simulated eID card through two APIs over a single IsoDep and prints each result.
 * ShadowCardIsoDep routes the Robolectric tag to SimulatedEidCard. The old EidCard stack runs
 * identity queries, a MAC and a PIN-protected sign, which is checked in Java. The new DeviceReader
 * stack then opens the device, reads ability info, tries a wrong PIN and then the right one, signs
 * and verifies the message, and closes. Signing runs only after the correct login, and signFinal
 * has to fill signed.data before its length is printed.
 */
import android.nfc.tech.IsoDep;
import android.util.Base64;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.defines.base.BoolResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.HashDataFrom;
import com.cyletra.eid.sdk.defines.common.SignResult;
import com.cyletra.eid.sdk.defines.common.alg.SignAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.idspapi.core.DeviceReader;
import com.cyletra.eid.stubs.ShadowCardIsoDep;
import com.cyletra.eid.stubs.SimulatedEidCard;
import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.NFCReader;
import com.veltefen.sdk.impl.EidCardImplForNfc;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example: reads a card through both public APIs and prints what it gets. Robolectric is the
 * host and the card is the simulated one from stubs/. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class ReadCardExample {
	private static final String PIN = "123456";

	@Test
	public void run() throws Exception {
		// The card is built with the ATS_TYPE16 form, and insert() returns the IsoDep that both
		// stacks below use.
		SimulatedEidCard card = new SimulatedEidCard(SimulatedEidCard.ATS_TYPE16);
		IsoDep isoDep = ShadowCardIsoDep.insert(card);
		byte[] message = "example message".getBytes(StandardCharsets.UTF_8);

		// EidCard, the old stack
		EidCard eid = EidCardImplForNfc.newInstance(isoDep);
		System.out.println("isEidCard         " + eid.isEidCard());
		System.out.println("isFinancialICCard " + eid.isFinancialICCard());
		System.out.println("isActivated       " + eid.isActivated());
		System.out.println("getCarrierNumber  " + eid.getCarrierNumber());
		System.out.println("getCarrierId      " + eid.getCarrierId());
		System.out.println("getEidCertId      " + eid.getEidCertId());
		System.out.println("mac               " + ByteUtils.toHexAll(eid.mac(message, 10)));
		byte[] signature = eid.sign(PIN, message, 20);
		// The old-stack signature is checked with SHA1withRSA against the simulated card's RSA
		// certificate, so true means a valid PKCS#1 v1.5 RSA signature over the SHA-1 of message.
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(card.getRsaCertificate());
		verifier.update(message);
		System.out.println("sign, verified    " + verifier.verify(signature));

		// DeviceReader, the new stack, over the same tag
		DeviceReader reader = new DeviceReader(new NFCReader(isoDep));
		System.out.println("openDevice        " + reader.openDevice());
		AbilityInfo ability = new AbilityInfo();
		reader.getAbilityInfo(ability);
		System.out.println("getAbilityInfo    idCarrier " + Base64.encodeToString(ability.idCarrier, Base64.NO_WRAP)
				+ ", file system 0x" + Integer.toHexString(ability.shFileSystemVer)
				+ ", algorithm " + ability.shUserAsymAlgType);
		PinResult pin = new PinResult();
		// The wrong PIN is tried first: the returned code is printed in hex, and retryNum is read
		// from the same PinResult that the correct login below reuses.
		System.out.println("login wrong PIN   0x" + Long.toHexString(reader.login("000000", pin))
				+ ", retries left " + pin.retryNum);
		reader.login(PIN, pin);
		reader.signInit(SignAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL);
		reader.signUpdate(message);
		SignResult signed = new SignResult();
		// If signFinal leaves signed.data null, reading its length throws NullPointerException;
		// per SignResult it is 128 bytes for RSA1024 or 64 for SM2.
		System.out.println("signFinal         " + reader.signFinal(signed) + ", " + signed.data.length + " bytes");
		BoolResult valid = new BoolResult();
		// verifyInit takes the signFinal result, so the message fed again through verifyUpdate is
		// checked against that signature, hashed in Java as EXTERNAL means.
		reader.verifyInit(signed, HashDataFrom.EXTERNAL);
		reader.verifyUpdate(message);
		reader.verifyFinal(valid);
		System.out.println("verifyFinal       " + valid.result);
		System.out.println("closeDevice       " + reader.closeDevice());
	}
}
