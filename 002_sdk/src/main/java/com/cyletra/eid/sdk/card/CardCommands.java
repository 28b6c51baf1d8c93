/*
 * Builds smart-card APDU commands for PIN checks, file selection, binary reads, random challenges,
 * asymmetric sign and verify, public key reads and a symmetric key command, and sends each one
 * through cardReader.sendApdu. Most methods preset lastError, store their outcome in it and return
 * the same value. Zero means success, a nonzero sendApdu result is passed through unchanged, and a
 * status word other than 0x9000 becomes 0xE0100000 OR'ed with that status. readRecord selects the
 * file before reading, and readAbilityInfo and readPublicKey are built on readRecord. The limits
 * set in the constructor gate PIN length, read offset and key index, and set the chunk size and
 * length width.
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
 * 在{@link CardOperation}之上构建的具体实现层<br>
 **/
public final class CardCommands extends CardOperation {

	/**
	 * These limits feed the range checks: PIN length 4 to 12, offset up to 32767 and key index up
	 * to 65535. readChunkSize is the size of each read request, and lcWidth is the byte width of
	 * encoded lengths.
	 */
	public CardCommands() {
		minRange = 4L;
		maxRange = 12L;
		maxSize = 32767L;
		maxCount = 65535L;
		lcWidth = 1;
		// cardHandle is passed to every ApduCommand this class builds.
		cardHandle = 4096L;
		readChunkSize = 240;
		byte[] unusedBytes = { 1, 2, 3, 4 };
	}

	/**
	 * Copies the PIN length bounds from the constructor (4 and 12) into the caller's object. It
	 * never talks to the card, so it works without an open reader.
	 */
	@Override
	public final long getPinLenRange(PinLenRange pinLenRange) {
		pinLenRange.min = minRange;
		pinLenRange.max = maxRange;
		lastError = 0L;
		return 0L;
	}

	/**
	 * Sends VERIFY (CLA 00, INS 20) with the PIN digits packed as hex nibbles. On a 0x6A86 status
	 * it retries once with P2 0x81, then reports lock and retry state through pinResult.
	 */
	@Override
	public final long verifyPin(String userPin, PinResult pinResult) {
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
    	ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		// Presetting lastError to 0xE0100001 means a PIN length rejected by isWithinRange returns
		// this code through the else branch at the end.
		lastError = 0xE0100001L;
		
		// pinResult may be null. When present it is cleared before any exchange so the caller
		// never sees lock or retry data from an earlier call.
		if (pinResult != null) {
			pinResult.isLock = false;
			pinResult.retryNum = 0;
		}
    	
		if (isWithinRange(userPin.length())) {
			// An odd digit count is padded with F so the hex string decodes into whole bytes. For
			// example, "12345" becomes "12345F", which is three bytes.
			String pinCode = new String(userPin);
			if ((pinCode.length() % 2) == 1)
				pinCode += "F";
			byte[] pin = ByteUtils.fromHex(pinCode);
			
			// If the hex decode yields no bytes, the method returns 0xE0100005 and nothing is
			// sent.
			if (pin.length == 0) {
				lastError = 0xE0100005L;
				return lastError;
			}
			
			int value = pin.length;
			// The single length byte holds the packed PIN size. It is 3 for a PIN of 5 or 6
			// digits.
			byte[] Lc = new byte[] { (byte) (value & 0xFF) };
			byte[] data = pin;
			command.setCommand((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x00, Lc, data);
			
			ByteResult byteResult = new ByteResult();
			ByteResult statusResult = new ByteResult();
			long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
			if (ret != 0L) {
				lastError = ret;
				return lastError;
			}
			
			// The two status bytes are read as a big-endian int, so SW1 90 and SW2 00 give 0x9000.
			int status = ByteUtils.beBytesToInt(statusResult.data);
			if (status != 0x9000) {
				// Status 0x6A86 triggers one resend with P2 0x81 and the same data. The status of
				// the second exchange replaces the first, and it goes through the same checks.
				if ((status & 0xFFFF) == 0x6A86) {
					data = pin;
					command.setCommand((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81, Lc, data);
					ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
					if (ret != 0L) {
						lastError = ret;
						return lastError;
					}

					status = ByteUtils.beBytesToInt(statusResult.data);
				}
				if ((status & 0xFFFF) != 0x9000) {
					if (pinResult != null) {
						int code = status & 0xFFFF;
						// 0x6983 and 0x6984 mark the PIN as locked. 0x63Cx puts x in retryNum. For
						// example, 0x63C2 gives 2 tries left, while 0x63C0 gives 0 and also sets
						// isLock.
						if ((code == 0x6983) || (code == 0x6984)) {
							pinResult.isLock = true;
						} else if ((status & 0xFFF0) == 0x63C0) {
							pinResult.retryNum = status & 0x000F;
							if (0 == pinResult.retryNum) {
								pinResult.isLock = true;
							}
						}
					}
					
					// The card status is folded into the error code. For example, 0x63C2 is
					// returned as 0xE01063C2.
					lastError = 0xE0100000L | status;
					return lastError;
				}
			}
		} else {
			return lastError;
		}
		
		lastError = 0L;
		return lastError;
	}


	/**
	 * Sends the change-PIN command (CLA 80, INS 5E, P1 01) carrying both PINs. It uses the same
	 * 0x6A86 retry with P2 0x81 and the same lock and retry mapping as verifyPin.
	 */
	@Override
	public final long changePin(String oldPin, String newPin, PinResult pinResult) {
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return lastError;
		}
		
		ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		// Both PIN lengths must pass isWithinRange. Unlike verifyPin, pinResult is cleared only
		// after this check passes, so a rejected length leaves it untouched.
		if (isWithinRange(oldPin.length()) && isWithinRange(newPin.length())) {
			if (pinResult != null) {
				pinResult.isLock = false;
				pinResult.retryNum = 0;
			}
			
			String oldPinCode = new String(oldPin);
			String newPinCode = new String(newPin);
			if ((oldPinCode.length() % 2) == 1)
				oldPinCode += "F";
			if ((newPinCode.length() % 2) == 1)
				newPinCode += "F";
			byte[] oldPinArray = ByteUtils.fromHex(oldPinCode);
			byte[] newPinArray = ByteUtils.fromHex(newPinCode);
			
			if (oldPinArray.length == 0 || newPinArray.length == 0) {
				lastError = 0xE0100005L;
				return lastError;
			}
			
			// 旧PIN与新PIN之间以0xFF分隔
			int value = oldPinArray.length + 1 + newPinArray.length;
			// The single length byte counts the old PIN bytes, one separator byte and the new PIN
			// bytes. For example, two 6-digit PINs give 3 + 1 + 3 = 7.
			byte[] Lc = new byte[] { (byte) value };
			ArrayList<Byte> data = ByteUtils.toByteList(oldPinArray);
			data.add((byte) 0xFF);
			data.addAll(ByteUtils.toByteList(newPinArray));
			command.setCommand((byte) 0x80, (byte) 0x5E, (byte) 0x01, (byte) 0x00, Lc, data);
			
			ByteResult byteResult = new ByteResult();
			ByteResult statusResult = new ByteResult();
			long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
			if (ret != 0L) {
				lastError = ret;
				return lastError;
			}
			
			int status = ByteUtils.beBytesToInt(statusResult.data);
			if (status != 0x9000) {
				if ((status & 0xFFFF) == 0x6A86) {
					// The resend keeps the same header and data and changes only P2 to 0x81.
					command.setCommand((byte) 0x80, (byte) 0x5E, (byte) 0x01, (byte) 0x81, Lc, data);
					ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
					if (ret != 0L) {
						lastError = ret;
						return lastError;
					}
					
					status = ByteUtils.beBytesToInt(statusResult.data);
				}
				// This status handling matches verifyPin: 0x6983 and 0x6984 set the lock, 0x63Cx
				// sets the retry count, and the code returned is 0xE0100000 OR'ed with the status.
				if ((status & 0xFFFF) != 0x9000) {
					if (pinResult != null) {
						int code = status & 0xFFFF;
						if ((code == 0x6983) || (code == 0x6984)) {
							pinResult.isLock = true;
						} else if ((status & 0xFFF0) == 0x63C0) {
							pinResult.retryNum = status & 0x000F;
							if (0 == pinResult.retryNum) {
								pinResult.isLock = true;
							}
						}
					}
					
					lastError = 0xE0100000L | status;
					return lastError;
				}
			}
		} else {
			return lastError;
		}
		
		lastError = 0L;
		return lastError;
	}


	@Override
	public final long reset() {
		// reset always ends in the full reselect path of selectApplication.
		return selectApplication(true);
	}


	/**
	 * Reads 64 bytes from file 0x4000 at offset 0 and decodes fields at fixed positions. It does
	 * not set lastError itself, and it returns readRecord's error code unchanged.
	 */
	@Override
	public final long readAbilityInfo(AbilityInfo abilityInfo) {
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		// readRecord selects file 0x4000 before reading, so no separate select is needed here.
		long ret = readRecord(0x4000, 0, 64, buffer);
		if (ret != 0L) {
			return ret;
		}
		
		// result must hold at least 64 bytes; otherwise the copies below throw
		// IndexOutOfBoundsException.
		byte[] result = ByteUtils.toByteArray(buffer);
		
		byte[] matched = new byte[1];
		Arrays.fill(matched, (byte) 0x00);
		// Byte 16 is widened to short with sign extension, so 0x80 becomes -128.
		System.arraycopy(result, 16, matched, 0, 1);
		abilityInfo.shDllVer = (short) matched[0];
		
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 19, matched, 0, 2);
		// Bytes 19 and 20 pass through reversedPairToByteList and are then read as a big-endian
		// short. shJavaVer (bytes 21 and 22) and shCosVer (bytes 17 and 18) follow the same path.
		abilityInfo.shChipVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(matched, 2)));
		
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 21, matched, 0, 2);
		abilityInfo.shJavaVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(matched, 2)));
		
		matched = new byte[1];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 23, matched, 0, 1);
		abilityInfo.shOfflineFlag = (short) matched[0];
		
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 17, matched, 0, 2);
		abilityInfo.shCosVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(ByteUtils.reversedPairToByteList(matched, 2)));
		
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		// Bytes 0-1, 2-3 and 4-5 are read directly as big-endian counts, with no reversal step.
		System.arraycopy(result, 0, matched, 0, 2);
		abilityInfo.symmetricItems = ByteUtils.beBytesToInt(matched);
	
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 2, matched, 0, 2);
		abilityInfo.asymmetricItems = ByteUtils.beBytesToInt(matched);
		
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 4, matched, 0, 2);
		abilityInfo.hashItems = ByteUtils.beBytesToInt(matched);
		
		matched = new byte[2];
		Arrays.fill(matched, (byte) 0x00);
		System.arraycopy(result, 24, matched, 0, 2);
		// Bytes 24 and 25 are read big-endian without reversedPairToByteList, unlike the other
		// version fields.
		abilityInfo.shFileSystemVer = ByteUtils.beBytesToShort(matched);
		
		abilityInfo.shUserAsymAlgType = result[26];
		
		// Bytes 6-7, 8-15 and 28-63 are copied raw, so the target arrays need at least 2, 8 and 36
		// elements. Byte 27 is skipped.
		System.arraycopy(result, 6, abilityInfo.issuerOrg, 0, 2);
		System.arraycopy(result, 8, abilityInfo.idCarrier, 0, 8);
		System.arraycopy(result, 28, abilityInfo.reserved, 0, 36);
		
		return 0L;
	}


	@Override
	public final long ensureApplicationSelected(boolean userEnable) {
		// The argument is not used, so this always tries file 0x4000 first.
		return selectApplication(false);
	}


	/**
	 * Without reselect, a successful select of file 0x4000 ends the call at once. Otherwise the
	 * entries from cardChannel are selected in order, and a failure triggers a second pass by
	 * name.
	 */
	@Override
	public final long selectApplication(boolean reselect) {
		boolean selected = true;
		boolean success = true;
		long ret = 0L;
		// The entry list belongs to cardChannel and is read here, not copied or changed.
		ArrayList<FileTable.FileEntry> fileEntries = cardChannel.entries;
		
		// Without reselect, file 0x4000 is tried first, and if that works the method returns at
		// once without walking the entries. A reselect always walks them.
		if (((!reselect) && (0L != selectFile(0x4000))))
			selected = false;
		
		if (selected && (!reselect)) { 
			return 0L;
		} else {
			// An entry with a nonzero id is selected by id, and any other entry by the name
			// bytes it carries. The walk stops at the first failure.
			for (int i = 0; i < fileEntries.size(); ++i) { 
				if (fileEntries.get(i).id != 0) {
					ret = sendSelect((byte) 0, fileEntries.get(i).id, new ArrayList<Byte>());
					if (ret != 0L) {
						success = false;
						break;
					}
				} else {
					ret = sendSelect((byte) 4, 0, fileEntries.get(i).name);
					if (ret != 0L) {
						success = false;
						break;
					}
				}
			}
			
			// Fallback pass: every entry with a non-empty name is selected by name, and the first
			// error is returned. If no entry has a name, the error from the first pass is
			// returned.
			if (!success) {
				boolean sff = false; 
				for (int i = 0; i < fileEntries.size(); ++i) { 
					if (fileEntries.get(i).name != null && fileEntries.get(i).name.size() != 0) { 
						sff = true;
						ret = sendSelect((byte) 4, 0, fileEntries.get(i).name); 
						if (ret != 0L) {
							return ret;
						}
					}
				}

				if (!sff) {
					return ret;
				}
			}
		}
		
		return 0L;
	}


	/**
	 * Selects by file id. The empty name list is ignored for tag 0.
	 */
	@Override
	public final long selectFile(int fileId) {
		ArrayList<Byte> fileIdBuffer = new ArrayList<Byte>();
		return sendSelect((byte) 0, fileId, fileIdBuffer);
	}

	/**
	 * 发送选择文件指令<br>
	 * 
	 * @param fileTag 选择方式（0 按文件Id，4 按名称）
	 * @param fileId 文件Id
	 * @param fileName 文件名称
	 * @return 0 成功，其他失败<br>
	 */
	private long sendSelect(byte fileTag, int fileId, ArrayList<Byte> fileName) {
		ArrayList<Byte> data;
		ArrayList<Byte> lc = new ArrayList<Byte>();
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
		// Tag 0 sends a two-byte id from intToByteList with length 2. Tag 4 sends the name bytes
		// with the name size as the length. Any other tag returns 0xE0100005 without sending and
		// without touching lastError.
		byte length;
		switch (fileTag) {
		case 0:
			length = 2;
			data = ByteUtils.intToByteList(fileId, 2);
			break;
		case 4:
			// The cast keeps only the low eight bits of the name size.
			length = (byte) fileName.size();
			data = new ArrayList<>(fileName);
			break;
		default:
			return 0xE0100005L;
		}
		lc.add(length);
		
		ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		// The tag is used directly as P1, with P2 set to 0.
		command.setCommand((byte) 0x00, (byte) 0xA4, fileTag, (byte) 0x00, lc, data);
		
		ByteResult byteResult = new ByteResult();
		ByteResult statusResult = new ByteResult();
		long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
		if (ret != 0L) {
			lastError = ret;
			return lastError;
		}

		int status = ByteUtils.beBytesToInt(statusResult.data);
		if (status != 0x9000) { 
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		return 0L;
	}


	/**
	 * Sends GET CHALLENGE (00 84). The response bytes are appended after whatever buffer already
	 * holds, because buffer is not cleared first.
	 */
	@Override
	public final long getChallenge(int length, ArrayList<Byte> buffer) {
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
		ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		byte[] cmd = { (byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08 };
		// Only the low byte of length is sent, replacing the default 0x08 in the last byte. For
		// example, length 0x110 sends 0x10.
		cmd[4] = (byte) length;
		ByteResult byteResult = new ByteResult();
		ByteResult statusResult = new ByteResult();
		command.setCommand(cmd);
		long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
		if (ret != 0L) {
			lastError = ret;
			return lastError;
		}

		int status = ByteUtils.beBytesToInt(statusResult.data);
		if (status != 0x9000) { 
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		for (int i = 0; i < byteResult.data.length; i++) {
			buffer.add(byteResult.data[i]);
		}
		
		lastError = 0L;
		return lastError;
	}


	/**
	 * Selects fileId and then reads. A nonzero length is read in chunks, and a zero length is
	 * handed to readBinary with the same file and offset. Bytes are appended to buffer.
	 */
	@Override
	public final long readRecord(int fileId, int offset, int length, ArrayList<Byte> buffer) {
		long ret = 0L;
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
		
		// An offset beyond the limit (32767 from the constructor) returns 0xE010001E before any
		// card exchange, and lastError is left unchanged.
		if (!isWithinMaxSize(offset)) {
			return 0xE010001EL;
		}
		ret = selectFile(fileId);
		if (ret != 0L) {
			return ret;
		}
		
		if (length == 0) {
			return readBinary(fileId, offset, buffer);
		} else {
			int nReadLen = length; 
			int nOffset = offset;
			// 按块读取，每次最多读取 readChunkSize 字节
			while (nReadLen > 0) {
				int i;
				// The offset is split into P1 (high byte) and P2 (low byte). For example, 0x0102
				// gives P1 01 and P2 02.
				byte p1 = (byte) ((nOffset >> 8) & 0xFF);
				byte p2 = (byte) nOffset;
				// Each request asks for at most readChunkSize (240) bytes. Reading 260 bytes from
				// offset 2 sends a request for 240 at 0x0002, then one for 20 at 0x00F2.
				byte readLen = (readChunkSize < nReadLen) ? (byte) readChunkSize : (byte) nReadLen;
				byte[] Le = { readLen };
				
				ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
				command.setCommand((byte) 0x00, (byte) 0xB0, p1, p2, Le);
				ByteResult byteResult = new ByteResult();
				ByteResult statusResult = new ByteResult();
				ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
				if (ret != 0L) {
					lastError = ret;
					return lastError;
				}
	
				int status = ByteUtils.beBytesToInt(statusResult.data);
				if (status != 0x9000) {
					lastError = 0xE0100000L | status;
					return lastError;
				}
				
				// The loop moves forward by the length it requested, not by the number of bytes
				// the card actually returned.
				if (byteResult.data != null) {
					for (i = 0; i < byteResult.data.length; i++) {
						buffer.add(byteResult.data[i]);
					}
				}
				
				// readLen is a signed byte, so 240 is stored as -16. The & 0xFF restores 240
				// before the offset and the remaining count are updated.
				nOffset += readLen & 0xFF;
				nReadLen -= readLen & 0xFF;
			}
		}
		
		return 0L;
	}


	/**
	 * Builds an asymmetric verify command whose header and input size depend on the algorithm. The
	 * input is prefixed with a key index field and a length field, and any response bytes are
	 * appended to signature.
	 */
	@Override
	public final long verify(AsymmetricAlg type, int index, ArrayList<Byte> verifyData, ArrayList<Byte> signature) {
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
		ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		// An index beyond the limit (65535 from the constructor) returns the preset 0xE0100001.
		if (!isWithinMaxCount(index))
			return lastError;
		
    	// These four bytes carry CLA, INS, P1 and P2 for setCommand.
    	byte[] Lc = { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    	ArrayList<Byte> data = new ArrayList<Byte>();
		switch (type) {
		case TEID_ALG_RSA1024:
			// The input length must exactly match the key size (128, 160 or 256 for RSA, 96 for
			// SM2); otherwise the method returns 0xE0100006.
			if (verifyData.size() != (128)) { 
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x46, (byte) 0xC0, (byte) 0x00 };
			// Field layout: C0 02 followed by a two-byte index, then C1 with a length field. 81 80
			// means 128, 82 01 00 means 256, and 82 00 60 means 96.
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0x80);
			break;
		case TEID_ALG_RSA1280:
			if (verifyData.size() != (160)) { 
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x46, (byte) 0xC0, (byte) 0x01 };
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0xA0);
			break;
		case TEID_ALG_RSA2048:
			if (verifyData.size() != (256)) { 
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x46, (byte) 0xC0, (byte) 0x02 };
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x01);
			data.add((byte) 0x00);
			break;
		case TEID_ALG_SM2:
			if (verifyData.size() != (96)) {
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x4C, (byte) 0x00, (byte) 0x00 };
			data.add((byte) 0xC0);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x00);
			data.add((byte) 0x60);
			break;
		// Any other algorithm returns 0xE0100007 before anything is sent.
		default:
			lastError = 0xE0100007L;
			return lastError;
		}
		data.addAll(verifyData);
		int value = data.size();
		// The length list is lcWidth bytes long, which is 1 from the constructor. For RSA1024
		// the data is 7 + 128 = 135 bytes, sent as 0x87.
		ArrayList<Byte> Le = ByteUtils.intToByteList(value, lcWidth);
		// The trailing 0x00 follows the data in the assembled command.
		command.setCommand(Lc, Le, data, (byte) 0x00);

		ByteResult byteResult = new ByteResult();
		ByteResult statusResult = new ByteResult();
		long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
		if (ret != 0L) {
			lastError = ret;
			return lastError;
		}
		
		int status = ByteUtils.beBytesToInt(statusResult.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		if (byteResult.data != null) {
			for (int i = 0; i < byteResult.data.length; i++) {
				signature.add(byteResult.data[i]);
			}
		}
		
		lastError = 0L;
		return lastError;
	}


	/**
	 * Same structure as verify, but with INS 48 and P1 40 for RSA, INS 4E for SM2, and tag C2 for
	 * the index. The card's response is appended to signature.
	 */
	@Override
	public final long sign(AsymmetricAlg type, int index, ArrayList<Byte> verifyData, ArrayList<Byte> signature) {
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
		ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		if (!isWithinMaxCount(index))
			return lastError;
		
    	byte[] Lc = { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
    	ArrayList<Byte> data = new ArrayList<Byte>();
		switch (type) {
		case TEID_ALG_RSA1024:
			if (verifyData.size() != (128)) {
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x48, (byte) 0x40, (byte) 0x00 };
			// Signing uses tag C2 for the key index, where verification uses C0.
			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0x80);
			break;
		case TEID_ALG_RSA1280:
			if (verifyData.size() != (160)) {
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x48, (byte) 0x40, (byte) 0x01 };
			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x81);
			data.add((byte) 0xA0);
			break;
		case TEID_ALG_RSA2048:
			if (verifyData.size() != (256)) {
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x48, (byte) 0x40, (byte) 0x02 };
			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x01);
			data.add((byte) 0x00);
			break;
		case TEID_ALG_SM2:
			// SM2 signing takes 32 bytes of input, against 96 for SM2 verification.
			if (verifyData.size() != (32)) {
				lastError = 0xE0100006L;
				return lastError;
			}

			Lc = new byte[] { (byte) 0x80, (byte) 0x4E, (byte) 0x00, (byte) 0x00 };
			data.add((byte) 0xC2);
			data.add((byte) 0x02);
			data.add((byte) ((index >> 8) & 0xFF));
			data.add((byte) index);
			data.add((byte) 0xC1);
			data.add((byte) 0x82);
			data.add((byte) 0x00);
			data.add((byte) 0x20);
			break;
		default:
			lastError = 0xE0100007L;
			return lastError;
		}
		// The data is 8 bytes of prefix plus the input for SM2 and RSA2048, and 7 bytes plus the
		// input for the other RSA sizes. For example, SM2 gives 8 + 32 = 40, sent as 0x28.
		data.addAll(verifyData);
		int value = data.size();
		ArrayList<Byte> Le = ByteUtils.intToByteList(value, lcWidth);
		command.setCommand(Lc, Le, data, (byte) 0x00);
		
		ByteResult byteResult = new ByteResult();
		ByteResult statusResult = new ByteResult();
		long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
		if (ret != 0L) {
			lastError = ret;
			return lastError;
		}

		int status = ByteUtils.beBytesToInt(statusResult.data);
		if (status != 0x9000) {
			lastError = 0xE0100000L | status;
			return lastError;
		}
		
		if (byteResult.data != null) {
			for (int i = 0; i < byteResult.data.length; i++) {
				signature.add(byteResult.data[i]);
			}
		}
		
		lastError = 0L;
		return lastError;
	}


	/**
	 * Reads a public key from the file whose id equals index, starting at offset 2. It splits the
	 * bytes into an RSA modulus and exponent, or copies them whole as the SM2 key.
	 */
	@Override
	public final long readPublicKey(AsymmetricAlg type, int index, SignContext sign, int Slen, AsymmetricAlg keyType,
				SignBuffer userCert, HashAlg hashAlgor, ArrayList<Byte> uid) {
		long ret = 0L;
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		int KeyLen = 0;
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
		new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		if (!isWithinMaxCount(index))
			return lastError;
		
		// Each RSA length is the modulus size plus a 4-byte exponent: 128 + 4, 160 + 4 and 256 +
		// 4. SM2 reads 66 bytes.
		switch (type) {
			case TEID_ALG_RSA1024:
				KeyLen = 132;
				break;
			case TEID_ALG_RSA1280:
				KeyLen = 164;
				break;
			case TEID_ALG_RSA2048:
				KeyLen = 260;
				break;
			case TEID_ALG_SM2:						
				KeyLen = 66;
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}

		// On failure this returns lastError as readRecord left it, not the ret value itself.
		ret = readRecord(index, 2, KeyLen, buffer);
		if (ret != 0L) {
			return lastError;
		}
		
		switch (type) {
			case TEID_ALG_RSA1024:
			case TEID_ALG_RSA1280:
			case TEID_ALG_RSA2048:
				// 前 KeyLen - 4 字节为模数，末 4 字节为指数
				for(int i=0; i< KeyLen - 4; i++) {
					sign.modulus[i] = buffer.get(i);
				}
				// The last four bytes fill exponent[0..3]. For RSA1024 that is buffer bytes 128 to
				// 131, and sign.modulus needs at least KeyLen - 4 slots.
				for(int i= KeyLen - 4; i < KeyLen; i++) {
					sign.exponent[i + 4 - KeyLen] = buffer.get(i);
				}
				break;
			case TEID_ALG_SM2:						
				// All 66 bytes go to eccPublicKey, which must hold at least that many.
				for(int i=0; i<KeyLen; i++) {
					sign.eccPublicKey[i] = buffer.get(i);
				}
				break;
			default:
				lastError = 0xE0100007L;
				return lastError;
		}
		
		lastError = 0L;
		return lastError;
	}

	/**
	 * Sends command 80 4A with P1 chosen by fileMeta and P2 built from the byte order. It parses a
	 * count from the response into remainCount, which for TEID_ALG_0XFF is also read as input.
	 */
	@Override
	public final long executeCommand(ArrayList<Byte> execInfo, FileMeta fileMeta, int length, ByteOrder order, IntResult remainCount, AsymmetricAlg keyType) {
		
		// 未打开设备
    	if (cardReader == null) {
    		lastError = 0xE0130019L;
			return 0xE0130019L;
		}
    	
		ApduCommand command = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
		lastError = 0xE0100001L;
		
		byte p1 = 0x00, p2 = 0x00;
		int iLen = 0;
		ArrayList<Byte> data = new ArrayList<Byte>();
		// Each algorithm fixes P1 and the required input length. For example, DES uses P1 04 and
		// needs 8 bytes, while TEID_ALG_0XFF uses P1 FF and takes no input.
		switch (fileMeta) {
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
			p1 = 0x01;
			iLen = 16;
			break;
		case TEID_ALG_DES:
			p1 = 0x04;
			iLen = 8;
			break;
		case TEID_ALG_TDES:
			p1 = 0x05;
			iLen = 16;
			break;
		case TEID_ALG_TDES_192:
			p1 = 0x06;
			iLen = 24;
			break;
		case TEID_ALG_AES:
			p1 = 0x07;
			iLen = 16;
			break;
		case TEID_ALG_SSF33:
			p1 = 0x02;
			iLen = 16;
			break;
		case TEID_ALG_0XFF:
			p1 = (byte) 0xFF;
			iLen = 0;
			break;
		default:
			lastError = 0xE0100007L;
			return lastError;
		}
		
		// 判断模式
		if (order == null) {
			lastError = 0xE0100005L;
			return lastError;
		}
		
		int orderFlag;
		switch (order) {
		case TEID_BIG_ORDER:
			orderFlag = 0x10;
			break;
		case TEID_LITTLE_ORDER:
			orderFlag = 0x00;
			break;
		default:
			lastError = 0xE0100005L;
			return lastError;
		}
		
		// 判断操作
		switch (fileMeta) {
		case TEID_ALG_0XFF:
			p2 = (byte) (orderFlag | (remainCount.result & 7));
			break;
		default:
			p2 = (byte) (orderFlag | 0x01);
		}
		
		// execInfo must have exactly iLen bytes, so for TEID_ALG_0XFF it must be empty. A mismatch
		// returns 0xE0100006.
		if (iLen != execInfo.size()) {
			lastError = 0xE0100006L;
			return lastError;
		}

		// The key is wrapped as C1, length, bytes, and iLen grows by 2 to cover the tag and
		// length. For example, AES gives 16 + 2 = 18.
		if (fileMeta != FileMeta.TEID_ALG_0XFF) {
			data.add((byte) 0xC1);
			data.add((byte) iLen);
			iLen += 2;
			data.addAll(execInfo);
		}
		
		command.setCommand((byte) 0x80, (byte) 0x4A, p1, p2, ByteUtils.intToByteList(iLen, lcWidth), data, (byte) 0x00);
		ByteResult byteResult = new ByteResult();
		ByteResult statusResult = new ByteResult();
		long ret = cardReader.sendApdu(command.toBytes(), byteResult, statusResult);
		if (ret != 0L) {
			lastError = ret;
			return lastError;
		}

		int status = ByteUtils.beBytesToInt(statusResult.data);
		if (status != 0x9000) {
			// For TEID_ALG_0XFF, a non-9000 status triggers one resend of the same header with a
			// single zero byte in place of the length and data. Its status is then checked again.
			if (fileMeta.equals(FileMeta.TEID_ALG_0XFF)) {
				ApduCommand retryCommand = new ApduCommand(cardHandle, ApduCommand.CardType.EID_SMARTCARD);
				retryCommand.setCommand((byte)0x80, (byte)0x4A, p1, p2, new byte[1]);
				ret = cardReader.sendApdu(retryCommand.toBytes(), byteResult, statusResult);
				if (ret != 0L) {
					lastError = ret;
					return lastError;
				}
				
				status = ByteUtils.beBytesToInt(statusResult.data);
			}
			if (status != 0x9000) {
				lastError = 0xE0100000L | status;
				return lastError;
			}
		}
		
		// 分析返回结果	
		remainCount.result = 0;
		if (fileMeta != FileMeta.TEID_ALG_0XFF) {
			if (byteResult.data != null) {
				try {
					remainCount.result = ByteUtils.leBytesToInt(byteResult.data);
				} catch (IllegalArgumentException e) {
					lastError = 0xE010001FL;
					return lastError;
				}
			}
			remainCount.result += 1;
		}
		
		lastError = 0L;
		return lastError;
	}
}
