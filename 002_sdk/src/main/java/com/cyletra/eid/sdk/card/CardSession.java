/*
 * Drives a smart card through a CardChannel that open builds from the reader's answer via
 * ProtocolSelector, and close discards. Every operation first runs one of three nested gates:
 * checkSession needs selector, channel and its reader; checkDevice adds the reader's device state;
 * verifyCard adds a ready answer from the card. Results travel back through caller-supplied holder
 * objects, while the long return carries the status. getFinancialCardInfo and getCardNumber send
 * raw select and read-record commands themselves. getCertInfo reads a certificate, converts it to
 * JSON in certToJson and then cuts names out of the DN strings. Until open succeeds, and again
 * after close, every call stops at the session gate.
 */
package com.cyletra.eid.sdk.card;

import android.text.format.DateFormat;
import android.util.Log;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.defines.base.BoolResult;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.StringResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.CertInfo;
import com.cyletra.eid.sdk.defines.common.FinancialCardInfo;
import com.cyletra.eid.sdk.defines.common.RandomLen;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.KeyUsage;
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.UserRole;
import com.cyletra.eid.sdk.reader.CardReader;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Front end over a CardChannel channel chosen by ProtocolSelector. Every public method returns a
 * status code where 0 means success, and checks the session or device before it touches the card.
 */
public class CardSession {
	/* Private Members */
	private static final String			logTag = CardSession.class.getName();

	/**
	 * Set only by open and cleared by close; checkSession also needs its reader field, which
	 * ProtocolSelector fills in.
	 */
	private CardChannel			    channel = null;
	/**
	 * After open, this is read only by checkSession, where it marks that a session exists.
	 */
	private ProtocolSelector            selector = null;

	/**
	 * The lightest gate, used alone by close, resetCard, lockCard and unlockCard, so these still
	 * run when the device state reports an error.
	 */
	private long checkSession() {
		if ((null == selector) || (null == channel)  ||
			(null == channel.reader)) {
			return 3759276053L;
		}
		
		return 0L;
	}
	
	/**
	 * The session check runs first so getDeviceState is never reached through a null reader; any
	 * nonzero device state is handed back to the caller unchanged.
	 */
	private long checkDevice() {
		long status = checkSession();
		if (0L != status) {
			return status;
		}
		
		return channel.reader.getDeviceState();
	}
	/* Public Members */
	
	public final long verifyCard() {
		// check whether the device is connected
		long status = checkDevice();
		if (0L != status) {
			return status;
		}
		
		// check the status of the card reader
		BoolResult result = new BoolResult();
		// A failed exchange returns its own status, but a successful exchange that reports the
		// card as not ready gives a separate nonzero code, so the operations gated by verifyCard
		// never reach a card that isn't ready.
		status = channel.checkStatus(result);
		if (0L != status) {
			return status;
		}
		
		if (!result.result) {
			return 3759276096L;		
		}
		
		return 0L;
	}
	
	/**
	 * Unlike verifyCard, a false result is not an error here; the caller gets the transport status
	 * and reads the flag from result.
	 */
	public final long checkStatus(BoolResult result) throws Exception {
		long status = checkDevice();
		if (0L != status) {
			return status;
		}
		
		if (null == result) {
			return 3759276037L;
		}
		
		return channel.checkStatus(result);
	}
	
	/**
	 * Returns 0 whenever the device gate passes and info is non-null, even when nothing could be
	 * selected, so the outcome lives only in info, which is reset first so values from an earlier
	 * call don't linger.
	 */
	public final long getFinancialCardInfo(FinancialCardInfo info) throws Exception {
		long status = checkDevice();
		if (0L != status) {
			return status;
		}
		
		if (null == info) {
			return 3759276037L;
		}
		
		// payment system environment selection commands
		String[] directories = {"00A404000E315041592E5359532E4444463031", "00A404000E325041592E5359532E4444463031"};
		// application selection commands, in the order of the card types below
		String[] applications = {"00A4040008A000000333010101", "00A4040008A000000333010102", "00A4040008A000000333010103",
				"00A4040008A000000333010106"};
		ByteResult response = new ByteResult();
		ByteResult statusWord = new ByteResult();
		boolean found = false;
		info.reset();
		// If the first directory selects but no application matches, the second directory is still
		// tried, and isOK stays true from the first one.
		for (int i = 0; i < directories.length && !found; i++) {
			byte[] command = ByteUtils.fromHex(directories[i]);
			long selectStatus;
			// 0x6700: wrong length, retry with Le appended
			if ((selectStatus = channel.transmitApdu(command, response, statusWord)) != 0L && (selectStatus & 0xffffL) == 26368L) {
				byte[] commandWithLe = ByteUtils.fromHex(directories[i] + "00");
				selectStatus = channel.transmitApdu(commandWithLe, response, statusWord);
			}
			if (selectStatus == 0L) {
				info.setIsOK(true);
				// The application index picks the card type: 0 debit, 1 credit, 2 semi-credit, 3
				// cash. The first application that selects wins, and found then stops the outer
				// loop too.
				for (int j = 0; j < applications.length; j++) {
					byte[] appCommand = ByteUtils.fromHex(applications[j]);
					long appStatus;
					if ((appStatus = channel.transmitApdu(appCommand, response, statusWord)) != 0L && (appStatus & 0xffffL) == 26368L) {
						byte[] appCommandWithLe = ByteUtils.fromHex(applications[j] + "00");
						appStatus = channel.transmitApdu(appCommandWithLe, response, statusWord);
					}
					if (appStatus == 0L) {
						if (j == 0) {
							info.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
						} else if (j == 1) {
							info.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);
						} else if (j == 2) {
							info.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
						} else if (j == 3) {
							info.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
						}
						found = true;
						break;
					}
				}
			}
		}
		return 0L;
	}
	
	/**
	 * Tracing is switched off on every open, and a second open replaces the selector and channel
	 * references held from before.
	 */
	public final long open(CardReader reader) throws Exception {
		ByteUtils.Trace.setEnabled(false);
		
		// validate input parameters
		if (null == reader) {
			return 3759276037L;
		}
		
		// The selector keeps the reader and chooses a channel type from the reader's answer,
		// falling back to a default profile.
		selector = new ProtocolSelector(reader);
		channel = selector.selectChannel();
		if (channel == null) {
			return 3759276035L;
		}
		
		return 0L;
	}
    
	/**
	 * Gated only by the session check; closeCard's status is not passed on, and both references
	 * are cleared anyway, so later calls fail the session gate until open runs again.
	 */
	public final long close(int options) throws Exception {
		// check whether the parent session is open
		long status = checkSession();
		if (0L != status) {
			return status;
		}
		
		channel.closeCard();
		
		channel = null;
		selector = null;
		return 0L;
	}
	

	/**
	 * Passes the channel's reset status straight through after the session check alone.
	 */
	public final long resetCard(int options) throws Exception {
		long status = checkSession();
		if (0L != status) {
			return status;
		}
		
		return channel.resetCard();
	}
    

	
	/**
	 * Each of the three hash methods runs verifyCard on its own and keeps no hash state in this
	 * class; the algorithm is passed to the channel every time.
	 */
	public final long hashInit(HashAlg algorithm, int options)
			throws Exception {
		// check the device status
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if (null == algorithm) {
			return 3759276037L;
		}
		
		return channel.initHash(algorithm, 0x3000);
	}

	public final long hashData(HashAlg algorithm, byte[] hashData) {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if ((null == algorithm) || (null == hashData)) {
			return 3759276037L;
		}
		
		return channel.computeHash(algorithm, hashData);
	}
	
	/**
	 * result.data must already be a non-empty array, because computeHashTo writes into the
	 * caller's buffer rather than allocating one.
	 */
	public final long hashDataResult(HashAlg algorithm, byte[] hashData,
			ByteResult result) throws Exception {
		// check the device status
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if ((null == algorithm) || (null == hashData)
				|| (null == result)
				|| (null == result.data)
				|| (result.data.length <= 0)) {
			return 3759276037L;
		}

		return channel.computeHashTo(algorithm, hashData, result);
	}
	
	/**
	 * lockCard and unlockCard need only an open session, not a ready card.
	 */
	public final long lockCard(int options) throws Exception {
		long status;
		
		// check whether the parent session is open
		status = checkSession();
		if (0L != status) {
			return status;
		}
		
		return channel.lockCard();
	}
	
	public final long unlockCard(int options) throws Exception {
		long status;
		
		// check whether the parent session is open
		status = checkSession();
		if (0L != status) {
			return status;
		}
		
		return channel.unlockCard();
	}

	public final long getAbility(AbilityInfo ability)  throws Exception {
		long status;		
		// check the device status
		status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		// check the parameters
		if (null == ability) {
			return 3759276037L;
		}
		
		return channel.getAbilityInfo(ability);
	}
	
	/**
	 * On success result.data is replaced by a new array sized exactly to the bytes returned; on
	 * any failure result is left as it was.
	 */
	public final long readCertificate(byte[] id, KeyUsage usage, ByteResult result, int options) throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if ((null == id) || (id.length == 0) || (null == usage) || (null == result)) {
			return 3759276037L;
		}
		
		// The channel fills a list of boxed bytes, so they are unboxed one by one into the plain
		// array.
		ArrayList<Byte> data = new ArrayList<>();
		status = channel.readCertificate(id, usage, data);
		if (0L != status) {
			return status;
		}
		
		result.data = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			result.data[i] = data.get(i);
		}
		return status;
	}
	
	/**
	 * Only context is checked here; id and usage go to the channel exactly as given, null
	 * included.
	 */
	public final long getSignContext(byte[] id, KeyUsage usage, SignContext context, int options)
			throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if (null == context) {
			return 3759276037L;
		}
		
		return channel.readPublicKey(id, usage, context);
	}
	
	/**
	 * The data is wrapped into a list for the channel, and only the first outputList.size()
	 * elements of output are written, the rest keep their old contents.
	 */
	public final long encrypt(byte[] id, boolean flag, KeyUsage usage, byte[] data, byte[] output, int options)
			throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		ArrayList<Byte> input = ByteUtils.toByteList(data);
		ArrayList<Byte> outputList = new ArrayList<>();
		if ((status = channel.encryptData(id, false, usage, input, outputList)) != 0L) {
			return status;
		}
		
		// The size checks run after the card has answered, so a too-small buffer still costs a card
		// operation. output may be null only when the card returns no bytes.
		if ((null == output) && (outputList.size() > 0)) {
			return 3759276037L;
		}
		
		if ((null != output) && (output.length < outputList.size())) {
			return 3759276037L;
		}
		
		for (int i = 0; i < outputList.size(); i++) {
			output[i] = outputList.get(i);
		}
		return status;
	}
	
	/**
	 * Unlike encrypt, a null output always fails here, even when the card returns no bytes. For
	 * example, with a 256-byte output and 128 bytes returned, 128 are copied and 0 is returned;
	 * with a 64-byte output the call fails after the card has already decrypted.
	 */
	public final long decrypt(byte[] id, boolean flag, KeyUsage usage, byte[] data, byte[] output, int options)
			throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if (null == id) {
			return 3759276037L;
		}
		
		ArrayList<Byte> input = ByteUtils.toByteList(data);
		ArrayList<Byte> outputList = new ArrayList<>();
		if ((status = channel.decryptData(id, true, usage, input, outputList)) != 0L) {
			return status;
		}
		
		if ((null != output) && (output.length >= outputList.size())) {
			for (int i = 0; i < outputList.size(); i++) {
				output[i] = outputList.get(i);
			}
			return status;
		}
		return 3759276037L;
	}
	
	public final long getPinRange(PinLenRange range, int options) throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if (null == range) {
			return 3759276037L;
		}
		
		return channel.getPinLenRange(range);
	}
	
	/**
	 * No arguments are checked here; role, pin and result are handed to the channel as given.
	 */
	public final long verifyPin(UserRole role, String pin, PinResult result, int options) throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		return channel.verifyPin(role, pin, result);
	}
	
	public final long logout(int options) throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		return channel.logout();
	}
	
	/**
	 * The channel always receives a non-null PinResult; when the caller passes null, a local one
	 * is used and thrown away.
	 */
	public final long changePin(UserRole role, String oldPin, String newPin, PinResult result, int options)
			throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if (null == result) {
			// the caller does not want the result, use a local one
			PinResult localResult = new PinResult();
			status = channel.changePin(role, oldPin, newPin, localResult);
		} else {
			status = channel.changePin(role, oldPin, newPin, result);
		}
		return status;
	}
	
	/**
	 * Follows the same copy-out pattern as readCertificate: a fresh array of the returned size, or
	 * result left untouched on failure.
	 */
	public final long generateRandom(RandomLen length, ByteResult result, int options) throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if ((null == length) || (null == result)) {
			return 3759276037L;
		}
		
		ArrayList<Byte> data = new ArrayList<>();
		status = channel.getRandom(length, data);
		if (0L != status) {
			return status;
		}
		
		result.data = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			result.data[i] = data.get(i);
		}
		return status;
	}
	
	/**
	 * openCard and closeCard use the device gate, not verifyCard, so they run even when the card
	 * reports it is not ready.
	 */
	public final long openCard() throws Exception {
		long status = checkDevice();
		if (0L != status) {
			return status;
		}
		
		return channel.openReader();
	}
	
	public final long closeCard(int options) throws Exception {
		long status = checkDevice();
		if (0L != status) {
			return status;
		}
		
		return channel.closeCard();
	}
	
	public final long getCardNumber(StringResult result, int options) throws Exception {
		long status = checkDevice();
		if (0L != status) {
			return status;
		}
		
		if (null == result) {
			return 3759276037L;
		}
		
		// Cleared first, so every failure path leaves an empty string rather than an earlier
		// number.
		result.data = "";
		ByteResult response = new ByteResult();
		ByteResult statusWord = new ByteResult();
		long transmitStatus = 3759276033L;
		byte[] selectCommand = ByteUtils.fromHex("00A4040008A000000333010101");
		byte[] readCommand;
		// last byte of the application id to try
		byte[] suffixes = {1, 2, 6};
		for (int i = 0; i < suffixes.length; i++) {
			// The same command array is reused and only its last byte is changed, so the three
			// passes select ids ending in 01, 02 and 06.
			selectCommand[selectCommand.length - 1] = suffixes[i];
			if ((transmitStatus = channel.transmitApdu(selectCommand, response, statusWord)) == 0L) {
				readCommand = ByteUtils.fromHex("00B2010C00");
				if ((transmitStatus = channel.transmitApdu(readCommand, response, statusWord)) == 0L) {
					String record = ByteUtils.toHex(response.data, response.data.length);
					String cardNumber = "";
					try {
						// track 2 equivalent data, the number ends at the separator 'D'
						int tagIndex;
						if ((tagIndex = record.indexOf("57")) != -1) {
							// The length comes from the two hex characters after the tag. For
							// example, "57" followed by "13" means 19 bytes, so 38 hex characters
							// are taken. A length over 20 skips the rest of this application,
							// including the fallback read.
							int length = Integer.valueOf(record.substring(tagIndex + 2, tagIndex + 4), 16);
							if (length > 20) {
								continue;
							}
							try {
								String track = record.substring(tagIndex + 4, tagIndex + 4 + 2 * length);
								// For example, a track of "1234567890123456D2512" gives
								// "1234567890123456". With no separator, cardNumber stays empty
								// and the fallback read runs.
								int separator = track.indexOf("D");
								if (separator != -1) {
									cardNumber = track.substring(0, separator);
									if ((null != cardNumber) && !cardNumber.equals("")) {
										result.data = cardNumber;
										return transmitStatus;
									}
								}
							} catch (IndexOutOfBoundsException e) {
								cardNumber = "";
							}
						}
						// Also reached when the slice above runs past the end of the record, since
						// the catch resets cardNumber to empty.
						if ((null == cardNumber) || cardNumber.equals("")) {
							// primary account number, padded with 'F'
							readCommand = ByteUtils.fromHex("00b2011c00");
							if ((transmitStatus = channel.transmitApdu(readCommand, response, statusWord)) == 0L) {
								String panRecord = ByteUtils.toHex(response.data, response.data.length);
								int panIndex = panRecord.indexOf("5A");
								if (panIndex != -1) {
									try {
										int length = Integer.valueOf(panRecord.substring(panIndex + 2, panIndex + 4), 16);
										if (length <= 20) {
											String pan = panRecord.substring(panIndex + 4, panIndex + 4 + 2 * length);
											// With no 'F' in the slice, substring(0, -1) throws,
											// the catch below swallows it, and the loop moves on
											// to the next application.
											String number = pan.substring(0, pan.indexOf("F"));
											if ((null != number) && !number.equals("")) {
												result.data = number;
												return transmitStatus;
											}
										}
									} catch (IndexOutOfBoundsException e) {
										// malformed record, try the next application
									}
								}
							}
						}
					} catch (Exception e) {
						// Any other failure marks this pass with the generic failure code, and the
						// loop still goes on to the next suffix.
						e.printStackTrace();
						transmitStatus = 3759276033L;
					}
				}
			}
		}
		// This is the last exchange's status, so it can be 0 while result.data is still empty when
		// the reads worked but no number was found.
		return transmitStatus;
	}
	
	/**
	 * verifyCard runs again inside readCertificate. info is written only after every check below
	 * passes, so a failed call leaves it unchanged.
	 */
	public final long getCertInfo(byte[] id, KeyUsage usage, CertInfo info) throws Exception {
		long status = verifyCard();
		if (0L != status) {
			return status;
		}
		
		if ((null == id) || (id.length == 0) || (null == info)) {
			return 3759276037L;
		}
		
		// readCertificate also rejects a null usage, which this method does not check itself.
		ByteResult result = new ByteResult();
		status = readCertificate(id, usage, result, 0);
		if (0L != status) {
			return status;
		}
		
		String json = certToJson(result.data);
		if ((null == json) || (json.length() <= 0)) {
			return 3759276033L;
		}
		
		String issuerDN;
		String subjectDN;
		String version;
		String serialNumber;
		String beginDate;
		String endDate;
		String sigAlgOID;
		String sigAlgName;
		String sigAlgParams;
		try {
			JSONObject jsonCert = new JSONObject(json);
			issuerDN = jsonCert.getString("issuerDN");
			subjectDN = jsonCert.getString("subjectDN");
			version = jsonCert.getString("version");
			serialNumber = jsonCert.getString("serialNumber");
			beginDate = jsonCert.getString("beginDate");
			endDate = jsonCert.getString("endDate");
			sigAlgOID = jsonCert.getString("sigAlgOID");
			sigAlgName = jsonCert.getString("sigAlgName");
			sigAlgParams = jsonCert.getString("sigAlgParams");
			if ((null == issuerDN) || (null == subjectDN) || (null == version) || (null == serialNumber)
					|| (null == beginDate) || (null == endDate)) {
				return 3759276033L;
			}
		} catch (JSONException e) {
			Log.w(logTag, e.toString());
			return 3759276033L;
		}
		
		try {
			String[] issuerParts;
			// split never returns null; the real rule is that the issuer needs at least two
			// comma-separated parts.
			if (((issuerParts = issuerDN.split(",")) == null) || (issuerParts.length < 2)) {
				return 3759276033L;
			}
			
			// issuer common name
			String cnPrefix = "CN=";
			String issuerName = "";
			// The last part containing the prefix wins. The leading space that split leaves is
			// skipped because the value is taken from the prefix position, e.g. " CN=Root" gives
			// "Root".
			for (int i = 0; i < issuerParts.length; i++) {
				int index = issuerParts[i].indexOf(cnPrefix);
				if (-1 != index) {
					issuerName = issuerParts[i].substring(index + cnPrefix.length());
				}
			}
			
			// issuer serial number attribute
			String snPrefix = "OID.2.5.4.5=";
			String issuerSN = "";
			for (int i = 0; i < issuerParts.length; i++) {
				int index = issuerParts[i].indexOf(snPrefix);
				if (-1 != index) {
					issuerSN = issuerParts[i].substring(index + snPrefix.length());
				}
			}
			
			// Both the issuer name and the issuer serial attribute must be present, or the call
			// fails.
			if ((null == issuerName) || (issuerName.length() <= 0) || (null == issuerSN) || (issuerSN.length() <= 0)) {
				return 3759276033L;
			}
			
			String subjectName = "";
			String[] subjectParts;
			if (((subjectParts = subjectDN.split(",")) == null) || (subjectParts.length <= 0)) {
				return 3759276033L;
			}
			
			// subject common name, quoted or plain
			for (int i = 0; i < subjectParts.length; i++) {
				String quotedPrefix = "CN=\"";
				String plainPrefix = "CN=";
				int quotedIndex;
				if ((quotedIndex = subjectParts[i].indexOf(quotedPrefix)) != -1) {
					subjectName = subjectParts[i].substring(quotedIndex + quotedPrefix.length(), subjectParts[i].length() - 1);
					break;
				}
				int plainIndex;
				if ((plainIndex = subjectParts[i].indexOf(plainPrefix)) != -1) {
					subjectName = subjectParts[i].substring(plainIndex + plainPrefix.length());
					break;
				}
			}
			if (subjectName.length() <= 0) {
				return 3759276033L;
			}
			
			info.setIssuer(issuerName);
			info.setIssuerSN(issuerSN);
			info.setSubject(subjectName);
			info.setSN(serialNumber);
			info.setVersion(version);
			info.setBeginDate(beginDate);
			info.setEndDate(endDate);
			info.setSigAlgName(sigAlgName);
			info.setSigAlgOID(sigAlgOID);
			info.setSigAlgParams(sigAlgParams);
			return 0L;
		} catch (Exception e) {
			return 3759276037L;
		}
	}
    

    /**
     * Returns null on any exception, including a missing "BC" provider or an unparsable
     * certificate, and getCertInfo treats null as failure.
     */
    private String certToJson(byte[] certEncoded) {
		try {
			/* Generate certificate object */
            ByteArrayInputStream inputCertStream = new ByteArrayInputStream(certEncoded);
            // The certificate is parsed with the named provider and then re-parsed from its
            // encoding as the javax.security.cert type, whose getters are used below.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            
            Certificate c = null;
            c = cf.generateCertificate(inputCertStream);
            X509Certificate x509 = X509Certificate.getInstance(c.getEncoded());
            
            /* Get the basic info of certificate */
        	int versionInt = x509.getVersion();
            String versionStr = null;
            // Version numbers count from zero, so 0, 1 and 2 become v1 to v3; any other value is
            // kept as its decimal string, e.g. 3 becomes "3".
            switch (versionInt) {
        	case 0:
        		versionStr = "v1";
        		break;
        	case 1:
        		versionStr = "v2";
        		break;
        	case 2:
        		versionStr = "v3";
        		break;
        	default:
        		versionStr = null;
        		break;
        	}
            if (null == versionStr) {
            	versionStr = String.valueOf(versionInt);
            }
            
            String issuerDN = x509.getIssuerDN().toString();
        	// Android's DateFormat uses the device's time zone and adds the short weekday name at
        	// the end.
        	String beginDate = DateFormat.format("yyyy-MM-dd HH:mm:ss E", x509.getNotBefore()).toString();
        	String endDate = DateFormat.format("yyyy-MM-dd HH:mm:ss E", x509.getNotAfter()).toString();
        	// The serial number is written as lowercase hex without leading zeros, e.g. 255
        	// becomes "ff".
        	String serialNumber = x509.getSerialNumber().toString(16);
        	String subjectDN = x509.getSubjectDN().toString();
        	
        	String sigAlgName = x509.getSigAlgName();
        	String sigAlgOID = x509.getSigAlgOID() ;
        	
        	byte[] sigAlgParams = x509.getSigAlgParams();
            
            /* Compose the JSON string of certificate */
            JSONObject jsonCert = new JSONObject();
            
            jsonCert.put("version", versionStr);
            jsonCert.put("serialNumber", serialNumber);
            jsonCert.put("beginDate", beginDate);
            jsonCert.put("endDate", endDate);
            jsonCert.put("sigAlgOID", sigAlgOID);
            if (null != sigAlgName) {
            	jsonCert.put("sigAlgName", sigAlgName);
            } else {
            	jsonCert.put("sigAlgName", "");
            }
            jsonCert.put("sigAlgParams", ByteUtils.toHexAll(sigAlgParams));            
            jsonCert.put("subjectDN", subjectDN);
            jsonCert.put("issuerDN", issuerDN);
            
            // The whole JSON string, including both DNs, is written to the debug log.
            Log.d(logTag, "cert info in JSON string: \"" + jsonCert.toString() + "\"");
            return jsonCert.toString();
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
		
		return null;
	}
}
