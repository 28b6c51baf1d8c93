/*
 * Drives an EID smart card through ISO 7816 style command APDUs sent with the inherited
 * cardReader, and returns a long code that is zero on success and is usually also stored in
 * lastError. Each operation checks for a reader, checks its arguments against the limits set in
 * the constructor, builds the command with ApduCommand, and reads the status bytes as a big-endian
 * int in which only 0x9000 counts as success. sendFileCommand and readRecord handle selection and
 * chunked reads, and readAbilityInfo and readPublicKey use them to parse fixed byte layouts.
 * Several commands resend once, with another P2 or a trailing zero byte, when the first status is
 * not 0x9000.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.apdu.ApduCommand;
import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.IntResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.ByteOrder;
import com.cyletra.eid.sdk.defines.filesystem.SignBuffer;
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.alg.FileMeta;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A failed send returns the sendApdu code unchanged. A bad status returns 0xE0100000 ORed with the
 * card's status word, so 0x6A80 becomes 0xE0106A80. Argument errors use fixed codes: 0xE0100001
 * for a failed range check, 0xE0100006 for a wrong input length and 0xE0100007 for an unsupported
 * algorithm.
 */
public final class EidCardCommands extends CardOperation
{

	public EidCardCommands()
	{
		// These values set the PIN length range (4..12) and the READ BINARY chunk size (readChunkSize,
		// 240).
		minRange = 0x00000004;
		maxRange = 0x0000000C;
		maxSize = 0x00007FFF;
		maxCount = 0x0000FFFF;
		// lcWidth is the byte count passed to ByteUtils.intToByteList when Lc is encoded, so
		// verify, sign and executeCommand write Lc in one byte.
		lcWidth = 0x00000001;
		// cardHandle is passed to every ApduCommand built in this class.
		cardHandle = 0x00001000;
		readChunkSize = 0x000000F0;
		byte[] defaultByteOrder = new byte[]{0x01, 0x02, 0x03, 0x04};
	}

	/**
	 * Copies the constructor's PIN limits into the caller's object. It cannot fail and always
	 * returns 0.
	 */
	@Override
	public long getPinLenRange(PinLenRange pinLenRange)
	{
		pinLenRange.min = minRange;
		pinLenRange.max = maxRange;
		lastError = 0x00000000;
		return lastError;
	}

	/**
	 * Sends VERIFY 00 20 00 00 with the PIN packed two characters per byte by ByteUtils.fromHex.
	 * "123456" becomes 12 34 56 with Lc 3, and an odd "12345" is padded to "12345F", which gives
	 * 12 34 5F. pin must be non-null. result, when given, is reset and then filled from the final
	 * status word.
	 */
	@Override
	public long verifyPin(String pin,PinResult result)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		ApduCommand command=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);

		// Preset so that a PIN failing the isWithinRange length check returns 0xE0100001.
		lastError = 0xE0100001L;
		long cosStatus = 0;
		if (!isWithinRange(pin.length()))
			return lastError;

		if (result != null){
			result.isLock = false;
			result.retryNum = 0;
		}

		String pinTemp = new String(pin);
		if(pinTemp.length()%2 == 1) {
			pinTemp += "F";
		}
		byte [] pinBytes = ByteUtils.fromHex(pinTemp);
		// An empty array from ByteUtils.fromHex is reported as 0xE0100005 before anything is sent.
		if (pinBytes.length == 0){
			lastError = 0xE0100005L;
			return lastError;
		}
		byte []P3 = new byte[1];
		P3[0] = (byte)pinBytes.length;
		command.setCommand((byte)0x00, (byte)0x20,(byte)0x00 , (byte)0x00, P3, pinBytes);

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();
		// A nonzero sendApdu result means the send itself failed, and it is returned as is,
		// without the 0xE0100000 prefix.
		cosStatus = cardReader.sendApdu(command.toBytes(),response,statusBytes);
		if (cosStatus != 0){
			lastError = cosStatus;
			return lastError;
		}
		// statusBytes holds SW1 SW2; decoded big-endian, 90 00 becomes 0x9000.
		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		if (cosStatus != 0x9000){
			// Status 0x6A86 triggers one resend of the same PIN with P2 0x81. The status of that
			// resend then goes through the same checks as a first-try failure.
			if ((cosStatus & 0xFFFF) == 0x6A86){
				command.setCommand((byte)0x00, (byte)0x20,(byte)0x00 , (byte)0x81, P3, pinBytes);
				cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
				if (cosStatus != 0){
					lastError = cosStatus;
					return lastError;
				}
				cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
			}
			if ((cosStatus & 0xFFFF) != 0x9000){
				// 0x6983 or 0x6984 mark the PIN as locked. 0x63Cx puts the low nibble in retryNum,
				// so 0x63C2 gives retryNum 2, and 0x63C0 also sets isLock. In every case the call
				// returns 0xE0100000 | status, for example 0xE01063C2.
				if (result != null){
					if (((cosStatus & 0xFFFF) == 0x6983) || ((cosStatus & 0xFFFF) == 0x6984)){
						result.isLock = true;
					}else if ((cosStatus & 0xFFF0) == 0x63C0){
						result.retryNum = (int)(cosStatus & 0x000F);
						if (result.retryNum == 0x0)
							result.isLock = true;
					}
				}
				lastError = 0xE0100000L | cosStatus;
				return lastError;
			}
		}

		lastError = 0x00000000;
		return lastError;
	}

	/**
	 * Sends 80 5E 01 00 with the old PIN, an 0xFF separator and then the new PIN, each packed as
	 * in verifyPin. Old "1234" and new "12345" give 12 34 FF 12 34 5F. The 0x6A86 resend with P2
	 * 0x81 and the PinResult rules match verifyPin.
	 */
	@Override
	public long changePin(String oldPin,String newPin,PinResult result)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		ApduCommand command=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);

		lastError = 0xE0100001L;
		long cosStatus = 0;

		// Both PINs must pass the length check. Otherwise the preset 0xE0100001 is returned, and
		// result is left untouched because it is reset only after this check.
		if ((!isWithinRange(oldPin.length()))||
			(!isWithinRange(newPin.length())))
			return lastError;

		if (result != null){
			result.isLock = false;
			result.retryNum = 0;
		}

		String oldPinTemp = new String(oldPin);
		String newPinTemp = new String(newPin);

		if(oldPinTemp.length()%2 == 1) {
			oldPinTemp += "F";
		}
		if(newPinTemp.length()%2 == 1) {
			newPinTemp += "F";
		}

		byte oldPinBytes[] = ByteUtils.fromHex(oldPinTemp);
		byte newPinBytes[] = ByteUtils.fromHex(newPinTemp);
		if ((oldPinBytes.length == 0)||
			(newPinBytes.length == 0)){
			lastError = 0xE0100005L;
			return lastError;
		}

		byte []P3 = new byte[1];
		// Lc counts the separator byte, so it is old length + 1 + new length; the example above
		// gives 6.
		P3[0] = (byte)(oldPinBytes.length + 1 + newPinBytes.length);
		ArrayList<Byte> PINS = ByteUtils.toByteList(oldPinBytes);
		PINS.add((byte)0xFF);
		PINS.addAll(ByteUtils.toByteList(newPinBytes));

		command.setCommand((byte)0x80, (byte)0x5E,(byte)0x01 , (byte)0x00, P3, PINS);

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();
		cosStatus = cardReader.sendApdu(command.toBytes(),response,statusBytes);
		if (cosStatus != 0){
			lastError = cosStatus;
			return lastError;
		}
		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		if (cosStatus != 0x9000){
			if ((cosStatus & 0xFFFF) == 0x6A86){
				command.setCommand((byte)0x80, (byte)0x5E,(byte)0x01 , (byte)0x81, P3, PINS);
				cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
				if (cosStatus != 0){
					lastError = cosStatus;
					return lastError;
				}
				cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
			}
			if ((cosStatus & 0xFFFF) != 0x9000){
				if (result != null){
					if (((cosStatus & 0xFFFF) == 0x6983) || ((cosStatus & 0xFFFF) == 0x6984)){
						result.isLock = true;
					}else if ((cosStatus & 0xFFF0) == 0x63C0){
						result.retryNum = (int)(cosStatus & 0x000F);
						if (result.retryNum == 0x0)
							result.isLock = true;
					}
				}
				lastError = 0xE0100000L | cosStatus;
				return lastError;
			}
		}

		lastError = 0x00000000;
		return lastError;
	}

	@Override
	public long reset()
	{
		// reset and ensureApplicationSelected both map onto selectApplication, with true and false
		// respectively.
		return selectApplication(true);
	}

	/**
	 * Selects fileId, then reads dataLen bytes from offset and appends them to readRecord without
	 * clearing it. With dataLen 0 the read is handed to readBinary instead. An offset failing
	 * isWithinMaxSize returns 0xE010001E without touching lastError, and a failed select returns
	 * the select's code.
	 */
	@Override
	public long readRecord(int fileId, int offset,int dataLen, ArrayList<Byte> readRecord)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}

		if (!isWithinMaxSize(offset))
			return 0xE010001EL;

		long cosStatus = selectFile(fileId);
		if (cosStatus != 0)
			return cosStatus;

		if (dataLen == 0){
			return readBinary(fileId,offset,readRecord);
		}

		int currentOffset = offset;
		int currentLen = dataLen;

		/* read in chunks of at most readChunkSize bytes */
		while (currentLen > 0){
			// The 16-bit offset goes into P1 as the high byte and P2 as the low byte, so offset
			// 0x0102 gives P1 01 and P2 02.
			byte []P1P2 = new byte[2];
			byte[] E=new byte[1];
			P1P2[0] = (byte)((currentOffset >> 8) & 0xFF);
			P1P2[1] = (byte)currentOffset;

			// Each READ BINARY asks for at most readChunkSize (0xF0 = 240) bytes. With offset 2 and
			// dataLen 500 the reads are 240 at 2, 240 at 242, then 20 at 482.
			if (readChunkSize < currentLen){
				// (byte)240 is -16 as a Java byte, which is why the offset and length updates
				// below mask with 0xFF.
				E[0] = (byte)readChunkSize;
			}else{
				E[0] = (byte)currentLen;
			}
			ApduCommand command = new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
			command.setCommand((byte)0x00, (byte)0xB0, P1P2[0], P1P2[1], E);

			ByteResult response = new ByteResult();
			ByteResult statusBytes = new ByteResult();

			cosStatus = cardReader.sendApdu(command.toBytes(),response,statusBytes);
			if (cosStatus != 0){
				lastError = cosStatus;
				return lastError;
			}
			cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
			// Any status other than 0x9000 stops the loop, and chunks already appended stay in
			// readRecord.
			if (cosStatus != 0x9000){
				lastError = 0xE0100000L | cosStatus;
				return lastError;
			}
			if (response.data != null){
				for(int i = 0;i < response.data.length;i++){
					readRecord.add(response.data[i]);
				}
			}
			// Offset and remaining length move by the requested chunk size, not by
			// response.data.length, also when no data came back.
			currentOffset += E[0] & 0xFF;
			currentLen -= E[0] & 0xFF;
		}
		return 0;
	}

	/**
	 * Sends SELECT 00 A4 p1 00 with no Le. p1 0x04 selects by the given name bytes with Lc set to
	 * their count, and p1 0x00 selects by fileId written as two bytes with Lc 2. Any other p1
	 * returns 0xE0100005 without sending. Errors are stored in lastError, but success returns 0
	 * and leaves lastError as it was.
	 */
	private long sendFileCommand(byte p1, int fileId, ArrayList<Byte> fileName)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		byte P3 = 0;
		ArrayList<Byte> fileOrName = new ArrayList<Byte>();
		ArrayList<Byte> command = new ArrayList<Byte>();
		switch (p1){
			case 0x4:
				P3 = (byte) fileName.size();
				fileOrName.addAll(fileName);
				break;
			case 0x0:
				P3 = 0x2;
				fileOrName = ByteUtils.intToByteList(fileId,P3);
				break;
			default :
				return 0xE0100005L;
		}
		// command holds only the one-byte Lc, which setCommand takes as a list apart from the
		// data.
		command.add(P3);

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();
		ApduCommand apduCommand=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
		apduCommand.setCommand((byte)0x00, (byte)0xA4, p1, (byte)0, command, fileOrName);

		long cosStatus = cardReader.sendApdu(apduCommand.toBytes(), response, statusBytes);
		if (cosStatus != 0){
			lastError = cosStatus;
			return lastError;
		}
		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		if (cosStatus != 0x9000){
			lastError = 0xE0100000L | cosStatus;
			return lastError;
		}
		return 0;
	}

	/**
	 * Selects by the two-byte file id; the empty name list is not read on this path.
	 */
	@Override
	public long selectFile(int fileId)
	{
		return sendFileCommand((byte)0x00, fileId, new ArrayList<Byte>());
	}

	/**
	 * Reads 64 bytes from file 0x4000 and unpacks them by fixed offset. Bytes 0-1, 2-3 and 4-5 are
	 * the symmetric, asymmetric and hash item counts (big-endian), 6-7 are issuerOrg and 8-15
	 * idCarrier. Byte 16 is shDllVer, 17-18 shCosVer, 19-20 shChipVer, 21-22 shJavaVer and 23
	 * shOfflineFlag. Bytes 24-25 are shFileSystemVer, 26 is shUserAsymAlgType and 28-63 are
	 * reserved; byte 27 is skipped.
	 */
	@Override
	public long readAbilityInfo(AbilityInfo info)
	{
		ArrayList<Byte> readRecord = new ArrayList<Byte>();

		long cosStatus = readRecord(0x4000, 0, 0x40, readRecord);
		if (cosStatus != 0){
			return cosStatus;
		}

		// The read must return at least 64 bytes, because a shorter array makes System.arraycopy
		// throw IndexOutOfBoundsException. info's issuerOrg, idCarrier and reserved arrays must
		// already hold at least 2, 8 and 36 bytes.
		byte[] response = ByteUtils.toByteArray(readRecord);

		byte[] shDllVer = new byte[1];
		Arrays.fill(shDllVer, (byte)0);
		System.arraycopy(response, 16, shDllVer, 0, 1);
		// Casting the byte to short sign-extends it, so a stored 0x81 becomes -127.
		info.shDllVer = (short)shDllVer[0];
		byte[] shChipVer = new byte[2];
		Arrays.fill(shChipVer, (byte)0);
		System.arraycopy(response, 19, shChipVer, 0, 2);
		// These two bytes pass through ByteUtils.reversedPairToByteList before the big-endian
		// decode. shFileSystemVer below is decoded as stored.
		info.shChipVer = ByteUtils.beBytesToShort(
			ByteUtils.toByteArray(
				ByteUtils.reversedPairToByteList(shChipVer,2)));
		byte[] shJavaVer = new byte[2];
		Arrays.fill(shJavaVer, (byte)0);
		System.arraycopy(response, 21, shJavaVer, 0, 2);
		info.shJavaVer = ByteUtils.beBytesToShort(
			ByteUtils.toByteArray(
				ByteUtils.reversedPairToByteList(shJavaVer,2)));
		byte[] shOfflineFlag = new byte[1];
		Arrays.fill(shOfflineFlag, (byte)0);
		System.arraycopy(response, 23, shOfflineFlag, 0, 1);
		info.shOfflineFlag = (short)shOfflineFlag[0];
		byte[] shCosVer = new byte[2];
		Arrays.fill(shCosVer, (byte)0);
		System.arraycopy(response, 17, shCosVer, 0, 2);
		info.shCosVer = ByteUtils.beBytesToShort(
			ByteUtils.toByteArray(
				ByteUtils.reversedPairToByteList(shCosVer,2)));
		byte[] symmetricItems = new byte[2];
		Arrays.fill(symmetricItems, (byte)0);
		System.arraycopy(response, 0, symmetricItems, 0, 2);
		info.symmetricItems = ByteUtils.beBytesToInt(symmetricItems);
		byte[] asymmetricItems = new byte[2];
		Arrays.fill(asymmetricItems, (byte)0);
		System.arraycopy(response, 2, asymmetricItems, 0, 2);
		info.asymmetricItems = ByteUtils.beBytesToInt(asymmetricItems);
		byte[] hashItems = new byte[2];
		Arrays.fill(hashItems, (byte)0);
		System.arraycopy(response, 4, hashItems, 0, 2);
		info.hashItems = ByteUtils.beBytesToInt(hashItems);
		byte[] shFileSystemVer = new byte[2];
		Arrays.fill(shFileSystemVer, (byte)0);
		System.arraycopy(response, 24, shFileSystemVer, 0, 2);
		info.shFileSystemVer = ByteUtils.beBytesToShort(shFileSystemVer);
		info.shUserAsymAlgType = response[0x1A];
		System.arraycopy(response, 6, info.issuerOrg, 0, 2);
		System.arraycopy(response, 8, info.idCarrier, 0, 8);
		System.arraycopy(response, 28, info.reserved, 0, 36);
		// Success returns 0 without resetting lastError.
		return 0;
	}

	/**
	 * isEnabled is not read. The call always selects with reselect false, so file 0x4000 is tried
	 * first.
	 */
	@Override
	public long ensureApplicationSelected(boolean isEnabled)
	{
		return selectApplication(false);
	}

	/**
	 * Walks cardChannel.entries, the inherited file table, so cardChannel must be non-null. With
	 * reselect true and an empty table, nothing is sent and 0 is returned. Each select goes
	 * through sendFileCommand, which reports a missing reader.
	 */
	@Override
	public long selectApplication(boolean reselect)
	{
		long cosStatus = 0;
		boolean walkNeeded = true;
		boolean selectFailed = false;
		ArrayList<FileTable.FileEntry> fileEntries = cardChannel.entries;

		// Without reselect, file 0x4000 is tried first. If that succeeds, nothing else is sent.
		if (!reselect){
			if (selectFile(0x4000) == 0)
				walkNeeded = false;
		}
		if((walkNeeded) || (reselect)){
			// Otherwise every file table entry is selected in order: by two-byte id when id is
			// nonzero, else by name from name. The first failure stops the walk.
			for (int i = 0;i < fileEntries.size();i++){
				if (fileEntries.get(i).id != 0){
					cosStatus = sendFileCommand((byte)0x00, fileEntries.get(i).id, new ArrayList<Byte>());
					if (cosStatus != 0){
						selectFailed = true;
						break;
					}
				}else{
					cosStatus = sendFileCommand((byte)0x04, 0, fileEntries.get(i).name);
					if (cosStatus != 0){
						selectFailed = true;
						break;
					}
				}
			}
			// After a failed walk, every entry with a non-empty name is selected again by name, in
			// table order, and the first failure is returned. For example, with entries id 0x3F00,
			// name A and id 0x0001, a failure at 0x0001 leads to one retry that selects name A and
			// returns 0 if it passes.
			if (selectFailed){
				boolean isDF = false;
				for (int i = 0;i < fileEntries.size();i++){
					if (fileEntries.get(i).name != null && fileEntries.get(i).name.size() != 0){
						cosStatus = sendFileCommand((byte)0x04, 0, fileEntries.get(i).name);
						if (cosStatus != 0){
							return cosStatus;
						}else{
							isDF = true;
						}
					}
				}
				// If no entry had a name, the walk's failure code is returned.
				if (!isDF){
					return cosStatus;
				}
			}
		}
		return 0;
	}

	/**
	 * Requests random bytes with GET CHALLENGE and appends whatever the card returns to random
	 * without clearing it. The number of bytes added is the response length, not length.
	 */
	@Override
	public long getChallenge(int length, ArrayList<Byte> random)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		ApduCommand command=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		long cosStatus = 0;

		byte apdu[] = new byte[]{(byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00, (byte)0x08};
		// Only the low byte of length is used, as Le of the fixed command 00 84 00 00, so 0x0108
		// asks for 8 bytes. response.data is assumed non-null.
		apdu[4] = (byte)length;

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();
		command.setCommand(apdu);

		cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
		if (cosStatus != 0){
			lastError = cosStatus;
			return lastError;
		}
		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		if (cosStatus != 0x9000){
			lastError = 0xE0100000L | cosStatus;
			return lastError;
		}

		for(int i = 0;i < response.data.length;i++){
			random.add(response.data[i]);
		}
		lastError = 0x00000000;
		return lastError;
	}

	/**
	 * Builds data C0 02 keyHi keyLo, then C1 with a length and the input, and sends it under the
	 * four-byte header held in P1P2 (CLA INS P1 P2). The input length must match exactly: 128, 160
	 * or 256 bytes for RSA1024, RSA1280 and RSA2048, and 96 for SM2, otherwise 0xE0100006. Other
	 * algorithms give 0xE0100007. Any bytes the card returns are appended to signature.
	 */
	@Override
	public long verify(AsymmetricAlg asymAlg, int keyId,ArrayList<Byte> input,ArrayList<Byte> signature)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		ApduCommand command=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		long cosStatus = 0;

		if (!isWithinMaxCount(keyId))
			return lastError;

		ArrayList<Byte>signatureBytes = new ArrayList<Byte>();
		byte []P1P2 = new byte[4];
		switch (asymAlg){
			case TEID_ALG_RSA1024:
				if (input.size() != 0x80){
					lastError = 0xE0100006L;
					return lastError;
				}
				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x46;
				P1P2[2] = (byte)0xC0;
				P1P2[3] = (byte)0x00;
				signatureBytes.add((byte)0xC0);	signatureBytes.add((byte)0x02);
				// keyId must first pass isWithinMaxCount, and is written high byte first, so
				// 0x0102 becomes 01 02.
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				// Lengths use the BER form 81 xx for one byte and 82 xx xx for two. RSA1024 data
				// is 7 header bytes plus 128, giving Lc 135, and SM2 is 8 plus 96, giving Lc 104.
				signatureBytes.add((byte)0x81);signatureBytes.add((byte)0x80);
				break;
			case TEID_ALG_SM2:
				if (input.size() != 0x60){
					lastError = 0xE0100006L;
					return lastError;
				}
				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x4C;
				P1P2[2] = (byte)0x00;
				P1P2[3] = (byte)0x00;
				signatureBytes.add((byte)0xC0);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x82);signatureBytes.add((byte)0x00);signatureBytes.add((byte)0x60);
				break;
			case TEID_ALG_RSA1280:
				if (input.size() != 0xA0){
					lastError = 0xE0100006L;
					return lastError;
				}
				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x46;
				P1P2[2] = (byte)0xC0;
				P1P2[3] = (byte)0x01;
				signatureBytes.add((byte)0xC0);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x81);signatureBytes.add((byte)0xA0);
				break;
			case TEID_ALG_RSA2048:
				if (input.size() != 0x100){
					lastError = 0xE0100006L;
					return lastError;
				}
				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x46;
				P1P2[2] = (byte)0xC0;
				P1P2[3] = (byte)0x02;
				signatureBytes.add((byte)0xC0);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x82);signatureBytes.add((byte)0x01);signatureBytes.add((byte)0x00);
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}
		signatureBytes.addAll(input);

		// Lc is signatureBytes.size() written in lcWidth bytes; the first send carries no trailing
		// byte.
		command.setCommand(P1P2, ByteUtils.intToByteList(signatureBytes.size(), lcWidth), signatureBytes);

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();

		cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
		if (cosStatus != 0){
			lastError = cosStatus;
			return lastError;
		}
		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		// A non-0x9000 status triggers one resend with a trailing 0 byte. A failure of the first
		// send itself returns at once.
		if (cosStatus != 0x9000){
			command.setCommand(P1P2, ByteUtils.intToByteList(signatureBytes.size(), lcWidth), signatureBytes, (byte)0);
			cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
			if (cosStatus != 0){
				lastError = cosStatus;
				return lastError;
			}
			cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
			if (cosStatus != 0x9000){
				lastError = 0xE0100000L | cosStatus;
				return lastError;
			}
		}

		if (response.data != null){
			for(int i = 0;i < response.data.length;i++){
				signature.add(response.data[i]);
			}
		}
		lastError = 0x00000000;
		return lastError;
	}

	/**
	 * Runs the card's private-key operation with key keyId and appends the card's output to
	 * decrypt, which is not cleared. Headers are 80 48 40 xx for RSA, where xx is 00, 01 or 02 by
	 * key size, and 80 4E 00 00 for SM2; verify uses 80 46 C0 xx and 80 4C 00 00.
	 */
	@Override
	public long sign(AsymmetricAlg asymAlg, int keyId,ArrayList<Byte> input,ArrayList<Byte> decrypt)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		ApduCommand command=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		long cosStatus = 0;

		if (!isWithinMaxCount(keyId))
			return lastError;

		ArrayList<Byte> signatureBytes = new ArrayList<Byte>();
		byte []P1P2 = new byte[4];
		// Same layout as verify, but the key is tagged C2 and SM2 input is 32 bytes.
		switch (asymAlg){
			case TEID_ALG_RSA1024:
				if (input.size() != 128){
					lastError = 0xE0100006L;
					return lastError;
				}

				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x48;
				P1P2[2] = (byte)0x40;
				P1P2[3] = (byte)0x00;
				signatureBytes.add((byte)0xC2);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x81);signatureBytes.add((byte)0x80);
				break;
			case TEID_ALG_SM2:
				if (input.size() != 0x20){
					lastError = 0xE0100006L;
					return lastError;
				}

				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x4E;
				P1P2[2] = (byte)0x00;
				P1P2[3] = (byte)0x00;
				signatureBytes.add((byte)0xC2);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x82);signatureBytes.add((byte)0x00);signatureBytes.add((byte)0x20);
				break;
			case TEID_ALG_RSA1280:
				if (input.size() != 0xA0){
					lastError = 0xE0100006L;
					return lastError;
				}

				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x48;
				P1P2[2] = (byte)0x40;
				P1P2[3] = (byte)0x01;
				signatureBytes.add((byte)0xC2);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x81);signatureBytes.add((byte)0xA0);
				break;
			case TEID_ALG_RSA2048:
				if (input.size() != 0x100){
					lastError = 0xE0100006L;
					return lastError;
				}

				P1P2[0] = (byte)0x80;
				P1P2[1] = (byte)0x48;
				P1P2[2] = (byte)0x40;
				P1P2[3] = (byte)0x02;
				signatureBytes.add((byte)0xC2);	signatureBytes.add((byte)0x02);
				signatureBytes.add((byte)((keyId >> 8) & 0xFF));signatureBytes.add((byte)keyId);
				signatureBytes.add((byte)0xC1);
				signatureBytes.add((byte)0x82);signatureBytes.add((byte)0x01);signatureBytes.add((byte)0x00);
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}
		signatureBytes.addAll(input);

		command.setCommand(P1P2, ByteUtils.intToByteList(signatureBytes.size(), lcWidth), signatureBytes);

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();

		cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
		// Unlike verify, a transport failure also triggers the resend with a trailing 0 byte.
		if (cosStatus != 0){
			command.setCommand(P1P2, ByteUtils.intToByteList(signatureBytes.size(), lcWidth), signatureBytes, (byte)0);
			cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
			if (cosStatus != 0){
				lastError = cosStatus;
				return lastError;
			}
		}
		// Up to three sends can happen. If the first send fails and the resend with trailing 0
		// returns status 0x6A80, the same command is sent once more, and a repeated 0x6A80 returns
		// 0xE0106A80.
		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		if (cosStatus != 0x9000){
			command.setCommand(P1P2, ByteUtils.intToByteList(signatureBytes.size(), lcWidth), signatureBytes, (byte)0);
			cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
			if (cosStatus != 0){
				lastError = cosStatus;
				return lastError;
			}
			cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
			if (cosStatus != 0x9000){
				lastError = 0xE0100000L | cosStatus;
				return lastError;
			}
		}

		for(int i = 0;i < response.data.length;i++){
			decrypt.add(response.data[i]);
		}
		lastError = 0x00000000;
		return lastError;
	}

	/**
	 * Reads a public key from file keyId, starting at offset 2, into asymmetricData. RSA keys take
	 * the modulus bytes plus a 4-byte exponent, so RSA2048 reads 260 bytes, as 240 at offset 2 and
	 * 20 at offset 242. SM2 reads 66 bytes into eccPublicKey.
	 */
	@Override
	public long readPublicKey(AsymmetricAlg asymAlg, int keyId,
		SignContext asymmetricData, int undersignLen,
		AsymmetricAlg asymmetricDig, SignBuffer extendedInfo,
		HashAlg hashAlg, ArrayList<Byte> plainText)
	{
		ArrayList<Byte> response = new ArrayList<Byte>();

		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;

		if (!isWithinMaxCount(keyId))
			return lastError;

		int specSignRespLen = 0;

		switch (asymAlg){
			case TEID_ALG_RSA1024:
				specSignRespLen = 128 + 4;
				break;
			case TEID_ALG_SM2:
				specSignRespLen = 66;
				break;
			case TEID_ALG_RSA1280:
				specSignRespLen = 160 + 4;
				break;
			case TEID_ALG_RSA2048:
				specSignRespLen = 256 + 4;
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}

		long cosStatus = readRecord(keyId, 2/*offset*/, specSignRespLen, response);
		// On failure lastError is returned instead of cosStatus. readRecord's select and send
		// failures have already stored their codes there, while its offset check leaves the preset
		// 0xE0100001.
		if (cosStatus != 0){
			return lastError;
		}

		// asymmetricData's modulus, exponent and eccPublicKey arrays must already be large enough
		// for the key. A read shorter than requested makes response.get throw
		// IndexOutOfBoundsException.
		switch (asymAlg){
			case TEID_ALG_RSA1024:
			case TEID_ALG_RSA1280:
			case TEID_ALG_RSA2048:
				// RSA1024 reads 132 bytes: bytes 0-127 go to modulus and bytes 128-131 to
				// exponent[0..3].
				for (int i = 0;i < specSignRespLen - 4;i++){
					asymmetricData.modulus[i] = response.get(i);
				}
				for (int i = specSignRespLen - 4;i < specSignRespLen;i++){
					asymmetricData.exponent[i + 4 - specSignRespLen] = response.get(i);
				}
				break;
			case TEID_ALG_SM2:
				for (int i = 0;i < specSignRespLen ;i++){
					asymmetricData.eccPublicKey[i] = response.get(i);
				}
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}


		lastError = 0x00000000;
		return lastError;
	}

	/**
	 * Sends 80 4A algId mode for the symmetric algorithm named by fileMeta and, except for
	 * TEID_ALG_0XFF, stores a value taken from the reply in fileHandle. fileHandle is both input
	 * and output: for TEID_ALG_0XFF its low three bits are read into the mode byte, and it is
	 * reset to 0 at the end. fileMeta must be non-null, since switching on a null enum throws
	 * NullPointerException.
	 */
	@Override
	public long executeCommand(ArrayList<Byte> plainText,
		FileMeta fileMeta,int undersignLen, ByteOrder byteOrder,
		IntResult fileHandle,AsymmetricAlg asymmetricAlg)
	{
		if (cardReader == null){
			lastError = 0xE0130019L;
			return lastError;
		}
		ApduCommand command=new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		long cosStatus = 0;

		byte lc = 0;
		ArrayList<Byte> encryptData = new ArrayList<Byte>();
		int algId;
		int algSufficed;
		// algSufficed is the exact plainText length required: 8 for DES, 24 for TDES_192, 16 for
		// the other named algorithms and 0 for TEID_ALG_0XFF.
		switch (fileMeta){
			case TEID_ALG_SM1:
			case TEID_ALG_SM1_16:
				algId = 0x01;
				algSufficed = 16;
				break;
			case TEID_ALG_DES:
				algId = 0x04;
				algSufficed = 8;
				break;
			case TEID_ALG_TDES:
				algId = 0x05;
				algSufficed = 16;
				break;
			case TEID_ALG_TDES_192:
				algId = 0x06;
				algSufficed = 24;
				break;
			case TEID_ALG_AES:
				algId = 0x07;
				algSufficed = 16;
				break;
			case TEID_ALG_SSF33:
				algId = 0x02;
				algSufficed = 16;
				break;
			case TEID_ALG_0XFF:
				algId = 0xFF;
				algSufficed = 0;
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}

		if (byteOrder == null){
			lastError = 0xE0100005L;
			return lastError;
		}

		int orderBits;
		// Big order sets bit 0x10 of the mode byte, and little order leaves it clear.
		switch (byteOrder){
			case TEID_BIG_ORDER:
				orderBits = 0x10;
				break;
			case TEID_LITTLE_ORDER:
				orderBits = 0x00;
				break;
			default:
				lastError = 0xE0100005L;
				return lastError;
		}

		/* P2: byte order bit combined with the mode bits */
		byte modeByte;
		// TDES with big order gives mode 0x11. TEID_ALG_0XFF with little order and
		// fileHandle.result 5 gives 0x05.
		switch (fileMeta){
			case TEID_ALG_0XFF:
				modeByte = (byte)(orderBits | (fileHandle.result & 0x07));
				break;
			default:
				modeByte = (byte)(orderBits | 0x01);
				break;
		}

		if (algSufficed != plainText.size()){
			lastError = 0xE0100006L;
			return lastError;
		}

		// Data is C1, the length and then plainText, so Lc is length + 2; TDES sends C1 10 plus 16
		// bytes with Lc 0x12. TEID_ALG_0XFF sends no data and Lc 0.
		if (fileMeta != FileMeta.TEID_ALG_0XFF){
			encryptData.add((byte)0xC1);
			encryptData.add((byte)(algSufficed));
			lc = (byte)(algSufficed + 0x02);
			encryptData.addAll(plainText);
		}

		// Only non-0XFF commands get the trailing 0 byte on the first send.
		if (fileMeta == FileMeta.TEID_ALG_0XFF){
			command.setCommand((byte)0x80, (byte)0x4A, (byte)algId, modeByte, ByteUtils.intToByteList(lc, lcWidth), encryptData);
		}else
			command.setCommand((byte)0x80, (byte)0x4A, (byte)algId, modeByte, ByteUtils.intToByteList(lc, lcWidth), encryptData, (byte)0);

		ByteResult response = new ByteResult();
		ByteResult statusBytes = new ByteResult();

		cosStatus = cardReader.sendApdu(command.toBytes(),response,statusBytes);
		if (cosStatus != 0){
			lastError = cosStatus;
			return lastError;
		}

		cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
		// On a non-0x9000 status, TEID_ALG_0XFF first resends a fresh command with a single zero
		// byte. If the status is still not 0x9000, or at once for the other algorithms, the
		// command is sent again without a trailing byte, and that status decides the result.
		if (cosStatus != 0x9000){
			if (fileMeta.equals(FileMeta.TEID_ALG_0XFF)){
				command = new ApduCommand(cardHandle,ApduCommand.CardType.EID_SMARTCARD);
				command.setCommand((byte)0x80, (byte)0x4A, (byte)algId, modeByte, new byte[1]);/*resend lc = 00*/
				cosStatus = cardReader.sendApdu(command.toBytes(), response, statusBytes);
				if(cosStatus != 0){
					lastError = cosStatus;
					return lastError;
				}
				cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
			}
			if (cosStatus != 0x9000){
				command.setCommand((byte)0x80, (byte)0x4A, (byte)algId, modeByte, ByteUtils.intToByteList(lc, lcWidth), encryptData);
				cosStatus =  cardReader.sendApdu(command.toBytes(), response, statusBytes);
				if (cosStatus != 0){
					lastError = cosStatus;
					return lastError;
				}
				cosStatus = ByteUtils.beBytesToInt(statusBytes.data);
				if (cosStatus != 0x9000){
					lastError = 0xE0100000L | cosStatus;
					return lastError;
				}
			}
		}


		// For non-0XFF algorithms the stored value is the reply decoded by ByteUtils.leBytesToInt
		// plus one, so a decoded 3 stores 4, and a reply without data stores 1. An
		// IllegalArgumentException from the decode returns 0xE010001F.
		fileHandle.result = 0x00000000;
		if (fileMeta != FileMeta.TEID_ALG_0XFF){
			if (response.data != null){
				try{
					fileHandle.result = ByteUtils.leBytesToInt(response.data);
				}catch (IllegalArgumentException iae){
					lastError = 0xE010001FL;
					return lastError;
				}
			}
			fileHandle.result += 1;
		}

		lastError = 0x00000000;
		return lastError;
	}

}
