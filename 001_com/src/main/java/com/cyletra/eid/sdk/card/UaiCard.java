/*
 * Drives an eID smart card through the shared cardReader by building ISO 7816-style APDUs with
 * ApduBuilder. It covers PIN verify and change, SELECT and chunked READ BINARY, on-card hashing,
 * asymmetric encrypt and decrypt, symmetric key import, and chunked symmetric crypt. Most
 * card-facing methods follow one path: return the reader-missing code when cardReader is null,
 * preset status to a default failure, build and send the command, then map any status word other
 * than 0x9000 to 0xE0100000 OR the word. The status field keeps the last result and each call
 * overwrites it. Several operations need an order: readBinary selects before reading, and
 * multi-packet hashing and symmetric crypt send first, middle and last packets in sequence.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.apdu.ByteUtils;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Final command set for one card type; the constructor fills the limit fields that the range
 * checks, Lc encoding and read chunking below depend on.
 */
public final class UaiCard extends CardCommandSet {

	/**
	 * Sets the limits used by every other method here: offsets up to 0x7FFF, key ids up to 0xFFFF,
	 * symmetric key index up to 5, and the timeout handed to every ApduBuilder.
	 */
	public UaiCard(){
		// getPinMinMaxLen reports minPinLen and maxPinLen as the PIN limits, 4 to 12.
		minPinLen=0x04;//PIN的最小最大长度
		maxPinLen=0x0C;
		maxOffset=0x7FFF;
		maxKeyId=0xFFFF;
		maxSymKeyIndex=0x05;
		lcWidth=0x01;//Lc位数
		timeoutA=0x1000L;
		// maxReadLen caps each READ BINARY at 0xF0 = 240 bytes.
		maxReadLen=0xF0;//单次读取的最大长度
	}

	@Override
	public final long getPinMinMaxLen(UaiInfo.PinMinMaxLen lenInfo) {
		lenInfo.ulMin = minPinLen;
		lenInfo.ulMax = maxPinLen;
		status = 0;
		return 0;
	}

	@Override
	public final long verifyPin(String strPin, UaiInfo.PinResult pinResult) {
		long ret = 0;
		byte ins=(byte)0x20;//指令操作码
		
		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}
		
		// A null strPin throws here, before status is preset to the default failure.
		String strPinCopy = new String(strPin);

		//默认失败
		status = 0xE0100001L;

		// pinResult is reset before the length check, so a rejected length still reports unlocked
		// with zero retries.
		if(pinResult != null)
		{
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;			
		}
		
		//根据PIN长度
		if(!isWithinRange(strPin.length())){
			return status;
		}
		
		// Odd-length PINs get an F nibble so every digit fills a whole byte: "1234" becomes 0x12
		// 0x34, and "12345" becomes "12345F", giving 0x12 0x34 0x5F.
		if(strPinCopy.length() % 2 == 1){
			strPinCopy = strPinCopy + "F";
		}

		//将PIN按十六进制字符串转换成字节
		byte[] pinByte = ByteUtils.fromHex(strPinCopy);
		// Only an empty conversion result is rejected here; the length check above has already
		// passed.
		if(pinByte.length == 0){//非法参数
			status = 0xE0100005L;
			return status;
		}
		// Lc is the packed byte count, for example 3 for the padded "12345F".
		byte[] Lc = new byte[] { (byte) pinByte.length };
		byte p1 = (byte)0x00;
		byte p2 = (byte)0x00;

		int sw=0;
		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		builder.setCommand((byte) 0x00, ins, p1, p2, Lc, pinByte);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			// The two status bytes are read big-endian, so 0x90 0x00 becomes 0x9000.
			sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if (sw != 0x9000) {
				if ((sw & 0xFFFF) == 0x6A86) {//以P2=0x81重试一次
					builder.setCommand((byte) 0x00, ins, p1, (byte) 0x81, Lc, pinByte);
					ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
					if (ret != 0) {
						status = ret;
						return status;
					}
					sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
				}
				// Masking to 16 bits makes this check hold whether the status came from the first
				// send or from the P2 0x81 retry.
				if ((sw & 0xFFFF) != 0x9000) {
					if (pinResult != null) {
						if (((sw & 0xFFFF) == 0x6983) || ((sw & 0xFFFF) == 0x6984)) {
							pinResult.bIsLock = true;
						} else if ((sw & 0xFFF0) == 0x63C0) {
							pinResult.iRetryNum = (sw & 0xF);
							if (pinResult.iRetryNum == 0) {
								pinResult.bIsLock = true;
							}
						}
					}
					// The card's status word is folded into the low bits of the result: 0x63C2
					// becomes 0xE01063C2.
					status = 0xE0100000L | sw;
				} else {
					status = 0;
				}
			} else {
				status = 0;
			}
		} else {
			status = ret;
		}
		return status;
	}

	@Override
	public final long changePin(String oldPin, String newPin, UaiInfo.PinResult pinResult) {
		long ret = 0;
		byte ins=(byte)0x5E;//指令操作码

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}

		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		//默认失败
		status = 0xE0100001L;

		if((!isWithinRange(oldPin.length())) || (!isWithinRange(newPin.length()))){
			return status;
		}

		if(pinResult != null)
		{
			pinResult.bIsLock = false;
			pinResult.iRetryNum = 0;			
		}

		String oldPinCopy = new String(oldPin);
		String newPinCopy = new String(newPin);

		// Each PIN is padded separately, so the two halves can differ in byte length.
		if(oldPinCopy.length() % 2 == 1){
			oldPinCopy = oldPinCopy + "F";
		}
		if(newPinCopy.length() % 2 == 1){
			newPinCopy = newPinCopy + "F";
		}

		//将PIN按十六进制字符串转换成字节
		byte[] oldPinByte = ByteUtils.fromHex(oldPinCopy);
		byte[] newPinByte = ByteUtils.fromHex(newPinCopy);
		if(oldPinByte.length == 0 || newPinByte.length == 0){//非法参数
			status = 0xE0100005L;
			return status;
		}
		// Lc counts both PINs and the separator: old "1234" (2 bytes) plus 1 plus new "123456" (3
		// bytes) gives 6.
		byte[] Lc = new byte[] { (byte) (oldPinByte.length+1+newPinByte.length) };
		byte p1 = (byte)0x01;
		byte p2 = (byte)0x00;
		
		int sw=0;
		//旧PIN、0xFF分隔符、新PIN
		ArrayList<Byte> oldPinList = ByteUtils.toByteList(oldPinByte);
		oldPinList.add((byte) 0xFF);
		oldPinList.addAll(ByteUtils.toByteList(newPinByte));
		builder.setCommand((byte) 0x80, ins, p1, p2, Lc, oldPinList);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if (sw != 0x9000) {
				if ((sw & 0xFFFF) == 0x6A86) {//以P2=0x81重试一次
					builder.setCommand((byte) 0x80, ins, p1, (byte) 0x81, Lc, oldPinList);
					ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
					if (ret != 0) {
						status = ret;
						return status;
					}
					sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
				}
				if ((sw & 0xFFFF) != 0x9000) {
					if (pinResult != null) {
						if (((sw & 0xFFFF) == 0x6983) || ((sw & 0xFFFF) == 0x6984)) {
							pinResult.bIsLock = true;
						} else if ((sw & 0xFFF0) == 0x63C0) {
							pinResult.iRetryNum = (sw & 0xF);
							if (pinResult.iRetryNum == 0) {
								pinResult.bIsLock = true;
							}
						}
					}
					status = 0xE0100000L | sw;
				} else {
					status = 0;
				}
			} else {
				status = 0;
			}
		} else {
			status = ret;
		}
		return status;
	}

	@Override
	public final long initialize() {
		return setPinProtected(true);
	}

	@Override
	public final long readBinary(int imStartId, int offsetPos, int offsetLen, ArrayList<Byte> data) {
		long ret = 0;

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}

		if(!isWithinMaxOffset(0)){
			return 0xE010001EL;
		}

		ret = selectFile(imStartId);
		if(ret!=0){
			return ret;
		}

		// A zero length delegates to readApduData with length 0 instead of the chunked loop below.
		if(offsetLen==0){
			return readApduData(imStartId, offsetPos, data);
		}

		//按每次最多flagsB字节分段读取
		int nReadLen = offsetLen;
		int offset=offsetPos;
		while(nReadLen>0){
			// The running offset goes into P1 (high byte) and P2 (low byte): offset 0x01E0 is sent
			// as P1 0x01, P2 0xE0.
			byte offsetHi=(byte) ((offset >> 8) & 0xFF);
			byte offsetLo=(byte) (offset & 0xFF);
			byte[] readLen = new byte[1];
			// Chunk sizes come from the remaining count: offsetLen 500 reads 240 at offset 0, 240
			// at offset 240, then 20 at offset 480.
			if(maxReadLen<nReadLen){
				readLen[0] = (byte) maxReadLen;
			}else{
				readLen[0] = (byte)( nReadLen );
			}

			ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
			builder.setCommand((byte)0x00, (byte)0xB0, offsetHi, offsetLo, readLen);
			ByteResult ctrl_bytes = new ByteResult();
			ByteResult sw_bytes = new ByteResult();
			ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
			if(ret == 0){
				int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
				if(sw != 0x9000){
					status=0xE0100000L | sw;
					return status;
				}
			} else {
				status=ret;
				return status;
			}

			if(ctrl_bytes.arrData != null){
				for(int i = 0; i < ctrl_bytes.arrData.length; i++) {
					data.add(Byte.valueOf(ctrl_bytes.arrData[i]));
				}
			}
			// Offset and remaining count move by the requested length, not by how many bytes the
			// card returned, so a short reply does not lengthen the loop.
			offset=offset+(readLen[0]&0xFF);
			nReadLen=nReadLen-(readLen[0]&0xFF);
		}
		return 0;
	}

	/**
	 * Builds SELECT (INS 0xA4, P2 0). P1 0x00 selects by the two-byte fileId, and P1 0x04 selects
	 * by the name bytes in data. Any other P1 returns 0xE0100005 without sending anything.
	 */
	private long selectFileCommand(byte p1, int fileId,ArrayList<Byte> data){
		long ret = 0;

		ArrayList<Byte> Lc = new ArrayList<Byte>();

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}

		//按命令格式准备数据
		ArrayList<Byte> abData = null;
		switch(p1){
		case (byte)0x00://按文件标识选择
			Lc.add((byte)0x02);
			abData = ByteUtils.intToByteList(fileId, 2);
			break;

		case (byte)0x04://按名称选择
			// Only the low 8 bits of the name size are sent as Lc, so a 256-byte name would be
			// announced as 0.
			Lc.add((byte)data.size());
			abData = new ArrayList<Byte>(data);
			break;
			
		default:
			return 0xE0100005L;
		}

		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		builder.setCommand((byte)0x00, (byte)0xA4, p1, (byte)0x00, Lc, abData);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		} else {
			status=ret;
			return status;
		}

		return 0;
	}

	@Override
	public final long selectFile(int imFileId) {
		return selectFileCommand((byte)0x00, imFileId, new ArrayList<Byte>());
	}

	/**
	 * Sends one hash packet with CLA 0x80, INS 0xC4, and the algorithm in P2. clsByte picks the
	 * payload form: 0x80 sends the length tag and data, 0x00 sends data only, and 0x40 sends the
	 * length tag only. typeByte marks the packet as first 0x00, middle 0x02, last 0x03 or single
	 * 0x01. The length tag is C0 02 followed by arglen in two bytes, and the data tag is C1, a
	 * length byte, then the data.
	 */
	private long sendHashChunk(byte clsByte, byte typeByte, byte p2, int arglen, byte[] data, ByteResult retData){
		long ret=0;

		// P1 combines mode and type, for example 0x80 | 0x03 = 0x83, or 0x40 | 0x01 = 0x41. First
		// and middle packets in 0x80 mode overwrite it with the bare type below.
		byte p1 = (byte) (clsByte | typeByte);
		ArrayList<Byte> lcCmdData = new ArrayList<Byte>();
		byte lcDatalen = 0;
		if(clsByte==(byte)0x80){//带参数和数据
			if(typeByte != (byte)0x03 && typeByte != (byte)0x01){//非最后一个包
				p1=typeByte;
				lcDatalen=(byte)(2+data.length);

				lcCmdData.add((byte)0xC1);
				lcCmdData.add((byte)data.length);
				lcCmdData.addAll(ByteUtils.toByteList(data));
			}else{//最后一个包或单包
				// Last or single packet in 0x80 mode: 20 data bytes give Lc 2 + 2 + 2 + 20 = 26,
				// with data C0 02 <arglen> C1 14 <20 bytes>.
				lcDatalen=(byte)(2+2+(2+data.length));
				lcCmdData.add((byte)0xC0);
				lcCmdData.add((byte)0x02);
				lcCmdData.addAll(ByteUtils.intToByteList(arglen, 2));
				lcCmdData.add((byte)0xC1);
				lcCmdData.add((byte)data.length);
				lcCmdData.addAll(ByteUtils.toByteList(data));
			}
		}else if(clsByte==(byte)0x00){//仅数据
			// In data-only mode the type bits pass through unchanged, so P1 is 0x00, 0x01, 0x02 or
			// 0x03.
			lcDatalen=(byte)(2+data.length);

			lcCmdData.add((byte)0xC1);
			lcCmdData.add((byte)data.length);
			lcCmdData.addAll(ByteUtils.toByteList(data));
		}else if(clsByte==(byte)0x40){//空包，仅参数
			lcDatalen=(byte)(2+2);

			lcCmdData.add((byte)0xC0);
			lcCmdData.add((byte)0x02);
			lcCmdData.addAll(ByteUtils.intToByteList(arglen, 2));
		}
		byte[] Lc = new byte[] { (byte)lcDatalen };

		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();

		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		// First and middle packets go without Le. Last and single packets append Le 0x00 so the
		// card returns its result with that packet.
		if(typeByte != (byte)0x03 && typeByte != (byte)0x01){
			builder.setCommand((byte)0x80, (byte)0xC4, p1, p2, Lc, lcCmdData);
		}else{
			builder.setCommand((byte)0x80, (byte)0xC4, p1, p2, Lc, lcCmdData, (byte)0x00);
		}

		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		} else {
			status=ret;
			return status;
		}
		// Each non-empty response is copied into retData.arrData, which is allocated when null or
		// of another length. After a multi-chunk hash it holds the last response.
		if(ctrl_bytes.arrData != null && ctrl_bytes.arrData.length > 0){
			if(retData.arrData == null || retData.arrData.length != ctrl_bytes.arrData.length){
				retData.arrData=new byte[ctrl_bytes.arrData.length];
			}
			System.arraycopy(ctrl_bytes.arrData, 0, retData.arrData, 0, ctrl_bytes.arrData.length);
		}
		return 0;
	}

	@Override
	public final long hashData(Constants.TEID_HASH_ALG algId, int inLen, ArrayList<Byte> inData, ByteResult outData) {
		long ret=0;
		int cls_typeBit=0;
		
		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}
		if(outData==null){
			return 0xE0100005L;
		}
		byte[] sendData=null;
		int sendDataLen = 0;
		// A null inData is treated like empty data, which leaves sendData null and sendDataLen 0.
		if(inData!=null){
			sendData = ByteUtils.toByteArray(inData);
			sendDataLen = inData.size();
		}

		if(inLen != 0 && sendDataLen > 0){//有参数且有数据
			cls_typeBit = 0x80;
		}else if((inLen != 0 && sendDataLen == 0)){//有参数无数据，传一个空包
			cls_typeBit = 0x40;
		}else if(inLen == 0 && sendDataLen > 0){
			cls_typeBit = 0x00;
		}else {
			return 0xE0100005L;
		}

		byte alg=0;
		switch(algId){
		case TEID_ALG_SM3:
			alg=3;
			break;
		case TEID_ALG_SHA1:
			alg=1;
			break;
		case TEID_ALG_SHA256:
			alg=2;
			break;
		default:
			return 0xE0100007L;//不支持
		}
		
		// Only mode 0x40 reaches this branch, sending a single length-only packet.
		if((byte)cls_typeBit != (byte)0x80 && (byte)cls_typeBit != (byte)0x00){//空包
			ret = sendHashChunk((byte)cls_typeBit, (byte)0x01, alg, inLen, sendData, outData);
			if(ret!=0){
				return ret;
			}
		}else{//分包传送
			if(inData.size()==0){
				return 0xE0100005L;
			}
			// Up to 64 bytes go as one packet of type 0x01.
			if(inData.size()<=64){//传一个包
				ret = sendHashChunk((byte)cls_typeBit, (byte)0x01, alg, inLen, ByteUtils.toByteArray(inData), outData);
				if(ret!=0){
					return ret;
				}
				return 0;
			}
			
			int type=0;
			int remainLen=inData.size();
			while(remainLen > 0){
				int realDatalen=0;
				// Longer input is split into 64-byte packets. 150 bytes go as 64 of type 0x00, 64
				// of type 0x02, then 22 of type 0x03. 128 bytes go as 64 of type 0x00, then 64 of
				// type 0x03.
				if(64<remainLen){
					realDatalen=64;
					type=0x02;
				}else{
					realDatalen=remainLen;
					type=0x03;
				}
				// The first packet is always labelled 0x00, even though the size test above set it
				// to 0x02.
				if(remainLen == inData.size()){
					type=0x00;
				}
				byte[] Plaintext = new byte[realDatalen];
				Arrays.fill(Plaintext, (byte)0);
				// The source offset is the number of bytes already sent, size minus remainLen.
				System.arraycopy(sendData, (inData.size()-remainLen), Plaintext, 0, realDatalen);
				ret = sendHashChunk((byte)cls_typeBit, (byte)type, alg, inLen, Plaintext, outData);
				if(ret!=0){
					return ret;
				}
				remainLen=remainLen-realDatalen;
			}
		}

		return 0;
	}

	@Override
	public final long getAbility(UaiInfo.ABILITY_INFO abilityInfo){
		long ret = 0;

		ArrayList<Byte> comDataGet = new ArrayList<Byte>();
		ret = readBinary(Constants.ABILITY_FILE, 0x0000, Constants.ABILITY_FILE_LEN, comDataGet);
		if(ret!=0){
			return ret;
		}
		// File 0x4000 is read as 64 bytes with this layout. Bytes 0-1 symmetric, 2-3 asymmetric,
		// 4-5 hash, 6-7 issuer, 8-15 card id, 16 DLL version, 17-18 COS, 19-20 chip, 21-22 Java,
		// 23 offline flag, 24-25 file system, 26 user asymmetric algorithm, 28-63 reserved. A
		// shorter reply makes the copies below throw.
		byte[] data=ByteUtils.toByteArray(comDataGet);

		byte[] tempLen=new byte[1];
		Arrays.fill(tempLen, (byte)0);
		System.arraycopy(data, 16, tempLen, 0, 1);
		abilityInfo.shDllVer=tempLen[0];
		
		byte[] intLen=new byte[2];
		Arrays.fill(intLen, (byte)0);
		System.arraycopy(data, 19, intLen, 0, 2);
		comDataGet = ByteUtils.reversedPairToByteList(intLen, 2);
		abilityInfo.shChipVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(comDataGet));//芯片版本
		
		
		intLen=new byte[2];
		Arrays.fill(intLen, (byte)0);
		System.arraycopy(data, 21, intLen, 0, 2);
		comDataGet = ByteUtils.reversedPairToByteList(intLen, 2);
		abilityInfo.shJavaVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(comDataGet));//JAVA版本
		
		intLen=new byte[2];
		Arrays.fill(intLen, (byte)0);
		System.arraycopy(data, 23, intLen, 0, 1);
		// The flag byte is widened with its sign, so a stored 0xFF becomes -1.
		abilityInfo.shOfflineFlag = (short)intLen[0];//离线状态标识

		intLen=new byte[2];
		Arrays.fill(intLen, (byte)0);
		System.arraycopy(data, 17, intLen, 0, 2);
		comDataGet = ByteUtils.reversedPairToByteList(intLen, 2);
		abilityInfo.shCosVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(comDataGet));//COS 版本
		
		tempLen=new byte[2];
		Arrays.fill(tempLen, (byte)0);
		System.arraycopy(data, 0, tempLen, 0, 2);
		abilityInfo.symmetricItems=ByteUtils.beBytesToInt(tempLen);//对称算法支持
		
		tempLen=new byte[2];
		Arrays.fill(tempLen, (byte)0);
		System.arraycopy(data, 2, tempLen, 0, 2);
		abilityInfo.asymmetricItems=ByteUtils.beBytesToInt(tempLen);//非对称算法支持
		
		tempLen=new byte[2];
		Arrays.fill(tempLen, (byte)0);
		System.arraycopy(data, 4, tempLen, 0, 2);
		abilityInfo.hashItems=ByteUtils.beBytesToInt(tempLen);//散列算法支持
		
		tempLen=new byte[2];
		Arrays.fill(tempLen, (byte)0);
		System.arraycopy(data, 24, tempLen, 0, 2);
		comDataGet = ByteUtils.reversedPairToByteList(tempLen, 2);
		abilityInfo.shFileSystemVer = ByteUtils.beBytesToShort(ByteUtils.toByteArray(comDataGet));//文件系统版本

		// issuerOrg, idCarrier and reserved must already hold at least 2, 8 and 36 bytes.
		System.arraycopy(data, 6, abilityInfo.issuerOrg, 0, 2);//发行机构
		System.arraycopy(data, 8, abilityInfo.idCarrier, 0, 8);//卡片id唯一标识
		// Byte 26 is stored raw, and byte 27 is not read into any field.
		abilityInfo.shUserAsymAlgType = data[26];
		System.arraycopy(data, 28, abilityInfo.reserved, 0, 36);//保留备用

		return 0;
	}

	@Override
	public final long setSecureMode(boolean bInitial) {
		return setPinProtected(false);
	}

	@Override
	public final long setPinProtected(boolean bInitial) {
		long ret = 0;
		ArrayList<CardDetector.FileEntry> list=session.entries;
		boolean isCardPn=true;
		if(!bInitial){
			ret=selectFile(Constants.ABILITY_FILE);
			if(ret!=0){
				isCardPn=false;
			}
		}
		boolean isAllSelected=true;
		if(isCardPn==false || bInitial){
			//依次选择全部条目，按标识或按名称
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).fileId != 0){
						ret =  selectFileCommand((byte)0x00, list.get(i).fileId, new ArrayList<Byte>());
						if(ret!=0){
							isAllSelected=false;
							break;
						}
				}else{
						ret =  selectFileCommand((byte)0x04, 0x0000, list.get(i).pattern);
						if(ret!=0){
							isAllSelected=false;
							break;
						}
				}
			} 
			// Fallback pass: selects by name every entry with a non-empty pattern and returns the
			// first failure code. It returns 0 when all of those name selects succeed.
			if(isAllSelected==false){
				//失败时只按名称重新选择
				boolean hasName=false;
				for (int i = 0; i < list.size(); i++) {
					if(list.get(i).pattern!=null && list.get(i).pattern.size()!=0){
						hasName=true;
						ret =  selectFileCommand((byte)0x04, 0x0000, list.get(i).pattern);
						if(ret!=0){
							return ret;
						}
					}
				}
				// With no named entries, the fallback sent nothing, so ret is still the failure
				// code from the first pass.
				if(hasName==false){
					return ret;
				}else{
					return 0;
				}
			}
			
		}
		
		return 0;
	}

	@Override
	public final long getChallenge(int imDataId, ArrayList<Byte> data) {
		long ret = 0;
		
		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}
		
		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;

		//取8字节随机数
		byte[] ContentByte=new byte[] { (byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, 0x08 };
		builder.setCommand(ContentByte);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		} else {
			status=ret;
			return status;
		}
		
		for(int i = 0; i < ctrl_bytes.arrData.length; i++) {
			data.add(Byte.valueOf(ctrl_bytes.arrData[i]));
		}
		status=0;
		return status;
	}

	@Override
	public final long asymmetricEncrypt(Constants.TEID_ASYMMERTIC_ALG algId, int index, ArrayList<Byte> clearData, ArrayList<Byte> cipherData) {//加密
		long ret = 0;

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}

		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;

		if(!isWithinMaxKeyId(index)){
			return status;
		}
		//定义加密数据列表
		ArrayList<Byte> encryData = new ArrayList<Byte>();
		byte[] dataTemp = new byte[4];
		switch(algId){
		case TEID_ALG_RSA1024:
			if(clearData.size() != 128){
				status = 0xE0100006L;
				return status;
			}
			//RSA1024 加密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x46, (byte) 0xC0, (byte) 0x00 };
			encryData.add(Byte.valueOf((byte)0xC0));
			encryData.add(Byte.valueOf((byte)0x02));
			// The key index is sent high byte first: index 0x0102 gives 0x01 0x02.
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x81));
			// Lengths of 0x80 and above need the long form: 128 is written 0x81 0x80, and 256 is
			// written 0x82 0x01 0x00.
			encryData.add(Byte.valueOf((byte)0x80));
			break;
		
		case TEID_ALG_RSA2048:
			if(clearData.size() != 256){
				status = 0xE0100006L;
				return status;
			}
			//RSA2048 加密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x46, (byte) 0xC0, (byte) 0x02 };
			encryData.add(Byte.valueOf((byte)0xC0));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x82));
			encryData.add(Byte.valueOf((byte)0x01));
			encryData.add(Byte.valueOf((byte)0x00));
			break;
		
		case TEID_ALG_RSA1280:
			if(clearData.size() != 160){
				status = 0xE0100006L;
				return status;
			}
			//RSA1280 加密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x46, (byte) 0xC0, (byte) 0x01 };
			encryData.add(Byte.valueOf((byte)0xC0));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x81));
			encryData.add(Byte.valueOf((byte)0xA0));
			break;
		case TEID_ALG_SM2_1:
			if(clearData.size() != 96){
				status = 0xE0100006L;
				return status;
			}
			//SM2 加密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x4C, (byte) 0x00, (byte) 0x00 };
			encryData.add(Byte.valueOf((byte)0xC0));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x82));
			encryData.add(Byte.valueOf((byte)0x00));
			encryData.add(Byte.valueOf((byte)0x60));
			break;
		case TEID_ALG_SM2_2:
			if(clearData.size() > 65535){
				status = 0xE0100006L;
				return status;
			}
			//SM2 加密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x4C, (byte) 0x00, (byte) 0x01 };
			encryData.add(Byte.valueOf((byte)0xC0));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x82));


			encryData.add(Byte.valueOf(((byte) ((clearData.size() >> 8) & 0xFF))));
			encryData.add(Byte.valueOf(((byte) (clearData.size() & 0XFF))));
			break;
		case TEID_ALG_SM2_3:
			//不加头部数据
			break;
		default:
			status = 0xE0100007L;
			return status;
		}
		// Total Lc for RSA1024 is 7 tag bytes plus 128 = 135, which is 0x87.
		encryData.addAll(clearData);

		// Lc is written in lcWidth bytes, which is 1 as set in the constructor.
		ArrayList<Byte> Lc = ByteUtils.intToByteList(encryData.size(), lcWidth);//总体lc

		builder.setCommand(dataTemp, Lc, encryData, (byte)0x00);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		} else {
			status=ret;
			return status;
		}
		
		// The card's response bytes are appended to cipherData, so earlier contents are kept.
		if(ctrl_bytes.arrData != null){
			for(int i = 0; i < ctrl_bytes.arrData.length; i++) {
				cipherData.add(Byte.valueOf(ctrl_bytes.arrData[i]));
			}
		}
		status=0;
		return status;
	}

	@Override
	public final long asymmetricDecrypt(Constants.TEID_ASYMMERTIC_ALG algId, int index, ArrayList<Byte> cipherData, ArrayList<Byte> clearData) {//解密
		long ret = 0;
		
		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}
		
		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;
		
		if(!isWithinMaxKeyId(index)){
			return status;
		}
		//定义解密数据列表
		ArrayList<Byte> encryData = new ArrayList<Byte>();
		byte[] dataTemp = new byte[4];
		switch(algId){
		case TEID_ALG_RSA1024://解密
			if(cipherData.size() != 128){
				status = 0xE0100006L;
				return status;
			}
			//RSA1024 解密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x48, (byte) 0x40, (byte) 0x00 };
			encryData.add(Byte.valueOf((byte)0xC2));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x81));
			encryData.add(Byte.valueOf((byte)0x80));
			break;
		case TEID_ALG_RSA2048:
			if(cipherData.size() != 256){
				status = 0xE0100006L;
				return status;
			}
			//RSA2048 解密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x48, (byte) 0x40, (byte) 0x02 };
			encryData.add(Byte.valueOf((byte)0xC2));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x82));
			encryData.add(Byte.valueOf((byte)0x01));
			encryData.add(Byte.valueOf((byte)0x00));
			break;
		
		case TEID_ALG_RSA1280:
			if(cipherData.size() != 160){
				status = 0xE0100006L;
				return status;
			}
			//RSA1280 解密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x48, (byte) 0x40, (byte) 0x01 };
			encryData.add(Byte.valueOf((byte)0xC2));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x81));
			encryData.add(Byte.valueOf((byte)0xA0));
			break;
		
		case TEID_ALG_SM2_1:
			if(cipherData.size() != 32){
				status = 0xE0100006L;
				return status;
			}
			//SM2 解密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x4E, (byte) 0x00, (byte) 0x00 };
			encryData.add(Byte.valueOf((byte)0xC2));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x82));
			encryData.add(Byte.valueOf((byte)0x00));
			encryData.add(Byte.valueOf((byte)0x20));
			break;
		case TEID_ALG_SM2_2:
			if(cipherData.size() != 32){
				status = 0xE0100006L;
				return status;
			}
			//SM2 解密默认参数
			dataTemp = new byte[] { (byte) 0x80, (byte) 0x4E, (byte) 0x00, (byte) 0x01 };
			encryData.add(Byte.valueOf((byte)0xC2));
			encryData.add(Byte.valueOf((byte)0x02));
			encryData.add(Byte.valueOf((byte) ((index >> 8) & 0xFF)));
			encryData.add(Byte.valueOf((byte) (index & 0XFF)));
			encryData.add(Byte.valueOf((byte)0xC1));
			encryData.add(Byte.valueOf((byte) (byte) 0x82));


			// With the 32-byte size check above, these two bytes are 0x00 0x20, the same as the
			// SM2_1 case.
			encryData.add(Byte.valueOf(((byte) (cipherData.size() >> 8))));
			encryData.add(Byte.valueOf(((byte) (cipherData.size()))));
			break;
		default:
			status = 0xE0100007L;
			return status;
		}
		encryData.addAll(cipherData);

		ArrayList<Byte> Lc = ByteUtils.intToByteList(encryData.size(), lcWidth);//总体lc

		builder.setCommand(dataTemp, Lc, encryData, (byte)0x00);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		} else {
			status=ret;
			return status;
		}
		
		for(int i = 0; i < ctrl_bytes.arrData.length; i++) {
			clearData.add(Byte.valueOf(ctrl_bytes.arrData[i]));
		}
		status=0;
		return status;
	}

	@Override
	public final long importSymmetricKey(ArrayList<Byte> inputData, Constants.TEID_SYMMERTIC_ALG symAlgId, int index, Constants.TEID_END_ORDER endOrder,
												UaiInfo.IntResult padNums, Constants.TEID_ASYMMERTIC_ALG asyAlgId) {
		long ret = 0;

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;

		byte lcLen=0;
		ArrayList<Byte> cmdData = new ArrayList<Byte>();
		boolean bIsOperated=false;//使用卡内密钥索引
		// Index 0 means the key arrives in clear; any other index sends the input under the
		// on-card asymmetric key at that index.
		if(index!=0){
			bIsOperated=true;
		}
		if((bIsOperated && !isWithinMaxKeyId(index))){
			return status;
		}

		int blockLen=0;
		int p1=0;
		switch(symAlgId){
		case     TEID_ALG_SM1:
		case     TEID_ALG_SM1_16:
			p1=0x01;
			blockLen=16;
			break;
		case     TEID_ALG_DES:
			p1=0x04;
			blockLen=8;
			break;
		case     TEID_ALG_TDES:
			p1=0x05;
			blockLen=16;
			break;
		case     TEID_ALG_TDES_192:
			p1=0x06;
			blockLen=24;
			break;
		case     TEID_ALG_AES:
			p1=0x07;
			blockLen=16;
			break;
		case     TEID_ALG_SSF33:
			p1=0x02;
			blockLen=16;
			break;
		case     TEID_ALG_0XFF:
			// p1 -1 is sent as 0xFF after the byte cast, and blockLen 0 makes the clear-mode size
			// check require an empty input.
			p1=-1;
			blockLen=0;
			break;
		default:
			status=0xE0100007L;
			return status;
		}


		byte p2=0;
		if(bIsOperated){
			p2=(byte)0x80;
		}else {
			p2=(byte) 0;
		}
		//非对称算法参数
		if(bIsOperated){
			switch(asyAlgId){
			case     TEID_ALG_RSA1024:
				break;
			case     TEID_ALG_RSA2048:
				p2=(byte) (p2 | (byte)(0x20+0x40));
				break;
			case     TEID_ALG_SM2_1:
			case     TEID_ALG_SM2_2:
				p2=(byte) (p2 | (byte)(0x20));
				break;
			default:
				status=0xE0100007L;
				return status;
			}
		}
		// endOrder is checked only after the algorithm switches, so an unsupported algorithm is
		// reported before a null endOrder.
		if(endOrder==null){
			status=0xE0100005L;
			return status;
		}
		else{
			switch(endOrder){
			case     TEID_SMALL_ORDER:
				break;
			case     TEID_BIG_ORDER:
				p2=(byte) (p2 | (byte)0x10);//TEID_BIG_ORDER
				break;
			default:
				status=0xE0100005L;
				return status;
			}
		}

		switch(symAlgId){
		case     TEID_ALG_0XFF://低3位取自padNums
			// padNums must be non-null here. Its low three bits fill P2: iResult 5 adds 0x05.
			p2=(byte) (p2 | (padNums.iResult & 0x07));
			break;
		default:
			p2=(byte) (p2 | (byte)0x01);
			break;
		}

		if(!bIsOperated){		//仅对称运算
			// In clear mode the input must be exactly one block: 8 bytes for DES, 16 for TDES, 24
			// for TDES_192. For 0xFF no data is sent and Lc stays 0.
			if(blockLen!=inputData.size()){
				status=0xE0100006L;
				return status;
			}
			if(symAlgId!=Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF){
				cmdData.add((byte) (0xC0+1));
				cmdData.add((byte)blockLen);
				lcLen=(byte)(blockLen+2);
				cmdData.addAll(inputData);
			}
		}
		else{
			switch(asyAlgId){
			case     TEID_ALG_RSA1024:
				// 0x87 is 7 tag bytes plus a 128-byte payload, the same total as RSA1024
				// encryption.
				lcLen=(byte)0x87;
				cmdData.add((byte) 0xC2);
				cmdData.add((byte)0x02);
				cmdData.add((byte) ((index >> 8) & 0xFF));
				cmdData.add((byte) (index & 0XFF));
				cmdData.add((byte) (0xC0+1));
				cmdData.add((byte)0x81);
				cmdData.add((byte)0x80);
				cmdData.addAll(inputData);
				break;
			case     TEID_ALG_RSA2048:
				lcLen=(byte)0x08;
				cmdData.add((byte) 0xC2);
				cmdData.add((byte)0x02);
				cmdData.add((byte) ((index >> 8) & 0xFF));
				cmdData.add((byte) (index & 0XFF));
				cmdData.add((byte) (0xC0+1));
				cmdData.add((byte)0x82);
				cmdData.add((byte)0x01);
				cmdData.add((byte)0x00);
				cmdData.addAll(inputData);
				break;
			case     TEID_ALG_SM2_1:
			case     TEID_ALG_SM2_2:
				lcLen=(byte)(blockLen+104);
				cmdData.add((byte) 0xC2);
				cmdData.add((byte)0x02);
				cmdData.add((byte) ((index >> 8) & 0xFF));
				cmdData.add((byte) (index & 0XFF));
				cmdData.add((byte) (0xC0+1));
				cmdData.add((byte)0x82);
				cmdData.add((byte)((inputData.size() >> 8) & 0xFF));
				cmdData.add((byte)inputData.size());
				cmdData.addAll(inputData);
				break;
			default:
				status=0xE0100007L;
				return status;
			}
		}

		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		builder.setCommand((byte) 0x80, (byte) 0x4A, (byte)p1, p2, ByteUtils.intToByteList(lcLen, lcWidth), cmdData, (byte)0x00);
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret != 0) {
			status=ret;
			return status;
		}
		int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
		if(sw != 0x9000){
			// For algorithm 0xFF, any status other than 0x9000 triggers a second send with the
			// same P1 and P2 and no command data.
			if(symAlgId.equals(Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF)){
				//以单字节Le重发
				ApduBuilder retbuilder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
				retbuilder.setCommand((byte) 0x80, (byte) 0x4A, (byte)p1, p2, new byte[1]);
				ret = cardReader.SendApdu(retbuilder.toBytes(), ctrl_bytes, sw_bytes);
				if (ret != 0) {
					status=ret;
					return status;
				}
				sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			}
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		}

		// For any algorithm other than 0xFF, the response goes through leBytesToInt and is then
		// incremented, so a converted value of 5 is returned as 6. An empty response leaves 0,
		// which becomes 1.
		padNums.iResult=0;
		if(symAlgId!=Constants.TEID_SYMMERTIC_ALG.TEID_ALG_0XFF){
			if(ctrl_bytes.arrData != null){
				try {
					padNums.iResult=ByteUtils.leBytesToInt(ctrl_bytes.arrData);
				}  catch (IllegalArgumentException e1) {//消息不合法
					status=0xE010001FL;
					return status;
				}
			}
			padNums.iResult++;
		}
		status=0;
		return status;
	}

	@Override
	public final long symmetricInit(int index, Constants.TEID_SYMMERTIC_ALG symAlgId, ArrayList<Byte> initData) {
		long ret = 0;

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}

		status = 0xE0100001L;

		if(initData == null || symAlgId==null){
			status=0xE0100005L;
			return status;
		}

		if(initData.size()>0){
			initData.clear();
		}
		// Only the low three bits of index are range-checked, so 9 is tested as 1.
		if(!isWithinMaxSymKeyIndex(index&(byte)0x07)){
			return status;
		}

		int blockLen=0;
		int p1=0;
		switch(symAlgId){
		case     TEID_ALG_SM1:
		case     TEID_ALG_SM1_16:
			p1=0x01;
			blockLen=16;
			break;
		case     TEID_ALG_DES:
			p1=0x04;
			blockLen=8;
			break;
		case     TEID_ALG_TDES:
			p1=0x05;
			blockLen=16;
			break;
		case     TEID_ALG_TDES_192:
			p1=0x06;
			blockLen=16;
			break;
		case     TEID_ALG_AES:
			p1=0x07;
			blockLen=16;
			break;
		case     TEID_ALG_SSF33:
			p1=0x02;
			blockLen=16;
			break;
		default:
			status=0xE0100007L;
			return status;
		}


		byte p2=(byte)0x00;
		// The card numbers keys from 0: index 1 gives P2 0x00, and index 5 gives P2 0x04.
		p2=(byte) (p2 | (byte)((index-1) & 0x07));

		//命令头及Le
		ArrayList<Byte> nowData = new ArrayList<Byte>();
		nowData.add((byte)0x80);
		nowData.add((byte)0xD8);
		nowData.add((byte)p1);
		nowData.add((byte)p2);
		nowData.add((byte)(blockLen+2));

		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		builder.setCommand(nowData);

		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				status=0xE0100000L | sw;
				return status;
			}
		} else {
			status=ret;
			return status;
		}
		//跳过前两个字节
		byte[] retbyte=Arrays.copyOfRange(ctrl_bytes.arrData, 2, ctrl_bytes.arrData.length);
		for (int i = 0; i < retbyte.length; i++) {
			initData.add(retbyte[i]);
		}
		return 0;
	}

	@Override
	public final long symmetricCrypt(boolean isServCard, Constants.TEID_SYMMERTIC_ALG symAlgId, int keyIndex, Constants.TEID_SYMMERTIC_MODE mode, ArrayList<Byte> iv, ArrayList<Byte> inData, ArrayList<Byte> retData) {

		ArrayList<Byte> firstIv = null;
		ArrayList<Byte> encryData = new ArrayList<Byte>();

		status = 0xE0100001L;

		int block=0;
		switch(symAlgId){
		case     TEID_ALG_DES:
		case     TEID_ALG_TDES:
		case     TEID_ALG_TDES_192:
			block=8;
			break;
		case     TEID_ALG_SM1_16:
		case     TEID_ALG_SSF33:
			block=16;
			break;
		default:
			status=0xE0100007L;
			return status;
		}

		switch(mode){
		case     TEID_MODE_ECB:
		case     TEID_MODE_CBC:
			break;
		default:
			status=0xE0100005L;
			return status;
		}

		// A non-empty iv is used only on the first packet; middle and last packets pass null and
		// rely on the card to continue the chain.
		if(iv != null && iv.size() > 0){
			firstIv = iv;
		}
		// The key index is decremented once here, so symmetricCryptWithIv receives it 0-based.
		keyIndex--;
		int size = inData.size();
		// Input no longer than one block goes as a single packet of type 0. Empty input also takes
		// this path and sends no data bytes.
		if(size <= block){//单包
			return symmetricCryptWithIv(isServCard, keyIndex, mode, 0, inData, retData, iv);
		}

		//首包
		ArrayList<Byte> blockData = new ArrayList<Byte>();
		for(int i = 0; i < block; i++){
			blockData.add(inData.get(i));
		}
		if(symmetricCryptWithIv(isServCard, keyIndex, mode, 1, blockData, encryData, firstIv) != 0){
			return status;
		}
		retData.addAll(encryData);
		encryData.clear();

		//中间包
		int remainLen = size - block;
		int blockNum = 1;
		// 20 bytes of DES go as a first packet of 8, a middle of 8 and a last of 4. 16 bytes go as
		// a first and a last of 8, because the loop runs only while more than one block remains.
		while(remainLen > block){
			blockData.clear();
			for(int i = blockNum*block; i < blockNum*block+block; i++){
				blockData.add(inData.get(i));
			}
			if(symmetricCryptWithIv(isServCard, keyIndex, mode, 2, blockData, encryData, null) != 0){
				return status;
			}
			retData.addAll(encryData);
			encryData.clear();
			remainLen -= block;
			blockNum++;
		}

		//末包
		blockData.clear();
		for(int i = blockNum*block; i < blockNum*block+remainLen; i++){
			blockData.add(inData.get(i));
		}
		if(symmetricCryptWithIv(isServCard, keyIndex, mode, 3, blockData, encryData, null) != 0){
			return status;
		}
		retData.addAll(encryData);
		status=0;
		return status;
	}

	@Override
	public final long symmetricCryptWithIv(boolean isServCard, int keyIndex, Constants.TEID_SYMMERTIC_MODE mode,int cryptStatus, ArrayList<Byte> inData, ArrayList<Byte> retData, ArrayList<Byte> iv) {

		long ret = 0;

		if(cardReader == null){
			status = 0xE0130019L;
			return status;
		}
		ApduBuilder builder = new ApduBuilder(timeoutA, ApduBuilder.CardType.EID_SMARTCARD);
		status = 0xE0100001L;

		byte p2=0;
		if(!isServCard){
			p2=(byte) 0x80;
		}

		byte p1 = 0;
		switch(cryptStatus){
		case     0:
		case     1:
			p1 = (byte) (0x40 | p2);
			break;
		case     2:
		case     3:
			p1 = 0;
			break;
		default:
			status=0xE0100005L;
			return status;
		}

		{// mode
			switch(mode){
			case     TEID_MODE_ECB:
				// ECB discards any IV the caller passed, so it is never sent.
				iv=null;
				break;
			case     TEID_MODE_CBC:
				if(cryptStatus == 0 || cryptStatus == 1){
					p1 = (byte) (p1 | (byte)0x01);
				}
				break;
			default:
				status=0xE0100005L;
				return status;
			}
		}

		ArrayList<Byte> nowData = new ArrayList<Byte>();

		{//首包或单包带密钥索引和IV
			switch(cryptStatus){
			case     0:
			case     1:
				nowData.add((byte)0x00);
				nowData.add((byte)0x00);
				nowData.add((byte) ((keyIndex >> 8) & 0xFF));
				nowData.add((byte) (keyIndex & 0XFF));
				if(iv!=null){
					nowData.addAll(iv);
				}
				nowData.addAll(inData);
				break;	
			case     2:
			case     3:
				nowData.addAll(inData);
				break;
			default:
				status=0xE0100005L;
				return status;
			}
		}
		ArrayList<Byte> Lc = ByteUtils.intToByteList(nowData.size(), lcWidth);

		builder.setCommand((byte) 0x80, (byte) 0xFA, (byte)cryptStatus, p1, Lc, nowData, (byte)0x00);
		ByteResult ctrl_bytes = new ByteResult();
		ByteResult sw_bytes = new ByteResult();
		ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
		if (ret == 0) {
			int sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
			if(sw != 0x9000){
				// Any failure other than 0x6985 is retried once with the same data and no Le, and
				// the retry's status decides the result.
				if(sw != 0x6985){//不带Le重发
					builder.setCommand((byte) 0x80, (byte) 0xFA, (byte)cryptStatus, p1, Lc, nowData);
					ret = cardReader.SendApdu(builder.toBytes(), ctrl_bytes, sw_bytes);
					if (ret != 0) {
						status=ret;
						return status;
					}
					sw = ByteUtils.beBytesToInt(sw_bytes.arrData);
				}
				if(sw != 0x9000){
					status=0xE0100000L | sw;
					return status;
				}
			}
		} else {
			status=ret;
			return status;
		}
		
		// Response bytes are appended to retData, so a caller looping over packets collects the
		// output in order.
		for(int i = 0; i < ctrl_bytes.arrData.length; i++) {
			retData.add(Byte.valueOf(ctrl_bytes.arrData[i]));
		}
		status=0;
		return status;
	}

	@Override
	public final long symmetricOp(int keyIndex, Constants.TEID_SYMMERTIC_MODE mode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG symAlgId, ArrayList<Byte> inData, ArrayList<Byte> retData) {
		return symmetricCrypt(true, symAlgId, keyIndex, mode, iv, inData, retData);
	}

	@Override
	public final long symmetricOpReverse(int keyIndex, Constants.TEID_SYMMERTIC_MODE mode, ArrayList<Byte> iv, Constants.TEID_SYMMERTIC_ALG symAlgId, ArrayList<Byte> inData, ArrayList<Byte> retData) {
		return symmetricCrypt(false, symAlgId, keyIndex, mode, iv, inData, retData);
	}

}
