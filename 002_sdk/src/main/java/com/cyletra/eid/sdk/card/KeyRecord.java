package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.defines.common.alg.AsymmetricAlg;

import java.util.ArrayList;
import java.util.Arrays;

public final class KeyRecord {
	public AsymmetricAlg 		signAlg;
	
	public short 				sizeFirst;
	public short 				sizeSecond;
	public short 				sizeThird;
	
	public byte[] 				keyData;
	
	public AsymmetricAlg 		encAlg;
	public short 				sizeFourth;
	public short 				sizeFifth;
	public short 				sizeSixth;
	
	/**
	 * The buffer size matches the 40 bytes parse copies; keyData is reused, never reallocated.
	 */
	KeyRecord() {
		// allocate buffer
		keyData = new byte[40];
		
		reset();
	}
	
	public final void reset() {
		Arrays.fill(keyData, (byte)0);
		
		signAlg = null;
		encAlg = null;

		sizeFirst = sizeSecond = sizeThird = 0;
		sizeFourth = sizeFifth = sizeSixth = 0;
	}
	
	/**
	 * Layout from dataOffset: 40 key bytes, a sign algorithm byte, an encryption algorithm byte,
	 * six two-byte sizes, and one skipped byte. With dataOffset 0, the sizes occupy indices 42 to
	 * 53 and the last read is index 59, so at least dataOffset + 60 elements are needed. Otherwise
	 * get throws.
	 */
	public final void parse(ArrayList<Byte> data, int dataOffset) {
		// key data
		for (int i = 0; i < 40; i++) {
			keyData[i] = data.get(dataOffset + i);
		}
		dataOffset += 40;
		
		// algorithm
		switch (data.get(dataOffset)) {
		case 1:
			signAlg = AsymmetricAlg.TEID_ALG_RSA1024;
			break;
			
		case 32:
			signAlg = AsymmetricAlg.TEID_ALG_RSA1280;
			break;		
			
		case 2:
			signAlg = AsymmetricAlg.TEID_ALG_RSA2048;
			break;
			
		case 4:
			signAlg = AsymmetricAlg.TEID_ALG_SM2;
			break;
	
		default:
			signAlg = null;
			break;
		}
		dataOffset++;
		
		switch (data.get(dataOffset)) {
		case 1:
			encAlg = AsymmetricAlg.TEID_ALG_RSA1024;
			break;
			
		case 32:
			encAlg = AsymmetricAlg.TEID_ALG_RSA1280;
			break;		
			
		case 2:
			encAlg = AsymmetricAlg.TEID_ALG_RSA2048;
			break;
			
		case 4:
			encAlg = AsymmetricAlg.TEID_ALG_SM2;
			break;
	
		default:
			encAlg = null;
			break;
		}
		dataOffset++;
		
		// sizes (6)
		sizeFirst = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		sizeSecond = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		sizeThird = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		sizeFourth = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		sizeFifth = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		sizeSixth = ApduBuilder.toShort(data.get(dataOffset), data.get(dataOffset + 1));
		dataOffset += 2;
		
		// reserved bytes after one skipped byte, read in reverse order
		dataOffset += 1;
		byte reserved = data.get(dataOffset + 4);
		reserved = data.get(dataOffset + 3);
		reserved = data.get(dataOffset + 2);
		reserved = data.get(dataOffset + 1);
	}
};
