/*
 * Drives one eID smart card through APDU commands. Card operations build an ApduCommand for
 * cardHandle, send it with cardReader.sendApdu and read the two-byte status word. Only 0x9000
 * counts as success; any other status becomes 0xE0100000 | status. Results go back through
 * caller-supplied holders and lists, and most paths also store the returned code in the inherited
 * lastError field. readRecord selects a file and then reads it in READ BINARY chunks, and
 * readAbilityInfo and readPublicKey both build on readRecord. Algorithm and byte-order enums
 * become switch cases through three lazily built ordinal tables shared by all instances.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.apdu.ApduCommand;
import com.cyletra.eid.sdk.apdu.ApduCommand.CardType;
import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.card.FileTable.FileEntry;
import com.cyletra.eid.sdk.defines.base.ByteResult;
import com.cyletra.eid.sdk.defines.base.IntResult;
import com.cyletra.eid.sdk.defines.common.AbilityInfo;
import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;
import com.cyletra.eid.sdk.defines.common.alg.HashAlg;
import com.cyletra.eid.sdk.defines.common.pin.PinLenRange;
import com.cyletra.eid.sdk.defines.common.pin.PinResult;
import com.cyletra.eid.sdk.defines.filesystem.ByteOrder;
import com.cyletra.eid.sdk.defines.filesystem.SignContext;
import com.cyletra.eid.sdk.defines.filesystem.SignBuffer;
import com.cyletra.eid.sdk.defines.filesystem.alg.FileMeta;

import java.util.ArrayList;
import java.util.Arrays;

public final class EidCard extends CardOperation {
	/**
	 * Filled lazily by buildAlgIndexMap and indexed by AsymmetricAlg ordinal. It holds the case
	 * number 1..5 that verify, sign and readPublicKey switch on, and 0 marks an unmapped constant.
	 */
	private static int[] asymAlgMap;
	/**
	 * Filled lazily by getCardAlgIndex and indexed by FileMeta ordinal. It gives the case numbers
	 * executeCommand uses to choose P1 and the data length.
	 */
	private static int[] cardAlgMap;
	/**
	 * Filled lazily by getByteOrderIndex and indexed by ByteOrder ordinal. It drives the order bit
	 * of P2 in executeCommand.
	 */
	private static int[] byteOrderMap;
	
	public EidCard() {
		// PIN length limits that getPinLenRange reports.
		this.minRange = 4;
		this.maxRange = 12;
		// Bounds for the offset check in readRecord and the key id checks in verify, sign and
		// readPublicKey.
		this.maxSize = 32767; // 0x7fff
		this.maxCount = 65535; // 0xffff
		// With lcWidth 1, intToByteList writes the Lc of verify, sign and executeCommand as a
		// single byte.
		this.lcWidth = 1;
		// Passed to every ApduCommand this class builds.
		this.cardHandle = 0x1000;
		// Largest Le requested per READ BINARY in readRecord.
		this.readChunkSize = 240;
		
		byte[] busHead = new byte[] { 0x01, 0x02, 0x03, 0x04 };
	}
	
	/**
	 * Sends the card's change-PIN command, carrying the old and new PIN as packed hex digits
	 * separated by 0xFF. Both strings must be non-null. A length failing isWithinRange returns the
	 * preset 0xE0100001 before anything is sent.
	 */
	@Override
	public final long changePin(String srcPin, String destPin, PinResult result) {
		if (cardReader == null) {
			lastError = 0xE0130019L;
			return lastError;
		}
		
		ApduCommand cmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		if (!isWithinRange(srcPin.length()))
			return lastError;
		if (!isWithinRange(destPin.length()))
			return lastError;
		// result is cleared first, so on every later return it reflects only this call.
		if (null != result) {
			result.isLock = false;
			result.retryNum = 0;
		}
		String srcPinNew = new String(srcPin);
		String destPinNew = new String(destPin);
		// An odd-length PIN gets an F nibble so fromHex sees whole bytes: "12345" becomes
		// "12345F", sent as 0x12 0x34 0x5F.
		if (srcPinNew.length() % 2 == 1)
			srcPinNew += "F";
		if (destPinNew.length() % 2 == 1)
			destPinNew += "F";
		byte[] srcPinHex = ByteUtils.fromHex(srcPinNew);
		byte[] destPinHex = ByteUtils.fromHex(destPinNew);
		// An empty decode leaves nothing to send and is rejected with 0xE0100005.
		if ((srcPinHex.length == 0) || (destPinHex.length == 0)) {
			lastError = 0xE0100005L;
			return lastError;
		}
		// Lc counts the old PIN, the separator and the new PIN. A 6-digit old PIN and an 8-digit
		// new PIN give 3 + 1 + 4 = 8.
		byte[] pinSizeBuff = new byte[] {
				(byte)(srcPinHex.length + 1 + destPinHex.length)
				};
		
		ArrayList<Byte> pinCmd = ByteUtils.toByteList(srcPinHex);
		pinCmd.add((byte)0xFF);
		pinCmd.addAll(ByteUtils.toByteList(destPinHex));
		
		// CLA 0x80, INS 0x5E, P1 0x01, P2 0x00.
		cmd.setCommand(
				(byte)0x80, 
				(byte)0x5E, 
				(byte)0x01, 
				(byte)0x00, 
				pinSizeBuff, 
				pinCmd);
		
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		lastError = cardReader.sendApdu(cmd.toBytes(), responseData, responseStatus);
		if (lastError != 0) {
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		// A failing status feeds result: 0x6983 marks the PIN locked, 0x63Cx stores the retry
		// count x, and a count of 0 also marks it locked. For example, 0x63C2 gives retryNum 2 and
		// returns 0xE01063C2.
		if (status != 0x9000) {
			if (null != result) {
				if ((status & 0xFFFF) == 0x6983) {
					result.isLock = true;
				} else if (
						(status & 0xFFF0) == 0x63C0) {
					result.retryNum = status & 0x0F;
					if (result.retryNum == 0) {
						result.isLock = true;
					}
				}
			}
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		lastError = 0;
		return lastError;
	}
	
	/**
	 * Copies minRange and maxRange into range, which must be non-null, and returns 0.
	 */
	@Override
	public final long getPinLenRange(PinLenRange range) {
		range.min = minRange;
		range.max = maxRange;
		lastError = 0;
		return lastError;
	}
	
	/**
	 * Selects file startFileId, then appends bytesToRead bytes read from offset to fileData
	 * without clearing it. With bytesToRead 0 the whole read is handed to readBinary after the
	 * select. An offset failing isWithinMaxSize returns 0xE010001E without touching lastError. The
	 * success path returns 0 and leaves lastError as it was.
	 */
	@Override
	public final long readRecord(
			int startFileId, 
			int offset, 
			int bytesToRead, 
			ArrayList<Byte> fileData) {
		if (cardReader == null) {
			lastError = 0xE0130019L;
			return lastError;
		}
		
		if (!isWithinMaxSize(offset)) {
			return 0xE010001EL;
		}
		
		// The select must come first, because the READ BINARY below addresses the current file by
		// offset alone.
		long ret = selectFile(startFileId);
		if (0 != ret) {
			return ret;
		}
		
		if (0 == bytesToRead) {
			return readBinary(startFileId, offset, fileData);
		}
		
		int offset2 = offset;
		int bytesLeft = bytesToRead;
		// Reads in chunks of at most readChunkSize (240) bytes, with the offset split into P1 (high
		// byte) and P2 (low byte). For example, 500 bytes from offset 2 are sent as 240 at 0x0002,
		// 240 at 0x00F2, then 20 at 0x01E2.
		while (bytesLeft > 0) {
			byte idxHigh = (byte)((offset2 >> 8) & 0xFF);
			byte idxLow = (byte)(offset2 & 0xFF);
			byte bytesThisTurn;
			if (readChunkSize < bytesLeft)
				bytesThisTurn = (byte)readChunkSize;
			else {
				bytesThisTurn = (byte)(bytesLeft);
			}
			byte[] recordCmd = new byte[] {
					bytesThisTurn
					};
			ApduCommand cmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
			
			// READ BINARY: CLA 0x00, INS 0xB0, the offset in P1/P2, and the chunk length as the
			// one-byte last field.
			cmd.setCommand(
					(byte)0x00, 
					(byte)0xB0, 
					idxHigh, 
					idxLow,
					recordCmd);
			
			ByteResult responseData = new ByteResult();
			ByteResult responseStatus = new ByteResult();
			
			long error = cardReader.sendApdu(
					cmd.toBytes(), 
					responseData, 
					responseStatus);
			if (error != 0) {
				lastError = error;
				return lastError;
			}
			
			int status = ByteUtils.beBytesToInt(responseStatus.data);
			if (status != 0x9000) {
				lastError = 0xE0100000L | status;
				return lastError;
			}
			
			// No data counts as an empty chunk, so the offset still moves on.
			if (responseData.data == null) {
				responseData.data = new byte[0];
			}
			
			for (int i = 0; i < responseData.data.length; i++) {
				fileData.add(responseData.data[i]);
			}
			
			// The offset moves by the requested chunk, not by the returned length, so a short
			// answer leaves fileData with fewer than bytesToRead bytes. The & 0xFF undoes the sign
			// of the byte cast, since 240 stored in a byte is negative.
			offset2 += (bytesThisTurn & 0xFF);
			bytesLeft -= (bytesThisTurn & 0xFF);
		}
		
		return 0;
	}
	
	@Override
	public final long reset() {
		// reset always takes the full re-select path of selectApplication(true).
		return selectApplication(true);
	}

	/**
	 * Sends SELECT with CLA 0x00, INS 0xA4, P1 = selectPattern and P2 0x00. Pattern 0x00 sends
	 * fileId as two bytes with Lc 2 and ignores AID. Pattern 0x04 sends the AID bytes with Lc =
	 * AID size, so AID must be non-null there. Any other pattern returns 0xE0100005 without
	 * setting lastError. On 0x9000 it returns 0 and leaves lastError unchanged.
	 */
	private long selectFile(byte selectPattern, int fileId, ArrayList<Byte> AID) {
		ArrayList<Byte> fileIdAllocBuf = new ArrayList<Byte>();
		byte selector;
		ArrayList<Byte> cmdData;

		if (cardReader == null) {
			lastError = 0xE0130019L;
			return 0xE0130019L;
		}
        
		switch(selectPattern) {
		case 0x00:
			cmdData = ByteUtils.intToByteList(fileId, 2);
			selector = 2;
			break;
		case 0x04:
			cmdData = new ArrayList<Byte>(AID);
			selector = (byte)AID.size();
			break;
		default:
			return 0xE0100005L;
		}
		
		fileIdAllocBuf.add(selector);
		ApduCommand selectFileCmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		selectFileCmd.setCommand(
				(byte)0x00, 
				(byte)0xA4, 
				selectPattern, 
				(byte)0x00, 
				fileIdAllocBuf, 
				cmdData);
		
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		
		long error = cardReader.sendApdu(
				selectFileCmd.toBytes(), 
				responseData, 
				responseStatus);
		if (error != 0) {
			lastError = error;
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		return 0;
	}

	@Override
	public final long selectFile(int fileId) {
		// The empty list only fills the AID parameter; pattern 0 never reads it.
		ArrayList<Byte> dummy = new ArrayList<Byte>();
		return selectFile((byte)0, fileId, dummy);
	}
	
	/**
	 * Reads the first 0x40 bytes of file 0x4000 and unpacks fixed offsets into outAbilityInfo.
	 * Item counts sit at 0x00, 0x02 and 0x04, issuerOrg at 0x06..0x07, idCarrier at 0x08..0x0F,
	 * versions and flags at 0x10..0x1A, and reserved at 0x1C..0x3F. All 64 bytes are assumed
	 * present, since a shorter buffer makes the later copies throw. The issuerOrg, idCarrier and
	 * reserved arrays must already hold at least 2, 8 and 36 bytes.
	 */
	@Override
	public final long readAbilityInfo(AbilityInfo outAbilityInfo) {
		ArrayList<Byte> chipInfo = new ArrayList<Byte>();
		long ret = readRecord(0x4000, 0x00, 0x40, chipInfo);
		if (0 != ret) {
			return ret;
		}
		
		byte[] chipInfoBuff = ByteUtils.toByteArray(chipInfo);
		byte[] tmpByte, tmpBuff;
		tmpByte = new byte[1];
		Arrays.fill(tmpByte, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x10, tmpByte, 0x00, 1);
		outAbilityInfo.shDllVer = tmpByte[0];
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x13, tmpBuff, 0x00, 0x02);
		// This pair, like the ones at 0x15 and 0x11, passes through reversedPairToByteList before
		// the big-endian decode, while shFileSystemVer at 0x18 is decoded as stored.
		outAbilityInfo.shChipVer = ByteUtils.beBytesToShort(
				ByteUtils.toByteArray(
						ByteUtils.reversedPairToByteList(tmpBuff, 0x02)
						)
				);
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x15, tmpBuff, 0x00, 0x02);
		outAbilityInfo.shJavaVer = ByteUtils.beBytesToShort(
				ByteUtils.toByteArray(
						ByteUtils.reversedPairToByteList(tmpBuff, 0x02)
						)
				);
		tmpByte = new byte[1];
		Arrays.fill(tmpByte, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x17, tmpByte, 0x00, 1);
		outAbilityInfo.shOfflineFlag = tmpByte[0];
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x11, tmpBuff, 0x00, 0x02);
		outAbilityInfo.shCosVer = ByteUtils.beBytesToShort(
				ByteUtils.toByteArray(
						ByteUtils.reversedPairToByteList(tmpBuff, 0x02)
						)
				);
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x00, tmpBuff, 0x00, 0x02);
		// The item counts at 0x00, 0x02 and 0x04 are decoded directly from their two bytes, with
		// no pair reversal.
		outAbilityInfo.symmetricItems = ByteUtils.beBytesToInt(tmpBuff);
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x02, tmpBuff, 0x00, 0x02);
		outAbilityInfo.asymmetricItems = ByteUtils.beBytesToInt(tmpBuff);
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x04, tmpBuff, 0x00, 0x02);
		outAbilityInfo.hashItems = ByteUtils.beBytesToInt(tmpBuff);
		tmpBuff = new byte[2];
		Arrays.fill(tmpBuff, (byte)0x00);
		System.arraycopy(chipInfoBuff, 0x18, tmpBuff, 0x00, 0x02);
		outAbilityInfo.shFileSystemVer = ByteUtils.beBytesToShort(tmpBuff);
		// Byte 0x1B lies between this field and reserved and is not read.
		outAbilityInfo.shUserAsymAlgType = chipInfoBuff[0x1A];
		
		System.arraycopy(
				chipInfoBuff, 
				0x06, 
				outAbilityInfo.issuerOrg, 
				0x00, 
				0x02);
		System.arraycopy(
				chipInfoBuff, 
				0x08, 
				outAbilityInfo.idCarrier, 
				0x00, 
				0x08);
		System.arraycopy(
				chipInfoBuff, 
				0x1C, 
				outAbilityInfo.reserved, 
				0x00, 
				0x24);
		
		return 0;
	}

	/**
	 * Walks the channel's file table to bring the card back into the application. It returns 0 on
	 * success or the code of a failing select. With an empty table the walk succeeds and returns
	 * 0.
	 */
	@Override
	public final long selectApplication(boolean reselect) {
		long ret = 0;
		ArrayList<FileEntry> entries = this.cardChannel.entries;
		boolean success = false;
		
		// With reselect false, a successful select of file 0x4000 skips the walk below and returns 0.
		if (!reselect) {
			long ret2 = selectFile(0x4000);
			if (0 == ret2) {
				success = true;
			}
		}
		if (!success || reselect) {
			success = true;
			int i;
			// Selects every file table entry in order. Entries with id 0 are selected by the AID
			// in name, all others by their 2-byte file id. The first failure stops the walk.
			for (i = 0; i < entries.size(); i++) {
				if (entries.get(i).id == 0) {
					ret = selectFile(
							(byte)4, 
							0, 
							entries.get(i).name);
					if (0 != ret) {
						success = false;
						break;
					}
					continue;
				}
				
				ret = selectFile(
						(byte)0, 
						entries.get(i).id, 
						new ArrayList<Byte>());
				if (0 != ret) {
					success = false;
					break;
				}
			}
			// ret is 0 here: either the last select succeeded or none ran.
			if (success) {
				return ret;
			}
			
			// fall back to selecting every entry that has an AID
			boolean bHasKey = false;
			for (i = 0; i < entries.size(); i++) {
				if ((entries.get(i).name != null) && 
						(entries.get(i).name.size() != 0)) {
					bHasKey = true;
					ret = selectFile(
							(byte)4, 
							0, 
							entries.get(i).name);
					if (0 != ret) {
						return ret;
					}
					continue;
				}
			}
			// If no entry carries an AID, the failure code of the first walk is returned;
			// otherwise every AID select has passed and the result is 0.
			if (!bHasKey) {
				return ret;
			}
			ret = 0;
		}
		
		return ret;
	}

	/**
	 * Sends GET CHALLENGE (0x00 0x84 0x00 0x00 Le) and appends the returned bytes to random
	 * without clearing it. The number of bytes added is however many the card returned.
	 */
	@Override
	public final long getChallenge(int length, ArrayList<Byte> random) {
		if (cardReader == null) {
			lastError = 0xE0130019L;
			return 0xE0130019L;
		}
		
		ApduCommand challengeCmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		byte[] challengeArray = new byte[] {
				(byte)0x00, 
				(byte)0x84, 
				(byte)0x00, 
				(byte)0x00, 
				(byte)0x08, 
				};
		// The fifth byte starts as 0x08 and is replaced by the low byte of length, so only values
		// 0..255 are sent intact; 0x4000 is sent as 0x00.
		challengeArray[4] = (byte)length;
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		challengeCmd.setCommand(challengeArray);
		
		long error = cardReader.sendApdu(
				challengeCmd.toBytes(), 
				responseData, 
				responseStatus);
		if (error != 0) {
			lastError = error;
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		for (int i = 0; i < responseData.data.length; i++) {
			random.add(responseData.data[i]);
		}
		
		lastError = 0;
		return lastError;
	}

	/**
	 * Sends the card's verify command for key keyId with CLA 0x80. The body is a 0xC0 TLV holding
	 * the two-byte key id, then a 0xC1 TLV holding the input, and INS/P1/P2 depend on the
	 * algorithm. The input length must match the algorithm exactly (128, 160, 256 or 96 bytes) or
	 * 0xE0100006 is returned. AUTO or an unmapped algorithm returns 0xE0100007. Response bytes, if
	 * any, are appended to sigCode.
	 */
	@Override
	public final long verify(
			AsymmetricAlg algorithm, 
			int keyId, 
			ArrayList<Byte> in, 
			ArrayList<Byte> sigCode) {
		int[] indexMap = null;

		if (cardReader == null) {
			lastError = 0xE0130019L;
			return 0xE0130019L;
		}
		
		ApduCommand verifyImprintCmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		if (!isWithinMaxCount(keyId))
			return lastError;
		ArrayList<Byte> algorithmCode = new ArrayList<Byte>();
		byte[] buildSigCmdArray = new byte[4];
		indexMap = buildAlgIndexMap();
		// indexMap turns the enum into 1..5. AUTO (1) and unmapped constants (0) both land on the
		// rejecting branch.
		switch (indexMap[algorithm.ordinal()]) {
		case 1:
		default:
			lastError = 0xE0100007L;
			return lastError;
		case 2:
			if (in.size() != 128) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = -128; // 0x80
			buildSigCmdArray[1] = (byte)70; // 0x46
			buildSigCmdArray[2] = -64; // 0xC0
			// P2 is 0, 1 and 2 for RSA1024, RSA1280 and RSA2048, all under INS 0x46 with P1 0xC0.
			// SM2 uses INS 0x4C with P1 and P2 both 0.
			buildSigCmdArray[3] = 0;
			algorithmCode.add((byte)-64); // 0xC0
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			// The 0xC1 length uses BER long form: 0x81 0x80 is 128 here, 0x81 0xA0 is 160, 0x82
			// 0x01 0x00 is 256 and 0x82 0x00 0x60 is 96, each matching the size check above.
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-127); // 0x81
			algorithmCode.add((byte)-128); // 0x80
			break;
		case 3:
			if (in.size() != 160) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = -128; // 0x80
			buildSigCmdArray[1] = (byte)70; // 0x46
			buildSigCmdArray[2] = -64; // 0xC0
			buildSigCmdArray[3] = 0x01;
			algorithmCode.add((byte)-64); // 0xC0
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-127); // 0x81
			algorithmCode.add((byte)-96); // 0xA0
			break;
		case 4:
			if (in.size() != 256) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = -128; // 0x80
			buildSigCmdArray[1] = (byte)70; // 0x46
			buildSigCmdArray[2] = -64; // 0xC0
			buildSigCmdArray[3] = 0x02;
			algorithmCode.add((byte)-64); // 0xC0
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-126); // 0x82
			algorithmCode.add((byte)0x01);
			algorithmCode.add((byte)0x00);
			break;
		case 5:
			if (in.size() != 96) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = -128; // 0x80
			buildSigCmdArray[1] = 76;
			buildSigCmdArray[2] = 0;
			buildSigCmdArray[3] = 0;
			algorithmCode.add((byte)-64); // 0xC0
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-126); // 0x82
			algorithmCode.add((byte)0x00);
			algorithmCode.add((byte)96);
			break;
		}
		
		// Lc covers the TLV header plus the input and is written in lcWidth bytes (1, set by
		// the constructor). For RSA1024 that is 7 + 128 = 135.
		algorithmCode.addAll(in);
		verifyImprintCmd.setCommand(
				buildSigCmdArray, 
				ByteUtils.intToByteList(algorithmCode.size(), lcWidth), 
				algorithmCode);
		
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		long error = cardReader.sendApdu(
				verifyImprintCmd.toBytes(), 
				responseData, 
				responseStatus);
		if (error != 0) {
			lastError = error;
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}

		if (responseData.data != null) {
			for (int i = 0; i < responseData.data.length; i++) {
				sigCode.add(responseData.data[i]);
			}
		}
		
		lastError = 0;
		return lastError;
	}
	
	/**
	 * Reads the public key stored in file keyId from offset 2 and splits it into signingData. RSA
	 * keys go into modulus and exponent; SM2 goes into eccPublicKey. The algorithm rules match
	 * verify: AUTO or an unmapped constant returns 0xE0100007.
	 */
	@Override
	public final long readPublicKey(
			AsymmetricAlg algorithm, 
			int keyId, 
			SignContext signingData, 
			int signatureLen, 
			AsymmetricAlg algorithmFlag, 
			SignBuffer signFormat, 
			HashAlg hashFlag, 
			ArrayList<Byte> sigImprint) {
		int signatureOffsetInPk = 2;
		ArrayList<Byte> newSignatureBuffer = new ArrayList<Byte>();
		
		if (cardReader == null) {
			lastError = 0xE0130019L;
			return 0xE0130019L;
		}
		
		new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		if (!isWithinMaxCount(keyId)) {
			return lastError;
		}
		
		int pkTotalLen;
		int[] indexMap = buildAlgIndexMap();
		switch (indexMap[algorithm.ordinal()]) {
		case 1:
		default:
			lastError = 0xE0100007L;
			return lastError;
		case 2:
			// 132 is a 128-byte modulus plus the 4-byte exponent. 164 and 260 keep the same 4-byte
			// tail after 160- and 256-byte moduli.
			pkTotalLen = 132;
			break;
		case 3:
			pkTotalLen = 164;
			break;
		case 4:
			pkTotalLen = 260;
			break;
		case 5:
			// SM2 copies all 66 bytes unsplit into eccPublicKey.
			pkTotalLen = 66;
			break;
		}
		
		// readRecord does its own select, so a 260-byte RSA2048 key arrives as chunks of 240 and
		// 20 bytes.
		long ret = readRecord(
				keyId, 
				signatureOffsetInPk, 
				pkTotalLen, 
				newSignatureBuffer);
		if (ret != 0) {
			return lastError;
		}
		
		indexMap = buildAlgIndexMap();
		switch (indexMap[algorithm.ordinal()]) {
		case 5:
			// eccPublicKey must hold at least 66 bytes.
			for (int i = 0; i < pkTotalLen; i++) {
				signingData.eccPublicKey[i] = newSignatureBuffer.get(i);
			}
			break;
		case 2:
		case 3:
		case 4:
			// the last 4 bytes hold the exponent
			for (int i = 0; i < pkTotalLen - 4; i++) {
				signingData.modulus[i] = newSignatureBuffer.get(i);
			}
			for (int i = pkTotalLen - 4; i < pkTotalLen; i++) {
				// For RSA1024, buffer bytes 128..131 land in exponent[0..3]. modulus and exponent
				// must be large enough for the chosen size.
				signingData.exponent[i + 4 - pkTotalLen] = newSignatureBuffer.get(i);
			}
			break;
		default:
			lastError = 0xE0100007L;
			return lastError;
		}
		
		lastError = 0;
		return lastError;
	}
	
	/**
	 * Signs imprint with key keyId. The imprint is size-checked per algorithm and follows the key
	 * id and length TLVs, and the card's answer is appended to ret. Sizes other than 128, 160, 256
	 * or 32 return 0xE0100006; AUTO or an unmapped algorithm returns 0xE0100007.
	 */
	@Override
	public final long sign(
			AsymmetricAlg algorithm, 
			int keyId, 
			ArrayList<Byte> imprint, 
			ArrayList<Byte> ret) {
		int[] indexMap = null;
		
		if (cardReader == null) {
			lastError = 0xE0130019L;
			return 0xE0130019L;
		}
		
		ApduCommand verifyImpritCmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		if (!isWithinMaxCount(keyId))
			return lastError;
		ArrayList<Byte> algorithmCode = new ArrayList<Byte>();
		byte[] buildSigCmdArray = new byte[4];
		indexMap = buildAlgIndexMap();
		// Same layout as verify, with three differences: the key id tag is 0xC2, INS is 0x48 with P1
		// 0x40, and the SM2 imprint must be 32 bytes.
		switch (indexMap[algorithm.ordinal()]) {
		case 1:
		default:
			lastError = 0xE0100007L;
			return lastError;
		case 2:
			if (imprint.size() != 128) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = (byte)-128;
			buildSigCmdArray[1] = (byte)72; // 0x48
			buildSigCmdArray[2] = (byte)64; // 0x40
			buildSigCmdArray[3] = 0;
			algorithmCode.add((byte)-62); // 0xC2
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-127); // 0x81
			algorithmCode.add((byte)-128); // 0x80
			break;
		case 3:
			if (imprint.size() != 160) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = (byte)-128;
			buildSigCmdArray[1] = (byte)72; // 0x48
			buildSigCmdArray[2] = (byte)64; // 0x40
			buildSigCmdArray[3] = 0x01;
			algorithmCode.add((byte)-62); // 0xC2
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-127); // 0x81
			algorithmCode.add((byte)-96); // 0xA0
			break;
		case 4:
			if (imprint.size() != 256) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = (byte)-128;
			buildSigCmdArray[1] = (byte)72; // 0x48
			buildSigCmdArray[2] = (byte)64; // 0x40
			buildSigCmdArray[3] = 0x02;
			algorithmCode.add((byte)-62); // 0xC2
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-126); // 0x82
			algorithmCode.add((byte)0x01);
			algorithmCode.add((byte)0x00);
			break;
		case 5:
			if (imprint.size() != 32) {
				lastError = 0xE0100006L;
				return lastError;
			}
			buildSigCmdArray[0] = (byte)-128;
			buildSigCmdArray[1] = (byte)78; // 0x4E
			buildSigCmdArray[2] = 0;
			buildSigCmdArray[3] = 0;
			algorithmCode.add((byte)-62); // 0xC2
			algorithmCode.add((byte)0x02);
			algorithmCode.add((byte)((keyId >> 8) & 0xFF));
			algorithmCode.add((byte)(keyId & 0xFF));
			algorithmCode.add((byte)-63); // 0xC1
			algorithmCode.add((byte)-126); // 0x82
			algorithmCode.add((byte)0x00);
			algorithmCode.add((byte)32);
			break;
		}
		
		// For SM2, Lc is 8 + 32 = 40; for RSA1280 it is 7 + 160 = 167.
		algorithmCode.addAll(imprint);
		verifyImpritCmd.setCommand(
				buildSigCmdArray, 
				ByteUtils.intToByteList(algorithmCode.size(), lcWidth), 
				algorithmCode);
		
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		long error = cardReader.sendApdu(
				verifyImpritCmd.toBytes(), 
				responseData, 
				responseStatus);
		if (error != 0) {
			lastError = error;
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}

		if (responseData.data != null) {
			for (int i = 0; i < responseData.data.length; i++) {
				ret.add(responseData.data[i]);
			}
		}
		
		lastError = 0;
		return lastError;
	}

	/**
	 * Sends one symmetric command with CLA 0x80 and INS 0x4A for the FileMeta algorithm. P1
	 * carries a card algorithm id, and P2 combines a byte-order bit with a low field. The body is
	 * commandData wrapped in a 0xC1 TLV. On success intResult.result receives the little-endian
	 * response value plus one, so intResult must be non-null.
	 */
	@Override
	public final long executeCommand(
			ArrayList<Byte> commandData, 
			FileMeta algorithm, 
			int bytesPerBlock, 
			ByteOrder result_order, 
			IntResult intResult, 
			AsymmetricAlg algorithmFlag) {
		int blocksToProcess = 0;
		int inAlgId = 0, dataLen = 0, addDataLen = 0;
		int[] dataHandlingMap = null;

		if (cardReader == null) {
			lastError = 0xE0130019L;
			return 0xE0130019L;
		}
		
		ApduCommand symBlockCmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		ArrayList<Byte> addData = new ArrayList<Byte>();
		dataHandlingMap = getCardAlgIndex();
		// Each mapped algorithm fixes P1 and the exact commandData length (P1/length): SM1 and
		// SM1_16 give 1/16, DES 4/8, TDES 5/16, TDES_192 6/24, AES 7/16 and SSF33 2/16.
		// TEID_ALG_0XFF gives 0xFF with no data. SMS4 maps to 2, which has no case here, so it
		// returns 0xE0100007 like any unmapped constant.
		switch (dataHandlingMap[algorithm.ordinal()]) {
		case 1:
			inAlgId = 1;
			addDataLen = 16;
			break;
		case 3:
			inAlgId = 4;
			addDataLen = 8;
			break;

		case 4:
			inAlgId = 5;
			addDataLen = 16;
			break;

		case 6:
			inAlgId = 7;
			addDataLen = 16;
			break;
		case 5:
			inAlgId = 6;
			addDataLen = 24;
			break;
		case 8:
			inAlgId = 2;
			addDataLen = 16;
			break;
			
		case 7:
			inAlgId = 1;
			addDataLen = 16;
			break;
		case 9:
			inAlgId = -1;
			addDataLen = 0;
			break;
			
		default:
			lastError = 0xE0100007L;
			return lastError;
		}
		
		// A null order returns 0xE0100005 before ordinal() is called on it.
		if (null == result_order) {
			lastError = 0xE0100005L;
			return lastError;
		}
		dataHandlingMap = getByteOrderIndex();
		// Big order sets bit 0x10 of P2 and little order leaves it clear. An unmapped order also
		// returns 0xE0100005.
		switch (dataHandlingMap[result_order.ordinal()]) {
		case 1:
			dataLen = 16;
			break;
		
		case 2:
			dataLen = 0;
			break;
			
		default:
			lastError = 0xE0100005L;
			return lastError;
		}
		
		dataHandlingMap = getCardAlgIndex();
		// TEID_ALG_0XFF takes the low three bits of the incoming intResult.result; every other
		// algorithm sets 1. AES with big order gives P2 0x11, and TEID_ALG_0XFF with little order
		// and an incoming 13 gives 13 & 7 = 5.
		switch (dataHandlingMap[algorithm.ordinal()]) {
		case 9:
			dataLen |= (intResult.result & 0x07);
			break;
			
		default:
			dataLen |= (0x01);
			break;
		}
		
		// A length mismatch returns 0xE0100006, which means commandData must be empty for
		// TEID_ALG_0XFF.
		if (addDataLen != commandData.size()) {
			lastError = 0xE0100006L;
			return lastError;
		}
		
		// Lc is the two TLV header bytes plus the data, for example 16 + 2 = 18 for AES.
		// TEID_ALG_0XFF leaves the body empty and Lc at 0.
		if (algorithm != FileMeta.TEID_ALG_0XFF) {
			addData.add((byte)-63); // 0xC1
			addData.add((byte)addDataLen);
			blocksToProcess = (byte)(addDataLen + 2);
			addData.addAll(commandData);
		}
		
		symBlockCmd.setCommand(
				(byte)-128, 
				(byte)74, 
				(byte)inAlgId, 
				(byte)dataLen, 
				ByteUtils.intToByteList(blocksToProcess, lcWidth), 
				addData, 
				(byte)0);
		
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		long error = cardReader.sendApdu(
				symBlockCmd.toBytes(), 
				responseData, 
				responseStatus);
		if (error != 0) {
			lastError = error;
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		// For TEID_ALG_0XFF the result is reset to 0. Otherwise a response of 0x03 0x00 decodes to
		// 3 and is stored as 4, and a missing response stores 1.
		intResult.result = 0;
		if (algorithm != FileMeta.TEID_ALG_0XFF) {
			if (responseData.data != null) {
				intResult.result = ByteUtils.leBytesToInt(responseData.data);
			}
			intResult.result += 1;
		}
		
		lastError = 0;
		return lastError;
	}

	@Override
	public final long ensureApplicationSelected(boolean enable) {
		// enable is not consulted. Every call takes selectApplication(false), which tries file 0x4000
		// first.
		return selectApplication(false);
	}
	
	/**
	 * Sends VERIFY (0x00 0x20 0x00 0x00) with the PIN packed as hex digits, using the same
	 * padding, result clearing and status handling as changePin. "123456" goes out with Lc 3 as
	 * 0x12 0x34 0x56.
	 */
	@Override
	public final long verifyPin(String pin, PinResult result) {
		if (cardReader == null) {
			lastError = 0xE0130019L;
			return lastError;
		}
		
		ApduCommand cmd = new ApduCommand(cardHandle, CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		if (!isWithinRange(pin.length()))
			return lastError;
		if (null != result) {
			result.isLock = false;
			result.retryNum = 0;
		}
		String pinNew = new String(pin);
		if (pinNew.length() % 2 == 1)
			pinNew += "F";
		
		// convert the HEX pin string to array for following commands
		byte[] pinHex = ByteUtils.fromHex(pinNew);
		// An empty decode returns 0xE0100005 without contacting the card.
		if (pinHex.length == 0) {
			lastError = 0xE0100005L;
			return lastError;
		}
		
		cmd.setCommand(
				(byte)0, 
				(byte)32, 
				(byte)0, 
				(byte)0, 
				new byte[] { (byte)pinHex.length }, 
				pinHex);
		
		ByteResult responseData = new ByteResult();
		ByteResult responseStatus = new ByteResult();
		lastError = cardReader.sendApdu(cmd.toBytes(), responseData, responseStatus);
		if (lastError != 0) {
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(responseStatus.data);
		if (status != 0x9000) {
			if (null != result) {
				if ((status & 0xFFFF) == 0x6983) {
					result.isLock = true;
				} else if (
						(status & 0xFFF0) == 0x63C0) {
					result.retryNum = status & 0x0F;
					if (result.retryNum == 0) {
						result.isLock = true;
					}
				}
			}
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		lastError = 0;
		return lastError;
	}

	
	/**
	 * Builds and caches the AsymmetricAlg ordinal table: AUTO 1, RSA1024 2, RSA1280 3, RSA2048 4,
	 * SM2 5, and any other constant 0. A NoSuchFieldError for a constant absent at run time is
	 * swallowed, which leaves that slot 0. There is no locking, so threads racing on the first
	 * call may each build an identical array, and the last assignment is kept.
	 */
	private static int[] buildAlgIndexMap() {
		int[] map = EidCard.asymAlgMap;
		if (map != null)
			return map;
		
		map = new int[AsymmetricAlg.values().length];
		try {
			map[AsymmetricAlg.TEID_ALG_AUTO.ordinal()] = 1;
		} catch (NoSuchFieldError e1) {
			// ignore
		}
		try {
			map[AsymmetricAlg.TEID_ALG_RSA1024.ordinal()] = 2;
		} catch (NoSuchFieldError e2) {
			// ignore
		}
		try {
			map[AsymmetricAlg.TEID_ALG_RSA1280.ordinal()] = 3;
		} catch (NoSuchFieldError e3) {
			// ignore
		}
		try {
			map[AsymmetricAlg.TEID_ALG_RSA2048.ordinal()] = 4;
		} catch (NoSuchFieldError e4) {
			// ignore
		}
		try {
			map[AsymmetricAlg.TEID_ALG_SM2.ordinal()] = 5;
		} catch (NoSuchFieldError e5) {
			// ignore
		}
		asymAlgMap = map;
		return map;
	}
	
	/**
	 * Same lazy pattern for ByteOrder: big order 1, little order 2, any other constant 0.
	 */
	private static int[] getByteOrderIndex() {
		int[] map = EidCard.byteOrderMap;
		if (map != null)
			return map;
		
		map = new int[ByteOrder.values().length];
		try {
			map[ByteOrder.TEID_BIG_ORDER.ordinal()] = 1;
		} catch (NoSuchFieldError e1) {
			// ignore
		}
		try {
			map[ByteOrder.TEID_LITTLE_ORDER.ordinal()] = 2;
		} catch (NoSuchFieldError e2) {
			// ignore
		}
		EidCard.byteOrderMap = map;
		return map;
	}
	
	/**
	 * Same lazy pattern for FileMeta, giving the case numbers executeCommand switches on. SMS4
	 * gets 2 and SSF33 gets 8.
	 */
	private static int[] getCardAlgIndex() {
		int[] map = EidCard.cardAlgMap;
		if (map != null)
			return map;
		
		map = new int[FileMeta.values().length];
		try {
			map[FileMeta.TEID_ALG_0XFF.ordinal()] = 9;
		} catch (NoSuchFieldError e1) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_AES.ordinal()] = 6;
		} catch (NoSuchFieldError e2) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_DES.ordinal()] = 3;
		} catch (NoSuchFieldError e3) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_SM1.ordinal()] = 1;
		} catch (NoSuchFieldError e4) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_SM1_16.ordinal()] = 7;
		} catch (NoSuchFieldError e5) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_SMS4.ordinal()] = 2;
		} catch (NoSuchFieldError e6) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_SSF33.ordinal()] = 8;
		} catch (NoSuchFieldError e7) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_TDES.ordinal()] = 4;
		} catch (NoSuchFieldError e8) {
			// ignore
		}
		try {
			map[FileMeta.TEID_ALG_TDES_192.ordinal()] = 5;
		} catch (NoSuchFieldError e9) {
			// ignore
		}
		EidCard.cardAlgMap = map;
		return map;
	}
}
