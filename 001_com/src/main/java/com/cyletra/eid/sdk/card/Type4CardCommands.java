/*
 * Builds ISO 7816 style command APDUs for an electronic identity card, sends each through the
 * inherited cardReader, and turns the reply's two-byte status word into a long result where 0
 * means success. Transport failures are returned unchanged, and a status word other than 0x9000 is
 * OR'd into 0xE0100000, so 0x6A82 becomes 0xE0106A82. Most paths also store that result in the
 * inherited status field. Reads, hashes and symmetric operations split long data into several
 * commands that must reach the card back to back, tagged as first, middle and last pieces. File
 * selection comes first: readBinary selects its own file, and initialize or setSecureMode select
 * the files listed in the session entries.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;
import com.cyletra.eid.sdk.apdu.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** 
 * 电子身份证卡片APDU命令实现.
 */
public final class Type4CardCommands extends CardCommandSet {

	/**
	 * The limits set here are read back by getPinMinMaxLen and by the range checks and chunked
	 * reads further down; timeoutA is the timeout given to every ApduBuilder this class creates.
	 */
	public Type4CardCommands() {
		// PIN码最小长度
		minPinLen = 4L;
		// PIN码最大长度
		maxPinLen = 12L;
		// maxKeyId 65535 is the largest value that fits the two bytes each key index is written
		// into inside the C0 and C2 TLVs below.
		maxOffset = 32767L;
		maxKeyId = 65535L;
		maxSymKeyIndex = 5L;
		// lcWidth is the width given to encodeLength for Lc in the INS 46, 48, 4A and FA commands.
		lcWidth = 1;
		timeoutA = 4096L;
		// Readbinary一次读取数据块最大长度
		maxReadLen = 240;
	}

	/** 
	 * 获取PIN码最大最小长度.
	 * @param pinLen UaiInfo.PinMinMaxLen pinLen [Out]返回PIN码长度范围
	 * @return long - 成功返回0
	 */
	@Override
	public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen pinLen) {
		// Answers from the limits set in the constructor without sending anything to the card, so
		// it works even when cardReader is null.
		pinLen.ulMin = minPinLen;
		pinLen.ulMax = maxPinLen;
		status = 0;
		return 0;
	}

	/** 
	 * 验证PIN码.
	 * @param pinValue String pinValue [In]PIN码明文
	 * @param pinResult PinResult [Out]如果PIN码验证失败则返回锁定状态及剩余次数
	 * @return long - 验证结果标识
	 */
	@Override
	public final long verifyPin(String pinValue, UaiInfo.PinResult pinResult) {
		// Card-facing methods check the reader before building any command; with no reader they
		// record and return 0xE0130019.
		if (null == cardReader) {
			status = 0xE0130019L;
			return status;
		}

		long timeout = timeoutA;

		ApduBuilder builder = new ApduBuilder(timeout,
				ApduBuilder.CardType.EID_SMARTCARD);

		// Preset so the range check below returns this code when the PIN length is outside
		// minPinLen..maxPinLen.
		status = 0xE0100001L;

		long ret;
		String pinCopy = new String(pinValue);
		// The output flags are reset before the length check, so a rejected PIN still leaves
		// pinResult reporting not locked and zero retries.
		if (pinResult != null) {
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}
		if (!isWithinRange(pinValue.length())) {
			return status;
		}
		// PIN digits are packed two per byte as hex, and an odd count is padded with F: "12345"
		// becomes "12345F", the bytes 0x12 0x34 0x5F, and Lc 3.
		if (pinCopy.length() % 2 == 1) {
			pinCopy += "F";
		}
		byte[] b = ByteUtils.fromHex(pinCopy);
		if (b.length == 0) {
			status = 0xE0100005L;
			return status;
		}

		// ISO 7816 VERIFY (INS 0x20) with P1 and P2 zero; the single Lc byte is the packed PIN
		// length, at most 6 for a 12-digit PIN.
		builder.setCommand((byte) 0x00, (byte) 0x20, (byte) 0x00,
				(byte) 0x00, new byte[] { (byte) b.length }, b);
		ByteResult rApdu = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), new ByteResult(), rApdu);

		if (ret != 0) {
			status = ret;
			return status;
		}

		// The status word is read from rApdu as a big-endian integer, and only 0x9000 counts as
		// success.
		int sw = ByteUtils.beBytesToInt(rApdu.arrData);
		if (sw != 0x9000) {
			if (pinResult != null) {
				// 0x6983 marks the PIN as locked, and 0x63Cx reports x tries left, with x equal to
				// 0 also counted as locked; 0x63C2 gives iRetryNum 2 and a result of 0xE01063C2.
				if ((sw & 0xffff) == 0x6983) {
					pinResult.bIsLock = true;
				} else if ((sw & 0xfff0) == 0x63c0) {
					pinResult.iRetryNum = sw & 0x000f;
					if (pinResult.iRetryNum == 0)
						pinResult.bIsLock = true;
				}
			}
			status = 0xE0100000L | sw;
			return status;
		}
		status = 0;

		return status;
	}

	/** 
	 * 修改PIN码.
	 * @param OldPin String OldPin [In]旧PIN码
	 * @param NewPin String NewPin [In]新PIN码
	 * @param pinResult PinResult [Out]如果PIN码验证失败则返回锁定状态及剩余次数
	 * @return long - 修改结果标识
	 */
	@Override
	public final long changePin(String OldPin, String NewPin, UaiInfo.PinResult pinResult) {
		if (null == cardReader) {
			status = 0xE0130019L;
			return status;
		}

		long timeout = timeoutA;
		ApduBuilder builder = new ApduBuilder(timeout,
				ApduBuilder.CardType.EID_SMARTCARD);
		// As in verifyPin, this is the result returned when either PIN length is out of range.
		status = 0xE0100001L;

		long ret;
		// Both lengths are checked before pinResult is reset, so on a length failure pinResult
		// keeps whatever the caller put in it.
		if (!isWithinRange(OldPin.length())
				|| !isWithinRange(NewPin.length())) {
			return status;
		}
		if (pinResult != null) {
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;
		}
		String oldPinCopy = new String(OldPin);
		String newPinCopy = new String(NewPin);
		if (oldPinCopy.length() % 2 == 1) {
			oldPinCopy += "F";
		}
		if (newPinCopy.length() % 2 == 1) {
			newPinCopy += "F";
		}
		byte[] ob = ByteUtils.fromHex(oldPinCopy);
		byte[] nb = ByteUtils.fromHex(newPinCopy);
		if (ob.length == 0 || nb.length == 0) {
			status = 0xE0100005L;
			return status;
		}

		// The data is the old PIN, a 0xFF separator, then the new PIN, each packed and F-padded as
		// in verifyPin; old "1234" and new "56789" give 12 34 FF 56 78 9F and Lc 6.
		byte lc = (byte) (ob.length + 1 + nb.length);
		ArrayList<Byte> lb = ByteUtils.toByteList(ob);
		lb.add((byte) 0xFF);
		lb.addAll(ByteUtils.toByteList(nb));

		// Sent with class byte 0x80, INS 0x5E and P1 0x01; the reply is decoded as in verifyPin,
		// including the lock and retry reporting.
		builder.setCommand((byte) 0x80, (byte) 0x5E, (byte) 0x01,
				(byte) 0x00, new byte[] { lc }, lb);
		ByteResult rApdu = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), new ByteResult(),
				rApdu);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(rApdu.arrData);
		if (sw != 0x9000) {
			if (pinResult != null) {
				if ((sw & 0xffff) == 0x6983) {
					pinResult.bIsLock = true;
				} else if ((sw & 0xfff0) == 0x63c0) {
					pinResult.iRetryNum = sw & 0x000f;
					if (pinResult.iRetryNum == 0)
						pinResult.bIsLock = true;
				}
			}
			status = 0xE0100000L | sw;
			return status;
		}

		status = 0;

		return status;
	}

	/** 
	 * 文件系统初始化.
	 * @return long - 是否初始化成功标识
	 */
	@Override
	public final long initialize() {
		// Passing true forces selection of every file entry; setSecureMode below uses the
		// non-forced path.
		long ret = 0;
		ret = setPinProtected(true);
		return ret;
	}

	/** 
	 * 读取指定文件的指定长度数据并保存到List.
	 * @param EFIdentifier int EFIdentifier [In]当前文件ID
	 * @param offsetIn int offsetIn [In]读取的起始偏移
	 * @param length int length [In]读取数据的长度
	 * @param dataOut ArrayList<Byte> dataOut [Out]返回读取的数据
	 * @return long - 当前readbinary成功标识
	 */
	@Override
	public final long readBinary(int EFIdentifier, int offsetIn, int length,
			ArrayList<Byte> dataOut) {

		long ret = 0;

		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}
		if (!isWithinMaxOffset(0L)) {
			return 0xE010001EL;
		}

		// 先选择文件
		ret = selectFile(EFIdentifier);
		// A failed selection returns its code before any read is attempted; the length 0 case
		// below also relies on this selection.
		if (0 != ret) {
			return ret;
		}

		// A length of 0 hands the whole read to readApduData, with the file already selected,
		// instead of using the fixed-length loop below.
		if (length == 0) {
			return readApduData(EFIdentifier, offsetIn, dataOut);
		}

		int iRead = 0;
		int iTotal = length;
		int iOffset = offsetIn;

		// Reads in pieces of at most maxReadLen (240) bytes at the running offset. Example for length
		// 500: 240 at 0x0000, 240 at 0x00F0, then 20 at 0x01E0 (P1 0x01, P2 0xE0).
		while (iTotal > 0) {
			// P1 and P2 carry the high and low bytes of the running offset, as ISO 7816 READ
			// BINARY (INS 0xB0) expects, and the single byte after them is the requested piece
			// length.
			byte P1 = (byte) ((byte) 0xFF & (iOffset >> 8));
			byte P2 = (byte) (((byte) 0xFF) & iOffset);
			byte leb = 0;
			if (maxReadLen < iTotal) {
				leb = (byte) maxReadLen;
			} else {
				leb = (byte) iTotal;
			}

			ApduBuilder builder = new ApduBuilder(timeoutA,
					ApduBuilder.CardType.EID_SMARTCARD);
			builder.setCommand((byte) 0x00, (byte) 0xB0, P1, P2,
					new byte[] { leb });
			ByteResult iCmdRet = new ByteResult();
			ByteResult rApdu = new ByteResult();
			ret = cardReader.SendApdu(builder.toBytes(), iCmdRet, rApdu);
			if (ret != 0) {
				status = ret;
				return status;
			}
			int sw = ByteUtils.beBytesToInt(rApdu.arrData);
			if (sw != 0x9000) {
				// A failing piece returns at once, and bytes from earlier pieces stay in dataOut.
				status = 0xE0100000L | sw;
				return status;
			}
			// Reply bytes are appended to dataOut, which is never cleared, so callers get any
			// earlier contents followed by the file data; a reply with no data adds nothing, but
			// the offset still advances.
			if (iCmdRet.arrData != null) {
				for (int i = 0; i < iCmdRet.arrData.length; i++)
					dataOut.add(iCmdRet.arrData[i]);
			}
			// (byte) 240 is 0xF0, a negative byte in Java, so masking with 0xff makes the offset
			// and remainder move by 240 and not by -16.
			iOffset += leb & 0xff;
			iTotal -= leb & 0xff;
		}

		return 0;
	}

	/** 
	 * 根据文件ID选择文件.
	 * @param EFIdentifier [In]当前需要被选择的文件
	 * @return long 选择文件标识
	 */
	@Override
	public final long selectFile(int EFIdentifier) {
		// P1 0x00 selects by the two-byte file identifier; in that mode the pattern list is
		// ignored.
		return selectFileCommand((byte) 0x00, EFIdentifier,
				new ArrayList<Byte>());
	}

	/** 
	 * 选择文件.
	 * @param P1 byte P1 [In]0x00按文件ID选择, 0x04按给定内容选择
	 * @param EFIdentifier int EFIdentifier [In]文件ID
	 * @param byteContent ArrayList<Byte> byteContent [In]P1为0x04时的选择内容
	 * @return long 对应操作返回是否成功标识
	 */
	private long selectFileCommand(byte P1, int EFIdentifier,
			ArrayList<Byte> byteContent) {
		long ret = 0;
		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}
		byte lc = 0;
		ArrayList<Byte> dataField;
		// P1 0x00 sends the identifier as two bytes with Lc 2, so 0x1234 goes out as 12 34; P1
		// 0x04 sends a copy of the given content with Lc equal to its size. Any other P1 returns
		// 0xE0100005 without touching status.
		switch (P1) {
		case 0x00:
			lc = (byte) 0x02;
			dataField = ByteUtils.intToByteList(EFIdentifier, 2);
			break;
		case 0x04:
			lc = (byte) byteContent.size();
			dataField = new ArrayList<Byte>(byteContent);
			break;
		default:
			return 0xE0100005L;
		}

		cmdField.add(lc);
		ApduBuilder builder = new ApduBuilder(timeoutA,
				ApduBuilder.CardType.EID_SMARTCARD);
		// INS 0xA4 is the ISO 7816 SELECT command; P2 is always 0, and any response data in
		// retHead is dropped, so only the status word is checked.
		builder.setCommand((byte) 0x00, (byte) 0xA4, P1, (byte) 0x00,
				cmdField, dataField);
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		return 0;
	}

	/** 
	 * Hash数据.
	 * @param algInfo TEID_HASH_ALG algInfo [In]当前需要进行Hash的HASH算法
	 * @param EFIdentifier int EFIdentifier [In]文件ID, 为0时不指定文件
	 * @param dataIn ArrayList<Byte> dataIn [In]当前需要参与Hash的数据信息
	 * @param dataOut ByteResult dataOut [Out]返回Hash信息
	 * @return long - 是否Hash成功标识
	 */
	@Override
	public final long hashData(Constants.TEID_HASH_ALG algInfo, int EFIdentifier,
			ArrayList<Byte> dataIn, ByteResult dataOut) {
		byte[] byteIn = null;
		int len = 0;
		if (null == cardReader) {
			status = 0xE0130019L;
			return status;
		}
		if (null == dataOut) {
			return 0xE0100005L;
		}
		// A null dataIn counts as zero bytes and leaves byteIn null; that is accepted only in the
		// file-only mode, which never reads byteIn.
		if (null != dataIn) {
			byteIn = ByteUtils.toByteArray(dataIn);
			len = dataIn.size();
		}

		// The mode picks where the hashed bytes come from: 0x80 means a file plus data, 0x40 the
		// file alone, and 0x00 the data alone; with neither, the call fails with 0xE0100005.
		int p1Mode = 0;
		if (EFIdentifier != 0x00 && len > 0) {
			p1Mode = 0x80;
		} else if (EFIdentifier != 0x00 && len == 0) {
			p1Mode = 0x40;
		} else if (EFIdentifier == 0x00 && len > 0) {
			p1Mode = 0x00;
		} else {
			return 0xE0100005L;
		}

		// P2 carries the algorithm: SHA-1 is 1, SHA-256 is 2 and SM3 is 3, and any other value
		// returns 0xE0100007.
		int p2Hash = 0;
		switch (algInfo) {
		case TEID_ALG_SM3:
			p2Hash = 3;
			break;
		case TEID_ALG_SHA1:
			p2Hash = 1;
			break;
		case TEID_ALG_SHA256:
			p2Hash = 2;
			break;
		default:
			// 算法标识错误
			return 0xE0100007L;
		}

		// The file-only mode and data of up to 64 bytes go out as one command with chunk flag
		// 0x01, so P1 becomes 0x41, 0x81 or 0x01.
		if (p1Mode != 0x80 && p1Mode != 0x00) {
			return sendHashChunk((byte) p1Mode, (byte) 0x01, (byte) p2Hash,
					EFIdentifier, byteIn, dataOut);
		} else if (dataIn.size() == 0) {
			return 0xE0100005L;
		} else if (dataIn.size() <= 64) {
			return sendHashChunk((byte) p1Mode, (byte) 0x01, (byte) p2Hash,
					EFIdentifier, ByteUtils.toByteArray(dataIn), dataOut);
		}

		// Longer data goes out in 64-byte pieces, the first flagged 0x00, later full pieces 0x02
		// and the final one 0x03: 150 bytes become 64 (0x00), 64 (0x02) and 22 (0x03), and 65
		// bytes become 64 (0x00) and 1 (0x03).
		int byteRemain = dataIn.size();

		// 超过64字节的数据分块发送: 首块0x00, 中间块0x02, 末块0x03
		while (byteRemain > 0) {
			int blockSize, p1;
			if (64 < byteRemain) {
				blockSize = 64;
				p1 = 0x02;
			} else {
				blockSize = byteRemain;
				p1 = 0x03;
			}
			// This test runs after the size test and overrides its flag, so the first piece is
			// always flagged 0x00.
			if (byteRemain == dataIn.size()) {
				p1 = 0x00;
			}
			byte[] block = new byte[blockSize];
			Arrays.fill(block, (byte) 0x00);
			System.arraycopy(byteIn, (dataIn.size() - byteRemain), block, 0,
					blockSize);
			// In mode 0x80 each piece repeats the file TLV, and each reply overwrites dataOut, so
			// after the loop dataOut holds only the last reply; the first failing piece stops the
			// loop and returns its code.
			long ret = sendHashChunk((byte) p1Mode, (byte) p1, (byte) p2Hash,
					EFIdentifier, block, dataOut);
			if (ret != 0) {
				return ret;
			}
			byteRemain -= blockSize;

		}

		return 0;
	}

	/** 
	 * 发送Hash数据块.
	 * @par Details: 
	 * 该方法同hashData方法一起对Hash数据以TLV结构进行封装发送
	 * @param P1 byte P1 [In]数据模式(0x80/0x40/0x00)
	 * @param selectMode byte selectMode [In]分块标识, 与P1合并为命令的P1
	 * @param P2 byte P2 [In]算法类型值
	 * @param EFIdentifier int EFIdentifier [In]文件ID
	 * @param byteIn byte[] byteIn [In]封装命令的数据
	 * @param dataOut ByteResult dataOut [Out]命令执行返回的结果
	 * @return long - 是否Hash成功标识
	 */
	private long sendHashChunk(byte P1, byte selectMode, byte P2,
			int EFIdentifier, byte[] byteIn, ByteResult dataOut) {
		byte[] bHead;
		byte lc = 0;
		// The mode bits and the chunk flag are OR'd into one P1 byte, for example 0x80 | 0x02 =
		// 0x82.
		byte cmdP1 = (byte) (P1 | selectMode);
		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		// Data is wrapped as TLVs: C0 02 followed by the two-byte file ID, and C1 with a one-byte
		// length and the data. Lc counts every byte, so mode 0x80 with 64 data bytes gives 6 + 64
		// = 70, and the one-byte C1 length holds because hashData never passes more than 64 bytes.
		if (P1 == (byte) 0x80) {
			lc = (byte) (2 + 2 + 2 + byteIn.length);
			cmdField.add((byte) 0xC0);
			cmdField.add((byte) 0x02);
			cmdField.addAll(ByteUtils.intToByteList(EFIdentifier, 2));
			cmdField.add((byte) 0xC1);
			cmdField.add((byte) byteIn.length);
			cmdField.addAll(ByteUtils.toByteList(byteIn));
		} else if (P1 == (byte) 0x00) {
			lc = (byte) (2 + byteIn.length);
			cmdField.add((byte) 0xC1);
			cmdField.add((byte) byteIn.length);
			cmdField.addAll(ByteUtils.toByteList(byteIn));
		} else if (P1 == (byte) 0x40) {
			lc = (byte) (2 + 2 + 0);
			cmdField.add((byte) 0xC0);
			cmdField.add((byte) 0x02);
			cmdField.addAll(ByteUtils.intToByteList(EFIdentifier, 2));
		}
		// A mode other than the three handled above leaves cmdField empty and Lc at 0.
		bHead = new byte[] { lc };
		long ret;
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();

		// CLA:80
		byte CLA = (byte) 0x80;
		// INS 0xC4, with P2 carrying the algorithm number chosen in hashData.
		byte INS = (byte) 0xC4;
		ApduBuilder builder = new ApduBuilder(timeoutA,
				ApduBuilder.CardType.EID_SMARTCARD);
		builder.setCommand(CLA, INS, cmdP1, P2, bHead, cmdField);
		ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		// dataOut gets a new array when it has none or one of another length, so it holds exactly
		// the reply.
		if (retHead.arrData != null && retHead.arrData.length > 0) {
			if (dataOut.arrData == null || dataOut.arrData.length != retHead.arrData.length) {
				dataOut.arrData = new byte[retHead.arrData.length];
			}
			System.arraycopy(retHead.arrData, 0, dataOut.arrData, 0,
					retHead.arrData.length);
		}
		return 0;
	}

	/** 
	 * 获取卡片的基本信息.
	 * @param abilityInfo ABILITY_INFO abilityInfo [Out]返回卡片能力信息
	 * @return long - 是否获取成功标识
	 */
	@Override
	public final long getAbility(UaiInfo.ABILITY_INFO abilityInfo) {

		ArrayList<Byte> ret = new ArrayList<Byte>();

		// Reads the fixed-length ability file through readBinary, which also selects it; the
		// offsets below reach byte 63, so the reply needs at least 64 bytes.
		long iRet = readBinary(Constants.ABILITY_FILE, 0, Constants.ABILITY_FILE_LEN, ret);
		if (0 != iRet) {
			return iRet;
		}

		// Layout used: 0-1 symmetric items, 2-3 asymmetric items, 4-5 hash items, 6-7 issuer, 8-15
		// carrier, 16 DLL version, 17-18 COS version, 19-20 chip version, 21-22 Java version, 23
		// offline flag, 24-25 file system version, 26 user asymmetric algorithm, 28-63 reserved (36
		// bytes).
		byte[] aryByte = ByteUtils.toByteArray(ret);

		// Single-byte fields are widened through a signed byte, so 0xFF is stored as -1.
		byte[] shDllVer = new byte[1];
		Arrays.fill(shDllVer, (byte) 0x00);
		System.arraycopy(aryByte, 16, shDllVer, 0, 1);
		abilityInfo.shDllVer = (short) (byte) shDllVer[0];

		byte[] shChipVer = new byte[2];
		Arrays.fill(shChipVer, (byte) 0x00);
		System.arraycopy(aryByte, 19, shChipVer, 0, 2);
		// Two-byte version fields (chip, Java, COS and file system) pass through
		// reversedPairToByteList before beBytesToShort, while the item counts at offsets 0, 2 and
		// 4 are read big-endian directly.
		ArrayList<Byte> aryChip = ByteUtils.reversedPairToByteList(shChipVer, 2);
		abilityInfo.shChipVer = ByteUtils
				.beBytesToShort(ByteUtils.toByteArray(aryChip));

		byte[] shJavaVer = new byte[2];
		Arrays.fill(shJavaVer, (byte) 0x00);
		System.arraycopy(aryByte, 21, shJavaVer, 0, 2);
		ArrayList<Byte> aryJava = ByteUtils.reversedPairToByteList(shJavaVer, 2);
		abilityInfo.shJavaVer = ByteUtils.beBytesToShort(ByteUtils
				.toByteArray(aryJava));

		byte[] shOffLineFlag = new byte[1];
		Arrays.fill(shOffLineFlag, (byte) 0x00);
		System.arraycopy(aryByte, 23, shOffLineFlag, 0, 1);
		abilityInfo.shOfflineFlag = (short) (byte) shOffLineFlag[0];

		byte[] shCosVer = new byte[2];
		Arrays.fill(shCosVer, (byte) 0x00);
		System.arraycopy(aryByte, 17, shCosVer, 0, 2);
		ArrayList<Byte> aryCos = ByteUtils.reversedPairToByteList(shCosVer, 2);
		abilityInfo.shCosVer = ByteUtils
				.beBytesToShort(ByteUtils.toByteArray(aryCos));

		byte[] symmetricItems = new byte[2];
		Arrays.fill(symmetricItems, (byte) 0x00);
		System.arraycopy(aryByte, 0, symmetricItems, 0, 2);
		abilityInfo.symmetricItems = ByteUtils.beBytesToInt(symmetricItems);

		byte[] asymmetricItems = new byte[2];
		Arrays.fill(asymmetricItems, (byte) 0x00);
		System.arraycopy(aryByte, 2, asymmetricItems, 0, 2);
		abilityInfo.asymmetricItems = ByteUtils.beBytesToInt(asymmetricItems);

		byte[] hashItems = new byte[2];
		Arrays.fill(hashItems, (byte) 0x00);
		System.arraycopy(aryByte, 4, hashItems, 0, 2);
		abilityInfo.hashItems = ByteUtils.beBytesToInt(hashItems);

		byte[] shFileSystemVer = new byte[2];
		Arrays.fill(shFileSystemVer, (byte) 0x00);
		System.arraycopy(aryByte, 24, shFileSystemVer, 0, 2);
		ArrayList<Byte> aryFileSystemVer = ByteUtils.reversedPairToByteList(shFileSystemVer, 2);
		abilityInfo.shFileSystemVer = ByteUtils.beBytesToShort(ByteUtils
				.toByteArray(aryFileSystemVer));

		// issuerOrg, idCarrier and reserved must already hold at least 2, 8 and 36 bytes; they are
		// filled in place.
		System.arraycopy(aryByte, 6, abilityInfo.issuerOrg, 0, 2);

		System.arraycopy(aryByte, 8, abilityInfo.idCarrier, 0, 8);

		// Offset 26 is copied as a raw byte, and offset 27 is not read into any field.
		abilityInfo.shUserAsymAlgType = aryByte[26];

		System.arraycopy(aryByte, 28, abilityInfo.reserved, 0, 36);

		return 0;
	}

	/** 
	 * 以非强制方式检查并选择卡片文件, 参数secure未使用.
	 * @param secure boolean secure [In]未使用
	 * @return long - 是否成功标识
	 */
	@Override
	public final long setSecureMode(boolean secure) {
		return setPinProtected(false);
	}

	/** 
	 * 检查并选择卡片文件.
	 * @param initSet boolean initSet [In]是否强制选择全部文件
	 * @return long - 是否成功标识
	 */
	@Override
	public final long setPinProtected(boolean initSet) {

		boolean isInit = true;

		// The entries come from the inherited session, and their list order is the order in which
		// files are selected.
		ArrayList<CardDetector.FileEntry> fileEntryList = session.entries;

		long ret = 0;

		// 非强制设置时先选择0x4000文件, 选择失败则需要重新选择全部文件
		if (!initSet && selectFile(Constants.ABILITY_FILE) != 0) {
			isInit = false;
		}
		// Forced mode, or a failed probe in non-forced mode, selects every entry in turn: a
		// non-zero fileId by identifier, a zero fileId by its pattern, stopping at the first
		// failure. A successful probe skips all of this and returns 0.
		boolean allSelected = true;
		if (!isInit || initSet) {
			for (int iFF = 0; iFF < fileEntryList.size(); iFF++) {
				if (fileEntryList.get(iFF).fileId != 0) {
					ret = selectFileCommand((byte) 0x00,
							fileEntryList.get(iFF).fileId,
							new ArrayList<Byte>());
					if (ret != 0) {
						allSelected = false;
						break;
					}
				} else {
					ArrayList<Byte> fileRecords = fileEntryList.get(iFF).pattern;
					ret = selectFileCommand((byte) 0x04, 0x00, fileRecords);
					if (ret != 0) {
						allSelected = false;
						break;

					}
				}
			}
			// After a failure, every entry with a non-empty pattern is selected again by content.
			// If one of those fails, its code is returned; if all pass, the method returns 0 even
			// though the first pass failed.
			if (!allSelected) {
				int iMF = 0;
				for (int iF = 0; iF < fileEntryList.size(); iF++) {
					// 对具有选择内容的文件按内容重新选择
					if (fileEntryList.get(iF).pattern != null
							&& fileEntryList.get(iF).pattern.size() != 0) {
						iMF = 1;
						ArrayList<Byte> fileRecords = fileEntryList.get(iF).pattern;
						ret = selectFileCommand((byte) 0x04, 0x00, fileRecords);
						if (ret != 0) {
							return ret;
						}
					}
				}

				// 没有可按内容选择的文件时返回之前的错误码
				if (iMF == 0) {
					return ret;
				}
			}
		}
		// With an empty entry list nothing is selected and 0 is returned.
		return 0;
	}

	/** 
	 * 发送0x84命令读取8字节数据.
	 * @param dataIndex int dataIndex [In]未使用
	 * @param dataOut ArrayList<Byte> dataOut [Out]返回的数据
	 * @return long - 是否成功标识
	 */
	@Override
	public final long getChallenge(int dataIndex, ArrayList<Byte> dataOut) {
		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}

		long timeout = timeoutA;

		ApduBuilder builder = new ApduBuilder(timeout,
				ApduBuilder.CardType.EID_SMARTCARD);

		status = 0xE0100001L;

		long ret;

		// The five bytes are class 0x00, INS 0x84 (ISO 7816 GET CHALLENGE), P1 and P2 left 0, and
		// a last byte of 8, asking the card for 8 bytes.
		byte[] vApdu = new byte[5];
		vApdu[1] = (byte) 0x84;
		vApdu[4] = (byte) 8;
		vApdu[4] = (byte) 8;
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();

		builder.setCommand(vApdu);
		ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}

		// The reply bytes are appended to dataOut, which is not cleared first.
		for (int i = 0; i < retHead.arrData.length; i++) {
			dataOut.add(retHead.arrData[i]);
		}

		status = 0;
		return status;

	}

	/** 
	 * 非对称加密处理.
	 * @par Details: 
	 * 报文结构为索引标签(C0)+索引+数据标签(C1)+数据长度+数据内容
	 * @param algInfo TEID_ASYMMERTIC_ALG algInfo [In]当前的非对称算法类型
	 * @param EFIdentifier int EFIdentifier [In]当前进行非对称加密索引
	 * @param dataIn ArrayList<Byte> dataIn [In]当前输入的数据
	 * @param dataOut ArrayList<Byte> dataOut [Out]当前返回的数据
	 * @return long 执行成功标识
	 */
	@Override
	public final long asymmetricEncrypt(Constants.TEID_ASYMMERTIC_ALG algInfo,
			int EFIdentifier, ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {

		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}

		long timeout = timeoutA;

		ApduBuilder builder = new ApduBuilder(timeout,
				ApduBuilder.CardType.EID_SMARTCARD);

		status = 0xE0100001L;

		long ret;

		// The index is checked before the algorithm switch, so an out-of-range index fails with
		// the preset 0xE0100001 even when the algorithm is also unsupported.
		if (!isWithinMaxKeyId(EFIdentifier)) {
			return status;
		}

		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		byte[] vApdu = new byte[4];
		// Each RSA size requires input of exactly the modulus length (128, 160 or 256 bytes) and
		// otherwise returns 0xE0100006; under INS 0x46 with P1 0xC0, P2 0, 1 or 2 tells the sizes
		// apart.
		switch (algInfo) {
		case TEID_ALG_RSA1024:
			if (dataIn.size() != 128) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x46;
			vApdu[2] = (byte) 0xc0;
			vApdu[3] = (byte) 0x00;
			// The C0 tag holds the two-byte key index, then C1 opens the data with a BER length:
			// 0x81 0x80 means 128 and 0x81 0xA0 means 160. The data itself is appended after the
			// switch.
			cmdField.add((byte) 0xc0);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x81);
			cmdField.add((byte) 0x80);
			break;
		case TEID_ALG_RSA1280:
			if (dataIn.size() != 160) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x46;
			vApdu[2] = (byte) 0xc0;
			vApdu[3] = (byte) 0x01;
			cmdField.add((byte) 0xc0);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x81);
			cmdField.add((byte) 0xa0);
			break;
		case TEID_ALG_RSA2048:
			if (dataIn.size() != 256) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x46;
			vApdu[2] = (byte) 0xc0;
			vApdu[3] = (byte) 0x02;

			cmdField.add((byte) 0xc0);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			// A length of 256 needs the three-byte form 0x82 0x01 0x00.
			cmdField.add((byte) 0x82);
			cmdField.add((byte) 0x01);
			cmdField.add((byte) 0x00);
			break;
		case TEID_ALG_SM2_1:
			// SM2 uses INS 0x4C: P2 0 takes exactly 96 bytes, and P2 1 takes any size up to 65535,
			// written as a two-byte length after 0x82.
			if (dataIn.size() != 96) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x4c;
			vApdu[2] = (byte) 0x00;
			vApdu[3] = (byte) 0x00;
			cmdField.add((byte) 0xc0);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x82);
			cmdField.add((byte) 0x00);
			cmdField.add((byte) 0x60);
			break;
		case TEID_ALG_SM2_2:
			if (dataIn.size() > 65535) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x4c;
			vApdu[2] = (byte) 0x00;
			vApdu[3] = (byte) 0x01;
			cmdField.add((byte) 0xc0);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x82);
			cmdField.add((byte) (dataIn.size() >> 8 & 0xff));
			cmdField.add((byte) dataIn.size());

			break;
		// 注意此处为空处理
		case TEID_ALG_SM2_3:
			break;
		default:
			// 算法标识错误
			status = 0xE0100007L;
			return status;
		}
		// The input follows the tag headers; for RSA-1024 that makes 7 + 128 = 135 bytes, sent as
		// the one-byte Lc 0x87.
		cmdField.addAll(dataIn);
		// Lc is encoded from the final cmdField size using width lcWidth.
		builder.setCommand(vApdu, ByteUtils.intToByteList(cmdField.size(),
				lcWidth), cmdField);
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		// Returned bytes are appended to dataOut, which is not cleared, and an empty reply leaves
		// it unchanged.
		if (retHead.arrData != null) {
			for (int i = 0; i < retHead.arrData.length; i++) {
				dataOut.add(retHead.arrData[i]);
			}
		}
		status = 0;
		return status;
	}

	/** 
	 * 非对称解密处理.
	 * @par Details: 
	 * 报文结构为索引标签(C2)+索引+数据标签(C1)+数据长度+数据内容
	 * @param algInfo TEID_ASYMMERTIC_ALG algInfo [In]当前的解密算法类型
	 * @param EFIdentifier int EFIdentifier [In]当前进行非对称解密索引
	 * @param dataIn ArrayList<Byte> dataIn [In]当前待解密的数据
	 * @param dataOut ArrayList<Byte> dataOut [Out]当前返回的数据
	 * @return long 执行成功标识
	 */
	@Override
	public final long asymmetricDecrypt(Constants.TEID_ASYMMERTIC_ALG algInfo,
			int EFIdentifier, ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {
		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}

		long timeout = timeoutA;

		ApduBuilder builder = new ApduBuilder(timeout,
				ApduBuilder.CardType.EID_SMARTCARD);

		status = 0xE0100001L;

		long ret;

		if (!isWithinMaxKeyId(EFIdentifier)) {
			return status;
		}

		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		byte[] vApdu = new byte[4];
		// Decryption tags the key index with C2 instead of C0; RSA uses INS 0x48 with P1 0x40 and
		// P2 0, 1 or 2 for 128, 160 or 256 input bytes.
		switch (algInfo) {
		case TEID_ALG_RSA1024:
			if (dataIn.size() != 128) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x48;
			vApdu[2] = (byte) 0x40;
			vApdu[3] = (byte) 0x00;
			cmdField.add((byte) 0xc2);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x81);
			cmdField.add((byte) 0x80);
			break;
		case TEID_ALG_RSA1280:
			if (dataIn.size() != 160) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x48;
			vApdu[2] = (byte) 0x40;
			vApdu[3] = (byte) 0x01;
			cmdField.add((byte) 0xc2);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x81);
			cmdField.add((byte) 0xa0);
			break;
		case TEID_ALG_RSA2048:
			if (dataIn.size() != 256) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x48;
			vApdu[2] = (byte) 0x40;
			vApdu[3] = (byte) 0x02;

			cmdField.add((byte) 0xc2);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x82);
			cmdField.add((byte) 0x01);
			cmdField.add((byte) 0x00);
			break;
		// Both SM2 variants use INS 0x4E and accept exactly 32 bytes, told apart by P2 0 or 1,
		// with the length written as 0x82 0x00 0x20.
		case TEID_ALG_SM2_1:
			if (dataIn.size() != 32) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x4e;
			vApdu[2] = (byte) 0x00;
			vApdu[3] = (byte) 0x00;
			cmdField.add((byte) 0xc2);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x82);
			cmdField.add((byte) 0x00);
			cmdField.add((byte) 0x20);
			break;
		case TEID_ALG_SM2_2:
			if (dataIn.size() != 32) {
				status = 0xE0100006L;
				return status;
			}
			vApdu[0] = (byte) 0x80;
			vApdu[1] = (byte) 0x4e;
			vApdu[2] = (byte) 0x00;
			vApdu[3] = (byte) 0x01;
			cmdField.add((byte) 0xc2);
			cmdField.add((byte) 0x02);
			cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
			cmdField.add((byte) EFIdentifier);
			cmdField.add((byte) 0xc1);
			cmdField.add((byte) 0x82);
			cmdField.add((byte) (dataIn.size() >> 8));
			cmdField.add((byte) dataIn.size());
			break;
		default:
			// 算法标识错误
			status = 0xE0100007L;
			return status;
		}
		cmdField.addAll(dataIn);
		builder.setCommand(vApdu, ByteUtils.intToByteList(cmdField.size(),
				lcWidth), cmdField);
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		for (int i = 0; i < retHead.arrData.length; i++) {
			dataOut.add(retHead.arrData[i]);
		}

		status = 0;
		return status;
	}

	/** 
	 * 对称密钥数据处理(INS 0x4A).
	 * @par Details: 
	 * EFIdentifier为0时数据长度须等于算法密钥长度, 否则数据按algForInput指定的非对称算法封装
	 * @param dataIn [In]待处理数据
	 * @param algInfo [In]对称算法
	 * @param EFIdentifier [In]非对称密钥索引, 为0时不使用
	 * @param cryptOperation [In]字节序
	 * @param RetNum [In/Out]输入为0XFF算法时的P2低3位, 输出为返回值加1
	 * @param algForInput [In]EFIdentifier非0时使用的非对称算法
	 * @return long 执行成功标识
	 */
	@Override
	public final long importSymmetricKey(ArrayList<Byte> dataIn,
			Constants.TEID_SYMMERTIC_ALG algInfo, int EFIdentifier,
			Constants.TEID_END_ORDER cryptOperation, UaiInfo.IntResult RetNum,
			Constants.TEID_ASYMMERTIC_ALG algForInput) {

		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}
		long timeout = timeoutA;
		ApduBuilder builder = new ApduBuilder(timeout,
				ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;

		long ret;
		byte lc = 0;
		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		// A zero EFIdentifier means no wrapping key, so the key value is sent directly and its
		// length must match the algorithm; a non-zero one is range-checked and wraps the key with
		// algForInput.
		boolean enableIndex = EFIdentifier != 0;
		if (enableIndex && !isWithinMaxKeyId(EFIdentifier)) {
			return status;
		}

		int p1Alg, lastBlockLen;
		// P1 carries the algorithm code, and lastBlockLen is the key length in bytes that plain
		// input must match; the 0XFF case has length 0.
		switch (algInfo) {
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
			p1Alg = 0x01;
			lastBlockLen = 16;
			break;
		case TEID_ALG_DES:
			p1Alg = 0x04;
			lastBlockLen = 8;
			break;
		case TEID_ALG_TDES:
			p1Alg = 0x05;
			lastBlockLen = 16;
			break;
		case TEID_ALG_TDES_192:
			p1Alg = 0x06;
			lastBlockLen = 24;
			break;
		case TEID_ALG_AES:
			p1Alg = 0x07;
			lastBlockLen = 16;
			break;
		case TEID_ALG_SSF33:
			p1Alg = 0x02;
			lastBlockLen = 16;
			break;
		case TEID_ALG_0XFF:
			p1Alg = 0xff;
			lastBlockLen = 0;
			break;
		default:
			// 算法标识错误
			status = 0xE0100007L;
			return status;
		}

		// P2 is built from bits: 0x80 when an index is used, 0x60 for RSA-2048 or 0x20 for SM2
		// wrapping (RSA-1024 adds nothing), 0x10 for big-endian order, and the low three bits from
		// RetNum for 0XFF or 1 otherwise. AES wrapped by RSA-1024 in big order gives P1 0x07 and
		// P2 0x91.
		byte p2Mode = enableIndex ? (byte) 0x80 : 0x00;
		if (enableIndex) {
			switch (algForInput) {
			case TEID_ALG_RSA1024:
				break;
			case TEID_ALG_RSA2048:
				p2Mode |= 0x60;
				break;
			case TEID_ALG_SM2_1:
			case TEID_ALG_SM2_2:
				p2Mode |= 0x20;
				break;
			default:
				// 算法标识错误
				status = 0xE0100007L;
				return status;
			}
		}
		if (null == cryptOperation) {
			status = 0xE0100005L;
			return status;
		}
		switch (cryptOperation) {
		case TEID_SMALL_ORDER:
			break;
		case TEID_BIG_ORDER:
			p2Mode = (byte) (p2Mode | 0x10);
			break;
		default:
			status = 0xE0100005L;
			return status;
		}
		switch (algInfo) {
		case TEID_ALG_0XFF:
			// RetNum is read here for 0XFF and written after every successful call, so it must not
			// be null.
			p2Mode = (byte) (p2Mode | RetNum.iResult & 7);
			break;
		default:
			p2Mode = (byte) (p2Mode | 1);
			break;
		}

		if (enableIndex) {
			switch (algForInput) {
			case TEID_ALG_RSA1024:
				// With RSA-1024 the data is the C2 index TLV, then C1 0x81 0x80 and the wrapped
				// key; 0x87 is 7 + 128, matching a 128-byte input.
				lc = (byte) 0x87;
				cmdField.add((byte) 0xc2);
				cmdField.add((byte) 0x02);
				cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
				cmdField.add((byte) EFIdentifier);
				cmdField.add((byte) 0xc1);
				cmdField.add((byte) 0x81);
				cmdField.add((byte) 0x80);
				cmdField.addAll(dataIn);
				break;
			case TEID_ALG_RSA2048:
				lc = (byte) 0x08;
				cmdField.add((byte) 0xc2);
				cmdField.add((byte) 0x02);
				cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
				cmdField.add((byte) EFIdentifier);
				cmdField.add((byte) 0xc1);
				cmdField.add((byte) 0x82);
				cmdField.add((byte) 0x01);
				cmdField.add((byte) 0x00);
				cmdField.addAll(dataIn);
				break;
			case TEID_ALG_SM2_1:
			case TEID_ALG_SM2_2:
				// For SM2, Lc is lastBlockLen + 104 (120 for a 16-byte key), while the C1 length
				// is taken from the actual input size.
				lc = (byte) (lastBlockLen + 104);
				cmdField.add((byte) 0xc2);
				cmdField.add((byte) 0x02);
				cmdField.add((byte) (EFIdentifier >> 8 & 0xff));
				cmdField.add((byte) EFIdentifier);
				cmdField.add((byte) 0xc1);
				cmdField.add((byte) 0x82);
				cmdField.add((byte) (dataIn.size() >> 8 & 0xff));
				cmdField.add((byte) dataIn.size());
				cmdField.addAll(dataIn);
				break;
			default:
				// 算法标识错误
				status = 0xE0100007L;
				return status;
			}
		} else {
			// Without an index the input length must equal lastBlockLen: 8 bytes for DES go out as
			// C1 08 plus the key, with Lc 10, P1 0x04 and P2 0x01 in little-endian order. For 0XFF
			// the input must be empty, so only the header is sent, with Lc 0.
			if (lastBlockLen != dataIn.size()) {
				status = 0xE0100006L;
				return status;
			}
			if (algInfo != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
				cmdField.add((byte) 0xc1);
				cmdField.add((byte) lastBlockLen);
				lc = (byte) (lastBlockLen + 2);
				cmdField.addAll(dataIn);
			}
		}

		// An extra trailing 0x00 is given to setCommand after the data field.
		builder.setCommand((byte) 0x80, (byte) 0x4A, (byte) p1Alg, p2Mode,
				ByteUtils.intToByteList(lc, lcWidth), cmdField, (byte) 0x00);
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		// On success RetNum is 0 for 0XFF; for other algorithms it is the reply read little-endian
		// plus 1, so a reply of 03 00 gives 4 and no reply data gives 1.
		RetNum.iResult = 0;
		if (algInfo != Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF) {
			if (retHead.arrData != null) {
				RetNum.iResult = ByteUtils.leBytesToInt(retHead.arrData);
			}
			RetNum.iResult++;
		}
		status = 0;
		return status;
	}

	/** 
	 * 对称密钥初始化.
	 * @param EFIdentifier [In]索引ID
	 * @param algInfo [In]对称加密算法
	 * @param keyData [Out]返回数据(去掉前2字节)
	 * @return long 执行成功标识
	 */
	@Override
	public final long symmetricInit(int EFIdentifier, Constants.TEID_SYMMERTIC_ALG algInfo,
			ArrayList<Byte> keyData) {
		if (null == cardReader) {
			status = 0xE0130019L;
			return status;
		}
		status = 0xE0100001L;
		// keyData is emptied before the index check, so any later failure leaves it empty.
		if (null == keyData || null == algInfo) {
			status = 0xE0100005L;
			return status;
		}
		if (keyData.size() > 0) {
			keyData.clear();
		}
		// Only the low three bits of EFIdentifier are checked, and P2 becomes (EFIdentifier - 1) &
		// 7, so index 1 maps to 0, 3 to 2, and 0 to 7.
		if (!isWithinMaxSymKeyIndex(EFIdentifier & 0x07)) {
			return status;
		}
		int algKeyLength = 0xFF, p2EncAlg = 0;
		byte symmetricIndex = (byte) 0x00;
		// The algorithm code goes in P1, and algKeyLength sets the fifth byte of the command.
		switch (algInfo) {
		case TEID_ALG_SM1:
		case TEID_ALG_SM1_16:
			p2EncAlg = 0x01;
			algKeyLength = 16;
			break;
		case TEID_ALG_DES:
			p2EncAlg = 0x04;
			algKeyLength = 8;
			break;
		case TEID_ALG_TDES:
			p2EncAlg = 0x05;
			algKeyLength = 16;
			break;
		case TEID_ALG_TDES_192:
			p2EncAlg = 0x06;
			algKeyLength = 16;
			break;
		case TEID_ALG_AES:
			p2EncAlg = 0x07;
			algKeyLength = 16;
			break;
		case TEID_ALG_SSF33:
			p2EncAlg = 0x02;
			algKeyLength = 16;
			break;
		default:
			// 算法标识错误
			status = 0xE0100007L;
			return status;
		}
		symmetricIndex |= ((byte) ((EFIdentifier - 0x01) & 0x07));
		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		// The command is only these five bytes: 80 D8, P1, P2, and 2 + algKeyLength. No data field
		// is sent, and the last byte sits in the ISO 7816 Le position, 18 for a 16-byte key.
		cmdField.add((byte) 0x80);
		cmdField.add((byte) 0xd8);
		cmdField.add((byte) p2EncAlg);
		cmdField.add((byte) symmetricIndex);
		cmdField.add((byte) (2 + algKeyLength));

		ApduBuilder builder = new ApduBuilder(timeoutA,
				ApduBuilder.CardType.EID_SMARTCARD);
		builder.setCommand(cmdField);
		ByteResult retHead = new ByteResult();
		ByteResult rApdu = new ByteResult();
		long ret = cardReader.SendApdu(builder.toBytes(), retHead, rApdu);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(rApdu.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		// 返回数据的前2字节不计入结果
		byte[] retData = Arrays.copyOfRange(retHead.arrData, 2,
				retHead.arrData.length);
		// The first two reply bytes are skipped, so a reply of exactly 2 bytes leaves keyData
		// empty.
		for (int i = 0; i < retData.length; i++) {
			keyData.add(retData[i]);
		}
		return 0;
	}

	/** 
	 * 对称加解密, 数据按算法块大小分块发送.
	 * @param encrypt [In]为true时P2不置0x80位
	 * @param algInfo [In]对称算法
	 * @param keyIndex [In]密钥索引
	 * @param mode [In]对称模式(仅支持ECB/CBC)
	 * @param iv [In]初始向量
	 * @param dataIn [In]输入数据
	 * @param dataOut [Out]输出数据
	 * @return long 执行成功标识
	 */
	@Override
	public final long symmetricCrypt(boolean encrypt,
			Constants.TEID_SYMMERTIC_ALG algInfo, int keyIndex,
			Constants.TEID_SYMMERTIC_MODE mode, ArrayList<Byte> iv,
			ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {
		ArrayList<Byte> firstIv = null;
		ArrayList<Byte> blockOut = new ArrayList<Byte>();
		status = 0xE0100001L;
		int blockSize;
		// Block size is 8 for the DES family and 16 for SM1_16 and SSF33; SM1, AES and any other
		// algorithm return 0xE0100007.
		switch (algInfo) {
		case TEID_ALG_DES:
			blockSize = 8;
			break;
		case TEID_ALG_TDES:
			blockSize = 8;
			break;
		case TEID_ALG_TDES_192:
			blockSize = 8;
			break;
		case TEID_ALG_SM1_16:
			blockSize = 16;
			break;
		case TEID_ALG_SSF33:
			blockSize = 16;
			break;
		default:
			// 算法标识错误
			status = 0xE0100007L;
			return status;
		}
		switch (mode) {
		case TEID_MODE_ECB:
		case TEID_MODE_CBC: {
			// An empty iv counts as none for the first block of a multi-block run, while the
			// single-block path passes iv as given.
			if (iv != null && iv.size() > 0) {
				firstIv = iv;
			}
			// keyIndex is lowered by one here, once, so a caller's key 1 reaches the card as 0.
			keyIndex--;
			int size = dataIn.size();
			// Input of at most one block goes out as one command with blockFlag 0, writing
			// straight into dataOut.
			if (size <= blockSize) {
				return symmetricCryptWithIv(encrypt, keyIndex, mode, 0, dataIn,
						dataOut, iv);
			}
			// 首块
			ArrayList<Byte> block = new ArrayList<Byte>();
			// The first blockSize bytes go out with blockFlag 1, the only block of a run that
			// carries the key index and iv.
			for (int i = 0; i < blockSize; i++) {
				block.add(dataIn.get(i));
			}
			if (symmetricCryptWithIv(encrypt, keyIndex, mode, 1, block,
					blockOut, firstIv) != 0) {
				// A block failure returns the status set by symmetricCryptWithIv, and output
				// already appended stays in dataOut.
				return status;
			}
			// Output is gathered per block in blockOut and appended in order, so dataOut ends with
			// the results of all blocks in sequence.
			dataOut.addAll(blockOut);
			blockOut.clear();
			// 中间块
			int remain = size - blockSize;
			int blockNo = 1;
			// The loop stops once no more than a block remains, so the last command always holds 1
			// to blockSize bytes: 40 bytes in 16-byte blocks become 16 (flag 1), 16 (flag 2) and 8
			// (flag 3), and 32 bytes become 16 (flag 1) and 16 (flag 3).
			while (remain > blockSize) {
				block.clear();
				for (int i = blockNo * blockSize; i < blockNo * blockSize
						+ blockSize; i++) {
					block.add(dataIn.get(i));
				}
				// Middle and last blocks carry only data, with no key index or iv.
				if (symmetricCryptWithIv(encrypt, keyIndex, mode, 2, block,
						blockOut, null) != 0) {
					return status;
				}
				dataOut.addAll(blockOut);
				blockOut.clear();
				remain -= blockSize;
				blockNo++;
			}
			// 末块
			block.clear();
			for (int i = blockNo * blockSize; i < blockNo * blockSize
					+ remain; i++) {
				block.add(dataIn.get(i));
			}
			if (symmetricCryptWithIv(encrypt, keyIndex, mode, 3, block,
					blockOut, null) != 0) {
				return status;
			}
			dataOut.addAll(blockOut);
			status = 0;
			return status;
		}
		// Any mode other than ECB or CBC returns 0xE0100005.
		default:
			status = 0xE0100005L;
			return status;
		}
	}

	/** 
	 * 发送单个对称加解密数据块(INS 0xFA).
	 * @param encrypt [In]为true时P2不置0x80位
	 * @param keyIndex [In]密钥索引
	 * @param mode [In]对称模式
	 * @param blockFlag [In]0:单块 1:首块 2:中间块 3:末块
	 * @param dataIn [In]数据块
	 * @param dataOut [Out]输出数据
	 * @param iv [In]初始向量, ECB模式不使用
	 * @return long 执行成功标识
	 */
	@Override
	public final long symmetricCryptWithIv(boolean encrypt, int keyIndex,
			Constants.TEID_SYMMERTIC_MODE mode, int blockFlag,
			ArrayList<Byte> dataIn, ArrayList<Byte> dataOut, ArrayList<Byte> iv) {
		if (null == cardReader) {
			status = 0xE0130019L;
			return 0xE0130019L;
		}
		ApduBuilder builder = new ApduBuilder(timeoutA,
				ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;
		// P1 is the blockFlag itself. For blocks 0 and 1, P2 is 0x40 when encrypting and 0xC0 when
		// decrypting, plus 1 in CBC mode; blocks 2 and 3 use P2 0.
		int cryptFlag = encrypt ? 0x00 : 0x80;
		byte p2Mode;
		switch (blockFlag) {
		case 0:
		case 1:
			p2Mode = (byte) (cryptFlag | 0x40);
			break;
		case 2:
		case 3:
			p2Mode = 0;
			break;
		default:
			status = 0xE0100005L;
			return status;
		}
		switch (mode) {
		case TEID_MODE_ECB:
			// ECB drops any iv, so none is sent whatever the caller passed.
			iv = null;
			break;
		case TEID_MODE_CBC:
			if (blockFlag != 0 && blockFlag != 1) {
				break;
			}
			p2Mode |= 1;
			break;
		default:
			status = 0xE0100005L;
			return status;
		}
		ArrayList<Byte> cmdField = new ArrayList<Byte>();
		// Blocks 0 and 1 start with 00 00 and the two-byte key index, then the iv and the data.
		// With CBC, key index 2, an 8-byte iv and 8 data bytes, that is 20 bytes, sent as Lc 0x14
		// with P1 0x00 and P2 0x41 when encrypting.
		switch (blockFlag) {
		case 0:
		case 1:
			cmdField.add((byte) 0x00);
			cmdField.add((byte) 0x00);
			cmdField.add((byte) (keyIndex >> 8 & 0xff));
			cmdField.add((byte) keyIndex);
			if (iv != null) {
				cmdField.addAll(iv);
			}
			cmdField.addAll(dataIn);
			break;
		case 2:
		case 3:
			cmdField.addAll(dataIn);
			break;
		default:
			status = 0xE0100005L;
			return status;
		}
		builder.setCommand((byte) 0x80, (byte) 0xFA, (byte) blockFlag, p2Mode,
				ByteUtils.intToByteList(cmdField.size(), lcWidth), cmdField);
		ByteResult retHead = new ByteResult(), retInfo = new ByteResult();
		long ret = cardReader.SendApdu(builder.toBytes(), retHead, retInfo);
		if (ret != 0) {
			status = ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(retInfo.arrData);
		if (sw != 0x9000) {
			status = 0xE0100000L | sw;
			return status;
		}
		// Reply bytes are appended to dataOut, which is not cleared here.
		for (int i = 0; i < retHead.arrData.length; i++) {
			dataOut.add(retHead.arrData[i]);
		}
		status = 0;
		return status;
	}

	/**
	 * Encrypting entry point: reorders the arguments into symmetricCrypt with encrypt true, so the
	 * first or only block is sent with P2 0x40, or 0x41 in CBC mode.
	 */
	@Override
	public final long symmetricOp(int keyIndex,
			Constants.TEID_SYMMERTIC_MODE mode, ArrayList<Byte> iv,
			Constants.TEID_SYMMERTIC_ALG algInfo, ArrayList<Byte> dataIn,
			ArrayList<Byte> dataOut) {
		return symmetricCrypt(true, algInfo, keyIndex, mode, iv, dataIn, dataOut);
	}

	/**
	 * Same as symmetricOp but with encrypt false, so the first or only block gets P2 0xC0, or 0xC1
	 * in CBC mode.
	 */
	@Override
	public final long symmetricOpReverse(int keyIndex,
			Constants.TEID_SYMMERTIC_MODE mode, ArrayList<Byte> iv,
			Constants.TEID_SYMMERTIC_ALG algInfo, ArrayList<Byte> dataIn,
			ArrayList<Byte> dataOut) {
		return symmetricCrypt(false, algInfo, keyIndex, mode, iv, dataIn, dataOut);
	}

}
